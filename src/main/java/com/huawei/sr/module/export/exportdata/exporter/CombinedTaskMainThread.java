/*
 * Runs due report tasks and keeps the export folder under a size limit. Each run loads every task
 * and computes its report time range. If the task's stored next run time has passed, the run
 * generates the export through CombinedTaskManager, stores a run log on success and saves a new
 * next run time. Task execution and run-time recalculation hold one lock on this instance, so a
 * scheduler tick, a REST request and a bulk run-time update never execute tasks at the same time.
 * After each run the export folder is measured, and above 2 GB the run logs of the oldest files
 * are handed to the service for removal.
 */
package com.huawei.sr.module.export.exportdata.exporter;

import com.huawei.framework.annotation.Module;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.exception.ReportException;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.export.beans.CombinedTaskRunningLog;
import com.huawei.sr.module.export.beans.ReportTask;
import com.huawei.sr.module.export.service.IReportTaskService;
import com.huawei.sr.module.export.utils.ReportTaskUtil;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.thirdpart.common.IsmReportConstants;
import com.huawei.thirdpart.ism.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 复合报表任务执行主线程
 */
@Module(value = "report")
public class CombinedTaskMainThread
{
    private static final Logger logger = LoggerFactory.getLogger(CombinedTaskMainThread.class);

    @Autowired
    private IReportTaskService scheduleReportService;

    @Autowired
    protected IQueryData queryDao;

    private List<ReportTask> getReportTasks()
    {
        return scheduleReportService.queryAllReportTask();
    }

    /**
     * 执行所有复合报表任务
     */
    public void run()
    {
        logger.debug("start process...");
        // Loaded outside the try, so an exception here leaves run before the folder check in
        // finally is reached.
        List<ReportTask> tasks = getReportTasks();

        try
        {
            // An exception escaping one task ends the loop for the remaining tasks until the next
            // tick. executeTask catches its own errors, so such an exception comes from the steps
            // around it.
            for (ReportTask t : tasks)
            {
                executeTaskSync(t);
            }
        }
        catch (Exception e)
        {
            logger.error("ex when execute", e);
        }
        finally
        {
            // Runs even when a task throws, so the size limit is checked on every completed task
            // loop.
            monitorExportTaskFolder();
        }

        logger.debug("end process...");
    }

    /**
     * 执行任务
     *
     * @param t
     */
    @SuppressWarnings("synthetic-access")
    public boolean executeTaskSync(ReportTask t)
    {

        // Taken before waiting for the lock, so a caller that waited is judged against the time it
        // arrived, not the time it got the lock.
        long curTime = System.currentTimeMillis();
        boolean success = true;
        // run task
        synchronized (this)
        {
            // Read before the time range is calculated, so the due check below uses the value as
            // loaded.
            long nextRunTime = t.getNextRunTime();
            logger.info("next runtime of {} is: {}", t.getName(), TimeUtil.toUTCString(nextRunTime));

            // caculate task report time range
            t = ReportTaskUtil.caculateReportTimeRange(t);

            // whether this task passed its due time
            // store a runlog and calculate next run time
            if (nextRunTime > 0 && nextRunTime <= curTime)
            {
                // A zero or negative next run time never counts as due. With a next run at 1000 ms
                // and now at 1500 ms the task runs. With a next run at 2000 ms it is skipped, and
                // true is returned without changing the stored time.
                CombinedTaskRunningResult result = executeTask(t);
                if (null != result.getError())
                {
                    success = false;
                }

                // Advanced whether the run succeeded or failed, so a failed task is not retried
                // until its next scheduled time.
                updateNextRunTime(t);
            }
        }

        // Also true when the task was not due and nothing ran.
        return success;
    }

    /**
     * 执行任务
     * <p>
     * REST调用入口
     * </p>
     *
     * @param userInfo
     * @param t
     * @return
     */
    public boolean executeTask4Rest(String userInfo, ReportTask t)
    {
        // Returns false without running anything for a null task, null user info or an empty task
        // name.
        if (null == t || userInfo == null || StringUtils.isEmpty(t.getName()))
        {
            return false;
        }

        logger.debug("excute the task {}", t.getName());

        // Goes through the same lock and due-time check as scheduled runs, so a task that is not
        // yet due is not executed.
        return executeTaskSync(t);
    }

    private boolean updateNextRunTime(ReportTask t)
    {
        // caculate next task run time
        ReportTaskUtil.caculateNextRuntime(t);
        // Persists the task with the next run time just computed into it.
        return scheduleReportService.updateReportTask(t);
    }

    /**
     * 计算所有任务下次运行时间
     */
    @SuppressWarnings("synthetic-access")
    public void updateTaskRunTime()
    {
        // Holds the same lock as executeTaskSync, so run times are not rewritten while a task is
        // executing.
        synchronized (this)
        {
            logger.info("execute task run time update");

            List<ReportTask> tasks = getReportTasks();
            for (ReportTask t : tasks)
            {
                updateNextRunTime(t);
            }
        }
    }

    /**
     * 监控报表结果存放文件夹
     */
    public void monitorExportTaskFolder()
    {
        // 2147483648 bytes is 2^31, that is 2 GiB. A missing export folder counts as size 0 and
        // never triggers cleanup.
        long exportDirSize = getExportDirSize();
        // 2GB
        if (exportDirSize >= 2147483648L)
        {
            logger.error("the export dir is {}B, exceed 2GB", exportDirSize);
            cleanExportFolder();
        }
    }

