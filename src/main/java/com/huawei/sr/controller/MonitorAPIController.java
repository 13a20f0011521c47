/*
 * Exposes the monitoring REST API under "/pms": resource definitions, performance and top-N
 * queries, object usage, saved charts, the PMS LUN lifecycle, scheduled report tasks with their
 * logs and files, and normal and exception thresholds. Most handlers first validate input with the
 * static ParamUtils checks, which throw ParamErrorException, then look up a service bean from
 * AppContext and wrap its result in a MonitorResponseBean. The PMS handlers also read the global
 * SystemStatus flags (delete failed, database detected, launched, repairing), which decide whether
 * a LUN may be created, updated or deleted and which status is reported. The private validators at
 * the end are shared by the report-task and chart endpoints and must run before any service call,
 * so a bad request never writes anything.
 */
package com.huawei.sr.controller;

import static com.huawei.sr.module.export.utils.ReportTaskUtil.isNextRunTimeOutOfRuntimeRange;
import static com.huawei.sr.utils.ParamUtils.checkBeginTime;
import static com.huawei.sr.utils.ParamUtils.checkContentParam;
import static com.huawei.sr.utils.ParamUtils.checkCustomeEntity;
import static com.huawei.sr.utils.ParamUtils.checkDataLength;
import static com.huawei.sr.utils.ParamUtils.checkEntities;
import static com.huawei.sr.utils.ParamUtils.checkExportCount;
import static com.huawei.sr.utils.ParamUtils.checkExportFormat;
import static com.huawei.sr.utils.ParamUtils.checkId;
import static com.huawei.sr.utils.ParamUtils.checkIds;
import static com.huawei.sr.utils.ParamUtils.checkIndicators;
import static com.huawei.sr.utils.ParamUtils.checkLanguageFormat;
import static com.huawei.sr.utils.ParamUtils.checkLimit;
import static com.huawei.sr.utils.ParamUtils.checkMaxRetainedNum;
import static com.huawei.sr.utils.ParamUtils.checkName;
import static com.huawei.sr.utils.ParamUtils.checkObjectType;
import static com.huawei.sr.utils.ParamUtils.checkObjects;
import static com.huawei.sr.utils.ParamUtils.checkReportContent;
import static com.huawei.sr.utils.ParamUtils.checkStoreDuration;
import static com.huawei.sr.utils.ParamUtils.checkTaskId;
import static com.huawei.sr.utils.ParamUtils.checkTimeRange;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.bean.request.chart.Chart;
import com.huawei.sr.controller.bean.request.dashboard.MonitorPerformance;
import com.huawei.sr.controller.bean.request.dashboard.MonitorTopNPerformance;
import com.huawei.sr.controller.bean.request.space.CLIRequest;
import com.huawei.sr.controller.bean.request.space.PmsLunRequest;
import com.huawei.sr.controller.bean.request.threshold.ExceptionThresholdBean;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.controller.bean.response.PerfResponseBean;
import com.huawei.sr.controller.bean.response.monitor.HotPotData;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfDataForDM;
import com.huawei.sr.controller.ratelimit.AccessLimit;
import com.huawei.sr.exception.AmountLimitException;
import com.huawei.sr.exception.DeleteNotExistReportTaskException;
import com.huawei.sr.exception.ItemRepeatException;
import com.huawei.sr.exception.NextRuntimeInvalidException;
import com.huawei.sr.exception.ObjectNotExistException;
import com.huawei.sr.exception.PMSLunOperateException;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.exception.TopSupportException;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.collect.bean.MergeInfo;
import com.huawei.sr.module.collect.service.SwapCheckService;
import com.huawei.sr.module.communal.query.bean.PerfStatisticStrategy;
import com.huawei.sr.module.communal.space.PmsLunComponent;
import com.huawei.sr.module.communal.space.bean.PmsCheckStatusBean;
import com.huawei.sr.module.communal.space.bean.PmsCheckStatusEnum;
import com.huawei.sr.module.communal.space.bean.PmsLunInfo;
import com.huawei.sr.module.communal.space.bean.PmsStatus;
import com.huawei.sr.module.communal.space.exception.PmsLunException;
import com.huawei.sr.module.database.bean.ConditionType;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.ThresholdIndicator;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.imp.data.BaseQuery;
import com.huawei.sr.module.database.service.InteractionService;
import com.huawei.sr.module.export.beans.CombinedTaskRunningLog;
import com.huawei.sr.module.export.beans.CustomeEntity;
import com.huawei.sr.module.export.beans.ReportContent;
import com.huawei.sr.module.export.beans.ReportTask;
import com.huawei.sr.module.export.service.IReportTaskService;
import com.huawei.sr.module.export.service.impl.ReportTaskServiceImpl;
import com.huawei.sr.module.export.utils.ReportTaskUtil;
import com.huawei.sr.module.warning.bean.ExceptionThresholdDataBean;
import com.huawei.sr.module.warning.service.WarningService;
import com.huawei.sr.service.AbnormalDetectApiService;
import com.huawei.sr.service.MonitorApiService;
import com.huawei.sr.threadpool.AsyncThreadPool;
import com.huawei.sr.utils.AlarmConstants;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.HttpAccessUtils;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.sr.utils.ParamUtils;
import com.huawei.sr.utils.PmsDetectStatusUtil;
import com.huawei.sr.utils.ResourceUtil;
import com.huawei.sr.utils.ResponseUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.rest.util.RestTemplateUtils;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping(value = "/pms")
public class MonitorAPIController
{
    private static final Logger logger = LoggerFactory.getLogger(MonitorAPIController.class);

    /**
     * Cap on stored charts, checked only in createNewChart: with 50 charts already saved a new one
     * is refused, and with 49 one more is allowed.
     */
    private static final int CHARTS_NUM_LIMIT = 50;

    /**
     * Marker compared with a report task's timeSegment and with a chart's timeSegments and
     * sortType. When it matches, the explicit begin/end times, or for sortType the explicit entity
     * list, must be valid instead of a preset range or a top/bottom limit.
     */
    private static final String CUSTOM_TIME_RANGE = "customer";

    /**
     * Local REST endpoint that checkPmsServiceStatus reads to get the current performance
     * statistic interval, which feeds the merge-time threshold check.
     */
    private static final String PERF_DATA_PERIOD_URL =
        "http://127.0.0.1:8198/deviceManager/rest/xxxx/performance_statistic_strategy";

    /**
     * Injected component used by queryPmsLunInfo and checkPmsServiceStatus; the other PMS handlers
     * fetch the same bean type from AppContext instead.
     */
    @Autowired
    private PmsLunComponent pmsLunComponent;

    /**
     * get supportList by type
     *
     * @param resType json request param
     * @return MonitorResponse
     * @throws ParamErrorException resource type incorrect
     */
    @GetMapping(value = "/resources/{resType}")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean getResourcesByResType(@PathVariable String resType)
        throws ParamErrorException
    {
        // Rejects an unsupported resource type by throwing ParamErrorException before the service
        // is touched, so the query only sees known types.
        checkObjectType(resType);
        // Services are looked up per request from the application context rather than injected;
        // the rest of the class follows the same pattern.
        MonitorApiService service = AppContext.getBean(MonitorApiService.class);
        List<ResDefinition> data = service.queryResourcesByResType(resType);
        return new MonitorResponseBean(data);
    }

