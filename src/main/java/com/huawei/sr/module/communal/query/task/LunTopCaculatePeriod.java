/*
 * Computes Top and Bottom resource ID rankings per object type for five trailing windows (30
 * minutes, 1, 7, 30 and 365 days) and serves them through static methods. Each call of
 * caculateLunTopData submits one task per window and object type to a private thread pool. A task
 * ranks every resource for each indicator, stores the ranked ID lists in the static nested
 * topNCache, then writes that object type's whole cache as JSON to the config table. getTopNCache
 * reads from the cache, first reloading it from the config table when it is empty for the object
 * type. getProperDataType maps a query's time span to the window key used in the cache.
 */
package com.huawei.sr.module.communal.query.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableList;
import com.huawei.framework.context.ModuleName;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.HotSwapUtils;
import com.huawei.sr.exception.TopSupportException;
import com.huawei.sr.module.communal.query.component.TopNQueryComponent;
import com.huawei.sr.module.database.bean.SortedResource;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * lun top 周期任务
 *
 */
@Component
public class LunTopCaculatePeriod {
    /**
     * top n 统计时间范围枚举
     */
    private static final String ABOUT_HALF_HOUR = "0.5H";
    /**
     * Window suffixes; joined with TOP_PREFIX or BOTTOM_PREFIX they form the innermost cache keys,
     * such as "Top_1W" or "Bottom_0.5H".
     */
    private static final String ABOUT_ONE_DAY = "1D";
    private static final String ABOUT_ONE_WEEK = "1W";
    private static final String ABOUT_ONE_MONTH = "1M";
    private static final String ABOUT_ONE_YEAR = "1Y";

    /**
     * Count passed to getSortedResIdList for both the top and bottom list of each indicator;
     * getTopNCache can trim further with its limit.
     */
    private static final int TOP_BOTTOM_MAX_NUM = 16;

    private static final String TOP_PREFIX = "Top_";
    private static final String BOTTOM_PREFIX = "Bottom_";
    /**
     * 元 LUN 编号起始值
     */
    public static final long META_LUN_ID_START = 1280000L;

    private final TopNQueryComponent component;

    /**
     * Created in init and shut down in destroy; every ranking task runs on it.
     */
    private ThreadPoolTaskExecutor executor;

    private static final Logger logger = LoggerFactory.getLogger(LunTopCaculatePeriod.class);
    /**
     * Five core and six maximum threads with a 1000-slot queue; once all threads are busy and the
     * queue is full, DiscardPolicy drops further submissions without an error, so such a window is
     * not recalculated that run. Each call of caculateLunTopData submits five tasks per object
     * type.
     */
    @PostConstruct
    private void init() {
        executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(5);
        executor.setMaxPoolSize(6);
        executor.setThreadNamePrefix("TopTask-");
        executor.setWaitForTasksToCompleteOnShutdown(false);
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        executor.setQueueCapacity(1000);
        executor.initialize();
    }

    /**
     * Because init turned off waiting for tasks on shutdown, ranking tasks still queued or running
     * are not waited for when the bean is destroyed.
     */
    @PreDestroy
    private void destroy() {
        executor.shutdown();
    }

    /**
     *  参与 topN, Bottom N 统计的性能指标: IO 响应时间，带宽，吞吐量
     */
    private static List<String> topNIndicators = ImmutableList.of(
            PerfStatObjectType.DataTypeEnum.AVERAGEIORESPONSETIMEUS.getValue() + "",
            PerfStatObjectType.DataTypeEnum.BANDWIDTH.getValue()+ "",
            PerfStatObjectType.DataTypeEnum.THROUGHPUT.getValue() + ""
    );

    /**
     * Indicators ranked for NAS object types; caculateTargetTopNData compares a task's list with
     * this one by content to pick which key map to save under.
     */
    private static List<String> nasTopNIndicators = ImmutableList.of(
            PerfStatObjectType.DataTypeEnum.OPS.getValue() + "",
            PerfStatObjectType.DataTypeEnum.SERVICE_TIME_US.getValue() + "",
            PerfStatObjectType.DataTypeEnum.FILE_BANDWIDTH_KBS.getValue() + ""
    );

