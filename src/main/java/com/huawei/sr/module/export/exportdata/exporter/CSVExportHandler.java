/*
 * Writes a report task's monitoring data to a GBK-encoded CSV file. exportCsvFile builds the
 * timestamped file name, the localized header and the stream chain. It then calls writeDataToCsv
 * for each report content, which fetches performance or capacity data, converts its units and
 * prints one row per sample. closeStream releases the printer and the three underlying streams in
 * the finally block. On empty content or on any I/O or fetch failure, an empty string is returned
 * instead of a path.
 */
package com.huawei.sr.module.export.exportdata.exporter;

import com.huawei.framework.annotation.Module;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.exception.TopSupportException;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.export.beans.CustomeEntity;
import com.huawei.sr.module.export.beans.ReportContent;
import com.huawei.sr.module.export.beans.ReportTask;
import com.huawei.sr.module.export.utils.DateUtil;
import com.huawei.sr.module.export.utils.ReportUtil;
import com.huawei.sr.service.MonitorApiService;
import com.huawei.sr.utils.ResourceUtil;
import com.huawei.thirdpart.ism.util.TimeUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CSV导出工具类
 *
 */
@Module("report")
public class CSVExportHandler {
    private static final Logger logger = LoggerFactory.getLogger(CSVExportHandler.class);

    /**
     * Returns the full path of the written CSV, or "" when there is nothing to export or writing
     * fails.
     */
    public String exportCsvFile(ReportTask task, String exportDir) {
        List<ReportContent> reportContents = task.getContent();
        if (CollectionUtils.isEmpty(reportContents)) {
            logger.error("task {}'s reportContent is empty", task.getName());
            return "";
        }

        // 1.获取文件路径
        String csvName = new StringBuilder(exportDir).append(File.separator)
                .append(DateUtil.getDateTime("yyyyMMddHHmmss", new Date())).append(".csv").toString();

        // These are declared outside the try so that the finally block can close whichever of them
        // were opened before a failure.
        CSVPrinter csvPrinter = null;
        FileOutputStream out = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;

        // 2.创建csvPrinter
        try {
            out = new FileOutputStream(csvName);
            // GBK is fixed here, so localized headers and names are written in that encoding
            // whatever the task language is.
            osw = new OutputStreamWriter(out, Charset.forName("GBK"));
            bw = new BufferedWriter(osw);

            // set header
            String[] csvHeader = setCsvHeader(task.getLanguage());
            CSVFormat format = CSVFormat.DEFAULT.withHeader(csvHeader);
            csvPrinter = new CSVPrinter(bw, format);

            // One time range taken from the task's begin and end times is shared by every chart's
            // data fetch.
            TimeRange range = new TimeRange(task.getBeginTime(), task.getEndTime());

            // 3.一个图表一个图表地储存
            for (ReportContent para : reportContents) {
                // 写入数据
                writeDataToCsv(para, range, csvPrinter, task.getLanguage());
            }
        } catch (TopSupportException | IOException e) {
            logger.error(e.getMessage());
            // An empty return on failure still runs the finally block, so the streams are closed,
            // but the partly written file is left on disk.
            return "";
        } finally {
            closeStream(csvPrinter, bw, osw, out);
        }

        return csvName;
    }

    /**
     * Closes the outermost wrapper first and the raw file stream last, each in its own try, so a
     * failing close does not prevent the rest from being closed.
     */
    private void closeStream(CSVPrinter csvPrinter, BufferedWriter bw, OutputStreamWriter osw,
                             FileOutputStream out) {
        if (null != csvPrinter) {
            try {
                csvPrinter.close();
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }

        if (bw != null) {
            try {
                bw.close();
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }

        if (osw != null) {
            try {
                osw.close();
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }

        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports whose type is exactly "performance" are fetched as performance data, and every other
     * type is fetched as capacity data. Empty results produce no rows.
     */
    private void writeDataToCsv(ReportContent para, TimeRange range, CSVPrinter csvPrinter, String language)
            throws IOException, TopSupportException {
        List<MonitorPerfData> monitorPerfDataList;

        // 3.2获取这个para对应的数据
        if (para.getReportType().equals("performance")) {
            monitorPerfDataList = FileExporterDataFetcher.getMonitorPerfData(para, range, null);
        } else {
            monitorPerfDataList = FileExporterDataFetcher.getMonitorCapacityData(para, range);
        }

        if (CollectionUtils.isEmpty(monitorPerfDataList)) {
            return;
        }

        // 3.3 转换单位后逐个指标写入
        MonitorApiService service = AppContext.getBean(MonitorApiService.class);
        // Units are converted through the MonitorApiService bean before printing, so the values in
        // the CSV are the converted ones, not the raw fetched numbers.
        monitorPerfDataList = service.convertUnit(monitorPerfDataList);
        for (MonitorPerfData data : monitorPerfDataList) {
            String objectType = data.getObjectType();
            int metric = data.getIndicator();
            String name = data.getName();

            // An empty name, or the placeholder "Unsolved Name" in any case, is replaced by the
            // name of the matching entity in the report content when one exists.
            if (StringUtils.isEmpty(name) || name.equalsIgnoreCase("Unsolved Name")) {
                name = getNameFromPara(para, data.getId());
            }

            // 这里时间戳要配套，这一个数据结构有问题
            Long[] times = data.getTimestamp();
            double[] values = data.getIndicatorValues();

            // 将所有数据在一个循环中打印
            for (int i = 0; i < times.length; i++) {
                // Rows are printed only for indexes that exist in both arrays. With 5 timestamps
                // and 3 values, only the first 3 rows are written.
                if (i >= values.length) {
                    continue;
                }

                /* ----------一行一行打印------------- */
                // 3.3.1 资源类型
                String objectTypeName = ReportUtil.getI18nInfo("ism.report.resourceType." + objectType, language);

                // 3.3.2 指标名称
                String metricName = ReportUtil.getI18nInfo("ism.report.metric.name." + metric, language);

                // 3.3.3 资源类型、对象名称、指标名称、指标数值、时间
                csvPrinter.printRecord(objectTypeName, ResourceUtil
                        .replaceSpecialSymbol(para.getObjectTypeEnum(), name), metricName, values[i] + "", TimeUtil
                        .formatDate(times[i]));
            }

            // 将缓存中数据冲刷到文件中
            csvPrinter.flush();
        }
    }

    /**
     * Column order is resource type, object name, metric name, value and time. This is the same
     * order writeDataToCsv prints each record in.
     */
    private String[] setCsvHeader(String lang) {
        // 资源类型
        return new String[]{ReportUtil.getI18nInfo("csv.header.restype.columnname", lang),
                // 具体的资源对象
                ReportUtil.getI18nInfo("csv.header.object.columnname", lang),
                // 指标名称
                ReportUtil.getI18nInfo("csv.header.metric.columnname", lang),
                // 指标值
                ReportUtil.getI18nInfo("csv.header.value.columnname", lang),
                // 时间点
                ReportUtil.getI18nInfo("csv.header.time.columnname", lang),};
    }

    /**
     * Looks up the entity whose id equals the data id and returns its name. If there are no
     * entities or no match, it returns the "Unsolved Name" placeholder.
     */
    private String getNameFromPara(ReportContent para, String id) {
        if (CollectionUtils.isEmpty(para.getEntities())) {
            return "Unsolved Name";
        }

        for (CustomeEntity entity : para.getEntities()) {
            if (entity.getId().equals(id)) {
                return entity.getName();
            }
        }

        return "Unsolved Name";
    }
}
