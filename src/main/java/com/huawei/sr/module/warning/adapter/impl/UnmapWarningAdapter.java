/*
 * Rewrites a fastjson metric object in place, setting its "metric" entry to the unmap bandwidth
 * data type value and overwriting any earlier value.
 */
package com.huawei.sr.module.warning.adapter.impl;

import com.alibaba.fastjson.JSONObject;
import com.huawei.sr.module.warning.adapter.WarningAdapter;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;

/**
 * @className UnmapWarningAdapter
 * @description object class 通过汇聚指标 + 告警指标的转换来搜索汇聚指标告警
 */
public class UnmapWarningAdapter implements WarningAdapter {
    @Override
    public void apply(JSONObject metric) {
        metric.put("metric", PerfStatObjectType.DataTypeEnum.UNMAP_BANDWIDTH.getValue());
    }
}
