/*
 * Manages one embedded RocksDB instance for the module and the in-memory caches built from it. On
 * moduleInit it lists the column families on disk, adds any missing system tables, opens the
 * database, and indexes each handle by name. It then sorts each table's stored "tableinfo" record
 * into capacity or performance maps keyed by resource type and partition type, and loads resource
 * definitions from "resource_" keys of the default family. If opening throws a RocksDBException, a
 * repair may run and one retry follows; if the retry fails, a repair flag is set and the exit
 * command is called. Public get, put, delete and batch methods wrap RocksDB calls and report
 * errors as null or false.
 */
package com.huawei.sr.module.database;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.annotation.Module;
import com.huawei.framework.context.ModuleEntry;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.event.DBStatusChangeEvent;
import com.huawei.sr.event.EventData;
import com.huawei.sr.exception.ConfigLoadFailedException;
import com.huawei.sr.exception.DatabaseInitializeFailedException;
import com.huawei.sr.module.communal.metricload.MetricInfoCache;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.module.database.config.DBPath;
import com.huawei.sr.module.database.config.RocksColumnFamilyOptions;
import com.huawei.sr.module.database.config.RocksDBOptions;
import com.huawei.sr.module.database.utils.DatabaseRepairComponent;
import com.huawei.sr.module.database.utils.MetricDaoHelper;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.module.export.utils.FileUtil;
import com.huawei.sr.utils.ParamUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.InfoLogLevel;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;

/**
 * 本地数据库类
 *
 */
@Module(value = "DB")
public class Database implements ModuleEntry {
    /**
     * LOG Object
     */
    private static final Logger logger = LoggerFactory.getLogger(Database.class);

    /**
     * batch write error message that stops the service
     */
    private static final String ERROR_MESSAGE = "Invalid column family specified in write batch";

    /**
     * Directory scanned by chmodSoLib; it is joined directly with a bare file name, so it must
     * keep its trailing slash.
     */
    private static final String TEMP_DIR = "/OSM/coffer_bin/pmsdata/temp/";

    /*
     * 加载RocksDB本地库
     */
    static {
        // A static block runs before any instance field initializer, so the native library is
        // loaded before the writeOptions field builds its native WriteOptions object.
        RocksDB.loadLibrary();
    }

    /*
     * 各列簇的配置选项
     */
    @Autowired
    private RocksColumnFamilyOptions cfOption;

    /*
     * 数据库的配置选项
     */
    @Autowired
    private RocksDBOptions dbOption;

    /*
     * 数据库路径信息
     */
    @Autowired
    private DBPath dbPath;

    /**
     * Used only by triggerDatabaseRepair; retryOpenDabase fetches the component from AppContext
     * instead.
     */
    @Autowired
    private DatabaseRepairComponent repairComponent;

    /**
     * 数据库实例
     */
    private RocksDB rocksdb;

    /*
     * 数据库当前已经存在的表名Handle
     */
    private List<ColumnFamilyHandle> columnFamilyHandleList = Collections.synchronizedList(new CopyOnWriteArrayList<>());

    /*
     * 按照resType获取表名的列簇MAP
     */
    private Map<String, Map<Integer, List<TableInfo>>> capacityTableInfoMap = new ConcurrentHashMap<>();

    /**
     * Same shape as capacityTableInfoMap (resource type, then partition type, then a list of
     * TableInfo), filled with every table whose tableType is not the CAPACITY value.
     */
    private Map<String, Map<Integer, List<TableInfo>>> performanceTableInfoMap = new ConcurrentHashMap<>();

    /*
     * 通过表名信息返回列簇Map
     */
    private Map<String, ColumnFamilyHandle> familyHandleMap = new ConcurrentHashMap<>();

    /*
     * 按照resType获取已导入的资源信息
     */
    private Map<String, Map<String, ResDefinition>> resourceMap = new ConcurrentHashMap<>();