    /**
     * get performance data of specific objects
     *
     * @param request monitorPerformance
     * @return MonitorResponse
     * @throws ParamErrorException resource type incorrect
     */
    @AccessLimit
    @PostMapping(value = "/performance_data")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean getPerformanceData(@RequestBody @Valid MonitorPerformance request)
        throws ParamErrorException
    {
        MonitorApiService service = AppContext.getBean(MonitorApiService.class);
        // The begin time is replaced by the value checkBeginTime derives from begin and end. It is
        // written back first, so the range check below and the query both use the adjusted value.
        request.setBeginTime(checkBeginTime(request.getBeginTime(), request.getEndTime()));

        // checkTimeRange returns false when either bound is null or the end lies before the begin,
        // as the error text states.
        if (!checkTimeRange(request.getBeginTime(), request.getEndTime()))
        {
            throw new ParamErrorException("startTime or endTime is null or endTime before startTime");
        }

        // Bounds the number of requested objects; the error text names a limit of 500 and the
        // query is not run when the check fails.
        if (!checkObjects(request.getObjects()))
        {
            throw new ParamErrorException("class MonitorPerformance property objects size more than 500");
        }
        // The raw rows are converted and then regrouped in that order: formatDataForDM takes the
        // list that convertUnit returned, not the raw one.
        List<MonitorPerfData> data = service.queryPerformanceData(request);

        // 进行性能单位换算
        data = service.convertUnit(data);

        // 根据对象ids重新组装数据
        List<MonitorPerfDataForDM> dataForDM = service.formatDataForDM(data);

        return new MonitorResponseBean(dataForDM);
    }

    /**
     * get performance data of top object
     *
     * @param request MonitorTopNPerformance
     * @return MonitorResponse
     * @throws ParamErrorException   resource type incorrect
     * @throws TopSupportException topn not support this data
     */
    @AccessLimit
    @PostMapping(value = "/topn_performance_data")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean getTopNPerformanceData(@RequestBody @Valid MonitorTopNPerformance request)
        throws TopSupportException, ParamErrorException
    {
        // Unlike getPerformanceData, this range check runs on the client's raw begin and end, and
        // checkBeginTime is applied only afterwards.
        if (!checkTimeRange(request.getBeginTime(), request.getEndTime()))
        {
            throw new ParamErrorException("startTime or endTime is null or endTime before startTime");
        }
        // The object type and the indicator list are validated before any query, so an unsupported
        // combination fails with ParamErrorException rather than inside the service.
        checkObjectType(request.getObjectType());
        checkIndicators(request.getIndicators());

        request.setBeginTime(checkBeginTime(request.getBeginTime(), request.getEndTime()));
        MonitorApiService service = AppContext.getBean(MonitorApiService.class);
        // The service may throw TopSupportException when a top-N query is not supported for the
        // requested data; the exception propagates unchanged to the caller.
        List<MonitorPerfData> data = service.queryTopNPerformanceData(request);
        // 进行性能单位换算
        data = service.convertUnit(data);
        // 根据对象ids重新组装数据
        List<MonitorPerfDataForDM> dataForDM = service.formatDataForDM(data);
        return new MonitorResponseBean(dataForDM);
    }

    /**
     * get hotpot info
     *
     * @param type type
     * @param ids  ids
     * @param startTime startTime
     * @param endTime endtime
     * @return MonitorResponse
     * @throws ParamErrorException resource type incorrect
     */
    @AccessLimit
    @GetMapping(value = "/get_object_usage")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean getObjectUsage(@RequestParam String type, @RequestParam String ids,
        @RequestParam(name = "begin_time") long startTime, @RequestParam(name = "end_time") long endTime)
        throws ParamErrorException
    {
        MonitorApiService service = AppContext.getBean(MonitorApiService.class);

        // Both times are primitive longs here, so they cannot be null; in practice the check only
        // rejects an end before the begin.
        if (!checkTimeRange(startTime, endTime))
        {
            throw new ParamErrorException("startTime or endTime is null or endTime before startTime");
        }

        // The id string is validated as a whole before it is split on commas, so "1,2,3" reaches
        // the service as the three ids "1", "2" and "3".
        checkIds(ids);
        checkObjectType(type);

        List<HotPotData> data = service.queryHotpotData(type, ids.split(","), new TimeRange(startTime, endTime));

        return new MonitorResponseBean(data);
    }

    /**
     * querySpecifiedChart
     *
     * @param id json request param
     * @return MonitorResponse
     * @throws ParamErrorException resource type incorrect
     */
    @GetMapping(value = "/performance_chart/{id}")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean queryStoredCharts(@PathVariable String id)
        throws ParamErrorException
    {
        checkId(id);
        InteractionService service = AppContext.getBean(InteractionService.class);
        // A missing chart is not an error: the handler returns an empty response bean instead of
        // throwing.
        Chart data = service.querySpecifiedChart(id);
        if (null == data)
        {
            return new MonitorResponseBean();
        }
        return new MonitorResponseBean(data);
    }

    /**
     * get stored charts info
     *
     * @return MonitorResponse
     */
    @GetMapping(value = "/performance_chart")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean queryStoredCharts()
    {
        InteractionService service = AppContext.getBean(InteractionService.class);
        // Returns every saved chart with no filtering or sorting in this layer.
        List<Chart> data = service.queryAllCharts();
        return new MonitorResponseBean(data);
    }

    /**
     * createNewChart
     *
     * @param chart Chart
     * @return MonitorResponse
     * @throws AmountLimitException      create over chart limit
     * @throws ParamErrorException incorrect param exception
     */
    @PostMapping(value = "/performance_chart")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean createNewChart(@RequestBody Chart chart)
        throws AmountLimitException, ParamErrorException
    {
        InteractionService service = AppContext.getBean(InteractionService.class);
        // Validation runs before the chart count, so a malformed chart is reported as
        // ParamErrorException even when the limit has been reached.
        doParameterChartValidate(chart);
        List<Chart> charts = service.queryAllCharts();
        // isNotEmpty guards the size check; with exactly CHARTS_NUM_LIMIT charts stored, creation
        // is refused with AmountLimitException.
        if (CollectionUtils.isNotEmpty(charts) && charts.size() >= CHARTS_NUM_LIMIT)
        {
            throw new AmountLimitException("CHARTS_NUM_LIMIT");
        }
        // Names are compared with String.equals, so the match is exact and case-sensitive: "CPU"
        // and "cpu" count as different charts. This uniqueness check runs only on create, not in
        // updateChart.
        for (Chart target : charts)
        {
            if (target.getName().equals(chart.getName()))
            {
                throw new ParamErrorException("Chart Name Repeat");
            }
        }
        Chart data = service.createNewChart(chart);
        return new MonitorResponseBean(data);
    }

    /**
     * modify the point chart
     *
     * @param id    chart id
     * @param chart create chart
     * @return MonitorResponseBean
     * @throws ParamErrorException incorrect param exception
     */
    @PutMapping(value = "/performance_chart/{id}")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean updateChart(@PathVariable String id, @RequestBody Chart chart)
        throws ParamErrorException
    {
        checkId(id);
        InteractionService service = AppContext.getBean(InteractionService.class);
        doParameterChartValidate(chart);
        // The id from the path overwrites any id in the body, so the update always targets the
        // chart named in the URL.
        chart.setId(id);
        Chart data = service.updateChart(chart);
        return new MonitorResponseBean(data);
    }

