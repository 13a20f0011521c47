package com.huawei.sr.module.communal.space.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * Result of the PMS space check: whether a PMS LUN is selected, a PmsCheckStatusEnum code and text.
 */
@Getter
@Setter
public class PmsCheckStatusBean {
    private boolean selected;

    private int status;

    private String description;

    public PmsCheckStatusBean(boolean selected, int status) {
        this.selected = selected;
        this.status = status;
    }
}
