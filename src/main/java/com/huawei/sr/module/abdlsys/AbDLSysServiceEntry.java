/*
 * Periodically collects performance data for hosts and related resources, writes it as JSON to a
 * file, runs an external shell script on that file and stores the script's JSON output in the
 * config table under a key built from the detection window. moduleInit seeds the stored
 * last-detect time and schedules collectData, and moduleDestroy cancels that schedule through the
 * shared future. Each run of collectData checks the latest merge time and the stored last-detect
 * time, so a given two-hour window is processed once. It then gathers data, calls the script,
 * writes the result, advances the stored time and prunes old detection records.
 */
package com.huawei.sr.module.abdlsys;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.annotation.Module;
import com.huawei.framework.context.ModuleEntry;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.controller.bean.request.dashboard.MonitorPerRequest;
import com.huawei.sr.controller.bean.request.dashboard.MonitorPerformance;
import com.huawei.sr.controller.bean.request.dashboard.MonitorTopNPerformance;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.exception.TopSupportException;
import com.huawei.sr.module.abdlsys.service.AbDLSysService;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.io.imp.data.BaseQuery;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.service.MonitorApiService;
import com.huawei.sr.threadpool.StreamGobbler;
import com.huawei.sr.utils.PerfFileUtils;
import com.huawei.sr.utils.TimeUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * abnormal detection service entry
 *
 */
@Module("abnormal_detection")
public class AbDLSysServiceEntry implements ModuleEntry {
    private static final Logger logger = LoggerFactory.getLogger(AbDLSysServiceEntry.class);

    /**
     * Legacy input path; it is only deleted in moduleInit and nothing here writes to it.
     */
    private static final String AI_INPUT_FILE = "/OSM/coffer_bin/pmsdata/temp/aiInput.json";

    private static final String AI_INPUT_FILE_PATH_NEW = "/OSM/data/omm/pms/data/abnormal/";
    /**
     * The collected JSON is written here and its path is passed as the script's only argument.
     */
    private static final String AI_INPUT_FILE_NEW = "/OSM/data/omm/pms/data/abnormal/aiInput.json";

    /**
     * When this file exists, getResultByAiCompute passes it to the script instead of the freshly
     * collected input.
     */
    private static final String AI_INPUT_FILE_DEMO = "/OSM/coffer_bin/pmsdata/temp/example_all.json";

    private static final String EXECUTE_PYSH =
            "/OSM/coffer_bin/pms/script/predict/abnormal_analysis/script/abnormal_analysis.sh";

    /**
     * Indicator codes requested for every resource type; the top-N host query also sorts by
     * AVERAGEIORESPONSETIMEUS, which is one of them.
     */
    private static final Integer[] INDICATORS = {
            PerfStatObjectType.DataTypeEnum.THROUGHPUT.getValue(),
            PerfStatObjectType.DataTypeEnum.WIRTETHROUGHPUT.getValue(),
            PerfStatObjectType.DataTypeEnum.READTHROUGHPUT.getValue(),
            PerfStatObjectType.DataTypeEnum.BANDWIDTH.getValue(),
            PerfStatObjectType.DataTypeEnum.WRITEBANDWIDTH.getValue(),
            PerfStatObjectType.DataTypeEnum.READBANDWIDTH.getValue(),
            PerfStatObjectType.DataTypeEnum.AVERAGEIORESPONSETIMEUS.getValue(),
            PerfStatObjectType.DataTypeEnum.AVERAGEREADIORESPONSETIMEUS.getValue(),
            PerfStatObjectType.DataTypeEnum.AVERAGEWRITEIORESPONSETIMEUS.getValue()
    };

    @Autowired
    @Qualifier("SR-SchedulePool")
    private ThreadPoolTaskScheduler pool;

    /**
     * Handle of the repeating collectData task, set in moduleInit and cancelled in moduleDestroy,
     * so moduleDestroy requires moduleInit to have run first.
     */
    private ScheduledFuture<?> future;

    @Autowired
    private BaseQuery baseQuery;

    @Autowired
    private IWriteData writeDao;

    @Autowired
    private MonitorApiService monitorApiService;

    @Autowired
    private AbDLSysService abDLSysService;

