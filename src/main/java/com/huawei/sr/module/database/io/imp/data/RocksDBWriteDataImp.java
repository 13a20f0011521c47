/*
 * Keeps the shared Database object's in-memory registries of resources and tables in step with
 * what is written to RocksDB. Resource definitions first go into a staging map, one for
 * REST-sourced and one for performance-sourced types, and into the main resource map.
 * updataPerfResInfo and updataRestResInfo then copy the staged maps into the main map and write
 * each type's definitions as JSON under "resource_<type>" in the "default" column family. After
 * that they install a fresh staging map. Each table is a column family, registered in the handle
 * map, the handle list and a capacity or performance table-info map, with its "metric" and
 * "tableinfo" metadata stored inside it. Abnormal-detect keys older than seven days are purged
 * from "systemConfig".
 */
package com.huawei.sr.module.database.io.imp.data;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.database.Database;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.module.database.config.RocksColumnFamilyOptions;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.utils.MetricConstant;
import com.huawei.sr.utils.TimeUtils;
import com.huawei.thirdpart.ism.constant.SignConstant;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;

/**
 * RocksDB write data
 */
@Module("DB")
public class RocksDBWriteDataImp implements IWriteData {
    private static final Logger logger = LoggerFactory.getLogger(RocksDBWriteDataImp.class);

    @Autowired
    private Database db;

    @Autowired
    private RocksColumnFamilyOptions cfOptions;

