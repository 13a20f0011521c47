/*
 * Reads data from the RocksDB store wrapped by the injected Database, covering resources, table
 * partitions, report tasks, merge records, history ranges and anomaly-detection results. Each
 * method resolves a column family handle by name, then either fetches a single key or seeks an
 * iterator to a key prefix and walks forward until a key stops matching, relying on RocksDB
 * returning keys in sorted byte order. Stored values are decoded as UTF-8 text, usually JSON
 * parsed with fastjson; many readers turn a missing or unparsable entry into null, zero or an
 * empty collection. Table metadata maps are keyed first by resource type and then by partition
 * value. The history-range writers only queue puts into the caller's WriteBatch, so nothing is
 * stored until the caller writes that batch.
 */
package com.huawei.sr.module.database.io.imp.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.huawei.framework.annotation.Module;
import com.huawei.sr.controller.bean.request.dashboard.MonitorPerRequest;
import com.huawei.sr.controller.bean.request.dashboard.MonitorPerformance;
import com.huawei.sr.module.abdlsys.bean.AbnormalConfig;
import com.huawei.sr.module.collect.bean.MergeInfo;
import com.huawei.sr.module.collect.service.bean.MergeRawdata;
import com.huawei.sr.module.database.Database;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.module.database.bean.ThresholdIndicator;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.utils.MetricDaoHelper;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.module.export.beans.CombinedTaskRunningLog;
import com.huawei.sr.module.export.beans.ReportTask;
import com.huawei.sr.module.export.utils.ReportTaskUtil;
import com.huawei.sr.utils.MetricConstant;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.util.ObjectUtils;

/**
 * 基础数据读取的实现类，提供对<code>BaseData</code>的具体读实现
 *
 */
@Module("DB")
@Primary
public class BaseQuery implements IBaseQuery {
    private static final Logger logger = LoggerFactory.getLogger(BaseQuery.class);

    /**
     * Layout of a data row key: resource type, resource id and time joined by underscores.
     * queryLineByTimeRange fills it with the range start to get its seek position.
     */
    private static final String DATAKEY = "%s_%s_%s";

    /**
     * Modes accepted by getPerfPredictTable, compared without regard to case; any other mode gives
     * no handle.
     */
    private static final String WEEK = "week";

    private static final String MONTH = "month";

    /**
     * Shared store holder; every handle, iterator and table metadata map used in this class comes
     * from it.
     */
    @Autowired
    private Database db;

    /**
     * 根据key查询单条数据
     *
     * @param columnFamilyHandle 列族句柄
     * @param key 键
     * @return byte[] 返回值
     */
    @Override
    public byte[] queryDataByKey(ColumnFamilyHandle columnFamilyHandle, byte[] key) {
        // Callers in this class treat a null result from this lookup as a missing key.
        return db.getValueByKey(columnFamilyHandle, key);
    }

    /**
     * 根据key查询单条数据
     *
     * @param tableInfo 表信息
     * @param key 键
     * @return byte[] 返回值
     */
    @Override
    public byte[] queryDataByKey(TableInfo tableInfo, byte[] key) {
        // The handle is looked up by table name; an unknown name gives a null handle, which is
        // passed on unchanged.
        ColumnFamilyHandle columnFamilyHandle = db.getFamilyHandleMap().get(tableInfo.getName());
        return queryDataByKey(columnFamilyHandle, key);
    }

    /**
     * 查询最新的表的信息
     *
     * @param resType 资源类型
     * @param tableType 表类型
     * @param partitionType 分区类型
     * @return 表信息
     */
    @Override
    public TableInfo findLatestTableInfo(String resType, TableType tableType,
        PartitionType partitionType) {
        Map<String, Map<Integer, List<TableInfo>>> infoMap;
        // Capacity tables have their own map; every other table type is looked up among the
        // performance tables.
        if (tableType.getValue() == TableType.CAPACITY.getValue()) {
            infoMap = db.getCapacityTableInfoMap();
        } else {
            infoMap = db.getPerformanceTableInfoMap();
        }
        Map<Integer, List<TableInfo>> partitionMap = infoMap.get(resType);

        // Picks the table with the greatest start time. Ties keep the first one found, and because
        // latestTime starts at 0, a table whose start time is not above zero is never picked.
        // Example: start times 100, 300, 300 give the first table with 300. With no tables for the
        // partition the result is null.
        if (MapUtils.isNotEmpty(partitionMap)) {
            List<TableInfo> tableInfos = partitionMap.get(partitionType.getValue());
            TableInfo latestInfo = null;
            long latestTime = 0L;
            for (TableInfo info : CollectionUtils.emptyIfNull(tableInfos)) {
                if (latestTime < info.getStartTime()) {
                    latestInfo = info;
                    latestTime = info.getStartTime();
                }
            }
            return latestInfo;
        }
        return null;
    }

    /**
     * 根据时间范围得到资源涉及的性能表列表
     *
     * @param resType 资源类型
     * @param timeRange 时间范围{@link TimeRange}
     * @return 满足条件的表信息
     */
    @Override
    public List<TableInfo> findTableInfoByTimeRange(String resType, TimeRange timeRange) {
        // The partition is chosen from the length of the span alone, then the overlapping tables
        // of that partition are collected.
        PartitionType partitionType = getPartitionTypeByTimeRange(timeRange);
        List<TableInfo> findTables = findTableInfoByTimeRange(resType, timeRange, partitionType);
        return findTables;
    }

