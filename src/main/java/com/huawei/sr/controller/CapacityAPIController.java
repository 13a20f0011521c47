/*
 * Serves the capacity endpoints under /pms, and each one needs the performance_R permission. One
 * endpoint returns stored historical capacity for a time range, and three return forecast results.
 * Each handler checks its inputs with ParamUtils, looks up its service from AppContext on every
 * call instead of holding it in a field, and wraps what the service returns in a
 * MonitorResponseBean. The three forecast handlers differ only in which object type and id they
 * pass to CapacityPredictDataService.
 */
package com.huawei.sr.controller;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.bean.request.MetricInfoRequestBean;
import com.huawei.sr.controller.bean.response.CapPredictData;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.controller.bean.response.perf.CapPredictOverViewData;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.module.capacity.collect.service.CapacityPredictDataService;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.service.CapacityApiService;
import com.huawei.sr.utils.ParamUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pms")
public class CapacityAPIController {
    /**
     * 查询存储系统历史容量数据
     *
     * @param metricInfoReq 请求的各种参数信息
     * @return 接口返回结果
     */
    @PostMapping("/capacity_data")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean getCapacityData(@RequestBody MetricInfoRequestBean metricInfoReq)
        throws ParamErrorException {
        // 入参检查，如果时间范围有问题，则抛出参数异常
        if (!ParamUtils.checkTimeRange(metricInfoReq.getStartTime(), metricInfoReq.getEndTime())) {
            // The time range is checked first. A request whose range is missing or reversed is
            // rejected before its ids, object type or indicators are looked at, and before any
            // service is fetched.
            throw new ParamErrorException("startTime or endTime is null or endTime before startTime");
        }

        // 检查获取id信息是否正确
        ParamUtils.checkIds(metricInfoReq.getMetricInfo().getIds());

        // 检查资源对象是否存在
        ParamUtils.checkObjectType(metricInfoReq.getMetricInfo().getObjectType());

        // 核查指标信息是否正确
        ParamUtils.checkIndicators(metricInfoReq.getMetricInfo().getIndicators());

        // 将请求的相应数据修改为内部的数据结构
        TimeRange tr = new TimeRange(metricInfoReq.getStartTime(), metricInfoReq.getEndTime());

        // 获取容量服务并查询数据
        CapacityApiService service = AppContext.getBean(CapacityApiService.class);
        // The object type, ids and indicators go to the service unchanged from the request body.
        // Only the start and end times are repackaged, into the TimeRange built above.
        List<MonitorPerfData> data = service.queryCapacityData(metricInfoReq.getMetricInfo().getObjectType(),
            metricInfoReq.getMetricInfo().getIds(), metricInfoReq.getMetricInfo().getIndicators(), tr);
        return new MonitorResponseBean(data);
    }

    /**
     * 查询存储系统容量预测返回接口
     *
     * @param objectType 资源对象类型
     * @return 返回结果
     */
    @GetMapping("/forecasting/capacity_type")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean getCapacityType(@RequestParam(name = "object_type") String objectType)
        throws ParamErrorException {
        // Only the object type is validated here, because the overview query takes no id.
        ParamUtils.checkObjectType(objectType);
        CapacityPredictDataService service = AppContext.getBean(CapacityPredictDataService.class);
        CapPredictOverViewData capPredictOverViewData = service.queryCapacityPredictedOverview(objectType);
        return new MonitorResponseBean(capPredictOverViewData);
    }

    /**
     * 查询存储系统容量预测具体数据
     *
     * @param objectType 查询的资源对象类型
     * @param id         查询具体id的信息
     * @return 返回结果
     */
    @GetMapping("/forecasting/capacity_data")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean getPredictedData(@RequestParam(name = "object_type") String objectType,
        @RequestParam(name = "id") String id) throws ParamErrorException {
        // Both request parameters are checked, object type first, before the service is fetched.
        ParamUtils.checkObjectType(objectType);
        ParamUtils.checkId(id);

        CapacityPredictDataService service = AppContext.getBean(CapacityPredictDataService.class);
        List<CapPredictData> capPredictDatas = service.queryCapacityPredictedData(objectType, id);
        return new MonitorResponseBean(capPredictDatas);
    }

    /**
     * 查询可用容量的预测结果
     *
     * @return 返回结果
     */
    @GetMapping("/forecasting/available_capacity_data")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean getPredictedAavailableData() {
        CapacityPredictDataService service = AppContext.getBean(CapacityPredictDataService.class);
        // Runs the same query as getPredictedData with fixed arguments: the string form of the
        // AVAILABLE_CAPACITY_INFO value as object type and "0" as id. No request parameter is
        // needed, and nothing is checked.
        List<CapPredictData> availabelCapPredictDatas = service.queryCapacityPredictedData(
            String.valueOf(PerfStatObjectType.ObjectTypeEnum.AVAILABLE_CAPACITY_INFO.getValue()),
            String.valueOf(0));
        return new MonitorResponseBean(availabelCapPredictDatas);
    }
}