    /**
     * abnormal detection data collect
     *
     */
    public void collectData() {
        // Keyed by object type value as a string; each value is the list built by
        // formatAiInputData for that type.
        Map<String, List<Map<String, Map<String, BaseDataInfo>>>> result = new HashMap<>(8);

        // query latest merge end time
        long currentTime = baseQuery.queryMergeInfo(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue())
                .getLastMergeTime();
        // A zero merge time means no system data has been merged yet, so there is nothing to
        // analyse this round.
        if (currentTime == 0L) {
            return;
        }
        long lastAbnormalDetectTime = baseQuery.queryLastAbnormalDetectTime();
        long twoHourEndTime = TimeUtils.getRoundTimeBy2Hour(currentTime);
        long twoHourBeginTime = twoHourEndTime - TimeUnit.HOURS.toMillis(2);

        // no detection time recorded yet
        if (lastAbnormalDetectTime == 0L) {
            // First run: seed with the rounded wall-clock time rather than the merge time and skip
            // this round, so detection starts with a later window.
            updateyLastAbnormalDetectTime(TimeUtils.getRoundTimeBy2Hour(System.currentTimeMillis()));
            return;
        }

        // Example: if the stored time is 10:00 and the rounded end is 12:00, the window begins at
        // 10:00 and is skipped as already done; once the rounded end reaches 14:00, the begin of
        // 12:00 is later and the window runs.
        if (twoHourBeginTime <= lastAbnormalDetectTime) {
            return;
        }

        // The input data of top 10 nodes in the past 1 day
        long oneDaybeginTime = currentTime - TimeUnit.DAYS.toMillis(1);
        // Hosts use a 24-hour span ending at the unrounded merge time and only the top 10. The
        // other types use the two-hour window.
        result.put(String.valueOf(PerfStatObjectType.ObjectTypeEnum.HOST.getValue()),
                getTop10PerfData(String.valueOf(PerfStatObjectType.ObjectTypeEnum.HOST.getValue()),
                        oneDaybeginTime, currentTime, INDICATORS));

        // The input data of host related resource in the past 2 hour
        getHostRelatedPerfData(result, twoHourEndTime, twoHourBeginTime);

        // write to file
        String cacheData = JSON.toJSONString(result);

        // Removes the previous input before writing, so the script never sees input from an
        // earlier window.
        mkdirAbnormalAndClr();

        try {
            // A write failure is only logged; the script still runs afterwards.
            FileUtils.writeStringToFile(new File(AI_INPUT_FILE_NEW), cacheData, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        // Null when the process could not be run or was interrupted; writeResultToDb then logs and
        // stores nothing.
        String aiOutput = getResultByAiCompute();

        writeResultToDb(twoHourEndTime, twoHourBeginTime, aiOutput);

        // Advanced to the window's begin even when no result was stored, so a failed window is not
        // retried.
        updateyLastAbnormalDetectTime(twoHourBeginTime);

        deleteOutdatedData();
    }

    private void mkdirAbnormalAndClr() {
        File directory = new File(AI_INPUT_FILE_PATH_NEW);
        if (!directory.exists()) {
            // Because of the short-circuit, chmod750 is only attempted when mkdirs succeeds.
            boolean success = directory.mkdirs() && PerfFileUtils.chmod750(directory);
            if (!success) {
                logger.error("create abnormal dir failed");
            }
        }
        if (new File(AI_INPUT_FILE_NEW).exists()) {
            FileUtils.deleteQuietly(new File(AI_INPUT_FILE_NEW));
        }
    }

    /**
     * Adds five resource types to the shared result map, each queried over the same two-hour
     * window with all INDICATORS.
     */
    private void getHostRelatedPerfData(Map<String, List<Map<String, Map<String, BaseDataInfo>>>> result,
            long twoHourEndTime, long twoHourBeginTime) {
        result.put(String.valueOf(PerfStatObjectType.ObjectTypeEnum.CONTROLLER.getValue()),
                getAiInputPerfData(String.valueOf(PerfStatObjectType.ObjectTypeEnum.CONTROLLER.getValue()),
                        twoHourBeginTime, twoHourEndTime, INDICATORS));

        result.put(String.valueOf(PerfStatObjectType.ObjectTypeEnum.FC_PORT.getValue()),
                getAiInputPerfData(String.valueOf(PerfStatObjectType.ObjectTypeEnum.FC_PORT.getValue()),
                        twoHourBeginTime, twoHourEndTime, INDICATORS));

        result.put(String.valueOf(PerfStatObjectType.ObjectTypeEnum.SAS_PORT.getValue()),
                getAiInputPerfData(String.valueOf(PerfStatObjectType.ObjectTypeEnum.SAS_PORT.getValue()),
                        twoHourBeginTime, twoHourEndTime, INDICATORS));

        result.put(String.valueOf(PerfStatObjectType.ObjectTypeEnum.ETH_PORT.getValue()),
                getAiInputPerfData(String.valueOf(PerfStatObjectType.ObjectTypeEnum.ETH_PORT.getValue()),
                        twoHourBeginTime, twoHourEndTime, INDICATORS));

        result.put(String.valueOf(PerfStatObjectType.ObjectTypeEnum.STORAGEPOOL.getValue()),
                getAiInputPerfData(String.valueOf(PerfStatObjectType.ObjectTypeEnum.STORAGEPOOL.getValue()),
                        twoHourBeginTime, twoHourEndTime, INDICATORS));
    }

    private void writeResultToDb(long twoHourEndTime, long twoHourBeginTime, String aiOutput) {
        ColumnFamilyHandle cf = baseQuery.getConfigTable();

        // add the collect time into the result before dump to db
        JSONObject abnormalJson = JSONObject.parseObject(aiOutput);
        if (abnormalJson == null) {
            logger.error("abnormal detection output is empty");
            return;
        }
        abnormalJson.put("startTime", twoHourBeginTime);
        abnormalJson.put("endTime", twoHourEndTime);

        // The key combines the host type with the window bounds, so a rerun of the same window
        // overwrites the earlier record. The key bytes use the platform charset and the value uses
        // UTF-8.
        writeDao.writeData(cf, RocksDBDaoUtil.getAbnormalDetectKey(PerfStatObjectType.ObjectTypeEnum.HOST.getValue(),
                twoHourBeginTime, twoHourEndTime).getBytes(), abnormalJson.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private String getResultByAiCompute() {
        // The command is a single string, which Runtime.exec splits on whitespace. The constant
        // paths contain no spaces, so they stay intact as arguments.
        String execCmd = EXECUTE_PYSH + " " + AI_INPUT_FILE_NEW;
        if (new File(AI_INPUT_FILE_DEMO).exists()) {
            execCmd = EXECUTE_PYSH + " " + AI_INPUT_FILE_DEMO;
        }
        Process aiProcess = null;
        String aiOutput = null;
        try {
            aiProcess = Runtime.getRuntime().exec(execCmd);
            // Both output streams are drained on executor threads while waitFor blocks, so the
            // child cannot stall on a full pipe.
            Future<String> futureError = RuntimeUtils.getExecutor()
                    .submit(new StreamGobbler(aiProcess.getErrorStream()));
            Future<String> futureInfo = RuntimeUtils.getExecutor()
                    .submit(new StreamGobbler(aiProcess.getInputStream()));
            aiProcess.waitFor();
            // Standard output is the result; standard error is only used in the failure log.
            aiOutput = futureInfo.get();
            String errorOutput = futureError.get();
            // A non-zero exit is only logged, and whatever reached standard output is still
            // returned.
            if (aiProcess.exitValue() != 0) {
                logger.error("performance Exception check failed."
                        + "Result is " + aiProcess.exitValue() + "And errorOutput is " + errorOutput);
            }
        } catch (IOException | InterruptedException | ExecutionException e) {
            logger.error(e.getMessage());
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag, for example when moduleDestroy cancels the task
                // while the script is still running.
                Thread.currentThread().interrupt();
            }
            if (aiProcess != null) {
                // Kills the child on any failure; aiOutput stays null unless the output had
                // already been read.
                aiProcess.destroy();
            }
        }

        return aiOutput;
    }

    private void deleteOutdatedData() {
        // Which host records count as outdated is decided inside writeDao.
        writeDao.deleteOutdatedAbnormalDetectData(
                String.valueOf(PerfStatObjectType.ObjectTypeEnum.HOST.getValue()));
    }

    private List<Map<String, Map<String, BaseDataInfo>>> getAiInputPerfData(String resType, long beginTime,
             long endTime, Integer[] indicators) {
        // Requests "avg" values for every known resource of the given type over the given span.
        List<ResDefinition> resList = baseQuery.queryResourceDefByResType(resType);
        String[] ids = resList.stream().map(ResDefinition::getResId).collect(Collectors.toList())
                .toArray(new String[0]);

        MonitorPerRequest monitorPerRequest = new MonitorPerRequest(resType, indicators, ids);
        MonitorPerformance perfRequest;
        perfRequest = new MonitorPerformance(Arrays.asList(monitorPerRequest), beginTime, endTime, "avg");

        List<MonitorPerfData> perfDatas = monitorApiService.queryPerformanceData(perfRequest);

        return formatAiInputData(perfDatas);
    }

    private List<Map<String, Map<String, BaseDataInfo>>> getTop10PerfData(String resType, long beginTime, long endTime,
            Integer[] indicators) {
        List<ResDefinition> resList = baseQuery.queryResourceDefByResType(resType);
        String[] ids = resList.stream().map(ResDefinition::getResId).collect(Collectors.toList())
                .toArray(new String[0]);

        // Asks for the 10 hosts that rank highest by average IO response time and returns all
        // INDICATORS for them.
        MonitorTopNPerformance monitorPerRequest = new MonitorTopNPerformance();
        monitorPerRequest.setBeginTime(beginTime);
        monitorPerRequest.setEndTime(endTime);
        monitorPerRequest.setComputeMode("avg");
        monitorPerRequest.setObjectType(resType);

        monitorPerRequest.setSortType("top");
        monitorPerRequest.setLimit(10);

        monitorPerRequest.setIndicators(indicators);
        monitorPerRequest.setSortIndicator(PerfStatObjectType.DataTypeEnum.AVERAGEIORESPONSETIMEUS.getValue());

        List<MonitorPerfData> perfDatas = null;
        try {
            perfDatas = monitorApiService.queryTopNPerformanceData(monitorPerRequest);
        } catch (TopSupportException e) {
            logger.error(e.getMessage());
        }

        return formatAiInputData(perfDatas);
    }

    /**
     * format ai input data
     *
     * @param perfDatas performance data
     * @return List of Map
     */
    public List<Map<String, Map<String, BaseDataInfo>>> formatAiInputData(List<MonitorPerfData> perfDatas) {
        List<Map<String,  Map<String, BaseDataInfo>>> aiInputDataInfos = new ArrayList<>();
        // Null or empty input yields an empty, mutable list.
        if (CollectionUtils.isEmpty(perfDatas)) {
            return aiInputDataInfos;
        }
        Map<Integer, List<MonitorPerfData>> metricGroupData = new HashMap<>();
        perfDatas.forEach(perfData -> {
            List<MonitorPerfData> groupPerfDatas = metricGroupData.computeIfAbsent(perfData.getIndicator(),
                    param -> new ArrayList<>());
            groupPerfDatas.add(perfData);
        });
        metricGroupData.forEach((metric, groupPerfDatas) -> {
            Map<String, Map<String, BaseDataInfo>> datas = new HashMap<>();
            groupPerfDatas.forEach(groupPerfData -> {
                BaseDataInfo dataInfo =
                        new BaseDataInfo(groupPerfData.getIndicatorValues(), groupPerfData.getTimestamp());
                Map<String, BaseDataInfo> resIdperfData = datas.computeIfAbsent(String.valueOf(metric),
                        param -> new HashMap<>());
                resIdperfData.put(groupPerfData.getId(), dataInfo);
            });
            aiInputDataInfos.add(datas);
        });
        return aiInputDataInfos;
    }

    private void updateyLastAbnormalDetectTime(long time) {
        // Stored as a decimal string under a fixed key in the config table.
        writeDao.writeData(baseQuery.getConfigTable(), "last_abnormal_detect_time".getBytes(),
                String.valueOf(time).getBytes());
    }

    @Override
    public void moduleInit() {
        abDLSysService.processSwitch();
        abDLSysService.initConfigData();
        long lastAbnormalDetectTime = baseQuery.queryLastAbnormalDetectTime();
        // Reseeds when no time is stored or the stored time lies in the future, for example after
        // the clock was set back; otherwise every window would be skipped until the clock caught
        // up.
        if (lastAbnormalDetectTime == 0L || lastAbnormalDetectTime > System.currentTimeMillis()) {
            updateyLastAbnormalDetectTime(TimeUtils.getRoundTimeBy2Hour(System.currentTimeMillis()));
        }
        if (AppContext.isLocalDebug()) {
            // The task starts immediately and repeats every 60 seconds in local debug, otherwise
            // every 15 minutes. The two-hour gate in collectData keeps most runs from doing work.
            future = pool.scheduleAtFixedRate(this::collectData, 60000);
        } else {
            future = pool.scheduleAtFixedRate(this::collectData, TimeUnit.MINUTES.toMillis(15));
        }

        if (new File(AI_INPUT_FILE).exists()) {
            // Clears the input file at the legacy path, which the current flow no longer uses.
            FileUtils.deleteQuietly(new File(AI_INPUT_FILE));
        }
    }

    @Override
    public void moduleDestroy() {
        // Passing true interrupts a run in progress, which reaches waitFor in getResultByAiCompute
        // and destroys the child process.
        future.cancel(true);
    }
}