    /**
     * 根据时间范围得到资源涉及的性能表列表
     *
     * @param resType 资源类型
     * @param timeRange 时间范围
     * @param partitionType 分区类型
     * @return 满足条件的表信息
     */
    @Override
    public List<TableInfo> findTableInfoByTimeRange(String resType, TimeRange timeRange,
            PartitionType partitionType) {
        List<TableInfo> findTables = new ArrayList<>();
        Map<String, Map<Integer, List<TableInfo>>> tableInfoMap = db.getPerformanceTableInfoMap();
        // Each missing level of the map gives an empty, mutable list rather than null.
        if (null == tableInfoMap) {
            return findTables;
        }
        Map<Integer, List<TableInfo>> partitionMap = tableInfoMap.get(resType);
        if (null == partitionMap) {
            return findTables;
        }
        List<TableInfo> resultInfos = partitionMap.get(partitionType.getValue());
        if (CollectionUtils.isEmpty(resultInfos)) {
            return findTables;
        }

        // Only tables overlapping the range are kept, then they are ordered by start time so
        // callers can read them chronologically.
        findTables = getTableInfosByTimeRange(timeRange, resultInfos);
        findTables.sort(Comparator.comparing(TableInfo::getStartTime));
        return findTables;
    }

    /**
     * 查询所有的资源的数量
     *
     * @return 所有资源的数量
     */
    @Override
    public int queryAllResourceAmount() {
        Map<String, Map<String, ResDefinition>> resourceMap = db.getResourceMap();
        // AtomicInteger gives the lambda a counter it can update. The total counts resource
        // definitions across all types, e.g. 3 of one type and 2 of another give 5.
        AtomicInteger totalNum = new AtomicInteger(0);
        resourceMap.forEach((key, map) -> totalNum.addAndGet(map.size()));
        return totalNum.get();
    }

    @Override
    public PartitionType getPartitionTypeByTimeRange(TimeRange timeRange) {
        // Each bound is inclusive, so a span equal to a threshold falls into the smaller
        // partition: 3600000 still gives RAW_TABLE and 3600001 gives DAY_TABLE. A negative span,
        // where the end is before the start, also gives RAW_TABLE.
        long timeSpan = timeRange.getEndTime() - timeRange.getStartTime();
        PartitionType partitionType;
        if (timeSpan <= 3600000L) {
            partitionType = PartitionType.RAW_TABLE;
        } else if (timeSpan <= 86400000L) {
            partitionType = PartitionType.DAY_TABLE;
        } else if (timeSpan <= 604800000L) {
            partitionType = PartitionType.WEEK_TABLE;
        } else if (timeSpan <= 2592000000L) {
            partitionType = PartitionType.MONTH_TABLE;
        } else if (timeSpan <= 7776000000L) {
            partitionType = PartitionType.QUARTER_TABLE;
        } else {
            partitionType = PartitionType.YEAR_TABLE;
        }
        return partitionType;
    }

    /**
     * Keeps each table whose inclusive range overlaps the query: either the query start or end
     * lies inside the table, or the table lies strictly inside the query. Example: a query 50..250
     * keeps tables 0..100, 100..200 and 200..300 but drops 300..400. Input order is kept.
     */
    private List<TableInfo> getTableInfosByTimeRange(TimeRange timeRange, List<TableInfo> tables) {
        List<TableInfo> findTables = new ArrayList<>();
        long startTime = timeRange.getStartTime();
        long endTime = timeRange.getEndTime();
        for (TableInfo table : tables) {
            // 查询时间范围结束时间在表范围或者开始时间在表范围
            if ((startTime >= table.getStartTime() && startTime <= table.getEndtime())) {
                findTables.add(table);
            } else if ((endTime >= table.getStartTime() && endTime <= table.getEndtime())) {
                findTables.add(table);
            } else if (startTime < table.getStartTime() && endTime > table.getEndtime()) {
                // 表范围在查询时间范围内
                findTables.add(table);
            }
        }
        return findTables;
    }

    /**
     * 获取时间范围内的容量表集合
     *
     * @param resType 资源类型
     * @param timeRange 时间范围
     * @return 满足条件的容量表集合 List<TableInfo>
     */
    @Override
    public List<TableInfo> findCapTableInfoByTimeRange(String resType, TimeRange timeRange) {
        List<TableInfo> findTables = new ArrayList<>();
        // Both ends are rounded to the nearest multiple of 1000, with halves going up for
        // non-negative values, before the span is taken. Example: start 1499 and end 604801499
        // round to 1000 and 604801000, a span of 604800000, which still selects MONTH_TABLE.
        long timeSpan = (timeRange.getEndTime() + 500) / 1000 * 1000 - (timeRange.getStartTime() + 500) / 1000 * 1000;
        Map<String, Map<Integer, List<TableInfo>>> tableInfoMap = db.getCapacityTableInfoMap();
        if (null == tableInfoMap) {
            return findTables;
        }
        Map<Integer, List<TableInfo>> partitionMap = tableInfoMap.get(resType);
        if (null == partitionMap) {
            return findTables;
        }

        // The whole list held in the map for that partition is returned, not narrowed to the
        // range. If the partition has no entry, the result is null.
        if (timeSpan <= 604800000L) {
            findTables = partitionMap.get(PartitionType.MONTH_TABLE.getValue());
        } else {
            findTables = partitionMap.get(PartitionType.QUARTER_TABLE.getValue());
        }

        return findTables;
    }

