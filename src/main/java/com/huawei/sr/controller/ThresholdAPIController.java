/*
 * Serves REST endpoints under /pms that read, reset and edit the default alarm thresholds of each
 * resource type, and that list, create, replace and delete custom thresholds bound to specific
 * resources. The controller keeps no state: each handler looks up WarningService from AppContext
 * on every call. Write handlers turn request beans into fresh ThresholdIndicator objects, set the
 * recover condition to the opposite of the limit condition, and validate every item before one
 * createOrUpdateSpecificThreshold call stores the batch. Custom thresholds created in one request
 * share a group ID, and create and replace both refuse to store more than 1024 custom thresholds
 * in total.
 */
package com.huawei.sr.controller;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.annotation.ExterAttack;
import com.huawei.sr.controller.bean.request.threshold.ExceptionThresholdBean;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.exception.ItemRepeatException;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.exception.ThresholdLimitException;
import com.huawei.sr.module.database.bean.ConditionType;
import com.huawei.sr.module.database.bean.ThresholdIndicator;
import com.huawei.sr.module.warning.bean.ExceptionThresholdDataBean;
import com.huawei.sr.module.warning.service.WarningService;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.sr.utils.ParamUtils;
import com.huawei.sr.utils.ResourceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.validation.Valid;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * This class is called by the front-end interface and handles the alarm threshold service module. It aims to
 * set/modify/query/reset the threshold
 *
 */
@RestController
@RequestMapping("/pms")
public class ThresholdAPIController {
    /**
     * Obtain the alarm thresholds of different object types
     *
     * @param resType Resource type
     * @return Response message body
     */
    @GetMapping("/threshold/{resType}")
    @RequiresPermissions("performance_R")
    @ExterAttack
    public MonitorResponseBean queryThreshold(@PathVariable String resType) throws ParamErrorException {
        // The resource type from the path is checked before any service call.
        ParamUtils.checkObjectType(resType);
        WarningService service = AppContext.getBean(WarningService.class);
        List<ThresholdIndicator> data = service.queryTargetThreshold(resType);
        // Sorts in place by indicator so the front end gets a stable order; this needs the service
        // to return a mutable list, since sorting an unmodifiable list throws
        // UnsupportedOperationException.
        data.sort(Comparator.comparing(ThresholdIndicator::getIndicator));
        return new MonitorResponseBean(data);
    }

    /**
     * Restores the type's thresholds to their defaults through a GET request and returns the
     * result in indicator order; an IOException from the service reaches the caller unchanged.
     */
    @GetMapping("/threshold/{resType}/default")
    @RequiresPermissions("performance_R")
    @ExterAttack
    public MonitorResponseBean resetThreshold(@PathVariable String resType) throws IOException, ParamErrorException {
        ParamUtils.checkObjectType(resType);
        WarningService service = AppContext.getBean(WarningService.class);
        List<ThresholdIndicator> data = service.resetTargetTypeThreshold(resType);
        // Sorted the same way as queryThreshold, so reading and resetting return comparable lists.
        data.sort(Comparator.comparing(ThresholdIndicator::getIndicator));
        return new MonitorResponseBean(data);
    }

    /**
     * Modify the default alarm thresholds of different object types
     *
     * @param thresholds Threshold bean classes
     * @return Result
     */
    @PutMapping("/threshold")
    @RequiresPermissions("performance_W")
    @ExterAttack
    public MonitorResponseBean updateThreshold(@RequestBody @Valid List<ThresholdIndicator> thresholds)
        throws ParamErrorException {
        WarningService service = AppContext.getBean(WarningService.class);
        List<ThresholdIndicator> updateList = new ArrayList<>();
        // Each request item is copied into a new ThresholdIndicator, so the objects that are
        // stored are built here rather than taken from the request body.
        for (ThresholdIndicator obj : thresholds) {
            ThresholdIndicator indicator = new ThresholdIndicator();
            BeanUtils.copyProperties(obj, indicator);
            // The recover condition is the inverse of the limit: a GT limit gets an LT recover
            // type, and any other limit type, including LT or null, gets GT.
            indicator.setRecoverType(obj.getLimitType() == ConditionType.GT ? ConditionType.LT : ConditionType.GT);
            // The time-match count must pass ParamUtils.checkMatchTime; the message gives the
            // allowed range as 0 to 100.
            if (!ParamUtils.checkMatchTime(obj.getMatchTime())) {
                throw new ParamErrorException("class ThresholdIndicator property matchTime less than 0 or more than "
                            + "100");
            }
            // Limit and recover values are checked together on the raw request fields, along with
            // the enable flag and the indicator.
            if (!ParamUtils.checkIndicator(obj.isEnable(), obj.getIndicator(), obj.getLimitValue(),
                obj.getRecoverValue())) {
                throw new ParamErrorException("class ThresholdIndicator property limitValue and recoverValue is "
                            + "incorrect");
            }
            // Service-side validation runs on the converted indicator, after its recover type is
            // set.
            service.itemValidation(indicator);
            updateList.add(indicator);
        }
        // Nothing is written until every item has passed validation, so one bad item rejects the
        // whole batch with nothing saved; the name list is passed as null here.
        service.createOrUpdateSpecificThreshold(updateList, null);
        return new MonitorResponseBean();
    }

