/*
 * Exposes REST endpoints under /pms for scheduled report-export tasks. They create, list, update
 * and delete tasks, run a task at once, and list, delete or download the logs and result files of
 * past runs. Each handler checks its ids with ParamUtils, then fetches the ReportTaskServiceImpl
 * or MonitorApiService bean from AppContext on every call, so the controller holds no mutable
 * state. Create and update first pass the whole task through doParameterValidate, which may also
 * rewrite the hour, minute, compute mode or content id before the service stores the task.
 * Failures surface as typed exceptions rather than as error response beans.
 */
package com.huawei.sr.controller;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.annotation.ExterAttack;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.exception.AmountLimitException;
import com.huawei.sr.exception.DeleteNotExistReportTaskException;
import com.huawei.sr.exception.ItemRepeatException;
import com.huawei.sr.exception.NextRuntimeInvalidException;
import com.huawei.sr.exception.ObjectNotExistException;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.exception.TimeOutRangException;
import com.huawei.sr.module.export.beans.CombinedTaskRunningLog;
import com.huawei.sr.module.export.beans.CustomeEntity;
import com.huawei.sr.module.export.beans.ReportContent;
import com.huawei.sr.module.export.beans.ReportTask;
import com.huawei.sr.module.export.service.IReportTaskService;
import com.huawei.sr.module.export.service.impl.ReportTaskServiceImpl;
import com.huawei.sr.module.export.utils.ReportTaskUtil;
import com.huawei.sr.service.MonitorApiService;
import com.huawei.sr.utils.AlarmConstants;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.HttpAccessUtils;
import com.huawei.sr.utils.ParamUtils;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every endpoint requires a Shiro permission: performance_R for the task list, the log list and
 * the file download, and performance_W for all changes and for the immediate export.
 */
@RestController
@RequestMapping("/pms")
public class ReportAPIController {
    private static final Logger logger = LoggerFactory.getLogger(ReportAPIController.class);

    /**
     * timeSegment value that marks a custom time range. With it, doParameterValidate checks
     * beginTime and endTime; with any other value, the segment must be one of the values
     * ParamUtils accepts.
     */
    private static final String CUSTOM_TIME_RANGE = "customer";

    /**
     * 上报定时报表
     *
     * @param reportTask 定时报表
     * @return 上报结果
     * @throws AmountLimitException 数量超过上限
     * @throws NextRuntimeInvalidException 定时报表的下一次运行时间不对
     * @throws ItemRepeatException 定时报表名重复
     */
    @SuppressWarnings("checkstyle:NoFinalizer")
    @PostMapping("/report_task")
    @RequiresPermissions("performance_W")
    @ExterAttack
    public MonitorResponseBean createReportTask(@RequestBody ReportTask reportTask) throws AmountLimitException,
            NextRuntimeInvalidException, ItemRepeatException, ParamErrorException, TimeOutRangException {
        // 参数校验
        doParameterValidate(reportTask);

        // Upper bound on stored tasks. The check below uses >=, so with 99 tasks stored a create
        // passes, and with 100 stored the next create fails with AmountLimitException.
        final int maxStoreCount = 100;
        MonitorResponseBean monitorResponseBean = new MonitorResponseBean();
        // The service bean is looked up from the application context on each request instead of
        // being injected into a field.
        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);
        int existsTaskCount = scheduleReportService.queryExistReportTaskCount();
        if (existsTaskCount >= maxStoreCount) {
            throw new AmountLimitException("REPORT_TASK_NUM_LIMIT");
        }

        // Names must be unique across tasks. This lookup runs only after validation, so a
        // malformed name fails with ParamErrorException before any repeat check.
        ReportTask queryRocksdbByName = scheduleReportService.queryByName(reportTask.getName());
        if (queryRocksdbByName != null) {
            throw new ItemRepeatException("REPORT_TASK_REPEAT_NAME");
        }