    /**
     * Static cache keyed by object type, then indicator, then prefix plus window (for example
     * "Top_1D"), holding ranked resource ID lists; it is shared by all tasks and the static
     * readers, so the inner maps are concurrent as well.
     */
    private static Map<String, Map<String, Map<String, List<String>>>> topNCache = new ConcurrentHashMap<>();

    @Autowired
    public LunTopCaculatePeriod(TopNQueryComponent component) {
        this.component = component;
    }

    /**
     * LUN 性能计算
     */
    public void caculateLunTopData() {
        // When the DB module is not loaded the call does nothing and the cache keeps its earlier
        // content.
        if (HotSwapUtils.isModuleLoaded(ModuleName.DB.getValue())) {
            long currentTime = System.currentTimeMillis();
            // This range spans 30 * 60 * 1000 = 1,800,000 ms, matching the 0.5H key; all five
            // ranges share one end time so one run's windows line up.
            TimeRange oneHourRange = new TimeRange(currentTime - 30 * 60 * 1000L, currentTime);
            TimeRange oneDayRange = new TimeRange(currentTime - 24 * 60 * 60 * 1000L, currentTime);
            TimeRange oneWeekRange = new TimeRange(currentTime - 7 * 24 * 60 * 60 * 1000L, currentTime);
            TimeRange oneMonthRange = new TimeRange(currentTime - 30 * 24 * 60 * 60 * 1000L, currentTime);
            // 365 * 24 * 60 * 60 is 31,536,000 in int arithmetic, then the 1000L factor makes the
            // product long, 31,536,000,000 ms, so no int overflow occurs.
            TimeRange oneYearRange = new TimeRange(currentTime - 365 * 24 * 60 * 60 * 1000L, currentTime);

            // An object type's five window tasks run concurrently and write to the same inner
            // cache map; each save writes that map as it stands at that moment, so the last save
            // carries everything cached for the type by then.
            MonitorToolUtils.DYNAMIC_TOP_MAP.keySet().forEach(objectType -> {
                executor.submit(() -> caculateAndLog(objectType, ABOUT_HALF_HOUR, oneHourRange, topNIndicators));
                executor.submit(() -> caculateAndLog(objectType, ABOUT_ONE_DAY, oneDayRange, topNIndicators));
                executor.submit(() -> caculateAndLog(objectType, ABOUT_ONE_WEEK, oneWeekRange, topNIndicators));
                executor.submit(() -> caculateAndLog(objectType, ABOUT_ONE_MONTH, oneMonthRange, topNIndicators));
                executor.submit(() -> caculateAndLog(objectType, ABOUT_ONE_YEAR, oneYearRange, topNIndicators));
            });
            // NAS object types are ranked only on NAS devices, and with the NAS indicator list.
            if (AppContext.isNasDevice()) {
                MonitorToolUtils.DYNAMIC_NAS_TOP_MAP.keySet().forEach(objectType -> {
                    executor.submit(() -> caculateAndLog(objectType, ABOUT_HALF_HOUR, oneHourRange, nasTopNIndicators));
                    executor.submit(() -> caculateAndLog(objectType, ABOUT_ONE_DAY, oneDayRange, nasTopNIndicators));
                    executor.submit(() -> caculateAndLog(objectType, ABOUT_ONE_WEEK, oneWeekRange, nasTopNIndicators));
                    executor.submit(() -> caculateAndLog(objectType, ABOUT_ONE_MONTH, oneMonthRange, nasTopNIndicators));
                    executor.submit(() -> caculateAndLog(objectType, ABOUT_ONE_YEAR, oneYearRange, nasTopNIndicators));
                });
            }
        }
    }

    /**
     * Tasks go through submit, which keeps a thrown exception in a Future nobody reads; catching
     * and logging here makes a failed window visible without affecting other tasks.
     */
    private void caculateAndLog(String objectType, String targetType, TimeRange range, List<String> indicatorList) {
        try {
            caculateTargetTopNData(objectType, targetType, range, indicatorList);
        } catch (RuntimeException e) {
            logger.error("[TopN] Top calculation failed, objectType:{}, targetType:{}", objectType, targetType, e);
        }
    }

