/*
 * Holds one flag, set only through its setter and written by Jackson under the key
 * isExceedSwapThreshold.
 */
package com.huawei.sr.module.communal.space.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PmsStatus {
    @JsonProperty("isExceedSwapThreshold")
    private boolean isExceedSwapThresh;

    public void setExceedSwapThresh(boolean exceedSwapThresh) {
        isExceedSwapThresh = exceedSwapThresh;
    }
}