        // 判断下一次运行时间
        if (ReportTaskUtil.isNextRunTimeOutOfRuntimeRange(reportTask)) {
            // The next-run check comes after the count and name checks. The failing task and the
            // create alarm code go into the exception so it can report which task was refused.
            throw new NextRuntimeInvalidException("The current execution time is not in the export time range",
                    AlarmConstants.CREATE_EXPORT_TASK_FAIL, ErrorCodeConstant.REQUEST_PARAMETER_ERROR, reportTask);
        }

        // The task is stored only when every check above has passed. The response bean is empty,
        // so success carries no data.
        scheduleReportService.createReportTask(reportTask);
        return monitorResponseBean;
    }

    /**
     * 查询定时报表
     *
     * @return 查询结果
     */
    @GetMapping("/report_task")
    @RequiresPermissions("performance_R")
    @ExterAttack
    public MonitorResponseBean queryReportTask() {
        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);
        List<ReportTask> reportTaskList = scheduleReportService.queryAllReportTask();
        // Sorts by name with a Collator for the Chinese locale, so names follow that locale's
        // collation instead of raw code-point order. A new Collator instance is obtained for each
        // comparison.
        reportTaskList.sort((reportTask1, reportTask2) -> Collator.getInstance(Locale.CHINESE)
                .compare(reportTask1.getName(), reportTask2.getName()));
        return new MonitorResponseBean(reportTaskList);
    }

    /**
     * 修改定时报表
     *
     * @param reportTask 定时报表
     * @return 修改结果
     * @throws NextRuntimeInvalidException 定时报表的下一次运行时间不对
     * @throws ItemRepeatException 定时报表名重复
     * @throws ParamErrorException 参数校验错误
     * @throws AmountLimitException 数量超过上限
     */
    @PutMapping("/report_task")
    @RequiresPermissions("performance_W")
    @ExterAttack
    public MonitorResponseBean updateReportTask(@RequestBody ReportTask reportTask) throws NextRuntimeInvalidException,
            ItemRepeatException, ParamErrorException, AmountLimitException, TimeOutRangException {
        MonitorResponseBean monitorResponseBean = new MonitorResponseBean();

        // The id is checked before the body, so a bad id fails without any of the body's fields
        // being examined.
        ParamUtils.checkTaskId(reportTask.getId());

        // 参数校验
        doParameterValidate(reportTask);

        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);

        // 任务信息要保持不变的字段 必须从数据库获取
        ReportTask taskInDB = scheduleReportService.queryById(reportTask.getId());
        if (null != taskInDB) {
            // exportCount is taken from the stored task, replacing whatever the client sent.
            // Validation has already run on the client's value, so that value must still pass
            // checkExportCount.
            reportTask.setExportCount(taskInDB.getExportCount());
        }

        // When an existing task is renamed, the new name must not belong to another task. Keeping
        // the same name skips the lookup, so a task never clashes with itself.
        if (taskInDB != null && !taskInDB.getName().equals(reportTask.getName())) {
            if (scheduleReportService.queryByName(reportTask.getName()) != null) {
                throw new ItemRepeatException("REPORT_TASK_REPEAT_NAME");
            }
        }

        // When the id matches no stored task, the name must be free, as it must be for a create.
        if (taskInDB == null && scheduleReportService.queryByName(reportTask.getName()) != null) {
            throw new ItemRepeatException("REPORT_TASK_REPEAT_NAME");
        }

        // 判断下一次运行时间
        if (ReportTaskUtil.isNextRunTimeOutOfRuntimeRange(reportTask)) {
            // Same next-run check as on create, but reported with the modify alarm code.
            throw new NextRuntimeInvalidException("The current execution time is not in the export time range",
                    AlarmConstants.MODIFY_EXPORT_TASK_FAIL, ErrorCodeConstant.REQUEST_PARAMETER_ERROR, reportTask);
        }

        // Saves through the service's update method that also writes a log entry. The empty
        // response bean signals success.
        scheduleReportService.updateReportTaskWithLog(reportTask);
        return monitorResponseBean;
    }

    /**
     * 删除定时报表
     *
     * @param id 定时报表id
     * @return 删除结果
     * @throws ParamErrorException 参数校验错误
     */
    @DeleteMapping("/report_task/{id}")
    @RequiresPermissions("performance_W")
    @ExterAttack
    public MonitorResponseBean deleteReportTask(@PathVariable String id)
            throws ParamErrorException, DeleteNotExistReportTaskException {
        ParamUtils.checkTaskId(id);
        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);

        // A task must exist before it is deleted. The service receives the stored object rather
        // than only the id.
        ReportTask reportTask = scheduleReportService.queryById(id);
        if (reportTask == null) {
            throw new DeleteNotExistReportTaskException("the specified export task does not exist");
        }
        scheduleReportService.deleteReportTask(reportTask);
        return new MonitorResponseBean();
    }

    /**
     * 立即执行定时导出任务，产生一份报表文件
     *
     * @param taskId 定时报表id
     * @return 执行报表结果
     * @throws ParamErrorException 参数校验错误
     */
    @GetMapping("/report_task/export")
    @RequiresPermissions("performance_W")
    @ExterAttack
    public MonitorResponseBean exportReportTaskData(@RequestParam("task_id") String taskId)
            throws ParamErrorException, ObjectNotExistException {
        // The id format is checked before the lookup, so an invalid id gives ParamErrorException
        // and a well-formed but unknown id gives ObjectNotExistException.
        ParamUtils.checkTaskId(taskId);
        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);
        ReportTask reportTask = scheduleReportService.queryById(taskId);
        if (null == reportTask) {
            logger.error("report task id does not exist.");
            throw new ObjectNotExistException("The task id does not exist.");
        }

        // 手动执行前校正开始时间
        reportTask.setBeginTime(ParamUtils.checkBeginTime(reportTask.getBeginTime(), reportTask.getEndTime()));

        // Setting nextRunTime to the current time marks this run as immediate. Both this change
        // and the begin-time correction above are made on the queried object before it goes to
        // executeTaskForRest.
        reportTask.setNextRunTime(System.currentTimeMillis());
        MonitorApiService service = AppContext.getBean(MonitorApiService.class);

        // The token read from the current request's cookie is handed to executeTaskForRest
        // together with the task.
        String userInfo = HttpAccessUtils.getCookieToken();
        service.executeTaskForRest(userInfo, reportTask);
        return new MonitorResponseBean();
    }

    /**
     * 定时导出任务运行日志
     *
     * @param taskId 定时报表id
     * @return 定时报表的运行日志
     * @throws ParamErrorException 参数校验错误
     */
    @GetMapping("/report_task/task_log")
    @RequiresPermissions("performance_R")
    @ExterAttack
    public MonitorResponseBean queryReportTaskRunLog(@RequestParam("task_id") String taskId)
            throws ParamErrorException {
        ParamUtils.checkTaskId(taskId);

        // Logs are fetched for this task id only. No lookup of the task itself is made first,
        // unlike the delete and export endpoints.
        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);
        // 获取所有runLog
        List<CombinedTaskRunningLog> combinedTaskRunningLogs = scheduleReportService.queryAllReportTaskRunningLog(
                taskId);

        // 根据最新生成时间排序，最新生成时间在上
        combinedTaskRunningLogs.sort(Comparator.comparing(CombinedTaskRunningLog::getGenerateTime).reversed());

        // 更新文件为真实文件名 用于与前台对接
        for (CombinedTaskRunningLog logInfo : combinedTaskRunningLogs) {
            // Each log's stored resultFile value is replaced with the name
            // ReportTaskUtil.getFileName derives from it before the list is returned.
            logInfo.setResultFile(ReportTaskUtil.getFileName(logInfo.getResultFile()));
        }

        return new MonitorResponseBean(combinedTaskRunningLogs);
    }

    /**
     * 删除定时报表日志
     *
     * @param taskId 定时报表id
     * @param logId 该次运行日志id
     * @return 删除结果
     * @throws ObjectNotExistException 参数不存在异常
     */
    @DeleteMapping("/report_task/task_log")
    @RequiresPermissions("performance_W")
    @ExterAttack
    public MonitorResponseBean deleteTaskRunLog(@RequestParam("task_id") String taskId,
            @RequestParam("log_id") String logId) throws ObjectNotExistException, ParamErrorException {
        ParamUtils.checkTaskId(taskId);
        ParamUtils.checkLogId(logId);
        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);

        // The task is checked first, then its log. A missing task and a missing log both produce
        // the same "param error" ObjectNotExistException.
        ReportTask reportTask = scheduleReportService.queryById(taskId);
        if (null == reportTask) {
            throw new ObjectNotExistException("param error");
        }
        CombinedTaskRunningLog logInfo = scheduleReportService.queryReportTaskRunningLog(taskId, logId);
        if (null == logInfo) {
            throw new ObjectNotExistException("param error");
        }
        // The service gets both the task and the log so it can remove that run's record in the
        // context of its task.
        scheduleReportService.deleteReportTaskRunningLog(reportTask, logInfo);
        return new MonitorResponseBean();
    }

    /**
     * 查看报表文件数据
     *
     * @param taskId 定时报表id
     * @param logId 该次运行日志id
     * @param response http响应对象
     * @throws ParamErrorException 参数校验错误
     * @throws ObjectNotExistException 参数不存在异常
     */
    @SuppressWarnings("checkstyle:FinalParameters")
    @GetMapping("/report_task/file")
    @RequiresPermissions("performance_R")
    @ExterAttack
    public void getReportResultFile(@RequestParam("task_id") String taskId, @RequestParam("log_id") String logId,
            HttpServletResponse response) throws ParamErrorException, ObjectNotExistException {
        ParamUtils.checkTaskId(taskId);
        ParamUtils.checkLogId(logId);
        MonitorApiService service = AppContext.getBean(MonitorApiService.class);
        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);

        // 获取该次运行任务运行记录log，然后从中获取储存的真实文件名
        CombinedTaskRunningLog logInfo = scheduleReportService.queryReportTaskRunningLog(taskId, logId);

        if (null == logInfo) {
            throw new ObjectNotExistException("param error");
        }
        // 拿到任务运行log后
        String fileName = null;
        if (null != logInfo) {
            fileName = logInfo.getResultFile();
        }

        // MonitorApiService writes the file into the servlet response itself, so this method
        // returns nothing.
        service.getReportResultFile(fileName, response);
    }

    /**
     * 报表任务加参数校验
     *
     * @param reportTask 定时报表任务
     * @throws ParamErrorException 参数校验错误
     * @throws AmountLimitException 数量超过上限
     */
    private void doParameterValidate(ReportTask reportTask)
            throws ParamErrorException, TimeOutRangException, AmountLimitException {
        // Task-level fields are checked first, so an empty timeSegment is rejected before it is
        // compared with CUSTOM_TIME_RANGE.
        doReportTaskParamValidate(reportTask);
        if (CUSTOM_TIME_RANGE.equals(reportTask.getTimeSegment())) {
            // With a custom range, beginTime and endTime must form a valid range that ParamUtils
            // accepts, with end not before begin.
            if (!ParamUtils.checkReportTimeRange(reportTask.getBeginTime(), reportTask.getEndTime())) {
                throw new ParamErrorException("begin_time or end_time is invalid or end_time before begin_time");
            }
            // 原始数据CSV导出时间范围不超过24小时
            if (ParamUtils.Format.EXPORT_CSV_ORIGINAL.getFormatName().equalsIgnoreCase(reportTask.getFormat())
                    && (reportTask.getEndTime() - reportTask.getBeginTime() > 86400000L)) {
                // The limit of 86400000 ms is 24 hours. Because the test is strictly greater, a
                // range of exactly 24 hours passes; for example, begin 0 and end 86400001 fails.
                throw new TimeOutRangException("REPORT_CSV_ORIGINAL_TIME_LIMIT");
            }
        } else {
            // Without a custom range, beginTime and endTime are not checked here. The segment name
            // alone must be valid.
            if (!ParamUtils.isRightReportTimeSegments(reportTask.getTimeSegment())) {
                throw new ParamErrorException("reportTask's parameter time_segments value is not correct");
            }
            // For the original-data CSV format, only the predefined segments ParamUtils allows for
            // that format are accepted. The format name is compared ignoring case.
            if (ParamUtils.Format.EXPORT_CSV_ORIGINAL.getFormatName().equalsIgnoreCase(reportTask.getFormat())
                    && !ParamUtils.isRightCsvOriginTimeSegments(reportTask.getTimeSegment())) {
                throw new TimeOutRangException("REPORT_CSV_ORIGINAL_TIME_LIMIT");
            }
        }
        // Email rules are checked after the time range, so a task with both a bad range and bad
        // receivers reports the range error.
        doEmailValidate(reportTask);
        if (!ParamUtils.isRightFrequency(reportTask.getFrequency())) {
            throw new ParamErrorException("reportTask's parameter frequency value is not correct");
        }
        // A failing content check is reported as a count limit, not as a parameter error.
        if (!ParamUtils.checkReportContent(reportTask.getContent())) {
            throw new AmountLimitException("REPORT_CONTENT_NUM_LIMIT");
        }
        // 如果范围时间不全为0，而且范围时间校验不通过
        if ((reportTask.getScheduleBegin() != 0 || reportTask.getScheduleEnd() != 0)
                && !ParamUtils.checkReportTimeRange(reportTask.getScheduleBegin(), reportTask.getScheduleEnd())) {
            // If both schedule bounds are 0, there is no schedule window and the range check is
            // skipped. If either bound is non-zero, both must form a valid range; for example,
            // begin 0 with end 5000 is checked.
            throw new ParamErrorException("schedule_begin or schedule_end is invalid or schedule_end before "
                    + "schedule_begin");
        }
        // 校验报表内容
        List<ReportContent> reportContentList = reportTask.getContent();
        // A null or empty content list skips the per-entry checks.
        if (CollectionUtils.isNotEmpty(reportContentList)) {
            doReportTaskContentValidate(reportContentList);
        }
    }

    /**
     * 校验邮件
     *
     * @param reportTask 定时报表任务
     * @throws ParamErrorException 参数校验错误
     * @throws AmountLimitException 数量超过上限
     */
    private void doEmailValidate(ReportTask reportTask) throws ParamErrorException, AmountLimitException {
        // When email is disabled, the receiver list must be empty as ParamUtils.isEmptyEmail
        // judges it, otherwise the request is rejected.
        if (!reportTask.isEmailEnable() && !ParamUtils.isEmptyEmail(reportTask.getEmail())) {
            throw new ParamErrorException("reportTask's parameter email receivers"
                    + " is null or more than 4 or not correct");
        }
        // The count is checked before the format. Five receivers give AmountLimitException, while
        // four pass on to the format check; a null list skips this check.
        if (reportTask.isEmailEnable() && reportTask.getEmail() != null
                && reportTask.getEmail().size() > 4) {
            throw new AmountLimitException("REPORT_EMAIL_NUM_LIMIT");
        }
        // When email is enabled, the list must also pass isRightEmail, which decides what a null
        // list means.
        if (reportTask.isEmailEnable() && !ParamUtils.isRightEmail(reportTask.getEmail())) {
            throw new ParamErrorException("reportTask's parameter email receivers"
                    + " is null or more than 4 or not correct");
        }
    }

    /**
     * 报表内容参数校验
     *
     * @param reportContentList 报表内容
     * @throws ParamErrorException 参数校验错误
     * @throws AmountLimitException 数量超过上限
     */
    private void doReportTaskContentValidate(List<ReportContent> reportContentList)
            throws ParamErrorException, AmountLimitException {
        // Entries are checked in order. The first failing entry stops validation, and earlier
        // entries may already have had their compute mode or id rewritten.
        for (ReportContent reportContent : reportContentList) {
            // A capacity entry gets its computeMode set to "avg" before the compute-mode check
            // below, so any mode the client sent is replaced.
            if ("capacity".equals(reportContent.getReportType())) {
                checkCapacityContent(reportContent);
            }
            if ("performance".equals(reportContent.getReportType())) {
                checkPerformanceContent(reportContent);
            }
            // These checks apply to every entry, whatever its report type, after any type-specific
            // checks above.
            if (!ParamUtils.isRightComputeMode(reportContent.getComputeMode())) {
                throw new ParamErrorException("ReportTask's parameter compute_mode value is not correct");
            }
            if (!ParamUtils.isRightReportType(reportContent.getReportType())) {
                throw new ParamErrorException("ReportTask's parameter sort_type value is not correct");
            }
            if (!ParamUtils.isRightSortEntities(reportContent.getSortEntities())) {
                throw new ParamErrorException("ReportTask's parameter sort_entities value is not correct");
            }
            List<CustomeEntity> customeEntityList = reportContent.getEntities();
            // The entity list is checked as a whole before each entity is examined.
            if (!ParamUtils.checkCustomeEntity(customeEntityList)) {
                throw new AmountLimitException("REPORT_CUSTOME_ENTITY_NUM_LIMIT");
            }
            for (CustomeEntity customeEntity : customeEntityList) {
                // The data of each entity is limited in length, as the error message states.
                if (!ParamUtils.checkDataLength(customeEntity.getData())) {
                    throw new ParamErrorException("class ReportTask"
                            + " property content's entities's data length more than 2000");
                }
                // Both id and name must be non-blank; a whitespace-only value counts as blank.
                if (StringUtils.isAnyBlank(customeEntity.getId(), customeEntity.getName())) {
                    throw new ParamErrorException("class ReportTask"
                            + " property content's entities's name or id is empty");
                }
            }
            // Runs last, so an entry's id is repaired only after all its other checks have passed.
            checkContentId(reportContent);
        }
    }

    /**
     * Detailed description of this method: 容量类型 检查 用户数据
     *
     * @param reportContent
     *            reportContent
     * @exception   ParamErrorException 检查错误
     */
    private void checkCapacityContent(ReportContent reportContent)
            throws ParamErrorException {
        // Capacity entries have their own set of object types, separate from the set used for
        // performance entries.
        if (!ParamUtils.isRightCapObjType(reportContent.getObjectType())) {
            throw new ParamErrorException("ReportTask's parameter object_type value is not correct");
        }
        // objectTypeEnum is validated against the chosen objectType, so the same enum value can
        // pass for one type and fail for another.
        if (!ParamUtils.isRightObjId(reportContent.getObjectType(), reportContent.getObjectTypeEnum())) {
            throw new ParamErrorException("ReportTask's parameter object_type_enum value is not correct");
        }
        // capacity默认是avg
        reportContent.setComputeMode("avg");
    }

    /**
     * Detailed description of this method: 性能类型 检查 用户数据
     *
     * @param reportContent
     *            reportContent
     * @exception   ParamErrorException 检查错误
     */
    private void checkPerformanceContent(ReportContent reportContent)
            throws ParamErrorException {
        // Performance entries also need a valid sort type, which capacity entries are not checked
        // for.
        if (!ParamUtils.isRightSortType(reportContent.getSortType())) {
            throw new ParamErrorException("ReportTask's parameter sort_type value is not correct");
        }
        if (!ParamUtils.isRightObjType(reportContent.getObjectType())) {
            throw new ParamErrorException("ReportTask's parameter object_type value is not correct");
        }
        if (!ParamUtils.isRightObjId(reportContent.getObjectType(), reportContent.getObjectTypeEnum())) {
            throw new ParamErrorException("ReportTask's parameter object_type_enum value is not correct");
        }
    }

    /**
     * 内容id不合法时，用随机UUID的前三段生成新的id
     *
     * @param reportContent 报表内容
     */
    private void checkContentId(ReportContent reportContent) {
        // An invalid content id is not rejected. It is replaced, and the request goes on.
        try {
            ParamUtils.checkContentId(reportContent.getId());
        } catch (ParamErrorException pe) {
            UUID uuid = UUID.randomUUID();
            // A UUID string has five dash-separated hex groups of 8, 4, 4, 4 and 12 digits.
            // Joining the first three gives 16 characters; for example,
            // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3.
            String[] uuids = uuid.toString().split("-");
            String contentId =
                    new StringBuilder().append(uuids[0]).append(uuids[1]).append(uuids[2]).toString();
            // This changes the client's entry in place, so the generated id is what gets stored.
            reportContent.setId(contentId);
        }
    }

    /**
     * 报表参数校验
     *
     * @param reportTask 定时报表
     * @throws ParamErrorException 参数校验错误
     */
    private void doReportTaskParamValidate(ReportTask reportTask) throws ParamErrorException {
        // StringUtils.isEmpty rejects null and "". A whitespace-only value passes here and is left
        // to the later segment checks.
        if (StringUtils.isEmpty(reportTask.getTimeSegment())) {
            throw new ParamErrorException("timeSegment can not be empty");
        }

        if (StringUtils.isEmpty(reportTask.getFrequency())) {
            throw new ParamErrorException("frequency can not be empty");
        }

        // Format, language, retention number, export count, name and content are each checked in
        // turn, and the first failure ends validation.
        if (!ParamUtils.checkExportFormat(reportTask.getFormat())) {
            throw new ParamErrorException("class ReportTask property format incorrect");
        }
        if (!ParamUtils.checkLanguageFormat(reportTask.getLanguage())) {
            throw new ParamErrorException("class ReportTask property language incorrect");
        }
        if (!ParamUtils.checkMaxRetainedNum(reportTask.getRetentionNumber())) {
            throw new ParamErrorException("class ReportTask property retentionNumber incorrect");
        }
        if (!ParamUtils.checkExportCount(reportTask.getExportCount())) {
            throw new ParamErrorException("class ReportTask property exportCount length more than 100");
        }
        if (!ParamUtils.checkName(reportTask.getName())) {
            throw new ParamErrorException("class ReportTask property name wrong expression");
        }
        if (!ParamUtils.checkContentParam(reportTask.getContent())) {
            throw new ParamErrorException("class ReportTask property content's param incorrect");
        }

        // runTime must be present, because the hour and minute are read from it just below.
        if (reportTask.getRunTime() == null) {
            throw new ParamErrorException("run_time can not be empty");
        }
        // An out-of-range hour is reset rather than rejected; for example, hour 25 or -1 becomes
        // 0.
        if (reportTask.getRunTime().getHour() < 0 || reportTask.getRunTime().getHour() >= 24) {
            reportTask.getRunTime().setHour(0);
        }

        // The minute is treated the same way as the hour; for example, minute 60 becomes 0. Both
        // changes are made on the request object and are therefore stored.
        if (reportTask.getRunTime().getMinute() < 0 || reportTask.getRunTime().getMinute() >= 60) {
            reportTask.getRunTime().setMinute(0);
        }
    }
}