    /**
     * delete point Chart
     *
     * @param id chart id
     * @return MonitorResponse
     * @throws ParamErrorException incorrect param exception
     */
    @DeleteMapping(value = "/performance_chart/{id}")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean deleteChart(@PathVariable String id)
        throws ParamErrorException
    {
        checkId(id);
        InteractionService service = AppContext.getBean(InteractionService.class);
        // When no chart exists for the id, a placeholder carrying only that id is handed to
        // deleteChart, so deleting an unknown chart raises no error here.
        Chart chart = service.querySpecifiedChart(id);
        if (null == chart)
        {
            chart = new Chart();
            chart.setId(id);
        }
        service.deleteChart(chart);
        return new MonitorResponseBean();
    }

    /**
     * get pms Lun information
     *
     * @return MonitorResponseBean
     */
    @GetMapping(value = "/pms_lun")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean queryPmsLunInfo()
        throws PMSLunOperateException
    {
        // Any PMSLunOperateException raised by the query propagates to the caller;
        // checkPmsServiceStatus handles the same failure differently.
        PmsLunInfo data = pmsLunComponent.queryPmsLunInfo();
        return new MonitorResponseBean(data);
    }

    /**
     * create the Pms Lun
     *
     * @param request param of create
     * @return MonitorResponseBean
     * @throws PmsLunException database exceed version
     */
    @PostMapping(value = "/pms_lun")
    @RequiresPermissions({"performance_W", "storage_pool_R"})
    public MonitorResponseBean createPmsLun(@RequestBody PmsLunRequest request)
        throws PmsLunException, ParamErrorException
    {
        // storeDuration is checked first; the error text says null or more than 3 is rejected.
        if (!checkStoreDuration(request.getStoreDuration()))
        {
            throw new ParamErrorException("class PmsLunRequest property storeDuration is null or more than 3");
        }

        // The session token is read from the cookie on the request thread and stored in the
        // request object. The creation below runs on another thread and only sees what that object
        // carries.
        request.setSessionId(HttpAccessUtils.getCookieToken());
        // Creation is refused when a previous delete failed or a database is already detected,
        // both read from the global SystemStatus flags.
        if (SystemStatus.isDatabaseDeleteFailed() || SystemStatus.getDatabaseDetectedStatus())
        {
            throw new PmsLunException("DELETE_PMSLUN_FAILED");
        }
        // checkPmsLunParam signals success with 0; any other code turns into ParamErrorException.
        if (0L != ResponseUtils.checkPmsLunParam(request))
        {
            throw new ParamErrorException("pms lun para error");
        }
        // 开启异步线程，进行pms lun创建
        AsyncThreadPool threadPool = AppContext.getBean(AsyncThreadPool.class);
        // The LUN is created on the async executor and the response returns at once, without the
        // creation's outcome. requireNonNull throws NullPointerException if the pool has no
        // executor. The component is fetched inside the task when it runs.
        Objects.requireNonNull(threadPool.getAsyncExecutor()).execute(() -> {
            PmsLunComponent component = AppContext.getBean(PmsLunComponent.class);
            component.createPmsLun(request);
        });
        return new MonitorResponseBean();
    }

    /**
     * update the Pms Lun information
     *
     * @param request param of update
     * @return MonitorResponseBean
     */
    @PutMapping(value = "/pms_lun")
    @RequiresPermissions("performance_W")
    public MonitorResponseBean updatePmsLunConfig(@RequestBody PmsLunRequest request)
        throws ParamErrorException
    {
        // Same storeDuration and parameter checks as createPmsLun, but no SystemStatus gate and
        // the update runs synchronously.
        if (!checkStoreDuration(request.getStoreDuration()))
        {
            throw new ParamErrorException("class PmsLunRequest property storeDuration is null or more than 3");
        }
        request.setSessionId(HttpAccessUtils.getCookieToken());
        if (0L != ResponseUtils.checkPmsLunParam(request))
        {
            throw new ParamErrorException("pms lun para error");
        }
        PmsLunComponent component = AppContext.getBean(PmsLunComponent.class);
        // The component's error code is not thrown; it is copied into the result code of an
        // otherwise empty response so the client can inspect it.
        long errorCode = component.updatePmsLunConfig(request);
        MonitorResponseBean monitorResponseBean = new MonitorResponseBean();
        monitorResponseBean.getResult().setCode(errorCode);
        return monitorResponseBean;
    }

    /**
     * delete the Pms Lun information
     *
     * @return MonitorResponseBean
     */
    @DeleteMapping(value = "/pms_lun")
    @RequiresPermissions("performance_W")
    public MonitorResponseBean deletePmsLun()
        throws PMSLunOperateException
    {
        // Deletion takes no body; the handler builds its own request with the caller's session
        // token and the delete-performance-data flag set to true.
        PmsLunRequest pmsLunRequest = new PmsLunRequest();
        pmsLunRequest.setSessionId(HttpAccessUtils.getCookieToken());
        pmsLunRequest.setDeletePerformaceData(true);

        PmsLunComponent component = AppContext.getBean(PmsLunComponent.class);
        long errorCode = component.deletePmsLun(pmsLunRequest);
        MonitorResponseBean monitorResponseBean = new MonitorResponseBean();
        monitorResponseBean.getResult().setCode(errorCode);
        // A positive error code is raised as PMSLunOperateException with an inner-error code. Zero
        // or a negative value returns normally with that code in the result.
        if (errorCode > 0L)
        {
            throw new PMSLunOperateException(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR, "RETURN_SYSTEM_INNER_ERROR");
        }
        return monitorResponseBean;
    }

    /**
     * get the status of the pms
     *
     * @return MonitorResponseBean
     */
    @GetMapping(value = "/pms_status")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean getPmsStatus()
    {
        SwapCheckService swapCheckService = AppContext.getBean(SwapCheckService.class);
        // Reports only whether swap writes exceed the maximum, as decided by SwapCheckService;
        // nothing else is filled into PmsStatus.
        boolean isExceedThreshold = swapCheckService.isExceedMaxSwapWrites();
        PmsStatus pmsStatus = new PmsStatus();
        pmsStatus.setExceedSwapThresh(isExceedThreshold);

        return new MonitorResponseBean(pmsStatus);
    }

    /**
     * get the retain strategy of the pms
     *
     * @return MonitorResponseBean
     */
    @GetMapping(value = "/performance_retain_strategy")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean getPerformanceRetainStrategy()
        throws PMSLunOperateException
    {
        PmsLunComponent component = AppContext.getBean(PmsLunComponent.class);
        PmsLunInfo data = component.queryPmsLunInfo();
        JSONObject obj = new JSONObject();
        // Without a pool id every pool-related field is "--". Otherwise, for example, pool id "3"
        // is returned as the number 3 and a capacity of 100 as "100 GB".
        obj.put("pool_id", null == data.getPoolId() ? "--" : Integer.parseInt(data.getPoolId()));
        obj.put("store_duration", data.getStoreDuration());
        obj.put("lun_capacity", null == data.getPoolId() ? "--" : data.getLunCapacity() + " GB");
        obj.put("available_lun_capacity",
            null == data.getPoolId() ? "--" : data.getAvailableLunCapacity() + " GB");
        // A null retention switch is reported as 0.
        obj.put("retention_switch", null == data.getRetentionSwitch() ? 0 : data.getRetentionSwitch());
        return new MonitorResponseBean(obj);
    }


