/*
 * Spring component, active only under the dev and remote profiles, that writes test performance
 * values and runs performance prediction. putPerfValue writes one three-metric row into both a
 * week and a month performance table. predict drives the prediction path: getDataToPredict reads
 * 14 or 60 days of history through queryPerformanceData and getDataByRes and turns each series
 * into a timestamp/value string. Each string is passed to an external shell script, and
 * saveDataToDataBase parses the script's bracketed output into future points in the prediction
 * column family.
 */
package com.huawei.sr.module.perf.grafana;

import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.module.capacity.collect.bean.PredictOutput;
import com.huawei.sr.module.collect.bean.AbstractCollectInfo;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.module.perf.bean.PredictTimeType;
import com.huawei.sr.threadpool.StreamGobbler;
import com.huawei.sr.utils.PerfFileUtils;
import com.huawei.sr.utils.TimeUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.model.MOType;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Record;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({"dev", "remote"})
public class PerfPredictTestService {
    private static final Logger logger = LoggerFactory.getLogger(PerfPredictTestService.class);

    /**
     * 存储连接
     */
    public BaseConnection conn;

    // The script runs through /bin/sh -c, so the whole invocation, including its data argument, is
    // one shell string.
    private static final String BIN_SH = "/bin/sh";

    private static final String C_STRING = "-c";

    private static final String EXECUTE_PYSH = "sh "
            + "/OSM/coffer_bin/pms/script/predict/perf_predict/script/perfPredict-arm.sh ";

    public PerfPredictTestService(BaseConnection conn) {
        this.conn = conn;
    }


    /**
     * 将数据写入数据库
     * @param restype 资源类型
     * @param resId 资源id
     * @param time 采集时间
     * @param totalIOPS 总IO数
     * @param avgIOResTime 平均响应时间
     * @param bandwidth 带宽
     * @param type 类型
     */
    public void putPerfValue(String restype, String resId, long time, double totalIOPS, double avgIOResTime,
            double bandwidth, String type) {
        // 指定插入metadata
        List<Double> metricDatas = new ArrayList<>();
        metricDatas.add(totalIOPS);
        metricDatas.add(avgIOResTime);
        metricDatas.add(bandwidth);
        AbstractCollectInfo data = new AbstractCollectInfo(resId, metricDatas);
        List<Metric> metrics = new ArrayList<>();
        // Resource type "201" stores TOTAL_IOPS as its first metric and any other type stores
        // THROUGHPUT. getDataToPredict picks its first indicator through a separate check against
        // MOType.CONTROLLER.
        metrics.add(new Metric("201".equals(restype) ? (PerfStatObjectType.DataTypeEnum.TOTAL_IOPS.getValue() + "")
                : (PerfStatObjectType.DataTypeEnum.THROUGHPUT.getValue() + "")));
        metrics.add(new Metric(PerfStatObjectType.DataTypeEnum.AVERAGEIORESPONSETIMEUS.getValue() + ""));
        metrics.add(new Metric(PerfStatObjectType.DataTypeEnum.BANDWIDTH.getValue() + ""));

        IWriteData writeDao = AppContext.getBean(IWriteData.class);

        // 先创建一周表和一个月表
        TableInfo weekTableInfo = RocksDBDaoUtil.initTableInfo(restype, TableType.PERFORMANCE.getValue(),
                PartitionType.WEEK_TABLE.getValue(), TimeUtils.getLastWeekByTarget(time));
        // The week table is chosen with getLastWeekByTarget and the month table with
        // getLastMonthByTarget of the same time; both column families get the same metric
        // metadata.
        TableInfo monthTableInfo = RocksDBDaoUtil.initTableInfo(restype, TableType.PERFORMANCE.getValue(),
                PartitionType.MONTH_TABLE.getValue(), TimeUtils.getLastMonthByTarget(time));
        ColumnFamilyHandle weekColumnFamilyHandle = writeDao.createColumnFamilyWithMetaData(weekTableInfo, metrics);
        ColumnFamilyHandle monthColumnFamilyHandle = writeDao.createColumnFamilyWithMetaData(monthTableInfo, metrics);

        String values = formatValue(data);
        // The same key and value are written to both tables.
        String key = RocksDBDaoUtil.formatDBKey(restype + "", data.getId() + "", time);

        try (WriteBatch writeBatch = new WriteBatch()) {
            writeBatch.put(weekColumnFamilyHandle, key.getBytes(StandardCharsets.UTF_8),
                    values.getBytes(StandardCharsets.UTF_8));
            writeBatch.put(monthColumnFamilyHandle, key.getBytes(StandardCharsets.UTF_8),
                    values.getBytes(StandardCharsets.UTF_8));
            // Both puts go out in one batch write; if a put throws, the exception is logged and
            // this batch is never written.
            writeDao.batchWriteData(writeBatch);
        } catch (RocksDBException e) {
            logger.error(e.getMessage());
        }
    }