    /**
     * Shares this instance's monitor with the other synchronized methods. The resource is removed
     * from the in-memory map first, and then the whole remaining list for the type is rewritten. A
     * missing type or id counts as success. The boolean from writeData is not consulted, so the
     * result is false only when an exception is thrown, by which point the in-memory removal may
     * already have happened.
     */
    @Override
    public synchronized boolean deleteResource(String resType, ResDefinition def) {
        boolean result = true;
        try {
            Map<String, Map<String, ResDefinition>> resouceMap = db.getResourceMap();
            Map<String, ResDefinition> resources = resouceMap.get(resType);
            if (resources == null) {
                logger.info("All the {} type resources has been deleted.", resType);
                return true;
            }
            ResDefinition resource = resources.get(def.getResId());
            if (resource == null) {
                logger.info("The {} id resource has been deleted.", def.getResId());
                return true;
            }
            resources.remove(def.getResId());
            ColumnFamilyHandle cf = db.getFamilyHandleMap().get("default");
            // For example, resType "12" gives key "resource_12", the same key updataResInfo
            // writes.
            String key = "resource_" + resType;
            // 更新ResourceMap并写入磁盘

            writeData(cf, key.getBytes(StandardCharsets.UTF_8),
                    JSON.toJSONString(resources.values()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("[SystemReporter] delete " + def.getResId() + " id resource failed." + e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * The type's inner map is emptied but kept in the main map, and the key is overwritten with
     * the JSON of an empty collection rather than deleted.
     */
    @Override
    public synchronized boolean deleteRestype(String resType) {
        boolean result = true;
        Map<String, Map<String, ResDefinition>> resourceMap = db.getResourceMap();
        try {
            Map<String, ResDefinition> resources = resourceMap.get(resType);
            if (resources == null) {
                logger.info("All the {} type resources has been deleted.", resType);
                return true;
            }
            resources.clear();
            ColumnFamilyHandle cf = db.getFamilyHandleMap().get("default");
            String key = "resource_" + resType;
            // 更新ResourceMap并写入磁盘
            writeData(cf, key.getBytes(StandardCharsets.UTF_8),
                    JSON.toJSONString(resources.values()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("[SystemReporter] put resource data error, {}", e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * putIfAbsent means the first definition staged for a resId wins; a later call with the same
     * id changes neither map. The definition enters the main map at once and also stays staged
     * until the next flush, which may replace the main map's whole entry for that type with the
     * staged map. The return is always true.
     */
    private boolean refreshResourceInfo(String resType, ResDefinition def,
                                        Map<String, Map<String, ResDefinition>> resTempMap) {
        Map<String, Map<String, ResDefinition>> resourceMap = db.getResourceMap();
        Map<String, ResDefinition> resources = resourceMap.computeIfAbsent(resType, key -> new ConcurrentHashMap<>());
        Map<String, ResDefinition> tempResources = resTempMap.computeIfAbsent(resType,
                key -> new ConcurrentHashMap<>());

        tempResources.putIfAbsent(def.getResId(), def);
        // 创建新数据，并写入map
        resources.putIfAbsent(def.getResId(), def);
        return true;
    }

    @Override
    public boolean refreshRestResourceInfo(String resType, ResDefinition def) {
        // REST-sourced definitions are staged in the REST staging map, separate from
        // performance-sourced ones, so the two are flushed independently.
        Map<String, Map<String, ResDefinition>> resourceTmpMap = db.getResourceFromRestMap();
        refreshResourceInfo(resType, def, resourceTmpMap);
        return true;
    }

    @Override
    public boolean refreshPerfResourceInfo(String resType, ResDefinition def) {
        Map<String, Map<String, ResDefinition>> resourceTmpMap = db.getResourceFromPerfMap();
        refreshResourceInfo(resType, def, resourceTmpMap);
        return true;
    }

    /**
     * 批量更新资源信息，从临时map到正式map, 同时把临时map置空
     */
    @Override
    public void updataPerfResInfo() {
        // Flushing must come before the reset; installing the fresh map first would discard
        // everything staged.
        updataResInfo(db.getResourceFromPerfMap());
        db.setResourceFromPerfMap(initPerfResMap());
    }

    // 初始化
    private Map<String, Map<String, ResDefinition>> initPerfResMap() {
        // Pre-creates an empty inner map for every LOGIC_OBJECTS type that is not refreshed from
        // REST, keyed by the integer's string form. A type with no refreshed resources in a cycle
        // therefore still appears at flush, so its main-map entry is replaced with an empty map
        // and an empty list is persisted.
        Map<String, Map<String, ResDefinition>> map = new ConcurrentHashMap<>();
        MetricConstant.LOGIC_OBJECTS.stream().forEach(restype -> {
            if (!MetricConstant.REFRESH_FROM_REST_RESTYPE.contains(restype)) {
                map.put(String.valueOf(restype), new ConcurrentHashMap<>());
            }
        });
        return map;
    }

    /**
     * Holds exactly the REST-refreshed types, the complement of initPerfResMap's selection within
     * LOGIC_OBJECTS.
     */
    private Map<String, Map<String, ResDefinition>> initRestResMap() {
        Map<String, Map<String, ResDefinition>> map = new ConcurrentHashMap<>();
        MetricConstant.REFRESH_FROM_REST_RESTYPE.stream()
                .forEach(restype -> map.put(String.valueOf(restype), new ConcurrentHashMap<>()));
        return map;
    }

    /**
     * 更新资源信息，从临时map到正式map, 同时把临时map置空
     */
    @Override
    public void updataRestResInfo() {
        updataResInfo(db.getResourceFromRestMap());
        db.setResourceFromRestMap(initRestResMap());
    }

    /**
     * All types go into one WriteBatch, so the whole flush reaches the database in a single
     * batchWriteData call. A null handle is only logged; the loop still runs.
     */
    private void updataResInfo(Map<String, Map<String, ResDefinition>> updateResourceMap) {
        Map<String, Map<String, ResDefinition>> resourceMap = db.getResourceMap();
        ColumnFamilyHandle cf = db.getFamilyHandleMap().get("default");
        if (null == cf) {
            logger.error("[SystemReporter] the ColumnFamilyHandle is null");
        }
        // 使用WriteBatch批量写入
        try (WriteBatch writeBatch = new WriteBatch()) {
            updateResourceMap.forEach((type, resDefinitionMap) -> {
                // 非数字的restype, 跳过
                if (!StringUtils.isNumeric(type)) {
                    return;
                }

                // For LOGIC_OBJECTS and ETH_PORT_OBJECTS types, the staged map replaces the main
                // entry wholesale. Resources not refreshed since the last flush therefore drop out
                // of both memory and disk.
                if (MetricConstant.LOGIC_OBJECTS.contains(Integer.valueOf(type))) {
                    resourceMap.put(type, resDefinitionMap);
                }

                if (MetricConstant.ETH_PORT_OBJECTS.contains(Integer.valueOf(type))) {
                    resourceMap.put(type, resDefinitionMap);
                }
                // For types in neither set, the existing main-map entry is written, which already
                // holds the staged definitions added there by refreshResourceInfo.
                Map<String, ResDefinition> writeDbMap = resourceMap.get(type);
                String resKey = "resource_" + type;
                String values = JSON.toJSONString(writeDbMap.values());
                try {
                    // 写入WriteBatch
                    writeBatch.put(cf, resKey.getBytes(StandardCharsets.UTF_8), values.getBytes(StandardCharsets.UTF_8));
                } catch (RocksDBException e) {
                    logger.error(e.getMessage());
                }
            });
            boolean isSuccess = batchWriteData(writeBatch);
            logger.info("resource writeBatch({}), updated resType:{}", isSuccess);
        }
    }

    /**
     * 写数据
     *
     * @param cf    column family handle
     * @param key   key
     * @param value value
     * @return result
     */
    @Override
    public boolean writeData(ColumnFamilyHandle cf, byte[] key, byte[] value) {
        // Spring's ObjectUtils.isEmpty on a handle is true only for null. An unknown table thus
        // yields false without touching the database.
        if (ObjectUtils.isEmpty(cf)) {
            logger.error("[SystemReporter] the ColumnFamilyHandle is null");
            return false;
        }
        return this.db.putValue(cf, key, value);
    }

    /**
     * 写数据
     *
     * @param tableInfo tableinfo
     * @param key       key
     * @param value     value
     * @return result
     */
    @Override
    public boolean writeData(TableInfo tableInfo, byte[] key, byte[] value) {
        // The table name is the column family name, so a table that was never created resolves to
        // null and the write returns false.
        ColumnFamilyHandle cf = db.getFamilyHandleMap().get(tableInfo.getName());
        return writeData(cf, key, value);
    }

    @Override
    public boolean deleteData(TableInfo tableInfo, byte[] key) {
        ColumnFamilyHandle cf = db.getFamilyHandleMap().get(tableInfo.getName());
        return deleteData(cf, key);
    }

    @Override
    public boolean deleteData(ColumnFamilyHandle cf, byte[] key) {
        return this.db.deleteData(cf, key);
    }

    @Override
    public boolean batchWriteData(WriteBatch writeBatch) {
        return db.batchWriteData(writeBatch);
    }

    /**
     * 将tableinfo写入对应表，作为metadata的一部分
     *
     * @param tableInfo table info
     * @return result
     */
    @Override
    public boolean putTableInfo2Table(TableInfo tableInfo) {
        // The fixed key "tableinfo" sits inside the table's own column family, so each table
        // carries its own description.
        return writeData(tableInfo, "tableinfo".getBytes(StandardCharsets.UTF_8),
                JSON.toJSONString(tableInfo).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 将metricinfo写入对应表，作为metadata的一部分
     *
     * @param tableInfo table info
     * @param metrics   metrics
     * @return result
     */
    @Override
    public boolean putMetricInfo2Table(TableInfo tableInfo, List<Metric> metrics) {
        return writeData(tableInfo, "metric".getBytes(StandardCharsets.UTF_8),
                JSON.toJSONString(metrics).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the already registered handle when the name is known. Otherwise it creates the
     * family and registers it, and returns null if RocksDB throws. It is not synchronized itself;
     * createColumnFamilyWithMetaData wraps it in the instance lock.
     */
    @Override
    public ColumnFamilyHandle createColumnFamily(TableInfo tableInfo) {
        RocksDB rocksdb = db.getRocksdb();
        ColumnFamilyOptions cfOpts = cfOptions.getConfiguredOptions();
        ColumnFamilyHandle columnFamilyHandle = null;
        try {
            Map<String, ColumnFamilyHandle> map = db.getFamilyHandleMap();
            columnFamilyHandle = map.get(tableInfo.getName());
            if (ObjectUtils.isEmpty(columnFamilyHandle)) {
                columnFamilyHandle = rocksdb
                        .createColumnFamily(new ColumnFamilyDescriptor(tableInfo.getName()
                                .getBytes(StandardCharsets.UTF_8), cfOpts));
                logger.info("[SystemReporter] Create new table : {} ", tableInfo.getName());

                // Registration runs only after creation succeeds, so a failed create leaves no
                // trace in the in-memory maps.
                maintainTableInfo(db, tableInfo, columnFamilyHandle);
            }
        } catch (RocksDBException e) {
            logger.error("[SystemReporter] Create table error! {}", e.getMessage());
        }
        return columnFamilyHandle;
    }

    /**
     * Registers the table in three places: the name-to-handle map, the handle list and a
     * table-info map nested by restype and then partition type. Capacity tables go to the capacity
     * map and every other type to the performance map. deleteColumnFamily undoes each of these.
     */
    private void maintainTableInfo(Database db, TableInfo tableInfo, ColumnFamilyHandle columnFamilyHandle) {
        db.getFamilyHandleMap().put(tableInfo.getName(), columnFamilyHandle);
        db.getColumnFamilyHandleList().add(columnFamilyHandle);
        Map<Integer, List<TableInfo>> tableMap;
        if (tableInfo.getTableType() == TableType.CAPACITY.getValue()) {
            tableMap = db.getCapacityTableInfoMap()
                    .computeIfAbsent(tableInfo.getRestype(), key -> new ConcurrentHashMap<>());
        } else {
            tableMap = db.getPerformanceTableInfoMap()
                    .computeIfAbsent(tableInfo.getRestype(), key -> new ConcurrentHashMap<>());
        }
        List<TableInfo> tableInfos = tableMap
                .computeIfAbsent(tableInfo.getPartitionType(), value -> new CopyOnWriteArrayList<>());
        tableInfos.add(tableInfo);
    }

    @Override
    public synchronized ColumnFamilyHandle createColumnFamilyWithMetaData(TableInfo tableInfo, List<Metric> metrics) {
        // Metadata is written only when the table is new, so calling this again for an existing
        // table leaves its stored metrics and tableinfo unchanged.
        ColumnFamilyHandle handle = db.getFamilyHandleMap().get(tableInfo.getName());
        if (ObjectUtils.isEmpty(handle)) {
            // If creation failed, the handle stays unregistered, and the two metadata writes find
            // no handle and return false.
            handle = createColumnFamily(tableInfo);
            // 1.写入metricinfo 2.写入tableinfo
            putMetricInfo2Table(tableInfo, metrics);
            putTableInfo2Table(tableInfo);
        }
        return handle;
    }

    /**
     * The family is dropped in RocksDB first, then removed from the handle list, and only then is
     * its native handle closed. The name and table-info entries are removed even when no handle
     * was registered. Only RocksDBException is caught; any other exception, for example a missing
     * restype or partition entry in the table-info map, propagates.
     */
    @Override
    public synchronized boolean deleteColumnFamily(TableInfo tableInfo) {
        try {
            RocksDB rocksdb = db.getRocksdb();
            Map<String, ColumnFamilyHandle> map = db.getFamilyHandleMap();
            ColumnFamilyHandle columnFamilyHandle = map.get(tableInfo.getName());
            if (!ObjectUtils.isEmpty(columnFamilyHandle)) {
                rocksdb.dropColumnFamily(columnFamilyHandle);
                db.getColumnFamilyHandleList().remove(columnFamilyHandle);
                columnFamilyHandle.close();
            }
            map.remove(tableInfo.getName());
            if (tableInfo.getTableType() == TableType.CAPACITY.getValue()) {
                db.getCapacityTableInfoMap().get(tableInfo.getRestype()).get(tableInfo.getPartitionType()).remove(tableInfo);
            } else {
                db.getPerformanceTableInfoMap().get(tableInfo.getRestype()).get(tableInfo.getPartitionType()).remove(tableInfo);
            }
        } catch (RocksDBException e) {
            logger.error("[SystemReporter] drop table error! {}", e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public void deleteOutdatedAbnormalDetectData(String resType) {
        // Reads the "systemConfig" family, where abnormal-detect records are kept per resource
        // type.
        ColumnFamilyHandle handle = db.getFamilyHandleMap().get("systemConfig");
        ReadOptions readOptions = new ReadOptions();
        readOptions.setPrefixSameAsStart(false);
        // The cutoff is the current time rounded by getRoundTimeBy2Hour minus 604,800,000 ms (7
        // days). For a rounded time T, a record beginning at T minus 8 days is deleted, while one
        // at T minus 6 days is kept.
        long outDatedTime = TimeUtils.getRoundTimeBy2Hour(System.currentTimeMillis()) - TimeUnit.DAYS.toMillis(7);
        List<String> deleteKeys = new ArrayList<>(4);
        try {
            // Keys are only collected while iterating and are deleted after the iterator and
            // ReadOptions are closed. The native ReadOptions is released in the finally block even
            // if iteration throws.
            try (RocksIterator iTerator = db.getRocksdb().newIterator(handle, readOptions)) {
                // The trailing separator keeps types apart: for resType "1" the prefix is
                // "abnormal_detect_1_", which keys for resType "12" do not start with.
                String seekKey = "abnormal_detect_" + resType + "_";
                iTerator.seek(seekKey.getBytes(StandardCharsets.UTF_8));
                while (iTerator.isValid()) {
                    byte[] keyBytes = iTerator.key();
                    String ketString = new String(keyBytes, StandardCharsets.UTF_8);
                    // The scan stops at the first key without the prefix, so it relies on all
                    // matching keys being contiguous after the seek position.
                    if (ketString.indexOf(seekKey) != 0) {
                        break;
                    }
                    long abnormalBeginTime = getAbnormalBeginTime(ketString);
                    if (abnormalBeginTime != -1 && outDatedTime > abnormalBeginTime) {
                        deleteKeys.add(ketString);
                    }
                    iTerator.next();
                }
            }
        } finally {
            readOptions.close();
        }
        deleteAbnormalDetectData(deleteKeys);
    }

    /**
     * All deletions go into one batch committed by a single call. A key that fails to be added is
     * logged and skipped, and the commit's boolean is ignored.
     */
    private void deleteAbnormalDetectData(List<String> keys) {
        if (CollectionUtils.isEmpty(keys)) {
            return;
        }
        try (WriteBatch batch = new WriteBatch()) {
            ColumnFamilyHandle handle = db.getFamilyHandleMap().get("systemConfig");
            keys.forEach(key -> {
                try {
                    batch.delete(handle, key.getBytes(StandardCharsets.UTF_8));
                } catch (RocksDBException e) {
                    logger.error(e.getMessage());
                }
            });
            db.batchWriteData(batch);
        }
    }

    /**
     * The fourth field after splitting is taken as the begin time, and the key must have at least
     * five fields. Too few fields or a non-numeric value gives -1, which the caller treats as
     * "keep". String.split treats the separator as a regular expression.
     */
    private long getAbnormalBeginTime(String key) {
        long time = -1;
        String[] splitKeys = key.split(SignConstant.UNDER_LINE.toString());
        if (splitKeys.length >= 5) {
            try {
                time = Long.parseLong(splitKeys[3]);
            } catch (NumberFormatException e) {
                logger.error(e.getMessage());
            }
        }
        return time;
    }
}
