/*
 * Turns performance statistic files into RocksDB rows, both for the live feed and for stored
 * history ranges, and rolls per-object samples up into system, LUN group and host group rows.
 * collectData takes live files under the directory lock, writes each object's raw row through
 * parseObjectData, merges controller data per time bucket, then deletes the files. collectHisData
 * reads stored history ranges, cuts each into 15-minute windows, parses and merges each window,
 * runs the archive tasks on it and then deletes the range. The system merge state (last merged
 * time, abnormal counter and recent controller counts) is read from the config table and written
 * back in the same batch as the merged row. Subclasses supply file discovery, parsing, deletion,
 * supported metrics and period handling.
 */
package com.huawei.sr.module.collect.service;

import static com.huawei.sr.module.concentration.operator.utils.MergeAlignDataUtils.recomputeBandWithMetric;
import static com.huawei.sr.module.database.utils.RocksDBDaoUtil.initTableInfo;
import static com.huawei.sr.module.download.service.PerfFileDownloadService.HIS_PERF_FILE_DIR_LOCK;
import static com.huawei.sr.module.download.service.PerfFileDownloadService.HIS_RANGE_TIME_LOCK;
import static com.huawei.sr.module.download.service.PerfFileDownloadService.PERF_FILE_DIR_LOCK;
import static com.huawei.sr.utils.MetricConstant.BLOCK_TO_TOTAL_METRIC_MAP;
import static com.huawei.sr.utils.MetricConstant.NAS_BLOCK_TOTAL_METRIC;
import static com.huawei.sr.utils.MetricConstant.NAS_TO_TOTAL_METRIC_MAP;
import static com.huawei.sr.utils.MetricConstant.SYSTEM_NAS_METRIC;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.context.ModuleName;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.HotSwapUtils;
import com.huawei.sr.config.system.GlobalInfo;
import com.huawei.sr.event.EventData;
import com.huawei.sr.event.ThresholdEvent;
import com.huawei.sr.module.archive.task.ArchiveDays2WeekTask;
import com.huawei.sr.module.archive.task.ArchiveMonths2QuarterTask;
import com.huawei.sr.module.archive.task.ArchiveRaw2DayTask;
import com.huawei.sr.module.archive.task.ArchiveWeeks2MonthTask;
import com.huawei.sr.module.collect.bean.MergeInfo;
import com.huawei.sr.module.collect.service.bean.MergeRawdata;
import com.huawei.sr.module.collect.service.bean.RealCollectInfoBean;
import com.huawei.sr.module.communal.metricload.MetricInfoCache;
import com.huawei.sr.module.concentration.operator.utils.MergeAlignDataUtils;
import com.huawei.sr.module.concentration.resource.HostGroupHandler;
import com.huawei.sr.module.concentration.resource.LunGroupHandler;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.utils.MetricConstant;
import com.huawei.sr.utils.PmsDetectStatusUtil;
import com.huawei.sr.utils.ResourceUtil;
import com.huawei.sr.utils.TimeUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType.ObjectTypeEnum;
import com.huawei.thirdpart.ism.report.sdk.model.collect.PerfStatHisFileInfo;
import com.huawei.thirdpart.ism.report.sdk.model.collect.PerfStatHisObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 性能数据采集处理类
 *
 */
public abstract class AbstractPerfCollect implements PerfCollect {

    /**
     * Upper bound for the abnormal counter in getArrayMergeData: a changed controller count that
     * then holds steady is skipped while the counter is below this value, so with 2 the new count
     * is merged from the third point on.
     */
    private static final int CONTINUS_ABNOMAL_DATA_CNT = 2;

    /**
     * Length of the rolling list of per-point controller counts kept in MergeInfo; a stored list
     * of any other length is replaced by this many zeros before use.
     */
    private static final int HIS_ARRAY_SRC_DATA_COUNT_BUFFER_SIZE = 4;

    /**
     * 日志记录
     */
    private static final Logger logger = LoggerFactory.getLogger(AbstractPerfCollect.class);

    /**
     * 上次解析时间
     */
    protected long lastAnalyzeTime = 0;

    /**
     * Used here to write batches, obtain column families and refresh resource names.
     */
    @Autowired
    protected IWriteData writeDao;

    /**
     * Used here for the history-range store, the live and history merge state and the config table
     * handle.
     */
    @Autowired
    protected IBaseQuery queryDao;

    @Autowired
    GlobalInfo globalInfo;

    /**
     * Wall-clock time of the last resource refresh in updatePerfResInfo; starting at 0 lets the
     * time test pass on the first eligible call.
     */
    private long lastUpdateResTime = 0;

    /**
     * Counts collectData runs that had resource files since the last refresh; reset to 0 after
     * each refresh.
     */
    private int parseCount = 0;

    /**
     * 收集数据并解析
     */
    @Override
    public void collectData() {
        // 性能文件采集模块未加载不处理
        if (!HotSwapUtils.isModuleLoaded(ModuleName.PERFORMANCEDATA_COLLECT.getValue())) {
            return;
        }
        // Start of the wall-clock parse duration that is later passed to processCollectPeriod.
        long parseBeginTime = System.currentTimeMillis();
        ParsePerfDataInfo parsePerfInfo;
        try {
            // Only file discovery runs under the live-directory lock; parsing and deletion happen
            // after it is released.
            PERF_FILE_DIR_LOCK.lock();

            parsePerfInfo = getData();
        } finally {
            PERF_FILE_DIR_LOCK.unlock();
        }
        // With no IP node or controller file waiting, the analyze timestamp is still refreshed, in
        // the same nanoTime units as the stamps set after each parsed live file.
        if (CollectionUtils.isEmpty(parsePerfInfo.getIpNodeFiles()) && MapUtils.isEmpty(parsePerfInfo.getControllerFiles())) {
            lastAnalyzeTime = System.nanoTime();
        }

        // Chosen from file names alone before parsing, one file per controller, so each
        // controller's resource names are refreshed at most once per run.
        Set<String> updateResFiles = getUpdateResFile(parsePerfInfo);

        // IP node files are parsed and deleted before controller files; live data passes no time
        // range.
        parseIpNodeFiles(parsePerfInfo, updateResFiles, true, null);

        parseControllerFiles(parseBeginTime, parsePerfInfo, updateResFiles, null);

        // The refresh counter only advances on runs that produced at least one resource file.
        if (CollectionUtils.isNotEmpty(updateResFiles)) {
            updatePerfResInfo();
        }

    }

    /**
     * 计算拆分时间区间
     *
     * @param begintime 开始时间
     * @param endtime   结束时间
     * @return 时间区间集合
     */
    public static List<TimeRange> computeListRange(long begintime, long endtime) {
        // Cuts [begintime, endtime] into consecutive 15-minute windows, the last one shortened to
        // end at endtime. Example in minutes: 0 to 40 gives [0,15], [15,30], [30,40]; begintime >=
        // endtime gives an empty list.
        List<TimeRange> listRange = new ArrayList<>();
        long tempbegintime = 0L;
        while (begintime < endtime) {
            tempbegintime = begintime;
            begintime = begintime + 15 * 60 * 1000L;
            // Only a step that passes endtime is clipped; a step landing exactly on endtime is
            // added whole and the while test then ends the loop.
            if (begintime > endtime) {
                TimeRange range = new TimeRange(tempbegintime, endtime);
                listRange.add(range);
                break;
            } else {
                TimeRange range = new TimeRange(tempbegintime, begintime);
                listRange.add(range);
            }
        }
        return listRange;
    }

