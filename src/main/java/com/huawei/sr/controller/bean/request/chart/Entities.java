package com.huawei.sr.controller.bean.request.chart;

import lombok.Getter;
import lombok.Setter;

/**
 * One object shown in a chart; deleted marks an object that no longer exists.
 */
@Setter
@Getter
public class Entities {
    private String id;

    private String name;

    private boolean deleted;
}
