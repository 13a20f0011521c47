/*
 * Runs capacity prediction for one resource type by reading stored capacity history, passing it to
 * an external shell script and storing the script's forecast. predict calls getDataToPredict,
 * which fetches the total, used and utilization series for each id from queryResIds over a range
 * ending now. validateCapData checks and trims those series, and one text argument is built per
 * id. Each argument goes to one script run. On a zero exit, saveDataToDataBase parses stdout into
 * one value per future day and stores it in the prediction column family.
 */
package com.huawei.sr.module.capacity.collect;

import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.module.capacity.collect.bean.CapDataToPredict;
import com.huawei.sr.module.capacity.collect.bean.PredictOutput;
import com.huawei.sr.module.capacity.collect.utils.PredictValueUtils;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.export.utils.FileUtil;
import com.huawei.sr.service.CapacityApiService;
import com.huawei.sr.threadpool.StreamGobbler;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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

public abstract class CapPredictHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapPredictHandler.class);

    public BaseConnection conn;

    private static final String BIN_SH = "/bin/sh";

    private static final String C_STRING = "-c";

    /**
     * The trailing space separates the script path from the data argument that predict appends.
     */
    private static final String EXECUTE_PYSH = "/OSM/coffer_bin/pms/script/capacityPredict.sh ";

    public CapPredictHandler(BaseConnection conn) {
        this.conn = conn;
    }

    public abstract String getRestype();

    public abstract List<String> queryResIds();

    public List<PredictOutput> getDataToPredict() {
        List<PredictOutput> predictOutputs = new ArrayList<>();
        List<String> resIds = queryResIds();
        // With no ids nothing is queried, and predict logs the empty result and stops.
        if (CollectionUtils.isEmpty(resIds)) {
            return predictOutputs;
        }
        CapacityApiService service = AppContext.getBean(CapacityApiService.class);
        TimeRange tr = new TimeRange(System.currentTimeMillis() - 31536000000L,
                System.currentTimeMillis());
        // Series order matters: validateCapData reads index 0 as total and index 1 as used, and
        // the utilization series is only counted.
        Integer[] indicators = {PerfStatObjectType.DataTypeEnum.CAPACITY_TOTAL.getValue(),
                PerfStatObjectType.DataTypeEnum.CAPACITY_USED.getValue(),
                PerfStatObjectType.DataTypeEnum.CAPACITY_UTILIZATION.getValue()};
        for (String resId : resIds) {
            List<String> temp = new ArrayList<>();
            temp.add(resId);
            // One query per id, so a failed id is skipped without affecting the others.
            List<MonitorPerfData> data = service.queryCapacityData(getRestype(),
                temp.toArray(new String[temp.size()]), indicators, tr);
            if (CollectionUtils.isEmpty(data) || data.size() != indicators.length) {
                LOGGER.warn("Cap predict query cap data failed.");
                continue;
            }
            CapDataToPredict capDataToPredict = validateCapData(data);
            if (capDataToPredict == null) {
                LOGGER.warn("Cap data to predict is wrong.");
                continue;
            }
            StringBuilder dataToPredict = new StringBuilder();
            Long[] timeStamp = capDataToPredict.getTimeStamp();
            double[] totalCap = capDataToPredict.getTotalCap();
            double[] usedCap = capDataToPredict.getUsedCap();
            for (int i = 0; i <= totalCap.length - 1; i++) {
                // Free capacity never goes below 0. Total 100 with used 30 gives 70, and used 120
                // gives 0.
                double freeCap = totalCap[i] > usedCap[i] ? totalCap[i] - usedCap[i] : 0d;
                // Each entry is time,total,used,free, the three values formatted by
                // PredictValueUtils. Entries are joined by "----" with none after the last.
                dataToPredict.append(this.getFormatTime(timeStamp[i]))
                        .append(",")
                        .append(PredictValueUtils.getPrediectValue(totalCap[i]))
                        .append(",")
                        .append(PredictValueUtils.getPrediectValue(usedCap[i]))
                        .append(",")
                        .append(PredictValueUtils.getPrediectValue(freeCap));
                if (i != totalCap.length - 1) {
                    dataToPredict.append("----");
                }
            }
            predictOutputs.add(new PredictOutput(getRestype(), resId, dataToPredict.toString()));
            LOGGER.info("Cap predict restype: {}- resId: {} succecss", getRestype(), resId);
        }

        return predictOutputs;
    }

    public CapDataToPredict validateCapData(List<MonitorPerfData> data) {
        CapDataToPredict capDataToPredict = null;
        // Timestamps come only from the total series. The used series is checked for the same
        // count, but its own times are not compared.
        MonitorPerfData totalCapData = data.get(0);
        MonitorPerfData usedCapData = data.get(1);
        double[] totalCap = totalCapData.getIndicatorValues();
        double[] usedCap = usedCapData.getIndicatorValues();
        Long[] timeStamp = totalCapData.getTimestamp();
        // 若时间戳个数不相同，则不对数据进行预测
        if (totalCapData.getTimestamp().length != usedCapData.getTimestamp().length) {
            LOGGER.warn("CapacityPredict: totalData and usedData not match");
            return capDataToPredict;
        }
        // 数据少于7天时不进行预测
        if (totalCap.length < 7) {
            LOGGER.warn("Capacity predict data size is {} , less than 7 days.", totalCap.length);
            return capDataToPredict;
        }
        // 数据超过365个时，只保留最近的365个数据
        if (totalCap.length > 365) {
            LOGGER.warn("Capacity predict data size is {}, more than 365 days.", totalCap.length);
            double[] newTotalCap = Arrays.copyOfRange(totalCap, totalCap.length - 365, totalCap.length);
            double[] newUsedCap = Arrays.copyOfRange(usedCap, usedCap.length - 365, totalCap.length);
            Long[] newTimeStamp =
                    Arrays.copyOfRange(timeStamp, timeStamp.length - 365, timeStamp.length);
            capDataToPredict = new CapDataToPredict(newTotalCap, newUsedCap, newTimeStamp);
            return capDataToPredict;
        }
        capDataToPredict = new CapDataToPredict(totalCap, usedCap, timeStamp);
        return capDataToPredict;
    }

    public void predict() {
        LOGGER.info("begin to predict capacity, restype is {}", getRestype());
        try {
            List<PredictOutput> predictOutputs = getDataToPredict();
            if (CollectionUtils.isEmpty(predictOutputs)) {
                LOGGER.warn("Capacity data to predict is empty.");
                return;
            }
            for (PredictOutput predictOutput : predictOutputs) {
                // The whole data string is appended to the script path and the line runs through
                // sh -c, so the shell splits and interprets it.
                String[] execCmd =
                        new String[] {BIN_SH, C_STRING, EXECUTE_PYSH + predictOutput.getCapDataToPredict()};

                // The data string is checked with FileUtil.verifyFilePath before execution. A
                // string that fails is skipped and the loop moves to the next id.
                if (!FileUtil.verifyFilePath(predictOutput.getCapDataToPredict())) {
                    LOGGER.error("predict data contain error char");
                    continue;
                }

                Process p = Runtime.getRuntime().exec(execCmd);
                // Both output streams are drained on pool threads while waiting, since a child
                // process can block once an unread pipe fills.
                Future<String> futureError =
                       RuntimeUtils.getExecutor().submit(new StreamGobbler(p.getErrorStream()));
                Future<String> futureInfo =
                        RuntimeUtils.getExecutor().submit(new StreamGobbler(p.getInputStream()));
                try {
                    // On interrupt the child is destroyed and the exception leaves the loop. The
                    // outer catch restores the thread's interrupt flag, and the remaining outputs
                    // are skipped.
                    p.waitFor();
                } catch (InterruptedException e) {
                    p.destroy();
                    throw e;
                }
                String output = futureInfo.get();
                String errorOutput = futureError.get();
                // Only a zero exit code leads to storage. Otherwise stderr is logged and the next
                // output is processed.
                if (p.exitValue() == 0) {
                    saveDataToDataBase(predictOutput, output);
                } else {
                    LOGGER.error("Capacity Prediction failed." + "Result is " + p.exitValue() + "And errorOutput is "
                            + errorOutput);
                }
            }
        } catch (IOException | InterruptedException | ExecutionException e) {
            // Any IO, interrupt or task failure ends prediction for all remaining ids of this
            // resource type.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.error("Capacity Prediction failed." + e.getMessage());
        }
    }

    public String getFormatTime(long time) {
        Date date = new Date(time);
        // Uses the JVM default time zone and a new formatter on every call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        String dateStr = format.format(date);
        return dateStr;
    }

    private void saveDataToDataBase(PredictOutput predictOutput, String inputStr) {
        // Output that is blank or contains the failure marker text stores nothing.
        if (StringUtils.isBlank(inputStr) || inputStr.contains("'isSuccess': '-1")) {
            return;
        }
        // Rejects output in which the first ']' is missing or comes before the first '['. A
        // missing ']' gives -1, which is never greater than the '[' index.
        if (inputStr.indexOf("]") <= inputStr.indexOf("[")) {
            LOGGER.error("Capacity Prediction output has no value list.");
            return;
        }
        // Only the first bracketed list is used. For example "[5.0,6.0]" yields "5.0" and "6.0",
        // and any space after a comma stays in the stored value.
        String datas = inputStr.substring(inputStr.indexOf("[") + 1, inputStr.indexOf("]"));
        String[] dataArray = datas.split(",");
        try (WriteBatch writeBatch = new WriteBatch()) {
            String restype = predictOutput.getResType();
            String resourceId = predictOutput.getResId();
            IWriteData writeDao = AppContext.getBean(IWriteData.class);
            IBaseQuery iBaseQuery = AppContext.getBean(IBaseQuery.class);
            ColumnFamilyHandle cf = iBaseQuery.getCapPredictTable();
            // The day offset starts at 1, so the first value belongs to midnight tomorrow and the
            // second to midnight the day after, in local time.
            int i = 1;
            for (String value : dataArray) {
                Calendar calendar = Calendar.getInstance();
                // Calendar is lenient by default, so a day of year past the end of the year rolls
                // into the next year.
                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + i);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                Date date = calendar.getTime();
                // MILLISECOND is not reset above, so this division clears the leftover
                // milliseconds.
                long dateTime = date.getTime() / 1000L
                        * 1000L;
                // The key joins resource type, id and midnight millis with underscores, so a later
                // run on the same day produces the same keys for the same days.
                String key = restype + "_" + resourceId
                        + "_" + dateTime;
                try {
                    writeBatch.put(cf,
                            key.getBytes(StandardCharsets.UTF_8),
                            value.getBytes(StandardCharsets.UTF_8));
                    // The day offset advances for every value, so a value whose put fails does
                    // not shift the days of the values after it.
                } catch (RocksDBException e) {
                    LOGGER.error("Capacity Prediction data save to db failed.." + e.getMessage());
                }
                i++;
            }
            // The batch is written once after all values are added, and try-with-resources closes
            // it afterwards.
            writeDao.batchWriteData(writeBatch);
        }
    }

}
