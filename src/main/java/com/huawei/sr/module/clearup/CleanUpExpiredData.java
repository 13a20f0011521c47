/*
 * Runs three scheduled maintenance jobs on a private task scheduler. A nightly job deletes old
 * RocksDB OPTIONS temp files and drops expired performance tables. A quarter-hourly job
 * range-deletes data from finished tables while the database directory is near its configured
 * capacity. A second quarter-hourly job removes the older half of the download history directory
 * when it grows too large. The database jobs do nothing until the database reports it has
 * launched, and table drops update the in-memory handle and table maps before RocksDB drops the
 * column families. A time-change event cancels the schedules and registers them again.
 */
package com.huawei.sr.module.clearup;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.config.system.GlobalInfo;
import com.huawei.sr.event.TimeChangeEvent;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.communal.query.ArrayInfoQueryComponent;
import com.huawei.sr.module.communal.space.bean.PmsLunInfo;
import com.huawei.sr.module.database.Database;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.config.DBPath;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.service.ToolkitApiSerivce;

import java.io.File;
import java.io.FileFilter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDBException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * 清理过期或无效的数据，定时执行
 *
 */
@Component
public class CleanUpExpiredData implements ApplicationListener<TimeChangeEvent> {

    private static final Logger logger = LoggerFactory.getLogger(CleanUpExpiredData.class);

    /**
     * Tolerance for comparing usage rates against their thresholds.
     */
    private static final double TINY_DOUBLE = 1E-5;

    /**
     * Byte limit for the history directory, compared with FileUtils.sizeOfDirectory; it equals 19
     * GiB.
     */
    private static final long HISTORY_FILE_SIZE_LIMIT = 20401094656L;

    /**
     * matches() requires the whole file name to fit, so OPTIONS-12.dbtmp passes and
     * OPTIONS-12.dbtmp.bak does not.
     */
    private static Pattern pattern = Pattern.compile("OPTIONS-\\d+.dbtmp");

    /**
     * Usage rate above which old dbtmp files are deleted.
     */
    private static final double DBTMP_USE_THRESHOLD = 0.6;

    @Autowired
    private DBPath dbpath;

    @Autowired
    private ArrayInfoQueryComponent queryComponent;

    @Autowired
    private GlobalInfo globalInfo;

    /**
     * Created in init and shut down in destory; it runs all three cleanup jobs.
     */
    private ThreadPoolTaskScheduler dataCleanPool;
    
    /**
     * Futures of the current schedules, kept so that a time change can cancel them.
     */
    private List<ScheduledFuture<?>> list = new ArrayList<>();
    
    /**
     * 初始化清理线程池并注册定时任务
     */
    @PostConstruct
    private void init() {
        dataCleanPool = new ThreadPoolTaskScheduler();
        // One thread for each registered job.
        dataCleanPool.setPoolSize(3);
        dataCleanPool.setThreadNamePrefix("DataClean-");
        dataCleanPool.setWaitForTasksToCompleteOnShutdown(true);
        dataCleanPool.setAwaitTerminationSeconds(1);
        // Cancelled futures leave the queue at once, so rescheduling leaves no stale entries
        // behind.
        dataCleanPool.setRemoveOnCancelPolicy(true);
        dataCleanPool.initialize();
        addCleanUpTask();
    }

    private void addCleanUpTask() {
        // Clearing first discards the futures cancelled by cancelCleanUpTask before the new ones
        // are stored.
        list.clear();
        // Spring cron starts with the seconds field: this job runs daily at 01:00:00, the next at
        // minutes 8, 23, 38 and 53 of each hour, and the last at minutes 3, 18, 33 and 48.
        list.add(dataCleanPool.schedule(this::cleanExpiredAndDbtmpData, new CronTrigger("0 0 1 * * ?")));
        list.add(dataCleanPool.schedule(this::cleanPerfDatabase, new CronTrigger("0 8/15 * * * ? ")));
        list.add(dataCleanPool.schedule(this::cleanHistoryFile, new CronTrigger("0 3/15 * * * ? ")));
    }

    private void cancelCleanUpTask() {
        // true interrupts a running task; an interrupted wait in cleanExpiredData is caught and
        // the remaining drops are skipped.
        list.forEach(future -> future.cancel(true));
    }
    
    @Override
    public void onApplicationEvent(TimeChangeEvent event) {
        // Cron triggers compute the next run from the clock, so a system time change requires
        // rescheduling; events with any other source are ignored.
        if (event.getSource().equals("time")){
            logger.info("restart Clean up tasks");
            cancelCleanUpTask();
            addCleanUpTask();
        }
    }

