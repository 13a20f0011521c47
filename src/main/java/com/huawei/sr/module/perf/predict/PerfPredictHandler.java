/*
 * Collects recent performance history for each resource a subclass names, formats it for an
 * external prediction shell script, runs that script once per indicator series and stores the
 * returned forecast in a RocksDB column family. Subclasses supply only the object type and the
 * resource IDs. predict drives the flow: it calls getDataToPredict, then runs the script for each
 * output and passes a successful stdout to saveDataToDataBase. The connection is set once in the
 * constructor and read by subclasses when listing IDs.
 */
package com.huawei.sr.module.perf.predict;

import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.module.capacity.collect.bean.PredictOutput;
import com.huawei.sr.module.capacity.collect.utils.PredictValueUtils;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.export.utils.FileUtil;
import com.huawei.sr.module.perf.bean.PredictTimeType;
import com.huawei.sr.module.perf.service.PerformanceApiService;
import com.huawei.sr.threadpool.StreamGobbler;
import com.huawei.sr.utils.PerfFileUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.model.MOType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 性能预测处理
 *
 */
abstract class PerfPredictHandler {
    private static final Logger logger = LoggerFactory.getLogger(PerfPredictHandler.class);

    /**
     * connection链接
     */
    public BaseConnection conn;

    private static final String BIN_SH = "/bin/sh";

    private static final String C_STRING = "-c";

    /**
     * 脚本路径
     */
    private static final String EXECUTE_PYSH =
            "sh /OSM/coffer_bin/pms/script/predict/perf_predict/script/perfPredict-arm.sh ";


    /**
     * 构造方法
     * @param conn 连接
     */
    public PerfPredictHandler(BaseConnection conn) {
        this.conn = conn;
    }

    /**
     * 获取资源类型
     * @return 资源类型
     */
    public abstract String getRestype();

    /**
     * 获取resId
     * @return resId
     */
    public abstract List<String> queryResIds();

    /**
     * 获取待预测数据
     * @param mode 周或月
     * @param resType 资源类型
     * @return 待预测数据
     */
    public List<PredictOutput> getDataToPredict(String mode, String resType) {
        List<PredictOutput> predictOutputs = new ArrayList<>();
        List<String> resIds = queryResIds();
        if (CollectionUtils.isEmpty(resIds)) {
            return predictOutputs;
        }
        // 按照周或月进行预测
        long timeSpan = PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ? 14 : 60;
        PerformanceApiService service = AppContext.getBean(PerformanceApiService.class);
        TimeRange tr = new TimeRange(System.currentTimeMillis() - timeSpan * 24 * 60 * 60 * 1000,
                System.currentTimeMillis());
        // Three indicators per query: throughput when resType equals the controller MO type value,
        // otherwise total IOPS, plus average response time and bandwidth.
        Integer[] indicators = new Integer[] {String.valueOf(MOType.CONTROLLER.getValue()).equals(resType)
                ? PerfStatObjectType.DataTypeEnum.THROUGHPUT.getValue()
                : PerfStatObjectType.DataTypeEnum.TOTAL_IOPS.getValue(),
                PerfStatObjectType.DataTypeEnum.AVERAGEIORESPONSETIMEUS.getValue(),
                PerfStatObjectType.DataTypeEnum.BANDWIDTH.getValue()};
        for (String resId : resIds) {
            // Each resource is queried on its own, so an empty or invalid result skips only that
            // ID.
            List<String> temp = new ArrayList<>();
            temp.add(resId);
            List<MonitorPerfData> data =
                    service.queryPerformanceData(resType, temp.toArray(new String[] {}), indicators, tr);
            if (CollectionUtils.isEmpty(data)) {
                logger.warn("predict query perf data failed.");
                continue;
            }
            List<MonitorPerfData> perfData = PerfFileUtils.validatePerfData(data, mode);
            if (perfData == null || perfData.size() == 0) {
                logger.warn("Perf data to predict is wrong.");
                continue;
            }
            for (MonitorPerfData d : perfData) {
                StringBuilder predict = new StringBuilder();
                Long[] timeStamp = d.getTimestamp();
                String indicator = String.valueOf(d.getIndicator());
                double[] indicatorValues = d.getIndicatorValues();
                // Builds "timestamp,value" pairs joined by "----" with no trailing separator, e.g.
                // two points give "t1,v1----t2,v2". The timestamp array must be at least as long
                // as the values array. An empty series gives an empty string.
                for (int i = 0; i <= indicatorValues.length - 1; i++) {
                    predict.append(timeStamp[i])
                            .append(",")
                            .append(PredictValueUtils.getPrediectValue(indicatorValues[i]));
                    if (i != (indicatorValues.length - 1)) {
                        predict.append("----");
                    }
                }
                predictOutputs
                        .add(new PredictOutput(getRestype(), resId, mode, indicator, predict.toString()));
            }
            logger.info("Perf predict restype: {}- resId: {} succecss", getRestype(), resId);
        }
        return predictOutputs;
    }

