/*
 * Offers the same space operations as the namespace controller, but under /pms_lun and for every
 * device type except micro, and it returns PmsLunInfo without renaming its fields. Create
 * validates the store duration, attaches the cookie token, refuses while a database is detected or
 * a delete failed, and checks the parameters. It then queues creation on the async pool and
 * answers at once. Update returns the component's error code in the result, while delete always
 * sets the delete-data flag and throws when the code is positive.
 */
package com.huawei.sr.controller;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.annotation.ExterAttack;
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
@ConditionalOnExpression("!'${application.deviceType}'.equals('micro')")
public class PmslunAPIController {
    /**
     * Injected instance, used only by the query; create, update and delete look the component up
     * from AppContext.
     */
    @Autowired
    private PmsLunComponent pmsLunComponent;

    /**
     * 获取PMS空间Lun信息
     *
     * @return MonitorResponseBean
     * @throws PMSLunOperateException PMS空间操作异常
     */
    @GetMapping("/pms_lun")
    @RequiresPermissions("performance_R")
    @ExterAttack
    public MonitorResponseBean queryPmsLunInfo() throws PMSLunOperateException {
        PmsLunInfo data = pmsLunComponent.queryPmsLunInfo();
        // The info object is wrapped as-is; unlike the namespace controller, no key renaming is
        // applied.
        return new MonitorResponseBean(data);
    }

    /**
     * 创建PMS空间
     *
     * @param pmsLunRequest 请求参数
     * @return MonitorResponseBean
     * @throws CreatePMSLunException 创建Lun失败异常
     * @throws ParamErrorException   参数校验异常
     */
    @PostMapping("/pms_lun")
    @RequiresPermissions({"performance_W", "storage_pool_R"})
    @ExterAttack
    public MonitorResponseBean createPmsLun(@RequestBody PmsLunRequest pmsLunRequest)
            throws CreatePMSLunException, ParamErrorException {
        // Order matters: duration first, then token, then database state, then the full parameter
        // check, and the first failure ends the request.
        if (!ParamUtils.checkStoreDuration(pmsLunRequest.getStoreDuration())) {
            throw new ParamErrorException("class PmsLunRequest property storeDuration is null or more than 3");
        }
        pmsLunRequest.setSessionId(HttpAccessUtils.getCookieToken());
        if (SystemStatus.isDatabaseDeleteFailed() || SystemStatus.getDatabaseDetectedStatus()) {
            throw new CreatePMSLunException("DELETE_PMSLUN_FAILED");
        }
        // Any nonzero code from checkPmsLunParam is collapsed into one generic parameter error.
        if (0 != ResponseUtils.checkPmsLunParam(pmsLunRequest)) {
            throw new ParamErrorException("pms lun para error");
        }

        // 异步创建PMS空间
        AsyncThreadPool threadPool = AppContext.getBean(AsyncThreadPool.class);
        // Only the queuing happens within the request; whether creation later succeeds is not
        // reflected in the empty bean returned below.
        Objects.requireNonNull(threadPool.getAsyncExecutor()).execute(() -> {
            PmsLunComponent component = AppContext.getBean(PmsLunComponent.class);
            component.createPmsLun(pmsLunRequest);
        });
        return new MonitorResponseBean();
    }

    /**
     * 修改Pms接口
     *
     * @param pmsLunRequest pmsLunRequest
     * @return MonitorResponseBean
     * @throws ParamErrorException 参数校验异常
     */
    @PutMapping("/pms_lun")
    @RequiresPermissions("performance_W")
    @ExterAttack
    public MonitorResponseBean updatePmsLunConfig(@RequestBody PmsLunRequest pmsLunRequest)
            throws ParamErrorException {
        if (!ParamUtils.checkStoreDuration(pmsLunRequest.getStoreDuration())) {
            throw new ParamErrorException("class PmsLunRequest property storeDuration is null or more than 3");
        }
        pmsLunRequest.setSessionId(HttpAccessUtils.getCookieToken());
        if (0 != ResponseUtils.checkPmsLunParam(pmsLunRequest)) {
            throw new ParamErrorException("pms lun para error");
        }
        PmsLunComponent component = AppContext.getBean(PmsLunComponent.class);
        // The update runs within the request, and a nonzero code is returned in the result rather
        // than thrown.
        long errorCode = component.updatePmsLunConfig(pmsLunRequest);
        MonitorResponseBean monitorResponseBean = new MonitorResponseBean();
        monitorResponseBean.getResult().setCode(errorCode);
        return monitorResponseBean;
    }

    /**
     * 删除PMS空间
     *
     * @return MonitorResponseBean
     * @throws PMSLunOperateException PMSLunOperateException
     */
    @DeleteMapping("/pms_lun")
    @RequiresPermissions("performance_W")
    @ExterAttack
    public MonitorResponseBean deletePmsLun() throws PMSLunOperateException {
        PmsLunRequest pmsLunRequest = new PmsLunRequest();
        pmsLunRequest.setSessionId(HttpAccessUtils.getCookieToken());
        // Every delete also requests removal of the performance data.
        pmsLunRequest.setDeletePerformaceData(true);
        PmsLunComponent component = AppContext.getBean(PmsLunComponent.class);
        long errorCode = component.deletePmsLun(pmsLunRequest);
        MonitorResponseBean monitorResponseBean = new MonitorResponseBean();
        monitorResponseBean.getResult().setCode(errorCode);
        // Only positive codes throw, and the exception carries the internal error code rather than
        // the component's own code.
        if (errorCode > 0) {
            throw new PMSLunOperateException(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR, "RETURN_SYSTEM_INNER_ERROR");
        }
        return monitorResponseBean;
    }
}
