/*
 * Manages the performance-data storage space as a namespace through PmsLunComponent, offering
 * create, update, query and delete, and is registered only when application.deviceType is micro.
 * Create and update share checks in this order: store duration, then the session token from the
 * cookie, then ResponseUtils.checkPmsLunParam. Create also refuses while a database is detected or
 * a previous delete failed. Creation is queued on the async pool and the call returns at once.
 * Update and delete put the component's error code in the result, and delete also throws on a
 * positive code. Query renames the lun_* keys of the serialized info to namespace_* keys.
 */
package com.huawei.sr.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.bean.request.space.PmsLunRequest;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.exception.PMSLunOperateException;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.communal.space.PmsLunComponent;
import com.huawei.sr.module.communal.space.bean.PmsLunInfo;
import com.huawei.sr.module.communal.space.exception.CreatePMSLunException;
import com.huawei.sr.threadpool.AsyncThreadPool;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.HttpAccessUtils;
import com.huawei.sr.utils.ParamUtils;
import com.huawei.sr.utils.ResponseUtils;

import java.util.Objects;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * PMS Lun配置空间
 *
 */
@RestController
@RequestMapping("/pms")
@ConditionalOnExpression("'${application.deviceType}'.equals('micro')")
public class PmsNameSpaceAPIController {
    private static final Logger LOGGER = LoggerFactory.getLogger(PmsNameSpaceAPIController.class);

    /**
     * Injected instance, used only by the query; the other endpoints fetch the same bean type from
     * AppContext instead.
     */
    @Autowired
    private PmsLunComponent pmsLunComponent;

    /**
     * 创建PMS名字空间
     *
     * @param pmsLunRequest 请求参数
     * @return MonitorResponseBean
     * @throws CreatePMSLunException 创建Lun失败异常
     * @throws ParamErrorException   参数校验异常
     */
    @PostMapping("/pms_namespace")
    @RequiresPermissions({"performance_W", "storage_pool_R"})
    public MonitorResponseBean createPmsLun(@RequestBody PmsLunRequest pmsLunRequest)
            throws CreatePMSLunException, ParamErrorException {
        // Checked first, so a bad duration is reported even when the database state would also
        // reject the request.
        if (!ParamUtils.checkStoreDuration(pmsLunRequest.getStoreDuration())) {
            throw new ParamErrorException("class PmsLunRequest property storeDuration is null or more than 3");
        }
        // The caller's cookie token is copied onto the request before validation and, for create,
        // travels with it into the background task.
        pmsLunRequest.setSessionId(HttpAccessUtils.getCookieToken());
        // Creation is refused if a database is already detected or a previous delete failed; both
        // cases raise the same DELETE_PMSLUN_FAILED error.
        if (SystemStatus.isDatabaseDeleteFailed() || SystemStatus.getDatabaseDetectedStatus()) {
            throw new CreatePMSLunException("DELETE_PMSLUN_FAILED");
        }
        // checkPmsLunParam returns 0 for a valid request; any other code is reported only as a
        // generic parameter error.
        if (0L != ResponseUtils.checkPmsLunParam(pmsLunRequest)) {
            throw new ParamErrorException("pms namespace para error");
        }
        // 异步创建PMS空间
        AsyncThreadPool threadPool = AppContext.getBean(AsyncThreadPool.class);
        // The request counts as accepted once it is queued. The empty bean returned below says
        // nothing about whether creation later succeeds, and exceptions inside the task do not
        // reach this caller. requireNonNull turns a missing executor into a NullPointerException
        // before anything is queued.
        Objects.requireNonNull(threadPool.getAsyncExecutor()).execute(() -> {
            PmsLunComponent component = AppContext.getBean(PmsLunComponent.class);
            component.createPmsLun(pmsLunRequest);
        });
        return new MonitorResponseBean();
    }

