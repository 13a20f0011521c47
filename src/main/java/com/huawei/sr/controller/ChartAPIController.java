/*
 * Serves REST endpoints under /pms to list, read, create, update and delete saved performance
 * charts, each fetching InteractionService from AppContext per request. Create and update share
 * doParameterChartValidate, which first calls doChartContentValidate for required fields and then
 * checks object type, sort type, time settings and limit. Create also enforces a 50-chart cap and
 * unique names against the full stored list. The service signals trouble through a null result, a
 * chart timestamp of -1 or a numeric return code, which the handlers turn into ParamErrorException
 * or SystemBusyException.
 */
package com.huawei.sr.controller;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.annotation.ExterAttack;
import com.huawei.sr.controller.bean.request.chart.Chart;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.exception.AmountLimitException;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.exception.SystemBusyException;
import com.huawei.sr.module.database.service.InteractionService;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.ParamUtils;

import java.util.List;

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
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pms")
public class ChartAPIController {
    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(ChartAPIController.class);

    /**
     * 收藏夹图表数量上限
     */
    private static final int CHARTS_NUM_LIMIT = 50;

    /**
     * 自定义时间范围
     */
    private static final String CUSTOM_TIME_RANGE = "customer";

    /**
     * 获取指定表格
     *
     * @param id 图表id
     * @return 指定图表对象
     */
    @GetMapping(value = "/performance_chart/{id}")
    @RequiresPermissions(value = {"performance_R"})
    @ExterAttack
    public MonitorResponseBean queryStoredCharts(@PathVariable String id) throws ParamErrorException {
        ParamUtils.checkId(id);
        InteractionService service = AppContext.getBean(InteractionService.class);
        Chart data = service.querySpecifiedChart(id);
        // A chart that is not found yields an empty success response rather than an error.
        if (null == data) {
            return new MonitorResponseBean();
        }
        return new MonitorResponseBean(data);
    }

    /**
     * 获取收藏夹图表列表
     *
     * @return 获取的图表列表
     */
    @GetMapping(value = "/performance_chart")
    @RequiresPermissions(value = {"performance_R"})
    @ExterAttack
    public MonitorResponseBean queryStoredCharts() {

        InteractionService service = AppContext.getBean(InteractionService.class);
        List<Chart> data = service.queryAllCharts();
        return new MonitorResponseBean(data);
    }

    /**
     * 新建性能收藏图表
     *
     * @param chart 图表对象
     * @return MonitorResponseBean
     */
    @PostMapping(value = "/performance_chart")
    @RequiresPermissions(value = {"performance_R"})
    @ExterAttack
    public MonitorResponseBean createNewChart(@RequestBody Chart chart)
            throws AmountLimitException, ParamErrorException, SystemBusyException {
        InteractionService service = AppContext.getBean(InteractionService.class);
        // Validation runs before the list query, so malformed input is rejected without reading
        // stored charts.
        doParameterChartValidate(chart);

        // 查询图表总数，如果已经达到上限, 直接返回图表数量大于最大值
        List<Chart> charts = service.queryAllCharts();
        // The cap is checked before the new chart is added: with 49 stored charts creation
        // proceeds, with 50 it throws AmountLimitException. A null or empty list skips this check.
        if (CollectionUtils.isNotEmpty(charts) && charts.size() >= CHARTS_NUM_LIMIT) {
            throw new AmountLimitException("CHARTS_NUM_LIMIT");
        }

        // 查询图表名不能重复， 如果重复, 返回图表名重复
        for (Chart target : charts) {
            // Names must differ from every stored chart by exact, case-sensitive String.equals, so
            // 'CPU' and 'cpu' count as different names.
            if (target.getName().equals(chart.getName())) {
                throw new ParamErrorException("Chart Name Repeat");
            }
        }

        Chart data = service.createNewChart(chart);
        // The service reports failure either as null or as a chart whose timestamp is -1; both
        // become a system-busy error.
        if (data == null || data.getTimestamp() == -1) {
            throw new SystemBusyException(ErrorCodeConstant.SYSTEM_BUSY, "REQUEST_BUSY");
        }
        return new MonitorResponseBean(data);
    }

    /**
     * 更新自定义图表
     *
     * @param chartId 图表ID
     * @param chart 图表对象
     * @return MonitorResponseBean
     * @throws ParamErrorException 参数错误
     * @throws SystemBusyException 系统繁忙
     */
    @PutMapping(value = "/performance_chart/{id}")
    @RequiresPermissions(value = {"performance_R"})
    @ExterAttack
    public MonitorResponseBean updateChart(@PathVariable("id") String chartId, @RequestBody Chart chart)
            throws ParamErrorException, SystemBusyException {
        ParamUtils.checkId(chartId);
        InteractionService service = AppContext.getBean(InteractionService.class);
        doParameterChartValidate(chart);
        // The path id replaces any id sent in the body, so the path alone decides which chart the
        // existence check and update target.
        chart.setId(chartId);
        // An unknown id is rejected before updating; a null from updateChart is also treated as a
        // bad id, while timestamp -1 means the system is busy.
        if (!service.checkChartExist(chartId)) {
            throw new ParamErrorException("chart's parameter id value is not correct");
        }
        Chart data = service.updateChart(chart);
        if (data == null) {
            throw new ParamErrorException("chart's parameter id value is not correct");
        }
        if (data.getTimestamp() == -1) {
            throw new SystemBusyException(ErrorCodeConstant.SYSTEM_BUSY, "REQUEST_BUSY");
        }
        return new MonitorResponseBean(data);
    }

