/*
 * Exposes hand-triggered test and maintenance endpoints, which Spring registers only when the dev
 * or remote profile is active and InnerInterfaceCondition matches. Some handlers run one step of
 * an archive, cleanup, collection or calculation task on demand. Others read and change RocksDB
 * column families directly through Database, inject capacity or performance values and run the
 * predictors, or publish a threshold event. Handlers share no state beyond the static logger. Each
 * call fetches the beans it needs from AppContext, and the prediction handlers take a TLV
 * configuration connection from ConnectionFactory on every call.
 */
package com.huawei.sr.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.config.InnerInterfaceCondition;
import com.huawei.sr.event.EventData;
import com.huawei.sr.event.ThresholdEvent;
import com.huawei.sr.module.archive.task.ArchiveDays2WeekTask;
import com.huawei.sr.module.archive.task.ArchiveMonths2QuarterTask;
import com.huawei.sr.module.archive.task.ArchiveQuarters2YearTask;
import com.huawei.sr.module.archive.task.ArchiveRaw2DayTask;
import com.huawei.sr.module.archive.task.ArchiveWeeks2MonthTask;
import com.huawei.sr.module.capacity.collect.AvailableCapacityPredictHandler;
import com.huawei.sr.module.capacity.collect.CollectCapacityServiceEntry;
import com.huawei.sr.module.capacity.collect.StoragePoolPredictHandler;
import com.huawei.sr.module.capacity.collect.SystemPredictHandler;
import com.huawei.sr.module.capacity.collect.service.CapPredictTestService;
import com.huawei.sr.module.clearup.CleanUpExpiredData;
import com.huawei.sr.module.collect.service.ConnectionFactory;
import com.huawei.sr.module.collect.service.GenPerfData2DB;
import com.huawei.sr.module.communal.query.ArrayInfoQueryComponent;
import com.huawei.sr.module.communal.query.bean.PerfFileBean;
import com.huawei.sr.module.communal.query.task.DynamicDataPeriod;
import com.huawei.sr.module.communal.query.task.LunTopCaculatePeriod;
import com.huawei.sr.module.communal.query.task.PerformanceFileCopyPeriod;
import com.huawei.sr.module.communal.space.CcdbOperator;
import com.huawei.sr.module.communal.space.PmsLunTlvOperator;
import com.huawei.sr.module.communal.space.bean.CcdbInfo;
import com.huawei.sr.module.communal.space.bean.InnerLunInfo;
import com.huawei.sr.module.communal.space.bean.PmsLunInfo;
import com.huawei.sr.module.communal.space.exception.PmsLunException;
import com.huawei.sr.module.communal.space.utils.CcdbUtil;
import com.huawei.sr.module.database.Database;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.config.RocskdbBlockCacheConfig;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.perf.bean.PredictTimeType;
import com.huawei.sr.module.perf.grafana.PerfPredictTestService;
import com.huawei.sr.module.warning.utils.ThresholdAlarmUtils;
import com.huawei.sr.service.ToolkitApiSerivce;
import com.huawei.sr.utils.PerfFileUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.constant.SignConstant;
import com.huawei.thirdpart.ism.model.MOType;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Record;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.rocksdb.Cache;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.MemoryUsageType;
import org.rocksdb.MemoryUtil;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Profile;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile({"dev", "remote"})
@Conditional(InnerInterfaceCondition.class)
public class DemoController {
    private static final Logger logger = LoggerFactory.getLogger(DemoController.class);

    /**
     * 查看数据库的内存使用情况
     *
     * @return 内存占用数据
     */
    @GetMapping("/testDBMemoryInfo")
    public Map<MemoryUsageType, Long> testLoadDBMemoryInfo() {
        // Asks RocksDB's MemoryUtil for approximate memory use, split by MemoryUsageType, over the
        // one database instance and the block cache held by RocskdbBlockCacheConfig. Passing the
        // cache in the set makes the cache figure cover that cache.
        Database database = AppContext.getBean(Database.class);
        RocskdbBlockCacheConfig bean = AppContext.getBean(RocskdbBlockCacheConfig.class);

        List<RocksDB> dblist = new ArrayList<>();
        dblist.add(database.getRocksdb());

        Set<Cache> set = new HashSet<>();
        set.add(bean.getCahce());

        return MemoryUtil.getApproximateMemoryUsageByType(dblist, set);
    }