    /**
     * Processes one history window: discovers its files under the history directory lock and
     * returns quietly when there are none; otherwise writes raw rows for IP node and controller
     * files, merges controller data and runs the raw-to-day, day-to-week, week-to-month and
     * month-to-quarter archive tasks on the same window. History files are not deleted here, and
     * no resource names are refreshed because the update set stays empty.
     */
    private void singleCollectHisDataBytime(TimeRange singleTimeRange) {
        logger.info("start single his collect start:{} end:{}", singleTimeRange.getStartTime(), singleTimeRange.getEndTime());
        long parseBeginTime = System.currentTimeMillis();
        ParsePerfDataInfo parsePerfInfo;
        try {
            HIS_PERF_FILE_DIR_LOCK.lock();

            parsePerfInfo = getHisData(singleTimeRange);
        } finally {
            HIS_PERF_FILE_DIR_LOCK.unlock();
        }
        if (CollectionUtils.isEmpty(parsePerfInfo.getIpNodeFiles()) && MapUtils.isEmpty(parsePerfInfo.getControllerFiles())) {
            return;
        } else {
            Set<String> updateResFiles = new HashSet<>();
            parseIpNodeFiles(parsePerfInfo, updateResFiles, false, singleTimeRange);
            parseHisControllerFiles(parseBeginTime, parsePerfInfo, updateResFiles, singleTimeRange);

            AppContext.getBean(ArchiveRaw2DayTask.class).startHisArchive(singleTimeRange);
            AppContext.getBean(ArchiveDays2WeekTask.class).startHisArchive(singleTimeRange);
            AppContext.getBean(ArchiveWeeks2MonthTask.class).startHisArchive(singleTimeRange);
            AppContext.getBean(ArchiveMonths2QuarterTask.class).startHisArchive(singleTimeRange);
            logger.info("end single his collect start:{} end:{}", singleTimeRange.getStartTime(), singleTimeRange.getEndTime());
        }
    }

    /**
     * Handles one stored history range. A range that starts in the future is deleted at once. A
     * range that ended less than 15 minutes ago stays stored for a later run. Otherwise each slice
     * that has already started is collected, a failing slice is logged and skipped, and the range
     * is deleted afterwards whatever the slice results. Example: now 12:10 with end 12:00 returns
     * without work; now 12:20 processes and deletes it.
     */
    private void collectHisDataBytime(TimeRange allTimeRange) {
        long curTime = System.currentTimeMillis();
        if (curTime < allTimeRange.getStartTime()) {
            logger.info("his cur time < start cur:{} start:{}", curTime, allTimeRange.getStartTime());
            deleteHisRange(allTimeRange);
            return;
        }

        if (curTime - allTimeRange.getEndTime() > 0 && curTime - allTimeRange.getEndTime() < 15 * 60 * 1000L) {
            return;
        }

        logger.info("start his collect start:{} end:{}", allTimeRange.getStartTime(), allTimeRange.getEndTime());
        // 拆分时间戳
        List<TimeRange> tempTimeRangeList = computeListRange(allTimeRange.getStartTime(), allTimeRange.getEndTime());
        // Slices are checked against the clock again because a range may end in the future; slices
        // that have not started are skipped and still removed together with the range.
        for (TimeRange timeRange : tempTimeRangeList) {

            try {
                curTime = System.currentTimeMillis();
                if (curTime < timeRange.getStartTime()) {
                    logger.info("delete his time start:{} end:{} cur:{}", timeRange.getStartTime(), timeRange.getEndTime(), curTime);
                    continue;
                }
                singleCollectHisDataBytime(timeRange);

            } catch (Exception e) {
                logger.error("parse his data error");
            }
        }

        deleteHisRange(allTimeRange);
        logger.info("end his collect start:{} end:{}", allTimeRange.getStartTime(), allTimeRange.getEndTime());
    }

    /**
     * Removes the range from the history-range store while holding the range lock, the same lock
     * used by saveHisRange and by the range read in collectHisData; the batch is closed in finally
     * after the write.
     */
    private void deleteHisRange(TimeRange allTimeRange) {
        // 删除历史补采时间区间
        WriteBatch writeBatch = new WriteBatch();
        TimeRange range = new TimeRange(allTimeRange.getStartTime(), allTimeRange.getEndTime());
        try {
            HIS_RANGE_TIME_LOCK.lock();

            queryDao.deleteHisRange(writeBatch, range, "his_range");

            saveDataToDb(writeBatch);
        } finally {
            HIS_RANGE_TIME_LOCK.unlock();
            writeBatch.close();
        }
    }

    @Override
    public void collectHisData() {
        // 性能文件采集模块未加载不处理
        if (!HotSwapUtils.isModuleLoaded(ModuleName.PERFORMANCEDATA_COLLECT.getValue())) {
            return;
        }

        // 读取历史补采时间区间
        List<TimeRange> rangeList = new ArrayList<>();
        try {
            // The lock covers only the read; ranges are processed after release, and each range
            // takes the lock again when it is deleted.
            HIS_RANGE_TIME_LOCK.lock();

            rangeList = queryDao.queryHisRange("his_range");
        } finally {
            HIS_RANGE_TIME_LOCK.unlock();
        }

        for (TimeRange range : rangeList) {
            collectHisDataBytime(range);
        }

    }

    /**
     * Parses live controller files one time bucket at a time. For each bucket, every file's raw
     * rows are written and its LUN, host, controller block and controller NAS samples are gathered
     * into maps keyed by sample time, then object id; the bucket is merged once all its files are
     * read. The bucket's files are deleted in finally, even when parsing throws.
     */
    private void parseControllerFiles(long parseBeginTime, ParsePerfDataInfo parsePerfInfo, Set<String> updateResFiles,
                                      TimeRange timeRange) {
        // minTime and maxTime span the start times of all files across all buckets; collectPeriod
        // ends as the last file's period, or 5000 ms if no file was read.
        long maxTime = 0;
        long minTime = 0;
        long collectPeriod = 5000;
        for (Map.Entry<Long, List<File>> entry : parsePerfInfo.getControllerFiles().entrySet()) {
            List<File> files = entry.getValue();
            long time = entry.getKey();
            // 时间维度->控制器或对象id->数据
            Map<Long, Map<String, MergeRawdata>> lunData = new TreeMap<>();
            Map<Long, Map<String, MergeRawdata>> hostData = new TreeMap<>();
            Map<Long, Map<String, MergeRawdata>> controllerBlockData = new TreeMap<>();
            Map<Long, Map<String, MergeRawdata>> controllerNasData = new TreeMap<>();

            try {
                for (File file : files) {
                    PerfStatHisFileInfo fileInfo = parseFile(file);
                    lastAnalyzeTime = System.nanoTime();
                    // The bucket key is replaced by each file's own start time, so the merge below
                    // is stamped with the last file's start time.
                    time = fileInfo.getStartTime();
                    minTime = getMinTime(time, minTime);
                    maxTime = Math.max(maxTime, time);
                    getMergeRawData(fileInfo, hostData, lunData, controllerBlockData, controllerNasData);
                    collectPeriod = fileInfo.getPeriod();
                    saveToDB(fileInfo, updateResFiles, file, true);
                }
                RealCollectInfoBean collectBean = new RealCollectInfoBean(collectPeriod, time, true);
                saveMergeDataToDb(collectBean, controllerBlockData, controllerNasData, lunData, hostData);
            } finally {
                deleteParsedFile(files);
            }
        }
        // The span passed on is the first-to-last file start plus one period. Example: starts
        // 1,000,000 and 1,010,000 with a 5000 ms period give 15,000 ms, paired with the elapsed
        // wall-clock parse time.
        if (MapUtils.isNotEmpty(parsePerfInfo.getControllerFiles())) {
            long parseEndTime = System.currentTimeMillis();
            processCollectPeriod(maxTime - minTime + collectPeriod, parseEndTime - parseBeginTime);
        }
    }