    // 按照resType获取能力资源信息(采集文件)
    private Map<String, Map<String, ResDefinition>> resourceFromPerfMap = new ConcurrentHashMap<>();

    // 按照resType获取能力资源信息(北向接口)
    private Map<String, Map<String, ResDefinition>> resourceFromRestMap = new ConcurrentHashMap<>();

    /*
     * 写入遇到限速时直接失败而不等待
     */
    private WriteOptions writeOptions = new WriteOptions().setNoSlowdown(true);

    /**
     * A RocksDBException that RocksDBDaoUtil.checkNoRepairInfo flags calls the exit command with
     * no repair; any other RocksDBException leads to a repair attempt and exactly one retry. The
     * other two exceptions are only logged, so moduleInit returns with rocksdb either null or open
     * with the resource or metric caches not loaded.
     */
    private void initDB() {
        String dbName = dbPath.getConfiguredDbPath();
        // The same list is passed to both attempts; scanDbTables clears it first, so the retry
        // does not duplicate descriptors.
        List<ColumnFamilyDescriptor> cfDescriptors = new ArrayList<>();
        try {
            scanDbTables(dbName, cfDescriptors);
            openRocksDB(dbName, cfDescriptors);
        } catch (RocksDBException e) {
            logger.error("open db failed,message:{},errorcode:{},subcode{},will be repaired", e.getMessage(), e.getStatus().getCode(), e.getStatus().getSubCode());
            if (RocksDBDaoUtil.checkNoRepairInfo(e)) {
                RuntimeUtils.exitCommand();
                return;
            }
            // The repair runs before the retry so that the second scan reads the repaired files;
            // on a platform other than aarch64 it does nothing, and the retry reopens the files
            // unchanged.
            triggerDatabaseRepair();
            retryOpenDabase(dbName, cfDescriptors);
        } catch (DatabaseInitializeFailedException | ConfigLoadFailedException e) {
            logger.error("Open Database Error : {}", e.getMessage());
        }
    }

    /**
     * Second and last attempt to open. Any failure creates the repair flag and then calls the exit
     * command; there is no further retry.
     */
    private void retryOpenDabase(String dbName, List<ColumnFamilyDescriptor> cfDescriptors) {
        try {
            scanDbTables(dbName, cfDescriptors);
            openRocksDB(dbName, cfDescriptors);
        } catch (RocksDBException | DatabaseInitializeFailedException | ConfigLoadFailedException ex) {
            logger.error("tried to fix database, but still failed, will be stopped,error: {} ", ex.getMessage());
            AppContext.getBean(DatabaseRepairComponent.class).createRepairFlag();
            RuntimeUtils.exitCommand();
        }
    }

    /**
     * scan all partitioning table of rocksdb from path
     * @param dbName database path
     * @param cfDescriptors descriptors to fill with the found tables
     * @throws RocksDBException if the column families can not be listed
     */
    private void scanDbTables(String dbName, List<ColumnFamilyDescriptor> cfDescriptors) throws RocksDBException {
        List<byte[]> cfs;
        // This Options object serves only listColumnFamilies, and try-with-resources closes it to
        // free its native memory.
        try (Options options = new Options()) {
            cfs = RocksDB.listColumnFamilies(options, dbName);
        }

        // One ColumnFamilyOptions object is shared by every descriptor found on disk.
        ColumnFamilyOptions cfOptions = cfOption.getConfiguredOptions();

        // Clearing makes the method repeatable, because retryOpenDabase passes in the list the
        // failed first attempt already filled.
        cfDescriptors.clear();

        // requireNonNull turns a null result into a NullPointerException instead of letting the
        // database open with no tables.
        for (byte[] cf : Objects.requireNonNull(cfs)) {
            cfDescriptors.add(new ColumnFamilyDescriptor(cf, cfOptions));
        }

        //系统初始化表
        createSystemTable(cfDescriptors);
    }

