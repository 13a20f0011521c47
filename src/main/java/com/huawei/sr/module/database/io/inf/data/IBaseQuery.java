/*
 * Declares the read side of a RocksDB-backed store. It covers raw key lookups by column family
 * handle or TableInfo, table discovery by resource type and time range, and handles for the fixed
 * chart, config, task and prediction tables. It also covers iterator-based scans and typed reads
 * of report tasks, run logs, threshold and abnormal configs, merge data and history ranges.
 * Methods that take a RocksIterator work on one obtained from getNewRocksIterator, which
 * InteractionService opens and closes in a try-with-resources block.
 */
package com.huawei.sr.module.database.io.inf.data;

import com.alibaba.fastjson.JSONArray;
import com.huawei.sr.controller.bean.request.dashboard.MonitorPerformance;
import com.huawei.sr.module.abdlsys.bean.AbnormalConfig;
import com.huawei.sr.module.collect.bean.MergeInfo;
import com.huawei.sr.module.collect.service.bean.MergeRawdata;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.module.database.bean.ThresholdIndicator;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.export.beans.CombinedTaskRunningLog;
import com.huawei.sr.module.export.beans.ReportTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;

/**
 * 查询基础功能接口
 */
public interface IBaseQuery {
    /**
     * Returns the stored bytes for one key; InteractionService treats a null result as a missing
     * key and returns null to its own caller.
     */
    byte[] queryDataByKey(ColumnFamilyHandle table, byte[] key);

    byte[] queryDataByKey(TableInfo tableInfo, byte[] key);

    TableInfo findLatestTableInfo(String resType, TableType tableType, PartitionType partitionType);

    PartitionType getPartitionTypeByTimeRange(TimeRange timeRange);

    /**
     * QueryDataService passes the resource type as a string and then queries each returned table
     * in list order, concatenating the points.
     */
    List<TableInfo> findTableInfoByTimeRange(String resType, TimeRange timeRange);

    List<TableInfo> findTableInfoByTimeRange(String resType, TimeRange timeRange, PartitionType expectPartitionType);

    int queryAllResourceAmount();

    /**
     * QueryDataService ranks every id returned here whenever a top or bottom count is requested,
     * skipping null entries, so the list size sets the number of range queries.
     */
    List<String> queryResourceIdsByResType(String resType);

    List<String> queryAllKeyByPrefix(ColumnFamilyHandle columnFamilyHandle, String prefix);

    List<String> queryDeleteRangeKeyByPrefix(ColumnFamilyHandle columnFamilyHandle, String prefix);

    List<ResDefinition> queryResourceDefByResType(String resType);

    ResDefinition queryResourceDefByResId(String resType, String resId);

    ColumnFamilyHandle getChartTable();

    ColumnFamilyHandle getConfigTable();

    ColumnFamilyHandle getTaskTable();

    ColumnFamilyHandle getCapPredictTable();

    ColumnFamilyHandle getPerfPredictTable(String resType);

    List<ColumnFamilyHandle> listAllColumnFamily();

    Map<String, ColumnFamilyHandle> listColumnFamilyMap();

    Map<String, Map<Integer, List<TableInfo>>> listPerformanceTableInfoMap();

    Map<String, Map<Integer, List<TableInfo>>> listCapacityTableInfoMap();

    TableInfo getTableInfo(ColumnFamilyHandle columnFamilyHandle);

    List<Metric> getSupportMetrics(TableInfo table);

    RocksIterator getNewRocksIterator(TableInfo table);

    /**
     * The returned iterator belongs to the caller; InteractionService closes it in
     * try-with-resources right after reading through it.
     */
    RocksIterator getNewRocksIterator(ColumnFamilyHandle columnFamilyHandle);

    Map<String, String> queryLineByTimeRange(RocksIterator rocksIterator, String resId, String metricId,
                                             TimeRange timeRange);

    List<TableInfo> findPerfTableInfoByTimeRange(String resType, TimeRange timeRange);

    List<TableInfo> findCapTableInfoByTimeRange(String resType, TimeRange timeRange);

    List<ReportTask> queryAllReportTask();

    ReportTask queryReportTaskById(String id);

    /**
     * InteractionService ignores the keys of this map and parses each value as chart JSON.
     */
    Map<String, String> queryAllLinesInTable(RocksIterator rocksIterator);

    List<CombinedTaskRunningLog> queryAllTaskRunningLog(String table);

    Map<String, CombinedTaskRunningLog> queryRunningLog(String table);

    CombinedTaskRunningLog queryTaskRunningLog(String table, String key);

    <T> Map<String, T> queryAllLinesByPrefix(ColumnFamilyHandle columnFamilyHandle, String keyPrefix, Class<T> type);

    <T> Map<String, T> queryAllLinesByKeyRange(ColumnFamilyHandle columnFamilyHandle, String start, String end,
                                               String keyPrefix, Class<T> type);

    ConcurrentHashMap<String, ThresholdIndicator> queryThresholdConfigData();

    ConcurrentHashMap<String, AbnormalConfig> queryAbnormalConfigData();

    List<Integer> getAbPoints(MonitorPerformance request);

    MergeInfo queryMergeInfo(int mergeId);

    MergeInfo queryHisMergeInfo(int mergeId);

    Map<String, List<String>> queryResMapInfo(int mergeId);

    Map<Long, Map<String, MergeRawdata>> queryMergeDataByTimeRange(TableInfo table, String objectId, String metricId,
                                                                   List<String> objIds, TimeRange timeRange);

    JSONArray getAbnormalDetectInfo(int timeRange);

    long queryLastAbnormalDetectTime();

    List<TimeRange> queryHisRange(String table);

    /**
     * Takes a caller-supplied WriteBatch, the same type IWriteData.batchWriteData accepts, so
     * history-range changes can be grouped with other writes.
     */
    void saveHisRange(WriteBatch batch, TimeRange timeRange, String table);

    void deleteHisRange(WriteBatch batch, TimeRange timeRange, String table);
}
