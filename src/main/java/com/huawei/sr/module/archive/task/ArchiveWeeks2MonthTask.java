/*
 * Schedules archiving of week-partitioned performance tables into month-level data on a one-hour
 * step. needArchive picks the tables to archive. The dispatch methods turn a time range into
 * callables through ArchiveUtils. executeArchiveTask runs those callables on a thread pool and
 * saves the new archive time in a single RocksDB write batch. Real-time runs use the injected
 * week-to-month pool and limit a range to 24 hours, while historical runs use the historical pool
 * with no limit.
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
 * 归档类
 *
 */
@Module("archive")
public class ArchiveWeeks2MonthTask extends AbstractArchiveTask {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour; every method here passes this rate to ArchiveUtils
     * or TimeUtils.
     */
    private static final long WEEK_TO_MONTH_TASK_RATE = 60 * 60 * 1000L;
    /**
     * 3,600,000 * 24 = 86,400,000 ms, 24 hours; only real-time dispatch applies it.
     */
    private static final long WEEK_TO_MONTH_ARCHIVE_TIME_LIMITATION = WEEK_TO_MONTH_TASK_RATE * 24L;
    private static final String LOGGER_PREFIX = "Archive weeks to month task";

    /**
     * Spring-injected pool, used only when isReal is true; historical runs use threadPoolHis.
     */
    @Autowired
    private ArchiveThreadPool threadPoolWeek2Month;

    /**
     * 判断表是否需要归档
     *
     * @param info 待归档表
     */
    @Override
    protected boolean needArchive(TableInfo info) {
        // Both conditions must hold: a week partition type and a performance table type.
        return info.getPartitionType() == PartitionType.WEEK_TABLE.getValue() && info.getTableType() == TableType.PERFORMANCE.getValue();
    }

    /**
     * 派发归档任务
     *
     * @param startTime 归档开始时间
     * @param endTime 归档结束时间
     * @param cf ColumnFamilyHandle
     */
    @Override
    protected List<Callable<ColumnFamilyHandle>> dispatchArchiveTask(long startTime, long endTime, ColumnFamilyHandle cf,
            TableInfo info) {
        List<Callable<ColumnFamilyHandle>> tasks = new ArrayList<>();

        // A zero-length range yields an empty list, and executeArchiveTask skips an empty list
        // without using a pool or the database.
        if (startTime == endTime) {
            return tasks;
        }

        // 如果时间太久，以24个小时为限制
        if ((endTime - startTime) > WEEK_TO_MONTH_ARCHIVE_TIME_LIMITATION) {
            // Keeps only the newest 24 hours: for a 30-hour range, startTime becomes endTime -
            // 86,400,000, and this call leaves the oldest 6 hours undispatched.
            startTime = endTime - WEEK_TO_MONTH_ARCHIVE_TIME_LIMITATION;
        }

        ArchiveTaskEnum archType = ArchiveTaskEnum.WEEK_2_MONTH;
        ArchiveTime archiveTime = ArchiveUtils.setArchiveTime(startTime, endTime, info, WEEK_TO_MONTH_TASK_RATE);
        ArchiveUtils.archiveTaskUtils(archiveTime, cf, tasks, archType);

        return tasks;
    }

    /**
     * 派发历史归档任务
     *
     * @param startTime 归档开始时间
     * @param endTime 归档结束时间
     * @param cf ColumnFamilyHandle
     */
    @Override
    protected List<Callable<ColumnFamilyHandle>> dispatchHisArchiveTask(long startTime, long endTime,
            ColumnFamilyHandle cf, TableInfo info) {
        List<Callable<ColumnFamilyHandle>> tasks = new ArrayList<>();

        // Same zero-length check as real-time dispatch, but the historical range is not clamped to
        // 24 hours.
        if (startTime == endTime) {
            return tasks;
        }

        ArchiveTaskEnum archType = ArchiveTaskEnum.WEEK_2_MONTH;
        ArchiveTime archiveTime = ArchiveUtils.setArchiveTime(startTime, endTime, info, WEEK_TO_MONTH_TASK_RATE);
        ArchiveUtils.archiveTaskUtils(archiveTime, cf, tasks, archType);

        return tasks;
    }

    /**
     * 获取最后归档时间，在源数据中找到最后一条归档时间
     *
     * @param firstDataTime 首时间
     */
    @Override
    protected long fetchLastArchiveTime(long firstDataTime) {
        return TimeUtils.getLastTimeRateByTarget(firstDataTime, WEEK_TO_MONTH_TASK_RATE);
    }

    /**
     * 启动多线程执行归档任务
     *
     * @param tasks 任务列表
     * @param nowTime 当前时间，用于更新归档时间
     * @param isReal 是否为实时归档
     */
    @Override
    public void executeArchiveTask(List<Callable<ColumnFamilyHandle>> tasks, long nowTime, boolean isReal) {
        // A null or empty task list returns at once, so no batch is created or written.
        if (CollectionUtils.isNotEmpty(tasks)) {
            ThreadPoolExecutor executor;
            if (isReal) {
                executor = threadPoolWeek2Month.getWeeks2MonthPool().getThreadPoolExecutor();
            } else {
                executor = threadPoolHis.getHisArchivePool().getThreadPoolExecutor();
            }

            CompletionService<ColumnFamilyHandle> completionService = new ExecutorCompletionService<>(executor);
            // All tasks go to the completion service before any result is taken, letting them run
            // concurrently.
            tasks.forEach(completionService::submit);

            int bound = tasks.size();
            try (WriteBatch batch = new WriteBatch()) {
                // 更新上次归档时间和更新时间
                if (isReal) {
                    // The real-time and historical branches call different ArchiveUtils update
                    // methods, each given nowTime stepped by the one-hour rate.
                    ArchiveUtils.updateArchiveTime(completionService, bound, batch,
                            fetchNowArchiveTime(nowTime), LOGGER_PREFIX);
                } else {
                    ArchiveUtils.updateHisArchiveTime(completionService, bound, batch,
                            fetchNowArchiveTime(nowTime), LOGGER_PREFIX);
                }
                // Written inside the try block, before try-with-resources closes the batch.
                writeDao.batchWriteData(batch);
            }
        }
    }

    @Override
    protected long fetchNowArchiveTime(long nowTime) {
        return TimeUtils.getLastTimeRateByTarget(nowTime, WEEK_TO_MONTH_TASK_RATE);
    }
}
