package com.huawei.sr.module.warning.adapter;

import com.alibaba.fastjson.JSONObject;

/**
 * @className WarningAdapter
 * @description 告警指标适配器
 */
public interface WarningAdapter {
    /**
     * 转换指标
     *
     * @param metric 指标
     */
    void apply(JSONObject metric);
}
