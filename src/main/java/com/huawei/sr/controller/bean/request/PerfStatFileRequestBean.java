/*
 * Carries the details of one statistics file as plain strings: name, update time, size, node ID,
 * and start and end time. Each of these maps to the same upper-case JSON key in both Jackson and
 * fastjson, while tag and number are kept out of Jackson output.
 */
package com.huawei.sr.controller.bean.request;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PerfStatFileRequestBean {
    /**
     * Each field has a Jackson and a fastjson annotation with the same key, so both libraries read
     * and write identical JSON; renaming one without the other splits the format.
     */
    @JsonProperty("CMO_STATISTIC_FILE")
    @JSONField(name = "CMO_STATISTIC_FILE")
    private String cmoStaticFile;

    @JsonProperty("CMO_FILE_UPDATE_TIME")
    @JSONField(name = "CMO_FILE_UPDATE_TIME")
    private String cmoFileUpdateTime;

    /**
     * The size is kept as text and is never parsed here, so any string is accepted.
     */
    @JsonProperty("CMO_FILE_UPDATE_SIZE")
    @JSONField(name = "CMO_FILE_UPDATE_SIZE")
    private String cmoFileUpdateSize;

    @JsonProperty("CMO_FILE_NODE_ID")
    @JSONField(name = "CMO_FILE_NODE_ID")
    private String cmoFileNodeId;

    /**
     * Start and end times are also raw strings; nothing here checks their format or that start
     * comes before end.
     */
    @JsonProperty("CMO_FILE_START_TIME")
    @JSONField(name = "CMO_FILE_START_TIME")
    private String cmoFileStartTime;

    @JsonProperty("CMO_FILE_END_TIME")
    @JSONField(name = "CMO_FILE_END_TIME")
    private String cmoFileEndTime;

    /**
     * Tag and number are skipped by Jackson and have no fastjson name, so they are set only
     * through the setters.
     */
    @JsonIgnore
    private String cmoFileTag;

    @JsonIgnore
    private String cmoFileNum;

    public String getCmoStaticFile() {
        return cmoStaticFile;
    }

    /**
     * Setters store values as given, with no trimming or null check.
     */
    public void setCmoStaticFile(String cmoStaticFile) {
        this.cmoStaticFile = cmoStaticFile;
    }

    public String getCmoFileUpdateTime() {
        return cmoFileUpdateTime;
    }

    public void setCmoFileUpdateTime(String cmoFileUpdateTime) {
        this.cmoFileUpdateTime = cmoFileUpdateTime;
    }

    public String getCmoFileUpdateSize() {
        return cmoFileUpdateSize;
    }

    public void setCmoFileUpdateSize(String cmoFileUpdateSize) {
        this.cmoFileUpdateSize = cmoFileUpdateSize;
    }

    public String getCmoFileNodeId() {
        return cmoFileNodeId;
    }

    public void setCmoFileNodeId(String cmoFileNodeId) {
        this.cmoFileNodeId = cmoFileNodeId;
    }

    public String getCmoFileStartTime() {
        return cmoFileStartTime;
    }

    public void setCmoFileStartTime(String cmoFileStartTime) {
        this.cmoFileStartTime = cmoFileStartTime;
    }

    public String getCmoFileEndTime() {
        return cmoFileEndTime;
    }

    public void setCmoFileEndTime(String cmoFileEndTime) {
        this.cmoFileEndTime = cmoFileEndTime;
    }

    public String getCmoFileTag() {
        return cmoFileTag;
    }

    public void setCmoFileTag(String cmoFileTag) {
        this.cmoFileTag = cmoFileTag;
    }

    public String getCmoFileNum() {
        return cmoFileNum;
    }

    public void setCmoFileNum(String cmoFileNum) {
        this.cmoFileNum = cmoFileNum;
    }
}
