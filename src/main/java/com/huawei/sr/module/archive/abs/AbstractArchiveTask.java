package com.huawei.sr.module.archive.abs;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.archive.threadpool.ArchiveThreadPool;
import com.huawei.sr.module.archive.utils.ArchiveDateUtils;
import com.huawei.sr.module.database.Database;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.MetricDaoHelper;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksIterator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;

/**
 * Archive scheduled task parent class
 */
public abstract class AbstractArchiveTask {
    // whitelist: meta keys that are not data rows
    private final String[] whiteList = new String[]{"metric",
        "tableinfo", "archiveInfo", "hisArchiveInfo", "concentrationInfo"};

    @Autowired
    protected IQueryData queryDao;

    @Autowired
    protected IWriteData writeDao;

    @Autowired
    protected ArchiveThreadPool threadPoolHis;

    /**
     * start archive task
     */
    public void startArchive() {
        // query the last merge time of the system object
        long lastCollectTime = queryDao.queryMergeInfo(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue()).getLastMergeTime();
        // A merge time of 0 means the system object has never been merged, so there is nothing to
        // archive and no tasks are built.
        if (lastCollectTime == 0) {
            // no collected data yet
            return;
        }
        List<Callable<ColumnFamilyHandle>> realTasks = initializeArchiveThread(lastCollectTime);
        // true selects real-time handling in executeArchiveTask. The last merge time is passed on
        // unchanged.
        executeArchiveTask(realTasks, lastCollectTime, true);
    }

    /**
     * before start the history archive you should
     * use startTimeRange and endTimeRange to create the TimeRange obj
     *
     * @param timeRange start end timerange
     */
    public void startHisArchive(TimeRange timeRange) {
        // query the last history merge time of the system object
        long lastHisCollectTime = queryDao.queryHisMergeInfo(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue()).getLastMergeTime();
        // The history merge time only gates the run and is handed on to executeArchiveTask. The
        // range itself comes from the caller.
        if (lastHisCollectTime == 0) {
            return;
        }
        List<Callable<ColumnFamilyHandle>> hisTasks = initializeHisArchiveThread(timeRange);
        executeArchiveTask(hisTasks, lastHisCollectTime, false);
    }

    /**
     * initialize execute thread task
     * create a task list which can fetch the data need to archived
     * data including 2 part, metadata and archive target column family
     *
     * @param timestamp collect time
     * @return task lists
     */
    public List<Callable<ColumnFamilyHandle>> initializeArchiveThread(long timestamp) {
        List<Callable<ColumnFamilyHandle>> tasks = new ArrayList<>();

        // The upper bound for every table's range is the last merge time, aligned to this task's
        // archive period.
        long nowTime = fetchNowArchiveTime(timestamp);

        List<TableInfo> tempTableInfo = new ArrayList<>();
        // All groups of the map are flattened into one list. Which tables take part is decided
        // only by needArchive.
        Map<String, Map<Integer, List<TableInfo>>> tableInfoMap = new HashMap<>(queryDao.listPerformanceTableInfoMap());
        for (Map<Integer, List<TableInfo>> taMap : tableInfoMap.values()) {
            for (List<TableInfo> tableList : taMap.values()) {
                tempTableInfo.addAll(tableList);
            }
        }
        Database db = AppContext.getBean(Database.class);
        // filter all need archive columnfamiley
        tempTableInfo = tempTableInfo.stream().filter(this::needArchive).collect(Collectors.toList());
        for (TableInfo info : tempTableInfo) {
            ColumnFamilyHandle cf = db.getFamilyHandleMap().get(info.getName());
            // A table with no open column family handle is skipped without notice.
            if (ObjectUtils.isEmpty(cf)) {
                continue;
            }
            // The iterator is only used to locate the first data row and is closed when this loop
            // step ends. Tasks receive the column family, not the iterator.
            try (RocksIterator iterator = queryDao.getNewRocksIterator(cf)) {
                // get last time from 1. archive record; 2. cf first data
                analysisTableInfo(tasks, info, cf, iterator, nowTime);
            }
        }
        return tasks;
    }