    /**
     * open rocksdb and get table info from database
     * @param dbName database path
     * @param cfDescriptors descriptors of the tables to open
     * @throws RocksDBException if the database can not be opened
     * @throws DatabaseInitializeFailedException if the resource table is missing
     * @throws ConfigLoadFailedException if the metric config can not be loaded
     */
    private void openRocksDB(String dbName, List<ColumnFamilyDescriptor> cfDescriptors) throws RocksDBException, DatabaseInitializeFailedException, ConfigLoadFailedException {
        // The steps run in a fixed order: open, set file permission, index the handles, read each
        // table's info, load resources, initialise the metric config, then publish the event.
        // loadResourceInfo must follow the loop because it looks up "default" in familyHandleMap.
        DBOptions dbOptions = dbOption.getConfiguredOptions();
        // Only the first active profile is checked. "prod" limits the RocksDB info log to errors,
        // and any other profile, or none, logs at info level.
        String[] activeProfiles = AppContext.getApplicationContext().getEnvironment().getActiveProfiles();
        dbOptions.setInfoLogLevel(ArrayUtils.isNotEmpty(activeProfiles) && activeProfiles[0].equals("prod")
            ? InfoLogLevel.ERROR_LEVEL : InfoLogLevel.INFO_LEVEL);
        // RocksDB.open fills columnFamilyHandleList with one handle per descriptor, in descriptor
        // order. Opening requires every column family that exists on disk to be listed, which is
        // why scanDbTables adds every name it found.
        rocksdb = RocksDB.open(dbOptions, dbName, cfDescriptors, columnFamilyHandleList);
        chmodSoLib();
        //获取配置的tableinfo信息到缓存
        for (ColumnFamilyHandle columnFamilyHandle : columnFamilyHandleList) {
            // Names are decoded as UTF-8, the same charset createSystemTable uses to encode them,
            // so lookups such as "default" or "charts" find the handle.
            familyHandleMap.put(new String(columnFamilyHandle.getName(), StandardCharsets.UTF_8), columnFamilyHandle);
            // initTableInfo may write a rebuilt "tableinfo" record through putValue, which needs
            // rocksdb; the field is already assigned at this point.
            initTableInfo(columnFamilyHandle);
        }

        //获取已经导入的资源信息
        loadResourceInfo();

        //初始化指标配置
        AppContext.getBean(MetricInfoCache.class).initMetricConfig();

        logger.info("[SystemReporter] Database initialize successfully");

        //打开DB，发送状态变更事件
        AppContext.publishEvent(new DBStatusChangeEvent(new EventData("Loaded", System.currentTimeMillis())));
    }

    /**
     * Looks in TEMP_DIR for the first file whose whole name matches librocksdbjni.*so and sets its
     * mode to 440; a missing directory or an empty listing returns early.
     */
    private void chmodSoLib() {
        File file = new File(TEMP_DIR);
        if (!file.exists()) {
            return;
        }
        String[] list = file.list();
        if (ArrayUtils.isEmpty(list)) {
            logger.info("temp does not has file");
            return;
        }


        String regix = "librocksdbjni.*so";
        for (String f : list) {
            // Pattern.matches needs the whole name to match, so "librocksdbjni-1.so" matches but
            // "librocksdbjni.so.bak" does not. The break means at most one file is changed.
            if (Pattern.matches(regix, f)) {
                FileUtil.chmodFile(TEMP_DIR + f, "440", false);
                break;
            }
        }
    }

    /**
     * solve database problems
     */
    private void triggerDatabaseRepair() {
        // Only an os.arch value equal to aarch64, ignoring case, runs the repair; every other
        // architecture is logged and skipped, not only x86.
        if (!"aarch64".equalsIgnoreCase(System.getProperty("os.arch"))) {
            logger.warn("Database error detected, but the os platform is x86, only ARM support repair");
            return;
        }
        repairComponent.executedDatabaseRepair();
    }

