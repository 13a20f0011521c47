/*
 * Lists the string tokens used by chart requests: time spans, sort directions, compute modes,
 * generation modes and a customer token, each carrying a lowercase value.
 */
package com.huawei.sr.controller.bean.request.chart;

/**
 * 关于chart的枚举常量定义
 */
public enum ChartEnum
{
    /**
     * 显示类型
     */
    ONE_HOUR("one_hour"), ONE_DAY("one_day"), ONE_WEEK("one_week"), SORT_TYPE_TOP("top"), SORT_TYPE_BOTTOM(
            "bottom"), COMPUTE_MODE_AVG("avg"), COMPUTE_MODE_MAX("max"), COMPUTE_MODE_MIN("min"), GENERATIONO_MODE_ONE(
                    "one_metric"), GENERATIONO_MODE_MULTI(
                            "multiple_metrics"), CUSTOMER("customer");

    /**
     * getValue returns this token, not name(); e.g. COMPUTE_MODE_AVG yields "avg".
     */
    private String value;

    public String getValue()
    {
        return this.value;
    }

    private ChartEnum(String value)
    {
        this.value = value;
    }
}
