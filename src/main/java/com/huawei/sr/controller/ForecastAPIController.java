/*
 * Exposes two rate-limited, read-only forecasting queries, one for history data and one for the
 * predicted overview, and both follow the same path. Each validates the object type, fetches
 * ForeacastApiService from the context, delegates, and wraps the returned list in a
 * MonitorResponseBean. Service errors are mapped to response beans instead of being rethrown: a
 * ParamErrorException becomes a parameter error with a suggestion, and anything else becomes an
 * internal error. Both carry English text from the injected MessageSource. The controller is
 * registered only when application.deviceType is not micro.
 */
package com.huawei.sr.controller;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.annotation.ExterAttack;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.controller.ratelimit.AccessLimit;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.service.ForeacastApiService;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.ParamUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 预测性能数据
 *
 */
@RestController
@RequestMapping("/pms")
@ConditionalOnExpression("!'${application.deviceType}'.equals('micro')")
public class ForecastAPIController {
    /**
     * Message bundle injected through the constructor and used only to resolve error texts, which
     * are always looked up in English whatever the request.
     */
    private final MessageSource resource;

    public ForecastAPIController(MessageSource resource){
        this.resource = resource;
    }

    /**
     * 获取历史性能数据
     *
     * @param resType   资源类型
     * @param predMode 预测模式
     * @param resIds     资源列表
     * @param indicators 指标
     * @return 历史性能数据
     * @throws ParamErrorException 资源类型校验失败
     */
    @AccessLimit(limitNum = 50)
    @GetMapping("/forecasting/performance_type")
    @RequiresPermissions("performance_R")
    @ExterAttack
    public MonitorResponseBean getHistoryPerformanceData(@RequestParam(name = "object_type") String resType,
            @RequestParam(name = "pred_mode") String predMode,
            @RequestParam(name = "object_list",required = false) String resIds,
            @RequestParam(required = false) String indicators)
            throws ParamErrorException {
        // 检查性能资源类型，如果类型不在系统支持的范围内，参数检查失败，抛出异常
        ParamUtils.checkObjectType(resType);
        ForeacastApiService service = AppContext.getBean(ForeacastApiService.class);
        List<Map<String, Object>> perfData;
        try {
            // object_list and indicators are optional parameters, so either may be null when
            // handed to the service.
            perfData = service.queryHistoryPerformanceData(resType, resIds, indicators, predMode);
        } catch (Exception e) {
            // The service's ParamErrorException is sorted out of the generic catch by instanceof
            // and becomes a parameter error bean. A bad object type, rejected by checkObjectType
            // above, is thrown outside the try and propagates instead.
            if(e instanceof ParamErrorException){
                return new MonitorResponseBean(null, ErrorCodeConstant.REQUEST_PARAMETER_ERROR,
                        resource.getMessage("REQUEST_PARAMETER_ERROR",null,Locale.ENGLISH),
                        resource.getMessage("REQUEST_PARAMETER_ERROR_SUGGESTION",null,Locale.ENGLISH));
            }
            // Any other exception, including runtime ones, becomes RETURN_SYSTEM_INNER_ERROR with
            // a message but no suggestion.
            return new MonitorResponseBean(null, ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR,
                    resource.getMessage("PMS_SYSTEM_INTERNAL_ERROR",null,Locale.ENGLISH));
        }
        return new MonitorResponseBean(perfData);
    }

    /**
     * 获取预测性能数据
     *
     * @param resType   资源类型
     * @param predMode 预测模式
     * @param resIds     资源列表
     * @param indicators 指标
     * @return 预测性能数据
     * @throws ParamErrorException 资源类型校验失败
     */
    @AccessLimit(limitNum = 50)
    @GetMapping("/forecasting/performance_data")
    @RequiresPermissions("performance_R")
    @ExterAttack
    public MonitorResponseBean getPredictPerformanceData(@RequestParam(name = "object_type") String resType,
            @RequestParam(name = "pred_mode") String predMode,
            @RequestParam(name = "object_list") String resIds,
            @RequestParam(required = false) String indicators)
            throws ParamErrorException {
        // 检查性能资源类型，如果类型不在系统支持的范围内，参数检查失败，抛出异常
        ParamUtils.checkObjectType(resType);
        ForeacastApiService service = AppContext.getBean(ForeacastApiService.class);
        List<Object> perfData;
        try {
            // Same flow as the history query, except object_list is required here, so Spring
            // rejects a request without it before this method runs.
            perfData = service.queryPerformancePredictedOverview(resType, resIds, indicators, predMode);
        } catch (Exception e) {
            // Same error mapping as the history query: service parameter errors get
            // REQUEST_PARAMETER_ERROR with a suggestion, and everything else gets the internal
            // error.
            if(e instanceof ParamErrorException){
                return new MonitorResponseBean(null, ErrorCodeConstant.REQUEST_PARAMETER_ERROR,
                        resource.getMessage("REQUEST_PARAMETER_ERROR",null,Locale.ENGLISH),
                        resource.getMessage("REQUEST_PARAMETER_ERROR_SUGGESTION",null,Locale.ENGLISH));
            }
            return new MonitorResponseBean(null, ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR,
                    resource.getMessage("PMS_SYSTEM_INTERNAL_ERROR",null,Locale.ENGLISH));
        }
        return new MonitorResponseBean(perfData);
    }

}