    /**
     * 判断存储必要系统表是否存在，不存在则创建
     *
     * @param cfDescriptors 存储表对象
     */
    private void createSystemTable(List<ColumnFamilyDescriptor> cfDescriptors) {
        // Each of the six names is added only when no descriptor with that name exists, so an
        // existing family is never duplicated. For example, a database that holds only default and
        // charts gets four descriptors appended.
        if (!IterableUtils.matchesAny(cfDescriptors,
            cf -> StringUtils.equals(new String(cf.getName(), StandardCharsets.UTF_8), "default"))) {
            // RocksDB.DEFAULT_COLUMN_FAMILY holds the bytes of "default", the name the check above
            // looks for.
            cfDescriptors.add(new ColumnFamilyDescriptor(RocksDB.DEFAULT_COLUMN_FAMILY, cfOption.getConfiguredOptions()));
        }

        if (!IterableUtils.matchesAny(cfDescriptors,
            cf -> StringUtils.equals(new String(cf.getName(), StandardCharsets.UTF_8), "charts"))) {
            cfDescriptors.add(new ColumnFamilyDescriptor("charts".getBytes(StandardCharsets.UTF_8), cfOption.getConfiguredOptions()));
        }

        if (!IterableUtils.matchesAny(cfDescriptors,
            cf -> StringUtils.equals(new String(cf.getName(), StandardCharsets.UTF_8), "systemConfig"))) {
            cfDescriptors.add(new ColumnFamilyDescriptor("systemConfig".getBytes(StandardCharsets.UTF_8), cfOption.getConfiguredOptions()));
        }

        if (!IterableUtils.matchesAny(cfDescriptors,
            cf -> StringUtils.equals(new String(cf.getName(), StandardCharsets.UTF_8), "capacityPredict"))) {
            cfDescriptors
                .add(new ColumnFamilyDescriptor("capacityPredict".getBytes(StandardCharsets.UTF_8), cfOption.getConfiguredOptions()));
        }

        if (!IterableUtils.matchesAny(cfDescriptors, cf -> StringUtils.equals(new String(cf.getName(), StandardCharsets.UTF_8),
            "performanceWeekPredict"))) {
            cfDescriptors.add(
                new ColumnFamilyDescriptor("performanceWeekPredict".getBytes(StandardCharsets.UTF_8), cfOption.getConfiguredOptions()));
        }

        if (!IterableUtils.matchesAny(cfDescriptors, cf -> StringUtils.equals(new String(cf.getName(), StandardCharsets.UTF_8),
            "performanceMonthPredict"))) {
            cfDescriptors.add(
                new ColumnFamilyDescriptor("performanceMonthPredict".getBytes(StandardCharsets.UTF_8), cfOption.getConfiguredOptions()));
        }
    }

    /**
     * 关闭数据库并清空缓存
     */
    private void destoryDB() {
        // The null check lets destroy run after a failed open. Only the handle list and table
        // caches are cleared; resourceMap and the two capability resource maps keep their entries.
        if (null != rocksdb) {
            rocksdb.close();
        }
        columnFamilyHandleList.clear();
        performanceTableInfoMap.clear();
        capacityTableInfoMap.clear();
        familyHandleMap.clear();
        // A second destroy then skips close. Any get, put, delete or batch call made after this
        // dereferences a null rocksdb and throws NullPointerException.
        rocksdb = null;

        logger.info("[SystemReporter] Database closed successfully");
    }

    /**
     * 获取表信息(表类型、资源类型、名字)
     *
     * @param cf 列簇
     * @return tableinfo 表信息
     */
    private TableInfo getTableInfo(ColumnFamilyHandle cf) {
        // Each table keeps its own metadata as JSON under the key "tableinfo" in its own family. A
        // read error inside getValueByKey is logged there and returns null, so it also takes the
        // rebuild path. The catch here covers RocksDBException from the other calls in the block,
        // and returning null keeps the table out of the caches.
        try {
            byte[] values = getValueByKey(cf, "tableinfo".getBytes(StandardCharsets.UTF_8));
            String tableName = new String(cf.getName(), StandardCharsets.UTF_8);
            if (null == values) {
                return repairTableInfo(cf, tableName);
            }
            return RocksDBDaoUtil.formatJson2TableInfo(new String(values, StandardCharsets.UTF_8));
        } catch (RocksDBException e) {
            logger.error("[SystemReporter] get table info failed! errorcode:{},subcode{}", e.getStatus().getCode(), e.getStatus().getSubCode());
            return null;
        }
    }