    /**
     * Get all custom configuration threshold
     *
     * @return 返回所有自定义配置阈值的对象信息
     */
    @GetMapping("/exceptionThreshold")
    @RequiresPermissions("performance_R")
    @ExterAttack
    public MonitorResponseBean queryExceptionThreshold() {
        WarningService service = AppContext.getBean(WarningService.class);
        // Returns every custom threshold in the form the service prepares for the front end.
        List<ExceptionThresholdDataBean> data = service.queryAllExceptionThreshold4FrontEnd();
        return new MonitorResponseBean(data);
    }

    /**
     * Obtains the object types that already have configuration thresholds
     *
     * @param resType resource type
     * @return Response message body
     * @throws ParamErrorException Parameter error exception
     */
    @GetMapping("/exceptionThreshold/exist/{resType}")
    @RequiresPermissions("performance_R")
    @ExterAttack
    public MonitorResponseBean queryExsitExceptionThreshold(@PathVariable String resType) throws ParamErrorException {
        ParamUtils.checkObjectType(resType);
        WarningService service = AppContext.getBean(WarningService.class);
        // Lists the items that already have a custom threshold for this type.
        List<String> data = service.queryExistThresholdItems(resType);
        return new MonitorResponseBean(data);
    }

    /**
     * Create custom configuration thresholds for a single or batch objects of different object types
     *
     * @param thresholds Threshold bean classes
     * @return Result
     */
    @PostMapping("/exceptionThreshold")
    @RequiresPermissions("performance_W")
    @ExterAttack
    public MonitorResponseBean createExceptionThreshold(@RequestBody @Valid List<ExceptionThresholdBean> thresholds)
        throws ItemRepeatException, ParamErrorException, ThresholdLimitException {
        WarningService service = AppContext.getBean(WarningService.class);
        List<ThresholdIndicator> updateList = new ArrayList<>();
        List<String> nameList = new ArrayList<String>();
        // A null ID gives every item in this request one newly generated group ID and turns on the
        // duplicate-resource check.
        checkExceptionThresholdIndicator(thresholds, service, updateList, nameList, null);
        // The stored count plus the new items may not exceed 1024. With 1020 stored and 5 new, the
        // total is 1025, so the attempt is written to the operation log and
        // ThresholdLimitException is thrown before anything is stored.
        if (service.queryAllExceptionThresholdAmount() + updateList.size() > 1024) {
            service.sendExceedLimitOperationLog(updateList);
            throw new ThresholdLimitException("THRESHOLD_LIMIT_EXCEPTION");
        }
        service.createOrUpdateSpecificThreshold(updateList, nameList);
        return new MonitorResponseBean();
    }

    /**
     * Modify the configuration threshold for a single or batch objects of different object types
     *
     * @param thresholdId Configuration threshold ID
     * @param thresholds Threshold bean classes
     * @return Result
     */
    @PutMapping("/exceptionThreshold/{thresholdId}")
    @RequiresPermissions("performance_W")
    @ExterAttack
    public MonitorResponseBean updateExceptionThreshold(@PathVariable String thresholdId,
        @RequestBody @Valid List<ExceptionThresholdBean> thresholds)
        throws ParamErrorException, ItemRepeatException, ThresholdLimitException {
        // The group ID is checked before any lookup, unlike delete, which only rejects blank IDs.
        ParamUtils.checkId(thresholdId);
        WarningService service = AppContext.getBean(WarningService.class);
        List<ThresholdIndicator> updateList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        // Passing the existing ID keeps every item in that group and skips the duplicate check,
        // because the items replace the group's current members.
        checkExceptionThresholdIndicator(thresholds, service, updateList, nameList, thresholdId);
        // An empty body skips both the limit check and the removal, so the existing group stays in
        // place.
        if (CollectionUtils.isNotEmpty(thresholds)) {
            // The group's current size is subtracted because it is about to be replaced. With 1000
            // stored, 10 in the group and 30 incoming, the total is 1020 and the request is
            // allowed; with 40 incoming it is 1030 and the request is rejected.
            if (service.queryAllExceptionThresholdAmount() - service.queryAmountOfTargetGroupId(thresholdId)
                + thresholds.size() > 1024) {
                service.sendExceedLimitOperationLog(updateList);
                throw new ThresholdLimitException("THRESHOLD_LIMIT_EXCEPTION");
            }
            // The old group is removed first and the new items are written under the same ID
            // afterwards; a null result is treated as an unknown ID.
            String result = service.removeTargetSpecificThreshold(thresholdId);
            if (result == null) {
                throw new ParamErrorException(
                    "thresholdIndicator's parameter thresholdId value is not correct");
            }
        }
        service.createOrUpdateSpecificThreshold(updateList, nameList);
        return new MonitorResponseBean();
    }

