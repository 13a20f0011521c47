/*
 * Holds the shared names used to build and read report queries. These are parameter keys, the two
 * separators, show-type codes "0" to "4", value-type names (max, min, avg, sum) and time spans in
 * milliseconds. Each span is a day count times 86,400,000, for example 7 × 86,400,000 =
 * 604,800,000.
 */
package com.huawei.sr.module.export.beans;

/**
 * 报表查询参数及相关常量
 */
@SuppressWarnings("PMD")
public class ChartDataSourceConstants
{
    /**
     * The sub-value separator is a single comma, while the object separator below is the
     * two-character "@@".
     */
    public static final String REPORT_QUERY_SPLIT_SUB = ",";
    public static final String REPORT_QUERY_SPLIT_OBJ = "@@";
    /**
     * Key strings are matched literally, so their exact spelling and case matter.
     */
    public static final String REPORT_QUERY_PARAM_SELECTRESOURCEIDS = "selectedResourceIds";
    public static final String REPORT_QUERY_PARAM_RESOURCETYPE = "resourceType";
    public static final String REPORT_QUERY_PARAM_KPI_GROUP = "kpiGroup";
    /**
     * A parameter key despite lacking the REPORT_QUERY_PARAM prefix.
     */
    public static final String IREPORT_LOCALE = "iReportLocale";
    public static final String REPORT_QUERY_PARAM_TIMERANGE = "timeRange";
    /**
     * Three separate date keys: current, future and history.
     */
    public static final String REPORT_QUERY_PARAM_COMBODATE = "comboDate";
    public static final String REPORT_QUERY_PARAM_FUTURECOMBODATE = "futureComboDate";
    public static final String REPORT_QUERY_PARAM_HISTORYCOMBODATE = "historyComboDate";
    /**
     * A report type value, distinct from the show-type code "3" for histograms.
     */
    public static final String REPORT_TYPE_HISTOGRAM = "histogram";

    /**
     * The device, report type, topN and disk type keys sit alongside the resource keys above.
     */
    public static final String REPORT_QUERY_PARAM_DEVICEID = "deviceId";
    public static final String REPORT_QUERY_PARAM_REPORT_TYPE = "reportType";
    /**
     * Not the same key as REPORT_QUERY_PARAM_TOP_N, whose value is "n".
     */
    public static final String REPORT_QUERY_PARAM_TOPN = "topN";
    /**
     * Also a parameter key, though its name omits PARAM.
     */
    public static final String REPORT_QUERY_DISK_TYPE = "diskType";

    /**
     * 五分钟。
     */
    public static final int FIVE = 5;

    /**
     * 千。
     */
    public static final int THOUSAND = 1000;

    /**
     * 300秒，5分钟。
     */
    public static final int FIVEMINUTES = 300;

    /**
     * 一年的毫秒级整形。
     */
    public static final long TIME_365_DAYS = 31536000000L;

    /**
     * 90天的毫秒级整形。
     */
    public static final long TIME_90_DAYS = 7776000000L;

    /**
     * 30天的毫秒级整形。
     */
    public static final long TIME_30_DAYS = 2592000000L;

    /**
     * 7天的毫秒级整形。
     */
    public static final long TIME_7_DAYS = 604800000L;

    /**
     * 一小时的毫秒级整形。
     */
    public static final long TIME_1_HOUR = 3600000L;

    /**
     * compareTime.
     */
    public static final String REPORT_QUERY_PARAM_COMPARE_TIME = "compareTime";
    /**
     * orderByField.
     */
    public static final String REPORT_QUERY_PARAM_ORDERBY_FIELD = "orderByField";
    
    /**
     * 默认排序字段
     */
    public static final String NO_ORDER_FIELD = "-1";

    /**
     * showType.
     */
    public static final String REPORT_QUERY_PARAM_SHOW_TYPE = "showType";

    /**
     * ISTOP.
     */
    public static final String REPORT_QUERY_PARAM_ISTOP = "isTop";

    /**
     * N常量，TopN.
     */
    public static final String REPORT_QUERY_PARAM_TOP_N = "n";

    /**
     * 展示类型：TOPN值为0的展示。
     */
    public static final String REPORT_QUERY_PARAM_SHOW_TOP5 = "0";

    /**
     * 展示类型：趋势值为1的展示。
     */
    public static final String REPORT_QUERY_PARAM_SHOW_TREND = "1";

    /**
     * 展示类型：比较值为2的展示。
     */
    public static final String REPORT_QUERY_PARAM_SHOW_COMPARE = "2";

    /**
     * 展示类型：直方图值为3的展示。
     */
    public static final String REPORT_QUERY_PARAM_SHOW_HISTOGRAM = "3";

    /**
     * 展示类型：预测值为4的展示。
     */
    public static final String REPORT_QUERY_PARAM_SHOW_FORECAST = "4";

    /**
     * dataValues.
     */
    public static final String REPORT_QUERY_PARAM_SHOW_VALUETYPE = "dataValues";

    /**
     * max.
     */
    public static final String REPORT_QUERY_PARAM_SHOW_VALUEMAX = "max";

    /**
     * min.
     */
    public static final String REPORT_QUERY_PARAM_SHOW_VALUEMIN = "min";

    /**
     * avg.
     */
    public static final String REPORT_QUERY_PARAM_SHOW_VALUEAVG = "avg";

    /**
     * sum.
     */
    public static final String REPORT_QUERY_PARAM_SHOW_VALUESUM = "sum";

    /**
     * dataSourceId.
     */
    public static final String REPORT_QUERY_PARAM_DATA_SOURCE_ID = "dataSourceId";

    /**
     * reportId.
     */
    public static final String REPORT_QUERY_PARAM_REPORT_ID = "reportId";

    /**
     * favflag.
     */
    public static final String REPORT_QUERY_PARAM_FAVFLAG = "favFlag";

    /**
     * time.
     */
    public static final String REPORT_QUERY_PARAM_FAVTIME = "time";
}
