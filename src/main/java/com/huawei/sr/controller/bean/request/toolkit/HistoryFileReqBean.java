package com.huawei.sr.controller.bean.request.toolkit;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

/**
 * Time range of the history files to package.
 */
@Setter
@Getter
public class HistoryFileReqBean {
    @JsonProperty("start_time")
    private long startTime;

    @JsonProperty("end_time")
    private long endTime;
}