    /**
     * 将数据转存到天表
     */
    @GetMapping("/testRaws2Day")
    public void testArchive1() {
        // Each of the five archive endpoints runs one step of the chain raw to day, day to week,
        // week to month, month to quarter and quarter to year. Each does so by calling
        // startArchive once, with no arguments, on the matching task bean.
        ArchiveRaw2DayTask bean = AppContext.getBean(ArchiveRaw2DayTask.class);
        bean.startArchive();
    }

    /**
     * 将天表的数据转存到周表
     */
    @GetMapping("/testDays2Week")
    public void testArchive2() {
        ArchiveDays2WeekTask bean = AppContext.getBean(ArchiveDays2WeekTask.class);
        bean.startArchive();
    }

    /**
     * 将周表的数据转存到月表
     */
    @GetMapping("/testWeeks2Month")
    public void testArchive3() {
        ArchiveWeeks2MonthTask bean = AppContext.getBean(ArchiveWeeks2MonthTask.class);
        bean.startArchive();
    }

    /**
     * 将月表的数据转存到季表
     */
    @GetMapping("/testMonth2Quater")
    public void testArchive4() {
        ArchiveMonths2QuarterTask bean = AppContext.getBean(ArchiveMonths2QuarterTask.class);
        bean.startArchive();
    }

    /**
     * 将季表的数据转存到年表
     */
    @GetMapping("/testQuater2Year")
    public void testQuater2Year() {
        ArchiveQuarters2YearTask bean = AppContext.getBean(ArchiveQuarters2YearTask.class);
        bean.startArchive();
    }

    /**
     * 测试接口数据删除接口
     */
    @GetMapping("/testCleanPerfDatabase")
    public void testClean() {
        // The three cleanup endpoints all use the same CleanUpExpiredData bean, and each calls
        // exactly one of its methods, so the three can be triggered one at a time.
        CleanUpExpiredData bean = AppContext.getBean(CleanUpExpiredData.class);
        bean.cleanPerfDatabase();
    }

    /**
     * 删除历史文件
     */
    @GetMapping("/testCleanHistoryFile")
    public void testCleanHistoryFile() {
        CleanUpExpiredData bean = AppContext.getBean(CleanUpExpiredData.class);
        bean.cleanHistoryFile();
    }

    /**
     * 删除过期数据
     */
    @GetMapping("/testCleanExpiredData")
    public void testCleanExpiredData() {
        CleanUpExpiredData bean = AppContext.getBean(CleanUpExpiredData.class);
        bean.cleanExpiredData();
    }

    /**
     * 容量 测试接口
     */
    @GetMapping("/testCapacity")
    public void testCap() {
        // Runs one collectData pass of CollectCapacityServiceEntry. testCollectAndPredict makes
        // the same call on a bean looked up by name.
        CollectCapacityServiceEntry bean = AppContext.getBean(CollectCapacityServiceEntry.class);
        bean.collectData();
    }

    /**
     * 动态数据周期调整 测试接口
     */
    @GetMapping("/testDynamicData")
    public void testDynamicData() {
        DynamicDataPeriod bean = AppContext.getBean(DynamicDataPeriod.class);
        bean.adjustDataPeriod();
    }

    @GetMapping("/testLunCount")
    public int testLunCount() {
        // Returns, as a plain int, the amount that ArrayInfoQueryComponent reports for all
        // resources.
        ArrayInfoQueryComponent bean = AppContext.getBean(ArrayInfoQueryComponent.class);
        return bean.queryAmount4AllResrouces();
    }

    @PutMapping("/testPutCcdb")
    public void testPutCcdb(PmsLunInfo pmsLunInfo) {
        // PmsLunInfo has no body annotation, so Spring binds it from the request parameters. It is
        // converted to CcdbInfo by CcdbUtil and written through a new CcdbOperator. The get and
        // delete endpoints also create their own operator per call.
        CcdbOperator ccdbOperator = new CcdbOperator();
        ccdbOperator.set(CcdbUtil.transPmsLunInfo2CcdbInfo(pmsLunInfo));
    }

