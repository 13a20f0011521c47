/*
 * Holds a start and end time in milliseconds and derives the span between them.
 */
package com.huawei.sr.module.database.bean;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 时间范围(毫秒)，存储时以fastjson序列化
 */
@Getter
@Setter
@NoArgsConstructor
public class TimeRange {
    private long startTime;

    private long endTime;

    public TimeRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Kept out of JSON so the derived span is not stored beside the two fields. For example, 1000
     * to 61000 gives 60000, and a reversed range gives a negative span.
     */
    @JSONField(serialize = false)
    public long getMillisecondBetween() {
        return endTime - startTime;
    }
}