    /**
     * 预测性能
     * @param mode 周或月
     * @param resType 资源类型
     */
    public void predict(String mode, String resType) {
        logger.info("begin to predict performance, restype is {}", getRestype());
        try {
            List<PredictOutput> predictOutputs = getDataToPredict(mode, resType);
            if (CollectionUtils.isEmpty(predictOutputs)) {
                logger.warn("Performance data to predict is empty.");
                return;
            }
            for (PredictOutput predictOutput : predictOutputs) {
                // 执行性能预测脚本命令
                String[] execCmd = {BIN_SH, C_STRING, EXECUTE_PYSH + quoteArguments(predictOutput.getDataToPredict())};
                // A command rejected by FileUtil.verifyFilePath is skipped without running.
                if (!FileUtil.verifyFilePath(Arrays.toString(execCmd))) {
                    continue;
                }
                Process p = Runtime.getRuntime().exec(execCmd);
                // Stderr and stdout are drained on pool threads while waiting. A process that
                // writes more than the pipe buffer holds would otherwise block, and waitFor would
                // not return.
                Future<String> futureError = RuntimeUtils.getExecutor().submit(
                        new StreamGobbler(p.getErrorStream()));
                Future<String> futureInfo = RuntimeUtils.getExecutor().submit(
                        new StreamGobbler(p.getInputStream()));
                try {
                    p.waitFor();
                }
                catch (InterruptedException e) {
                    p.destroy();
                    throw e;
                }
                String output = futureInfo.get();
                String errorOutput = futureError.get();
                // Only a zero exit code leads to storing; stdout carries the forecast text that
                // saveDataToDataBase parses.
                if (p.exitValue() == 0) {
                    logger.info("begin inject predict data to db {} and mode is {}", output, mode);
                    // 调用rockesdb插入数据
                    saveDataToDataBase(predictOutput, output, mode);
                }
                else {
                    logger.error(
                        "Performance Prediction failed." + "Result is " + p.exitValue() + "And errorOutput is "
                            + errorOutput);
                }
            }
        }
        catch (IOException | InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("Performance Prediction failed." + e.getMessage());
        }
    }

    /**
     * Example: input "a it's" becomes 'a' 'it'\''s'. Each embedded quote closes the quoted run,
     * adds an escaped quote and reopens it. A null input becomes the token "null" through
     * String.valueOf.
     */
    private static String quoteArguments(String data) {
        StringBuilder quoted = new StringBuilder();
        for (String arg : StringUtils.split(String.valueOf(data))) {
            if (quoted.length() > 0) {
                quoted.append(' ');
            }
            quoted.append('\'').append(arg.replace("'", "'\\''")).append('\'');
        }
        return quoted.toString();
    }

    private void saveDataToDataBase(PredictOutput predictOutput, String inputStr, String mode) {
        // Blank output, or output containing the marker 'success': '-1', is discarded.
        if (StringUtils.isBlank(inputStr) || inputStr.contains("'success': '-1'")) {
            logger.warn("predict failed, return...");
            return;
        }
        long lastestTime = System.currentTimeMillis();
        // Requires a "]" after the first "["; when both are missing, both indices are -1 and the
        // check also rejects the text.
        if (inputStr.indexOf("]") <= inputStr.indexOf("[")) {
            logger.error("Performance Prediction output has no value list.");
            return;
        }
        // The text between the first "[" and the first "]" is split on commas, and each piece is
        // stored unchanged as UTF-8, e.g. "[1.2, 3.4]" gives "1.2" and " 3.4".
        String datas = inputStr.substring(inputStr.indexOf("[") + 1, inputStr.indexOf("]"));
        String[] dataArray = datas.split(",");
        try (WriteBatch writeBatch = new WriteBatch()) {
            String restype = predictOutput.getResType();
            String resourceId = predictOutput.getResId();
            String kpi = predictOutput.getKpi();
            IWriteData writeDao = AppContext.getBean(IWriteData.class);
            IBaseQuery iBaseQuery = AppContext.getBean(IBaseQuery.class);
            ColumnFamilyHandle cf = iBaseQuery.getPerfPredictTable(mode);
            for (String value : dataArray) {
                // Each value moves the time one step forward, 15 minutes in week mode and one hour
                // otherwise, and the key time is floored to that step. For example, week mode with
                // now = 1,000,000,000 ms gives 1,000,900,000, floored to 1,000,800,000; the next
                // value gives 1,001,700,000.
                lastestTime += PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ? 60 * 15 * 1000 : 60 * 60 * 1000;
                long period = PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ? 60 * 15 * 1000 : 60 * 60 * 1000;
                long time = lastestTime / period * period;
                // Keys read resType_resId_kpi_time, so a rerun for the same resource and aligned
                // times overwrites the earlier entries in that column family.
                String key = restype + "_" + resourceId + "_" + kpi + "_" + time;
                logger.info("predict key is {} and mode is {}", key, mode);
                try {
                    writeBatch.put(cf, key.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8));
                }
                catch (RocksDBException e) {
                    logger.error("Performance Prediction data save to db failed.." + e.getMessage());
                }
            }
            // All puts are written in one batch after the loop; try-with-resources then closes the
            // native WriteBatch.
            writeDao.batchWriteData(writeBatch);
        }
    }
}