    /**
     * History form of parseControllerFiles. Each file is parsed with the history sampling period
     * and window, and files that yield nothing or hold no controller objects are dropped. The rest
     * get raw rows written at once and are then merged together in one pass against the history
     * merge state. Files are not deleted, and when every file is dropped nothing is merged and
     * processHisCollectPeriod is not called.
     */
    private void parseHisControllerFiles(long parseBeginTime, ParsePerfDataInfo parsePerfInfo, Set<String> updateResFiles,
                                         TimeRange timeRange) {
        long maxTime = 0;
        long minTime = 0;
        List<PerfStatHisFileInfo> mergeFileList = new ArrayList<>();
        int hisFilterPeriod = PmsDetectStatusUtil.computeHisDataPeriod();

        for (Map.Entry<Long, List<File>> entry : parsePerfInfo.getControllerFiles().entrySet()) {
            List<File> files = entry.getValue();
            long time = entry.getKey();
            for (File file : files) {

                PerfStatHisFileInfo fileInfo = parseHisFile(file, hisFilterPeriod, timeRange);
                if (fileInfo == null || checkPerfDataEmpty(fileInfo, PerfStatObjectType.ObjectTypeEnum.CONTROLLER.getValue())) {
                    continue;
                }
                mergeFileList.add(fileInfo);
                time = fileInfo.getStartTime();
                minTime = getMinTime(time, minTime);
                maxTime = Math.max(maxTime, time);
                saveToDB(fileInfo, updateResFiles, file, false);
            }
        }

        if (mergeFileList.isEmpty()) {
            return;
        }

        // Defaults to 60 s but is overwritten by each kept file's period; the last kept file's
        // period and start time stamp the merge.
        long hisCollectPeriod = 60 * 1000L;
        // 时间维度->控制器或对象id->数据
        Map<Long, Map<String, MergeRawdata>> hisLunData = new TreeMap<>();
        Map<Long, Map<String, MergeRawdata>> hisHostData = new TreeMap<>();
        Map<Long, Map<String, MergeRawdata>> hisControllerBlockData = new TreeMap<>();
        Map<Long, Map<String, MergeRawdata>> hisControllerNasData = new TreeMap<>();

        long time = 0;
        for (PerfStatHisFileInfo fileInfo : mergeFileList) {
            getMergeRawData(fileInfo, hisHostData, hisLunData, hisControllerBlockData, hisControllerNasData);
            time = fileInfo.getStartTime();
            hisCollectPeriod = fileInfo.getPeriod();
        }

        RealCollectInfoBean collectBean = new RealCollectInfoBean(hisCollectPeriod, time, false);
        saveHisMergeDataToDb(collectBean, hisControllerBlockData, hisControllerNasData, hisLunData, hisHostData);
        // At least one file was kept to reach this point, so the controller map is non-empty and
        // the period hook runs whenever a merge happened.
        if (MapUtils.isNotEmpty(parsePerfInfo.getControllerFiles())) {
            long parseEndTime = System.currentTimeMillis();
            processHisCollectPeriod(maxTime - minTime + hisCollectPeriod, parseEndTime - parseBeginTime);
        }

    }