    @GetMapping("/testGetCcdb")
    public String testGetCcdb() throws PmsLunException {
        CcdbOperator ccdbOperator = new CcdbOperator();
        CcdbInfo ccdbInfo = ccdbOperator.get();
        // WriteNullStringAsEmpty makes fastjson write null String fields of CcdbInfo as empty
        // strings, so those fields appear in the output instead of being left out.
        return JSON.toJSONString(ccdbInfo, SerializerFeature.WriteNullStringAsEmpty);
    }

    @GetMapping("/testDeleteCcdb")
    public String testDeleteCcdb() {
        CcdbOperator ccdbOperator = new CcdbOperator();
        ccdbOperator.delete();
        // The reply is the fixed text "success" and carries no result from delete.
        return "success";
    }

    @GetMapping("/queryTalbeList")
    public String queryTalbeList() throws RocksDBException {
        Database db = AppContext.getBean(Database.class);
        // Decodes each column family's byte name as UTF-8, then sorts the names in natural String
        // order so the listing is the same on every call.
        List<ColumnFamilyHandle> columnFamilyHandleList = db.getColumnFamilyHandleList();
        List<String> data = new ArrayList<>();
        for (ColumnFamilyHandle handle : columnFamilyHandleList) {
            data.add(new String(handle.getName(), StandardCharsets.UTF_8));
        }
        // 排序
        data.sort(String::compareTo);
        return JSON.toJSONString(data);
    }

    @GetMapping("/queryTalbeData")
    public String testDBData(String tableName) {
        Database db = AppContext.getBean(Database.class);
        // An unknown table name gives a null handle, and the response is then an empty JSON array.
        ColumnFamilyHandle cf = db.getFamilyHandleMap().get(tableName);
        List<JSONObject> data = new ArrayList<>();
        if (null != cf) {
            // The iterator wraps a native RocksDB object, so try-with-resources closes it even if
            // a step inside throws. It walks the whole column family from its first key in the
            // column family's key order.
            try (RocksIterator iTerator = db.getRocksdb().newIterator(cf)) {
                iTerator.seekToFirst();
                while (iTerator.isValid()) {
                    byte[] values = iTerator.value();
                    byte[] key = iTerator.key();
                    JSONObject obj = new JSONObject();
                    // Keys and values are decoded as UTF-8 text. Any byte sequences that are not
                    // valid UTF-8 come out as replacement characters.
                    obj.put("key", new String(key, StandardCharsets.UTF_8));
                    obj.put("value", new String(values, StandardCharsets.UTF_8));
                    data.add(obj);
                    iTerator.next();
                }
            } catch (Exception e) {
                // Only the message is logged, and the entries read before the failure are still
                // returned.
                logger.error(e.getMessage());
            }
        }
        return JSON.toJSONString(data);
    }

    @DeleteMapping("/deleteTalbeData")
    public String testDeleteDBData(String tableName, String deleteKey) {
        Database db = AppContext.getBean(Database.class);
        // The delete runs only when the table exists. The key is encoded as UTF-8, which matches
        // how queryTalbeData decodes keys.
        ColumnFamilyHandle cf = db.getFamilyHandleMap().get(tableName);
        List<JSONObject> data = new ArrayList<>();
        if (null != cf) {
            try {
                db.getRocksdb().delete(cf, deleteKey.getBytes(StandardCharsets.UTF_8));
            } catch (RocksDBException e) {
                logger.error(e.getMessage());
            }
        }
        // The response is the JSON of the empty list in every case, so it does not show whether a
        // key was present.
        return JSON.toJSONString(data);
    }

    @GetMapping("/testCollectAndPredict")
    public void testCollectAndPredict() {
        // The bean is looked up by the class's fully qualified name used as a bean name and then
        // cast. This lookup works only while the bean is registered under that name.
        CollectCapacityServiceEntry collectCapacityServiceEntry = (CollectCapacityServiceEntry) AppContext.getBean(
            "com.huawei.sr.module.capacity.collect.CollectCapacityServiceEntry");

        collectCapacityServiceEntry.collectData();
    }