    /**
     * Rebuilds metadata from a name of the form resType_tableType_partitionType_startTime and
     * saves it as JSON. For example, "abc_1_2_100" gives resType "abc", tableType 1, partitionType
     * 2 and startTime 100. System tables and names that do not match return null. A digit group
     * too long for int or long makes the parse throw NumberFormatException, which is not caught
     * here.
     */
    private TableInfo repairTableInfo(ColumnFamilyHandle cf, String tableName) {
        String pattern = "^[A-Za-z0-9]+_\\d+_\\d+_\\d+$";
        if (RocksDBDaoUtil.SYSTEM_TABLES.contains(tableName) || !tableName.matches(pattern)) {
            logger.warn("[SystemReporter] table {} has no table info!", tableName);
            return null;
        }
        String[] array = tableName.split("_");
        // The regex allows letters and digits only before the first underscore and exactly three
        // underscores in total, so the split already has four parts here.
        if (ArrayUtils.isNotEmpty(array) && array.length == 4) {
            String resType = array[0];
            int tableType = Integer.parseInt(array[1]);
            int partitionType = Integer.parseInt(array[2]);
            long startTime = Long.parseLong(array[3]);
            TableInfo tableInfo = RocksDBDaoUtil.initTableInfo(resType, tableType, partitionType, startTime);
            // putValue's boolean result is not checked, so the rebuilt TableInfo is still returned
            // and cached even if the write fails.
            putValue(cf, "tableinfo".getBytes(StandardCharsets.UTF_8),
                JSON.toJSONString(tableInfo).getBytes(StandardCharsets.UTF_8));
            logger.warn("[SystemReporter] the table info of {} has been repaired!", tableName);
            return tableInfo;
        }
        return null;
    }

    /**
     * 在启动的时候初始化表信息
     *
     * @param columnFamilyHandle 列簇对象
     */
    private void initTableInfo(ColumnFamilyHandle columnFamilyHandle) {
        // Tables with no info, a null name or a blank resType are skipped. Both maps get an entry
        // for the resType even though only one of them receives the table, so a type appears in
        // both, with one inner map possibly empty.
        TableInfo tableInfo = getTableInfo(columnFamilyHandle);
        if (null == tableInfo || null == tableInfo.getName() || StringUtils.isBlank(tableInfo.getRestype())) {
            return;
        }
        Map<Integer, List<TableInfo>> performanceMap =
            performanceTableInfoMap.computeIfAbsent(tableInfo.getRestype(), key -> new ConcurrentHashMap<>());
        Map<Integer, List<TableInfo>> capacityMap =
            capacityTableInfoMap.computeIfAbsent(tableInfo.getRestype(), key -> new ConcurrentHashMap<>());

        // Any tableType other than the CAPACITY value, including unknown values, is treated as
        // performance.
        if (tableInfo.getTableType() == TableType.CAPACITY.getValue()) {
            loadInfoList(tableInfo, capacityMap);
        } else {
            loadInfoList(tableInfo, performanceMap);
        }
    }

