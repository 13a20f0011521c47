/*
 * Periodically pulls controller and file-level performance samples and turns them into
 * per-controller and system-level values for recovery monitoring. readFile first builds the
 * per-indicator holder lists, then schedules collectDataByPerf with the period taken from
 * RecoveryTopNDataFile. Each run fires five GetPerfData fetches on the shared pool and waits on a
 * latch for them. It then holds back timestamps whose object count does not match, using caches
 * kept across runs to complete them later. Complete timestamps are grouped per controller and
 * converged into system block, NAS and total values that go to RecoverySubject under type "201".
 * destroy clears the lists and cancels the scheduled job.
 */
package com.huawei.sr.module.recovery.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ImmutableList;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.collect.service.bean.MergeRawdata;
import com.huawei.sr.module.concentration.operator.utils.MergeAlignDataUtils;
import com.huawei.sr.module.connection.TLV2PerfConnectionImpl;
import com.huawei.sr.module.recovery.bean.MonitorPerfData;
import com.huawei.sr.module.recovery.bean.PerfData;
import com.huawei.sr.module.recovery.observer.RecoverySubject;
import com.huawei.sr.module.recovery.service.AbstractRecoveryData;
import com.huawei.sr.module.recovery.service.IReadRecoveryData;
import com.huawei.sr.utils.MetricConstant;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.tlv.TlvMoMsg;
import com.huawei.thirdpart.ism.tlv.bean.Param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

/**
 * 性能数据存储类
 */
@Component
public class RecoveryPerformanceFile extends AbstractRecoveryData implements IReadRecoveryData {
    private static final Logger logger = LoggerFactory.getLogger(RecoveryPerformanceFile.class);

    /**
     * Number of newest timestamps each controller cache keeps; clearControllerCache drops older
     * ones once a cache holds more than three.
     */
    private static final int CONTROLLER_DATA_CACHE_SIZE = 3;

    @Autowired
    private TLV2PerfConnectionImpl tlv2PerfConnection;

    /**
     * The same pool runs the repeating collection job and the five fetch tasks that each run
     * submits.
     */
    @Autowired
    @Qualifier("SR-SchedulePool")
    private ThreadPoolTaskScheduler pool;

    /**
     * Handles of scheduled jobs, kept so destroy can cancel them; created in init.
     */
    private List<ScheduledFuture<?>> futureList;

    /**
     * Holders built by initSystem, one MonitorPerfData per indicator of the matching list; null
     * before init and after destroy.
     */
    private List<MonitorPerfData> systemList;
    private List<MonitorPerfData> systemSANList;
    private List<MonitorPerfData> systemNASList;
    /**
     * One indicator-68 entry per "207" object id plus a final system entry; built only when the
     * top-N file returns ids for "207".
     */
    private List<MonitorPerfData> highList;

    /**
     * Position matters: getSystemData publishes data[i] under indicator i, where data[i] comes
     * from position i of the matching MetricConstant list, so both orders must line up.
     */
    private final List<Integer> systemIndicators = ImmutableList.of(1231, 1229, 1230);
    private final List<Integer> systemSANIndicators = ImmutableList.of(21, 22, 370);
    private final List<Integer> systemNASIndicators = ImmutableList.of(511, 182, 508);

    /**
     * Timestamp (milliseconds) to object key to raw data, kept across runs so that entries from
     * several partial responses for the same timestamp accumulate.
     */
    private Map<Long, Map<String, MergeRawdata>> controllerBlockCache;
    private Map<Long, Map<String, MergeRawdata>> controllerNasCache;
    /**
     * Timestamps held back as incomplete in the previous run; replaced wholesale at the end of
     * every check.
     */
    private List<Long> failedControllerBlock;

    public void setSystemList(List<MonitorPerfData> systemList) {
        this.systemList = systemList;
    }

    public void setSystemSANList(List<MonitorPerfData> systemSANList) {
        this.systemSANList = systemSANList;
    }

    public void setSystemNASList(List<MonitorPerfData> systemNASList) {
        this.systemNASList = systemNASList;
    }

    /**
     * Returns a new empty list when unset, so callers need no null check, but anything added to
     * that list is not stored.
     */
    public List<MonitorPerfData> getSystemList() {
        if (systemList == null) {
            return new ArrayList<>();
        }
        return systemList;
    }

