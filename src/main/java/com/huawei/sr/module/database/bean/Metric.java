package com.huawei.sr.module.database.bean;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 指标元数据，表中的数据按指标列表的顺序存放；相等只看指标码
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "code")
public class Metric {
    private String code;

    /**
     * False for a metric kept in the table metadata but no longer configured; its values are stored as 0.
     */
    private boolean support = true;

    public Metric(String code) {
        this.code = code;
    }
}
