/*
 * Plain query bean filled through setters; unset fields stay null, and the two sort counts stay 0.
 */
package com.huawei.sr.module.database.bean;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 按指标查询对象数据的条件，可选按平均值取前/后N个对象
 */
@Getter
@Setter
public class QueryObjectByMetric {
    private String resType;

    private List<String> resId;

    private String metric;

    private TimeRange timeRange;

    private int sortTopNum;

    private int sortBotNum;
}
