/*
 * Builds capacity prediction results for storage resources by combining a year of measured
 * capacity history with predicted used-capacity rows read from a prediction column family.
 * Resource names come from a configuration connection, and history comes from CapacityApiService.
 * The per-resource view returns history plus predicted points capped at total capacity. The
 * overview returns, for each resource, the latest total, used and free capacity and the days until
 * 80 % and 100 % use. Both paths rely on query returning prediction rows in ascending key order,
 * and on the history list holding total first and used second.
 */
package com.huawei.sr.module.capacity.collect.service;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.bean.response.CapData;
import com.huawei.sr.controller.bean.response.CapPredictData;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.controller.bean.response.perf.CapDataInfo;
import com.huawei.sr.controller.bean.response.perf.CapPredictOverViewData;
import com.huawei.sr.module.collect.service.ConnectionFactory;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.imp.data.strategy.SimpleQueryStrategy;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.service.CapacityApiService;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Record;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Capacity Predict Data Service
 *
 */
@Component
public class CapacityPredictDataService {
    /**
     * Utilization is a used/total ratio, so 1 means full and 0.8 means 80 %.
     */
    private static final double FULL_THRESHOLD = 1;
    private static final double EIGHTY_PERCENT = 0.8;
    private static final Logger logger = LoggerFactory.getLogger(SimpleQueryStrategy.class);
    /**
     * query CapacityPredicted Data
     *
     * @param resType resType
     * @param resId resId
     * @return List<CapPredictData>
     */
    public List<CapPredictData> queryCapacityPredictedData(String resType, String resId) {
        // Always returns a list with exactly one entry for the requested resource, even when no
        // history exists.
        List<CapPredictData> capPredictDatas = new ArrayList<>();
        // query resIdAndName map
        Map<String, String> resIdsNameMap = queryResIdAndName(resType);
        // query capacity data from database
        TimeRange tr = new TimeRange(System.currentTimeMillis() - 31536000000L, System.currentTimeMillis());
        Integer[] indicators =
                {PerfStatObjectType.DataTypeEnum.CAPACITY_TOTAL.getValue(),
                        PerfStatObjectType.DataTypeEnum.CAPACITY_USED.getValue(),
                        PerfStatObjectType.DataTypeEnum.CAPACITY_UTILIZATION.getValue()};
        CapacityApiService service = AppContext.getBean(CapacityApiService.class);
        List<String> resIdList = new ArrayList<>();
        resIdList.add(resId);
        // History covers the last 31536000000 ms (365 days) up to now. Results are expected in
        // indicator order: total, used, utilization.
        List<MonitorPerfData> data = service.queryCapacityData(resType, resIdList.toArray(new String[0]),
                indicators, tr);
        // With no history there is no latest total to cap predictions against, so both series are
        // returned empty.
        if (data.isEmpty()) {
            capPredictDatas.add(new CapPredictData(resId, resIdsNameMap.get(resId), resType, new ArrayList<>(),
                    new ArrayList<>()));
            return capPredictDatas;
        }
        // query capacity data from db and format them
        List<CapData> capacityDatas = getCapacityDatas(data);
        // query predicted data from db
        List<CapData> predictedDatas = getPredictedDatas(resType, resId, data);

        // Predicted points are cut to the number of history points, at most 365; for example, 120
        // history points allow at most 120 predicted points.
        capPredictDatas.add(new CapPredictData(resId, resIdsNameMap.get(resId), resType, capacityDatas,
                predictedDatas.stream().limit(Math.min(365, capacityDatas.size())).collect(Collectors.toList())));

        return capPredictDatas;
    }