    /**
     * 将dbtmp文件和过期的数据统一放到凌晨清理
     */
    public void cleanExpiredAndDbtmpData() {
        // The dbtmp pass runs first because cleanExpiredData can block for long pauses.
        cleanDbTmpFile();
        cleanExpiredData();
    }

    /**
     * 清理历史文件，目录超限且未加锁时删除较旧的一半文件
     */
    public void cleanHistoryFile() {
        String hisdirPath = AppContext.getEnvProperties("pms.download.path");
        File hisFileDir = new File(hisdirPath);
        // A missing directory ends the run without cleaning.
        if (!hisFileDir.exists()) {
            return;
        }
        long sizeOfDirectory = FileUtils.sizeOfDirectory(hisFileDir);
        if (sizeOfDirectory > HISTORY_FILE_SIZE_LIMIT) {
            logger.info("[Clean Component] Start to clean database size");

            ToolkitApiSerivce service = AppContext.getBean(ToolkitApiSerivce.class);
            // Nothing is deleted while the toolkit service holds its lock.
            if (service.getLock().isLocked()) {
                return;
            }
            List<File> files = Arrays.asList(Objects.requireNonNull(hisFileDir.listFiles()));
            // Selects the oldest half by modification time; with 7 entries, 7 / 2 = 3 are deleted.
            // deleteQuietly also removes subdirectories and ignores failures.
            List<File> deleteFiles = files.stream().sorted(Comparator.comparing(File::lastModified)).limit(files.size() / 2).collect(Collectors.toList());
            deleteFiles.forEach(FileUtils::deleteQuietly);
        }
    }

    /**
     * 清理数据库空间超限数据库
     */
    public synchronized void cleanPerfDatabase() {
        // The synchronized modifier shares this bean's monitor with cleanExpiredData, so the two
        // can overlap only while that method waits.
        if (!SystemStatus.getDatabaseLaunchedStatus()) {
            return;
        }
        double usedRate = getDataBaseUsedRate();
        // Cleaning starts when usage exceeds 95% by more than TINY_DOUBLE; 0.96 triggers it and
        // 0.95 does not.
        double useThreshold = 0.95;
        logger.info("Disk UsedRate is {}", usedRate);
        if (usedRate - useThreshold > TINY_DOUBLE) {
            logger.info("[Clean Component] Start to clean database size");
            deleteDBToTargetValue();
            logger.info("[Clean Component] End to clean database size");
        }
    }

    /**
     * Accepts only OPTIONS dbtmp files modified more than 604800000 ms (seven days) before the
     * time fixed at construction.
     */
    private class DbTmpFileFilter implements FileFilter {
        private final long currentTime;

        DbTmpFileFilter(long currentTime) {
            this.currentTime = currentTime;
        }

        @Override
        public boolean accept(File dbTmpFile) {
            Matcher m = pattern.matcher(dbTmpFile.getName());
            if (!m.matches()) {
                return false;
            }
            return currentTime - dbTmpFile.lastModified() > 604800000L;
        }

    }

    /**
     * 清理dbtmp临时文件数据
     */
    public void cleanDbTmpFile() {
        if (!SystemStatus.getDatabaseLaunchedStatus()) {
            return;
        }

        double usedRate = getDataBaseUsedRate();
        logger.info("Disk UsedRate is {}, and dbtmp useThreshold is {}", usedRate, DBTMP_USE_THRESHOLD);
        // Proceeds only when usage exceeds 0.6 by at least TINY_DOUBLE; at 0.55, or at exactly
        // 0.6, nothing is deleted.
        if (usedRate - DBTMP_USE_THRESHOLD < TINY_DOUBLE) {
            return;
        }

        try {

            File fileDir = new File(dbpath.getConfiguredDbPath());
            if (fileDir.exists() && fileDir.isDirectory()) {

                // One timestamp for the whole listing keeps the age test consistent across all
                // files.
                DbTmpFileFilter filterFilter = new DbTmpFileFilter(System.currentTimeMillis());
                File[] fileList = fileDir.listFiles(filterFilter);
                // listFiles returns null on an I/O error; in that case, as with no match, nothing
                // is deleted.
                if (null == fileList || fileList.length <= 0) {
                    return;
                }

                logger.info("[Clean Component] Start to delete dbtmp data");
                List<File> deleteList = Arrays.asList(fileList);
                // The result of delete is not checked, so the logged count is the number of files
                // matched, not the number removed.
                deleteList.forEach(file -> file.delete());
                logger.info("[Clean Component] End to delete dbtmp data, number is:{}", fileList.length);
            }
        } catch (Exception e) {
            logger.error("delete file failed.");
        }
    }