    /**
     * 修改Pms名字空间
     *
     * @param pmsLunRequest 请求参数
     * @return MonitorResponseBean
     * @throws ParamErrorException 参数校验异常
     */
    @PutMapping("/pms_namespace")
    @RequiresPermissions("performance_W")
    public MonitorResponseBean updatePmsLunConfig(@RequestBody PmsLunRequest pmsLunRequest) throws ParamErrorException {
        if (!ParamUtils.checkStoreDuration(pmsLunRequest.getStoreDuration())) {
            throw new ParamErrorException("class PmsLunRequest property storeDuration is null or more than 3");
        }
        pmsLunRequest.setSessionId(HttpAccessUtils.getCookieToken());
        if (0L != ResponseUtils.checkPmsLunParam(pmsLunRequest)) {
            throw new ParamErrorException("pms namespace para error");
        }
        PmsLunComponent component = AppContext.getBean(PmsLunComponent.class);
        // Unlike create, the update runs within the request, and its error code is returned in the
        // result without throwing.
        long errorCode = component.updatePmsLunConfig(pmsLunRequest);
        MonitorResponseBean monitorResponseBean = new MonitorResponseBean();
        monitorResponseBean.getResult().setCode(errorCode);
        return monitorResponseBean;
    }

    /**
     * 查询PMS名字空间Lun信息
     *
     * @return MonitorResponseBean
     * @throws PMSLunOperateException PMS空间操作异常
     */
    @GetMapping("/pms_namespace")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean queryPmsLunInfo() throws PMSLunOperateException {
        // A null from the component makes convertPmsLunInfo return null, so the response carries
        // no data.
        PmsLunInfo data = pmsLunComponent.queryPmsLunInfo();
        return new MonitorResponseBean(convertPmsLunInfo(data));
    }

    /**
     * 删除PMS空间
     *
     * @return MonitorResponseBean
     * @throws PMSLunOperateException 删除失败异常
     */
    @DeleteMapping("/pms_namespace")
    @RequiresPermissions("performance_W")
    public MonitorResponseBean deletePmsLun() throws PMSLunOperateException {
        PmsLunRequest pmsLunRequest = new PmsLunRequest();
        pmsLunRequest.setSessionId(HttpAccessUtils.getCookieToken());
        // The flag is set to true on every delete; the request body cannot change it.
        pmsLunRequest.setDeletePerformaceData(true);
        PmsLunComponent component = AppContext.getBean(PmsLunComponent.class);
        long errorCode = component.deletePmsLun(pmsLunRequest);
        MonitorResponseBean monitorResponseBean = new MonitorResponseBean();
        monitorResponseBean.getResult().setCode(errorCode);
        // A positive code becomes an exception, so the bean with the code set is returned only for
        // codes of zero or below.
        if (errorCode > 0L) {
            throw new PMSLunOperateException(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR, "RETURN_SYSTEM_INNER_ERROR");
        }
        return monitorResponseBean;
    }

    /**
     * Serializes with Jackson and then reparses with fastjson to get a mutable map, so the keys
     * are whatever names Jackson produced; the renames below look for snake_case keys such as
     * lun_name. A serialization or parse failure is logged and yields null, the same result as a
     * null input.
     */
    private JSONObject convertPmsLunInfo(PmsLunInfo pmsLunInfo) {
        JSONObject pmsLunJsonObject = null;
        if (pmsLunInfo == null) {
            return pmsLunJsonObject;
        }
        try {
            pmsLunJsonObject = JSON.parseObject(new ObjectMapper().writeValueAsString(pmsLunInfo));
        } catch (JsonProcessingException | JSONException e) {
            LOGGER.error("Failed to parse json.", e);
        }
        if (pmsLunJsonObject == null) {
            return pmsLunJsonObject;
        }
        // Each rename copies the value under the namespace_* name and drops the lun_* key; absent
        // keys are skipped and all other keys pass through unchanged.
        if (pmsLunJsonObject.containsKey("lun_name")) {
            pmsLunJsonObject.put("namespace_name", pmsLunJsonObject.get("lun_name"));
            pmsLunJsonObject.remove("lun_name");
        }
        if (pmsLunJsonObject.containsKey("lun_id")) {
            pmsLunJsonObject.put("namespace_id", pmsLunJsonObject.get("lun_id"));
            pmsLunJsonObject.remove("lun_id");
        }
        if (pmsLunJsonObject.containsKey("lun_capacity")) {
            pmsLunJsonObject.put("namespace_capacity", pmsLunJsonObject.get("lun_capacity"));
            pmsLunJsonObject.remove("lun_capacity");
        }
        if (pmsLunJsonObject.containsKey("available_lun_capacity")) {
            pmsLunJsonObject.put("available_namespace_capacity",
                    pmsLunJsonObject.get("available_lun_capacity"));
            pmsLunJsonObject.remove("available_lun_capacity");
        }
        return pmsLunJsonObject;
    }
}
