/*
 * Archives month-partitioned capacity tables by cutting a time range into one-day slices, each
 * served by an ArchiveMonths2QuarterThread fetched from the application context. Both time helpers
 * pass that same one-day step to TimeUtils.
 */
package com.huawei.sr.module.archive.task;

import com.huawei.framework.annotation.Module;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.archive.abs.AbstractArchiveTask;
import com.huawei.sr.module.archive.thread.ArchiveMonths2QuarterThread;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.rocksdb.ColumnFamilyHandle;

@Module("archive")
public class ArchiveCapMonths2QuarterTask extends AbstractArchiveTask {

    @Override
    protected boolean needArchive(TableInfo info) {

        // Only tables that are both month-partitioned and of capacity type qualify; month
        // performance tables go to ArchiveMonths2QuarterTask.
        return info.getPartitionType() == PartitionType.MONTH_TABLE.getValue() &&
                info.getTableType() == TableType.CAPACITY.getValue();
    }

    @Override
    protected List<Callable<ColumnFamilyHandle>> dispatchArchiveTask(long startTime, long endTime,
            ColumnFamilyHandle cf, TableInfo info) {
        if(startTime == endTime){
            return new ArrayList<>();
        }
        long tableEndTime = info.getEndtime();
        long taskRate = 86400000L;
        // A reversed range is not rejected: the start is moved to one day before the value from
        // fetchNowArchiveTime, and endTime is kept.
        if (startTime > endTime) {
            startTime = fetchNowArchiveTime(System.currentTimeMillis()) - taskRate;
        }
        //用结束时间减去开始时间得到的时间差，除以任务周期，算出总任务个数
        int time = (int) ((endTime - startTime) / taskRate);
        List<Callable<ColumnFamilyHandle>> tasks = new ArrayList<>();
        // The loop is inclusive, giving time + 1 slices: with startTime 0 and endTime 2.5 days,
        // time is 2 and slices end at 1, 2 and 3 days, the last reaching past endTime unless the
        // table end stops it.
        for (int i = 0; i <= time; i++) {
            //任务启动时间，按任务周期起始产生
            long taskStartTime = startTime + taskRate * i;
            //任务结束时间，任务停止点
            long taskEndTime = startTime + taskRate * (i + 1);
            // The first slice ending after the table's own end time stops the loop, so no later
            // slice is built.
            if (taskEndTime > tableEndTime) {
                break;
            }
            ArchiveMonths2QuarterThread thread = AppContext.getBean(ArchiveMonths2QuarterThread.class);
            // initTask must run before the thread is queued, as it sets the window and column
            // family that slice works on.
            thread.initTask(taskStartTime, taskEndTime, cf);
            tasks.add(thread);
        }
        return tasks;
    }

    @Override
    protected List<Callable<ColumnFamilyHandle>> dispatchHisArchiveTask(long startTime, long endTime, ColumnFamilyHandle cf,
        TableInfo info) {
        return null;
    }

    @Override
    protected long fetchLastArchiveTime(long firstDataTime) {

        return TimeUtils.getLastTimeRateByTarget(firstDataTime, 86400000L);
    }

    @Override
    public void executeArchiveTask(List<Callable<ColumnFamilyHandle>> tasks, long nowTime, boolean isReal) {

    }

    @Override
    protected long fetchNowArchiveTime(long nowTime) {

        return TimeUtils.getLastTimeRateByTarget(nowTime, 86400000L);
    }
}
