/*
 * Builds one PDF from batches of chart definitions sent as JSON. exportChartImgs adds the language
 * to every chart, computes missing statistics and builds a summary map for each batch, in order.
 * generateImgFile then renders every chart image in parallel on a shared four-thread pool and
 * records each resulting path under "fileLoc". generatePdfFile writes the title, then for each
 * batch its summary table followed by each chart's title, image and statistics table. Finally it
 * hands the image directories to the delete helper. Batches and summary maps are matched by index,
 * so both lists must keep the same order and length.
 */
package com.huawei.sr.module.export.exportdata.exporter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.config.system.GlobalInfo;
import com.huawei.sr.module.export.beans.PdfParagraph;
import com.huawei.sr.module.export.utils.ChartsUtil;
import com.huawei.sr.module.export.utils.DateUtil;
import com.huawei.sr.module.export.utils.FileUtil;
import com.huawei.sr.module.export.utils.ReportUtil;
import com.huawei.sr.module.export.utils.StatInfoTableUtil;
import com.huawei.sr.module.export.utils.TimeUtil;
import com.huawei.thirdpart.ism.common.util.IOUtils;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CombinedExportDataService {
    /**
     * This pool is shared by every export in the process and has four fixed threads and an
     * unbounded queue. Image tasks from concurrent exports therefore queue behind each other
     * rather than being rejected.
     */
    private static final ExecutorService EXE = new ThreadPoolExecutor(4, 4, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    private static final int PDF_CONTENT_WIDTH = 100;
    private static final int FONT_SIZE = 11;

    /**
     * A process-wide counter appended to PDF names, so two exports of the same task within the
     * same second still get different file names.
     */
    private static final AtomicLong UNIQUE = new AtomicLong();

    private static final Logger logger = LoggerFactory.getLogger(CombinedExportDataService.class);

    /**
     * 导出多张给定的图表作为一个pdf，图表之间竖向排列<br/>
     *
     * @param paramsBatch 前端给定的参数，包含图表信息及其主机设备信息<br/>
     * @param exportPath  pdf文件导出路径<br/>
     * @return String 生成的文件路径
     */
    public String exportChartImgs(JSONObject paramsBatch, String taskName, String language, String exportPath) {
        // Returns the PDF path, or null when the input is null, when any step throws, or when PDF
        // generation returns null.
        if (paramsBatch == null) {
            return null;
        }
        String result = null;
        String path = "/OSM/data/omm/pms/data/exportTemp/";
        try {
            JSONArray batchs = paramsBatch.getJSONArray("batch");
            String key = "ism.report.monitor.export.history.title";
            String title = ReportUtil.getI18nInfo(key, language);
            List<Map<String, String[]>> contentMaps = new ArrayList<>(batchs.size());

            for (int j = 0; j < batchs.size(); j++) {
                JSONObject single = batchs.getJSONObject(j);
                // One summary map is added per batch, in batch order. generatePdfFile relies on
                // this to pair map j with batch j.
                Map<String, String[]> contentMap = getContent(batchs.getJSONObject(j), language);
                contentMaps.add(contentMap);
                JSONArray charts = single.getJSONArray("charts");
                if ((null != charts) && (charts.size() > 0)) {
                    for (int i = 0; i < charts.size(); i++) {
                        JSONObject p = charts.getJSONObject(i);
                        // The language is copied into both the chart and its option because
                        // generatePdfFile later reads the locale from option.language.
                        p.put("language", language);
                        JSONObject option = p.getJSONObject("option");

                        option.put("language", language);

                        // 如果有数据、没有statinfo但是有series的时候，计算统计信息
                        putStatInfoIfNeeded(p);
                    }
                }
            }
            ReportUtil.checkDirectory(exportPath);
            FileUtil.chmodFile(path);

            result = exportCharts(taskName, title, contentMaps, batchs, exportPath);
        } catch (Exception e) {// NOSONAR
            logger.error("export failed.", e);
        }

        return result;
    }

    private void putStatInfoIfNeeded(JSONObject p) {
        boolean hasdata = p.getBoolean("hasData");
        JSONObject option = p.getJSONObject("option");
        JSONArray seriesArray = option.getJSONArray("series");
        // Statistics are computed from the series only when the chart claims data, has no statinfo
        // yet and has a series array. Existing statinfo is never overwritten.
        if (hasdata && option.getJSONArray("statinfo") == null && seriesArray != null) {
            JSONArray statInfo = StatInfoTableUtil.getStatInfoJsonArray(seriesArray);
            if (statInfo != null) {
                option.put("statinfo", statInfo);
            }
        }
    }

    /**
     * Images must be generated first, because generatePdfFile reads each chart's "fileLoc", which
     * only generateImgFile sets.
     */
    private String exportCharts(String taskName, String title, List<Map<String, String[]>> contentMaps,
                                JSONArray chartsBatch, String exportPath) {
        FileUtil.chmodFile(exportPath);
        generateImgFile(chartsBatch);

        // generate pdf
        String result = generatePdfFile(chartsBatch, contentMaps, taskName, title, exportPath);

        return result;
    }

    private String generatePdfFile(JSONArray chartsBatch, List<Map<String, String[]>> contentMaps, String taskName,
                                   String title, String path) {
        // A4纸
        com.lowagie.text.Rectangle rectPageSize = new com.lowagie.text.Rectangle(PageSize.A4);
        // Uses an A4 page with 50-point margins on every side.
        Document document = new Document(rectPageSize, 50, 50, 50, 50);
        String filename = new StringBuilder(path).append(File.separator).append(getFileTitle(taskName)).append(".pdf")
                .toString();
        // Rejects task names that make the file path resolve outside the export directory, such as
        // a name containing "../".
        if (!isInsideDirectory(path + File.separator, filename)) {
            logger.error("pdf file name is not inside the export directory.");
            return null;
        }
        OutputStream os = null;
        PdfWriter pw = null;
        List<String> tempFile = new ArrayList<String>();

        try {
            os = new FileOutputStream(filename);
            pw = PdfWriter.getInstance(document, os);
            pw.setStrictImageSequence(true);
            document.open();

            // This check runs after the document is opened, so a mismatch still goes through the
            // finally cleanup and returns null.
            if (chartsBatch.size() != contentMaps.size()) {
                logger.error("charts batch length not equal content array length." + chartsBatch.size() + " "
                        + contentMaps.size());
                return null;
            }

            Paragraph tt = new PdfParagraph(title, 24, true);
            tt.setAlignment(Element.ALIGN_CENTER);
            document.add(tt);

            // 将图片文件写入到pdf文档中
            for (int j = 0; j < chartsBatch.size(); j++) {
                Map<String, String[]> contentMap = contentMaps.get(j);
                addContent(contentMap, document);
                JSONArray charts = chartsBatch.getJSONObject(j).getJSONArray("charts");
                if ((null != charts) && (charts.size() > 0)) {
                    for (int i = 0; i < charts.size(); i++) {
                        JSONObject p = charts.getJSONObject(i);
                        // Returns null for charts whose image failed or timed out, and those
                        // charts are then skipped entirely, including the title.
                        String imgFile = setPdfChartTitle(document, pw, tempFile, p);
                        if (null == imgFile) {
                            continue;
                        }

                        File file = new File(imgFile);
                        // A chart whose recorded image file does not exist gets a title but no
                        // image and no statistics table.
                        if (file.exists()) {
                            addImageToPdf(document, pw, imgFile);
                            // The statistics table is added only when hasData is true after the
                            // recomputation in generateImgFile. Its column labels come from the
                            // series names.
                            if (p.getBoolean("hasData")) {
                                JSONObject optionObj = p.getJSONObject("option");
                                Locale locale = ChartsUtil.getLocale(ReportUtil.getJSONStrVal(optionObj, "language"));
                                PdfPTable t = StatInfoTableUtil.table(optionObj.getJSONArray("statinfo"),
                                        getLegend(optionObj), locale);
                                if (t != null) {
                                    document.add(Chunk.NEWLINE);
                                    document.add(t);
                                }
                            }
                        }
                    }
                }
            }
        } catch (DocumentException e) {
            logger.error("generatePdfFile failed.", e);
            return null;
        } catch (IOException ioe) {
            logger.error("export pdf failed.", ioe);
            return null;
        } finally {
            // The document is closed before the raw stream so that its trailing content can still
            // be written out before the file is closed.
            releaseResource(document, pw);
            IOUtils.closeQuietly(os);
            // Cleanup also runs on failure, so images are removed even when the PDF is not
            // produced.
            clearTempFile(tempFile);
        }

        return filename;
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved before
     * the prefix test. A separator is appended to the base so that "/export" does not also match
     * "/exported/...".
     */
    private boolean isInsideDirectory(String dir, String file) {
        try {
            String base = new File(dir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return new File(file).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            logger.error("resolve pdf file path failed.", e);
            return false;
        }
    }

    private void addImageToPdf(Document document, PdfWriter pw, String imgFile)
            throws BadElementException, IOException {
        Image img = Image.getInstance(imgFile);
        // Images are scaled to 45% of their pixel size before being centred on the page.
        img.scalePercent(45);
        img.setAlignment(Image.ALIGN_CENTER);
        try {
            document.add(img);
        } catch (DocumentException e) {
            logger.error("addImageToPdf failed.", e);
        }
        pw.flush();// 立即写入pdf,避免内存占用过大
    }

    private String setPdfChartTitle(Document document, PdfWriter pw, List<String> tempFile, JSONObject p) {
        String chartTitle = p.getString("chartTitle");
        String imgFile = ReportUtil.getJSONStrVal(p, "fileLoc");

        // "exception" is the marker generateImgFile stores when an image task failed or timed out.
        if ("exception".equals(imgFile)) {
            return null;
        }

        // The path is recorded for cleanup before anything is added to the document, so a failure
        // while adding it still leaves the file listed for removal.
        tempFile.add(imgFile);
        // The two line separators put vertical space between the previous chart and this title.
        Paragraph pg = new PdfParagraph(System.lineSeparator() + System.lineSeparator() + chartTitle, FONT_SIZE,
                false);
        pg.setAlignment(Element.ALIGN_LEFT);

        try {
            document.add(pg);
        } catch (DocumentException e) {
            logger.error("setPdfChartTitle failed.", e);
        }
        pw.flush();// 立即写入pdf,避免内存占用过大

        return imgFile;
    }

    private void addContent(Map<String, String[]> contentMap, Document document) throws DocumentException {
        try {
            // 创建4列的表格,各列宽度相同
            PdfPTable table = new PdfPTable(4);
            table.setWidthPercentage(PDF_CONTENT_WIDTH);// 设置表格的宽度

            table.setSpacingBefore(30f);// 设置表格上面空白宽度

            // The values are iterated in the map's insertion order. getContent uses a
            // LinkedHashMap, so rows appear as export time, report origin, device name, SN,
            // location, time range, then deleted objects if there are any.
            Iterator<String[]> entry = contentMap.values().iterator();
            String[] en;
            while (entry.hasNext()) {
                en = entry.next();
                putPropertyToPdfTable(en[0],
                        en[1],
                        table);
            }

            // 设置table在document的位置
            table.setHorizontalAlignment(Element.ALIGN_LEFT);
            document.add(table);
        } catch (JSONException e) {
            logger.error("addTitleAndContent failed.", e);
        }
    }

    private void putPropertyToPdfTable(String label, String value, PdfPTable table) {
        Paragraph p = new PdfParagraph(label, FONT_SIZE, false);
        p.setAlignment(Element.ALIGN_LEFT);
        PdfPCell cell = new PdfPCell(p);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // White borders make the table visually borderless on a white page.
        cell.setBorderColor(Color.WHITE);
        table.addCell(cell);

        p = new PdfParagraph(value, FONT_SIZE, false);
        p.setFont(new Font(FONT_SIZE));
        p.setAlignment(Element.ALIGN_LEFT);
        cell = new PdfPCell(p);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setColspan(3);
        cell.setBorderColor(Color.WHITE);
        table.addCell(cell);
    }

    private List<String> getLegend(JSONObject option) {
        List<String> legends = new ArrayList<String>();
        JSONArray seriesJsonArray = option.getJSONArray("series");
        if ((null == seriesJsonArray) || seriesJsonArray.isEmpty()) {
            return legends;
        }
        for (int i = 0; i < seriesJsonArray.size(); i++) {
            JSONObject seriesJson = seriesJsonArray.getJSONObject(i);

            // A null series entry is shown as "--" so that the legend keeps one label per series
            // position.
            String seriesName = "--";
            if (null != seriesJson) {
                seriesName = seriesJson.getString("name");
            }
            legends.add(seriesName);
        }
        return legends;
    }

    private void releaseResource(Document document, PdfWriter pw) {
        if (null != document) {
            try {
                document.close();
            } catch (Exception e) {
                logger.error("document closed failed." + e.getMessage());
            }
        }
        if (null != pw) {
            try {
                pw.close();
            } catch (Exception e) {
                logger.error("pw closed failed." + e.getMessage());
            }
        }
    }

    private void clearTempFile(List<String> tempFile) {
        for (String loc : tempFile) {
            File file = new File(loc);
            // Each image's whole parent directory is passed to the delete helper. Files whose name
            // contains "no-data" are kept.
            if (file.exists() && !file.getName().contains("no-data")) {
                ReportUtil.deleteFile(file.getParentFile());
            }
        }
    }

    private String getFileTitle(String title) {
        // The name is built as the task name, "_", a 14-digit yyyyMMddHHmmss timestamp and the
        // counter. With a counter of 7, it ends in the timestamp followed directly by "7".
        StringBuilder sb = new StringBuilder(title).append("_")
                .append(DateUtil.getDateTime("yyyyMMddHHmmss", new Date())).append(UNIQUE.incrementAndGet());
        return sb.toString();
    }

    private void generateImgFile(JSONArray chartsBatch) {
        Map<String, Future<String>> futureMap = new HashMap<>();
        // The nanoTime base is only a prefix on the map keys. Lookups rebuild the same key from
        // batch index j and chart index i.
        long base = System.nanoTime();
        for (int j = 0; j < chartsBatch.size(); j++) {
            JSONArray charts = chartsBatch.getJSONObject(j).getJSONArray("charts");
            if ((null != charts) && (charts.size() > 0)) {
                for (int i = 0; i < charts.size(); i++) {
                    JSONObject chart = charts.getJSONObject(i);
                    JSONObject option = chart.getJSONObject("option");
                    regenerateHasData(chart);
                    // Every task is submitted before any result is awaited, so all images render
                    // concurrently, up to the pool's four threads.
                    Future<String> ft = EXE.submit(new ImageGenerateTask(option, "temp_img_", j, i));
                    futureMap.put(base + "_" + j + "_" + i, ft);
                }
            }
        }

        for (int j = 0; j < chartsBatch.size(); j++) {
            JSONArray charts = chartsBatch.getJSONObject(j).getJSONArray("charts");
            if ((null != charts) && (charts.size() > 0)) {
                for (int i = 0; i < charts.size(); i++) {
                    JSONObject p = charts.getJSONObject(i);
                    Future<String> ft = futureMap.get(base + "_" + j + "_" + i);
                    try {
                        if (ft != null) {
                            // Each chart waits at most 60 seconds, counted from when its own wait
                            // starts. The string the task returns becomes the chart's "fileLoc".
                            String fileString = ft.get(60, TimeUnit.SECONDS);
                            p.put("fileLoc", fileString);
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        p.put("fileLoc", "exception");
                        logger.error("export get Image file.", e);
                    } catch (TimeoutException e) {
                        // A timed-out task is cancelled with interruption, and the chart is marked
                        // "exception" so that the PDF skips it.
                        ft.cancel(true);
                        p.put("fileLoc", "exception");
                        logger.error("timeout when get Image file.", e);
                    }
                }
            }
        }
    }

    /**
     * Only charts flagged as having data are rechecked. The flag becomes true if any series has a
     * non-empty data array. For example, series data [] and [3] gives true, while [] and [] resets
     * it to false.
     */
    private void regenerateHasData(JSONObject chart) {
        if (!ReportUtil.getJSONBoolVal(chart, "hasData")) {
            return;
        }

        boolean hasData = false;
        JSONArray seriesArray = new JSONArray();
        try {
            seriesArray = chart.getJSONObject("option").getJSONArray("series");
            for (int i = 0; seriesArray != null && i < seriesArray.size(); i++) {
                JSONObject series = seriesArray.getJSONObject(i);
                JSONArray data = (series == null) ? null : series.getJSONArray("data");
                if (data != null && data.size() > 0) {
                    hasData = true;
                    break;
                }
            }

            chart.put("hasData", hasData);
        } catch (JSONException e) {
            logger.error("para Json error", e);
        }
    }

    /**
     * 获取PDF报告中的概要部分<br>
     * 包含报告创建时间、原始报告、比较对象、比较对象SN、比较对象位置、统计时间段，以及不存在的对象<br>
     * 原始报告去国际化，比较对象SN、比较对象位置,用设备的信息<br>
     *
     * @param language<br>
     */
    private Map<String, String[]> getContent(JSONObject params, String language) {
        // A LinkedHashMap keeps insertion order, which is the row order of the summary table in
        // the PDF.
        Map<String, String[]> contentObject = new LinkedHashMap<>();

        String resourceTypename = ReportUtil.getJSONStrVal(params, "resourceTypeName");
        String deviceName = ReportUtil.getJSONStrVal(params, "deviceName");
        /* 1.export time */
        String label = ReportUtil.getI18nInfo("ism.trend.nas.performance.createTime.labelname", language);
        String exportTime = TimeUtil.getDefaultTimeCurrent();
        putProperty(contentObject, "exportTime", label, exportTime);

        /* 2.report ori */
        String key = "ism.report.monitor.export.history.title";
        String value = resourceTypename + " " + ReportUtil.getI18nInfo(key, language);
        label = ReportUtil.getI18nInfo("ism.trend.nas.performance.reportOri.labelname", language);
        putProperty(contentObject, "reportOri", label, value);
        /* 3.device name */
        label = ReportUtil.getI18nInfo("ism.report.hvs.trend.compare.setOption.compareObject", language);
        putProperty(contentObject, "deviceName", label, deviceName);
        /* 4.device sn */
        label = ReportUtil.getI18nInfo("ism.report.hvs.trend.compare.setOption.compareObjectSn", language);
        GlobalInfo globalInfo = AppContext.getBean(GlobalInfo.class);
        // The device SN and location are read from the device information held by the GlobalInfo
        // bean, not from the request parameters.
        putProperty(contentObject, "deviceSn", label, globalInfo.retryGetDeviceInfo().getDevSn());
        /* 5.device Loc */
        label = ReportUtil.getI18nInfo("ism.report.hvs.trend.compare.setOption.compareObjectLoc", language);
        putProperty(contentObject, "deviceLoc", label, globalInfo.retryGetDeviceInfo().getLocation());
        /* 6.time range */
        label = ReportUtil.getI18nInfo("ism.report.hvs.buttonname.staticaltime", language);
        long startTime = ReportUtil.getJSONLongVal(params, "startTime");
        long endTime = ReportUtil.getJSONLongVal(params, "endTime");
        // The period is shown as the formatted start and end times joined by "~".
        String timeRange = TimeUtil.getDefaultTime(startTime) + '~' + TimeUtil.getDefaultTime(endTime);
        putProperty(contentObject, "timeRange", label, timeRange);

        String deleteObjects = params.getString("deletedObject");
        // The deleted-objects row appears only when the request carries a non-empty
        // "deletedObject" string.
        if (StringUtils.isNotEmpty(deleteObjects)) {
            label = ReportUtil.getI18nInfo("ism.report.hvs.trend.compare.setOption.notExistObject", language);
            putProperty(contentObject, "deletedObject", label, deleteObjects);
        }

        return contentObject;
    }

    /**
     * Each entry stores a two-element array of label then value. addContent reads the pair as
     * en[0] and en[1].
     */
    private void putProperty(Map<String, String[]> content, String key, String label, String value) {
        String[] labelAndValue = new String[]{label, value};
        content.put(key, labelAndValue);
    }
}
