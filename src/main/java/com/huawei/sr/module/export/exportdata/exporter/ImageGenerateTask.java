/*
 * Renders one line chart of time series as a PNG from a JSON option object and returns the file
 * path. It runs as a Callable so charts can be produced on a worker thread. call() builds the
 * output path, and genChartAsPng turns the option's "series" into a TimeSeriesCollection through
 * genTimeSeries, which uses processBrokenData to insert gap points. genChartAsPng then fixes both
 * axes, styles the renderer and fonts, and hands off to chartAsPNG, which writes the file. The
 * fields are set once in the constructor and are only read afterwards.
 */
package com.huawei.sr.module.export.exportdata.exporter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.sr.module.export.utils.ReportUtil;
import com.huawei.sr.utils.MetricConstant;
import com.huawei.sr.utils.ParamUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.geom.Ellipse2D;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageGenerateTask implements Callable<String> {

    /**
     * 日志
     */
    private static final Logger logger = LoggerFactory.getLogger(ImageGenerateTask.class);

    /**
     * Every saved image has this pixel width; only the height varies, in chartAsPNG.
     */
    private static final int IMAGE_WIDTH = 1200;

    /**
     * 背景透明度
     */
    private static final float BACKGROUND_ALPHA = 0.5f;

    /**
     * 顶点轮廓线宽
     */
    private static final float OUTLINE_STROKE = 3.0f;

    /**
     * 折线线宽
     */
    private static final float SERIES_STROKE = 2.0f;

    /**
     * Upper-left corner of each point marker relative to its data point; with the 3x3 size below,
     * the marker spans -2 to +1 on each axis.
     */
    private static final float ELLIPSE2D_XY = -2.0f;

    private static final float ELLIPSE2D_WIDTH = 3.0f;

    private static final float ELLIPSE2D_HIGHT = 3.0f;

    /**
     * x轴两端留白
     */
    private static final double X_AXIS_ALIGN = 2.0D;

    /**
     * Chart description read by genChartAsPng; the keys used are "series", "xAxis", "yAxisName",
     * "language" and "id".
     */
    private JSONObject option;

    private String filePrefix;

    private int fileIndex;

    /**
     * Appended right after fileIndex with no separator, so prefix "cpu" with 1 and 2 gives
     * "cpu12.png".
     */
    private int fileIndexs;

    /**
     * ImageGenerateTask
     *
     * @param option    option
     * @param frefix    frefix
     * @param fileIndex fileIndex
     * @param fileIndexs fileIndexs
     */
    public ImageGenerateTask(JSONObject option, String frefix, int fileIndex, int fileIndexs) {
        this.option = option;
        this.filePrefix = frefix;
        this.fileIndex = fileIndex;
        this.fileIndexs = fileIndexs;
    }

    /**
     * 生成图片的线程体
     *
     * @return string
     */
    @Override
    public String call() {
        // The directory is created on demand; a failed mkdirs is only logged, so the later save
        // throws an IOException that chartAsPNG logs.
        String folder = "/OSM/data/omm/pms/data/exportTemp//chart";
        if (!(new File(folder).exists())) {
            boolean suc = new File(folder).mkdirs();
            if (!suc) {
                logger.error("mkdir {} failed", folder);
            }
        }
        String fileName = folder + File.separator + this.filePrefix + fileIndex + fileIndexs + ".png";
        genChartAsPng(fileName, option);
        // The path is returned even when writing failed, because chartAsPNG catches the
        // IOException itself.
        return fileName;
    }

    /**
     * genChartAsPng
     *
     * @param fileName fileName
     * @param option   option
     */
    public void genChartAsPng(String fileName, JSONObject option) {
        TimeSeriesCollection xySeriesCollection = genTimeSeries(option);
        // A null dataset sends the plot into its no-data branch, so it shows the localized message
        // set below instead of empty series.
        if (isNoData(xySeriesCollection)) {
            // 没有数据时显示无数据提示
            xySeriesCollection = null;
        }
        String title = getTitle(option);
        // The arguments are legend on, tooltips off and URLs off. This factory creates a DateAxis
        // domain axis and an XYLineAndShapeRenderer, which the casts below rely on. setChartFont
        // also needs the legend to exist.
        JFreeChart chart = ChartFactory.createTimeSeriesChart(title, null, null, xySeriesCollection, true, false, false);

        final XYPlot plot = (XYPlot) chart.getPlot();
        // 设置没数据的时候显示
        String lang = option.getString("language");
        plot.setNoDataMessage(ReportUtil.getI18nInfo("chart_no_data_mesage", lang));
        final ValueAxis valueAxis = plot.getRangeAxis();
        final Range range = valueAxis.getRange();
        // The value axis always starts at 0 and reaches at least 1. For example, an auto upper
        // bound of 0.4 becomes [0, 1], and 250 stays [0, 250].
        double lowerBonder = 0d;
        double upperBonder = range.getUpperBound();
        upperBonder = (upperBonder < 1) ? 1 : upperBonder;
        Range newRange = new Range(lowerBonder, upperBonder);
        // Turning auto range off keeps the fixed range from being recomputed when the chart is
        // drawn.
        valueAxis.setAutoRange(false);
        valueAxis.setRange(newRange);

        // When the option has no usable xAxis bounds, the axis keeps the range it auto-calculated
        // from the data.
        final DateAxis axis = (DateAxis) plot.getDomainAxis();
        // 设置x轴时间显示范围
        setDateAxis(option, axis);
        // x轴两端边距
        axis.setLowerMargin(X_AXIS_ALIGN);
        // Margins are fractions of the axis length (2.0 = 200%). They only widen the range while
        // auto range is still on, which happens only when setDateAxis set no explicit range.
        axis.setUpperMargin(X_AXIS_ALIGN);
        // 刻度标记位于时间段中间
        axis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
        // 关闭自动范围
        axis.setAutoRange(false);

        // plot 背景
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.PINK);
        plot.setRangeGridlinePaint(Color.PINK);

        // 背景与前景透明度
        plot.setBackgroundAlpha(BACKGROUND_ALPHA);
        // Both background and data are drawn at 50% opacity.
        plot.setForegroundAlpha(BACKGROUND_ALPHA);

        // renderer 设置形状
        XYLineAndShapeRenderer lineRender = (XYLineAndShapeRenderer) plot.getRenderer();
        // 设置顶点变圆
        lineRender.setDefaultShapesVisible(true);
        lineRender.setDefaultShapesFilled(true);
        lineRender.setDrawOutlines(true);
        // 使用填充色
        lineRender.setUseFillPaint(true);
        lineRender.setDefaultOutlineStroke(new BasicStroke(OUTLINE_STROKE));

        // Each series gets a 3x3 circular marker and a 2-pixel line. With a null dataset the count
        // is 0 and this loop does nothing.
        for (int i = 0; i < plot.getSeriesCount(); i++) {
            lineRender.setSeriesShape(i, new Ellipse2D.Float(ELLIPSE2D_XY, ELLIPSE2D_XY, ELLIPSE2D_WIDTH, ELLIPSE2D_HIGHT));
            lineRender.setSeriesStroke(i, new BasicStroke(SERIES_STROKE));
        }
        // 设置字体
        setChartFont(chart, plot);
        // Saving comes last so that every style setting above is in the image.
        chartAsPNG(fileName, option, chart);
    }

    /**
     * The height starts at 360 px and grows by 35 px per unit of the count from
     * ParamUtils.getExcept150Nums over "series". For example, a count of 4 gives 360 + 140 = 500
     * px, and a count of 0 or less keeps 360.
     */
    private void chartAsPNG(String fileName, JSONObject option, JFreeChart chart) {
        int loop = ParamUtils.getExcept150Nums(option.getJSONArray("series"));
        int imageHeight = 360;

        try {
            for (int i = 0; i < loop; i++) {
                imageHeight += 35;
            }
            ChartUtils.saveChartAsPNG(new File(fileName), chart, IMAGE_WIDTH, imageHeight);
        } catch (IOException exz) {
            logger.error(exz.getMessage());
        }
    }

    /**
     * Reads xAxis.min and xAxis.max as epoch milliseconds, where fastjson yields 0 for a missing
     * key. The range is applied only when max > min, so missing or equal bounds leave the axis
     * unchanged.
     */
    private void setDateAxis(JSONObject option, DateAxis axis) {
        JSONObject timeRangeJson = option.getJSONObject("xAxis");
        if (null != timeRangeJson) {
            long startTime = timeRangeJson.getLongValue("min");
            long endTime = timeRangeJson.getLongValue("max");
            if (endTime > startTime) {
                axis.setRange(startTime, endTime);
            }
        }
    }

    /**
     * With a null font, JFreeChart's default fonts stay in place.
     */
    private void setChartFont(JFreeChart chart, XYPlot plot) {
        Font font = getFont();
        if (null != font) {
            plot.getDomainAxis().setLabelFont(font);
            plot.getDomainAxis().setTickLabelFont(font);
            plot.getRangeAxis().setTickLabelFont(font);
            plot.getRangeAxis().setLabelFont(font);
            chart.getTitle().setFont(font);
            chart.getLegend().setItemFont(font);
            // 设置没数据时提示信息的字体
            plot.setNoDataMessageFont(font);
        }
    }

    /**
     * Loads the font file at a fixed system path and derives a plain 15-point font from it. It
     * returns null when the file is absent or fails to load; the failure is logged. The file is
     * read again on every chart.
     */
    private Font getFont() {
        Font font = null;
        try {
            // 加载外部字体
            File fontFile = new File("/usr/share/fonts/cjkuni-ukai/ukai.ttc");
            if (fontFile.exists()) {
                font = Font.createFont(Font.TRUETYPE_FONT, fontFile);
                font = font.deriveFont(Font.PLAIN, 15F);
            }
        } catch (FontFormatException | IOException e) {
            logger.error(e.getMessage());
        }
        return font;
    }

    /**
     * 生成数据集
     *
     * @param option option
     * @return xySeriesCollection
     */
    public TimeSeriesCollection genTimeSeries(JSONObject option) {
        // Never returns null: a null option, or a missing or empty "series", yields an empty
        // collection. Each data entry is an [epochMillis, value] pair, and Second truncates it to
        // the whole second. A series without data is still added, but empty.
        TimeSeriesCollection lineDataset = new TimeSeriesCollection();
        if (null == option) {
            return lineDataset;
        }
        JSONArray seriesJsonArray = option.getJSONArray("series");
        if (null == seriesJsonArray || seriesJsonArray.isEmpty()) {
            return lineDataset;
        }
        for (int i = 0; i < seriesJsonArray.size(); i++) {
            JSONObject seriesJson = seriesJsonArray.getJSONObject(i);
            if (null == seriesJson) {
                continue;
            }
            String seriesName = seriesJson.getString("name");
            seriesName = ParamUtils.exportCategoryAxis(seriesName);
            TimeSeries series = new TimeSeries(seriesName);
            JSONArray dataJsonArray = seriesJson.getJSONArray("data");
            if (null == dataJsonArray || dataJsonArray.isEmpty()) {
                lineDataset.addSeries(series);
                continue;
            }
            // Gap checks start at the third point (j >= 2), because lastPeriod holds a real
            // interval between two points only from then on; at j = 1 it would be time minus 0.
            long lastTime = 0;
            long lastPeriod = 0;
            for (int j = 0; j < dataJsonArray.size(); j++) {
                JSONArray dataJson = dataJsonArray.getJSONArray(j);
                long time = dataJson.getLongValue(0);
                Integer metricId = option.getInteger("id");
                // 数据间隔过大时断开折线
                if (j >= 2 && metricId != null && !MetricConstant.NO_BROKEN_LINE_METRIC.contains(metricId)) {
                    processBrokenData(series, lastTime, lastPeriod, time);
                }
                // This update must follow processBrokenData, which needs the previous interval
                // before it is overwritten.
                lastPeriod = time - lastTime;
                lastTime = time;
                double value = dataJson.getDoubleValue(1);
                Second second = new Second(new Date(time));
                try {
                    // A second point in the same second makes TimeSeries.add throw; it is caught,
                    // so the first value in that second is kept.
                    series.add(second, value);
                } catch (Exception ignored) {
                    // duplicate time points are skipped
                    logger.debug("timeSeries duplicate");
                }
            }
            lineDataset.addSeries(series);
        }
        return lineDataset;
    }

    /**
     * Adds a null value one second after the previous point when the new gap exceeds both 5 times
     * the previous interval (raised to at least 5 s) and 5 minutes; the line renderer breaks the
     * line at a null. For example, with a 60 s interval, a 400 s gap exceeds 300 s and 300 s, so a
     * break goes in at lastTime + 1 s. With a 2 s interval the floor gives 25 s, but the 300 s
     * limit still governs.
     */
    private void processBrokenData(TimeSeries series, long lastTime, long lastPeriod, long time) {
        if (lastPeriod < 5000L) {
            lastPeriod = 5000L;
        }
        if (time - lastTime
                > 5L * lastPeriod
                && (time - lastTime
                > 300000L)) {
            Second second = new Second(new Date(lastTime + 1000));
            try {
                series.add(second, null);
            } catch (Exception ignored) {
                // duplicate time points are skipped
                logger.debug("timeSeries duplicate");
            }
        }
    }

    /**
     * Returns false at the first series holding at least one item; it returns true when there are
     * no series or every series is null or empty.
     */
    private boolean isNoData(TimeSeriesCollection xySeriesCollection) {
        TimeSeriesCollection datasetTmp = xySeriesCollection;
        TimeSeries series;
        for (int i = 0; i < xySeriesCollection.getSeriesCount(); i++) {
            series = datasetTmp.getSeries(i);
            if (null == series || series.getItemCount() < 1) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * 获取所属参数
     *
     * @param option option
     * @return string
     */
    public String getTitle(JSONObject option) {
        // Falls back to "--" when the option is null or "yAxisName" is missing or empty.
        if (null == option) {
            return "--";
        }
        String title = option.getString("yAxisName");
        if (StringUtils.isNotEmpty(title)) {
            return title;
        }
        return "--";
    }
}