    // Same comma join as the collector: values in list order, e.g. [5.0, 1.2, 30.0] gives
    // "5.0,1.2,30.0".
    private String formatValue(AbstractCollectInfo data) {
        boolean isAppendComma = false;
        StringBuilder datastr = new StringBuilder();

        for (Double metric : data.getDatas()) {
            if (!isAppendComma) {
                datastr.append(metric);
                isAppendComma = true;
            } else {
                datastr.append(',').append(metric);
            }
        }
        return datastr.toString();
    }

    /**
     * 查询控制器ID列表
     */
    public List<String> queryResIds() {
        List<String> resIds = new ArrayList<>();
        // Fetches controller records in one batch query and returns each record's ID parameter as
        // a string, in record order.
        List<Record> records = conn.pmGetBacthNextNew(PerfStatObjectType.ObjectTypeEnum.CONTROLLER.getValue(),
                new ArrayList<>(), 32);
        for (Record record : records) {
            String id = record.getParamStrValue(TLV.Controller.ID.getParamIndex());
            resIds.add(id);
        }
        return resIds;
    }



    /**
     * 查询存储性能数据--预测使用
     *
     * @param resType 资源类型
     * @param resIds 资源id列表
     * @param indicators 指标列表
     * @param timeRange 时间范围
     * @return 性能数据
     */
    public List<MonitorPerfData> queryPerformanceData(String resType, String[] resIds, Integer[] indicators, TimeRange timeRange) {
        // 返回结果
        List<MonitorPerfData> result = new ArrayList<>();
        // 查询方法调用
        IQueryData queryDao = AppContext.getBean(IQueryData.class);
        // The tables covering the time range are looked up once and reused for every resource id.
        List<TableInfo> tableInfos = queryDao.findPerfTableInfoByTimeRange(resType, timeRange);
        // 指标格式转化
        List<String> metricList = Arrays.stream(indicators).map(String::valueOf).collect(Collectors.toList());
        for (String resId : resIds) {
            Map<String, List<Point>> resultMap = queryDao.queryMultiDataByTimeRange(tableInfos, resType, resId, metricList,
                    timeRange);
            getDataByRes(resultMap, resType, indicators, result, resId);
        }
        return result;
    }

    // Appends to the caller's result list instead of returning one: one MonitorPerfData per
    // indicator that has points, in indicator order.
    public void getDataByRes(Map<String, List<Point>> resultMap, String resType, Integer[] indicators, List<MonitorPerfData> result, String resId) {
        for (Integer metric : indicators) {
            List<Point> points = resultMap.get(String.valueOf(metric));
            // Indicators with no points are skipped, so the result can hold fewer entries than
            // there are indicators.
            if (CollectionUtils.isEmpty(points)) {
                continue;
            }
            Long[] timeStamp = new Long[points.size()];
            double[] values = new double[points.size()];
            int i = 0;
            for (Point point : points) {
                try {
                    // A value that does not parse as a double is logged and stored as 0.0, which
                    // keeps timestamps and values aligned by index.
                    values[i] = Double.valueOf(point.getValue());
                } catch (NumberFormatException e) {
                    logger.error(e.getMessage());
                    values[i] = 0.0;
                }
                timeStamp[i++] = point.getTime();
            }
            // 根据资源的指标，进行组装
            MonitorPerfData data = new MonitorPerfData();
            data.setObjectType(resType);
            data.setIndicator(metric);
            data.setId(resId);
            // The resource definition is looked up once per indicator; if none exists, the name
            // stays unset.
            IQueryData queryDao = AppContext.getBean(IQueryData.class);
            ResDefinition resDefinition = queryDao.queryResourceDefByResId(resType, resId);
            if (null != resDefinition) {
                data.setName(resDefinition.getResName());
            }
            data.setTimestamp(timeStamp);
            data.setIndicatorValues(values);

            result.add(data);
        }
    }