    /**
     * Reads the latest timestamp and total from the first (total) series, so capDatas must be
     * non-empty and its arrays non-empty.
     */
    private List<CapData> getPredictedDatas(String resType, String resId, List<MonitorPerfData> capDatas) {
        List<CapData> predictedDatas = new ArrayList<>();
        // get time and totalCap
        MonitorPerfData totalCapData = capDatas.get(0);
        Long[] timeStamps = totalCapData.getTimestamp();
        double[] totalCaps = totalCapData.getIndicatorValues();
        long capDataTimeLatest = timeStamps[timeStamps.length - 1];
        double totalCapLatest = totalCaps[totalCaps.length - 1];
        // query predicted capacity data from database
        TimeRange predictedTr = new TimeRange(capDataTimeLatest + 86400000L, capDataTimeLatest + 31536000000L);
        Map<String, String> map = query(resType, resId, predictedTr);
        if (MapUtils.isEmpty(map)) {
            logger.warn("Query Cap Predicted Data failed.");
            return predictedDatas;
        }
        // Keys have the form type_id_time, so the third part after splitting on "_" is the
        // timestamp. This assumes neither the type nor the id contains "_".
        for (String key : map.keySet()) {
            // get time and usedCap and freeCap
            String[] resIdNameTime = key.split("_");
            long timeStamp = Long.parseLong(resIdNameTime[2]);
            // Predicted use is capped at the latest total, so free capacity never goes negative.
            // For example, total 100 and predicted 130 give used 100 and free 0.
            double usedValuePredicted = Math.min(Double.parseDouble(map.get(key)), totalCapLatest);
            double freeValuePredicted =
                    usedValuePredicted > totalCapLatest ? 0 : totalCapLatest - usedValuePredicted;
            predictedDatas.add(new CapData(timeStamp, totalCapLatest, usedValuePredicted, freeValuePredicted));
        }
        // Re-sorted numerically here because the map is ordered by string key.
        predictedDatas.sort(Comparator.comparing(CapData::getTimeStamp));
        return predictedDatas;
    }

    /**
     * query Capacity prediction overview data
     *
     * @param resType resType
     * @return CapPredictOverViewData {@link CapPredictOverViewData}
     */
    public CapPredictOverViewData queryCapacityPredictedOverview(String resType) {
        // query resIdAndName map
        CapacityApiService service = AppContext.getBean(CapacityApiService.class);
        // An empty name map, such as for an unsupported resource type, gives an empty overview
        // with update time 0.
        List<CapDataInfo> objectInfo = new ArrayList<>();
        Map<String, String> resIdsNameMap = queryResIdAndName(resType);
        if (MapUtils.isEmpty(resIdsNameMap)) {
            return new CapPredictOverViewData(objectInfo, 0L);
        }

        // query capacity data from database
        TimeRange tr = new TimeRange(System.currentTimeMillis() - 31536000000L, System.currentTimeMillis());
        Integer[] indicators =
                {PerfStatObjectType.DataTypeEnum.CAPACITY_TOTAL.getValue(),
                        PerfStatObjectType.DataTypeEnum.CAPACITY_USED.getValue(),
                        PerfStatObjectType.DataTypeEnum.CAPACITY_UTILIZATION.getValue()};

        // Ends up holding the newest latest time across resources.
        long updateTime = 0L;
        // Each resource is queried separately over the same one-year window, so one resource's
        // gaps do not affect the others.
        for (String resId : resIdsNameMap.keySet()) {
            List<String> resIdList = new ArrayList<>();
            resIdList.add(resId);
            List<MonitorPerfData> data = service.queryCapacityData(resType, resIdList.toArray(new String[0]),
                    indicators, tr);

            // All three indicator series are required; a resource with fewer is left out of the
            // result instead of getting an "NA" row.
            if (data.isEmpty() || data.size() < 3) {
                // fewer than three indicators found, prediction is skipped
                logger.warn("CapPredict query data size wrong, restype : {}, resId : {}", resType, resId);
                continue;
            }

            // Only the total and used series are read; the utilization series only has to be
            // present.
            MonitorPerfData totalCapData = data.get(0);
            MonitorPerfData usedCapData = data.get(1);

            Long[] timeStamp = totalCapData.getTimestamp();
            double[] totalCap = totalCapData.getIndicatorValues();
            double[] usedCap = usedCapData.getIndicatorValues();

            if (ArrayUtils.isEmpty(timeStamp) || ArrayUtils.isEmpty(totalCap) || ArrayUtils.isEmpty(usedCap)) {
                // data query from database is empty
                logger.warn("CapPredict query data to predict empty, restype : {}, resId : {}", resType, resId);
                continue;
            }

            // get latest data to predict
            long timeLatest = timeStamp[timeStamp.length - 1];
            // Tracks the newest sample time across all resources listed, not per resource.
            updateTime = Math.max(updateTime, timeLatest);
            double totalCapLatest = totalCap[totalCap.length - 1];
            double usedCapLatest = usedCap[usedCap.length - 1];
            double freeCapLatest = usedCapLatest > totalCapLatest ? 0 : totalCapLatest - usedCapLatest;

            // The prediction window spans as many days as there are history samples. For example,
            // 30 samples look from one day to 30 days after the latest sample.
            TimeRange predictedTr = new TimeRange(timeLatest + 86400000L,
                    timeLatest + timeStamp.length * 86400000L);
            // query predicted capacity data from database
            Map<String, String> map = query(resType, resId, predictedTr);

            // A resource with history but no prediction rows still gets a row, with "NA" for both
            // threshold times.
            if (MapUtils.isEmpty(map)) {
                // cannot get predicted data, 'NA' will be returned.
                Map<String, String> resMap = new HashMap<>();
                resMap.put("resType", resType);
                resMap.put("resName", resIdsNameMap.get(resId));
                resMap.put("resId", resId);
                objectInfo.add(initCapDataInfo(resMap, totalCapLatest, usedCapLatest, freeCapLatest, "NA", "NA"));
                continue;
            }
            Map<String, String> resMap = new HashMap<>();
            resMap.put("resType", resType);
            resMap.put("resName", resIdsNameMap.get(resId));
            resMap.put("resId", resId);
            // put CapDataInfo to List<CapDataInfo>
            objectInfo.add(getCapDataInfo(resMap, totalCapLatest, usedCapLatest, freeCapLatest, map));
        }
        return new CapPredictOverViewData(objectInfo, updateTime);
    }