    /**
     * get the status of the pms service
     *
     * @return MonitorResponseBean
     */
    @GetMapping(value = "/pms_service_status")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean checkPmsServiceStatus()
        throws PmsLunException
    {
        // The status starts as selected and NORMAL. Each check below may return early with a worse
        // status or throw, in this order: LUN selected, database repairing, detected, launched,
        // then merge time.
        PmsCheckStatusBean statusBean = new PmsCheckStatusBean(true, PmsCheckStatusEnum.NORMAL.getValue());
        PmsLunInfo data = null;
        // A failed query is logged and leaves data null, so it is reported as OFFPMSLUN rather
        // than as an error.
        try
        {
            data = pmsLunComponent.queryPmsLunInfo();
        }
        catch (PMSLunOperateException e)
        {
            logger.error("query pms lun info error.");
        }
        if (data == null || !data.isSelected())
        {
            statusBean.setSelected(false);
            statusBean.setStatus(PmsCheckStatusEnum.OFFPMSLUN.getValue());
            return new MonitorResponseBean(statusBean);
        }

        // Repair is checked before detection and launch, so a repairing database reports IOERROR
        // even if it is also undetected.
        boolean ioError = SystemStatus.isDatabaseRepairing();
        if (ioError)
        {
            // 数据库修复中，返回I/O error状态
            statusBean.setStatus(PmsCheckStatusEnum.IOERROR.getValue());
            return new MonitorResponseBean(statusBean);
        }

        // With no detected database the request fails with HTTP 503 (SERVICE_UNAVAILABLE) instead
        // of returning a status bean.
        if (!SystemStatus.getDatabaseDetectedStatus())
        {
            // 未进行PMS检测
            throw new PmsLunException(HttpStatus.SERVICE_UNAVAILABLE.value(), "PMS_LUN_NOT_CREATE");
        }

        // Detected but not launched is reported as a busy system through the SYSTEM_BUSY code.
        if (!SystemStatus.getDatabaseLaunchedStatus())
        {
            // pms正忙
            throw new PmsLunException(ErrorCodeConstant.SYSTEM_BUSY, "REQUEST_BUSY");
        }

        // 检查PMS合并时间是否超过阈值
        BaseQuery queryDao = AppContext.getBean(BaseQuery.class);
        // The last merge time is taken from the merge info of the system object type.
        MergeInfo mergeInfo = queryDao.queryMergeInfo(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue());
        RestTemplate template = RestTemplateUtils.getDefaultTemplate();
        // A synchronous GET to the local statistic-strategy endpoint. A null body skips the merge
        // check entirely and the status stays NORMAL.
        ResponseEntity<PerfResponseBean> entity =
            template.getForEntity(PERF_DATA_PERIOD_URL, PerfResponseBean.class);
        PerfResponseBean bean = entity.getBody();
        if (bean != null)
        {
            // The body's data is turned back into JSON text and parsed as a list of strategies.
            // Only the first entry's interval is used, parsed as an int.
            List<PerfStatisticStrategy> strategys =
                JSON.parseArray(JSON.toJSONString(bean.getData()), PerfStatisticStrategy.class);
            PerfStatisticStrategy strategy = strategys.get(0);
            int curPeriod = Integer.parseInt(strategy.getInterval());
            // The configured interval is mapped to the real data period. That period, the current
            // time and the last merge time decide whether merging lags; true downgrades the status
            // to RESPONSEERROR.
            int curRealPeriod = PmsDetectStatusUtil.computeRealDataPeriod(curPeriod);
            boolean flag = PmsDetectStatusUtil.checkMergetimeExceedThreshold(System.currentTimeMillis(),
                mergeInfo.getLastMergeTime(), curRealPeriod);
            if (flag)
            {
                statusBean.setStatus(PmsCheckStatusEnum.RESPONSEERROR.getValue());
                return new MonitorResponseBean(statusBean);
            }
        }

        return new MonitorResponseBean(statusBean);
    }

    /**
     * update the retain strategy of the pms
     *
     * @param cliRequest CLIRequest
     * @return MonitorResponseBean
     */
    @PutMapping(value = "/performance_retain_strategy")
    @RequiresPermissions({"performance_W", "storage_pool_R"})
    public MonitorResponseBean executePmsCliCommand(@RequestBody CLIRequest cliRequest)
        throws ParamErrorException, PmsLunException
    {
        // The branch is chosen from which fields are present. {storagePoolId:2, storageDuration:1}
        // creates a LUN; {isDeletePerformanceData:1} with no switch and no duration deletes it;
        // {retentionSwitch:1} updates it.
        PmsLunComponent component = AppContext.getBean(PmsLunComponent.class);
        if (null != cliRequest.getStoragePoolId())
        {
            // 创建pms
            if (SystemStatus.isDatabaseDeleteFailed() || SystemStatus.getDatabaseDetectedStatus())
            {
                throw new PmsLunException("DELETE_PMSLUN_FAILED");
            }
            if (0L != ResponseUtils.checkPmsLunParamForCLi(cliRequest))
            {
                throw new ParamErrorException("pms lun para error");
            }
            PmsLunRequest request = new PmsLunRequest();
            request.setSessionId(HttpAccessUtils.getCookieToken());
            request.setStoreDuration(cliRequest.getStorageDuration());
            // The numeric pool id is converted to the string form PmsLunRequest expects.
            request.setPoolId(String.valueOf(cliRequest.getStoragePoolId()));
            // 开启异步线程，进行pms lun创建
            AsyncThreadPool threadPool = AppContext.getBean(AsyncThreadPool.class);
            // Creation runs asynchronously, as in createPmsLun; the lambda uses the component
            // fetched before branching.
            Objects.requireNonNull(threadPool.getAsyncExecutor())
                .execute(() -> component.createPmsLun(request));
        }
        else if (null == cliRequest.getRetentionSwitch() && null == cliRequest.getStorageDuration())
        {
            // 删除pms
            if (null == cliRequest.getIsDeletePerformanceData())
            {
                throw new ParamErrorException("CLI Parameter input error");
            }
            PmsLunRequest request = new PmsLunRequest();
            request.setSessionId(HttpAccessUtils.getCookieToken());
            // Deletion happens only when the flag is 1 and a database is detected. Any other
            // value, or no detected database, does nothing and still returns an empty success
            // response.
            if (1 == cliRequest.getIsDeletePerformanceData() && SystemStatus.getDatabaseDetectedStatus())
            {
                request.setDeletePerformaceData(true);
                component.deletePmsLun(request);
            }
        }
        else
        {
            // 更新pms
            if (0L != ResponseUtils.checkPmsLunParamForCLi(cliRequest)
                || !SystemStatus.getDatabaseDetectedStatus())
            {
                throw new ParamErrorException("pms lun para error");
            }
            PmsLunRequest request = new PmsLunRequest();
            request.setSessionId(HttpAccessUtils.getCookieToken());
            // Only the fields the CLI supplied are copied; an absent duration or switch is left at
            // the request object's default.
            if (null != cliRequest.getStorageDuration())
            {
                request.setStoreDuration(cliRequest.getStorageDuration());
            }
            if (null != cliRequest.getRetentionSwitch())
            {
                request.setRetentionSwitch(cliRequest.getRetentionSwitch());
            }
            component.updatePmsLunConfig(request);
        }
        return new MonitorResponseBean();
    }