    public List<MonitorPerfData> getSystemSANList() {
        if (systemSANList == null) {
            return new ArrayList<>();
        }
        return systemSANList;
    }

    public List<MonitorPerfData> getSystemNASList() {
        if (systemNASList == null) {
            return new ArrayList<>();
        }
        return systemNASList;
    }

    public List<Integer> getSystemIndicators() {
        return systemIndicators;
    }

    public List<Integer> getSystemSANIndicators() {
        return systemSANIndicators;
    }

    public List<Integer> getSystemNASIndicators() {
        return systemNASIndicators;
    }

    public List<MonitorPerfData> getHighList() {
        if (highList == null) {
            return new ArrayList<>();
        }
        return highList;
    }

    public void setHighList(List<MonitorPerfData> highList) {
        this.highList = highList;
    }

    /**
     * 读取文件
     */
    @Override
    public void readFile() {
        // init
        init();
        // 注意，必须在init执行完之后再执行top文件读取
        RecoveryTopNDataFile recoveryTopNDataFile = AppContext.getBean(RecoveryTopNDataFile.class);
        // A null id list skips initHighList, so getHighList keeps returning an empty list.
        List<String> controllerIdList = recoveryTopNDataFile.getObjIdsMap("207");
        if (controllerIdList != null) {
            initHighList(controllerIdList, recoveryTopNDataFile);
        }
        // The period is multiplied by 1000 for the millisecond delay, e.g. 60 gives 60000 ms;
        // fixed delay means a run starts only after the previous one ends, and the first run
        // starts at once.
        int period = recoveryTopNDataFile.getPeriod();
        futureList.add(pool.scheduleWithFixedDelay(this::collectDataByPerf, period * 1000L));
    }

    /**
     * 销毁
     */
    @Override
    public void destroy() {
        // Nulling the lists makes the getters return empty lists again.
        setSystemList(null);
        setSystemSANList(null);
        setSystemNASList(null);
        setHighList(null);
        // futureList is still null if destroy is called before readFile; cancel(true) interrupts a
        // running collection, whose latch wait then ends in the InterruptedException branch.
        if (futureList != null) {
            futureList.forEach(future -> future.cancel(true));
        }
    }

    /**
     * New caches and an empty held-back list mean nothing carries over from an earlier session.
     */
    private void init() {
        systemList = new LinkedList<>();
        systemSANList = new LinkedList<>();
        systemNASList = new LinkedList<>();
        futureList = new ArrayList<>();
        controllerBlockCache = new ConcurrentHashMap<>();
        controllerNasCache = new ConcurrentHashMap<>();
        failedControllerBlock = new ArrayList<>();
        initSystem(systemList, systemIndicators);
        initSystem(systemSANList, systemSANIndicators);
        initSystem(systemNASList, systemNASIndicators);
    }

    /**
     * The parameters shadow the fields so the same routine fills any of the three system lists;
     * each entry gets id "0", name "System", type "201" and empty series.
     */
    private void initSystem(List<MonitorPerfData> systemList, List<Integer> systemIndicators) {
        for (Integer sysIndicator : systemIndicators) {
            MonitorPerfData data = new MonitorPerfData();
            data.setId("0");
            data.setName("System");
            data.setObjectType("201");
            data.setIndicator(sysIndicator);
            data.setTimestamp(new ArrayList<>());
            data.setIndicatorValues(new ArrayList<>());
            systemList.add(data);
        }
    }