    /**
     * 计算对应时间范围的top N
     *
     * @param targetType 时间范围 枚举
     * @param range 时间范围
     * @param indicatorList top指标集合
     */
    private void caculateTargetTopNData(String objectType, String targetType, TimeRange range, List<String> indicatorList) {
        // Tables holding data inside the range and all resource IDs of the object type are fetched
        // once and reused for every indicator.
        IQueryData iQueryDao = AppContext.getBean(IQueryData.class);
        List<TableInfo> findTables = iQueryDao.findTableInfoByTimeRange(objectType, range);

        List<String> allRedIdSet = iQueryDao.queryResourceIdsByResType(objectType);
        // Indicators are handled one after another inside this task; each yields one sorted list
        // from which both ends are taken.
        indicatorList.forEach(indicator -> {
            long cTime = System.currentTimeMillis();
            // 对所有资源的某个指标进行排序
            List<SortedResource> sortedResources = component.getTopBotResourceData(iQueryDao, findTables, range, objectType, indicator, allRedIdSet);
            logger.info("[TopN] Top query cache,objectType:{},indicator;{},targetType:{}, time cost : {} ms",
                    objectType, indicator, targetType, System.currentTimeMillis() - cTime);

            // The literal "top" and null pick the two lists from the same sorted result; they are
            // stored under TOP_PREFIX and BOTTOM_PREFIX below.
            List<String> topList = component.getSortedResIdList(sortedResources, TOP_BOTTOM_MAX_NUM, "top");
            List<String> bottomList = component.getSortedResIdList(sortedResources, TOP_BOTTOM_MAX_NUM, null);
            // For targetType "1D" this writes the keys "Top_1D" and "Bottom_1D" under the
            // indicator, replacing the lists from the previous run.
            addDataToCache(objectType, indicator, TOP_PREFIX, targetType, topList);
            addDataToCache(objectType, indicator, BOTTOM_PREFIX, targetType, bottomList);
        });
        // The storage key is looked up in the map matching the task's indicator list.
        if (nasTopNIndicators.equals(indicatorList)) {
            saveCacheDataToDB(objectType, MonitorToolUtils.DYNAMIC_NAS_TOP_MAP);
        } else {
            saveCacheDataToDB(objectType, MonitorToolUtils.DYNAMIC_TOP_MAP);
        }
    }

    /**
     * Instance-locked so two tasks cannot race on creating the same nested map; putIfAbsent keeps
     * an existing inner map, so other indicators and windows already cached stay and only the one
     * key is overwritten.
     */
    private synchronized void addDataToCache(String objectType, String indicator, String prefix, String type, List<String> data) {
        topNCache.putIfAbsent(objectType, new ConcurrentHashMap<>());
        topNCache.get(objectType).putIfAbsent(indicator, new ConcurrentHashMap<>());
        topNCache.get(objectType).get(indicator).put(prefix + type, data);
    }