    /**
     * 获取时间范围内的性能表集合
     *
     * @param resType 资源类型
     * @param timeRange 时间范围
     * @return 满足条件的性能表集合 List<TableInfo>
     */
    @Override
    public List<TableInfo> findPerfTableInfoByTimeRange(String resType, TimeRange timeRange) {
        List<TableInfo> findTables = new ArrayList<>();
        // Rounded the same way as the capacity lookup. A span up to 1296000000 inclusive uses week
        // tables and anything longer uses month tables; the stored list itself is returned.
        long timeSpan = (timeRange.getEndTime() + 500) / 1000 * 1000 - (timeRange.getStartTime() + 500) / 1000 * 1000;
        Map<String, Map<Integer, List<TableInfo>>> tableInfoMap = db.getPerformanceTableInfoMap();
        if (null == tableInfoMap) {
            return findTables;
        }
        Map<Integer, List<TableInfo>> partitionMap = tableInfoMap.get(resType);
        if (null == partitionMap) {
            return findTables;
        }
        if (timeSpan <= 1296000000L) {
            findTables = partitionMap.get(PartitionType.WEEK_TABLE.getValue());
        } else {
            findTables = partitionMap.get(PartitionType.MONTH_TABLE.getValue());
        }

        return findTables;
    }

    /**
     * 根据资源类型，获取所有的资源Id
     *
     * @param resType 资源类型
     * @return 该类型的所有资源Id
     */
    @Override
    public List<String> queryResourceIdsByResType(String resType) {
        // Returns a fresh list of ids, so callers may change it without touching the resource map.
        // An unknown or empty type gives an empty list.
        Map<String, ResDefinition> map = db.getResourceMap().get(resType);
        if (MapUtils.isNotEmpty(map)) {
            return new ArrayList<>(map.keySet());
        }
        return new ArrayList<>();
    }