    private void initHighList(List<String> controllerIdList, RecoveryTopNDataFile recoveryTopNDataFile) {
        highList = new LinkedList<>();
        int index = 0;
        for (String controllerId : controllerIdList) {
            MonitorPerfData monitorPerfData = new MonitorPerfData();
            monitorPerfData.setObjectType("207");
            // 注意轮询的指标！有变动的话此处硬编码值也要变动！
            monitorPerfData.setIndicator(68);
            monitorPerfData.setTimestamp(new ArrayList<>());
            monitorPerfData.setId(controllerId);
            // The name is taken by the same index as the id, so the name list for "207" must
            // follow the id list's order and be at least as long.
            monitorPerfData.setName(recoveryTopNDataFile.getObjNamesMap("207").get(index));
            monitorPerfData.setIndicatorValues(new ArrayList<>());
            highList.add(monitorPerfData);
            index++;
        }
        // 系统级
        MonitorPerfData monitorPerfData = new MonitorPerfData();
        monitorPerfData.setObjectType("201");
        // 注意轮询的指标！有变动的话此处硬编码值也要变动！
        monitorPerfData.setIndicator(1229);
        monitorPerfData.setTimestamp(new ArrayList<>());
        monitorPerfData.setId("0");
        monitorPerfData.setName("System");
        monitorPerfData.setIndicatorValues(new ArrayList<>());
        highList.add(monitorPerfData);
    }

    /**
     * 获取具体性能数据
     */
    @Override
    public void collectDataByPerf() {
        // Filled concurrently by the fetch tasks, hence concurrent maps; the four NAS fetches all
        // write into the same NAS map.
        Map<Long, Map<String, MergeRawdata>> controllerBlockData = new ConcurrentHashMap<>();
        Map<Long, Map<String, MergeRawdata>> controllerNasData = new ConcurrentHashMap<>();

        // The count must equal the number of submitted tasks: fewer and await returns before all
        // data arrives, more and it blocks forever.
        CountDownLatch count = new CountDownLatch(5);
        pool.submit(new GetPerfData("207", "21,22,370,68", count, controllerBlockData));
        pool.submit(new GetPerfData("1000", "511,182,508", count, controllerNasData));
        pool.submit(new GetPerfData("57636", "511,182,508", count, controllerNasData));
        pool.submit(new GetPerfData("1003", "511,182,508", count, controllerNasData));
        pool.submit(new GetPerfData("659", "511,182,508", count, controllerNasData));
        try {
            // Each task counts down in a finally block, so a failing fetch still releases the
            // wait. The check must run first because it removes incomplete timestamps and adds
            // back completed ones before merging.
            count.await();
            checkControllerBlockData(controllerBlockData, controllerNasData);
            mergeData2Controller(controllerNasData);
            getSystemData(controllerBlockData, controllerNasData);
        } catch (InterruptedException interruptedException) {
            // On interrupt the fetched data of this run is dropped and nothing is merged or
            // published.
            logger.warn("Error:{}", interruptedException.getMessage());
        }
    }

    /**
     * Codes under which per-controller NAS values are published; mergeData2Controller pairs them
     * by position with the values it reads in MetricConstant.NAS_METRIC order.
     */
    private final String[] nasIndicators = {
        String.valueOf(PerfStatObjectType.DataTypeEnum.FILE_BANDWIDTH_KBS.getValue()),
        String.valueOf(PerfStatObjectType.DataTypeEnum.OPS.getValue()),
        String.valueOf(PerfStatObjectType.DataTypeEnum.AVG_LATENCY_OPS_US.getValue())
    };

    /**
     * NAS keys have the form resType_objId (built in setTreeMap), so the part after "_" groups the
     * entries of all four NAS types by object id, e.g. "1000_3" and "659_3" both fall under "3".
     * Each group is converged per metric and published as a "207" object with that id.
     */
    private void mergeData2Controller(Map<Long, Map<String, MergeRawdata>> controllerNasData) {
        // 遍历所有时间戳数据
        Iterator<Map.Entry<Long, Map<String, MergeRawdata>>> mergeRawDataIter = controllerNasData.entrySet()
            .iterator();
        while (mergeRawDataIter.hasNext()) {
            Map.Entry<Long, Map<String, MergeRawdata>> timeEntry = mergeRawDataIter.next();
            Map<String, MergeRawdata> objectMap = timeEntry.getValue();

            // key:Controller  value: fileSystem
            Map<String, Map<String, MergeRawdata>> objectMaps = new HashMap<>();
            // 依据 controller 进行分组
            for (Map.Entry<String, MergeRawdata> entry : objectMap.entrySet()) {
                String cId = entry.getKey().split("_")[1];
                if (objectMaps.containsKey(cId)) {
                    objectMaps.get(cId).put(entry.getKey(), entry.getValue());
                } else {
                    Map<String, MergeRawdata> map = new HashMap<>();
                    map.put(entry.getKey(), entry.getValue());
                    objectMaps.put(cId, map);
                }
            }

            for (Map.Entry<String, Map<String, MergeRawdata>> entry : objectMaps.entrySet()) {
                // 数据收敛，相同的指标ID的相同的Unit合成一个
                Map<Integer, Long> convergeNasObjectMap = MergeAlignDataUtils.convergeControllerObjData(entry.getValue(),
                    MetricConstant.NAS_METRIC);
                // Filled in NAS_METRIC order so each value lines up with nasIndicators.
                long[] data = new long[3];
                int idx = 0;
                for (String metric : MetricConstant.NAS_METRIC) {
                    data[idx] = convergeNasObjectMap.get(Integer.parseInt(metric));
                    idx++;
                }
                updatePerformance("207", timeEntry.getKey(), entry.getKey(), nasIndicators, data);
            }
        }
    }