    /**
     * create the report task
     *
     * @param reportTask ReportTask
     * @return MonitorResponseBean
     * @throws AmountLimitException      creating task exceed report count
     * @throws NextRuntimeInvalidException next run time is invalid
     * @throws ItemRepeatException       task name is repeat for other task
     * @throws ParamErrorException param incorrect
     */
    @PostMapping(value = "/report_task")
    @RequiresPermissions("performance_W")
    public MonitorResponseBean createReportTask(@RequestBody ReportTask reportTask)
        throws AmountLimitException, NextRuntimeInvalidException, ItemRepeatException, ParamErrorException
    {
        // All field checks run before the count and name lookups, so a malformed task is reported
        // as ParamErrorException first.
        doParameterValidate(reportTask);

        // At most 100 report tasks may exist. With 100 stored, creation fails with
        // AmountLimitException; with 99, one more is allowed.
        int maxStoreCount = 100;
        MonitorResponseBean monitorResponseBean = new MonitorResponseBean();
        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);
        int existsTaskCount = scheduleReportService.queryExistReportTaskCount();
        if (existsTaskCount >= maxStoreCount)
        {
            throw new AmountLimitException("REPORT_TASK_NUM_LIMIT");
        }

        // Task names must be unique; any stored task with the same name blocks creation.
        ReportTask queryRocksdbByName = scheduleReportService.queryByName(reportTask.getName());
        if (queryRocksdbByName != null)
        {
            throw new ItemRepeatException("REPORT_TASK_REPEAT_NAME");
        }