    /**
     * 按照用户设置停留时间清理数据
     */
    public synchronized void cleanExpiredData() {
        if (!SystemStatus.getDatabaseLaunchedStatus()) {
            return;
        }
        logger.info("[Clean Component] Start to delete expired data");
        // Number of years to keep month, quarter and year tables; the default year when no PMS LUN is recorded (test start).
        int storeDuration = Optional.ofNullable(SystemStatus.getPmsLun()).map(PmsLunInfo::getStoreDuration).orElse(1);
        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        Map<String, Map<Integer, List<TableInfo>>> tableInfoMap = iQueryData.listPerformanceTableInfoMap();
        List<TableInfo> needDeleteTable = new ArrayList<>();
        // Each restype maps partition types to table lists, and every list is checked against the
        // retention of its own type.
        for (Map<Integer, List<TableInfo>> iterableElement : tableInfoMap.values()) {
            for (List<TableInfo> tableInfos : iterableElement.values()) {
                analysisAndDeleteTableInfo(needDeleteTable, tableInfos, storeDuration);
            }
        }

        // Stable sorts applied in turn make the last key the primary one: partition type, then
        // restype, then start time. Only tableType 2 is kept.
        needDeleteTable = needDeleteTable
                .stream()
                .filter(tableInfo -> tableInfo.getTableType() == 2)
                .sorted(Comparator.comparingLong(TableInfo::getStartTime))
                .sorted(Comparator.comparing(TableInfo::getRestype))
                .sorted(Comparator.comparingInt(TableInfo::getPartitionType))
                .collect(Collectors.toList());

        Database db = AppContext.getBean(Database.class);
        List<ColumnFamilyHandle> columnFamilyHandleList = new ArrayList<>();
        // The in-memory registrations are removed first so that lookups no longer find these
        // tables; the handles are collected for the RocksDB step.
        for (TableInfo info : needDeleteTable) {
            columnFamilyHandleList.add(db.getFamilyHandleMap().get(info.getName()));
            db.getColumnFamilyHandleList().remove(db.getFamilyHandleMap().get(info.getName()));
            db.getFamilyHandleMap().remove(info.getName());
            db.getPerformanceTableInfoMap()
                    .get(info.getRestype())
                    .get(info.getPartitionType())
                    .remove(info);
            logger.warn(info.getName() + " has been deleted.");
        }

        try {
            // 在RocksDB中执行删除操作
            long lastStartTime = System.currentTimeMillis();
            for (ColumnFamilyHandle columnFamilyHandle : columnFamilyHandleList) {
                db.getRocksdb().dropColumnFamily(columnFamilyHandle);
                // Closing the handle after the drop releases its native resource.
                columnFamilyHandle.close();
                // After every 3 minutes of dropping, pause 15 minutes before continuing. The wait
                // releases the lock, so cleanPerfDatabase can run during the pause.
                if (System.currentTimeMillis() - lastStartTime > 180000L) {
                    // wait needs this object's monitor, which the synchronized modifier provides.
                    wait(900000L);
                    lastStartTime = System.currentTimeMillis();
                }
            }
        } catch (RocksDBException | InterruptedException e) {
            // The first failure ends the loop, so later handles are not dropped.
            logger.error("clean expired Data error, message is {}", e.getMessage());
        }
        logger.info("[Clean Component] End to delete expired data");
    }