    @PutMapping("/testPutCapacityValue")
    public void testPutCapacityValue(@RequestParam(name = "restype") String restype,
        @RequestParam(name = "resId") String resId, @RequestParam(name = "time") long time,
        @RequestParam(name = "totalCapacity") double totalCapacity,
        @RequestParam(name = "usedCapacity") double usedCapacity, @RequestParam(name = "rate") double rate) {
        CapPredictTestService service = AppContext.getBean(CapPredictTestService.class);
        // Passes the six request values, in declaration order, straight to putCapValue.
        service.putCapValue(restype, resId, time, totalCapacity, usedCapacity, rate);
    }

    @GetMapping("/testPredic")
    public void testPredic() {
        // 进行可用容量的预测
        ConnectionFactory connectionFactory = AppContext.getBean(ConnectionFactory.class);
        // One connection is shared by the three handlers. Each constructor receives it, and the
        // predictions run one after another in the order shown.
        BaseConnection conn = connectionFactory.getTlv2CfgConnection();
        AvailableCapacityPredictHandler availablePredictHandler = new AvailableCapacityPredictHandler(conn);
        availablePredictHandler.predict();

        // 进行系统的预测
        SystemPredictHandler systemPredictHandler = new SystemPredictHandler(conn);
        systemPredictHandler.predict();

        // 进行存储池的预测
        StoragePoolPredictHandler storagePoolPredictHandler = new StoragePoolPredictHandler(conn);
        storagePoolPredictHandler.predict();
    }

    @PutMapping("/testPutPerformanceValue")
    public void testInjectPerformanceValue(@RequestParam(name = "total_iops") String total_iops,
        @RequestParam(name = "io_response_time") String io_response_time,
        @RequestParam(name = "bandwidth") String bandwidth, @RequestParam(name = "scene") String scene,
        @RequestParam(name = "value") String value, @RequestParam(name = "week_day") String week_day,
        @RequestParam(name = "month_day") String month_day, @RequestParam(name = "last_point") String last_point) {
        // The generator's settings travel in a string map. The total_iops value is stored under
        // both "22" and "1229", bandwidth under "21" and io_response_time under "370". These sit
        // next to the named keys scene, value, week_day, month_day and last_point.
        Map<String, String> map = new HashMap<>();
        map.put("21", bandwidth);
        map.put("22", total_iops);
        map.put("1229", total_iops);
        map.put("370", io_response_time);
        map.put("scene", scene);
        map.put("value", value);
        map.put("week_day", week_day == null ? "14" : week_day);
        map.put("month_day", month_day == null ? "60" : month_day);
        map.put("last_point", last_point);

        // 生成性能数据并写入数据库
        GenPerfData2DB service = AppContext.getBean(GenPerfData2DB.class);
        // setMap is called first so that the following collectData run generates and writes its
        // data from this request's values.
        service.setMap(map);
        service.collectData();
    }