    /**
     * Counts are summed over all timestamps this run returned; with one timestamp, e.g. 4
     * controllers and 8 NAS objects, a cached timestamp counts as complete only when its cache
     * holds exactly 4 and 8 entries.
     */
    private void checkControllerBlockData(Map<Long, Map<String, MergeRawdata>> controllerBlockData,
        Map<Long, Map<String, MergeRawdata>> controllerNasData) {
        int blockObjectNum = 0;

        // IDM在获取性能数据时，存在返回部分数据的情况，需要校验Controller数据完整性
        for (Long time : controllerBlockData.keySet()) {
            // This run's entries are merged into the cache before the check, so the cache for a
            // timestamp holds the union of every run that reported it.
            controllerBlockCache.putIfAbsent(time, new HashMap<>());
            controllerBlockCache.get(time).putAll(controllerBlockData.get(time));
            blockObjectNum += controllerBlockData.get(time).size();
        }

        int nasObjectNum = 0;

        for (Long time : controllerNasData.keySet()) {
            controllerNasCache.putIfAbsent(time, new HashMap<>());
            controllerNasCache.get(time).putAll(controllerNasData.get(time));
            nasObjectNum += controllerNasData.get(time).size();
        }

        // The check must read the previous run's held-back list before that list is replaced with
        // the new failures.
        List<Long> failedTime = new ArrayList<>();

        // 在指定时间上判断数据是否完整，不完整的数据需要移出待处理的数据中
        fillFailDataValue(controllerBlockData, controllerNasData, blockObjectNum, nasObjectNum, failedTime);

        // 判断上次不完整的数据是否补齐了
        fillDataValue(controllerBlockData, controllerNasData, blockObjectNum, nasObjectNum);
        failedControllerBlock.clear();
        failedControllerBlock.addAll(failedTime);

        // 移出超过周期的history数据
        clearControllerCache(controllerBlockCache);
        clearControllerCache(controllerNasCache);
    }

    /**
     * Retries last run's held-back timestamps: when their cached maps now match this run's counts,
     * the cached maps are put into this run's maps so they are processed now. A timestamp whose
     * cache was already trimmed has no entries and is skipped. Since the held-back list is then
     * replaced by this run's failures only, a retried timestamp that is still incomplete is not
     * retried again unless it reappears in a later response.
     */
    private void fillDataValue(Map<Long, Map<String, MergeRawdata>> controllerBlockData,
        Map<Long, Map<String, MergeRawdata>> controllerNasData, int blockObjectNum, int nasObjectNum) {
        for (Long time : failedControllerBlock) {
            Map<String, MergeRawdata> blockValue = controllerBlockCache.get(time);
            Map<String, MergeRawdata> nasValue = controllerNasCache.get(time);

            // 判断上次不完整的数据是否补齐了
            if (blockValue != null && blockValue.size() != blockObjectNum
                || nasValue != null && nasValue.size() != nasObjectNum) {
                continue;
            }
            if (blockValue != null) {
                controllerBlockData.put(time, blockValue);
            }
            if (nasValue != null) {
                controllerNasData.put(time, nasValue);
            }
        }
    }

