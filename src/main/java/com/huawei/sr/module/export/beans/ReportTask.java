/*
 * Bean for a scheduled report task that Jackson and fastjson both map to the same snake_case keys
 * through paired annotations. Some Java names differ from their keys, such as runTime for run_time
 * and timeSegment for time_segments.
 */
package com.huawei.sr.module.export.beans;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * A scheduled report task: what to export, when, and to whom.
 */
@Setter
@Getter
public class ReportTask extends BaseBean {
    @JsonProperty("id")
    @JSONField(name = "id")
    private String id;

    @JsonProperty("name")
    @JSONField(name = "name")
    private String name;

    /** day, week or month */
    @JsonProperty("frequency")
    @JSONField(name = "frequency")
    private String frequency;

    @JsonProperty("run_time")
    @JSONField(name = "run_time")
    private RunTime runTime;

    /** day of week (1..7) or of month (1..31, 0 = last day) */
    @JsonProperty("run_day")
    @JSONField(name = "run_day")
    private int runDay;

    /** 0 = unset */
    @JsonProperty("schedule_begin")
    @JSONField(name = "schedule_begin")
    private long scheduleBegin;

    /** 0 = unset */
    @JsonProperty("schedule_end")
    @JSONField(name = "schedule_end")
    private long scheduleEnd;

    @JsonProperty("advanced")
    @JSONField(name = "advanced")
    private boolean advanced;

    /** 0 = no further run */
    @JsonProperty("next_run_time")
    @JSONField(name = "next_run_time")
    private long nextRunTime;

    /**
     * The Java name is singular but the key is time_segments; changing either stops existing JSON
     * from binding to this field.
     */
    @JsonProperty("time_segments")
    @JSONField(name = "time_segments")
    private String timeSegment;

    @JsonProperty("begin_time")
    @JSONField(name = "begin_time")
    private long beginTime;

    @JsonProperty("end_time")
    @JSONField(name = "end_time")
    private long endTime;

    /**
     * ParamUtils.checkExportFormat compares this case-insensitively with the Format names pdf,
     * html, csv, xml and excel.
     */
    @JsonProperty("format")
    @JSONField(name = "format")
    private String format;

    /**
     * ParamUtils.checkLanguageFormat accepts only "zh" or "en", matched case-sensitively.
     */
    @JsonProperty("language")
    @JSONField(name = "language")
    private String language;

    /**
     * ParamUtils.checkContentParam rejects a null list, and checkReportContent allows at most 50
     * entries.
     */
    @JsonProperty("content")
    @JSONField(name = "content")
    private List<ReportContent> content;

    @JsonProperty("email_enable")
    @JSONField(name = "email_enable")
    private boolean emailEnable;

    @JsonProperty("email")
    @JSONField(name = "email")
    private List<String> email;

    /**
     * ParamUtils.checkMaxRetainedNum accepts values from 1 to 100.
     */
    @JsonProperty("retention_number")
    @JSONField(name = "retention_number")
    private int retentionNumber;

    /**
     * ParamUtils.checkExportCount accepts values from 0 to 100, so unlike retention_number, 0
     * passes.
     */
    @JsonProperty("export_count")
    @JSONField(name = "export_count")
    private int exportCount;

    /**
     * Time of day a task runs at.
     */
    @Setter
    @Getter
    public static class RunTime extends BaseBean {
        /**
         * Hour and minute are plain ints with no range check in this bean.
         */
        @JsonProperty("hour")
        @JSONField(name = "hour")
        private int hour;

        @JsonProperty("minute")
        @JSONField(name = "minute")
        private int minute;
    }
}