    /**
     * resourceMap must hold objectType, which it does here because the object type came from the
     * key set of the same map the caller picked. One write stores every indicator and window
     * cached for this type, replacing the whole stored record.
     */
    private synchronized void saveCacheDataToDB(String objectType, Map<String, String> resourceMap) {
        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        IWriteData iWriteData = AppContext.getBean(IWriteData.class);
        // Serialized as an object of indicator to an object of window key to ID array, the shape
        // loadCacheDataFromDB parses back.
        String cacaheString = JSON.toJSONString(topNCache.get(objectType));
        iWriteData.writeData(iQueryData.getConfigTable(), resourceMap.get(objectType).getBytes(StandardCharsets.UTF_8), cacaheString.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Static, so it locks the class rather than the instance that add and save use. Object types
     * in DYNAMIC_TOP_MAP are read, plus those in DYNAMIC_NAS_TOP_MAP on NAS devices. A missing
     * stored value leaves the cache as it was, and
     * stored entries replace in-memory ones for the same indicator.
     */
    private static synchronized void loadCacheDataFromDB() {
        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        List<Map<String, String>> keyMaps = AppContext.isNasDevice()
                ? ImmutableList.of(MonitorToolUtils.DYNAMIC_TOP_MAP, MonitorToolUtils.DYNAMIC_NAS_TOP_MAP)
                : ImmutableList.of(MonitorToolUtils.DYNAMIC_TOP_MAP);
        keyMaps.forEach(keyMap -> keyMap.forEach((objectType, dbKey) -> {
            // A null result means nothing is stored under this key.
            byte[] bytes = iQueryData.queryDataByKey(iQueryData.getConfigTable(), dbKey.getBytes(StandardCharsets.UTF_8));
            if (null != bytes) {
                String cacaheString = new String(bytes, StandardCharsets.UTF_8);
                // Parsed as a raw Map, so the nested generic types are unchecked; the values are
                // whatever fastjson builds for the JSON objects and arrays.
                Map<String, Map<String, List<String>>> temp = JSON.parseObject(cacaheString, Map.class);
                topNCache.putIfAbsent(objectType, new ConcurrentHashMap<>());
                topNCache.get(objectType).putAll(temp);
            }
        }));
    }

    /**
     * 获取最接近的top 数据类型
     *
     * @param range 范围
     * @return 类型 top/bottom
     */
    public static String getProperDataType(TimeRange range, String sortType) {
        // Chooses the smallest window covering the span; for example a two-hour span is 7,200,000
        // ms, above 1,920,000 and at most 86,400,000, giving "Top_1D" for sortType "top".
        long timeLength = range.getMillisecondBetween();
        String prefix;
        // Any sortType other than "top" in any letter case, including null, selects the bottom
        // prefix.
        if (StringUtils.equalsAnyIgnoreCase("top", sortType)) {
            prefix = TOP_PREFIX;
        } else {
            prefix = BOTTOM_PREFIX;
        }
        // 1,920,000 ms is 32 minutes, a little over the 30-minute window; the later bounds are
        // exactly one day, seven days and thirty days.
        if (timeLength <= 1920000) {
            return prefix + ABOUT_HALF_HOUR;
        } else if (timeLength <= 86400000) {
            return prefix + ABOUT_ONE_DAY;
        } else if (timeLength <= 604800000) {
            return prefix + ABOUT_ONE_WEEK;
        } else if (timeLength <= 2592000000L) {
            return prefix + ABOUT_ONE_MONTH;
        } else {
            return prefix + ABOUT_ONE_YEAR;
        }
    }

    /**
     * 获取特定top 数据
     *
     * @param indicator 指标
     * @param dataType 数据类型枚举
     * @param limit 限制
     * @return top 数据
     * @throws TopSupportException 不支持的top指标
     */
    public static List<String> getTopNCache(String objectType, String indicator, String dataType, int limit) throws TopSupportException {
        // Reloads when the whole cache or this object type's entry is empty, as after a restart;
        // an object type with nothing stored triggers a database read on every call.
        if (MapUtils.isEmpty(topNCache) || MapUtils.isEmpty(topNCache.get(objectType))) {
            loadCacheDataFromDB();
        }
        // The indicator is checked only on NAS devices, where it may belong to either list;
        // elsewhere an unknown indicator finds no entry and yields null.
        if (AppContext.isNasDevice() && !nasTopNIndicators.contains(indicator) && !topNIndicators.contains(indicator)) {
            throw new TopSupportException("LUN_METRIC_NOT_SUPPORT");
        }
        // A missing object type falls back to an empty map, so a missing object type, indicator or
        // data type each end in a null return rather than an exception.
        Map<String, List<String>> map = topNCache.getOrDefault(objectType, new HashMap<>()).getOrDefault(indicator, null);
        if (null == map) {
            return null;
        }
        if (map.get(dataType) == null) {
            return null;
        }
        // Returns a new list with at most limit IDs in stored order; Stream.limit throws
        // IllegalArgumentException for a negative limit.
        return map.get(dataType).stream().limit(limit).collect(Collectors.toList());
    }
}
