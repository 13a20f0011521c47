/*
 * Holds the outcome of one task execution: the generated file path and, on failure, the exception,
 * whose presence is what marks the run as failed.
 */
package com.huawei.sr.module.export.exportdata.exporter;

import com.huawei.sr.module.export.beans.ReportTask;

/**
 * 任务执行结果
 */
public class CombinedTaskRunningResult
{
    private String resultFile;

    private ReportTask task;

    /**
     * Null when the run succeeded.
     */
    private Exception error;

    public String getResultFile()
    {
        return resultFile;
    }

    public void setResultFile(String resultFile)
    {
        this.resultFile = resultFile;
    }

    public ReportTask getTask()
    {
        return task;
    }

    public void setTask(ReportTask task)
    {
        this.task = task;
    }

    public Exception getError()
    {
        return error;
    }

    public void setError(Exception error)
    {
        this.error = error;
    }
}
