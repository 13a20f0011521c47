/*
 * Writes an operation log entry for each create, delete or config-update call on the PMS LUN
 * component. The around advice chooses a formatter by method name. The formatter takes retention
 * state, years, pool id and name, and a delete flag from the request or from the LUN info held in
 * SystemStatus, and getPoolName fills in the pool name by reading the storage pool record over a
 * config connection. The values are joined into a comma-separated parameter string. The target
 * runs only if the pre-check left the result at 0, and sendOperationLog then picks a success or
 * failure alarm and sends it to the task log or the write log.
 */
package com.huawei.sr.module.syslog;

import com.huawei.framework.utils.AppContext;
import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.controller.bean.request.space.PmsLunRequest;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.collect.service.ConnectionFactory;
import com.huawei.sr.module.communal.space.bean.PmsLunInfo;
import com.huawei.sr.utils.AlarmConstants;
import com.huawei.sr.utils.AlarmUtils;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.model.MOType;
import com.huawei.thirdpart.ism.tlv.TlvMoMsg;
import com.huawei.thirdpart.ism.tlv.bean.Record;

import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class SysLogAspect {
    private static final Logger logger = LoggerFactory.getLogger(SysLogAspect.class);

    /**
     * Holds the fields of one log entry; unless a formatter sets them, retentionState is 0,
     * retentionYear 1 and isDeleteData 0, and every formatter sets all five.
     */
    private class RetentionStrategy {
        private int retentionState = 0;

        private int retentionYear = 1;

        private String poolId;

        private String poolName;

        private int isDeleteData;

        int getRetentionState() {
            return retentionState;
        }

        void setRetentionState(int retentionState) {
            this.retentionState = retentionState;
        }

        int getRetentionYear() {
            return retentionYear;
        }

        void setRetentionYear(int retentionYear) {
            this.retentionYear = retentionYear;
        }

        String getPoolId() {
            return poolId;
        }

        void setPoolId(String poolId) {
            this.poolId = poolId;
        }

        String getPoolName() {
            return poolName;
        }

        void setPoolName(String poolName) {
            this.poolName = poolName;
        }

        int getIsDeleteData() {
            return isDeleteData;
        }

        void setIsDeleteData(int isDeleteData) {
            this.isDeleteData = isDeleteData;
        }
    }

    // Aspect标识的方法是一个切点，需指定切点的拦截表达式。
    @Pointcut("execution(public * com.huawei.sr.module.communal.space.PmsLunComponent.createPmsLun(..)) || execution(public * com.huawei.sr.module.communal.space.PmsLunComponent.deletePmsLun(..)) || execution(public * com.huawei.sr.module.communal.space.PmsLunComponent.updatePmsLunConfig(..))")

    public void logPointCut() {}

    // 环绕拦截 + Around
    @Around("logPointCut()")
    public Object around(ProceedingJoinPoint pjp) throws Throwable {
        Object[] args = pjp.getArgs();
        Object ret = 0L;
        String method = pjp.getSignature().getName();
        Alarm alarm = new Alarm();
        RetentionStrategy retentionStrategy;
        // All three intercepted methods must take a PmsLunRequest as their first argument, or this
        // cast throws before anything is logged.
        PmsLunRequest request = (PmsLunRequest) args[0];
        switch (method) {
            case "updatePmsLunConfig":
                // With the database not detected, ret becomes the inner-error code, so the target
                // is skipped but a failure entry is still logged; createPmsLun has no such check.
                if (!SystemStatus.getDatabaseDetectedStatus()) {
                    ret = ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR;
                }
                retentionStrategy = formatModifyPmsLUNLog(request);
                break;
            case "createPmsLun":
                retentionStrategy = formatCreatePmsLUNLog(request);
                break;
            case "deletePmsLun":
                if (!SystemStatus.getDatabaseDetectedStatus()) {
                    ret = ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR;
                }
                retentionStrategy = formatDeletePmsLUNLog();
                break;
            default:
                // A method name outside the three cases returns -1 without calling the target or
                // writing a log.
                return -1;
        }

        String sessionId = request.getSessionId();
        boolean isOmTaskCommand = false;
        // An "Internal:" prefix marks an OM task command; it is stripped from the logged session
        // id and routes the entry to the task log.
        if (sessionId.contains("Internal:")) {
            sessionId = sessionId.replace("Internal:", "");
            isOmTaskCommand = true;
        }

        // Example: session "abc", create with store duration 3, pool id "1" named "P" gives
        // "abc,1,3,1,P,1".
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(sessionId).append(',')
            .append(retentionStrategy.getRetentionState()).append(',')
            .append(retentionStrategy.getRetentionYear()).append(',')
            .append(retentionStrategy.getPoolId()).append(',')
            .append(retentionStrategy.getPoolName()).append(',')
            .append(retentionStrategy.getIsDeleteData());

        // 前置检查未出错时才执行目标方法
        if (0L == (Long) ret) {
            // The target's result replaces ret, and the cast below needs it to be a Long.
            ret = pjp.proceed();
        }
        sendOperationLog((Long) ret, alarm, isOmTaskCommand, strBuf);
        return ret;
    }

    private void sendOperationLog(Long ret, Alarm alarm, boolean isOmTaskCommand, StringBuilder strBuf) {
        // Zero means success; otherwise the code is appended in upper-case hex, e.g. 255 adds
        // ",0xFF".
        if (0L == ret) {
            alarm.setAlmID(AlarmConstants.MODIFY_RETAIN_STRATEGY_SUCCESS);
        } else {
            strBuf.append(',').append("0x").append(Long.toHexString(ret).toUpperCase(Locale.ROOT));
            alarm.setAlmID(AlarmConstants.MODIFY_RETAIN_STRATEGY_FAIL);
        }

        alarm.setAlmParam(strBuf.toString());
        if (isOmTaskCommand) {
            AlarmUtils.sendOMTaskLog(alarm);
        } else {
            AlarmUtils.sendOMWriteLog(alarm);
        }
    }

    private RetentionStrategy formatCreatePmsLUNLog(PmsLunRequest request) {
        RetentionStrategy retentionStrategy = new RetentionStrategy();
        String poolName = request.getPoolName();
        String poolId = request.getPoolId();
        // Without a pool id, both id and name log as "--" even if a name was given; a lookup
        // happens only when the id is present and the name empty.
        if (StringUtils.isEmpty(poolId)) {
            poolId = "--";
            poolName = "--";
        } else if (StringUtils.isEmpty(poolName)) {
            poolName = getPoolName(poolId);
        }
        retentionStrategy.setRetentionState(1);
        retentionStrategy.setRetentionYear(request.getStoreDuration());
        retentionStrategy.setPoolId(poolId);
        retentionStrategy.setPoolName(poolName);
        retentionStrategy.setIsDeleteData(1);
        return retentionStrategy;
    }

    private RetentionStrategy formatModifyPmsLUNLog(PmsLunRequest request) {
        RetentionStrategy retentionStrategy = new RetentionStrategy();
        String poolId;
        // The pool id comes from the current LUN info only when the database is detected;
        // otherwise it is empty, so getPoolName returns "--" without querying.
        if (SystemStatus.getDatabaseDetectedStatus()) {
            poolId = SystemStatus.getPmsLun().getPoolId();
        } else {
            poolId = "";
        }
        String poolName = getPoolName(poolId);
        // Null request fields fall back to the current LUN values, so the entry shows the setting
        // in effect after the update.
        int storeDuration = Optional.ofNullable(request.getStoreDuration())
                .orElseGet(() -> SystemStatus.getPmsLun().getStoreDuration());
        retentionStrategy.setRetentionYear(storeDuration);
        int retentionSwitch = Optional.ofNullable(request.getRetentionSwitch())
                .orElseGet(() -> SystemStatus.getPmsLun().getRetentionSwitch());
        retentionStrategy.setRetentionState(retentionSwitch);
        retentionStrategy.setPoolId(poolId);
        retentionStrategy.setPoolName(poolName);
        retentionStrategy.setIsDeleteData(1);
        return retentionStrategy;
    }


    /**
     * A delete logs retention state 0 and delete flag 0; with no current LUN info, years is 0 and
     * the pool shows as "--".
     */
    private RetentionStrategy formatDeletePmsLUNLog() {
        RetentionStrategy retentionStrategy = new RetentionStrategy();
        PmsLunInfo pmsLunInfo = SystemStatus.getPmsLun();
        int storeDuration = 0;
        String poolId = "";
        if (null != pmsLunInfo) {
            poolId = pmsLunInfo.getPoolId();
            storeDuration = pmsLunInfo.getStoreDuration();
        }
        String poolName = getPoolName(poolId);
        retentionStrategy.setRetentionState(0);
        retentionStrategy.setRetentionYear(storeDuration);
        retentionStrategy.setPoolId(poolId);
        retentionStrategy.setPoolName(poolName);
        retentionStrategy.setIsDeleteData(0);
        return retentionStrategy;
    }

    /**
     * Returns "--" for a blank id or for any exception during lookup; otherwise it returns the
     * NAME parameter of the storage pool record.
     */
    private String getPoolName(String poolId) {
        ConnectionFactory connectionFactory = AppContext.getBean(ConnectionFactory.class);
        BaseConnection conn = connectionFactory.getTlv2CfgConnection();
        String poolName = "--";
        if (StringUtils.isBlank(poolId)) {
            return poolName;
        }
        try {
            Record record = conn.pmGet(MOType.STORAGEPOOL.getValue(), poolId);
            poolName = record.getParamStrValue(TlvMoMsg.NAME.getParamIndex());
        } catch (Exception e) {
            logger.error("get storage pool error");
            poolName = "--";
        }
        return poolName;
    }
}