    /**
     * Delete the alarm threshold of an object based on the alarm value object name ID
     *
     * @param thresholdId Object name ID
     * @return Result
     */
    @DeleteMapping("/exceptionThreshold/{thresholdId}")
    @RequiresPermissions("performance_W")
    @ExterAttack
    public MonitorResponseBean deleteExceptionThreshold(@PathVariable String thresholdId) throws ParamErrorException {
        // Only blank IDs are rejected here; any other value goes straight to the service.
        if (StringUtils.isBlank(thresholdId)) {
            throw new ParamErrorException("thresholdId can not be blank");
        }
        WarningService service = AppContext.getBean(WarningService.class);
        // A null result from the service means no threshold matched the ID.
        String result = service.removeSpecificThreshold(thresholdId);
        if (result == null) {
            throw new ParamErrorException(
                "thresholdIndicator's parameter thresholdId value is not correct");
        }

        return new MonitorResponseBean();
    }

    /**
     * Validates the configuration threshold parameters and converts them into threshold indicators.
     *
     * @param thresholds Configuration threshold parameters
     * @param service Alarm module service class
     * @param updateList List of thresholds to be created
     * @param nameList Name List
     * @param thresholdId Configuration Threshold ID
     * @throws ParamErrorException Parameter error
     * @throws ItemRepeatException Resource Name Exception
     */
    private void checkExceptionThresholdIndicator(List<ExceptionThresholdBean> thresholds, WarningService service,
        List<ThresholdIndicator> updateList, List<String> nameList, String thresholdId)
        throws ParamErrorException, ItemRepeatException {
        // One UUID is generated per call, so every item created together shares the same group.
        String uuid = MonitorToolUtils.generateUUID();
        for (ExceptionThresholdBean obj : thresholds) {
            ThresholdIndicator indicator = new ThresholdIndicator();
            BeanUtils.copyProperties(obj, indicator);
            if (thresholdId == null) {
                indicator.setGroupId(uuid);
            } else {
                indicator.setGroupId(thresholdId);
            }
            indicator.setGroupName(obj.getGroupName());
            // The same inversion as for default thresholds: a GT limit recovers on LT, and any
            // other limit type recovers on GT.
            indicator.setRecoverType(obj.getLimitType() == ConditionType.GT ? ConditionType.LT : ConditionType.GT);
            // Marks the indicator as modified, which distinguishes it from an untouched default
            // threshold.
            indicator.setModified(true);

            // StringUtils.isEmpty rejects null and "", but a whitespace-only name passes.
            if (StringUtils.isEmpty(obj.getResName())) {
                throw new ParamErrorException("class ThresholdIndicator property resName is null");
            }
            if (StringUtils.isEmpty(obj.getResId())) {
                throw new ParamErrorException("class ThresholdIndicator property resId is null");
            }
            if (StringUtils.isEmpty(obj.getResType())) {
                throw new ParamErrorException("class ThresholdIndicator property resType is null");
            }
            if (!ParamUtils.checkMatchTime(obj.getMatchTime())) {
                throw new ParamErrorException("class ThresholdIndicator property matchTime less than 0 or more than "
                        + "100");
            }
            if (!ParamUtils.checkIndicator(obj.isEnable(), obj.getIndicator(), obj.getLimitValue(),
                obj.getRecoverValue())) {
                throw new ParamErrorException("class ThresholdIndicator property limitValue and recoverValue is "
                    + "incorrect");
            }
            // Duplicate resources are checked only when creating, because on replace the group's
            // existing entries are about to be removed.
            if (thresholdId == null && service.isTargetExcpetionExist(indicator)) {
                throw new ItemRepeatException("THRESHOLD_RESOURCE_REPEAT", obj.getResName());
            }
            service.itemValidation(indicator);
            // Names are added in the same order as the indicators, so nameList and updateList stay
            // aligned index by index.
            nameList.add(obj.getResName());
            indicator.setResName(obj.getResName());
            // The resId from the request is saved in restoreResId before
            // ResourceUtil.changeThresholdReplicationId receives the indicator, so that value is
            // kept whatever the call changes.
            indicator.setRestoreResId(indicator.getResId());
            ResourceUtil.changeThresholdReplicationId(indicator);
            // An exception part way through leaves the lists partly filled, but the callers do not
            // catch it, so those lists are never stored.
            updateList.add(indicator);
        }
    }
}