    /**
     * Index i is used for all three arrays, so the used series must be at least as long as the
     * timestamp series. Free capacity is clamped at 0 when used exceeds total.
     */
    private List<CapData> getCapacityDatas(List<MonitorPerfData> data) {
        List<CapData> capDatas = new ArrayList<>();

        MonitorPerfData totalCapData = data.get(0);
        MonitorPerfData usedCapData = data.get(1);

        Long[] timeStamps = totalCapData.getTimestamp();
        double[] totalCaps = totalCapData.getIndicatorValues();
        double[] usedCaps = usedCapData.getIndicatorValues();

        for (int i = 0; i <= timeStamps.length - 1; i++) {
            // get data value
            long timeStamp = timeStamps[i];
            double totalCap = totalCaps[i];
            double usedCap = usedCaps[i];
            // For example, total 100 and used 120 give free 0, not -20.
            double freeCap = usedCap > totalCap ? 0 : totalCap - usedCap;

            // format
            capDatas.add(new CapData(timeStamp, totalCap, usedCap, freeCap));
        }
        capDatas.sort(Comparator.comparing(CapData::getTimeStamp));
        return capDatas;
    }

    /**
     * Any exception while finding thresholds, such as a malformed key or value, is logged, and
     * both times stay "", so one bad row does not drop the resource.
     */
    private CapDataInfo getCapDataInfo(Map<String, String> resMap, double totalCapLatest, double usedCapLatest,
                                       double freeCapLatest, Map<String, String> map) {
        String eightyPercentTime = "";
        String oneHundredPercentTime = "";
        try {
            // get 80% data and 100% data from predicted data
            Map<String, String> utilizationMap = get80And100Utilization(usedCapLatest, totalCapLatest, map);
            eightyPercentTime = utilizationMap.get("time_full_80");
            oneHundredPercentTime = utilizationMap.get("time_full_100");
        } catch (Exception e) {
            logger.warn("Get CapDataInfo failed. {}", e.getMessage());
        }

        // format map<String, String> to CapDataInfo
        return initCapDataInfo(resMap, totalCapLatest, usedCapLatest, freeCapLatest, eightyPercentTime,
                oneHundredPercentTime);
    }