        // A task whose next run time falls outside its runtime range is rejected. The exception
        // carries the create-failure alarm constant, the parameter-error code and the task itself.
        if (isNextRunTimeOutOfRuntimeRange(reportTask))
        {
            throw new NextRuntimeInvalidException("The current execution time is not in the export time range",
                AlarmConstants.CREATE_EXPORT_TASK_FAIL, ErrorCodeConstant.REQUEST_PARAMETER_ERROR, reportTask);
        }
        scheduleReportService.createReportTask(reportTask);
        return monitorResponseBean;
    }

    /**
     * query the Report Task
     *
     * @return MonitorResponseBean
     */
    @GetMapping(value = "/report_task")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean queryReportTask()
    {
        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);
        List<ReportTask> reportTaskList = scheduleReportService.queryAllReportTask();
        // Sorts the returned list in place by name using Chinese-locale collation rather than raw
        // character order; a collator is created for each comparison.
        reportTaskList.sort((reportTask1, reportTask2) -> Collator.getInstance(Locale.CHINESE)
            .compare(reportTask1.getName(), reportTask2.getName()));
        return new MonitorResponseBean(reportTaskList);
    }

    /**
     * update the report task by id
     *
     * @param reportTask ReportTask
     * @return MonitorResponseBean
     * @throws NextRuntimeInvalidException next run time is invalid
     * @throws ItemRepeatException       task name is repeat for other task
     * @throws ParamErrorException param incorrect
     */
    @PutMapping(value = "/report_task")
    @RequiresPermissions("performance_W")
    public MonitorResponseBean updateReportTask(@RequestBody ReportTask reportTask)
        throws NextRuntimeInvalidException, ItemRepeatException, ParamErrorException
    {
        MonitorResponseBean monitorResponseBean = new MonitorResponseBean();
        // Validation runs on the client's values, including the client's export count, before that
        // count is replaced by the stored one.
        doParameterValidate(reportTask);
        logger.info("update report task, detail:{}", reportTask.toString());
        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);
        // 保留已有任务的执行次数
        ReportTask taskInDB = scheduleReportService.queryById(reportTask.getId());
        if (null != taskInDB)
        {
            // The stored export count overwrites the client's, so an update cannot reset or change
            // how many times the task has run.
            reportTask.setExportCount(taskInDB.getExportCount());
        }
        // Name uniqueness on update: an existing task keeping its name needs no lookup; an
        // existing task renamed to a taken name fails; an unknown id with a taken name fails. An
        // unknown id with a free name continues.
        if (taskInDB != null && !taskInDB.getName().equals(reportTask.getName())
            && scheduleReportService.queryByName(reportTask.getName()) != null)
        {
            throw new ItemRepeatException("REPORT_TASK_REPEAT_NAME");
        }
        if (taskInDB == null && scheduleReportService.queryByName(reportTask.getName()) != null)
        {
            throw new ItemRepeatException("REPORT_TASK_REPEAT_NAME");
        }

        // Same runtime-range rule as createReportTask, reported with the modify-failure alarm
        // constant.
        if (isNextRunTimeOutOfRuntimeRange(reportTask))
        {
            throw new NextRuntimeInvalidException("The current execution time is not in the export time range",
                AlarmConstants.MODIFY_EXPORT_TASK_FAIL,
                ErrorCodeConstant.REQUEST_PARAMETER_ERROR, reportTask);
        }

        scheduleReportService.updateReportTaskWithLog(reportTask);
        return monitorResponseBean;
    }

    /**
     * delete the report task by id
     *
     * @param id task id
     * @return MonitorResponseBean
     * @throws DeleteNotExistReportTaskException delete the not exist task
     * @throws ParamErrorException param incorrect
     */
    @DeleteMapping(value = "/report_task/{id}")
    @RequiresPermissions("performance_W")
    public MonitorResponseBean deleteReportTask(@PathVariable String id)
        throws ParamErrorException, DeleteNotExistReportTaskException
    {
        checkId(id);

        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);
        ReportTask reportTask = scheduleReportService.queryById(id);
        // Unlike deleteChart, deleting an unknown task is an error.
        if (reportTask == null)
        {
            throw new DeleteNotExistReportTaskException("the specified export task does not exist");
        }
        scheduleReportService.deleteReportTask(reportTask);
        return new MonitorResponseBean();
    }

    /**
     * export the report task data by task id
     *
     * @param taskId task id
     * @return MonitorResponseBean
     * @throws ParamErrorException param incorrect
     */
    @GetMapping(value = "/report_task/export")
    @RequiresPermissions("performance_W")
    public MonitorResponseBean exportReportTaskData(@RequestParam("task_id") String taskId)
        throws ParamErrorException
    {
        // The id is checked with checkTaskId here, not the checkId used by the other task
        // endpoints.
        checkTaskId(taskId);

        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);
        ReportTask reportTask = scheduleReportService.queryById(taskId);
        // A missing task is only logged: a placeholder with just the id is still passed on for
        // execution.
        if (null == reportTask)
        {
            logger.error("report task {} does not exist.", taskId);
            reportTask = new ReportTask();
            reportTask.setId(taskId);
        }
        // The begin time is adjusted as for performance queries, and the next run time is stamped
        // with the current time before the task is executed immediately for this REST call.
        reportTask.setBeginTime(checkBeginTime(reportTask.getBeginTime(), reportTask.getEndTime()));
        reportTask.setNextRunTime(System.currentTimeMillis());
        MonitorApiService service = AppContext.getBean(MonitorApiService.class);
        // The caller's cookie token is passed to the service as the user information for this run.
        String userInfo = HttpAccessUtils.getCookieToken();
        service.executeTaskForRest(userInfo, reportTask);
        return new MonitorResponseBean();
    }

    /**
     * query the report task log by task id
     *
     * @param taskId task id
     * @return MonitorResponseBean
     * @throws ParamErrorException param incorrect
     */
    @GetMapping(value = "/report_task/task_log")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean queryReportTaskRunLog(@RequestParam("task_id") String taskId)
        throws ParamErrorException
    {
        checkId(taskId);

        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);
        List<CombinedTaskRunningLog> combinedTaskRunningLogs = scheduleReportService.queryAllReportTaskRunningLog(taskId);
        // Logs are sorted by generate time, newest first.
        combinedTaskRunningLogs.sort(Comparator.comparing(CombinedTaskRunningLog::getGenerateTime).reversed());
        for (CombinedTaskRunningLog logInfo : combinedTaskRunningLogs)
        {
            // Each result file is replaced by what ReportTaskUtil.getFileName derives from it
            // before the list is returned.
            logInfo.setResultFile(ReportTaskUtil.getFileName(logInfo.getResultFile()));
        }
        return new MonitorResponseBean(combinedTaskRunningLogs);
    }

    /**
     * delte the report task log by task id and log id
     *
     * @param taskId task id
     * @param logId  log id
     * @return MonitorResponseBean
     * @throws ObjectNotExistException param not exist
     * @throws ParamErrorException param incorrect
     */
    @DeleteMapping(value = "/report_task/task_log")
    @RequiresPermissions("performance_W")
    public MonitorResponseBean deleteTaskRunLog(@RequestParam("task_id") String taskId,
        @RequestParam("log_id") String logId)
        throws ObjectNotExistException, ParamErrorException
    {
        checkId(taskId);
        checkId(logId);
        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);
        ReportTask reportTask = scheduleReportService.queryById(taskId);
        // Both the task and the log must exist; either missing gives the same
        // ObjectNotExistException.
        if (null == reportTask)
        {
            throw new ObjectNotExistException("param error");
        }
        CombinedTaskRunningLog logInfo = scheduleReportService.queryReportTaskRunningLog(taskId, logId);
        if (null == logInfo)
        {
            throw new ObjectNotExistException("param error");
        }
        scheduleReportService.deleteReportTaskRunningLog(reportTask, logInfo);

        return new MonitorResponseBean();
    }

    /**
     * get the report task file by id
     *
     * @param taskId   task id
     * @param logId    log id
     * @param response HttpServletResponse
     *
     * @throws ParamErrorException param incorrect
     */
    @GetMapping(value = "/report_task/file")
    @RequiresPermissions("performance_R")
    public void getReportResultFile(@RequestParam("task_id") String taskId,
        @RequestParam("log_id") String logId, HttpServletResponse response)
        throws ParamErrorException
    {
        checkId(taskId);
        checkId(logId);
        MonitorApiService service = AppContext.getBean(MonitorApiService.class);
        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);
        CombinedTaskRunningLog logInfo = scheduleReportService.queryReportTaskRunningLog(taskId, logId);
        // A missing log leaves the file name null, and that null is passed to the service, which
        // decides what is written to the response.
        String fileName = null;
        if (null != logInfo)
        {
            fileName = logInfo.getResultFile();
        }
        service.getReportResultFile(fileName, response);
    }

    /**
     * query threshold
     *
     * @param resType resource type(controller,pool,lun...)
     * @return MonitorResponseBean
     * @throws ParamErrorException resource type incorrect
     */
    @GetMapping(value = "/threshold/{resType}")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean queryThreshold(@PathVariable String resType)
        throws ParamErrorException
    {
        ParamUtils.checkObjectType(resType);
        WarningService service = AppContext.getBean(WarningService.class);
        List<ThresholdIndicator> data = service.queryTargetThreshold(resType);
        // Thresholds are sorted in place by indicator using its natural ordering.
        data.sort(Comparator.comparing(ThresholdIndicator::getIndicator));
        return new MonitorResponseBean(data);
    }

    /**
     * reset threshold by type
     *
     * @param resType resource type(controller,pool,lun...)
     * @return MonitorResponseBean
     * @throws ParamErrorException resource type incorrect
     */
    @GetMapping(value = "/threshold/{resType}/default")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean resetThreshold(@PathVariable String resType)
        throws IOException, ParamErrorException
    {
        ParamUtils.checkObjectType(resType);
        WarningService service = AppContext.getBean(WarningService.class);
        // The service resets the type's thresholds and returns them, sorted the same way as
        // queryThreshold.
        List<ThresholdIndicator> data = service.resetTargetTypeThreshold(resType);
        data.sort(Comparator.comparing(ThresholdIndicator::getIndicator));
        return new MonitorResponseBean(data);
    }

    /**
     * update threshold data
     *
     * @param thresholds List of ThresholdIndicator
     * @return MonitorResponseBean
     * @throws ParamErrorException resource type incorrect
     */
    @PutMapping(value = "/threshold")
    @RequiresPermissions("performance_W")
    public MonitorResponseBean updateThreshold(@RequestBody @Valid List<ThresholdIndicator> thresholds)
        throws ParamErrorException
    {
        WarningService service = AppContext.getBean(WarningService.class);
        List<ThresholdIndicator> updateList = new ArrayList<>();
        // Each item is copied into a fresh indicator so the stored object carries the derived
        // recover type. The recover type is the opposite of the limit type: GT gives LT, and any
        // other limit type gives GT.
        for (ThresholdIndicator obj : thresholds)
        {
            ThresholdIndicator indicator = new ThresholdIndicator();
            BeanUtils.copyProperties(obj, indicator);
            indicator.setRecoverType(obj.getLimitType() == ConditionType.GT ? ConditionType.LT : ConditionType.GT);
            // matchTime must lie between 0 and 100, and the limit and recover values must be
            // consistent for the indicator; otherwise the request fails with ParamErrorException.
            if (!ParamUtils.checkMatchTime(obj.getMatchTime()))
            {
                throw new ParamErrorException("class ThresholdIndicator property matchTime " +
                    "less than 0 or more than 100");
            }
            if (!ParamUtils.checkIndicator(obj.getIndicator(), obj.getLimitValue(), obj.getRecoverValue()))
            {
                throw new ParamErrorException("class ThresholdIndicator property limitValue " +
                    "and recoverValue is incorrect");
            }
            service.itemValidation(indicator);
            updateList.add(indicator);
        }
        // 更新
        service.createOrUpdateSpecificThreshold(updateList, null);
        return new MonitorResponseBean();
    }

    /**
     * query all exception threshold
     *
     * @return MonitorResponseBean
     */
    @GetMapping(value = "/exceptionThreshold")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean queryExceptionThreshold()
    {
        WarningService service = AppContext.getBean(WarningService.class);
        List<ExceptionThresholdDataBean> data = service.queryAllExceptionThreshold4FrontEnd();
        return new MonitorResponseBean(data);
    }

    /**
     * query all exist status exception threshold
     *
     * @param resType exist exception items.
     * @return MonitorResponseBean
     * @throws ParamErrorException parameter can not be blank
     */
    @GetMapping(value = "/exceptionThreshold/exist/{resType}")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean queryExsitExceptionThreshold(@PathVariable String resType)
        throws ParamErrorException
    {
        ParamUtils.checkObjectType(resType);
        WarningService service = AppContext.getBean(WarningService.class);
        List<String> data = service.queryExistThresholdItems(resType);
        return new MonitorResponseBean(data);
    }

    /**
     * create exception threshold data
     *
     * @param thresholds List of ThresholdIndicator
     * @return MonitorResponseBean
     * @throws AmountLimitException exceed threshold limit
     * @throws ItemRepeatException  add already exist item name repeat
     * @throws ParamErrorException param incorrect
     */
    @PostMapping(value = "/exceptionThreshold")
    @RequiresPermissions("performance_W")
    public MonitorResponseBean createExceptionThreshold(@RequestBody @Valid List<ExceptionThresholdBean> thresholds)
        throws AmountLimitException, ItemRepeatException, ParamErrorException
    {
        WarningService service = AppContext.getBean(WarningService.class);
        List<ThresholdIndicator> updateList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        // One UUID is generated per request, so every item in the batch shares the same group id.
        // Later updates and deletes address the whole group by that id.
        String uuid = MonitorToolUtils.generateUUID();
        for (ExceptionThresholdBean obj : thresholds)
        {
            ThresholdIndicator indicator = new ThresholdIndicator();
            BeanUtils.copyProperties(obj, indicator);
            // 标识阈值组id
            indicator.setGroupId(uuid);
            indicator.setGroupName(obj.getGroupName());
            indicator.setRecoverType(obj.getLimitType() == ConditionType.GT ? ConditionType.LT : ConditionType.GT);
            // Items are marked modified, and the group name from the request is copied explicitly
            // in addition to the bean copy.
            indicator.setModified(true);
            if (!ParamUtils.checkMatchTime(obj.getMatchTime()))
            {
                throw new ParamErrorException("class ThresholdIndicator property matchTime " +
                    "less than 0 or more than 100");
            }
            if (!ParamUtils.checkIndicator(obj.getIndicator(), obj.getLimitValue(), obj.getRecoverValue()))
            {
                throw new ParamErrorException("class ThresholdIndicator property limitValue " +
                    "and recoverValue is incorrect");
            }
            // 特殊阈值的创建，不允许同样的资源类型已被创建
            if (service.isTargetExcpetionExist(indicator))
            {
                throw new ItemRepeatException("THRESHOLD_RESOURCE_REPEAT", obj.getResName());
            }
            // itemValidation runs after the duplicate-target check; an item that passes both has
            // its name recorded for the final create call.
            service.itemValidation(indicator);
            nameList.add(obj.getResName());
            // changeThresholdReplicationId adjusts the indicator after validation and before it is
            // queued for storage.
            ResourceUtil.changeThresholdReplicationId(indicator);
            updateList.add(indicator);
        }
        // The total is capped at 1024 exception items. With 1020 stored, a batch of 5 gives 1025,
        // so an operation log is sent and AmountLimitException is thrown; a batch of 4 is
        // accepted.
        if (service.queryAllExceptionThresholdAmount() + updateList.size() > 1024)
        {
            // 阈值达到上限，发送操作日志
            service.sendExceedLimitOperationLog(updateList);
            throw new AmountLimitException("THRESHOLD_LIMIT_EXCEPTION");
        }
        // 创建
        service.createOrUpdateSpecificThreshold(updateList, nameList);
        return new MonitorResponseBean();
    }

    /**
     * update exception threshold data
     *
     * @param thresholds List of ThresholdIndicator
     * @return MonitorResponseBean
     * @throws AmountLimitException exceed threshold limit
     * @throws ParamErrorException param incorrect
     */
    @PutMapping(value = "/exceptionThreshold/{thresholdId}")
    @RequiresPermissions("performance_W")
    public MonitorResponseBean updateExceptionThreshold(@PathVariable String thresholdId,
        @RequestBody @Valid List<ExceptionThresholdBean> thresholds)
        throws AmountLimitException, ParamErrorException
    {
        // The path id is validated and becomes the group id of every item, so the new items
        // replace that group.
        checkId(thresholdId);
        WarningService service = AppContext.getBean(WarningService.class);
        List<ThresholdIndicator> updateList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        for (ExceptionThresholdBean obj : thresholds)
        {
            ThresholdIndicator indicator = new ThresholdIndicator();
            BeanUtils.copyProperties(obj, indicator);
            // 标识阈值组id
            indicator.setGroupId(thresholdId);
            indicator.setRecoverType(obj.getLimitType() == ConditionType.GT ? ConditionType.LT : ConditionType.GT);
            indicator.setModified(true);
            if (!ParamUtils.checkMatchTime(obj.getMatchTime()))
            {
                throw new ParamErrorException("class ThresholdIndicator property matchTime " +
                    "less than 0 or more than 100");
            }
            if (!ParamUtils.checkIndicator(obj.getIndicator(), obj.getLimitValue(), obj.getRecoverValue()))
            {
                throw new ParamErrorException("class ThresholdIndicator property limitValue " +
                    "and recoverValue is incorrect");
            }
            service.itemValidation(indicator);
            nameList.add(obj.getResName());
            updateList.add(indicator);
        }
        // The group is replaced only when the request has items. Its current size is subtracted
        // first: 1000 stored, 10 in the group and 30 new gives 1020 and passes, while 40 new gives
        // 1030 and fails.
        if (CollectionUtils.isNotEmpty(thresholds))
        {
            if (service.queryAllExceptionThresholdAmount()
                - service.queryAmountOfTargetGroupId(thresholdId) + thresholds.size() > 1024)
            {
                throw new AmountLimitException("THRESHOLD_LIMIT_EXCEPTION");
            }
            // 删除阈值组
            service.removeTargetSpecificThreshold(thresholdId);
        }
        // 更新
        service.createOrUpdateSpecificThreshold(updateList, nameList);
        return new MonitorResponseBean();
    }

    /**
     * delete exception threshold
     *
     * @param thresholdId threshold id
     * @return MonitorResponseBean
     * @throws ParamErrorException parameter can not be empty
     */
    @DeleteMapping(value = "/exceptionThreshold/{thresholdId}")
    @RequiresPermissions("performance_W")
    public MonitorResponseBean deleteExceptionThreshold(@PathVariable String thresholdId)
        throws ParamErrorException
    {
        // Only blankness is checked here, not the checkId format used by the other threshold
        // endpoints.
        if (StringUtils.isBlank(thresholdId))
        {
            throw new ParamErrorException("thresholdId can not be blank");
        }
        WarningService service = AppContext.getBean(WarningService.class);
        service.removeSpecificThreshold(thresholdId);
        return new MonitorResponseBean();
    }

    /**
     * repair the pms database
     *
     * @return String
     */
    @GetMapping(value = "/repairPMSDatabase")
    @RequiresPermissions("performance_W")
    public String repairPMSDatabase()
    {
        MonitorApiService service = AppContext.getBean(MonitorApiService.class);
        // The outcome is returned as plain text, "result: true" or "result: false", not as a
        // MonitorResponseBean.
        boolean success = service.repairPMSDatabase();
        return "result: " + success;
    }

    /**
     * abnormalDetect
     *
     * @param objectType object type
     * @param language   switch language
     * @return MonitorResponse
     */
    @GetMapping(value = "/performance_anomaly_detection")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean abnormalDetect(@RequestParam int objectType,
        @RequestHeader("Accept-Language") String language)
    {
        // A non-blank Accept-Language header is replaced by the language of the current Spring
        // locale; a blank header gives "en".
        language = StringUtils.isNotBlank(language) ? LocaleContextHolder.getLocale().getLanguage() : "en";
        AbnormalDetectApiService service = AppContext.getBean(AbnormalDetectApiService.class);
        return new MonitorResponseBean(service.getAbnormalDetectInfo(objectType, language));
    }

    /**
     * checkService status
     *
     * @return SERVICEISOK
     */
    @GetMapping(value = "/checkService")
    public String testRest()
    {
        // Returns a fixed text that a caller can use to see whether the service responds.
        return "SERVICEISOK";
    }

    /**
     * Validates a report task in order: custom begin/end times when the time segment is the custom
     * marker, then the scalar fields, then the content size, then each content's entities. The
     * first failing check decides the error message.
     */
    private void doParameterValidate(ReportTask reportTask)
        throws ParamErrorException
    {
        // Preset time segments skip the begin/end check, so their times may be null.
        if (CUSTOM_TIME_RANGE.equals(reportTask.getTimeSegment())
            && !checkTimeRange(reportTask.getBeginTime(), reportTask.getEndTime()))
        {
            throw new ParamErrorException("startTime or endTime is null or endTime before startTime");
        }
        doReportTaskParamValidate(reportTask);
        if (!checkReportContent(reportTask.getContent()))
        {
            throw new ParamErrorException("class ReportTask property content length more than 50");
        }

        // Entity checks run only for non-empty content; null or empty content passes.
        List<ReportContent> reportContentList = reportTask.getContent();
        if (CollectionUtils.isNotEmpty(reportContentList))
        {
            doReportTaskContentValidate(reportContentList);
        }
    }

    /**
     * For each content entry, the entity list must pass checkCustomeEntity (over 500 entities is
     * rejected) and each entity's data must pass checkDataLength (over 2000 is rejected).
     */
    private void doReportTaskContentValidate(List<ReportContent> reportContentList)
        throws ParamErrorException
    {
        for (ReportContent reportContent : reportContentList)
        {
            List<CustomeEntity> customeEntityList = reportContent.getEntities();
            if (!checkCustomeEntity(customeEntityList))
            {
                throw new ParamErrorException("class ReportTask property content's entities length more than 500");
            }
            for (CustomeEntity customeEntity : customeEntityList)
            {
                if (!checkDataLength(customeEntity.getData()))
                {
                    throw new ParamErrorException("class ReportTask property content's entities's data " +
                        "length more than 2000");
                }
            }
        }
    }

    /**
     * Checks the task's own fields in a fixed order (time segment, format, language, retention
     * number, export count, name, content parameters); the first failure is reported.
     */
    private void doReportTaskParamValidate(ReportTask reportTask)
        throws ParamErrorException
    {
        if (StringUtils.isEmpty(reportTask.getTimeSegment()))
        {
            throw new ParamErrorException("timeSegment can not be empty");
        }
        if (!checkExportFormat(reportTask.getFormat()))
        {
            throw new ParamErrorException("class ReportTask property format incorrect");
        }
        if (!checkLanguageFormat(reportTask.getLanguage()))
        {
            throw new ParamErrorException("class ReportTask property language incorrect");
        }
        if (!checkMaxRetainedNum(reportTask.getRetentionNumber()))
        {
            throw new ParamErrorException("class ReportTask property retentionNumber incorrect");
        }
        if (!checkExportCount(reportTask.getExportCount()))
        {
            throw new ParamErrorException("class ReportTask property exportCount length more than 100");
        }
        if (!checkName(reportTask.getName()))
        {
            throw new ParamErrorException("class ReportTask property name wrong expression");
        }
        if (!checkContentParam(reportTask.getContent()))
        {
            throw new ParamErrorException("class ReportTask property content's param incorrect");
        }
        List<ReportContent> reportContentList = reportTask.getContent();
        if (!CollectionUtils.isEmpty(reportContentList))
        {
            doParameterContentValidate(reportContentList);
        }
    }

    /**
     * Applies the same entity-count and data-length checks per content entry; doParameterValidate
     * reaches these checks both through this method and directly.
     */
    private void doParameterContentValidate(List<ReportContent> reportContentList)
        throws ParamErrorException
    {
        for (ReportContent reportContent : reportContentList)
        {
            List<CustomeEntity> customeEntityList = reportContent.getEntities();
            if (!checkCustomeEntity(customeEntityList))
            {
                throw new ParamErrorException("class ReportTask property content's entities length more than 500");
            }
            for (CustomeEntity customeEntity : customeEntityList)
            {
                if (!checkDataLength(customeEntity.getData()))
                {
                    throw new ParamErrorException("class ReportTask property content's entities's data " +
                        "length more than 2000");
                }
            }
        }
    }

    /**
     * doParameterChartValidate
     *
     * @param chart chart
     * @throws ParamErrorException param incorrect
     */
    private void doParameterChartValidate(Chart chart)
        throws ParamErrorException
    {
        // A chart with the custom time segment needs a valid begin/end pair; preset segments are
        // not checked here.
        if (CUSTOM_TIME_RANGE.equals(chart.getTimeSegments())
            && !checkTimeRange(chart.getBeginTime(), chart.getEndTime()))
        {
            throw new ParamErrorException("startTime or endTime is null or endTime before startTime");
        }

        // A custom sort type needs an explicit entity list, and an empty one is rejected while
        // null passes this check. Any other sort type must carry a valid top or bottom limit
        // instead.
        if (CUSTOM_TIME_RANGE.equals(chart.getSortType()))
        {
            if (chart.getEntities() != null && chart.getEntities().size() == 0)
            {
                throw new ParamErrorException("class Chart property entities can not be empty");
            }
        }
        else
        {
            if (!checkLimit(chart.getLimit()))
            {
                throw new ParamErrorException("top or bottom limit value incorrect");
            }
        }

        // The common content checks run last, whichever sort branch was taken.
        doChartContentValidate(chart);
    }

    /**
     * doChartContentValidate
     *
     * @param chart chart
     * @throws ParamErrorException param incorrect
     */
    private void doChartContentValidate(Chart chart)
        throws ParamErrorException
    {
        // Time segment and object type must be non-empty and the name must pass checkName. The
        // entity list must pass checkEntities, whose error text names a limit of 50.
        if (StringUtils.isEmpty(chart.getTimeSegments()))
        {
            throw new ParamErrorException("timeSegments can not be empty");
        }
        if (StringUtils.isEmpty(chart.getObjectType()))
        {
            throw new ParamErrorException("objectType can not be empty");
        }
        if (!checkName(chart.getName()))
        {
            throw new ParamErrorException("class Chart property name wrong expression");
        }
        if (!checkEntities(chart.getEntities()))
        {
            throw new ParamErrorException("class Chart property entities size more than 50");
        }
    }
}