    /**
     * 获取某个类型资源的历史性能数据，组装为预测输入
     * @param mode 模式
     * @param resType 资源类型
     */
    public List<PredictOutput> getDataToPredict(String mode, String resType) {
        List<PredictOutput> predictOutputs = new ArrayList<>();

        // 1. 获取资源ID
        List<String> resIds = new ArrayList<>();
        // Type "201" uses the single id "0" and type "207" queries the controller ids. Any other
        // type leaves the list empty, so an empty result is returned.
        if (resType.equalsIgnoreCase("201")) {
            resIds.add("0");
        } else if (resType.equalsIgnoreCase("207")) {
            resIds = queryResIds();
        }

        if (CollectionUtils.isEmpty(resIds)) {
            return predictOutputs;
        }
        // 2. 根据周或月构造时间戳
        long timeSpan = PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ? 14 : 60;
        TimeRange tr = new TimeRange(System.currentTimeMillis() - timeSpan * 24 * 3600 * 1000,
                System.currentTimeMillis());
        // 3. 获取性能数据
        Integer[] indicators = new Integer[]{
                String.valueOf(MOType.CONTROLLER.getValue()).equals(resType) ? PerfStatObjectType.DataTypeEnum.THROUGHPUT.getValue()
                        : PerfStatObjectType.DataTypeEnum.TOTAL_IOPS.getValue(),
                PerfStatObjectType.DataTypeEnum.AVERAGEIORESPONSETIMEUS.getValue(),
                PerfStatObjectType.DataTypeEnum.BANDWIDTH.getValue()};

        for (String resId : resIds) {
            List<String> temp = new ArrayList<>();
            temp.add(resId);
            // Each resource is queried on its own so that its data can be tagged with its own id
            // in the PredictOutput.
            List<MonitorPerfData> data = queryPerformanceData(resType, temp.toArray(new String[temp.size()]), indicators,
                    tr);
            if (CollectionUtils.isEmpty(data)) {
                logger.warn("predict query perf data failed.");
                continue;
            }

            // 验证性能指标格式
            List<MonitorPerfData> perfData = PerfFileUtils.validatePerfData(data, mode);
            // A resource whose data fails validation is skipped, and the other resources still
            // proceed.
            if (perfData == null) {
                logger.warn("Perf data to predict is wrong.");
                continue;
            }

            for (MonitorPerfData d : perfData) {
                StringBuilder predict = new StringBuilder();
                Long[] timeStamp = d.getTimestamp();
                String indicator = String.valueOf(d.getIndicator());
                double[] indicatorValues = d.getIndicatorValues();
                // Builds "time,value" pairs paired by index and joined by "----", e.g. timestamps
                // [1000, 2000] and values [1.5, 2.0] give "1000,1.5----2000,2.0"; an empty series
                // gives an empty string.
                for (int i = 0; i <= indicatorValues.length - 1; i++) {
                    predict.append(timeStamp[i] + "," + indicatorValues[i]);
                    if (i != indicatorValues.length - 1) {
                        // 添加分隔符
                        predict.append("----");
                    }
                }
                predictOutputs.add(new PredictOutput(resType, resId, mode, indicator, predict.toString()));
            }
            logger.info("Perf predict restype: {}- resId: {} succecss", resType, resId);
        }
        return predictOutputs;
    }