    /**
     * Removes data from finished tables until usage falls below 80%, taking candidates in the same
     * order as cleanExpiredData, with the lowest partition type value first.
     */
    private void deleteDBToTargetValue() {
        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        Map<String, Map<Integer, List<TableInfo>>> tableInfoMap = iQueryData.listPerformanceTableInfoMap();

        List<TableInfo> waitDeleteTableList = new ArrayList<>();
        for (Map<Integer, List<TableInfo>> taMap : tableInfoMap.values()) {
            for (List<TableInfo> tableList : taMap.values()) {
                waitDeleteTableList.addAll(tableList);
            }
        }

        sortDeleteTable(waitDeleteTableList);

        waitDeleteTableList = waitDeleteTableList
                .stream()
                .filter(tableInfo -> tableInfo.getTableType() == 2)
                .sorted(Comparator.comparingLong(TableInfo::getStartTime))
                .sorted(Comparator.comparing(TableInfo::getRestype))
                .sorted(Comparator.comparingInt(TableInfo::getPartitionType))
                .collect(Collectors.toList());

        Database db = AppContext.getBean(Database.class);
        IBaseQuery iBaseQuery = AppContext.getBean(IBaseQuery.class);
        try {
            for (TableInfo tableInfo : waitDeleteTableList) {
                ColumnFamilyHandle columnFamilyHandle = db.getFamilyHandleMap().get(tableInfo.getName());
                // Keys with the prefix restype_ in this table; the first key and the last key
                // bound the range.
                List<String> allKeys = iBaseQuery.queryDeleteRangeKeyByPrefix(columnFamilyHandle,
                        tableInfo.getRestype() + "_");
                int keySize = allKeys.size();
                if (CollectionUtils.isEmpty(allKeys)) {
                    continue;
                }
                // With a single key, a plain delete is enough.
                if (keySize == 1) {
                    db.getRocksdb().delete(columnFamilyHandle, allKeys.get(0).getBytes(StandardCharsets.UTF_8));
                } else {
                    // deleteRange excludes its end key, so the last key is deleted separately;
                    // with keys a, b and c, the range removes a and b, then c is deleted.
                    db.getRocksdb().deleteRange(columnFamilyHandle, allKeys.get(0).getBytes(StandardCharsets.UTF_8),
                            allKeys.get(keySize - 1).getBytes(StandardCharsets.UTF_8));
                    db.getRocksdb().delete(columnFamilyHandle,
                            allKeys.get(keySize - 1).getBytes(StandardCharsets.UTF_8));
                }
                // Compaction reclaims disk space for the deleted keys so that the next usage check
                // can fall.
                db.getRocksdb().compactRange(columnFamilyHandle);
                logger.warn(tableInfo.getName() + " has been deleted.");
                // Stops once usage is under 0.8, for example 0.79 after a table; otherwise the
                // loop moves to the next table.
                if (getDataBaseUsedRate() - 0.8 < 0) {
                    logger.info("Disk UsedRate is {}", getDataBaseUsedRate());
                    return;
                }
            }
        } catch (RocksDBException e) {
            logger.error("clean Data error, message is {}", e.getMessage());
        }
    }

    private void sortDeleteTable(List<TableInfo> waitDeleteTableList) {
        long currentTime = System.currentTimeMillis();
        // Removes tables whose end time has not yet passed, so only closed tables are cleared; the
        // list is changed in place.
        waitDeleteTableList.removeIf(tableInfo -> tableInfo.getEndtime() >= currentTime);
    }

    private double getDataBaseUsedRate() {
        File dbDir = new File(dbpath.getConfiguredDbPath());
        // Integer division rounds down to whole GiB, so a 1.9 GiB directory counts as 1.
        long dbGBSize = FileUtils.sizeOfDirectory(dbDir) / (1024 * 1024 * 1024);
        long dbSizeLimit = queryComponent.getPreConfiguredCapacity(globalInfo.getDevType());
        // Whole GiB divided by the configured capacity for this device type; 57 over 60 gives
        // 0.95.
        return (double) dbGBSize / dbSizeLimit;
    }

    private void analysisAndDeleteTableInfo(List<TableInfo> needDeleteTable, List<TableInfo> tableInfos,
            int storeDuration) {
        Map<Integer, Long> expiredTimeMap = new HashMap<>();
        // Retention per partition type in milliseconds: 7, 30 and 90 days for raw, day and week
        // tables, and storeDuration times 365 days for month, quarter and year tables.
        expiredTimeMap.put(PartitionType.RAW_TABLE.getValue(), 604800000L);
        expiredTimeMap.put(PartitionType.DAY_TABLE.getValue(), 2592000000L);
        expiredTimeMap.put(PartitionType.WEEK_TABLE.getValue(), 7776000000L);
        expiredTimeMap.put(PartitionType.MONTH_TABLE.getValue(), storeDuration * 31536000000L);
        expiredTimeMap.put(PartitionType.QUARTER_TABLE.getValue(), storeDuration * 31536000000L);
        expiredTimeMap.put(PartitionType.YEAR_TABLE.getValue(), storeDuration * 31536000000L);
        long currentTime = System.currentTimeMillis();
        tableInfos.forEach(tableInfo -> {
            // A table expires once the current time reaches its end time plus the retention for
            // its type; a raw table that ended eight days ago is collected.
            if (currentTime >= expiredTimeMap.get(tableInfo.getPartitionType()) + tableInfo.getEndtime()) {
                needDeleteTable.add(tableInfo);
            }
        });
    }
    
    @PreDestroy
    private void destory() {
        // Stops the scheduler, which waits for running jobs up to the one-second limit set in
        // init.
        dataCleanPool.shutdown();
    }
}
