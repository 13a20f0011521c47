/*
 * Serves REST endpoints under /pms for performance anomaly detection: counting anomalies, changing
 * their status in bulk, reading, resetting and updating per-resource-type thresholds, switching
 * anomaly association, and returning anomaly points with their surrounding series. Each handler
 * validates input through ParamUtils and then fetches a service bean from AppContext on every
 * call, so the controller keeps no state beyond one constant set. The anomaly-data path runs
 * abnormalDetectData, then getAbnormalPerfData to query the first and last hour of the range, then
 * initTimeAndValue once per hour to merge both into one series, before the anomaly timestamps are
 * attached.
 */
package com.huawei.sr.controller;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.annotation.ExterAttack;
import com.huawei.sr.controller.bean.request.dashboard.MonitorPerRequest;
import com.huawei.sr.controller.bean.request.dashboard.MonitorPerformance;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfDataForDM;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.module.abdlsys.AbnormalStatusBean;
import com.huawei.sr.module.abdlsys.AbnormalTypeEnum;
import com.huawei.sr.module.abdlsys.bean.AbnormalConfig;
import com.huawei.sr.module.abdlsys.bean.AbnormalPerfData;
import com.huawei.sr.module.abdlsys.bean.AnomalyAssociation;
import com.huawei.sr.module.abdlsys.impl.AbDLSysServiceImpl;
import com.huawei.sr.service.AbnormalDetectApiService;
import com.huawei.sr.service.MonitorApiService;
import com.huawei.sr.utils.MetricConstant;
import com.huawei.sr.utils.ParamUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.validation.Valid;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.BeanUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring registers this controller only when the application.deviceType property is anything other
 * than 'micro', so on that device type none of these endpoints exist.
 */
@RestController
@RequestMapping("/pms")
@ConditionalOnExpression("!'${application.deviceType}'.equals('micro')")
public class AbnormalDetectAPIController {
    /**
     * The only status values a bulk update may set; modifyAbnormalStatus rejects any other status
     * before the service is called.
     */
    private static final ImmutableSet<Integer> ABNORMAL_INFO_STATUS = ImmutableSet
            .of(AbnormalTypeEnum.ABNORMAL_TYPE.getValue(), AbnormalTypeEnum.CONFIRM_TYPE.getValue());

    /**
     * 查询异常总数
     *
     * @return MonitorResponseBean
     */
    @GetMapping(value = "/performance_anomaly_count")
    @RequiresPermissions(value = {"performance_R"})
    @ExterAttack
    public MonitorResponseBean getAbnormalCountInfo() {
        // The service bean is looked up per request instead of being injected, and its count is
        // wrapped unchanged in the response.
        AbnormalDetectApiService service = AppContext.getBean(AbnormalDetectApiService.class);
        return new MonitorResponseBean(service.getAbnormalCount());
    }

    /**
     * 批量处理异常 API
     *
     * @param abnormalStatusBean 异常类型
     * @return MonitorResponseBean
     * @throws ParamErrorException 参数错误异常
     */
    @PutMapping(value = "/performance_anomaly_status")
    @RequiresPermissions(value = {"performance_R"})
    @ExterAttack
    public MonitorResponseBean modifyAbnormalStatus(@RequestBody AbnormalStatusBean abnormalStatusBean)
            throws ParamErrorException {
        // 检查objectType
        ParamUtils.checkObjectType(abnormalStatusBean.getObjType());

        // 检查起始时间,结束时间
        if (!ParamUtils.checkTimeRange(abnormalStatusBean.getStartTime(), abnormalStatusBean.getEndTime())) {
            throw new ParamErrorException("abnormal info time error");
        }

        // 检查status
        if (!ABNORMAL_INFO_STATUS.contains(abnormalStatusBean.getStatus())) {
            throw new ParamErrorException("abnormal status param is error");
        }
        // The service is reached only after object type, time range and status all pass, in that
        // order; the first failing check throws and the update never starts.
        AbnormalDetectApiService service = AppContext.getBean(AbnormalDetectApiService.class);
        service.modifyAbnormalStatus(abnormalStatusBean.getObjType(), abnormalStatusBean.getStartTime(),
                abnormalStatusBean.getEndTime(), abnormalStatusBean.getStatus());
        // An empty response bean signals success, since the service call returns nothing to
        // report.
        return new MonitorResponseBean();
    }

    @GetMapping(value = "/performance_anomaly_config/{resType}")
    @RequiresPermissions(value = {"performance_R"})
    @ExterAttack
    public MonitorResponseBean getAbnormalConfig(@PathVariable String resType) throws ParamErrorException {
        ParamUtils.checkObjectType(resType);
        AbDLSysServiceImpl service = AppContext.getBean(AbDLSysServiceImpl.class);
        List<AbnormalConfig> abConfigData = service.getAbnormalConfig(resType);
        // Sorting happens in place on the list the service returns, ordering entries by ascending
        // indicator; List.sort throws UnsupportedOperationException if that list is unmodifiable.
        abConfigData.sort(Comparator.comparing(AbnormalConfig::getIndicator));
        return new MonitorResponseBean(abConfigData);
    }