    /**
     * Only block timestamps are checked; a timestamp seen only in NAS data is never held back
     * here. A failing timestamp is removed from the block map, so getSystemData, which walks that
     * map, skips it this run.
     */
    private void fillFailDataValue(Map<Long, Map<String, MergeRawdata>> controllerBlockData,
        Map<Long, Map<String, MergeRawdata>> controllerNasData, int blockObjectNum, int nasObjectNum,
        List<Long> failedTime) {
        Iterator<Long> iterator = controllerBlockData.keySet().iterator();
        while (iterator.hasNext()) {
            Long timeKey = iterator.next();
            Map<String, MergeRawdata> blockValue = controllerBlockCache.get(timeKey);
            Map<String, MergeRawdata> nasValue = controllerNasCache.get(timeKey);

            // 在指定时间上判断数据是否完整，不完整的数据需要移出待处理的数据中
            if (blockValue != null && blockValue.size() != blockObjectNum
                || nasValue != null && nasValue.size() != nasObjectNum) {
                failedTime.add(timeKey);
                iterator.remove();
            } else {
                // For a complete timestamp, entries reported for it by earlier runs are merged in
                // so the processed data is the full set.
                if (blockValue != null) {
                    controllerBlockData.get(timeKey).putAll(blockValue);
                }
                if (nasValue != null) {
                    controllerNasData.get(timeKey).putAll(nasValue);
                }
            }
        }
    }

    /**
     * Sorts timestamps ascending and removes all but the newest three, e.g. t1..t5 leaves t3, t4
     * and t5.
     */
    private void clearControllerCache(Map<Long, Map<String, MergeRawdata>> controllerData) {
        if (controllerData.size() <= CONTROLLER_DATA_CACHE_SIZE) {
            return;
        }
        List<Long> timeCollect = controllerData.keySet()
            .stream()
            .sorted()
            .collect(Collectors.toList());
        for (int i = 0; i < timeCollect.size() - CONTROLLER_DATA_CACHE_SIZE; i++) {
            controllerData.remove(timeCollect.get(i));
        }
    }

    private void setTreeMap(JSONArray dataArray, String resType,
        Map<Long, Map<String, MergeRawdata>> controllerDataMap) {
        int size = dataArray.size();
        for (int i = 0; i < size; i++) {
            // The timestamp is converted from seconds to milliseconds; rows with a zero timestamp
            // are ignored.
            long perfTime = dataArray.getJSONObject(i).getLong("CMO_STATISTIC_TIMESTAMP") * 1000L;
            if (perfTime == 0) {
                continue;
            }
            String objId = dataArray.getJSONObject(i).getString("objId");
            String inds = dataArray.getJSONObject(i).getString("CMO_STATISTIC_DATA_ID_LIST");
            String values = dataArray.getJSONObject(i).getString("CMO_STATISTIC_DATA_LIST");
            // The timestamp entry is created before the null check on values, so a row without
            // values still leaves an empty map for that time.
            Map<String, MergeRawdata> resIdMap = controllerDataMap.computeIfAbsent(perfTime,
                k1 -> new ConcurrentHashMap<>());
            String[] indicators = inds.split(",");
            if (values != null) {
                String[] datas = values.split(",");
                int dLength = datas.length;
                long[] data = new long[dLength];
                long[] dataPerf = new long[dLength];
                for (int k = 0; k < dLength; k++) {
                    data[k] = Long.parseLong(datas[k]);
                    dataPerf[k] = Long.parseLong(datas[k]);
                    // 规避32位数据上报时返回-1，取值为4294967295，导致计算结果异常的问题。
                    if (data[k] == 4294967295L) {
                        data[k] = -1L;
                    }
                    if (dataPerf[k] == 4294967295L) {
                        dataPerf[k] = -1L;
                    }
                }
                // "207" rows keep the bare object id while NAS rows are prefixed with their type,
                // giving the key shape mergeData2Controller splits on.
                String redId = "207".equals(resType) ? objId : resType + "_" + objId;
                resIdMap.put(redId, new MergeRawdata(dataPerf));
                // Per-object values go out right away, before the completeness check, which only
                // governs the merged controller and system values.
                updatePerformance(resType, perfTime, objId, indicators, data);
            }
        }
    }

