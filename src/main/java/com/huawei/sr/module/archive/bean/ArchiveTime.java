/*
 * A plain holder: Lombok generates every getter and setter, and each field starts at zero.
 */
package com.huawei.sr.module.archive.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * 归档时间：起止时间、任务粒度(timeRate)和表的结束时间
 */
@Getter
@Setter
public class ArchiveTime {
    private long startTime;

    private long endTime;

    private long timeRate;

    private long tableEndTime;
}
