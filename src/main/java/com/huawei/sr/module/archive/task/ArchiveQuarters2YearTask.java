/*
 * Builds and runs the jobs that roll quarter-partitioned performance tables into year data.
 * Dispatch hands the range to ArchiveUtils with a one-day step (86400000 ms) and the
 * QUARTER_2_YEAR type, receiving callables in the list it passes in. executeArchiveTask picks a
 * pool from isReal, submits all callables to a completion service, lets ArchiveUtils collect the
 * new archive time into one WriteBatch, and writes it through writeDao. Real-time dispatch reaches
 * back at most 20 days; historical dispatch has no limit.
 */
package com.huawei.sr.module.archive.task;

import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.archive.abs.AbstractArchiveTask;
import com.huawei.sr.module.archive.bean.ArchiveTaskEnum;
import com.huawei.sr.module.archive.bean.ArchiveTime;
import com.huawei.sr.module.archive.threadpool.ArchiveThreadPool;
import com.huawei.sr.module.archive.utils.ArchiveUtils;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.collections4.CollectionUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.WriteBatch;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 季表向年表归档任务
 *
 */
@Module("archive")
public class ArchiveQuarters2YearTask extends AbstractArchiveTask {

    /**
     * 日志前缀
     */
    private static final String LOGGER_PREFIX = "Archive quarters to year task";

    /**
     * 季表向年表归档时间向前追的最大值
     */
    private static final long QUARTER_2_YEAR_ARCHIVE_TIME_LIMITATION = 20 * 24 * 60 * 60 * 1000L;

    /**
     * 季表向年表归档时间步长
     */
    private static final long QUARTER_2_YEAR_TASK_RATE = 86400000L;

    /**
     * Injected ArchiveThreadPool of which only getQuarter2YearPool is used here.
     */
    @Autowired
    private ArchiveThreadPool threadPoolQuarter2Year;

    @Override
    protected boolean needArchive(TableInfo info) {
        // Accepts only quarter-partitioned tables of performance type.
        return info.getPartitionType() == PartitionType.QUARTER_TABLE.getValue()
                && info.getTableType() == TableType.PERFORMANCE.getValue();
    }

    @Override
    protected List<Callable<ColumnFamilyHandle>> dispatchArchiveTask(long startTime, long endTime,
            ColumnFamilyHandle cf, TableInfo info) {
        List<Callable<ColumnFamilyHandle>> tasks = new ArrayList<>();
        if (startTime == endTime) {
            // Returning an empty list for a zero-length range keeps executeArchiveTask from
            // building a batch.
            return tasks;
        }
        // 季表向年表归档时间向前追不能超过20天
        if (endTime - startTime > QUARTER_2_YEAR_ARCHIVE_TIME_LIMITATION) {
            // Limits catch-up to 20 days: with a 30-day gap, startTime moves to endTime minus 20
            // days and the oldest 10 days are left out of this real-time run.
            startTime = endTime - QUARTER_2_YEAR_ARCHIVE_TIME_LIMITATION;
        }
        ArchiveTaskEnum archType = ArchiveTaskEnum.QUARTER_2_YEAR;
        ArchiveTime archiveTime = ArchiveUtils.setArchiveTime(startTime, endTime, info, QUARTER_2_YEAR_TASK_RATE);
        ArchiveUtils.archiveTaskUtils(archiveTime, cf, tasks, archType);

        return tasks;
    }

    @Override
    protected List<Callable<ColumnFamilyHandle>> dispatchHisArchiveTask(long startTime, long endTime,
            ColumnFamilyHandle cf, TableInfo info) {
        List<Callable<ColumnFamilyHandle>> tasks = new ArrayList<>();
        // Historical dispatch passes the range on unchanged, however long it is.
        if (startTime == endTime) {
            return tasks;
        }
        ArchiveTaskEnum archType = ArchiveTaskEnum.QUARTER_2_YEAR;
        ArchiveTime archiveTime = ArchiveUtils.setArchiveTime(startTime, endTime, info, QUARTER_2_YEAR_TASK_RATE);
        ArchiveUtils.archiveTaskUtils(archiveTime, cf, tasks, archType);

        return tasks;
    }

    @Override
    protected long fetchLastArchiveTime(long firstDataTime) {
        // Same one-day step as dispatch and fetchNowArchiveTime.
        return TimeUtils.getLastTimeRateByTarget(firstDataTime, QUARTER_2_YEAR_TASK_RATE);
    }

    @Override
    public void executeArchiveTask(List<Callable<ColumnFamilyHandle>> tasks, long nowTime, boolean isReal) {
        // Null or empty task lists skip pool lookup, submission and the batch write.
        if (CollectionUtils.isNotEmpty(tasks)) {
            ThreadPoolExecutor executor;
            if(isReal){
                // Real-time runs use the quarter-to-year pool, and historical runs use
                // threadPoolHis from the base class.
                executor = threadPoolQuarter2Year.getQuarter2YearPool().getThreadPoolExecutor();
            }else {
                //直接使用归档线程池
                executor = threadPoolHis.getHisArchivePool().getThreadPoolExecutor();
            }
            CompletionService<ColumnFamilyHandle> completionService = new ExecutorCompletionService<>(executor);
            // All callables are queued before any result is taken; bound then tells the update
            // helper how many were queued.
            tasks.forEach(completionService::submit);
            int bound = tasks.size();
            // Try-with-resources frees the native WriteBatch on exit, including when the update
            // helper throws before the write.
            try (WriteBatch batch = new WriteBatch()) {
                if(isReal) {
                    // The archive time handed over is nowTime after fetchNowArchiveTime with the
                    // one-day step, not the raw nowTime.
                    ArchiveUtils.updateArchiveTime(completionService, bound, batch, fetchNowArchiveTime(nowTime), LOGGER_PREFIX);
                }else {
                    ArchiveUtils.updateHisArchiveTime(completionService, bound, batch, fetchNowArchiveTime(nowTime), LOGGER_PREFIX);
                }
                // A single write follows the update helper, so its entries land in RocksDB
                // together.
                writeDao.batchWriteData(batch);
            }
        }
    }

    @Override
    protected long fetchNowArchiveTime(long nowTime) {
        return TimeUtils.getLastTimeRateByTarget(nowTime, QUARTER_2_YEAR_TASK_RATE);
    }
}
