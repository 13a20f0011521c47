/*
 * Has no no-arg constructor; the given list is kept by reference, not copied.
 */
package com.huawei.sr.module.collect.bean;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 一个对象一次采集的数据：对象id和按指标顺序排列的值
 */
@Getter
@Setter
public class AbstractCollectInfo {
    private String id;

    private List<Double> datas;

    public AbstractCollectInfo(String id, List<Double> datas) {
        this.id = id;
        this.datas = datas;
    }
}
