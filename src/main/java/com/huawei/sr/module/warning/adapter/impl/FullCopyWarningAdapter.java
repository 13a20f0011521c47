/*
 * Rewrites a fastjson metric object in place, setting its "metric" entry to the full-copy write
 * bandwidth data type value and replacing any earlier value.
 */
package com.huawei.sr.module.warning.adapter.impl;

import com.alibaba.fastjson.JSONObject;
import com.huawei.sr.module.warning.adapter.WarningAdapter;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;

/**
 * @className FullCopyWarningAdapter
 * @description object class 通过汇聚指标 + 告警指标的转换来搜索汇聚指标告警
 */
public class FullCopyWarningAdapter implements WarningAdapter {
    @Override
    public void apply(JSONObject metric) {
        metric.put("metric", PerfStatObjectType.DataTypeEnum.FULLCOPY_WRITE_BANDWIDTH.getValue());
    }
}
