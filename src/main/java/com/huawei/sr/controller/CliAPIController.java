/*
 * Handles the performance-data retention strategy under /pms: reading the storage LUN settings
 * and, through one CLI-style PUT, creating, reconfiguring or deleting that LUN via
 * PmsLunComponent. Which action runs depends on which request fields are set, checked in the fixed
 * order storage pool id, then retention switch or duration, then the delete flag. Creation is
 * queued on AsyncThreadPool and the call returns at once, while update and delete run in the
 * request thread; SystemStatus database flags gate each action.
 */
package com.huawei.sr.controller;

import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.annotation.ExterAttack;
import com.huawei.sr.controller.bean.request.space.CLIRequest;
import com.huawei.sr.controller.bean.request.space.PmsLunRequest;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.exception.PMSLunOperateException;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.communal.space.PmsLunComponent;
import com.huawei.sr.module.communal.space.bean.PmsLunInfo;
import com.huawei.sr.module.communal.space.exception.PmsLunException;
import com.huawei.sr.threadpool.AsyncThreadPool;
import com.huawei.sr.utils.HttpAccessUtils;
import com.huawei.sr.utils.ResponseUtils;

import java.util.Objects;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pms")
public class CliAPIController {
    
    /**
     * 获取保留策略数据
     * @return MonitorResponseBean
     */
    @GetMapping(value = "/performance_retain_strategy")
    @RequiresPermissions(value = {"performance_R"})
    @ExterAttack
    public MonitorResponseBean getPerformanceRetainStrategy() throws PMSLunOperateException {
        PmsLunComponent component = AppContext.getBean(PmsLunComponent.class);
        PmsLunInfo data = component.queryPmsLunInfo();
        JSONObject obj = new JSONObject();
        // Without a pool id the pool and both capacities read '--'; with one, the pool id is
        // returned as a number via Integer.parseInt, which throws NumberFormatException if the
        // stored string is not an integer.
        obj.put("pool_id", null == data.getPoolId() ? "--" : Integer.parseInt(data.getPoolId()));
        obj.put("store_duration", data.getStoreDuration());
        // Capacities become strings with a unit, e.g. 100 is shown as '100 GB'.
        String capacity = data.getPoolId() == null ? "--" : data.getLunCapacity() + " GB";
        String availableCapacity = data.getPoolId() == null ? "--" : data.getAvailableLunCapacity() + " GB";
        // Micro devices report the same two values under namespace_* keys, all other devices under
        // lun_* keys.
        if (AppContext.isMicroDevice()) {
            obj.put("namespace_capacity", capacity);
            obj.put("available_namespace_capacity", availableCapacity);
        } else {
            obj.put("lun_capacity", capacity);
            obj.put("available_lun_capacity", availableCapacity);
        }
        // A null retention switch is reported as 0.
        obj.put("retention_switch", null == data.getRetentionSwitch() ? 0 : data.getRetentionSwitch());
        return new MonitorResponseBean(obj);
    }

    /**
     * 调用CLI命令，创建、更新或删除pmslun
     *
     * @param cliRequest CLI请求
     * @return MonitorResponseBean
     */
    @PutMapping(value = "/performance_retain_strategy")
    @RequiresPermissions(value = {"performance_W", "storage_pool_R"})
    @ExterAttack
    public MonitorResponseBean executePmsCliCommand(@RequestBody CLIRequest cliRequest)
            throws ParamErrorException, PmsLunException {
        PmsLunComponent component = AppContext.getBean(PmsLunComponent.class);
        // A non-null storagePoolId always selects creation, even when retentionSwitch is also
        // sent; the create request carries only session, duration and pool id, so the switch is
        // not applied here.
        if (null != cliRequest.getStoragePoolId()) {
            // 创建pmslun
            if (SystemStatus.isDatabaseDeleteFailed() || SystemStatus.getDatabaseDetectedStatus()) {
                // Creation is refused when SystemStatus reports a failed database delete or an
                // already detected database.
                throw new PmsLunException("DELETE_PMSLUN_FAILED");
            }
            // checkPmsLunParamForCLi returns 0 for valid input; any other value rejects the
            // request.
            if (0L
                    != ResponseUtils.checkPmsLunParamForCLi(cliRequest)) {
                throw new ParamErrorException("pms lun para error");
            }
            PmsLunRequest request = new PmsLunRequest();
            // The caller's cookie token is passed on as the session id of the LUN request.
            request.setSessionId(HttpAccessUtils.getCookieToken());
            request.setStoreDuration(cliRequest.getStorageDuration());
            request.setPoolId(String.valueOf(cliRequest.getStoragePoolId()));
            // 将创建pmslun任务加入异步线程池进行处理
            AsyncThreadPool threadPool = AppContext.getBean(AsyncThreadPool.class);
            // The task runs later on the async executor, so the response goes out before the LUN
            // exists and no failure inside createPmsLun is reported to this caller; requireNonNull
            // throws NullPointerException if no executor is available.
            Objects.requireNonNull(threadPool.getAsyncExecutor())
                    .execute(() -> component.createPmsLun(request));
        } else if (null != cliRequest.getRetentionSwitch() || null != cliRequest.getStorageDuration()) {
            // An update needs checkPmsLunParamForCLi to return 0 and a detected database; only
            // fields present in the request are copied, so a request carrying just a duration
            // leaves the retention switch unset.
            if (0L == ResponseUtils.checkPmsLunParamForCLi(cliRequest)) {
                // 更新pmslun配置，要求pmslun已创建
                if (SystemStatus.getDatabaseDetectedStatus()) {
                    PmsLunRequest pmsLunRequest = new PmsLunRequest();
                    pmsLunRequest.setSessionId(HttpAccessUtils.getCookieToken());
                    if (null != cliRequest.getStorageDuration()) {
                        pmsLunRequest.setStoreDuration(cliRequest.getStorageDuration());
                    }
                    if (null != cliRequest.getRetentionSwitch()) {
                        pmsLunRequest.setRetentionSwitch(cliRequest.getRetentionSwitch());
                    }
                    component.updatePmsLunConfig(pmsLunRequest);
                } else {
                    throw new ParamErrorException("pms lun para error");
                }
            } else {
                throw new ParamErrorException("pms lun para error");
            }
        } else if (null != cliRequest.getIsDeletePerformanceData()) {
            // 删除pmslun
            PmsLunRequest request = new PmsLunRequest();
            request.setSessionId(HttpAccessUtils.getCookieToken());
            // Deletion runs only when the flag is exactly 1 and a database is detected; any other
            // flag value, or no detected database, does nothing yet still returns success.
            if (1 == cliRequest.getIsDeletePerformanceData()
                    && SystemStatus.getDatabaseDetectedStatus()) {
                request.setDeletePerformaceData(true);
                component.deletePmsLun(request);
            }
        } else {
            // A request with none of the recognised fields set is rejected.
            throw new ParamErrorException("CLI Parameter input error");
        }
        return new MonitorResponseBean();
    }
}