    /**
     * initialize one thread for customize time range
     *
     * @param range start-end range
     * @return task list
     */
    public List<Callable<ColumnFamilyHandle>> initializeHisArchiveThread(TimeRange range) {
        List<Callable<ColumnFamilyHandle>> tasks = new ArrayList<>();

        Map<String, Map<Integer, List<TableInfo>>> hisTableMap = new HashMap<>(queryDao.listPerformanceTableInfoMap());
        List<TableInfo> hisTableInfo = new ArrayList<>();
        for (Map<Integer, List<TableInfo>> taMap : hisTableMap.values()) {
            for (List<TableInfo> tableList : taMap.values()) {
                hisTableInfo.addAll(tableList);
            }
        }
        Database db = AppContext.getBean(Database.class);
        hisTableInfo = hisTableInfo.stream().filter(this::needArchive).collect(Collectors.toList());
        for (TableInfo info : hisTableInfo) {
            ColumnFamilyHandle cf = db.getFamilyHandleMap().get(info.getName());
            if (ObjectUtils.isEmpty(cf)) {
                continue;
            }
            analysisHisTableInfo(tasks, info, cf, range);
        }
        return tasks;
    }

    /**
     * create the archive table and add the archive tasks of one table
     *
     * @param tasks   task list
     * @param info    table info param
     * @param cf      target column family
     * @param iterator RocksIterator
     * @param nowTime the latest time
     */
    private void analysisTableInfo(List<Callable<ColumnFamilyHandle>> tasks, TableInfo info,
                                   ColumnFamilyHandle cf, RocksIterator iterator, long nowTime) {
        long lastArchiveTime;
        if (null != info) {
            // The archive table is created before the range is computed, so it exists even when no
            // task is added below.
            createArchiveTable(info);
            // target column family has a property which record the last time which has been archived
            lastArchiveTime = seekArchiveHistory(cf,true);
            // -1 means there is no archiveInfo row yet, so this table has never been archived.
            // Otherwise a stored time at or past the table's end time means every row is already
            // covered, and no task is added.
            if (-1 != lastArchiveTime) {
                if (lastArchiveTime >= info.getEndtime()) {
                    return;
                }
            } else {
                if (!seekToFirstDataRow(iterator)) {
                    return;
                }
                // The iterator still sits on the first data row found above. Its key holds the row
                // time in the third "_"-separated field, and that time is aligned to the archive
                // period before it becomes the start of the range.
                String firstDataKey = new String(iterator.key(), StandardCharsets.UTF_8);
                long firstDataTime = getfirstDataTime(firstDataKey);
                lastArchiveTime = fetchLastArchiveTime(firstDataTime);
            }
            // The range runs from the last archived time (or the aligned first data time) to
            // nowTime. Splitting it into tasks is left to the subclass.
            tasks.addAll(dispatchArchiveTask(lastArchiveTime, nowTime, cf, info));
        }
    }

    private void analysisHisTableInfo(List<Callable<ColumnFamilyHandle>> tasks, TableInfo
            info, ColumnFamilyHandle cf, TimeRange nowTime) {
        long startTime;
        long endTime;
        if (null != info) {
            // create the archive target column family
            createArchiveTable(info);
            // Both bounds of the caller's range are aligned by fetchNowArchiveTime. The stored
            // archive history is not consulted, so an already archived range is processed again.
            startTime = fetchNowArchiveTime(nowTime.getStartTime());
            endTime = fetchNowArchiveTime(nowTime.getEndTime());
            tasks.addAll(dispatchHisArchiveTask(startTime, endTime, cf, info));
        }

    }

    public abstract void executeArchiveTask(List<Callable<ColumnFamilyHandle>> tasks, long timestamp,boolean isReal);

    /**
     * Depending on the type used, and the nowTime execute time
     *
     * @param timestamp collect timestamp
     * @return start time of archive thread
     */
    protected abstract long fetchNowArchiveTime(long timestamp);

    /**
     * Depending on the type used, and the nowTime execute time
     * if you have ever done archive for this table info, then
     * seekArchiveHistory(ColumnFamilyHandle cf, boolean isReal) finds the last archived time.
     * if you are the first time to do this table info you should
     * use this interface to find the first data time to move the iterator to
     * the first place
     *
     * @param firstDataTime The time of the first data, in milliseconds.
     * @return start time of archive thread
     */
    protected abstract long fetchLastArchiveTime(long firstDataTime);

    /**
     * Mainly to determine whether the archive table is of type
     * for example raw-->day, must be the raw table and raw table still have data exit
     *
     * @param info table info param
     * @return is need to do archive
     */
    protected abstract boolean needArchive(TableInfo info);

