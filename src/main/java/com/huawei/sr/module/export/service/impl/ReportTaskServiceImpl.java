/*
 * Stores report tasks and their running logs as UTF-8 strings (the beans' toString) in the RocksDB
 * config column family through the injected query and write DAOs. Task keys come from
 * ReportTaskUtil.getReportTaskRocksDBKey(id), and log keys from genReportTaskRunningLogKey(taskId,
 * logId). deleteReportTask, updateReportTask and updateRunLog take the shared reportTaskLock while
 * they read the stored logs and write. Deletion and running-log changes group their writes in one
 * WriteBatch, so a task record and its logs change together. updateRunLog enforces each task's
 * retention number by pruning the oldest logs and deleting their exported files once the batch has
 * been written.
 */
package com.huawei.sr.module.export.service.impl;

import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.database.Database;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.export.beans.CombinedTaskRunningLog;
import com.huawei.sr.module.export.beans.ReportTask;
import com.huawei.sr.module.export.service.IReportTaskService;
import com.huawei.sr.module.export.utils.ReportTaskUtil;
import com.huawei.sr.utils.ResourceUtil;
import com.huawei.thirdpart.common.IsmReportConstants;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * ReportTaskServiceImpl
 *
 */
@Module("report")
public class ReportTaskServiceImpl implements IReportTaskService {

    /**
     * 日志
     */
    private static final Logger logger = LoggerFactory.getLogger(ReportTaskServiceImpl.class);

    /**
     * One lock per service instance. It serializes the read-then-write sequences on a task's log
     * set, so two log updates cannot both compute the retention from the same snapshot.
     */
    private Lock reportTaskLock = new ReentrantLock();

    @Autowired
    protected IQueryData queryDao;

    @Autowired
    protected IWriteData writeDao;

    @Autowired
    private Database db;

    @Override
    public int queryExistReportTaskCount() {
        // Counts by loading every stored task.
        List<ReportTask> reportTaskList = queryDao.queryAllReportTask();
        return reportTaskList.size();
    }

    @Override
    public boolean createReportTask(ReportTask reportTask) {
        // A new random UUID becomes the id, the export count starts at 0, and the next run time is
        // computed before serialization so that it is stored with the task. This method runs
        // without the lock.
        String uuid = getReportTaskId();
        String rockDBkey = ReportTaskUtil.getReportTaskRocksDBKey(uuid);
        reportTask.setId(uuid);
        reportTask.setExportCount(0);
        ReportTaskUtil.caculateNextRuntime(reportTask);
        logger.debug("[ReportTaskServiceImpl] saveReportTask key:{} value:{}",
                rockDBkey, reportTask.toString());
        ColumnFamilyHandle configTableHandle = queryDao.getConfigTable();
        boolean result = writeDao.writeData(configTableHandle,
                rockDBkey.getBytes(StandardCharsets.UTF_8),
                reportTask.toString().getBytes(StandardCharsets.UTF_8));
        return result;
    }

    @Override
    public boolean deleteReportTask(ReportTask reportTask) {
        // Returns false before locking when the config column family handle is missing.
        ColumnFamilyHandle configCf = this.queryDao.getConfigTable();
        if (null == configCf) {
            logger.error("the config column family handle is null");
            return false;
        }
        this.reportTaskLock.lock();
        boolean batchWriteData;
        try (WriteBatch writeBatch = new WriteBatch()) {
            // Logs are read inside the lock, so updateRunLog cannot add logs between this read and
            // the batch write.
            List<CombinedTaskRunningLog> logs = queryAllReportTaskRunningLog(reportTask.getId());
            for (CombinedTaskRunningLog log : logs) {
                writeBatch.delete(configCf,
                        ReportTaskUtil.genReportTaskRunningLogKey(log.getTaskId(),
                                log.getRunningLogId()).getBytes(StandardCharsets.UTF_8));
                // Result files are removed while the batch is being built, before batchWriteData
                // runs. A failed file delete is only logged and does not stop the task deletion.
                boolean deleteFlag = new File(log.getResultFile()).delete();
                if (!deleteFlag) {
                    logger.error("delete task log file {} error.", log.getResultFile());
                }
            }
            writeBatch.delete(configCf,
                    ReportTaskUtil.getReportTaskRocksDBKey(reportTask.getId()).getBytes(StandardCharsets.UTF_8));
            // The result is the batch write's own result; a RocksDBException instead gives false.
            batchWriteData = this.writeDao.batchWriteData(writeBatch);

        } catch (RocksDBException e) {
            logger.error(e.getMessage());
            return false;
        } finally {
            this.reportTaskLock.unlock();
        }
        return batchWriteData;
    }

    @Override
    public boolean updateReportTaskWithLog(ReportTask reportTask) {
        // Behaves exactly like updateReportTask.
        return this.updateReportTask(reportTask);
    }

