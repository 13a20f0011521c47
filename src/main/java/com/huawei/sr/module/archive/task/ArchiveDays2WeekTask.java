/*
 * Builds and runs the jobs that roll day-partitioned performance tables into week data. Dispatch
 * trims the range, then ArchiveUtils turns it into callables at a 15-minute step;
 * executeArchiveTask runs them on a pool chosen by isReal, lets ArchiveUtils record the new
 * archive time into one RocksDB WriteBatch, and writes that batch through writeDao. The real-time
 * and historical paths differ only in the 3-hour catch-up cap, the pool used and the update helper
 * called.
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
 * 日表向周表归档任务
 *
 */
@Module("archive")
public class ArchiveDays2WeekTask extends AbstractArchiveTask {

    /**
     * 日志前缀
     */
    private static final String LOGGER_PREFIX = "Archive days to week task";

    /**
     * 日表向周表归档时间向前追的最大值
     */
    private static final long DAY_2_WEEK_ARCHIVE_TIME_LIMITATION = 3 * 60 * 60 * 1000L;

    /**
     * 日表向周表归档时间步长
     */
    private static final long DAY_2_WEEK_TASK_RATE = 900000L;

    /**
     * Injected by type ArchiveThreadPool; this class uses only its day-to-week pool, while
     * historical runs use the inherited threadPoolHis.
     */
    @Autowired
    private ArchiveThreadPool threadPoolDay2Week;

    @Override
    protected boolean needArchive(TableInfo info) {
        return info.getPartitionType() == PartitionType.DAY_TABLE.getValue()
                && info.getTableType() == TableType.PERFORMANCE.getValue();
    }

    @Override
    protected List<Callable<ColumnFamilyHandle>> dispatchArchiveTask(long startTime, long endTime,
            ColumnFamilyHandle cf, TableInfo info) {
        List<Callable<ColumnFamilyHandle>> tasks = new ArrayList<>();
        if (startTime == endTime) {
            // An empty range yields no tasks, which makes executeArchiveTask do nothing for this
            // table.
            return tasks;
        }
        // 日表向周表归档时间向前追不能超过3小时
        if (endTime - startTime > DAY_2_WEEK_ARCHIVE_TIME_LIMITATION) {
            // Caps catch-up at 3 hours: with startTime 00:00 and endTime 05:00 the gap is 5 h, so
            // startTime becomes 02:00 and the earlier two hours are not archived by this real-time
            // call.
            startTime = endTime - DAY_2_WEEK_ARCHIVE_TIME_LIMITATION;
        }
        ArchiveTaskEnum archType = ArchiveTaskEnum.DAY_2_WEEK;
        ArchiveTime archiveTime = ArchiveUtils.setArchiveTime(startTime, endTime, info, DAY_2_WEEK_TASK_RATE);
        ArchiveUtils.archiveTaskUtils(archiveTime, cf, tasks, archType);

        return tasks;
    }

    @Override
    protected List<Callable<ColumnFamilyHandle>> dispatchHisArchiveTask(long startTime, long endTime,
            ColumnFamilyHandle cf, TableInfo info) {
        // Historical dispatch keeps the whole range with no 3-hour cap, so a long gap is handed to
        // ArchiveUtils in full.
        List<Callable<ColumnFamilyHandle>> tasks = new ArrayList<>();
        if (startTime == endTime) {
            return tasks;
        }
        ArchiveTaskEnum archType = ArchiveTaskEnum.DAY_2_WEEK;
        ArchiveTime archiveTime = ArchiveUtils.setArchiveTime(startTime, endTime, info, DAY_2_WEEK_TASK_RATE);
        ArchiveUtils.archiveTaskUtils(archiveTime, cf, tasks, archType);

        return tasks;
    }

    @Override
    protected long fetchLastArchiveTime(long firstDataTime) {
        return TimeUtils.getLastTimeRateByTarget(firstDataTime, DAY_2_WEEK_TASK_RATE);
    }

    @Override
    public void executeArchiveTask(List<Callable<ColumnFamilyHandle>> tasks, long nowTime, boolean isReal) {
        // A null or empty list submits nothing and writes no batch.
        if (CollectionUtils.isNotEmpty(tasks)) {
            ThreadPoolExecutor executor;
            if(isReal){
                executor = threadPoolDay2Week.getDay2WeekPool().getThreadPoolExecutor();
            }else {
                //直接使用归档线程池
                executor = threadPoolHis.getHisArchivePool().getThreadPoolExecutor();
            }
            CompletionService<ColumnFamilyHandle> completionService = new ExecutorCompletionService<>(executor);
            // Every task is submitted before any result is awaited; bound passes their count to
            // the update helper.
            tasks.forEach(completionService::submit);
            int bound = tasks.size();
            // Try-with-resources closes the native WriteBatch after the write, and also when the
            // update helper throws, in which case nothing is written.
            try (WriteBatch batch = new WriteBatch()) {
                if(isReal) {
                    // The time recorded is nowTime passed through fetchNowArchiveTime with the
                    // 15-minute step, not nowTime itself.
                    ArchiveUtils.updateArchiveTime(completionService, bound, batch, fetchNowArchiveTime(nowTime), LOGGER_PREFIX);
                }else {
                    ArchiveUtils.updateHisArchiveTime(completionService, bound, batch, fetchNowArchiveTime(nowTime), LOGGER_PREFIX);
                }
                writeDao.batchWriteData(batch);
            }
        }
    }

    @Override
    protected long fetchNowArchiveTime(long nowTime) {
        return TimeUtils.getLastTimeRateByTarget(nowTime, DAY_2_WEEK_TASK_RATE);
    }
}