    /**
     * Walks only block timestamps; the NAS map for the same time may be absent, which
     * getNasAndBlockTotalData tolerates through Optional.
     */
    private void getSystemData(Map<Long, Map<String, MergeRawdata>> mergeBlockRawDataMap,
        Map<Long, Map<String, MergeRawdata>> mergeNasRawDataMap) {
        // 遍历所有时间戳数据
        Iterator<Map.Entry<Long, Map<String, MergeRawdata>>> mergeRawDataIter = mergeBlockRawDataMap.entrySet()
            .iterator();
        while (mergeRawDataIter.hasNext()) {
            Map.Entry<Long, Map<String, MergeRawdata>> timeEntry = mergeRawDataIter.next();
            Long time = timeEntry.getKey();
            Map<String, MergeRawdata> objectMap = timeEntry.getValue();
            List<String> blockMetrics = MetricConstant.BLOCK_METRIC;
            List<String> nasMetrics = MetricConstant.NAS_METRIC;
            List<String> totalMetrics = MetricConstant.NAS_BLOCK_TOTAL_METRIC;
            // 分别将block、nas上报的可用指标，聚合成一组全量数据
            Map<String, MergeRawdata> totalMergeData = getNasAndBlockTotalData(objectMap,
                mergeNasRawDataMap.get(time), blockMetrics, nasMetrics, totalMetrics);

            // 数据收敛，相同的指标ID的相同的Unit合成一个
            Map<Integer, Long> convergeTotalObjectMap = MergeAlignDataUtils.convergeSystemObjData(totalMergeData,
                totalMetrics);
            Map<Integer, Long> convergeBlockObjectMap =
                MergeAlignDataUtils.convergeSystemObjData(objectMap, blockMetrics);
            Map<Integer, Long> convergeNasObjectMap = MergeAlignDataUtils.convergeSystemObjData(
                mergeNasRawDataMap.get(time), nasMetrics);
            long[] blockData = formatMergedData(convergeBlockObjectMap, blockMetrics);
            long[] nasData = formatMergedData(convergeNasObjectMap, nasMetrics);
            long[] totalData = formatMergedData(convergeTotalObjectMap, totalMetrics);
            notifyPerformance(time, blockData, systemSANIndicators);
            notifyPerformance(time, nasData, systemNASIndicators);
            notifyPerformance(time, totalData, systemIndicators);
        }
    }

    /**
     * Loops exactly three times, so both data and indicators need at least three entries; -1
     * values reach the subject unchanged.
     */
    private void notifyPerformance(Long time, long[] data, List<Integer> indicators) {
        RecoverySubject recoverySubject = AppContext.getBean(RecoverySubject.class);
        for (int i = 0; i < 3; i++) {
            PerfData perfData = new PerfData();
            perfData.setResType("201");
            perfData.setResId("0");
            perfData.setIndicator(indicators.get(i));
            perfData.setTime(time);
            perfData.setValue(data[i]);
            recoverySubject.setPerformanceStatus("201", perfData);
        }
    }

    /**
     * Looks up each metric in list order and writes -1 where the converged map has no value, e.g.
     * metrics A, B, C with only B present give [-1, B's value, -1].
     */
    private long[] formatMergedData(Map<Integer, Long> convergeTotalObjectMap, List<String> parseMetrics) {
        long[] datas = new long[parseMetrics.size()];
        for (int i = 0; i < parseMetrics.size(); i++) {
            long data = -1;
            Long objData = convergeTotalObjectMap.get(Integer.valueOf(parseMetrics.get(i)));
            if (objData != null) {
                data = objData;
            }
            datas[i] = data;
        }
        return datas;
    }

    /**
     * NAS entries are stored under "nas-" plus their key, e.g. "nas-1000_3", so they cannot
     * overwrite block entries with the same id.
     */
    private Map<String, MergeRawdata> getNasAndBlockTotalData(Map<String, MergeRawdata> blockData,
        Map<String, MergeRawdata> nasData, List<String> blockMetrics, List<String> nasMetrics,
        List<String> totalMetrics) {
        Map<String, MergeRawdata> totalData = new HashMap<>();
        Optional.ofNullable(blockData)
            .ifPresent(
                blockDatas -> getTotalRawData(blockMetrics, totalMetrics, totalData, blockDatas, true)
        );
        Optional.ofNullable(nasData)
            .ifPresent(
                nasDatas -> getTotalRawData(nasMetrics, totalMetrics, totalData, nasDatas, false)
            );
        return totalData;
    }