    /**
     * 启动时将已经导入的资源信息加入内存中
     *
     * @throws DatabaseInitializeFailedException 数据库初始化失败异常
     */
    private void loadResourceInfo() throws DatabaseInitializeFailedException {
        // Resource lists live in the default family under keys "resource_<resType>", each holding
        // a JSON array. The iterator seeks to the first key at or after "resource_" and walks
        // forward until a key no longer contains it. A missing default family throws and aborts
        // the open.
        ColumnFamilyHandle cf = familyHandleMap.get("default");

        if (cf == null) {
            throw new DatabaseInitializeFailedException("Resource ColumnFamily loaded failed");
        }

        try (RocksIterator iterator = rocksdb.newIterator(cf)) {
            iterator.seek(("resource_").getBytes(StandardCharsets.UTF_8));

            // 遍历column family
            while (iterator.isValid()) {
                String resTypeKey = new String(iterator.key(), StandardCharsets.UTF_8);

                if (!resTypeKey.contains("resource_")) {
                    break;
                }
                // "resource_11" splits into ["resource", "11"] and gives resType "11". "resource_"
                // alone splits into ["resource"], because trailing empty strings are dropped, so
                // the loop ends.
                String[] keys = resTypeKey.split("_");

                if (keys.length <= 1) {
                    break;
                }
                String resType = keys[1];

                // 获取该resType的资源数据
                String data = new String(iterator.value(), StandardCharsets.UTF_8);
                // A new map for each key replaces any earlier entry for the same resType. When one
                // array repeats a resId, the last definition wins.
                Map<String, ResDefinition> map = new HashMap<>();

                // json转集合
                List<ResDefinition> definitions = JSON.parseArray(data, ResDefinition.class);
                for (ResDefinition def : definitions) {
                    // 如果是Lungroup和HostGroup,额外考虑名字命名规约
                    setLunOrHostGroupResName(resType, def);
                    map.put(def.getResId(), def);
                }

                resourceMap.put(resType, map);
                iterator.next();
            }
        }
    }

    /**
     * Only a numeric resType equal to the LUN_GROUP or HOSTGROUP value has its names passed
     * through ParamUtils.checkChineseLength. A non-numeric type throws NumberFormatException,
     * which is logged and leaves the definition unchanged.
     */
    private void setLunOrHostGroupResName(String resType, ResDefinition def) {
        try {
            int resTypeId = Integer.parseInt(resType);
            int lunGroup = PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue();
            int hostGroup = PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue();
            if (lunGroup == resTypeId || hostGroup == resTypeId) {
                // 按名字长度规约处理资源名
                def.setResName(ParamUtils.checkChineseLength(def.getResName()));
            }
        } catch (NumberFormatException e) {
            logger.error("resType [{}] can not parse int,but not important because is Capacity", resType);
        }
    }

    /**
     * 获取各个模型支持指标
     *
     * @param resType 资源类型
     * @return 指标列表
     */
    public List<Metric> getSupportMetricFromDB(String resType) {
        // Reads "metric_perf_<resType>" from the default family, the comma-separated form written
        // by setSupportMetric2DB. A missing key or a read error returns an empty mutable list.
        List<Metric> metrics = new ArrayList<>();
        String key = "metric_perf_" + resType;
        byte[] value = getValueByKey(key.getBytes(StandardCharsets.UTF_8));

        if (null == value) {
            return metrics;
        }

        return MetricDaoHelper.formatStringAsMetric(new String(value, StandardCharsets.UTF_8).split(","));
    }

