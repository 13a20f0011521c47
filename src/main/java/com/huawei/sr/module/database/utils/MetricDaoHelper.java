/*
 * Looks up metric definitions per resource type from the MetricInfoCache bean, and converts
 * between metric lists and comma-separated code strings. The two lookup methods differ only in
 * which cache map they read, all metrics or collected metrics. Both share getMetricList, which
 * turns an unknown type into an empty list. List order matters because RocksDBDaoUtil.getValue
 * finds a value by the metric's position in the list.
 */
package com.huawei.sr.module.database.utils;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.communal.metricload.MetricInfoCache;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.MetricConfigInfo;

import java.util.ArrayList;
import java.util.List;

public class MetricDaoHelper {
    /**
     * 返回指标配置信息中的所有的指标信息
     * @param objType 资源对象类型
     * @return 指标信息

     */
    public static List<Metric> getSupportMetrics(String objType) {
        // The bean is fetched from the application context on each call, since these are static
        // methods and nothing is injected.
        MetricInfoCache metricCache = AppContext.getBean(MetricInfoCache.class);
        MetricConfigInfo metricInfos = metricCache.getAllMetrics().get(objType);
        List<Metric> result = getMetricList(metricInfos);
        return result;
    }

    /**
     * 返回指标配置信息中的只采集的指标信息
     * @param objType 资源对象类型
     * @return 指标信息
     */
    public static List<Metric> getCollectSupportMetrics(String objType) {
        MetricInfoCache metricCache = AppContext.getBean(MetricInfoCache.class);
        MetricConfigInfo metricInfos = metricCache.getCollectMetrics().get(objType);
        List<Metric> result = getMetricList(metricInfos);
        return result;
    }

    private static List<Metric> getMetricList(MetricConfigInfo metricInfos) {
        List<Metric> result = new ArrayList<>();
        // A type missing from the cache yields a new empty list; otherwise the list from
        // getMetricList is returned as it is.
        if (null == metricInfos) {
            return result;
        }
        return metricInfos.getMetricList();
    }

    /**
     * 格式化指标集合
     * @param strMetrics 指标集合
     * @return 指标集合
     */
    public static List<Metric> formatStringAsMetric(String[] strMetrics) {
        List<Metric> metricList = new ArrayList<>();
        // Builds one Metric per entry, in input order and with duplicates kept; a null array
        // throws NullPointerException.
        for (String metricCode : strMetrics) {
            metricList.add(new Metric(metricCode));
        }
        return metricList;
    }

    /**
     * 构建指标串
     *
     * @param metrics 指标集合
     * @return 格式化后的指标串
     */
    public static String formatMetricAsString(List<Metric> metrics) {
        StringBuilder sb = new StringBuilder();
        // A separator goes before every code except the first, so codes a, b, c give "a,b,c" and
        // an empty list gives "".
        boolean isFirstMetric = true;
        for (Metric metric : metrics) {
            if (isFirstMetric) {
                isFirstMetric = false;
                sb.append(metric.getCode());
            } else {
                sb.append(',').append(metric.getCode());
            }
        }
        return sb.toString();
    }
}
