package com.huawei.sr.controller.bean.response.monitor;

import com.huawei.sr.controller.bean.ResourceInfo;
import lombok.Getter;
import lombok.Setter;

/**
 * Usage of one object over a time range.
 */
@Setter
@Getter
public class HotPotData extends ResourceInfo {
    private String type;

    private double usage;
}