    /**
     * 设置当前各模型支持指标到DB
     *
     * @param resType 资源类型
     * @param metrics 指标列表
     * @return 是否成功
     */
    public boolean setSupportMetric2DB(String resType, List<Metric> metrics) {
        // Writes with no handle, so the value goes to the default family where
        // getSupportMetricFromDB reads it.
        String key = "metric_perf_" + resType;
        return putValue(key.getBytes(StandardCharsets.UTF_8), MetricDaoHelper.formatMetricAsString(metrics).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 获取数据库实例
     *
     * @return 数据库实例
     */
    public RocksDB getRocksdb() {
        // Returns null before a successful open and after moduleDestroy.
        return rocksdb;
    }

    /**
     * A null handle returns false without touching the database. Because of the no-slowdown
     * option, a write that would stall throws RocksDBException instead, and the method returns
     * false.
     */
    public boolean putValue(ColumnFamilyHandle cf, byte[] key, byte[] value) {
        if (ObjectUtils.isEmpty(cf)) {
            return false;
        }
        try {
            rocksdb.put(cf, writeOptions, key, value);
            return true;
        } catch (RocksDBException e) {
            logger.error("get key error,{}, errorcode:{},subcode{}", e.getMessage(), e.getStatus().getCode(), e.getStatus().getSubCode());
            RocksDBDaoUtil.processRocksdbError(e);
        }
        return false;
    }

    /**
     * 加载表信息
     *
     * @param tableInfo 表信息 对象
     * @param targetMap 加载的集合
     */
    private void loadInfoList(TableInfo tableInfo, Map<Integer, List<TableInfo>> targetMap) {
        // Creates a synchronized list per partition type on first use. The contains check relies
        // on TableInfo equality, so an equal table seen twice is stored once.
        List<TableInfo> targetInfoList =
            targetMap.computeIfAbsent(tableInfo.getPartitionType(),
                value -> Collections.synchronizedList(new CopyOnWriteArrayList<>()));
        if (!targetInfoList.contains(tableInfo)) {
            targetInfoList.add(tableInfo);
        }
    }

    /**
     * delete data from any ColumnFamilyHandle by specific key
     *
     * @param cf  ColumnFamilyHandle
     * @param key specific key
     * @return is success
     */
    public boolean deleteData(ColumnFamilyHandle cf, byte[] key) {
        // Uses RocksDB's default write options, not the shared no-slowdown writeOptions. Returns
        // true unless the handle is null or the delete throws.
        boolean isSuccess = true;
        if (ObjectUtils.isEmpty(cf)) {
            logger.error("[SystemReporter] the ColumnFamilyHandle is null");
            return false;
        }
        try {
            rocksdb.delete(cf, key);
        } catch (RocksDBException e) {
            logger.error("[SystemReporter] put data error {}", e.getMessage());
            RocksDBDaoUtil.processRocksdbError(e);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 向数据库写入键值对
     *
     * @param key   键
     * @param value 值
     * @return 是否成功
     */
    public boolean putValue(byte[] key, byte[] value) {
        // Writes to the default column family with the no-slowdown options, so a stalled write
        // fails at once and returns false.
        try {
            rocksdb.put(writeOptions, key, value);
            return true;
        } catch (RocksDBException e) {
            logger.error("get key error,{}, errorcode:{},subcode{}", e.getMessage(), e.getStatus().getCode(), e.getStatus().getSubCode());
            RocksDBDaoUtil.processRocksdbError(e);
        }
        return false;
    }

    /**
     * 从数据库获取键对应的值
     *
     * @param cf  列簇对象
     * @param key 键值
     * @return 查询值
     */
    public byte[] getValueByKey(ColumnFamilyHandle cf, byte[] key) {
        // Returns null for a null handle, a missing key or a read error, so callers cannot tell
        // these cases apart.
        byte[] value = null;
        if (ObjectUtils.isEmpty(cf)) {
            return null;
        }
        try {
            value = rocksdb.get(cf, key);
        } catch (RocksDBException e) {
            logger.error("get key error,{}, errorcode:{},subcode{}", e.getMessage(), e.getStatus().getCode(), e.getStatus().getSubCode());
            RocksDBDaoUtil.processRocksdbError(e);
        }
        return value;
    }

    /**
     * 从数据库获取键对应的值
     *
     * @param key 键值
     * @return 查询值
     */
    public byte[] getValueByKey(byte[] key) {
        // Reads from the default column family; like the handle version, it returns null both for
        // a missing key and for a read error.
        byte[] value = null;
        try {
            value = rocksdb.get(key);
        } catch (RocksDBException e) {
            logger.error("get key error,{}, errorcode:{},subcode{}", e.getMessage(), e.getStatus().getCode(), e.getStatus().getSubCode());
            RocksDBDaoUtil.processRocksdbError(e);
        }
        return value;
    }

    /**
     * Applies the whole batch atomically with the no-slowdown options. An error whose message
     * contains ERROR_MESSAGE calls the exit command; if that call returns, the error is still
     * passed to processRocksdbError and false is returned.
     */
    public boolean batchWriteData(WriteBatch writeBatch) {
        try {
            rocksdb.write(writeOptions, writeBatch);
            return true;
        } catch (RocksDBException e) {
            logger.error("[SystemReporter] batch put data error {}，errorcode {},suberrorcode{}", e.getMessage(), e.getStatus().getCode(),
                e.getStatus().getSubCode());
            if (e.getMessage().contains(ERROR_MESSAGE)) {
                RuntimeUtils.exitCommand();
            }
            RocksDBDaoUtil.processRocksdbError(e);
        }
        return false;
    }

    /**
     * get performanceTableInfoMap
     *
     * @return performanceTableInfoMap
     */
    public Map<String, Map<Integer, List<TableInfo>>> getPerformanceTableInfoMap() {
        // Returns the live map, not a copy, so changes made by callers affect the shared cache.
        return performanceTableInfoMap;
    }

    /**
     * get capacityTableInfoMap
     *
     * @return capacityTableInfoMap
     */
    public Map<String, Map<Integer, List<TableInfo>>> getCapacityTableInfoMap() {
        // Live map; initTableInfo adds entries and, within this class, only destoryDB clears it.
        return capacityTableInfoMap;
    }

    /**
     * 获取所有的表的信息
     *
     * @return columnFamilyHandleList
     */
    public List<ColumnFamilyHandle> getColumnFamilyHandleList() {
        // Live list, filled by RocksDB.open in the same order as the descriptors.
        return columnFamilyHandleList;
    }

    /**
     * 获取已配置信息
     *
     * @return 列簇信息
     */
    public Map<String, ColumnFamilyHandle> getFamilyHandleMap() {
        // Keys are UTF-8 decoded family names such as "default" or "charts".
        return familyHandleMap;
    }

    /**
     * 获取对应资源Id的资源
     *
     * @return 资源
     */
    public Map<String, Map<String, ResDefinition>> getResourceFromPerfMap() {
        // This class never fills this map itself; its contents arrive only through
        // setResourceFromPerfMap.
        return resourceFromPerfMap;
    }

    /**
     * Replaces the map reference; callers holding the earlier map keep the old instance.
     */
    public void setResourceFromPerfMap(Map<String, Map<String, ResDefinition>> resourceFromPerfMap) {
        this.resourceFromPerfMap = resourceFromPerfMap;
    }

    /**
     * Like the perf map, this one is filled only through its setter.
     */
    public Map<String, Map<String, ResDefinition>> getResourceFromRestMap() {
        return resourceFromRestMap;
    }

    public void setResourceFromRestMap(Map<String, Map<String, ResDefinition>> resourceFromRestMap) {
        this.resourceFromRestMap = resourceFromRestMap;
    }

    /**
     * Replaces the map loadResourceInfo built at startup; callers holding the old reference keep
     * reading it.
     */
    public void setResourceMap(Map<String, Map<String, ResDefinition>> resourceMap) {
        this.resourceMap = resourceMap;
    }

    /**
     * Resource type, then resId, then definition, as loaded by loadResourceInfo unless replaced
     * through setResourceMap.
     */
    public Map<String, Map<String, ResDefinition>> getResourceMap() {
        return resourceMap;
    }

    @Override
    public void moduleInit() {
        // Returns normally even when the open failed with a non-RocksDB error, leaving the module
        // without a usable database.
        initDB();
    }

    @Override
    public void moduleDestroy() {
        // The "Unloaded" event is published only after close, so listeners see the database
        // already shut.
        destoryDB();
        AppContext.publishEvent(new DBStatusChangeEvent(new EventData("Unloaded", System.currentTimeMillis())));
    }
}
