/*
 * Helpers for one archive pass. setArchiveTime packs the range, and archiveTaskUtils splits it
 * into per-window task beans. The caller submits those to a CompletionService, and
 * updateArchiveTime or updateHisArchiveTime then drains that many results. Each of those stages a
 * time marker per returned column family in a WriteBatch that the caller still has to write.
 * getArchiveResult separately merges per-entry JSON metric lists into one aggregate per metric.
 */
package com.huawei.sr.module.archive.utils;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.archive.bean.ArchiveTaskEnum;
import com.huawei.sr.module.archive.bean.ArchiveTime;
import com.huawei.sr.module.archive.thread.ArchiveDays2WeekThread;
import com.huawei.sr.module.archive.thread.ArchiveMonths2QuarterThread;
import com.huawei.sr.module.archive.thread.ArchiveQuarters2YearThread;
import com.huawei.sr.module.archive.thread.ArchiveRaw2DayThread;
import com.huawei.sr.module.archive.thread.ArchiveWeeks2MonthThread;
import com.huawei.sr.module.database.bean.ArchiveResult;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.utils.TimeUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

/**
 * Description: 归档工具类
 *
 */
public class ArchiveUtils {
    private static final Logger logger = LoggerFactory.getLogger(ArchiveUtils.class);

    /**
     * 更新指定表的归档时间
     *
     * @param completionService 异步任务线程池
     * @param tasksSize 需要执行的任务数量
     * @param batch 批量写对象
     * @param targetTime 指定时间
     * @param logPrefix 日志前缀
     */
    public static void updateArchiveTime(CompletionService<ColumnFamilyHandle> completionService, int tasksSize, WriteBatch batch, long targetTime, String logPrefix) {
        // A task that throws ExecutionException is logged but counted in neither number, so
        // success plus failed can be below tasksSize. A put that fails with RocksDBException has
        // already been counted as a success.
        AtomicInteger successNum = new AtomicInteger(0);
        AtomicInteger failedNum = new AtomicInteger(0);
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < tasksSize; i++) {
            try {
                // take() blocks until the next task finishes, in completion order rather than
                // submission order; tasksSize must not exceed the number of submitted tasks or
                // this call waits forever. A null handle counts as failed.
                ColumnFamilyHandle result = completionService.take().get();
                if (!ObjectUtils.isEmpty(result)) {
                    successNum.getAndIncrement();
                    // Stages key archiveInfo with the decimal text of targetTime in the column
                    // family the task returned; e.g. targetTime 1000 is stored as the bytes of
                    // "1000". Nothing is written until the caller writes the batch.
                    batch.put(result, "archiveInfo".getBytes(StandardCharsets.UTF_8),
                            String.valueOf(targetTime).getBytes(StandardCharsets.UTF_8));
                } else {
                    failedNum.getAndIncrement();
                }
            } catch (InterruptedException e) {
                // An InterruptedException stops the loop and keeps the thread's interrupt flag set.
                Thread.currentThread().interrupt();
                logger.error("Execute {} error, error info : {} ", logPrefix, e.getMessage());
                break;
            } catch (ExecutionException | RocksDBException e) {
                logger.error("Execute {} error, error info : {} ", logPrefix, e.getMessage());
            }
        }
        logger.info("{} result, total: {}, sucess: {}, failed: {}, cost: {}ms", logPrefix, tasksSize, successNum.get(), failedNum.get(), (System.currentTimeMillis() - startTime));
    }

    /**
     * 更新HisDb表的归档时间
     *
     * @param completionService 异步任务线程池
     * @param tasksSize 需要执行的任务数量
     * @param batch 批量写对象
     * @param targetTime 指定时间
     * @param logPrefix 日志前缀
     */
    public static void updateHisArchiveTime(CompletionService<ColumnFamilyHandle> completionService, int tasksSize, WriteBatch batch, long targetTime, String logPrefix) {
        AtomicInteger successNum = new AtomicInteger(0);
        AtomicInteger failedNum = new AtomicInteger(0);
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < tasksSize; i++) {
            try {
                ColumnFamilyHandle result = completionService.take().get();
                if (!ObjectUtils.isEmpty(result)) {
                    successNum.getAndIncrement();
                    // The key hisArchiveInfo keeps the history marker apart from the archiveInfo
                    // marker in the same column family.
                    batch.put(result, "hisArchiveInfo".getBytes(StandardCharsets.UTF_8),
                            String.valueOf(targetTime).getBytes(StandardCharsets.UTF_8));
                } else {
                    failedNum.getAndIncrement();
                }
            } catch (InterruptedException e) {
                // Results of tasks not yet taken stay in the completion service, and their column
                // families get no hisArchiveInfo marker.
                Thread.currentThread().interrupt();
                logger.error("Execute {} error, error info : {} ", logPrefix, e.getMessage());
                break;
            } catch (ExecutionException | RocksDBException e) {
                logger.error("Execute {} error, error info : {} ", logPrefix, e.getMessage());
            }
        }
        logger.info("{} result, total: {}, sucess: {}, failed: {}, cost: {}ms", logPrefix, tasksSize, successNum.get(), failedNum.get(), (System.currentTimeMillis() - startTime));
    }

    /**
     * 生成归档任务
     *
     * @param archiveTime 归档时间（起始时间、结束时间、表的结束时间、归档任务粒度，不同层级的粒度各不相同）
     * @param cf 归档业务使用的ColumnFamilyHandle
     * @param tasks 归档任务集合
     * @param archType 归档级别
     */
    public static void archiveTaskUtils(ArchiveTime archiveTime, ColumnFamilyHandle cf, List<Callable<ColumnFamilyHandle>> tasks, ArchiveTaskEnum archType) {
        long startTime = archiveTime.getStartTime();
        long endTime = archiveTime.getEndTime();
        long taskRate = archiveTime.getTimeRate();
        long tableEndTime = archiveTime.getTableEndTime();
        // The loop count is (endTime - startTime) / taskRate, truncated to int; a taskRate of 0
        // throws ArithmeticException. E.g. start 0, end 10, rate 3 gives 3, so the loop tries
        // windows 0-3, 3-6, 6-9 and 9-12.
        int time = (int) ((endTime - startTime) / taskRate);
        for (int i = 0; i <= time; i++) {
            long taskStartTime = startTime + taskRate * i;
            long taskEndTime = startTime + taskRate * (i + 1);
            // A window ending after the table's end time stops the loop, since every later window
            // ends later still; with tableEndTime 10 the example keeps only its first three
            // windows.
            if (taskEndTime > tableEndTime) {
                break;
            }
            // Each window fetches its stage's task bean from the application context and
            // initializes it with the window bounds and column family; an enum value without a
            // case adds nothing.
            switch (archType) {
                case RAW_2_DAY:
                    ArchiveRaw2DayThread thread1 = AppContext.getBean(ArchiveRaw2DayThread.class);
                    thread1.initTask(taskStartTime, taskEndTime, cf);
                    tasks.add(thread1);
                    break;
                case DAY_2_WEEK:
                    ArchiveDays2WeekThread thread2 = AppContext.getBean(ArchiveDays2WeekThread.class);
                    thread2.initTask(taskStartTime, taskEndTime, cf);
                    tasks.add(thread2);
                    break;
                case WEEK_2_MONTH:
                    ArchiveWeeks2MonthThread thread3 = AppContext.getBean(ArchiveWeeks2MonthThread.class);
                    thread3.initTask(taskStartTime, taskEndTime, cf);
                    tasks.add(thread3);
                    break;
                case MONTH_2_QUARTER:
                    ArchiveMonths2QuarterThread thread4 = AppContext.getBean(ArchiveMonths2QuarterThread.class);
                    thread4.initTask(taskStartTime, taskEndTime, cf);
                    tasks.add(thread4);
                    break;
                case QUARTER_2_YEAR:
                    ArchiveQuarters2YearThread thread5 = AppContext.getBean(ArchiveQuarters2YearThread.class);
                    thread5.initTask(taskStartTime, taskEndTime, cf);
                    tasks.add(thread5);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 根据不同的粒度设置不同的归档时间
     *
     * @param startTime 归档起始时间
     * @param endTime 归档结束时间
     * @param info 表信息对象
     * @param taskRate 归档任务粒度
     * @return 归档时间对象
     */
    public static ArchiveTime setArchiveTime(long startTime, long endTime, TableInfo info, long taskRate) {
        // An inverted range is repaired by moving startTime to one taskRate step before the
        // boundary TimeUtils.getLastTimeRateByTarget gives for the current time; endTime is kept
        // as passed.
        if (startTime > endTime) {
            startTime = TimeUtils.getLastTimeRateByTarget(System.currentTimeMillis(), taskRate) - taskRate;
        }
        ArchiveTime archiveTime = new ArchiveTime();
        archiveTime.setStartTime(startTime);
        archiveTime.setEndTime(endTime);
        archiveTime.setTimeRate(taskRate);
        // The table's end time caps the windows in archiveTaskUtils.
        archiveTime.setTableEndTime(info.getEndtime());
        return archiveTime;
    }

    /**
     * 计算归档结果
     *
     * @param result 需要计算的归档结果
     * @param metricNum 需要计算归档结果的指标情况
     * @return 计算完成的归档对象
     */
    public static List<ArchiveResult> getArchiveResult(Map<String, String> result, int metricNum) {
        // Arrays are indexed by a metric's position in each JSON list. A list longer than
        // metricNum throws ArrayIndexOutOfBoundsException, and a metric missing from a list simply
        // contributes nothing.
        double[] avg = new double[metricNum];
        double[] max = new double[metricNum];
        double[] min = new double[metricNum];
        boolean[] minSet = new boolean[metricNum];
        for (String value : result.values()) {
            int index = 0;
            List<ArchiveResult> archiveValues = JSON.parseArray(value, ArchiveResult.class);
            for (ArchiveResult archiveValue : archiveValues) {
                double metricValue = archiveValue.getAverageValue();
                // Dividing each average by the entry count makes the sum the mean; e.g. two
                // entries with averages 4 and 6 give 2 + 3 = 5.
                avg[index] += metricValue / result.size();
                if (archiveValue.getMaxValue() > max[index]) {
                    max[index] = archiveValue.getMaxValue();
                }
                // The first value of a metric sets its min; later values replace it only when smaller.
                if (!minSet[index] || archiveValue.getMinValue() < min[index]) {
                    min[index] = archiveValue.getMinValue();
                    minSet[index] = true;
                }
                index++;
            }
        }
        List<ArchiveResult> list = new ArrayList<>();
        ArchiveResult rs;
        for (int i = 0; i < metricNum; i++) {
            // Each result is built from the absolute values of max, min and average; an empty map
            // yields metricNum results of zeros.
            rs = new ArchiveResult(Math.abs(max[i]), Math.abs(min[i]), Math.abs(avg[i]));
            list.add(rs);
        }
        return list;
    }
}