    @GetMapping("/testPredictPrefData")
    public List<Map<String, Object>> testPredictPrefData(@RequestParam(name = "pred_mode") String mode,
        @RequestParam(name = "resType") String resType, @RequestParam(name = "indicator") String indicator) {
        // Reads stored predictions for one indicator over every resource of the given type, and
        // returns one map per resource id with parallel value and timestamp arrays.
        List<Map<String, Object>> list = new ArrayList<>();
        IBaseQuery iBaseQuery = AppContext.getBean(IBaseQuery.class);
        // getPerfPredictTable chooses the column family to read from the mode.
        ColumnFamilyHandle cf = iBaseQuery.getPerfPredictTable(mode);

        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        List<String> resIds = queryResIds(resType);
        // CollectionUtils.isEmpty covers both null and empty, and either case ends the call with
        // null instead of an empty list.
        if (CollectionUtils.isEmpty(resIds)) {
            return null;
        }

        int timeSpan = PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ? 7 : 30;
        // In week mode the window runs from now + 1 ms to now + 7 × 86,400,000 + 900,000 = now +
        // 605,700,000 ms. Any other mode uses 30 days plus 3,600,000 ms, that is now +
        // 2,595,600,000 ms. The int product 30 × 24 × 60 × 60 = 2,592,000 is widened to long by
        // the 1000L factor before it could overflow.
        long timeVal = PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ? 15 * 60 * 1000L : 60 * 60 * 1000L;
        long timeLatest = System.currentTimeMillis();

        // 对预测数据进行查询
        TimeRange predictedTr = new TimeRange(timeLatest + 1L, timeLatest + timeSpan * 24 * 60 * 60 * 1000L + timeVal);

        for (String resId : resIds) {
            Map<String, Object> map = new HashMap<>();
            String prefix = resType + SignConstant.UNDER_LINE + resId;
            // Keys have the form resType_resId_indicator_time. The start and end keys therefore
            // differ only in their time part, and the scan is limited to keys that begin with
            // resType_resId. For example, resType 201, resId 0, indicator 22 and start time 1001
            // give the start key 201_0_22_1001.
            String startKey = resType + SignConstant.UNDER_LINE + resId + SignConstant.UNDER_LINE + indicator
                + SignConstant.UNDER_LINE + predictedTr.getStartTime();
            String endKey = resType + SignConstant.UNDER_LINE + resId + SignConstant.UNDER_LINE + indicator
                + SignConstant.UNDER_LINE + predictedTr.getEndTime();
            Map<String, String> result = iQueryData.queryAllLinesByKeyRange(cf, prefix, startKey, endKey, String.class);

            // 对预测数据进行处理
            double[] predictValues = new double[result.size()];
            long[] predictTimes = new long[result.size()];
            int i = 0;
            for (String key : result.keySet()) {
                predictValues[i] = 0.0;

                // 字段比较
                String[] keys = key.split("_");
                // After splitting on underscore, field 2 is the indicator and field 3 the
                // timestamp. A key with fewer fields gets an empty indicator or the timestamp 0.
                String indic = keys.length > 2 ? keys[2] : "";
                double value =  Double.parseDouble(result.get(key));

                // Values for indicators 1229 and 22 are rounded up to whole numbers, so 12.1
                // becomes 13.0. All other values are kept to three decimals, so 0.12345 becomes
                // 0.123. Locale.ROOT keeps the decimal separator a dot, so parseDouble can read
                // the formatted text back.
                if ("1229".equals(indic) || "22".equals(indic)) {
                    predictValues[i] = Math.ceil(value);
                } else {
                    predictValues[i] = Double.parseDouble(String.format(Locale.ROOT, "%.3f", value));
                }

                predictTimes[i] = keys.length > 3 ? Long.parseLong(key.split("_")[3]) : 0;
                i++;
            }

            map.put("res_type", resType);
            map.put("res_id", resId);
            map.put("indicator", indicator);
            map.put("forecasting_data", predictValues);
            map.put("forecasting_timestamp", predictTimes);
            list.add(map);
        }
        return list;
    }

    private List<String> queryResIds(String resType) {
        ConnectionFactory connectionFactory = AppContext.getBean(ConnectionFactory.class);
        BaseConnection conn = connectionFactory.getTlv2CfgConnection();

        // 判断下资源类型是什么
        List<String> resIds = new ArrayList<>();
        // Type "201" maps to the single id "0" without querying the device. Type "207" reads
        // controller records over the TLV connection and collects each record's controller ID. Any
        // other type yields an empty list, which makes testPredictPrefData return null.
        if (resType.equals("201")) {
            resIds.add("0");
        } else if (resType.equals("207")) {
            List<Record> records = conn.pmGetBacthNextNew(PerfStatObjectType.ObjectTypeEnum.CONTROLLER.getValue(),
                new ArrayList<>(), 32);
            for (Record record : records) {
                String id = record.getParamStrValue(TLV.Controller.ID.getParamIndex());
                resIds.add(id);
            }
        }
        return resIds;
    }

    @GetMapping("/testPerformancePredic")
    public void testPerformancePredic(@RequestParam(name = "pred_mode") String mode) {
        ConnectionFactory connectionFactory = AppContext.getBean(ConnectionFactory.class);
        BaseConnection conn = connectionFactory.getTlv2CfgConnection();

        // The same connection and mode are used for two predict runs. The first uses the system
        // object type and the second the controller type, each passed as the string form of its
        // MOType value.
        PerfPredictTestService service = new PerfPredictTestService(conn);
        service.predict(mode, String.valueOf(MOType.SYSTEM.getValue()));
        service.predict(mode, String.valueOf(MOType.CONTROLLER.getValue()));
    }