    @GetMapping(value = "/performance_anomaly_config/{resType}/default")
    @RequiresPermissions(value = {"performance_R"})
    @ExterAttack
    public MonitorResponseBean resetAbnormalConfig(@PathVariable String resType) throws ParamErrorException {
        ParamUtils.checkObjectType(resType);
        AbDLSysServiceImpl service = AppContext.getBean(AbDLSysServiceImpl.class);
        // Same flow as getAbnormalConfig except the service produces the default entries for the
        // type, which are then sorted by indicator the same way.
        List<AbnormalConfig> abConfigData = service.resetAbnormalConfig(resType);
        abConfigData.sort(Comparator.comparing(AbnormalConfig::getIndicator));
        return new MonitorResponseBean(abConfigData);
    }

    @PutMapping(value = "/performance_anomaly_config")
    @RequiresPermissions(value = {"performance_R"})
    @ExterAttack
    public MonitorResponseBean putAbnormalConfig(@RequestBody List<AbnormalConfig> abnormalConfigs)
        throws ParamErrorException {
        // Every entry is validated in this first pass before any update runs, so one bad entry
        // anywhere in the list fails the whole request before the service is called; an empty list
        // goes straight to a success response.
        for (AbnormalConfig abnormalConfig : abnormalConfigs) {
            ParamUtils.checkObjectType(abnormalConfig.getResType());
            ParamUtils.checkId(String.valueOf(abnormalConfig.getIndicator()));
            // Negative indicators and negative limits are rejected; zero passes for both.
            if (abnormalConfig.getIndicator() < 0) {
                throw new ParamErrorException("abnormal indicator param is error");
            }
            if (abnormalConfig.getLimitValue() < 0) {
                throw new ParamErrorException("abnormal limitValue param is error");
            }
            double limitValue = abnormalConfig.getLimitValue();
            // Indicators listed in MetricConstant.NO_ROOT are capped at 5000.0 and all others at
            // 30000.0, which the messages call 5 s and 30 s. For example, a limit of 6000.0 fails
            // for a NO_ROOT indicator but passes for any other.
            if (MetricConstant.NO_ROOT.contains(abnormalConfig.getIndicator())) {
                if (limitValue > 5000.0) {
                    throw new ParamErrorException("abnormal limitValue param is exceed 5s");
                }
            } else {
                if (limitValue > 30000.0) {
                    throw new ParamErrorException("abnormal limitValue param is exceed 30s");
                }
            }
        }
        AbDLSysServiceImpl service = AppContext.getBean(AbDLSysServiceImpl.class);
        // The service is called once per entry in request order; an exception stops the loop at
        // that entry.
        for (AbnormalConfig abnormalConfig : abnormalConfigs) {
            service.updateAbnormalConfig(abnormalConfig);
        }
        return new MonitorResponseBean();
    }

    @GetMapping(value = "/performance_anomaly_association")
    @RequiresPermissions(value = {"performance_R"})
    @ExterAttack
    public MonitorResponseBean getAbnormalAssociation() {
        AbDLSysServiceImpl service = AppContext.getBean(AbDLSysServiceImpl.class);
        JSONObject jsonObject = new JSONObject();
        // The association flag is returned inside an object under a single 'status' key, not as a
        // bare value.
        jsonObject.put("status", service.getAnomalyAssociation());
        return new MonitorResponseBean(jsonObject);
    }

    @PutMapping(value = "/performance_anomaly_association")
    @RequiresPermissions(value = {"performance_R"})
    @ExterAttack
    public MonitorResponseBean putAbnormalAssociation(@RequestBody AnomalyAssociation status) {
        AbDLSysServiceImpl service = AppContext.getBean(AbDLSysServiceImpl.class);
        service.putAnomalyAssociation(status.isStatus());
        return new MonitorResponseBean();
    }