    /**
     * Copies resource id, name and type from resMap by the fixed keys "resId", "resName" and
     * "resType".
     */
    private CapDataInfo initCapDataInfo(Map<String, String> resMap, double totalCapLatest, double usedCapLatest,
                                        double freeCapLatest, String eightyPercentTime, String oneHundredPercentTime) {
        CapDataInfo capDataInfo = new CapDataInfo();
        capDataInfo.setId(resMap.get("resId"));
        capDataInfo.setName(resMap.get("resName"));
        capDataInfo.setObjectType(resMap.get("resType"));
        capDataInfo.setTotalCapacity(totalCapLatest);
        capDataInfo.setUsedCapacity(usedCapLatest);
        capDataInfo.setFreeCapacity(freeCapLatest);
        capDataInfo.setTimeFull80(eightyPercentTime);
        capDataInfo.setTimeFull100(oneHundredPercentTime);
        return capDataInfo;
    }

    /**
     * Returns days until 80 % and 100 % use. Each defaults to "gt,N", where N = min(365, rows);
     * for example, 200 rows give "gt,200". Current use at or above a threshold
     * gives "0". If the latest total is 0 and used is above 0, the ratio is infinite and both
     * become "0". If both are 0, the ratio is NaN and no threshold is met.
     */
    private Map<String, String> get80And100Utilization(double usedCapLatest, double totalCapLatest, Map<String,
            String> map) {
        // having predict data
        Map<String, String> utilizationMap = new HashMap<>();
        // Flags make only the first prediction row that crosses each threshold count. Because rows
        // arrive in ascending key order, that is the earliest predicted time when timestamps have
        // the same number of digits.
        boolean eightyPercentTimeIsFounded = false;
        boolean oneHundredPercentTimeIsFounded = false;

        // with predicted data, the default is "gt," followed by the number of predicted days
        String defaultValue = "NA";
        // Callers pass a non-empty map, so the default here is "gt,N". "NA" is only reached
        // through initCapDataInfo's direct path.
        if (MapUtils.isNotEmpty(map)) {
            defaultValue = "gt," + Math.min(365, map.size());
        }

        // used when no threshold is reached within the predicted days
        utilizationMap.put("time_full_80", defaultValue);
        utilizationMap.put("time_full_100", defaultValue);

        // The present check uses >= 0.8, but the loop below uses strictly > 0.8, so a predicted
        // value of exactly 80 % does not count.
        double utilizationLatest = usedCapLatest / totalCapLatest;
        if (utilizationLatest >= EIGHTY_PERCENT) {
            utilizationMap.put("time_full_80", "0");
            eightyPercentTimeIsFounded = true;
        }
        if (isStorageFull(utilizationLatest)) {
            utilizationMap.put("time_full_100", "0");
            oneHundredPercentTimeIsFounded = true;
        }

        // Days are measured from the current clock, not from the latest sample, so a crossing that
        // is already in the past reads "0".
        for (String key : map.keySet()) {
            // get predicted data
            String[] resTypeResidTime = key.split("_");
            long time = Long.parseLong(resTypeResidTime[2]);
            double usedCapPredicted = Double.parseDouble(map.get(key));
            double utilization = usedCapPredicted / totalCapLatest;

            if (utilization > EIGHTY_PERCENT && !eightyPercentTimeIsFounded) {
                // 80% utilization
                long timeRange = time - System.currentTimeMillis();

                // Predicted use is not capped here, so a prediction above the total can still
                // reach 100 %.
                utilizationMap.put("time_full_80", getTimeByDay(timeRange));
                eightyPercentTimeIsFounded = true;
            }

            if (isStorageFull(utilization) && !oneHundredPercentTimeIsFounded) {
                // 100% utilization
                long timeRange = time - System.currentTimeMillis();

                utilizationMap.put("time_full_100", getTimeByDay(timeRange));
                oneHundredPercentTimeIsFounded = true;
            }
        }
        return utilizationMap;
    }

