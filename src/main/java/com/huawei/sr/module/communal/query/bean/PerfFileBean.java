/*
 * Carries one performance file record. Its fields map to CMO_* keys for fastjson, and all but the
 * tag also map for Jackson. clone returns a field-by-field copy.
 */
package com.huawei.sr.module.communal.query.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 性能文件配置
 *
 */
public class PerfFileBean implements Cloneable {
    @JSONField(name = "CMO_FILE_NODE_ID")
    @JsonProperty("CMO_FILE_NODE_ID")
    private String nodeId;

    @JSONField(name = "CMO_FILE_UPDATE_SIZE")
    @JsonProperty("CMO_FILE_UPDATE_SIZE")
    private String updateSize;

    /**
     * A primitive long, so a record without this key leaves 0 rather than null.
     */
    @JSONField(name = "CMO_FILE_UPDATE_TIME")
    @JsonProperty("CMO_FILE_UPDATE_TIME")
    private long updateTime;

    @JSONField(name = "CMO_STATISTIC_FILE")
    @JsonProperty("CMO_STATISTIC_FILE")
    private String filePath;

    /**
     * fastjson reads and writes it under CMO_FILE_TAG, but Jackson skips it, so a Jackson round
     * trip leaves it null.
     */
    @JSONField(name = "CMO_FILE_TAG")
    @JsonIgnore
    private String fileTag;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getUpdateSize() {
        return updateSize;
    }

    public void setUpdateSize(String updateSize) {
        this.updateSize = updateSize;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileTag() {
        return fileTag;
    }

    public void setFileTag(String fileTag) {
        this.fileTag = fileTag;
    }

    @Override
    public Object clone() {
        // Object.clone copies each field, and since they are Strings and a long, the copy shares
        // no mutable state with the source. The class implements Cloneable, so
        // CloneNotSupportedException is not thrown and the empty-bean fallback is not reached.
        PerfFileBean perfFileBean = null;
        try {
            perfFileBean = (PerfFileBean) super.clone();
        } catch (CloneNotSupportedException e) {
            return new PerfFileBean();
        }
        return perfFileBean;
    }
}