    /**
     * 获取导出目录文件夹大小
     *
     * @return
     */
    private long getExportDirSize()
    {
        File exportFolder = new File(IsmReportConstants.COMBINED_TASK_EXPORT_BASEDIR);
        if (exportFolder.exists())
        {
            // sizeOfDirectory sums file sizes recursively, so any per-run working folders still
            // present are counted too.
            return FileUtils.sizeOfDirectory(exportFolder);
        }
        return 0;
    }

    /**
     * 清理导出文件所在文件夹
     */
    private void cleanExportFolder()
    {
        // Candidates are bare file names from the export folder. Logs are matched to them by the
        // file-name part of each log's result path.
        Set<String> deleteFiles = getDeleteFile();
        List<ReportTask> tasks = getReportTasks();
        for (ReportTask task : tasks)
        {
            List<CombinedTaskRunningLog> logs =
                scheduleReportService.queryAllReportTaskRunningLog(task.getId());
            if (CollectionUtils.isEmpty(logs))
            {
                continue;
            }

            List<CombinedTaskRunningLog> deleteLogs = new LinkedList<>();
            for (CombinedTaskRunningLog log : logs)
            {
                String fileName = ReportTaskUtil.getFileName(log.getResultFile());
                if (deleteFiles.contains(fileName))
                {
                    deleteLogs.add(log);
                    // Removing a matched name means at most one log, across all tasks, is selected
                    // for each file.
                    deleteFiles.remove(fileName);
                }
            }

            if (CollectionUtils.isNotEmpty(deleteLogs))
            {
                // Passes the matched logs as the removal list with nothing to add, the reverse of
                // the call in executeTask.
                scheduleReportService.updateRunLog(task, null, deleteLogs);
            }
        }
    }

    /**
     * 得到要删除的文件列表
     * 
     * @return
     */
    private Set<String> getDeleteFile()
    {
        Set<String> deleteFiles = new HashSet<>();

        List<File> files = getExportFiles();
        // Oldest first by modification time, so the oldest exports are chosen first.
        files.sort(Comparator.comparing(File::lastModified));

        long totalFileSize = 0;
        for (File f : files)
        {
            deleteFiles.add(f.getName());
            // 419430400 bytes is 400 MiB. The file that crosses the limit is included. Sizes of
            // 150, 200 and 100 MiB give running totals of 150, 350 and 450, so all three are
            // chosen.
            totalFileSize += f.length();
            // 400MB
            if (totalFileSize >= 419430400L)
            {
                break;
            }
        }
        return deleteFiles;
    }

    /**
     * 获取导出文件
     * 
     * @return
     */
    private List<File> getExportFiles()
    {

        // listFiles returns null when the folder is missing, and both that and an empty folder
        // give an empty list. The array-backed list can be sorted in place but not resized.
        File[] files = new File(IsmReportConstants.COMBINED_TASK_EXPORT_BASEDIR).listFiles();
        if (ArrayUtils.isEmpty(files))
        {
            return new ArrayList<>();
        }
        return Arrays.asList(files);
    }

    /**
     * 执行任务
     * <p>
     * 内部执行，不对外。
     * </p>
     * <p>
     * 产生结果文件，并新建文件运行记录
     * </p>
     * 
     * @param task
     * @return
     */
    private CombinedTaskRunningResult executeTask(ReportTask task)
    {
        CombinedTaskRunningResult result = new CombinedTaskRunningResult();
        CombinedTaskRunningLog log = new CombinedTaskRunningLog();
        log.setTaskId(task.getId());
        try
        {
            logger.info("Start execute task: {}", task.getName());
            // Fetched from the application context on each call.
            CombinedTaskManager combinedTaskManager = AppContext.getBean(CombinedTaskManager.class);
            String resultFile = combinedTaskManager.executeTask(task);

            // the below codes are neccessary for collecting RUN_LOG
            log.setGenerateTime(System.currentTimeMillis());
            // Only used as the log id when a result file exists.
            String uuid = UUID.randomUUID().toString();

            // A null result file counts as a failure, and no run log is stored.
            if (resultFile == null)
            {
                result.setError(new ReportException("Execute task failed.",
                    ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR));
            }
            else
            {
                result.setResultFile(resultFile);

                log.setResultFile(resultFile);
                log.setRunningLogId(uuid);
                // 0 when the result file does not exist.
                log.setFileSize(getFileLength(resultFile));

                List<CombinedTaskRunningLog> addLogs = new ArrayList<>(1);
                addLogs.add(log);
                // Stores the new log with its generation time, a fresh UUID and the file size.
                scheduleReportService.updateRunLog(task, addLogs, null);
            }
            logger.info("Task :{} result file: {}", task.getName(), resultFile);
        }
        catch (ReportException re)
        {
            result.setError(re);
            logger.error("Error when execute task:" + task.getName(), re);
        }
        catch (Exception e)
        {
            logger.error("error when execute task:" + task.getName(), e);
            // Any other exception is also recorded rather than thrown, so executeTaskSync still
            // advances the next run time.
            result.setError(e);
        }

        return result;
    }

    private long getFileLength(String resultFile)
    {
        // Returns 0 for a null path or a missing file, and logs a warning in the second case.
        if (resultFile == null)
        {
            return 0;
        }

        File f = new File(resultFile);
        if (f.exists())
        {
            return f.length();
        }

        logger.warn("Not exits file:" + resultFile);
        return 0;
    }

}