    /**
     * 查询异常数据 API
     *
     * @param request 查询异常数据参数
     * @return MonitorResponseBean
     */
    @PostMapping(value = "/performance_anomaly_data")
    @RequiresPermissions(value = {"performance_R"})
    @ExterAttack
    public MonitorResponseBean abnormalDetectData(@RequestBody @Valid MonitorPerformance request)
            throws ParamErrorException {
        // 检查起始时间、结束时间
        if (!ParamUtils.checkTimeRange(request.getBeginTime(), request.getEndTime())) {
            throw new ParamErrorException("startTime or endTime is null or endTime before startTime");
        }
        // 限定查询的object个数为1
        if (!ParamUtils.checkObjects(request.getObjects(), 1)) {
            throw new ParamErrorException("class MonitorPerformance property objects size more than 1");
        }
        // 限定大小必须大于0
        if (CollectionUtils.isEmpty(request.getObjects())) {
            throw new ParamErrorException("class MonitorPerformance property objects is null");
        }
        // Together the two object checks demand exactly one object: checkObjects with 1 rejects
        // more than one, and the emptiness check rejects zero or null, which getAbnormalPerfData
        // relies on when it reads objects.get(0).
        AbnormalPerfData abnormalPerfData = getAbnormalPerfData(request);
        AbnormalDetectApiService detectApiService = AppContext.getBean(AbnormalDetectApiService.class);
        // 获取异常点时间戳
        List<Integer> abPoints = detectApiService.getAbPoints(request);
        // Anomaly timestamps come from a separate service query on the original request, not from
        // the merged series, and are set on the same result object.
        abnormalPerfData.setAbPoints(abPoints);
        // The single result is wrapped in a one-element list, so callers receive an array even
        // though exactly one object is queried.
        List<AbnormalPerfData> list = new ArrayList<>();
        list.add(abnormalPerfData);
        return new MonitorResponseBean(list);
    }

    /**
     * Builds the series returned alongside the anomaly points from two one-hour queries at the
     * start and end of the requested range.
     */
    private AbnormalPerfData getAbnormalPerfData(MonitorPerformance request) {
        // 查询数据时间段2h:前一个小时数据和后一个小时进行拼接对性能数据进行处理
        MonitorPerformance beforeOneHour = new MonitorPerformance();
        MonitorPerformance afterOneHour = new MonitorPerformance();
        // BeanUtils.copyProperties gives both window requests every request property, including
        // the same objects list reference, so only the time bounds set next differ between the two
        // queries.
        BeanUtils.copyProperties(request, beforeOneHour);
        BeanUtils.copyProperties(request, afterOneHour);
        // The first window runs from beginTime to one hour later minus 1 ms, the second from one
        // hour before endTime to endTime. For begin 0 and end 7,200,000 that gives 0 to 3,599,999
        // and 3,600,000 to 7,200,000; in a longer range the middle is not queried.
        beforeOneHour.setEndTime(request.getBeginTime() + 3600000L - 1L);
        afterOneHour.setBeginTime(request.getEndTime() - 3600000L);
        MonitorApiService service = AppContext.getBean(MonitorApiService.class);
        List<MonitorPerfData> beforeOneHourData = service.queryPerformanceData(beforeOneHour);
        List<MonitorPerfData> afterOneHourData = service.queryPerformanceData(afterOneHour);

        // 统计两个小时数据的性能时间戳和性能数值
        AbnormalPerfData abnormalPerfData = new AbnormalPerfData();
        List<Long> timeStamp = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // The earlier hour is appended first, so its timestamps and values precede the later
        // hour's in the merged lists, and when both hours have data the name ends up taken from
        // the later one.
        initTimeAndValue(service, beforeOneHourData, abnormalPerfData, timeStamp, values);
        initTimeAndValue(service, afterOneHourData, abnormalPerfData, timeStamp, values);

        // 根据查询参数构建指标性能数据对应的类型、id、指标
        List<MonitorPerRequest> objList = request.getObjects();
        // Object type, id and indicator come from the first requested object, using only its first
        // id and first indicator; each is set only when non-null, otherwise the field keeps
        // whatever AbnormalPerfData starts with.
        if (objList.get(0).getObjectType() != null) {
            abnormalPerfData.setObjectType(objList.get(0).getObjectType());
        }
        if (objList.get(0).getIds() != null) {
            abnormalPerfData.setId(objList.get(0).getIds()[0]);
        }
        if (objList.get(0).getIndicators() != null) {
            abnormalPerfData.setIndicator(objList.get(0).getIndicators()[0]);
        }

        // 设置两个小时数据的性能时间戳和性能数值
        abnormalPerfData.setTimestamp(timeStamp);
        abnormalPerfData.setIndicatorValues(values);
        return abnormalPerfData;
    }

    /**
     * Appends one window's points to the shared timestamp and value lists and sets the series
     * name; a null or empty window is skipped and changes nothing.
     */
    private void initTimeAndValue(MonitorApiService service, List<MonitorPerfData> data,
            AbnormalPerfData abnormalPerfData, List<Long> timeStamp, List<String> values) {
        if (!CollectionUtils.isEmpty(data)) {
            // Only the first formatted entry's timestamps and values are appended; any further
            // entries returned by formatDataForDM are not used.
            List<MonitorPerfDataForDM> dataForDM1 = service.formatDataForDM(data);
            abnormalPerfData.setName(data.get(0).getName());
            timeStamp.addAll(dataForDM1.get(0).getTimestamp());
            values.addAll(dataForDM1.get(0).getIndicatorValues());
        }
    }
}