    /**
     * 根据前缀查询key
     *
     * @param cf 列族句柄
     * @param prefix 前缀
     */
    @Override
    public List<String> queryAllKeyByPrefix(ColumnFamilyHandle cf, String prefix) {
        List<String> result = new ArrayList<>();
        // ObjectUtils.isEmpty is true only for a null handle here, so a missing column family
        // gives an empty result instead of an error.
        if (ObjectUtils.isEmpty(cf)) {
            return result;
        }
        // The iterator holds native resources, so try-with-resources closes it even if decoding
        // throws.
        try (final RocksIterator iterator = db.getRocksdb().newIterator(cf)) {
            // The seek is byte-exact, but the stop test ignores case. Scanning ends at the first
            // key after the seek point that does not start with the prefix, and keys are returned
            // in store order.
            iterator.seek(prefix.getBytes(StandardCharsets.UTF_8));
            while (iterator.isValid()) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                if (!StringUtils.startsWithIgnoreCase(key, prefix)) {
                    break;
                }
                result.add(key);
                iterator.next();
            }
        }
        return result;
    }

    /**
     * 根据前缀查询删除范围的key
     *
     * @param cf 列族句柄
     * @param prefix 前缀
     */
    @Override
    public List<String> queryDeleteRangeKeyByPrefix(ColumnFamilyHandle cf, String prefix) {
        List<String> result = new ArrayList<>();
        if (ObjectUtils.isEmpty(cf)) {
            return result;
        }
        // The stack ends up holding at most two keys, the first matching key and the last one
        // seen.
        Stack<String> stack = new Stack<>();
        try (final RocksIterator iterator = db.getRocksdb().newIterator(cf)) {
            iterator.seek(prefix.getBytes(StandardCharsets.UTF_8));
            while (iterator.isValid()) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                if (!StringUtils.startsWithIgnoreCase(key, prefix)) {
                    break;
                }
                constructDeleteKey(stack, key);
                iterator.next();
            }
        }
        // Iterating a Stack goes from bottom to top, so the first key comes before the last. One
        // matching key gives a one-element list, and none gives an empty list.
        for (String tmpKey : stack) {
            result.add(tmpKey);
        }
        return result;
    }

    /**
     * Once two keys are held, each new key replaces the top, so the bottom always stays the first
     * key. Example: keys a1, a2, a3, a4 leave [a1, a4].
     */
    private void constructDeleteKey(Stack<String> stack, String key) {
        try {
            if (stack.size() >= 2) {
                stack.pop();
                stack.push(key);
            } else {
                stack.push(key);
            }
        } catch (Exception e) {
            logger.error("query delete key failed.");
        }
    }

    /**
     * 根据资源类型，获取所有的资源定义
     *
     * @param resType 资源类型
     * @return {@link List<ResDefinition>}
     */
    @Override
    public List<ResDefinition> queryResourceDefByResType(String resType) {
        // A missing type maps to an empty map, so the result is an empty new list rather than
        // null.
        Collection<ResDefinition> result = Optional.ofNullable(db.getResourceMap().get(resType))
            .orElse(Collections.emptyMap())
            .values();
        return new ArrayList<>(result);
    }

    /**
     * 根据资源类型和资源ID，获取资源定义
     *
     * @param resType 资源类型
     * @param resId 资源ID
     * @return {@link ResDefinition}
     */
    @Override
    public ResDefinition queryResourceDefByResId(String resType, String resId) {
        Collection<ResDefinition> result = Optional.ofNullable(db.getResourceMap().get(resType))
            .orElse(Collections.emptyMap())
            .values();
        // The whole type is scanned, but only the first definition whose id equals resId is
        // returned; null when none matches.
        List<ResDefinition> definitions = result.stream()
            .filter(def -> def.getResId().equals(resId))
            .collect(Collectors.toList());
        return definitions.isEmpty() ? null : definitions.get(0);
    }

    @Override
    public ColumnFamilyHandle getChartTable() {
        // Fixed column family names; a name the store does not have gives a null handle.
        return db.getFamilyHandleMap().get("charts");
    }

    @Override
    public ColumnFamilyHandle getConfigTable() {
        return db.getFamilyHandleMap().get("systemConfig");
    }

    /**
     * Report tasks, their run logs and the TopN cache live in the config table.
     */
    @Override
    public ColumnFamilyHandle getTaskTable() {
        return getConfigTable();
    }

    @Override
    public ColumnFamilyHandle getCapPredictTable() {
        return db.getFamilyHandleMap().get("capacityPredict");
    }

    @Override
    public ColumnFamilyHandle getPerfPredictTable(String mode) {
        // Starts as null so that any mode other than week or month yields no handle.
        ColumnFamilyHandle handle = null;
        if (WEEK.equalsIgnoreCase(mode)) {
            handle = db.getFamilyHandleMap().get("performanceWeekPredict");
        } else if (MONTH.equalsIgnoreCase(mode)) {
            handle = db.getFamilyHandleMap().get("performanceMonthPredict");
        }
        return handle;
    }

    /**
     * 获取表信息
     *
     * @param columnFamilyHandle 列族句柄
     */
    @Override
    public TableInfo getTableInfo(ColumnFamilyHandle columnFamilyHandle) {
        // Table metadata is kept in the table's own column family under the key tableinfo, as JSON
        // text.
        byte[] value = queryDataByKey(columnFamilyHandle, "tableinfo".getBytes(StandardCharsets.UTF_8));
        if (null == value) {
            return null;
        }
        return RocksDBDaoUtil.formatJson2TableInfo(new String(value, StandardCharsets.UTF_8));
    }

    @Override
    public List<Metric> getSupportMetrics(TableInfo tableInfo) {
        // Capacity tables share one fixed metric set, while performance tables get the metrics of
        // their resource type.
        if (tableInfo.getTableType() == TableType.CAPACITY.getValue()) {
            return MetricConstant.getSupportCapacityMetrics();
        }
        return MetricDaoHelper.getSupportMetrics(tableInfo.getRestype());
    }

    @Override
    public RocksIterator getNewRocksIterator(TableInfo tableInfo) {
        ColumnFamilyHandle cf = db.getFamilyHandleMap().get(tableInfo.getName());
        return getNewRocksIterator(cf);
    }

    @Override
    public RocksIterator getNewRocksIterator(ColumnFamilyHandle cf) {
        // Without a handle, the iterator covers the default column family. The caller owns the
        // returned iterator and must close it.
        if (!ObjectUtils.isEmpty(cf)) {
            return db.getRocksdb().newIterator(cf);
        }
        return db.getRocksdb().newIterator();
    }

    @Override
    public Map<String, String> queryLineByTimeRange(RocksIterator iterator, String resType, String resId,
        TimeRange timeRange) {
        // Seeks to resType_resId_startTime. Keys are compared as text, so the time bounds behave
        // numerically only when timestamps have the same number of digits. Example: type 1, id a
        // and range 100..200 seek 1_a_100, keep 1_a_150 and stop at 1_a_200, so the end is
        // exclusive.
        String key = String.format(Locale.ROOT, DATAKEY, resType, resId, timeRange.getStartTime());
        iterator.seek(key.getBytes(StandardCharsets.UTF_8));
        Map<String, String> result = new ConcurrentHashMap<>();
        String endTime = String.valueOf(timeRange.getEndTime());
        while (iterator.isValid()) {
            String currentKey = new String(iterator.key(), StandardCharsets.UTF_8);
            // Leaving the resType_resId prefix ends the scan even if the range end has not been
            // reached.
            if (!StringUtils.startsWith(currentKey, String.join("_", resType, resId))) {
                break;
            }
            if (currentKey.compareTo(String.join("_", resType, resId, endTime)) >= 0) {
                break;
            }
            result.put(currentKey, new String(iterator.value(), StandardCharsets.UTF_8));
            iterator.next();
        }
        return result;
    }

    /**
     * 根据key的前缀查询所有key-value数据.
     *
     * @param cf 列族句柄
     * @param prefix key的前缀
     * @param clazz 存储的数据类型.
     * @return key-value键值对的map.
     */
    @Override
    public <T> Map<String, T> queryAllLinesByPrefix(ColumnFamilyHandle cf, String prefix, Class<T> clazz) {
        // A HashMap is used, so the store's key order is not kept in the result.
        Map<String, T> result = new HashMap<>();
        if (ObjectUtils.isEmpty(cf)) {
            return result;
        }
        try (final RocksIterator iterator = db.getRocksdb().newIterator(cf)) {
            iterator.seek(prefix.getBytes(StandardCharsets.UTF_8));
            while (iterator.isValid()) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                String value = new String(iterator.value(), StandardCharsets.UTF_8);
                if (!StringUtils.startsWithIgnoreCase(key, prefix)) {
                    break;
                }
                // Each value is decoded with fastjson into clazz. A value that fails to decode
                // throws out of the loop, and the iterator is still closed.
                T bean = JSON.parseObject(value, clazz);
                result.put(key, bean);
                iterator.next();
            }
        }
        return result;
    }

    /**
     * 根据key的前缀查询startKey和endKey间的所有key-value数据.
     *
     * @param cf 列族句柄
     * @param prefix key的前缀
     * @param startKey 起始key.
     * @param endKey 结束key
     * @param clazz 存储的数据类型.
     * @return key-value键值对的map.
     */
    @Override
    public <T> Map<String, T> queryAllLinesByKeyRange(ColumnFamilyHandle cf, String prefix,
        String startKey, String endKey, Class<T> clazz) {
        Map<String, T> result = new HashMap<>();
        if (ObjectUtils.isEmpty(cf)) {
            return result;
        }
        try (final RocksIterator iterator = db.getRocksdb().newIterator(cf)) {
            // Scanning starts at startKey rather than at the prefix. It stops at the first key
            // outside the prefix (case ignored) or above endKey, so endKey itself is included.
            // Example: prefix T_, start T_2 and end T_5 return T_2 through T_5 but not T_6.
            iterator.seek(startKey.getBytes(StandardCharsets.UTF_8));
            while (iterator.isValid()) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                String value = new String(iterator.value(), StandardCharsets.UTF_8);
                if (!StringUtils.startsWithIgnoreCase(key, prefix) || key.compareTo(endKey) > 0) {
                    break;
                }
                T bean = JSON.parseObject(value, clazz);
                result.put(key, bean);
                iterator.next();
            }
        }
        return result;
    }

    /**
     * 查询阈值配置集合
     *
     * @return 阈值配置集合
     */
    @Override
    public ConcurrentHashMap<String, ThresholdIndicator> queryThresholdConfigData() {
        ColumnFamilyHandle configTable = getConfigTable();
        // Collects every config entry whose key starts with Warning_, case ignored, into a new
        // ConcurrentHashMap keyed by the full stored key.
        return new ConcurrentHashMap<>(queryAllLinesByPrefix(configTable, "Warning_",
            ThresholdIndicator.class));
    }

    @Override
    public ConcurrentHashMap<String, AbnormalConfig> queryAbnormalConfigData() {
        // Same scan using the detection prefix from RocksDBDaoUtil, with values decoded as
        // AbnormalConfig.
        return new ConcurrentHashMap<>(
            queryAllLinesByPrefix(getConfigTable(), RocksDBDaoUtil.DETECTION_PREFIX, AbnormalConfig.class));
    }

    @Override
    public List<ReportTask> queryAllReportTask() {
        ColumnFamilyHandle configCf = getConfigTable();
        // A null config handle leads to an iterator over the default column family rather than to
        // an early empty result.
        try (RocksIterator iterator = getNewRocksIterator(configCf)) {
            List<ReportTask> result = new ArrayList<>();
            iterator.seek("SCHEDULE_REPORT_TASK_".getBytes(StandardCharsets.UTF_8));
            while (iterator.isValid()) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                // indexOf(...) != 0 makes this a case-sensitive prefix test, unlike the
                // case-ignoring scans above. Tasks are returned in key order.
                if (key.indexOf("SCHEDULE_REPORT_TASK_") != 0) {
                    break;
                }
                String value = new String(iterator.value(), StandardCharsets.UTF_8);
                ReportTask reportTask = JSON.parseObject(value, ReportTask.class);
                result.add(reportTask);
                iterator.next();
            }
            return result;
        }
    }

    @Override
    public ReportTask queryReportTaskById(String taskId) {
        ColumnFamilyHandle configCf = getConfigTable();
        // Unlike the scans, a missing config family is logged and answered with null here.
        if (null == configCf) {
            logger.error("the config column family handl is null");
            return null;
        }
        // The stored key is derived from the task id by ReportTaskUtil; a missing key yields null.
        String key = ReportTaskUtil.getReportTaskRocksDBKey(taskId);
        byte[] value = queryDataByKey(configCf, key.getBytes(StandardCharsets.UTF_8));
        if (null != value) {
            return JSON.parseObject(new String(value, StandardCharsets.UTF_8), ReportTask.class);
        }
        return null;
    }

    /**
     * 获取所有的列族句柄
     *
     */
    @Override
    public List<ColumnFamilyHandle> listAllColumnFamily() {
        return db.getColumnFamilyHandleList();
    }

    /**
     * 获取所有的表名与列族句柄的映射关系
     */
    @Override
    public Map<String, ColumnFamilyHandle> listColumnFamilyMap() {
        return db.getFamilyHandleMap();
    }

    /**
     * 获取所有的性能表信息的映射关系
     */
    @Override
    public Map<String, Map<Integer, List<TableInfo>>> listPerformanceTableInfoMap() {
        return db.getPerformanceTableInfoMap();
    }

    /**
     * 获取所有的容量表信息的映射关系
     */
    @Override
    public Map<String, Map<Integer, List<TableInfo>>> listCapacityTableInfoMap() {
        return db.getCapacityTableInfoMap();
    }

    /**
     * 获取指定迭代器的所有数据
     *
     * @param iterator 迭代器
     */
    @Override
    public Map<String, String> queryAllLinesInTable(RocksIterator iterator) {
        Map<String, String> result = new HashMap<>();
        // Moves the given iterator back to the first key and reads the whole column family into
        // memory. Its former position is lost, and the caller still has to close it.
        for (iterator.seekToFirst(); iterator.isValid(); iterator.next()) {
            String key = new String(iterator.key(), StandardCharsets.UTF_8);
            String value = new String(iterator.value(), StandardCharsets.UTF_8);
            result.put(key, value);
        }
        return result;
    }

    @Override
    public List<CombinedTaskRunningLog> queryAllTaskRunningLog(String taskId) {
        List<CombinedTaskRunningLog> result = new ArrayList<>();
        ColumnFamilyHandle configCf = getConfigTable();
        try (RocksIterator iterator = getNewRocksIterator(configCf)) {
            // The running-log prefix is built from the task id. Logs are gathered in key order
            // while keys still start with it, compared case-sensitively.
            iterator.seek(ReportTaskUtil.genReportTaskRunningLogPrefixKey(taskId).getBytes(StandardCharsets.UTF_8));
            while (iterator.isValid()) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                if (key.indexOf(ReportTaskUtil.genReportTaskRunningLogPrefixKey(taskId)) != 0) {
                    break;
                }
                String value = new String(iterator.value(), StandardCharsets.UTF_8);
                CombinedTaskRunningLog log = JSON.parseObject(value, CombinedTaskRunningLog.class);
                result.add(log);
                iterator.next();
            }
            return result;
        }
    }

    @Override
    public Map<String, CombinedTaskRunningLog> queryRunningLog(String taskId) {
        Map<String, CombinedTaskRunningLog> result = new HashMap<>();
        ColumnFamilyHandle configCf = getConfigTable();
        try (RocksIterator iterator = getNewRocksIterator(configCf)) {
            iterator.seek(ReportTaskUtil.genReportTaskRunningLogPrefixKey(taskId).getBytes(StandardCharsets.UTF_8));
            while (iterator.isValid()) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                if (key.indexOf(ReportTaskUtil.genReportTaskRunningLogPrefixKey(taskId)) != 0) {
                    break;
                }
                String value = new String(iterator.value(), StandardCharsets.UTF_8);
                CombinedTaskRunningLog log = JSON.parseObject(value, CombinedTaskRunningLog.class);
                // Keyed by the id stored inside each log rather than by the RocksDB key. Two logs
                // with the same id keep the later one in key order.
                result.put(log.getRunningLogId(), log);
                iterator.next();
            }
            return result;
        }
    }

    @Override
    public CombinedTaskRunningLog queryTaskRunningLog(String taskId, String logId) {
        ColumnFamilyHandle configCf = getConfigTable();
        // Direct lookup of a single log by task id and log id; null when absent.
        byte[] value = queryDataByKey(configCf, ReportTaskUtil.genReportTaskRunningLogKey(taskId,
            logId).getBytes(StandardCharsets.UTF_8));
        if (null != value) {
            return JSON.parseObject(new String(value, StandardCharsets.UTF_8), CombinedTaskRunningLog.class);
        }
        return null;
    }

    @Override
    public MergeInfo queryMergeInfo(int resType) {
        // Starts as null so that a missing key, a decode error or a null decode all end in the
        // default below.
        MergeInfo mergeInfo = null;
        try {
            ColumnFamilyHandle configCf = getConfigTable();
            byte[] value = queryDataByKey(configCf, RocksDBDaoUtil.formatMergeDataKey(resType)
                    .getBytes(StandardCharsets.UTF_8));
            if (null != value) {
                mergeInfo = JSON.parseObject(new String(value, StandardCharsets.UTF_8), MergeInfo.class);
            }
        } catch (JSONException e) {
            logger.error(e.getMessage());
        }
        if (mergeInfo == null) {
            // The default MergeInfo holds 0, 0.0 and an empty list, so callers get an object
            // instead of null.
            mergeInfo = new MergeInfo(0L, 0.0, new ArrayList<>());
        }
        return mergeInfo;
    }

    @Override
    public MergeInfo queryHisMergeInfo(int resType) {
        // Same as queryMergeInfo, but reads the history merge key for the type.
        MergeInfo mergeInfo = null;
        try {
            ColumnFamilyHandle configCf = getConfigTable();
            byte[] value = queryDataByKey(configCf, RocksDBDaoUtil.formatHisMergeDataKey(resType)
                    .getBytes(StandardCharsets.UTF_8));
            if (value != null) {
                mergeInfo = JSON.parseObject(new String(value, StandardCharsets.UTF_8), MergeInfo.class);
            }
        } catch (JSONException e) {
            logger.error(e.getMessage());
        }
        if (mergeInfo == null) {
            mergeInfo = new MergeInfo(0L, 0.0, new ArrayList<>());
        }
        return mergeInfo;
    }

    @Override
    public List<TimeRange> queryHisRange(String key) {
        // Starts as an empty list, so a missing key or a decode error yields an empty result.
        List<TimeRange> hisRangeList = new ArrayList<>();
        try {
            ColumnFamilyHandle configCf = getConfigTable();
            byte[] value = queryDataByKey(configCf, key.getBytes(StandardCharsets.UTF_8));
            if (null != value) {
                hisRangeList = JSON.parseArray(new String(value, StandardCharsets.UTF_8), TimeRange.class);
            }
            // Ranges are returned ordered by start time, whatever order they were stored in.
            hisRangeList = hisRangeList.stream().sorted(Comparator.comparing(TimeRange::getStartTime)).collect(
                    Collectors.toList());
        } catch (JSONException e) {
            logger.error(e.getMessage());
        }
        return hisRangeList;
    }

    @Override
    public void deleteHisRange(WriteBatch writeBatch, TimeRange deleteRange, String key) {
        try {
            // The list is read from the database, not from writeBatch, so changes queued earlier
            // in the same batch for this key are not seen here.
            List<TimeRange> oldRangeList = queryHisRange(key);
            ColumnFamilyHandle configCf = getConfigTable();
            if (!CollectionUtils.isEmpty(oldRangeList)) {
                // Removes every range whose start and end both equal deleteRange; if no list is
                // stored, nothing is queued. Example: [(1,5),(6,9)] minus (1,5) writes [(6,9)].
                oldRangeList.removeIf(val -> val.getStartTime() == (deleteRange.getStartTime())
                        && val.getEndTime() == deleteRange.getEndTime());
                writeBatch.put(configCf, key.getBytes(StandardCharsets.UTF_8),
                        JSON.toJSONString(oldRangeList).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RocksDBException e) {
            logger.error(e.getMessage());
        }
    }

    @Override
    public void saveHisRange(WriteBatch writeBatch, TimeRange newRange, String key) {
        try {
            List<TimeRange> oldRangeList = queryHisRange(key);
            ColumnFamilyHandle configCf = getConfigTable();
            // With nothing stored yet, the new range is written alone as a one-element JSON array.
            if (CollectionUtils.isEmpty(oldRangeList)) {
                List<TimeRange> list = new ArrayList<>();
                list.add(newRange);
                writeBatch.put(configCf, key.getBytes(StandardCharsets.UTF_8),
                        JSON.toJSONString(list).getBytes(StandardCharsets.UTF_8));
            } else {
                // Appends the new range and removes duplicates through a TreeSet keyed on the text
                // start;end, which also orders the list by that text, not by number. Example:
                // (200,300), (1000,1100) and a repeated (200,300) become [(1000,1100),(200,300)].
                // queryHisRange sorts them by start time again when read.
                oldRangeList.add(newRange);
                oldRangeList = oldRangeList.stream().collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(val -> val.getStartTime()
                                + ";" + val.getEndTime()))), ArrayList::new));
                writeBatch.put(configCf, key.getBytes(StandardCharsets.UTF_8),
                        JSON.toJSONString(oldRangeList).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RocksDBException e) {
            logger.error(e.getMessage());
        }
    }

    @Override
    public long queryLastAbnormalDetectTime() {
        // Defaults to 0 when the key is missing or its text is not a long.
        long lastAbnormalDetectTime = 0;
        try {
            ColumnFamilyHandle configCf = getConfigTable();
            byte[] value = queryDataByKey(configCf, "last_abnormal_detect_time".getBytes(
                    StandardCharsets.UTF_8));
            if (value != null) {
                lastAbnormalDetectTime = Long.parseLong(new String(value, StandardCharsets.UTF_8));
            }
        } catch (NumberFormatException e) {
            logger.error(e.getMessage());
        }
        return lastAbnormalDetectTime;
    }

    @Override
    public Map<String, List<String>> queryResMapInfo(int resType) {
        Map<String, List<String>> resMap = null;
        try {
            ColumnFamilyHandle configCf = getConfigTable();
            byte[] value = queryDataByKey(configCf, RocksDBDaoUtil.formatResMapKey(resType)
                    .getBytes(StandardCharsets.UTF_8));
            if (null != value) {
                // Decoded into a ConcurrentHashMap of id lists. Entries whose list holds exactly
                // one empty string are dropped, while empty lists are kept. Example: {a:[""],
                // b:[], c:[x]} leaves b and c.
                resMap = JSON.parseObject(new String(value, StandardCharsets.UTF_8),
                        new TypeReference<ConcurrentHashMap<String, List<String>>>() { });
                resMap.entrySet().removeIf(entry -> !CollectionUtils.isEmpty(entry.getValue())
                        && entry.getValue().size() == 1 && "".equals(entry.getValue().get(0)));
            }
        } catch (JSONException e) {
            logger.error(e.getMessage());
        }
        // A missing key or a decode error yields an empty map.
        if (null == resMap) {
            resMap = new ConcurrentHashMap<>();
        }
        return resMap;
    }

    @Override
    public Map<Long, Map<String, MergeRawdata>> queryMergeDataByTimeRange(TableInfo tableInfo, String resType,
            String resId, List<String> metricList, TimeRange timeRange) {
        Map<Long, Map<String, MergeRawdata>> result = new HashMap<>();
        ColumnFamilyHandle handle = db.getFamilyHandleMap().get(tableInfo.getName());

        // Prefix-restricted iteration is left off, so the scan bounds are checked by hand below.
        // ReadOptions is a native object and is closed both on the early return and in finally.
        ReadOptions readOptions = new ReadOptions();
        readOptions.setPrefixSameAsStart(false);

        // The scan is clipped to where the requested range and the table's own range overlap.
        // Example: a request of 100..900 on a table covering 300..600 scans 300..600.
        long startTime = Math.max(timeRange.getStartTime(), tableInfo.getStartTime());
        long endTime = Math.min(timeRange.getEndTime(), tableInfo.getEndtime());

        if (ObjectUtils.isEmpty(handle)) {
            readOptions.close();
            return result;
        }
        try (RocksIterator iTerator = db.getRocksdb().newIterator(handle, readOptions)) {
            List<Metric> metrics = getSupportMetrics(tableInfo);
            String seekKey = RocksDBDaoUtil.formatDBKey(resType, String.valueOf(resId), startTime);
            iTerator.seek(seekKey.getBytes(StandardCharsets.UTF_8));
            while (iTerator.isValid()) {
                byte[] values = iTerator.value();
                byte[] key = iTerator.key();
                String keyString = new String(key, StandardCharsets.UTF_8);
                // After splitting on underscores, the first two parts must match the start of
                // seekKey, which keeps the scan on one resource type and id. A key with fewer than
                // two parts ends the scan.
                String[] idAndTime = keyString.split("_");
                if (idAndTime.length < 2 || !StringUtils.startsWith(seekKey, idAndTime[0] + "_" + idAndTime[1] + "_")) {
                    break;
                }
                // getTime returning -1 marks a key without a usable time; such rows are skipped,
                // and the scan goes on.
                long time = RocksDBDaoUtil.getTime(idAndTime);
                if (-1 != time) {
                    // The end is inclusive, so a row at exactly endTime is kept.
                    if (time > (endTime)) {
                        break;
                    }
                    MergeRawdata mergeRawdata = pickMergData(metrics, metricList, values);
                    // Rows are grouped by time, and under each time by resId; only one resource is
                    // read per call.
                    Map<String, MergeRawdata> mergeRawdataMap = result.computeIfAbsent(time, k -> new HashMap<>());
                    mergeRawdataMap.put(resId, mergeRawdata);
                }
                iTerator.next();
            }
        } finally {
            readOptions.close();
        }
        return result;
    }

    private MergeRawdata pickMergData(List<Metric> metrics, List<String> metricList, byte[] values) {
        // Values are stored in metricList order. Each is parsed as a long, then as a float
        // truncated toward zero, and otherwise set to -1. Example: 12 gives 12, 3.7 gives 3, -2.9
        // gives -2, and non-numeric text gives -1.
        long[] data = new long[metricList.size()];
        for (int i = 0; i < metricList.size(); ++i) {
            String metricId = metricList.get(i);
            String valueStr = RocksDBDaoUtil.getValue(metrics, metricId, values);
            try {
                data[i] = Long.parseLong(valueStr);
            } catch (NumberFormatException e) {
                try {
                    data[i] = (long) Float.parseFloat(valueStr);
                } catch (NumberFormatException e1) {
                    data[i] = -1;
                }
            }
        }
        return new MergeRawdata(data);
    }

    @Override
    public JSONArray getAbnormalDetectInfo(int resType) {
        JSONArray result = new JSONArray();
        ColumnFamilyHandle handle = getConfigTable();
        ReadOptions readOptions = new ReadOptions();
        readOptions.setPrefixSameAsStart(false);
        try (RocksIterator iTerator = db.getRocksdb().newIterator(handle, readOptions)) {
            // The trailing underscore stops type 1 from matching records of type 12; the prefix
            // test below is case-sensitive.
            String seekKey = "abnormal_detect_" + resType + "_";
            iTerator.seek(seekKey.getBytes(StandardCharsets.UTF_8));
            while (iTerator.isValid()) {
                byte[] values = iTerator.value();
                byte[] key = iTerator.key();
                if ((new String(key, StandardCharsets.UTF_8)).indexOf(seekKey) != 0) {
                    break;
                }
                // Each value is parsed as generic JSON and appended as is, so an entry need not be
                // an object; getAbPoints skips entries that are not.
                result.add(JSONObject.parse(new String(values, StandardCharsets.UTF_8)));
                iTerator.next();
            }
        } finally {
            readOptions.close();
        }
        return result;
    }

    /**
     * Anomaly points stored for the first object and indicator of the request, from the detection
     * result whose time range overlaps the request; empty when there is none.
     */
    @Override
    public List<Integer> getAbPoints(MonitorPerformance request) {
        MonitorPerRequest obj = request.getObjects().get(0);
        String resId = ArrayUtils.isEmpty(obj.getIds()) ? null : obj.getIds()[0];
        Integer indicator = ArrayUtils.isEmpty(obj.getIndicators()) ? null : obj.getIndicators()[0];
        // An objectType that is not an integer becomes -1, which skips the lookup and returns an
        // empty list.
        int resType = NumberUtils.toInt(obj.getObjectType(), -1);
        JSONArray records = resType < 0 ? null : getAbnormalDetectInfo(resType);
        for (Object record : CollectionUtils.emptyIfNull(records)) {
            // A record is used when its stored range overlaps the request, with inclusive bounds;
            // a missing startTime or endTime reads as 0. Example: for a request of 100..200, a
            // record for 150..300 is used and one for 201..300 is skipped.
            if (!(record instanceof JSONObject) || ((JSONObject) record).getLongValue("startTime") > request.getEndTime()
                || ((JSONObject) record).getLongValue("endTime") < request.getBeginTime()) {
                continue;
            }
            for (Object item : CollectionUtils.emptyIfNull(((JSONObject) record).getJSONArray("list"))) {
                if (!(item instanceof JSONObject)) {
                    continue;
                }
                JSONObject abnormal = (JSONObject) item;
                Integer itemIndicator = abnormal.getInteger("indicator");
                JSONArray points = abnormal.getJSONArray("abPoints");
                // An item matches when its objId equals the first requested id and its indicator
                // is either absent or equal to the first requested indicator. The first match
                // across all records wins.
                if (points != null && abnormal.getString("objId") != null && abnormal.getString("objId").equals(resId)
                    && (itemIndicator == null || itemIndicator.equals(indicator))) {
                    return points.toJavaList(Integer.class);
                }
            }
        }
        return new ArrayList<>();
    }
}