    // 检查解析性能文件的数据是否为空
    private boolean checkPerfDataEmpty(PerfStatHisFileInfo fileInfo, Integer resType) {
        // Also counts as empty when the mapping itself is null.
        Map<Integer, List<PerfStatHisObject>> dataMap = fileInfo.getObjectTypeToDatasMapping();
        if (dataMap == null) {
            return true;
        } else {
            List<PerfStatHisObject> dataObjects = dataMap.get(resType);
            if (CollectionUtils.isEmpty(dataObjects)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Folds a time into a running minimum where 0 means no value yet. Example: getMinTime(500, 0)
     * gives 500, then getMinTime(300, 500) gives 300; a real time of 0 is treated as unset.
     */
    private long getMinTime(long time, long minTime) {
        if (0 == minTime || time < minTime) {
            minTime = time;
        }
        return minTime;
    }

    /**
     * Writes every object type of one parsed file as raw rows in a single batch; resource names
     * are refreshed only when this file's name is in updateResFiles. The batch is closed by
     * try-with-resources after the write.
     */
    private void saveToDB(PerfStatHisFileInfo fileInfo, Set<String> updateResFiles, File file, boolean isReal) {
        try (WriteBatch writeBatch = new WriteBatch()) {
            fileInfo.getObjectTypeToDatasMapping().forEach((key, value) -> parseObjectData(writeBatch, value,
                    updateResFiles.contains(file.getName()), isReal));

            saveDataToDb(writeBatch);
        }
    }

    /**
     * 构建合并数据的信息和具体数据
     *
     * @param collectBean           实时还是历史性能数据的采集时间
     * @param controllerBlockData   控制器数据
     * @param controllerNasData     NAS数据
     * @param lunData               LUN数据
     * @param hostData              主机数据
     */
    private void saveMergeDataToDb(RealCollectInfoBean collectBean, Map<Long, Map<String, MergeRawdata>> controllerBlockData,
                                   Map<Long, Map<String, MergeRawdata>> controllerNasData, Map<Long, Map<String, MergeRawdata>> lunData,
                                   Map<Long, Map<String, MergeRawdata>> hostData) {
        // Live merges go ahead only when TimeUtils.useCurTimePoint accepts the last file time
        // against now and the stored state; otherwise the gathered data for this bucket is not
        // merged.
        MergeInfo mergeInfo = getMergeInfo();
        long curTime = System.currentTimeMillis();

        if (!TimeUtils.useCurTimePoint(collectBean.getLastFileTime(), curTime, mergeInfo)) {
            return;
        }
        // The system merge adds every point it skips to this list; if any point was skipped, the
        // LUN group and host group merges for this batch are skipped too.
        List<Long> noMergePiont = new ArrayList<>(1);
        savaSystemMergeDataToDb(controllerBlockData, controllerNasData, mergeInfo, noMergePiont, collectBean);
        if (CollectionUtils.isEmpty(noMergePiont)) {
            savaMergeDataToDb(lunData, PerfStatObjectType.ObjectTypeEnum.LUN_GROUP, null, collectBean);
            savaMergeDataToDb(hostData, PerfStatObjectType.ObjectTypeEnum.HOSTGROUP, null, collectBean);
        }
    }

    /**
     * Same flow as saveMergeDataToDb, but with the history merge state and without the
     * useCurTimePoint check.
     */
    private void saveHisMergeDataToDb(RealCollectInfoBean collectBean, Map<Long, Map<String, MergeRawdata>> controllerBlockData,
                                      Map<Long, Map<String, MergeRawdata>> controllerNasData, Map<Long, Map<String, MergeRawdata>> lunData,
                                      Map<Long, Map<String, MergeRawdata>> hostData) {
        MergeInfo mergeInfo = getHisMergeInfo();
        List<Long> noMergePiont = new ArrayList<>(1);
        savaSystemMergeDataToDb(controllerBlockData, controllerNasData, mergeInfo, noMergePiont, collectBean);
        if (CollectionUtils.isEmpty(noMergePiont)) {
            savaMergeDataToDb(lunData, PerfStatObjectType.ObjectTypeEnum.LUN_GROUP, null, collectBean);
            savaMergeDataToDb(hostData, PerfStatObjectType.ObjectTypeEnum.HOSTGROUP, null, collectBean);
        }
    }

    /**
     * 解析实时、历史性能文件
     *
     * @param parsePerfInfo 待解析的文件信息
     * @param updateResFiles 更新资源信息的文件
     * @param isReal 是否是实时性能数据
     * @param timeRange 历史数据根据原始的时间文件名进行采样过滤，实时数据为null
     */
    private void parseIpNodeFiles(ParsePerfDataInfo parsePerfInfo, Set<String> updateResFiles, boolean isReal,
                                  TimeRange timeRange) {
        try {
            // History files are parsed with the period from PmsDetectStatusUtil and filtered by
            // the window; live files use neither.
            int hisFilterPeriod = 60;
            if (!isReal) {
                hisFilterPeriod = PmsDetectStatusUtil.computeHisDataPeriod();
            }
            for (File file : parsePerfInfo.getIpNodeFiles()) {
                PerfStatHisFileInfo fileInfo = null;
                if (isReal) {
                    fileInfo = parseFile(file);
                    lastAnalyzeTime = System.nanoTime();
                } else {
                    fileInfo = parseHisFile(file, hisFilterPeriod, timeRange);
                }

                // Files that parse to nothing or to an empty mapping get no batch.
                if (fileInfo == null || fileInfo.getObjectTypeToDatasMapping().size() == 0) {
                    continue;
                }
                try (WriteBatch writeBatch = new WriteBatch()) {
                    fileInfo.getObjectTypeToDatasMapping().forEach((key, value) -> parseObjectData(writeBatch, value,
                            updateResFiles.contains(file.getName()), isReal));

                    saveDataToDb(writeBatch);
                }
            }
        } finally {
            // Only live files are deleted, and they are deleted even when parsing throws; history
            // files stay in place.
            if (isReal) {
                deleteParsedFile(parsePerfInfo.getIpNodeFiles());
            }
        }
    }

    /**
     * Refreshes stored resource info only after more than five qualifying runs and more than five
     * minutes since the last refresh. Example: from parseCount 0, the sixth call makes the count 6
     * and, if over 300,000 ms have passed, calls updataPerfResInfo and resets the count; if not,
     * the count keeps growing until enough time has passed.
     */
    private void updatePerfResInfo() {
        // 解析超过5次且距上次更新超过5分钟时更新一次资源信息
        parseCount = parseCount + 1;
        long currentTime = System.currentTimeMillis();
        if (parseCount > 5 && Math.abs(currentTime - lastUpdateResTime) > 5 * 60 * 1000L) {
            writeDao.updataPerfResInfo();
            lastUpdateResTime = currentTime;
            parseCount = 0;
        }
    }

    // 获取需要更新控制器信息的文件名
    private Set<String> getUpdateResFile(ParsePerfDataInfo filesInfo) {
        // Maps controller id to one file name; the returned set of names marks which files refresh
        // resource names.
        Map<String, String> controllerMap = new HashMap<>();
        // 获取各个控制器资信息的文件，以控制器ID为key，文件名为值
        putPerfFile2Map(controllerMap, filesInfo.getIpNodeFiles());
        // IP node files were added first, so a controller that has both kinds of file keeps its IP
        // node file through putIfAbsent; of the controller files, only the first bucket in the
        // map's iteration order is scanned.
        Set<Entry<Long, List<File>>> entrys = filesInfo.getControllerFiles().entrySet();
        // 控制器文件只需要获取第一个时间点的文件
        if (entrys.iterator().hasNext()) {
            Map.Entry<Long, List<File>> entry = entrys.iterator().next();
            List<File> files = entry.getValue();
            putPerfFile2Map(controllerMap, files);
        }

        Set<String> resultSet = new HashSet<>(controllerMap.values());
        return resultSet;
    }

    private void putPerfFile2Map(Map<String, String> controllerMap, List<File> ipNodeFiles) {
        for (File file : ipNodeFiles) {
            // Takes the SP token that comes before _REAL_TIME, so a name containing SP12_REAL_TIME
            // yields SP12; replaceAll leaves a name without that pattern whole, so such a name
            // becomes its own key.
            String controllerID = file.getName().replaceAll(".*(SP\\d+)_REAL_TIME.*", "$1");
            controllerMap.putIfAbsent(controllerID, file.getName());
        }
    }

    /**
     * Reads the live merge state stored for the system object type.
     */
    private MergeInfo getMergeInfo() {
        return queryDao.queryMergeInfo(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue());
    }

    /**
     * Reads the history merge state for the system object type, kept apart from the live state.
     */
    private MergeInfo getHisMergeInfo() {
        return queryDao.queryHisMergeInfo(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue());
    }

    /**
     * Keeps the array metrics whose codes are in the system NAS list, in array metric order.
     */
    private List<Metric> getSystemNasMetric() {
        List<String> nasMetric = MetricConstant.getSystemNasMetric();
        List<Metric> metrics = new ArrayList<>();
        List<Metric> systemMetrics = getArrayMetric();
        systemMetrics.forEach(metric -> {
            if (nasMetric.contains(metric.getCode())) {
                metrics.add(metric);
            }
        });

        return metrics;
    }

    /**
     * 获取阵列中的块业务指标，阵列的指标-NAS指标-总指标
     *
     */
    private List<Metric> getSystemBlockMetric() {
        // Array metrics left after removing the NAS metrics and the NAS-plus-block total metrics,
        // in array order.
        List<Metric> metrics = new ArrayList<>(getArrayMetric());
        metrics.removeAll(getSystemNasMetric());
        metrics.removeAll(getNasAndBlockTotalMeitric());
        return metrics;
    }

    // 获取阵列的指标
    private List<Metric> getArrayMetric() {
        return getSupportMetrics(String.valueOf(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue()));
    }

    /**
     * 获取Nas业务和块业务总的指标
     *
     */
    private List<Metric> getNasAndBlockTotalMeitric() {
        // Metrics built from code alone for the NAS-plus-block total codes.
        return NAS_BLOCK_TOTAL_METRIC.stream().map(code -> new Metric(code)).collect(Collectors.toList());
    }

    /**
     * 获取合并原始数据，包括阵列、块业务和NAS业务
     *
     * @param fileInfo 性能文件信息
     * @param hostData 主机数据
     * @param lunData LUN数据
     * @param controllerBlockData 控制器块业务数据
     * @param controllerNasData 控制器NAS数据
     */
    private void getMergeRawData(PerfStatHisFileInfo fileInfo, Map<Long, Map<String, MergeRawdata>> hostData,
                                 Map<Long, Map<String, MergeRawdata>> lunData, Map<Long, Map<String, MergeRawdata>> controllerBlockData,
                                 Map<Long, Map<String, MergeRawdata>> controllerNasData) {
        // Metric lists are looked up for each file; LUN samples are picked with LUN group metrics
        // and host samples with host group metrics, so each child row lines up with its parent's
        // metric order.
        List<Metric> lunGroupMetrics = getSupportMetrics(String.valueOf(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue()));
        List<Metric> hostMetrics = getSupportMetrics(String.valueOf(PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue()));
        // 块业务指标，阵列的指标-NAS指标-总指标
        List<Metric> controllerBlockMetrics = getSystemBlockMetric();
        // NFS v3 and SMB v2 samples share one NAS map; their ids are prefixed with the object type
        // so that the same controller id from both protocols gets two entries.
        List<Metric> controllerNasMetrics = getSystemNasMetric();

        // 获取LUN原始数据
        getChildObjRawdata(PerfStatObjectType.ObjectTypeEnum.LUN.getValue(), fileInfo, lunData, lunGroupMetrics, false);
        // 获取主机原始数据
        getChildObjRawdata(PerfStatObjectType.ObjectTypeEnum.HOST.getValue(), fileInfo, hostData, hostMetrics, false);
        // 获取控制器块业务原始数据
        getChildObjRawdata(PerfStatObjectType.ObjectTypeEnum.CONTROLLER.getValue(), fileInfo, controllerBlockData,
                controllerBlockMetrics, false);
        // 获取控制器NFS原始数据
        getChildObjRawdata(PerfStatObjectType.ObjectTypeEnum.CONTROLLER_NFS_V3.getValue(), fileInfo, controllerNasData,
                controllerNasMetrics, true);
        // 获取控制器SMB原始数据
        getChildObjRawdata(PerfStatObjectType.ObjectTypeEnum.CONTROLLER_SMB_V2.getValue(), fileInfo, controllerNasData,
                controllerNasMetrics, true);
    }

    /**
     * Merges child samples into LUN group or host group rows using the group-to-children maps held
     * by the handlers, then writes the merge state and the rows in one batch. Other types keep
     * maxTime 0, so no merge state is written. Callers pass a null MergeInfo, so a fresh state
     * carrying the latest merged time is stored.
     */
    private void savaMergeDataToDb(Map<Long, Map<String, MergeRawdata>> mergeRawDataMap,
                                   PerfStatObjectType.ObjectTypeEnum resType, MergeInfo mergeInfo, RealCollectInfoBean collectBean) {
        long maxTime = 0;
        try (WriteBatch writeBatch = new WriteBatch()) {
            switch (resType) {
                case LUN_GROUP:
                    LunGroupHandler lunGroupHandler = AppContext.getBean(LunGroupHandler.class);
                    maxTime = mergeParentObject(mergeRawDataMap, lunGroupHandler.getLunGroupMap(), resType.getValue(),
                            writeBatch);
                    break;
                case HOSTGROUP:
                    HostGroupHandler hostGroupHandler = AppContext.getBean(HostGroupHandler.class);
                    maxTime = mergeParentObject(mergeRawDataMap, hostGroupHandler.getHostGroupMap(), resType.getValue(),
                            writeBatch);
                    break;
                default:
                    break;
            }
            writeMergeInfo2WriteBatch(resType, mergeInfo, maxTime, writeBatch, collectBean);

            saveDataToDb(writeBatch);
        }
    }

    /**
     * Queues a history range when live data is too far past the last merged point, as judged by
     * PmsDetectStatusUtil with the period converted from ms to s. Nothing happens without stored
     * state or with a last merge time of 0. The range runs from the last merge time to the newest
     * file time, limited to its final 24 hours. Example: a 30-hour gap becomes [end − 86,400,000
     * ms, end].
     */
    private void dealExceedTimerange(RealCollectInfoBean collectBean, MergeInfo mergeInfo) {
        if (mergeInfo == null || mergeInfo.getLastMergeTime() == 0) {
            return;
        }
        int realPeriod = PmsDetectStatusUtil.computeRealDataPeriod(collectBean.getCollectPeriod() / 1000L);
        long lastMergeTime = mergeInfo.getLastMergeTime();
        if (PmsDetectStatusUtil.checkMergetimeExceedThreshold(collectBean.getLastFileTime(), lastMergeTime, realPeriod)) {
            TimeRange range = new TimeRange(lastMergeTime, collectBean.getLastFileTime());
            if ((range.getEndTime() - range.getStartTime()) > (60 * 60 * 1000 * 24)) {
                logger.info("exceed add time range start:{} end:{}", range.getStartTime(), range.getEndTime());
                range.setStartTime(range.getEndTime() - 60 * 60 * 1000 * 24);
            }
            saveHisRange(range);
        }
    }

    /**
     * Stores one history range under the range lock and logs whether the batch write reported
     * success; the batch is closed before the lock is released.
     */
    private void saveHisRange(TimeRange range) {
        try {
            HIS_RANGE_TIME_LOCK.lock();
            try (WriteBatch writeBatch = new WriteBatch()) {
                queryDao.saveHisRange(writeBatch, range, "his_range");
                boolean successFlag = saveDataToDbWithresult(writeBatch);
                if (successFlag) {
                    logger.info("success add time range start:{} end:{}", range.getStartTime(), range.getEndTime());
                } else {
                    logger.info("failed add time range start:{} end:{}", range.getStartTime(), range.getEndTime());
                }
            }
        } finally {
            HIS_RANGE_TIME_LOCK.unlock();
        }
    }

    /**
     * Refreshes the system resource entry ("0", "System"), then for live data checks for a gap
     * before merging, because the gap test must see the last merge time before mergeArrayData
     * moves it. The merged row and the updated merge state go into one batch.
     */
    private void savaSystemMergeDataToDb(Map<Long, Map<String, MergeRawdata>> mergeBlockRawDataMap,
                                         Map<Long, Map<String, MergeRawdata>> mergeNasRawDataMap, MergeInfo mergeInfo, List<Long> noMergePoint,
                                         RealCollectInfoBean collectBean) {
        try (WriteBatch writeBatch = new WriteBatch()) {
            ResDefinition destResDefine = new ResDefinition("0", "System");
            writeDao.refreshPerfResourceInfo(String.valueOf(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue()), destResDefine);
            if (collectBean.isReal()) {
                dealExceedTimerange(collectBean, mergeInfo);
            }
            long maxTime = mergeArrayData(mergeBlockRawDataMap, mergeNasRawDataMap,
                    PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue(), writeBatch, mergeInfo, noMergePoint);
            writeMergeInfo2WriteBatch(PerfStatObjectType.ObjectTypeEnum.SYSTEM, mergeInfo, maxTime, writeBatch, collectBean);

            saveDataToDb(writeBatch);
        }
    }

    /**
     * Stores merge state only when maxTime is non-zero, under the live or the history key. A null
     * state is replaced by a new MergeInfo with maxTime, 0.0 and an empty count list; otherwise
     * the passed object, already advanced by getArrayMergeData, is stored as JSON.
     */
    private void writeMergeInfo2WriteBatch(PerfStatObjectType.ObjectTypeEnum resType, MergeInfo mergeInfo, long maxTime,
                                           WriteBatch writeBatch, RealCollectInfoBean collectBean) {
        try {
            if (maxTime != 0) {
                String mergeKey = null;
                if (collectBean.isReal()) {
                    mergeKey = RocksDBDaoUtil.formatMergeDataKey(resType.getValue());
                } else {
                    mergeKey = RocksDBDaoUtil.formatHisMergeDataKey(resType.getValue());
                }
                if (null == mergeInfo) {
                    writeBatch.put(queryDao.getConfigTable(), mergeKey.getBytes(StandardCharsets.UTF_8),
                            JSON.toJSONString(new MergeInfo(maxTime, 0.0, new ArrayList<>())).getBytes(StandardCharsets.UTF_8));
                } else {
                    writeBatch.put(queryDao.getConfigTable(), mergeKey.getBytes(StandardCharsets.UTF_8),
                            JSON.toJSONString(mergeInfo).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RocksDBException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * 获取子对象的原始数据
     * @param resType 资源类型
     * @param fileInfo 性能文件信息
     * @param mergeRawDataMap 合并原始数据
     * @param mergeMetrics 指标
     * @param resIdAddRestype 是否在资源Id前面加上资源类型
     * @return 合并原始数据
     */
    private Map<Long, Map<String, MergeRawdata>> getChildObjRawdata(Integer resType, PerfStatHisFileInfo fileInfo,
                                                                    Map<Long, Map<String, MergeRawdata>> mergeRawDataMap, List<Metric> mergeMetrics, boolean resIdAddRestype) {
        // Collects one row per object of resType, grouped by the object's start time. The time
        // bucket is created before the samples are checked, so an empty inner map can appear. A
        // later object with the same id and time replaces the earlier one. With resIdAddRestype,
        // id 7 of type 3 is stored as 3_7.
        Map<Integer, List<PerfStatHisObject>> dataMap = fileInfo.getObjectTypeToDatasMapping();
        if (null == dataMap) {
            return mergeRawDataMap;
        } else {
            List<PerfStatHisObject> dataObjects = dataMap.get(resType);
            if (CollectionUtils.isEmpty(dataObjects)) {
                return mergeRawDataMap;
            } else {
                for (PerfStatHisObject obj : dataObjects) {
                    long time = obj.getStartTime();
                    String resId = obj.getResId();
                    Map<String, MergeRawdata> resIdMap = mergeRawDataMap.computeIfAbsent(time, k -> new HashMap<>());
                    long[] datas = pickPerfData(obj, mergeMetrics, false);
                    if (null != datas) {
                        MergeRawdata mergeRawdata = new MergeRawdata(datas);
                        resId = resIdAddRestype ? resType + "_" + resId : resId;
                        resIdMap.put(resId, mergeRawdata);
                    }
                }
            }
        }
        return mergeRawDataMap;
    }

    /**
     * 将指标元数据转换为字符串数据
     *
     * @param metrics 指标元数据
     * @return 字符串指标数据
     */
    private List<String> convertMetricToId(List<Metric> metrics) {
        // Keeps list order, so positions still match the metric list it came from.
        return metrics.stream().map(Metric::getCode).collect(Collectors.toList());
    }

    /**
     * 转换指标的字符串数据为元数据
     *
     * @param metrics 指标字符串数据
     * @return 指标元数据
     */
    private List<Metric> convertIdToMetric(List<String> metrics) {
        // Metrics built from code alone, used here only to pass metric metadata when a column
        // family is created.
        return metrics.stream().map(metric -> new Metric(metric)).collect(Collectors.toList());
    }

    /**
     * 合并父对象性能数据
     *
     * @param mergeRawDataMap    合并的原始数据
     * @param parentResInfoMap   父对象的子对象信息
     * @param resType            资源类型
     * @param writeBatch         写数据的批
     * @return 本次合并的最后时间戳
     */
    private long mergeParentObject(Map<Long, Map<String, MergeRawdata>> mergeRawDataMap,
                                   Map<String, List<String>> parentResInfoMap, int resType, WriteBatch writeBatch) {
        // For each time point, bandwidth values in the child map are recomputed for the metric
        // list first. Each parent that has children then gets one row of converged child values,
        // keyed by parent id and time; parents without children are skipped. Returns the largest
        // time seen, or 0 for an empty map.
        long maxTime = 0;
        List<String> metrics = convertMetricToId(getSupportMetrics(String.valueOf(resType)));
        Iterator<Entry<Long, Map<String, MergeRawdata>>> mergeRawDataIter = mergeRawDataMap.entrySet().iterator();
        while (mergeRawDataIter.hasNext()) {
            Entry<Long, Map<String, MergeRawdata>> timeEntry = mergeRawDataIter.next();
            Long time = timeEntry.getKey();

            Map<String, MergeRawdata> objectMap = timeEntry.getValue();
            recomputeBandWithMetric(resType, objectMap, metrics);
            for (Entry<String, List<String>> objectEntry : parentResInfoMap.entrySet()) {
                // lunG01 lun1 lun2 lun3
                String parentObjectId = objectEntry.getKey();
                List<String> subObjects = objectEntry.getValue();
                if (subObjects.isEmpty()) {
                    continue;
                }

                // 汇聚父对象下子对象的指标数据
                Map<Integer, Long> convergeObjectMap = MergeAlignDataUtils.convergeParentObjData(subObjects,
                        objectMap, metrics, resType);
                Map<Long, long[]> mergedData = new HashMap<>();
                mergedData.put(time, formatMergedData(convergeObjectMap, metrics));

                putMergeDataToWriteBatch(resType, writeBatch, parentObjectId, mergedData, metrics);

            }
            if (maxTime < time) {
                maxTime = time;
            }
        }
        return maxTime;
    }

    /**
     * 合并数据，聚合阵列下的子对象的数据
     *
     * @param mergeBlockRawDataMap 合并原始数据
     * @param mergeNasRawDataMap Nas原始数据
     * @param resType 资源类型
     * @param writeBatch 保存的批
     * @param mergeInfo 合并的信息
     * @param noMergePoint 如果Block和NAS数据不一致保存点保存在此。
     * @return 本次合并的最后时间戳
     */
    public long mergeArrayData(Map<Long, Map<String, MergeRawdata>> mergeBlockRawDataMap,
                               Map<Long, Map<String, MergeRawdata>> mergeNasRawDataMap, int resType, WriteBatch writeBatch,
                               MergeInfo mergeInfo, List<Long> noMergePoint) {
        // Every merged time point is written as the row of object 0 for resType; skipped points
        // get no row.
        Map<Long, long[]> mergedData = new HashMap<>();
        List<String> metrics = convertMetricToId(getSupportMetrics(String.valueOf(resType)));
        long maxTime = getArrayMergeData(mergeBlockRawDataMap, mergeNasRawDataMap, mergeInfo, mergedData,
                noMergePoint);
        // 保存
        putMergeDataToWriteBatch(resType, writeBatch, "0", mergedData, metrics);
        return maxTime;
    }

    /**
     * 合并数据，聚合阵列下的子对象的数据
     *
     * @param mergeBlockRawDataMap 合并原始数据
     * @param mergeNasRawDataMap Nas原始数据
     * @param mergeInfo 合并的信息
     * @param mergedData 合并后的数据
     * @param noMergePoint 如果Block和NAS数据不一致保存点保存在此。
     * @return 本次合并的最后时间戳
     */
    public long getArrayMergeData(Map<Long, Map<String, MergeRawdata>> mergeBlockRawDataMap,
                                  Map<Long, Map<String, MergeRawdata>> mergeNasRawDataMap, MergeInfo mergeInfo,
                                  Map<Long, long[]> mergedData, List<Long> noMergePoint) {
        // Each controller-block time point is checked against the rolling list of recent
        // controller counts before it is merged. Points equal to the last merge time are skipped.
        // A change in count is skipped, and so are later points, until the count reaches the
        // largest count in the list or the new count has held long enough for the abnormal counter
        // to reach CONTINUS_ABNOMAL_DATA_CNT. Skipped points still advance lastMergeTime and the
        // list, and are added to noMergePoint.
        long maxTime = 0;
        Iterator<Entry<Long, Map<String, MergeRawdata>>> mergeRawDataIter = mergeBlockRawDataMap.entrySet().iterator();
        // mergeInfo is read directly, so callers must pass stored state.
        long lastMergeTime = mergeInfo.getLastMergeTime();
        List<String> systemMetric = convertMetricToId(
                getSupportMetrics(String.valueOf(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue())));
        List<String> nasMetrics = getSystemNasMetric().stream().map(Metric::getCode).collect(Collectors.toList());
        List<String> blockMetrics = getSystemBlockMetric().stream().map(Metric::getCode).collect(Collectors.toList());
        List<String> totalMetrics = getNasAndBlockTotalMeitric().stream().map(Metric::getCode)
                .collect(Collectors.toList());

        while (mergeRawDataIter.hasNext()) {
            Entry<Long, Map<String, MergeRawdata>> timeEntry = mergeRawDataIter.next();
            Long time = timeEntry.getKey();
            // 控制器块业务数据
            Map<String, MergeRawdata> objectMap = timeEntry.getValue();
            // 数据时间点与上次合并的时间点相同，跳过
            if (time == lastMergeTime) {
                continue;
            }
            // maxTime also counts skipped points, so merge state is still stored when every point
            // was skipped.
            maxTime = Math.max(maxTime, time);

            // 源数据数量与上次不一致时视为异常，跳过合并该时间点，连续异常达到上限或数据数量恢复后再合并
            // mergeInfo列表保存最近4次的源数据数量
            List<Integer> hisSrcDataCntList = mergeInfo.getHisSrcDataCntList();
            // A missing or wrong-length list starts again as [0,0,0,0]; while its last entry is 0
            // the mismatch test cannot fire.
            if (CollectionUtils.isEmpty(hisSrcDataCntList)
                    || hisSrcDataCntList.size() != HIS_ARRAY_SRC_DATA_COUNT_BUFFER_SIZE) {
                hisSrcDataCntList = getInitdata(HIS_ARRAY_SRC_DATA_COUNT_BUFFER_SIZE);
            }
            // Example with list [3,3,3,3] and counts 2, 2, 2: the first point is skipped (counter
            // 1, list [3,3,3,2]), the second is skipped by the branch below (counter 2), and the
            // third is merged. If the second count is 3 instead, the mismatch with 2 finds the
            // maximum 3 reached, so that point is merged.
            if (0 != hisSrcDataCntList.get(hisSrcDataCntList.size() - 1)
                    && hisSrcDataCntList.get(hisSrcDataCntList.size() - 1) != objectMap.size()) {
                if (mergeInfo.getDataAbnormalCnt() == 0) {
                    mergeInfo.setDataAbnormalCnt(1);
                    mergeInfo.setLastMergeTime(time);
                    hisSrcDataCntList.add(objectMap.size());
                    hisSrcDataCntList.remove(0);
                    mergeInfo.setHisSrcDataCntList(hisSrcDataCntList);
                    noMergePoint.add(time);
                    continue;
                } else {
                    // 源数据数量低于历史最大值时继续跳过合并
                    if (!isDataCntRecover(hisSrcDataCntList, objectMap.size())) {
                        mergeInfo.setDataAbnormalCnt(1);
                        mergeInfo.setLastMergeTime(time);
                        hisSrcDataCntList.add(objectMap.size());
                        hisSrcDataCntList.remove(0);
                        mergeInfo.setHisSrcDataCntList(hisSrcDataCntList);
                        noMergePoint.add(time);
                        continue;
                    }
                    // 源数据数量已恢复，清除异常计数
                    mergeInfo.setDataAbnormalCnt(0);
                }
            } else {
                // The count matches the last entry but a change was seen recently: the counter
                // moves from 1 to 2 and the point is still skipped; at 2 the counter is cleared
                // and the point merged.
                if (mergeInfo.getDataAbnormalCnt() > 0 && mergeInfo.getDataAbnormalCnt() < CONTINUS_ABNOMAL_DATA_CNT) {
                    mergeInfo.setDataAbnormalCnt(mergeInfo.getDataAbnormalCnt() + 1);
                    mergeInfo.setLastMergeTime(time);
                    hisSrcDataCntList.add(objectMap.size());
                    hisSrcDataCntList.remove(0);
                    mergeInfo.setHisSrcDataCntList(hisSrcDataCntList);
                    noMergePoint.add(time);
                    continue;
                }
                // 无异常或连续异常次数达到上限时清零
                mergeInfo.setDataAbnormalCnt(0);
            }
            // Merged points also shift the list and advance lastMergeTime.
            hisSrcDataCntList.add(objectMap.size());
            hisSrcDataCntList.remove(0);
            mergeInfo.setLastMergeTime(time);
            mergeInfo.setHisSrcDataCntList(hisSrcDataCntList);

            // 计算块业务指标聚合值
            Map<Integer, Long> convergeBlockObjectMap = MergeAlignDataUtils.convergeSystemObjData(objectMap,
                    blockMetrics);
            // 计算nas指标聚合值
            Map<Integer, Long> convergeNasObjectMap = MergeAlignDataUtils.convergeSystemObjData(mergeNasRawDataMap.get(time),
                    nasMetrics);
            // 计算块业务与NAS业务的总指标聚合值
            Map<String, MergeRawdata> totalData = getNasAndBlockTotalData(objectMap, mergeNasRawDataMap.get(time),
                    blockMetrics, nasMetrics, totalMetrics);
            // Block, NAS and total values are converged separately; the NAS map for this time may
            // be absent, and getNasAndBlockTotalData allows for that.
            Map<Integer, Long> convergeTotalObjectMap = MergeAlignDataUtils.convergeSystemObjData(totalData,
                    totalMetrics);
            // formatMergedData takes each system metric from the NAS, total or block result,
            // depending on which constant list holds its code.
            mergedData.put(time,
                    formatMergedData(convergeBlockObjectMap, convergeNasObjectMap, convergeTotalObjectMap, systemMetric));
        }
        return maxTime;
    }

    /*
     * 1.块业务和NAS业务的指标合并 2.将带宽乘以1024
     */
    private Map<String, MergeRawdata> getNasAndBlockTotalData(Map<String, MergeRawdata> blockData,
                                                              Map<String, MergeRawdata> nasData, List<String> blockMetrics, List<String> nasMetrics,
                                                              List<String> totalMetrics) {
        // Builds one map of total-metric rows, block rows under their own ids and NAS rows under
        // ids with the nas- prefix, skipping either side when it is null, so converging the map
        // combines block and NAS values.
        Map<String, MergeRawdata> totalData = new HashMap<>();
        // 将块的指标放到总的指标中，指标含义：指标=块的指标+NAS的指标(带宽*1024)
        Optional.ofNullable(blockData)
                .ifPresent(blockDatas -> getTotalRawData(blockMetrics, totalMetrics, totalData, blockDatas, true));
        Optional.ofNullable(nasData).ifPresent(nasDatas -> getTotalRawData(nasMetrics, totalMetrics, totalData, nasDatas, false));
        return totalData;
    }

    /*
     * 1.按总指标整理数据 2.totalData--->key:资源id,value:数据对象 3.带宽*1024
     */
    private void getTotalRawData(List<String> subMetrics, List<String> totalMetrics, Map<String, MergeRawdata> totalData,
                                 Map<String, MergeRawdata> rawDatas, boolean isBlockMetric) {
        // The map gives, for each total metric code, the source metric code on this side; a total
        // with no source on this side keeps the array default 0.
        Map<String, String> metricMap = isBlockMetric ? BLOCK_TO_TOTAL_METRIC_MAP : NAS_TO_TOTAL_METRIC_MAP;
        rawDatas.forEach((id, rawData) -> {
            long[] datas = new long[totalMetrics.size()];
            for (int i = 0; i < totalMetrics.size(); i++) {
                String metric = metricMap.get(totalMetrics.get(i));
                int index = subMetrics.indexOf(metric);
                // 如果为-1表示没有这个指标，跳过
                if (index != -1) {
                    // Whichever source metric code equals the bandwidth data type is scaled by
                    // 1024, on the block side and the NAS side alike. Example: 5 becomes 5120, and a
                    // missing -1 stays -1.
                    if (-1 != rawData.getData()[index]
                            && metric.equals(String.valueOf(PerfStatObjectType.DataTypeEnum.BANDWIDTH.getValue()))) {
                        // 带宽指标乘以1024
                        datas[i] = rawData.getData()[index] * 1024;
                    } else {
                        datas[i] = rawData.getData()[index];
                    }
                }
            }
            if (isBlockMetric) {
                totalData.put(id, new MergeRawdata(datas));
            } else {
                // NAS数据的资源ID加nas-前缀，避免与块业务ID重复
                totalData.put("nas-" + id, new MergeRawdata(datas));
            }
        });
    }

    /**
     * 判断当前源数据数量是否恢复到历史源数据数量的最大值
     *
     * @param hisSrcDataCntList 历史源数据数量列表
     * @param curentDataCnt 当前源数据数量
     * @return 是否已恢复
     */
    private boolean isDataCntRecover(List<Integer> hisSrcDataCntList, int curentDataCnt) {
        // Example: history [3,3,3,2] has maximum 3, so a current count of 3 counts as recovered
        // and 2 does not; an all-zero history accepts any count.
        boolean isDataCntRecover = false;
        int maxDataCnt = 0;
        for (Integer dataCnt : hisSrcDataCntList) {
            if (maxDataCnt < dataCnt) {
                maxDataCnt = dataCnt;
            }
        }
        if (curentDataCnt >= maxDataCnt) {
            isDataCntRecover = true;
        }
        return isDataCntRecover;
    }

    /**
     * 生成包含元数据的长度为arraySize的list集合。
     *
     * @param arraySize list的长度。
     * @return 包含给定长度、且元数据为0的list集合。
     */
    private List<Integer> getInitdata(int arraySize) {
        // Built as an anonymous ArrayList subclass filled in its initializer; the list is mutable,
        // which getArrayMergeData needs for add and remove.
        return new ArrayList<Integer>() {
            {
                for (int i = 0; i < arraySize; i++) {
                    add(0);
                }
            }
        };
    }

    /**
     * 写合并数据到writeBatch
     *
     * @param resType            资源类型
     * @param writeBatch         写数据的批
     * @param parentObjectId     父对象ID
     * @param convergeObjectMap  合并后的父对象数据
     * @param metrics            指标
     */
    private void putMergeDataToWriteBatch(int resType, WriteBatch writeBatch, String parentObjectId,
                                          Map<Long, long[]> convergeObjectMap, List<String> metrics) {
        // Each entry becomes one row whose values are joined with commas and stored in the raw
        // table of the day that contains the time. A failed put is logged and the remaining
        // entries are still added.
        for (Entry<Long, long[]> entry : convergeObjectMap.entrySet()) {
            // 一条数据格式：12,12,22,21,21
            String values = StringUtils.join(entry.getValue(), ',');
            Long time = entry.getKey();
            // Floors the time to the start of its day. Example: 90,000,000 ms gives 86,400,000.
            TableInfo tableInfo = initTableInfo(String.valueOf(resType), TableType.PERFORMANCE.getValue(),
                    PartitionType.RAW_TABLE.getValue(), time / (24 * 60 * 60 * 1000L) * (24 * 60 * 60 * 1000L));
            ColumnFamilyHandle columnFamilyHandle = getColumnFamily(tableInfo, convertIdToMetric(metrics));
            // 格式化db的key

            String key = RocksDBDaoUtil.formatDBKey(String.valueOf(resType), parentObjectId, time);
            try {
                writeBatch.put(columnFamilyHandle, key.getBytes(StandardCharsets.UTF_8),
                        values.getBytes(StandardCharsets.UTF_8));
            } catch (RocksDBException e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Lays converged values out in metric order, with -1 where no value exists; metric codes must
     * parse as integers. Example: metrics 10 and 20 with map {10→5} give [5, -1].
     */
    private long[] formatMergedData(Map<Integer, Long> convergeObjectMap, List<String> parseMetrics) {
        long[] datas = new long[parseMetrics.size()];
        for (int i = 0; i < parseMetrics.size(); i++) {
            long data = -1;
            Long objData = convergeObjectMap.get(Integer.valueOf(parseMetrics.get(i)));
            if (null != objData) {
                data = objData;
            }
            datas[i] = data;
        }
        return datas;
    }

    /**
     * Same layout for the system row. Each metric is taken from the NAS map when its code is a
     * system NAS metric, from the totals map when it is a NAS-plus-block total, and from the block
     * map otherwise; the NAS test is applied first.
     */
    private long[] formatMergedData(Map<Integer, Long> convergeBlockObjectMap, Map<Integer, Long> convergeNasObjectMap,
                                    Map<Integer, Long> convergeTotalObjectMap, List<String> parseMetrics) {
        long[] datas = new long[parseMetrics.size()];
        for (int i = 0; i < parseMetrics.size(); i++) {
            long data = -1;
            Long objData;
            if (SYSTEM_NAS_METRIC.contains(parseMetrics.get(i))) {
                objData = convergeNasObjectMap.get(Integer.valueOf(parseMetrics.get(i)));
            } else if (NAS_BLOCK_TOTAL_METRIC.contains(parseMetrics.get(i))) {
                objData = convergeTotalObjectMap.get(Integer.valueOf(parseMetrics.get(i)));
            } else {
                objData = convergeBlockObjectMap.get(Integer.valueOf(parseMetrics.get(i)));
            }
            if (null != objData) {
                data = objData;
            }
            datas[i] = data;
        }
        return datas;
    }

    /**
     * 获取指标信息
     *
     * @param resType 资源类型
     * @return 指标信息
     */
    protected abstract List<Metric> getSupportMetrics(String resType);

    /**
     * 获取待解析的实时性能文件
     *
     * @return 性能文件
     */
    public abstract ParsePerfDataInfo getData();

    /**
     * 获取历史性能文件，并过滤文件时间
     *
     * @param timeRange 文件过滤时间
     * @return 性能文件
     */
    public abstract ParsePerfDataInfo getHisData(TimeRange timeRange);

    /**
     * 解析文件
     *
     * @param file 文件
     * @return 性能文件信息
     */
    protected abstract PerfStatHisFileInfo parseFile(File file);

    /**
     * 解析历史性能文件
     *
     * @param file       文件
     * @param range      历史数据过滤周期
     * @param timeRange1 文件过滤时间区间
     * @return 性能文件信息
     */
    protected abstract PerfStatHisFileInfo parseHisFile(File file, int range, TimeRange timeRange1);

    /**
     * 删除已解析过的文件
     *
     * @param files 待删除的文件集合
     */
    protected abstract void deleteParsedFile(List<File> files);

    /**
     * 处理采集时间
     *
     * @param collectPeriod 采集周期
     * @param parseTime     解析耗时
     */
    protected abstract void processCollectPeriod(long collectPeriod, long parseTime);

    /**
     * 处理历史采集时间
     *
     * @param collectPeriod 采集周期
     * @param parseTime     解析耗时
     */
    protected abstract void processHisCollectPeriod(long collectPeriod, long parseTime);

    /**
     * 解析对象数据
     *
     * @param writeBatch      批量写处理
     * @param perfObjects     性能对象
     * @param updateRes       是否需要更新资源ID名称信息
     * @param isReal          是否是实时性能数据
     */
    private void parseObjectData(WriteBatch writeBatch, List<PerfStatHisObject> perfObjects, boolean updateRes,
                                 boolean isReal) {
        int index = 1;
        // Writes one raw row per object whose type has collect metrics configured; objects of
        // other types are ignored. Ethernet ports recognized as bonds are given the bond type on
        // the object itself first, so the name refresh, metric lookup, table and key all use that
        // type.
        for (PerfStatHisObject perfStatObj : perfObjects) {
            MetricInfoCache metricInfoCache = AppContext.getBean(MetricInfoCache.class);
            int resType = perfStatObj.getObjectType();
            String resTypeStr = String.valueOf(resType);
            // 采集指标中包含此资源类型
            if (metricInfoCache.getCollectMetrics().containsKey(resTypeStr)) {
                String resId = perfStatObj.getResId();
                String resName = StringUtils.isEmpty(perfStatObj.getResName()) ? resId : perfStatObj.getResName();
                // 如果为Bond类型端口，更改资源类型
                if (ObjectTypeEnum.ETH_PORT.getValue() == resType && ResourceUtil.isBondPort(resId)) {
                    perfStatObj.setObjectType(ObjectTypeEnum.BOND_PORT.getValue());
                    resTypeStr = String.valueOf(ObjectTypeEnum.BOND_PORT.getValue());
                }

                // 更新资源资源状态
                if (updateRes) {
                    updateResMap(resTypeStr, perfStatObj.getResId(), resName);
                }

                // 获取当前资源类型的监控指标
                List<Metric> parseMetrics = getSupportMetrics(resTypeStr);
                // An object is skipped when its type has a null metric list or when it has no
                // samples, since formatValue then yields null.
                if (null == parseMetrics) {
                    continue;
                }
                // 格式化数据
                String values = formatValue(perfStatObj, parseMetrics, isReal);
                if (null == values) {
                    continue;
                }

                // initTableInfo
                TableInfo tableInfo = RocksDBDaoUtil.initTableInfo(resTypeStr, TableType.PERFORMANCE.getValue(),
                        PartitionType.RAW_TABLE.getValue(),
                        perfStatObj.getStartTime() / (24 * 60 * 60 * 1000L) * (24 * 60 * 60 * 1000L));

                // 获取或创建列族
                ColumnFamilyHandle columnFamilyHandle = getColumnFamily(tableInfo, parseMetrics);

                // format Key， 资源类型，资源ID， 开始时间共同组成key
                String key = RocksDBDaoUtil.formatDBKey(resTypeStr, resId, perfStatObj.getStartTime());

                try {
                    // 赋值给WriteBatch
                    writeBatch.put(columnFamilyHandle, key.getBytes(StandardCharsets.UTF_8),
                            values.getBytes(StandardCharsets.UTF_8));
                } catch (RocksDBException e) {
                    logger.error(e.getMessage());
                }
            }

            index++;
        }
    }

    /**
     * Refreshes the name unless the type is in REFRESH_FROM_REST_RESTYPE; types in
     * ETH_PORT_OBJECTS are refreshed whatever the first test gave. The type string must parse as
     * an integer.
     */
    private void updateResMap(String resType, String resId, String resName) {
        // 更新资源信息
        if (!MetricConstant.REFRESH_FROM_REST_RESTYPE.contains(Integer.parseInt(resType))) {
            writeDao.refreshPerfResourceInfo(resType, new ResDefinition(resId, resName));
        }

        if (MetricConstant.ETH_PORT_OBJECTS.contains(Integer.parseInt(resType))) {
            // 更新资源信息
            writeDao.refreshPerfResourceInfo(resType, new ResDefinition(resId, resName));
        }
    }

    // 实时、或历史解析数据
    private String formatValue(PerfStatHisObject perfStatObj, List<Metric> parseMetrics, boolean isReal) {
        // Threshold events are raised only for live data, one per metric, while values are picked;
        // a null array joins to null, which the caller treats as no row.
        long[] datas = pickPerfData(perfStatObj, parseMetrics, isReal);
        return StringUtils.join(datas, ',');
    }

    /**
     * Reads only the object's first sample array and matches it to parseMetrics by data type code:
     * -1 when the object lacks the metric, 0 when the metric is marked unsupported (even over a
     * real value), otherwise the value cast to int. Returns null when there are no samples.
     * Example: types [5,7], samples [40,90] and metrics 7 and 9 give [90, -1].
     */
    private long[] pickPerfData(PerfStatHisObject perfStatObj, List<Metric> parseMetrics,
                                boolean thresholdAlarm) {
        long[] rawData = new long[parseMetrics.size()];
        List<long[]> dataList = perfStatObj.getData();
        if (CollectionUtils.isEmpty(dataList)) {
            return null;
        }
        long[] datas = dataList.get(0);
        List<Integer> perfMetrics = perfStatObj.getDataTypes();
        int data;
        for (int i = 0; i < parseMetrics.size(); i++) {
            int index = perfMetrics.indexOf(Integer.valueOf(parseMetrics.get(i).getCode()));
            if (index < 0) {
                data = -1;
            } else {
                data = (int) datas[index];
            }
            if (!parseMetrics.get(i).isSupport()) {
                data = 0;
            }
            rawData[i] = data;

            if (thresholdAlarm) {
                publishThresholdEvent(perfStatObj, data, parseMetrics.get(i));
            }
        }
        return rawData;
    }

    /**
     * The column family is obtained through the write DAO together with the metric metadata for
     * the table.
     */
    private ColumnFamilyHandle getColumnFamily(TableInfo tableInfo, List<Metric> parseMetrics) {
        return writeDao.createColumnFamilyWithMetaData(tableInfo, parseMetrics);
    }

    /**
     * Publishes one ThresholdEvent per value, and only while the threshold warning module is
     * loaded; the payload holds the metric code, object type, id, name, sample time and value, and
     * the event is stamped with the current time.
     */
    @SuppressWarnings("unchecked")
    public void publishThresholdEvent(PerfStatHisObject perfStatObj, int data, Metric metric) {
        if (HotSwapUtils.isModuleLoaded(ModuleName.THRESHOLD_WARNING.getValue())) {
            JSONObject obj = new JSONObject();
            obj.put("metric", metric.getCode());
            obj.put("resType", perfStatObj.getObjectType());
            obj.put("resId", perfStatObj.getResId());
            obj.put("resName", perfStatObj.getResName());
            obj.put("timestamp", perfStatObj.getStartTime());
            obj.put("value", data);
            EventData eventData = new EventData(obj, System.currentTimeMillis());

            AppContext.publishEvent(new ThresholdEvent(eventData));
        }
    }

    /**
     * The success flag from the batch write is not used here.
     */
    private void saveDataToDb(WriteBatch writeBatch) {
        writeDao.batchWriteData(writeBatch);
    }

    /**
     * Same write, returning the DAO's success flag so that saveHisRange can log the outcome.
     */
    private boolean saveDataToDbWithresult(WriteBatch writeBatch) {
        return writeDao.batchWriteData(writeBatch);
    }

}
