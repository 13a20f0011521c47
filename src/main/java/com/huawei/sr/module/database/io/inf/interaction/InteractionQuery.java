/*
 * Declares chart reads: one chart by id, or every stored chart.
 */
package com.huawei.sr.module.database.io.inf.interaction;

import com.huawei.sr.controller.bean.request.chart.Chart;

import java.util.List;

public interface InteractionQuery {
    Chart querySpecifiedChart(String chartId);

    List<Chart> queryAllCharts();
}
