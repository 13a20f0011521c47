/*
 * Describes one performance statistics file entry as a Jackson-mapped bean: a node id, an update
 * size, an update time and a file name. Each field is written and read under the uppercase key
 * given in its JsonProperty annotation instead of its Java name, and the getters and setters only
 * copy values with no checks.
 */
package com.huawei.sr.controller.bean.response.perf;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 性能统计文件列表
 */
public class PerfStatFileData
{
    /**
     * The annotation sits on the field, and Jackson applies it to the matching getter and setter
     * too, so the JSON key is CMO_FILE_NODE_ID rather than cmoFileNodeId.
     */
    @JsonProperty(value = "CMO_FILE_NODE_ID")
    private String cmoFileNodeId;

    /**
     * Primitive long, so a missing key leaves 0 rather than null, and the same holds for the
     * update time below.
     */
    @JsonProperty(value = "CMO_FILE_UPDATE_SIZE")
    private long cmoFileUpdateSize;

    @JsonProperty(value = "CMO_FILE_UPDATE_TIME")
    private long cmoFileUpdateTime;

    @JsonProperty(value = "CMO_STATISTIC_FILE")
    private String cmoStatisticFile;

    /**
     * Jackson needs this no-argument constructor to create the bean before it calls the setters.
     */
    public PerfStatFileData()
    {

    }

    /**
     * The arguments follow the field order: node id, update size, update time, then file name.
     */
    public PerfStatFileData(String cmoFileNodeId, long cmoFileUpdateSize, long cmoFileUpdateTime,
            String cmoStatisticFile)
    {
        this.cmoFileNodeId = cmoFileNodeId;
        this.cmoFileUpdateSize = cmoFileUpdateSize;
        this.cmoFileUpdateTime = cmoFileUpdateTime;
        this.cmoStatisticFile = cmoStatisticFile;
    }

    public String getCmoFileNodeId()
    {
        return cmoFileNodeId;
    }

    public void setCmoFileNodeId(String cmoFileNodeId)
    {
        this.cmoFileNodeId = cmoFileNodeId;
    }

    public long getCmoFileUpdateSize()
    {
        return cmoFileUpdateSize;
    }

    public void setCmoFileUpdateSize(long cmoFileUpdateSize)
    {
        this.cmoFileUpdateSize = cmoFileUpdateSize;
    }

    public long getCmoFileUpdateTime()
    {
        return cmoFileUpdateTime;
    }

    public void setCmoFileUpdateTime(long cmoFileUpdateTime)
    {
        this.cmoFileUpdateTime = cmoFileUpdateTime;
    }

    public String getCmoStatisticFile()
    {
        return cmoStatisticFile;
    }

    public void setCmoStatisticFile(String cmoStatisticFile)
    {
        this.cmoStatisticFile = cmoStatisticFile;
    }

}