    /**
     * 删除收藏夹中的图表
     *
     * @param chartId 图表ID
     * @return MonitorResponseBean
     */
    @DeleteMapping(value = "/performance_chart/{id}")
    @RequiresPermissions(value = {"performance_R"})
    @ExterAttack
    public MonitorResponseBean deleteChart(@PathVariable(name = "id") String chartId)
            throws ParamErrorException, SystemBusyException {
        ParamUtils.checkId(chartId);
        InteractionService service = AppContext.getBean(InteractionService.class);

        // When no chart is found, a bare Chart carrying only the id is passed on, so the service
        // still decides the outcome through its return code.
        Chart chart = service.querySpecifiedChart(chartId);
        if (null == chart) {
            chart = new Chart();
            chart.setId(chartId);
        }
        int retCode = service.deleteChart(chart);
        // Return code 1 maps to system busy and 2 to a bad id; any other value, including 0, is
        // reported as success.
        if (retCode == 1) {
            throw new SystemBusyException(ErrorCodeConstant.SYSTEM_BUSY, "REQUEST_BUSY");
        } else if (retCode == 2) {
            throw new ParamErrorException("chart's parameter id value is not correct");
        }
        return new MonitorResponseBean();
    }

    /**
     * 参数校验
     *
     * @param chart Chart
     * @throws ParamErrorException 参数错误
     */
    private void doParameterChartValidate(Chart chart) throws ParamErrorException {
        // chart内容校验
        doChartContentValidate(chart);

        // 检查object_type
        if (!ParamUtils.isRightObjType(chart.getObjectType())) {
            throw new ParamErrorException("chart's parameter object_type value is not correct");
        }

        // 检查sort_type
        if (!ParamUtils.isRightSortType(chart.getSortType())) {
            throw new ParamErrorException("chart's parameter sort_type value is not correct");
        }

        // 检查时间
        if (CUSTOM_TIME_RANGE.equals(chart.getTimeSegments())) {
            // With timeSegments 'customer', begin and end times must pass checkTimeRange; any
            // other value must be a preset accepted by isRightTimeSegments, and begin and end are
            // then not checked here.
            if (!ParamUtils.checkTimeRange(chart.getBeginTime(), chart.getEndTime())) {
                throw new ParamErrorException("startTime or endTime is null or endTime before startTime");
            }
        } else if (!ParamUtils.isRightTimeSegments(chart.getTimeSegments())) {
            throw new ParamErrorException("chart's parameter time_segments value is not correct");
        }
        if (CUSTOM_TIME_RANGE.equals(chart.getSortType())) {
            // 自定义排序时entities可以不传，但不能为空列表
            if (chart.getEntities() != null && chart.getEntities().size() == 0) {
                throw new ParamErrorException("class Chart property entities can not be empty");
            }
        } else {
            // The same 'customer' value also serves as a sort type: a custom sort skips the limit
            // and only forbids a non-null empty entity list, while every other sort type must
            // carry a top or bottom limit accepted by checkLimit.
            if (!ParamUtils.checkLimit(chart.getLimit())) {
                throw new ParamErrorException("top or bottom limit value incorrect");
            }
        }
    }

    /**
     * Required-field checks run first, so doParameterChartValidate compares timeSegments and
     * objectType only after StringUtils.isEmpty has rejected null and empty values for both.
     */
    private void doChartContentValidate(Chart chart) throws ParamErrorException {
        if (StringUtils.isEmpty(chart.getTimeSegments())) {
            throw new ParamErrorException("timeSegments can not be empty");
        }
        if (StringUtils.isEmpty(chart.getObjectType())) {
            throw new ParamErrorException("objectType can not be empty");
        }
        if (!ParamUtils.checkName(chart.getName())) {
            throw new ParamErrorException("class Chart property name wrong expression");
        }
        if (!ParamUtils.checkEntities(chart.getEntities())) {
            throw new ParamErrorException("class Chart property entities size more than 50");
        }
        // computeMode is optional: null or empty passes, otherwise it must be exactly 'avg' or
        // 'max', case-sensitive, so 'AVG' is rejected.
        if (!StringUtils.isEmpty(chart.getComputeMode())) {
            if (!"avg".equals(chart.getComputeMode()) && !"max"
                    .equals(chart.getComputeMode())) {
                throw new ParamErrorException("parameter computemode is error");
            }
        }
    }
}