    @GetMapping("/testWarningData")
    public void testWarningData(String resType, String resId, String resName, int indicator, int value) {
        // The payload holds the metric, the resource fields and the value, plus the current time.
        // EventData gets a second timestamp read separately, so the two can differ slightly.
        // AppContext.publishEvent then hands the ThresholdEvent to its listeners.
        JSONObject obj = new JSONObject();
        obj.put("metric", indicator);
        obj.put("resType", resType);
        obj.put("resId", resId);
        obj.put("resName", resName);
        obj.put("timestamp", System.currentTimeMillis());
        obj.put("value", value);
        EventData eventData = new EventData(obj, System.currentTimeMillis());
        AppContext.publishEvent(new ThresholdEvent(eventData));
    }

    @GetMapping("/testResumeAllAlarm")
    public void testResumeAllAlarm() {
        // Calls queryAllSentAlarm and returns nothing to the caller.
        ThresholdAlarmUtils.queryAllSentAlarm();
    }

    @GetMapping("/testLunTopCalculate")
    public void testLunTopCalculate() {
        LunTopCaculatePeriod component = AppContext.getBean(LunTopCaculatePeriod.class);
        // Runs one caculateLunTopData pass on demand.
        component.caculateLunTopData();
    }

    @GetMapping("/testDownloadPerfFile")
    public void testDownloadPerfFile() {
        PerformanceFileCopyPeriod bean = AppContext.getBean(PerformanceFileCopyPeriod.class);
        // Runs one downloadPerformanceFile pass on demand.
        bean.downloadPerformanceFile();
    }

    @GetMapping("/testSetPoolPmsLunValid")
    public void testSetPoolPmsLunValid(String poolId, boolean valid) throws PmsLunException {
        PmsLunTlvOperator bean = AppContext.getBean(PmsLunTlvOperator.class);
        // Passes poolId and valid unchanged to setPmsLunValid. Its PmsLunException reaches the
        // caller.
        bean.setPmsLunValid(poolId, valid);
    }

    @GetMapping("/testQueryBlockDevice")
    public InnerLunInfo testQueryBlockDevice(String poolId) throws PmsLunException {
        PmsLunTlvOperator bean = AppContext.getBean(PmsLunTlvOperator.class);
        // Returns the InnerLunInfo that queryBlockDeviceInfo gives for the pool, unchanged.
        return bean.queryBlockDeviceInfo(poolId);
    }

    @GetMapping("/testQueryPerfFile")
    public List<PerfFileBean> testQueryPerfFile(String poolId) {
        return PerfFileUtils.getHistoryFileDefault();
    }

    @GetMapping("/testCompress")
    public void testCompress() {
        ToolkitApiSerivce bean = AppContext.getBean(ToolkitApiSerivce.class);
        // Packages history files for a fixed one-millisecond window between two hard-coded
        // epoch-millisecond bounds.
        bean.executeHistoryFilePackage(1579145730000L, 1579145730001L);
    }

    @PutMapping("/testDeleteTable")
    public void deleteOrgTable(@RequestParam(name = "tableName") String tableName) {
        Database db = AppContext.getBean(Database.class);
        RocksDB rocksdb = db.getRocksdb();
        // The handle map, the handle list and the performance table info map are all held by
        // Database. A dropped table has to be taken out of each of them here, or later lookups
        // would still find it.
        Map<String, ColumnFamilyHandle> map = db.getFamilyHandleMap();

        try {
            ColumnFamilyHandle cfh = map.get(tableName);
            if (null == cfh) {
                // An unknown table name returns quietly without dropping anything.
                return;
            }
            // The drop comes first. The handle is removed and closed, and the table forgotten, only if
            // the drop succeeds, because the exception skips those steps.
            rocksdb.dropColumnFamily(cfh);
            db.getColumnFamilyHandleList().remove(cfh);
            cfh.close();
            map.remove(tableName);
            // Removes every entry with the same name from each inner collection of the performance
            // table info, so no remaining table description refers to the dropped column family.
            db.getPerformanceTableInfoMap().values().forEach(types -> types.values()
                .forEach(tables -> tables.removeIf(table -> tableName.equals(table.getName()))));
        } catch (RocksDBException e) {
            logger.error("[SystemReporter] drop table error! {}", e.getMessage());
        }
    }
}
