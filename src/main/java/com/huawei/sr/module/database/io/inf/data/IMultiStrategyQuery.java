/*
 * Declares one query that reads an object's metric points over a time range from several tables
 * together, returning point lists keyed by string.
 */
package com.huawei.sr.module.database.io.inf.data;

import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TimeRange;

import java.util.List;
import java.util.Map;

/**
 * 数据源多时间采点查询
 */
public interface IMultiStrategyQuery {
    Map<String, List<Point>> queryMultiDataByTimeRange(List<TableInfo> tables, String objectId,
                                                       String metricId, List<String> metrics, TimeRange timeRange);
}
