package com.huawei.sr.module.database.io.inf.data;

import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TimeRange;

import java.util.List;
import java.util.Map;

/**
 * 数据查询,分为最新值采点,单时间采点查询，多时间采点查询
 */
public interface IStrategyQuery {
    /**
     * 查询最新采点数据
     *
     * @param table    用于查询的表
     * @param resType  设备类型
     * @param resId    设备id
     * @param metricId 指标id
     * @return {@code Map<String, Point>} 数据集合
     */
    Map<String, Point> queryLatestData(TableInfo table, String resType, String resId, List<String> metricId);


    /**
     * QueryDataService calls this once per table and appends the results in table order. A null
     * return would fail at addAll.
     */
    List<Point> queryByTimeRange(TableInfo to, String resType, String resId, String metricId, TimeRange range);


    /**
     * This shares its name with the multi-table form in IMultiStrategyQuery; only the first
     * parameter type tells them apart.
     */
    Map<String, List<Point>> queryMultiDataByTimeRange(TableInfo tableInfo, String objectId, String metricId,
                                                       List<String> pointTimestamp, TimeRange timeRange);
}