    @Override
    public boolean updateReportTask(ReportTask reportTask) {
        this.reportTaskLock.lock();
        try {
            // The export count is recomputed from the stored running logs, so the persisted record
            // matches them. The next run time is then recalculated and the whole record is
            // overwritten under the same key.
            List<CombinedTaskRunningLog> logRrunlogs = this.queryDao.queryAllTaskRunningLog(reportTask.getId());
            int size = logRrunlogs.size();
            reportTask.setExportCount(size);

            logger.debug("[ReportTaskServiceImpl] setReportTask ReportTask:{}", reportTask);
            String rocksDBkey = ReportTaskUtil.getReportTaskRocksDBKey(reportTask.getId());
            ReportTaskUtil.caculateNextRuntime(reportTask);
            logger.debug("[ReportTaskServiceImpl] setReportTask rocksDBkey:{}", rocksDBkey);
            return this.writeDao.writeData(this.queryDao.getConfigTable(),
                    rocksDBkey.getBytes(StandardCharsets.UTF_8),
                    reportTask.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            this.reportTaskLock.unlock();
        }
    }

    @Override
    public List<CombinedTaskRunningLog> queryAllReportTaskRunningLog(String taskId) {
        // Reads without taking the lock.
        return this.queryDao.queryAllTaskRunningLog(taskId);
    }

    @Override
    public CombinedTaskRunningLog queryReportTaskRunningLog(String taskId, String logid) {
        return this.queryDao.queryTaskRunningLog(taskId, logid);
    }

    @Override
    public List<ReportTask> queryAllReportTask() {
        // For each content whose object type is not CONTROLLER, each entity's display name is
        // refreshed from the current resource map; a blank lookup keeps the stored name. Only the
        // returned objects change; nothing is written back.
        List<ReportTask> reportTasks = this.queryDao.queryAllReportTask();
        reportTasks.forEach(reportTask -> reportTask.getContent().forEach(reportContent -> {
            if (!StringUtils.equals(reportContent.getObjectTypeEnum(),
                    String.valueOf(PerfStatObjectType.ObjectTypeEnum.CONTROLLER.getValue()))) {
                reportContent.getEntities().forEach(customeEntity -> {
                    String resourceNameById = ResourceUtil.findResourceNameById(
                            this.db.getResourceMap(), reportContent.getObjectTypeEnum(), customeEntity.getId());
                    if (!StringUtils.isBlank(resourceNameById)) {
                        customeEntity.setName(resourceNameById);
                    }
                });
            }
        }));
        return reportTasks;
    }

    @Override
    public boolean updateRunLog(ReportTask reportTask,
                                List<CombinedTaskRunningLog> addlogs,
                                List<CombinedTaskRunningLog> delLogs
    ) {
        // Returns false if a RocksDBException occurs or batchWriteData reports a failure.
        boolean success = true;
        ColumnFamilyHandle configCf = this.queryDao.getConfigTable();
        this.reportTaskLock.lock();
        try (WriteBatch writeBatch = new WriteBatch()) {
            // The map is keyed by running log id, which getDelRunninglogs relies on and changes in
            // place.
            Map<String, CombinedTaskRunningLog> runningLogs
                    = this.queryDao.queryRunningLog(reportTask.getId());

            // Must run before the task is serialized below, because it also sets the task's export
            // count.
            delLogs = this.getDelRunninglogs(reportTask, addlogs, delLogs, runningLogs);
            String taskKey = ReportTaskUtil.getReportTaskRocksDBKey(reportTask.getId());
            // The task record, the new logs and the deletions all go into one batch, so they are
            // applied together or not at all.
            writeBatch.put(configCf,
                    taskKey.getBytes(StandardCharsets.UTF_8),
                    reportTask.toString().getBytes(StandardCharsets.UTF_8));

            if (CollectionUtils.isNotEmpty(addlogs)) {
                for (CombinedTaskRunningLog addlog : addlogs) {
                    String logKey = ReportTaskUtil.genReportTaskRunningLogKey(addlog.getTaskId(), addlog.getRunningLogId());
                    writeBatch.put(configCf, logKey.getBytes(StandardCharsets.UTF_8),
                            addlog.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (CollectionUtils.isNotEmpty(delLogs)) {
                for (CombinedTaskRunningLog logInfo : delLogs) {
                    writeBatch.delete(configCf,
                            ReportTaskUtil.genReportTaskRunningLogKey(logInfo.getTaskId(), logInfo.getRunningLogId()).getBytes(StandardCharsets.UTF_8));
                }
            }
            success = this.writeDao.batchWriteData(writeBatch);
            // The files are deleted only after the batch is written, using the already pruned
            // list.
            if (success && CollectionUtils.isNotEmpty(delLogs)) {
                this.delRunningLogFile(delLogs);
            }
        } catch (RocksDBException e) {
            logger.error(e.getMessage());
            success = false;
        } finally {
            this.reportTaskLock.unlock();
        }
        return success;
    }

    @Override
    public boolean deleteReportTaskRunningLog(ReportTask reportTask,
                                              CombinedTaskRunningLog delLog
    ) {
        // Runs updateRunLog with no additions. A log whose id is not stored is dropped by
        // getDelRunninglogs, so then only the task record is rewritten, with a recomputed count.
        List<CombinedTaskRunningLog> delLogs = new ArrayList<>(1);
        delLogs.add(delLog);
        return this.updateRunLog(reportTask, null, delLogs);
    }


    /**
     * Turns the stored logs into the set that remains. Requested deletions that exist are removed
     * from allLogs; ids not stored are dropped from delLogs, and a null delLogs becomes a new
     * list. When the remaining logs plus the additions exceed the retention number, the oldest
     * stored logs are added to delLogs until the excess is covered, and the export count becomes
     * the retention number; otherwise the count is that total. For example, with retention 5, 6
     * stored logs, 1 valid deletion and 1 addition: 5 + 1 = 6 > 5, so the single oldest is added
     * and the count becomes 5.
     */
    private List<CombinedTaskRunningLog> getDelRunninglogs(ReportTask reportTask,
                                                           List<CombinedTaskRunningLog> addlogs,
                                                           List<CombinedTaskRunningLog> delLogs,
                                                           Map<String, CombinedTaskRunningLog> allLogs
    ) {
        int newlogSize = 0;
        if (CollectionUtils.isNotEmpty(addlogs)) {
            newlogSize = addlogs.size();
        }
        if (null == delLogs) {
            delLogs = new ArrayList<>();
        }
        if (CollectionUtils.isNotEmpty(delLogs)) {
            Iterator<CombinedTaskRunningLog> dellogIterator = delLogs.iterator();
            while (dellogIterator.hasNext()) {
                CombinedTaskRunningLog delLog = dellogIterator.next();
                if (allLogs.containsKey(delLog.getRunningLogId())) {
                    allLogs.remove(delLog.getRunningLogId());
                } else {
                    dellogIterator.remove();
                }
            }
        }

        int logSize = allLogs.size() + newlogSize;
        if (reportTask.getRetentionNumber() < logSize) {
            logger.info("reportTask retaintion is {}, the running log count is {}",
                    reportTask.getRetentionNumber(),
                    logSize);
            Map<String, CombinedTaskRunningLog> tmpLogs = new LinkedHashMap<>();
            // Sorted ascending by generateTime, so the LinkedHashMap iterates oldest first.
            allLogs.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue(Comparator.comparing(CombinedTaskRunningLog::getGenerateTime)))
                    .forEachOrdered(entry -> tmpLogs.put(entry.getKey(), entry.getValue()));

            int deletingLog = logSize - reportTask.getRetentionNumber();
            for (Map.Entry<String, CombinedTaskRunningLog> entry : tmpLogs.entrySet()) {
                delLogs.add(entry.getValue());
                // deletingLog is at least 1 here because the retention number is below logSize, so
                // at least one log is always queued.
                if (--deletingLog <= 0) {
                    break;
                }
            }
            reportTask.setExportCount(reportTask.getRetentionNumber());
            return delLogs;
        }
        reportTask.setExportCount(logSize);
        return delLogs;
    }

    /**
     * The path to delete is the file name from the stored resultFile joined to
     * COMBINED_TASK_EXPORT_BASEDIR; the directory part of resultFile is not used. Failures are
     * only logged.
     */
    private void delRunningLogFile(List<CombinedTaskRunningLog> delLogs) {
        String fileNameWithPath;
        String fileNameForHeader;
        String fileName;
        for (CombinedTaskRunningLog logInfo : delLogs) {
            fileNameWithPath = logInfo.getResultFile();
            fileNameForHeader = ReportTaskUtil.getFileName(fileNameWithPath);
            fileName = IsmReportConstants.COMBINED_TASK_EXPORT_BASEDIR + File.separatorChar + fileNameForHeader;
            if (StringUtils.isNotEmpty(fileName) && !(new File(fileName).delete())) {
                logger.error("delete exported file {} failed", fileName);
            }
        }
    }

    @Override
    public ReportTask queryById(String id) {
        return this.queryDao.queryReportTaskById(id);
    }

    @Override
    public ReportTask queryByName(String name) {
        // Goes through queryAllReportTask, so entity names are refreshed here too. It returns the
        // first task whose name matches exactly and case-sensitively, or null.
        List<ReportTask> allReportTask = this.queryAllReportTask();
        if (CollectionUtils.isEmpty(allReportTask)) {
            return null;
        }
        List<ReportTask> filteByNameList = allReportTask.stream()
                .filter(reportTask -> reportTask.getName().equals(name))
                .collect(Collectors.toList());
        return CollectionUtils.isEmpty(filteByNameList) ? null : filteByNameList.get(0);
    }

    private String getReportTaskId() {
        // A random version-4 UUID in its standard 36-character text form.
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

}