    private boolean isStorageFull(double utilization) {
        return utilization >= FULL_THRESHOLD;
    }

    /**
     * Whole days are counted and one is added, so partial days round up and exact days add one.
     * For example, 1.5 days (129600000 ms) gives 2, 86400000 ms gives 2, and anything at or below
     * 0 gives "0".
     */
    private String getTimeByDay(long timeRange) {
        if (timeRange <= 0L) {
            return "0";
        } else {
            return "" + (1L + timeRange / 86400000L);
        }
    }

    /**
     * Returns id-to-name pairs: every storage pool for the pool type, a single entry with id "0"
     * for the system or available-capacity types, and an empty map for any other type or when
     * nothing is returned.
     */
    private Map<String, String> queryResIdAndName(String resType) {
        Map<String, String> map = new HashMap<>();
        ConnectionFactory connectionFactory = AppContext.getBean(ConnectionFactory.class);
        BaseConnection conn = connectionFactory.getTlv2CfgConnection();
        String system = String.valueOf(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue());
        String availableCapacity = String.valueOf(PerfStatObjectType.ObjectTypeEnum.AVAILABLE_CAPACITY_INFO.getValue());
        // Compares the type's numeric code as a string, ignoring case.
        if (resType.equalsIgnoreCase(String.valueOf(PerfStatObjectType.ObjectTypeEnum.STORAGEPOOL.getValue()))) {
            List<Record> records = conn.pmGetBacthNextNew(PerfStatObjectType.ObjectTypeEnum.STORAGEPOOL.getValue(),
                    new ArrayList<>(), 32);
            if (CollectionUtils.isEmpty(records)) {
                logger.warn("Cap predict query resIdName empty.");
                return map;
            }
            for (Record record : records) {
                String id = record.getParamStrValue(TLV.StoragePool.ID.getParamIndex());
                String name = record.getParamStrValue(TLV.StoragePool.NAME.getParamIndex());
                map.put(id, name);
            }
        } else if (resType.equalsIgnoreCase(system) || resType.equalsIgnoreCase(availableCapacity)) {
            Record record = conn.pmGet(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue(), "");
            if (record == null) {
                logger.warn("Cap predict query resIdName empty.");
                return map;
            }
            String name = record.getParamStrValue(TLV.SYSTEM.NAME.getParamIndex());
            // System-level data is always keyed by resource id "0", so the capacity queries
            // elsewhere must use that id too.
            map.put("0", name);
        }
        return map;
    }

    /**
     * query CapacityPredicted Data
     *
     * @param resType resType
     * @param resId resId
     * @param predictedTr predictedTr
     * @return Map<String, String>
     */
    public Map<String, String> query(String resType, String resId, TimeRange predictedTr) {
        // Reads prediction rows whose keys start with type_id and lie between the start and end
        // keys. The keys follow the same type_id_time form that callers split.
        IBaseQuery iBaseQuery = AppContext.getBean(IBaseQuery.class);
        ColumnFamilyHandle cf = iBaseQuery.getCapPredictTable();
        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        String prefix = resType + "_" + resId;
        String startKey = resType + "_" + resId + "_" + predictedTr.getStartTime();
        String endKey = resType + "_" + resId + "_" + predictedTr.getEndTime();
        Map<String, String> result = iQueryData.queryAllLinesByKeyRange(cf, prefix, startKey, endKey,
                String.class);
        // Copies the rows into a LinkedHashMap sorted by string key, so callers iterate in key
        // order. get80And100Utilization depends on this to find the earliest crossing.
        Map<String, String> sortedMap = new LinkedHashMap<>();
        result.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEachOrdered(entry -> {
                    String key = entry.getKey();
                    sortedMap.put(key, entry.getValue());
                });
        return sortedMap;
    }
}