    // Stores the script's predicted values; blank output, or output containing the "'success':
    // '-1'" marker, is ignored.
    private void saveDataToDataBase(PredictOutput predictOutput, String inputStr, String mode) {
        if (StringUtils.isBlank(inputStr) || inputStr.contains("'success': '-1'")) {
            return;
        }
        long lastestTime = System.currentTimeMillis();
        // Only the text between the first "[" and the first "]" is used; it is split on commas,
        // and each piece is stored unchanged as one predicted value.
        String datas = inputStr.substring(inputStr.indexOf("[") + 1, inputStr.indexOf("]"));
        String[] dataArray = datas.split(",");

        try (WriteBatch writeBatch = new WriteBatch()) {
            String restype = predictOutput.getResType();
            String resourceId = predictOutput.getResId();
            String kpi = predictOutput.getKpi();
            IWriteData writeDao = AppContext.getBean(IWriteData.class);
            // 获取列簇
            IBaseQuery iBaseQuery = AppContext.getBean(IBaseQuery.class);
            ColumnFamilyHandle cf = iBaseQuery.getPerfPredictTable(mode);
            for (String value : dataArray) {
                // Each value is placed one period after the previous one, starting one period
                // after now: 15 minutes in week mode and 60 otherwise, floored to the period
                // boundary. At 10:07:30 in week mode, the first value goes to 10:15 and the next
                // to 10:30.
                lastestTime += PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ? 1000 * 60 * 15 : 1000 * 60 * 60;
                long period = PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ? 1000 * 60 * 15 : 1000 * 60 * 60;
                long time = lastestTime / period * period;
                // Key format is restype_resId_kpi_time, so a later prediction for the same key and
                // column family replaces the earlier value.
                String key = restype + "_" + resourceId + "_" + kpi + "_" + time;
                try {
                    writeBatch.put(cf, key.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8));
                } catch (RocksDBException e) {
                    logger.error("Performance Prediction data save to db failed.." + e.getMessage());
                }
            }
            writeDao.batchWriteData(writeBatch);
        }
    }

    // Runs the prediction script once per PredictOutput, one after another, and stores each
    // successful result.
    public void predict(String mode, String resType) {
        logger.info("begin to predict performance, restype is {}", resType);
        Process p = null;
        try {
            // 获取待预测数据
            List<PredictOutput> predictOutputs = getDataToPredict(mode, resType);
            if (CollectionUtils.isEmpty(predictOutputs)) {
                logger.warn("Performance data to predict is empty.");
                return;
            }
            for (PredictOutput predictOutput : predictOutputs) {
                String[] execCmd = new String[] {BIN_SH, C_STRING, EXECUTE_PYSH + predictOutput.getDataToPredict()};
                // The series string is appended directly to the shell command line.
                p = Runtime.getRuntime().exec(execCmd); // 获取进程，通过命令的方式来进行预测
                // Closing stdin gives the script end of input at once.
                p.getOutputStream().close();
                // Stderr and stdout are drained on executor threads while waitFor blocks, so a
                // script that writes a lot of output cannot stall on a full pipe.
                Future<String> futureError = RuntimeUtils.getExecutor()
                        .submit(new StreamGobbler(p.getErrorStream()));
                Future<String> futureInfo = RuntimeUtils.getExecutor()
                        .submit(new StreamGobbler(p.getInputStream()));
                p.waitFor();
                String output;
                String errorOutput;
                output = futureInfo.get();
                errorOutput = futureError.get();
                // Only exit code 0 leads to parsing and storing the output; otherwise the exit
                // code and stderr text are logged.
                if (p.exitValue() == 0) {
                    saveDataToDataBase(predictOutput, output, mode);
                } else {
                    logger.error("Performance Prediction failed." + "Result is " + p.exitValue() +
                            "And errorOutput is " + errorOutput);
                }
                p.destroy();
            }
        } catch (IOException | InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("Performance Prediction failed." + e.getMessage());
        } finally {
            // Destroys the last started process when the loop ended early; after a normal loop,
            // that process was already destroyed inside it.
            if (p != null) {
                p.destroy();
            }
        }
    }

}
