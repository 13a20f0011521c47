package com.huawei.sr.module.export.service;

import com.huawei.sr.module.export.beans.CombinedTaskRunningLog;
import com.huawei.sr.module.export.beans.ReportTask;

import java.util.List;

/**
 * IReportTaskService
 *
 */
public interface IReportTaskService {

    /**
     * queryExistReportTaskCount
     *
     * @return int
     */
    int queryExistReportTaskCount();

    /**
     * createReportTask
     *
     * @param reportTask reportTask
     * @return boolean
     */
    boolean createReportTask(ReportTask reportTask);

    /**
     * deleteReportTask
     *
     * @param reportTask reportTask
     * @return boolean
     */
    boolean deleteReportTask(ReportTask reportTask);

    /**
     * updateReportTask
     *
     * @param reportTask reportTask
     * @return boolean
     */
    boolean updateReportTask(ReportTask reportTask);

    /**
     * updateReportTaskWithLog
     *
     * @param reportTask reportTask
     * @return boolean
     */
    boolean updateReportTaskWithLog(ReportTask reportTask);

    /**
     * queryAllReportTask
     *
     * @return List<ReportTask>
     */
    List<ReportTask> queryAllReportTask();

    /**
     * queryAllReportTaskRunningLog
     *
     * @param uuid uuid
     * @return List<CombinedTaskRunningLog>
     */
    List<CombinedTaskRunningLog> queryAllReportTaskRunningLog(String uuid);

    /**
     * updateRunLog
     *
     * @param reportTask reportTask
     * @param addlogs    addlogs
     * @param delLogs    delLogs
     * @return boolean
     */
    boolean updateRunLog(ReportTask reportTask,
                         List<CombinedTaskRunningLog> addlogs,
                         List<CombinedTaskRunningLog> delLogs);

    /**
     * deleteReportTaskRunningLog
     *
     * @param reportTask reportTask
     * @param delLog     delLog
     * @return boolean
     */
    boolean deleteReportTaskRunningLog(ReportTask reportTask,
                                       CombinedTaskRunningLog delLog);

    /**
     * queryById
     *
     * @param id id
     * @return ReportTask
     */
    ReportTask queryById(String id);

    /**
     * queryReportTaskRunningLog
     *
     * @param id    id
     * @param runId runId
     * @return CombinedTaskRunningLog
     */
    CombinedTaskRunningLog queryReportTaskRunningLog(String id, String runId);

    /**
     * queryByName
     *
     * @param name name
     * @return ReportTask
     */
    ReportTask queryByName(String name);
}
