/*
 * Declares chart creation, update and deletion, returning the saved chart or a success flag.
 */
package com.huawei.sr.module.database.io.inf.interaction;

import com.huawei.sr.controller.bean.request.chart.Chart;

public interface InteractionWrite {
    Chart createNewChart(Chart chart);

    Chart updateChart(Chart chart);

    boolean deleteChart(Chart chart);
}
