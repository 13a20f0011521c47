/*
 * Summarises chart series into a PDF table of maximum, minimum and average values.
 * getStatInfoJsonArray reduces each series' points to these three values, formatted with
 * three-decimal precision, and table lays them out one row per series in a five-column PdfPTable,
 * with a row number and a legend. table pairs stat entries and legends by index and rejects lists
 * of different lengths. Because getStatInfoJsonArray skips series without data, its output can be
 * shorter than the series array, so legends must follow the kept series for the length check to
 * pass.
 */
package com.huawei.sr.module.export.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.export.beans.ContentCell;
import com.huawei.sr.module.export.beans.HeadCell;
import com.huawei.sr.module.export.exportdata.I18nMrg;
import com.huawei.thirdpart.common.util.MathUtil;
import com.lowagie.text.BadElementException;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * statInfoTable
 *
 */
public class StatInfoTableUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatInfoTableUtil.class);

    /**
     * table
     * @param statInfo statInfo
     * @param legendArray legendArray
     * @param locale locale
     * @return table
     * @throws BadElementException BadElementException
     */
    public static PdfPTable table(JSONArray statInfo, List<String> legendArray, Locale locale)
            throws BadElementException {
        if (statInfo == null || legendArray == null) {
            return null;
        }
        if (statInfo.size() != legendArray.size()) {
            LOGGER.error("Invalid params. the statinfo and lengend's length not equal."
                    + statInfo + " " + legendArray);
            return null;
        }

        // Column order is row number, object or metric name, max, min, avg. Cells fill the table
        // row by row, so each row must add exactly five cells or the following rows shift.
        int tableLength = 5;
        PdfPTable t = new PdfPTable(tableLength);
        /*
         * 1.初始化表格
         */
        PdfPCell blank = new HeadCell("");
        t.addCell(blank);
        I18nMrg i18n = AppContext.getBean(I18nMrg.class);
        // These headers follow the same max, min, avg order in which constructPdfTableData adds
        // its values.
        PdfPCell title = new HeadCell(i18n.getString("ism.report.export.objormetric", locale));
        t.addCell(title);
        PdfPCell max = new HeadCell(i18n.getString("ism.dataexport.maxvalue.columnname", locale));
        t.addCell(max);
        PdfPCell min = new HeadCell(i18n.getString("ism.dataexport.minvalue.columnname", locale));
        t.addCell(min);
        PdfPCell avg = new HeadCell(i18n.getString("ism.dataexport.avgvalue.columnname", locale));
        t.addCell(avg);

        /*
         * 2.输出
         */
        int len = statInfo.size();
        for (int i = 0; i < len; i++) {
            // The first column holds a 1-based row number, e.g. 1, 2, 3.
            t.addCell(new ContentCell(String.valueOf(i + 1), true));
            try {
                JSONObject stat = statInfo.getJSONObject(i);
                String legend = legendArray.get(i);
                t.addCell(new ContentCell(legend, true));
                constructPdfTableData(t, stat);
            } catch (JSONException e) {
                LOGGER.error("error when to table", e);
                return null;
            }
        }

        return t;
    }

    private static void constructPdfTableData(PdfPTable t, JSONObject stat) {
        t.addCell(new ContentCell(ReportUtil.getJSONStrVal(stat, "max"), false));
        t.addCell(new ContentCell(ReportUtil.getJSONStrVal(stat, "min"), false));
        t.addCell(new ContentCell(ReportUtil.getJSONStrVal(stat, "avg"), false));
    }

    /**
     * get statInfo JSONArray
     * @param series series
     * @return JSONArray
     * @throws JSONException JSONException
     */
    public static JSONArray getStatInfoJsonArray(JSONArray series) throws JSONException {
        if (series == null || series.size() == 0) {
            return null;
        }
        JSONArray statInfo = new JSONArray();
        for (int j = 0; j < series.size(); j++) {
            JSONObject serie = series.getJSONObject(j);
            JSONArray datas = serie.getJSONArray("data");
            if (datas == null || datas.size() == 0) {
                continue;
            }
            int len = datas.size();
            JSONArray data = null;
            // Starting max at -Double.MAX_VALUE lets any reading replace it, negatives included.
            double max = -Double.MAX_VALUE;
            double min = Double.MAX_VALUE;
            double sum = 0.0;
            for (int i = 0; i < len; i++) {
                data = datas.getJSONArray(i);
                // Each point is read as a pair whose index 1 is the value. Index 0 is not used.
                double datad = data.getDouble(1);
                max = Math.max(max, datad);
                min = Math.min(min, datad);
                sum += datad;
            }
            // Example: points [t,2], [t,4], [t,9] give max 9, min 2, sum 15 and avg 15 / 3 = 5.
            double avg = sum / datas.size();
            JSONObject o = new JSONObject();
            o.put("avg", MathUtil.formatDoubleWithPrecision3(avg));
            o.put("max", MathUtil.formatDoubleWithPrecision3(max));
            o.put("min", MathUtil.formatDoubleWithPrecision3(min));
            statInfo.add(o);
        }

        // Returns null, not an empty array, when every series lacked data.
        return statInfo.size() == 0 ? null : statInfo;
    }
}