    /**
     * For every total metric, looks up the matching sub-metric through the block or NAS mapping
     * and copies the value from that sub-metric's position; total positions with no counterpart
     * keep the array default 0.
     */
    private void getTotalRawData(List<String> subMetrics, List<String> totalMetrics,
        Map<String, MergeRawdata> totalData, Map<String, MergeRawdata> rawdataMap,
        boolean isBlockMetric) {
        Map<String, String> metricMap = isBlockMetric ? MetricConstant.BLOCK_TO_TOTAL_METRIC_MAP
            : MetricConstant.NAS_TO_TOTAL_METRIC_MAP;
        rawdataMap.forEach((id, rawData) -> {
            long[] datas = new long[totalMetrics.size()];
            for (int i = 0; i < totalMetrics.size(); i++) {
                String metric = metricMap.get(totalMetrics.get(i));
                int index = subMetrics.indexOf(metric);
                if (index != -1) {
                    // The -1 missing marker is copied as is so it is not scaled.
                    if (rawData.getData()[index] == -1) {
                        datas[i] = rawData.getData()[index];
                    } else {
                        if (metric.equals(String.valueOf(PerfStatObjectType.DataTypeEnum.BANDWIDTH.getValue()))) {
                            // Block bandwidth is multiplied by 1024 before joining the totals,
                            // e.g. 100 becomes 102400.
                            datas[i] = rawData.getData()[index] * 1024;
                        } else {
                            datas[i] = rawData.getData()[index];
                        }
                    }
                }
            }
            if (isBlockMetric) {
                totalData.put(id, new MergeRawdata(datas));
            } else {
                totalData.put("nas-" + id, new MergeRawdata(datas));
            }
        });
    }

    /**
     * One fetch for one object type; results are written into the shared per-run map passed in by
     * collectDataByPerf.
     */
    class GetPerfData implements Runnable {
        private CountDownLatch count;
        private String resType;
        private String indicators;
        private Map<Long, Map<String, MergeRawdata>> controllerData;

        GetPerfData(String resType, String indicators, CountDownLatch count,
            Map<Long, Map<String, MergeRawdata>> controllerData) {
            this.count = count;
            this.resType = resType;
            this.indicators = indicators;
            this.controllerData = controllerData;
        }

        @Override
        public void run() {
            try {
                List<Param> tlvParams = getParams(resType, indicators);
                JSONArray dataArray = tlv2PerfConnection.getPerfData(resType, 59594907720L, tlvParams);
                setTreeMap(dataArray, resType, controllerData);
            } finally {
                count.countDown();
            }
        }

        /**
         * Builds three TLV parameters in order: object type, the comma-joined object ids from the
         * top-N file for that type, and the comma-separated indicator codes.
         */
        private List<Param> getParams(String resType, String indicators) {
            List<Param> tlvParams = new ArrayList<>();
            RecoveryTopNDataFile recoveryTopNDataFile = AppContext.getBean(RecoveryTopNDataFile.class);
            Param objTypeParam = new Param(TlvMoMsg.PERF_DATA_OBJ_TYPE.getParamIndex(),
                TlvMoMsg.PERF_DATA_OBJ_TYPE.getParamType(), resType);
            tlvParams.add(objTypeParam);
            // getObjIdsMap("1000") 此处相当于是允许传空值的
            Param objListParam = new Param(TlvMoMsg.PERF_DATA_OBJ_ID_LIST.getParamIndex(),
                TlvMoMsg.PERF_DATA_OBJ_ID_LIST.getParamType(),
                StringUtils.join(recoveryTopNDataFile.getObjIdsMap(resType), ","));
            tlvParams.add(objListParam);

            Param objIndicatorParam = new Param(TlvMoMsg.PERF_DATA_OBJ_INDICATOR.getParamIndex(),
                TlvMoMsg.PERF_DATA_OBJ_INDICATOR.getParamType(), indicators);
            tlvParams.add(objIndicatorParam);
            return tlvParams;
        }
    }
}