    /**
     * According to the different timestamp and the info used, different tasks will be created
     *
     * @param startTime start time of archive thread
     * @param endTime end time of archive thread
     * @param cf archive data target
     * @param info new table need to create
     * @return the list of task
     */
    protected abstract List<Callable<ColumnFamilyHandle>> dispatchArchiveTask(long startTime, long endTime,
                                                                              ColumnFamilyHandle cf, TableInfo info);

    /**
     * For history data, just need to go according to the time given by the user
     * without checking the last archived time.
     * @param startTime start time of history archive task
     * @param endTime end time of history archive task
     * @param cf column family need to archived
     * @param info new table info to store archive data
     * @return archive tasks
     */
    protected abstract List<Callable<ColumnFamilyHandle>> dispatchHisArchiveTask(long startTime, long endTime,
                                                                                 ColumnFamilyHandle cf, TableInfo info);
    /**
     * create the archive table of the next partition type
     * 1. use startTime to create archive table
     * 2. create the column family with metadata for the new table
     *
     * @param info info to creat archive table
     */
    private synchronized void createArchiveTable(TableInfo info) {
        // use start time determine family name suffix
        long startTime = ArchiveDateUtils.getArchiveTableStartTime(info.getPartitionType(), info.getStartTime());
        // The archive table is one partition level above the source. Its start time is derived
        // from the source's partition type and start time. AbstractArchiveThread looks this column
        // family up by a name built from the same restype, table type, partition type and start
        // time.
        int newPartitionType = info.getPartitionType() + 1;
        // create supposed init archiveInfo tableInfo obj
        TableInfo archiveInfo = RocksDBDaoUtil.initTableInfo(info.getRestype(),
            info.getTableType(), newPartitionType, startTime);

        List<Metric> result = MetricDaoHelper.getSupportMetrics(info.getRestype());
        writeDao.createColumnFamilyWithMetaData(archiveInfo, result);
    }

    /**
     * find archived history time
     * 1. choose the archive record key
     * 2. query the value of the key in the column family
     * 3. if got value; will return the long value
     *    if not, return -1
     *
     * @param cf historyInfo
     * @param isReal If entered is true, get a real data archive time;
     *               false get time for historical data
     * @return last archived time
     */
    private long seekArchiveHistory(ColumnFamilyHandle cf, boolean isReal) {
        String archiveKey = null;
        if (isReal) {
            archiveKey = "archiveInfo";
        } else {
            archiveKey = "hisArchiveInfo";
        }
        byte[] value = queryDao.queryDataByKey(cf, archiveKey.getBytes(StandardCharsets.UTF_8));
        if (ArrayUtils.isNotEmpty(value)){
            // The stored time is a decimal string. A non-numeric value throws
            // NumberFormatException out of the scan.
            return Long.parseLong(new String(value, StandardCharsets.UTF_8));
        }
        // -1 is the "never archived" marker tested in analysisTableInfo.
        return -1;
    }

    /**
     * move the iterator to the first data row
     * 1. use iter find out the first data row, skip meta rows
     * 2. if there do have data row, return true
     * 3. if not have, return false
     *
     * @param iterator RocksIterator
     * @return boolean whether the seeking update find result
     */
    private boolean seekToFirstDataRow(RocksIterator iterator) {
        iterator.seekToFirst();
        while (iterator.isValid()){
            String key = new String(iterator.key(),StandardCharsets.UTF_8);
            // Meta rows are recognised by exact key match, ignoring case. Every other key counts
            // as data, and the loop leaves the iterator on it for the caller.
            if (!StringUtils.equalsAnyIgnoreCase(key, whiteList)){
                return true;
            } else {
                iterator.next();
            }
        }
        return false;
    }

    /**
     * fetch the data time from a data row key
     * the time is the third part of the key split by "_"
     *
     * @param key key contains time
     * @return first data time
     */
    private long getfirstDataTime(String key) {
        String[] array = key.split("_");
        // A key with fewer than three "_"-separated fields throws ArrayIndexOutOfBoundsException.
        // A non-numeric third field throws NumberFormatException.
        return Long.parseLong(array[2]);
    }

    private TableInfo getTableInfo(ColumnFamilyHandle cf) {
        byte[] bytes = queryDao.queryDataByKey(cf, "tableinfo".getBytes(StandardCharsets.UTF_8));
        if(ArrayUtils.isNotEmpty(bytes)) {
            return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), TableInfo.class);
        }
        return null;
    }
}
