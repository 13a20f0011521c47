package com.huawei.sr.module.export.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Record of one generated export file for a combined task. Jackson maps the fields to the
 * snake_case keys log_id, task_id, file_name, generate_time and file_size.
 */
public class CombinedTaskRunningLog extends BaseBean
{
    
    private static final Log LOGGER = LogFactory.getLog(CombinedTaskRunningLog.class);
    
    // 日志ID,主键
    @JsonProperty("log_id")
    private String runningLogId;
    
    // 组合指标Id
    @JsonProperty("task_id")
    private String taskId;
    
    // 导出生成的文件名
    @JsonProperty("file_name")
    private String resultFile;
    
    // 表格生成时间
    @JsonProperty("generate_time")
    private long generateTime;
    
    //生成文件大小
    @JsonProperty("file_size")
    private long fileSize;
    
    /**
     * 获取 runningLogId
     * 
     * @return 返回 runningLogId
     */
    public String getRunningLogId()
    {
        return runningLogId;
    }
    
    /**
     * 设置 runningLogId
     * 
     * @param runningLogId 对runningLogId进行赋值
     */
    public void setRunningLogId(String runningLogId)
    {
        this.runningLogId = runningLogId;
    }
    
    /**
     * 获取 taskId
     * 
     * @return 返回 taskId
     */
    public String getTaskId()
    {
        return taskId;
    }
    
    /**
     * 设置 taskId
     * 
     * @param taskId 对taskId进行赋值
     */
    public void setTaskId(String taskId)
    {
        this.taskId = taskId;
    }
    
    /**
     * 获取 resultFile
     * 
     * @return 返回 resultFile
     */
    public String getResultFile()
    {
        return resultFile;
    }
    
    /**
     * 设置 resultFile
     * 
     * @param resultFile 对resultFile进行赋值
     */
    public void setResultFile(String resultFile)
    {
        this.resultFile = resultFile;
    }
    
    /**
     * 获取 generateTime
     * 
     * @return 返回 generateTime
     */
    public long getGenerateTime()
    {
        // Zero when never set, since generateTime is a primitive long.
        return generateTime;
    }
    
    /**
     * 设置 generateTime
     * 
     * @param generateTime 对generateTime进行赋值
     */
    public void setGenerateTime(long generateTime)
    {
        this.generateTime = generateTime;
    }

    /**
     * @return 返回 fileSize
     */
    public long getFileSize()
    {
        // Zero when never set, since fileSize is a primitive long.
        return fileSize;
    }

    /**
     * @param fileSize 对fileSize进行赋值
     */
    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
    }
    
}
