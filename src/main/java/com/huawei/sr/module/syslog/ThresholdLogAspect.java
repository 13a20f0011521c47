/*
 * Sends an operation-log alarm after each create/update or remove call on WarningService's
 * specific thresholds. The target runs first, and a formatThresholdParam overload then builds
 * "token,resType". On success it uses the success alarm id; on failure it appends the inner-error
 * code in hex and uses the failure alarm id. The alarm is sent with type 10 only when a parameter
 * string was set.
 */
package com.huawei.sr.module.syslog;

import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.controller.permission.shiro.UserInfo;
import com.huawei.sr.module.database.bean.ThresholdIndicator;
import com.huawei.sr.utils.AlarmConstants;
import com.huawei.sr.utils.AlarmUtils;
import com.huawei.sr.utils.ErrorCodeConstant;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class ThresholdLogAspect {

    @Pointcut("execution(public * com.huawei.sr.module.warning.service.WarningService.createOrUpdateSpecificThreshold(..)) "
            + "|| execution(public * com.huawei.sr.module.warning.service.WarningService.removeSpecificThreshold(..)) ")
    public void thresholdLogAspect() {}

    // 环绕通知
    @Around("thresholdLogAspect()")
    public Object exportTaskAround(ProceedingJoinPoint pjp) throws Throwable {
        Object[] args = pjp.getArgs();
        Alarm alarm = new Alarm();
        String method = pjp.getSignature().getName();
        if (StringUtils.equalsIgnoreCase("createOrUpdateSpecificThreshold", method)) {
            List<ThresholdIndicator> thresholds = (List<ThresholdIndicator>) args[0];
            // The target must return a boolean; its result decides success or failure in the log.
            boolean opRes = (boolean) pjp.proceed();
            formatThresholdParam(alarm, thresholds, opRes);
            // A null or empty threshold list leaves the parameter unset, so no alarm is sent and
            // false is returned whatever the target returned.
            if (alarm.getAlmParam() == null) {
                return false;
            }
            alarm.setAlmType(10);
            AlarmUtils.sendAlarm(alarm);
            return opRes;
        } else if (StringUtils.equalsIgnoreCase("removeSpecificThreshold", method)) {
            // The target returns the removed resource type, and a blank value is logged as
            // failure.
            String resType = (String) pjp.proceed();
            formatThresholdParam(alarm, resType);
            if (alarm.getAlmParam() == null) {
                return null;
            }
            alarm.setAlmType(10);
            AlarmUtils.sendAlarm(alarm);
            return resType;
        }
        // Any other matched method returns null to the caller.
        return null;
    }

    private void formatThresholdParam(Alarm alarm, List<ThresholdIndicator> thresholds, boolean opRes) {
        if (!CollectionUtils.isEmpty(thresholds)) {
            ThresholdIndicator indicator = thresholds.get(0);
            String resType = indicator.getResType();
            // The token comes from the Shiro subject's primary principal, so the call needs an
            // authenticated subject on the calling thread whose principal is a UserInfo.
            UserInfo userinfo = (UserInfo) SecurityUtils.getSubject().getPrincipals().getPrimaryPrincipal();
            String userIdToken = userinfo.getToken();
            StringBuilder builder = new StringBuilder();
            builder.append(userIdToken).append(',').append(resType);
            if (opRes) {
                alarm.setAlmID(AlarmConstants.MODIFY_THRESHOLD_SUCCESS);
            } else {
                builder.append(',').append("0x").append(Long.toHexString(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR).toUpperCase(Locale.ROOT));
                alarm.setAlmID(AlarmConstants.MODIFY_THRESHOLD_FAIL);
            }
            alarm.setAlmParam(builder.toString());
        }
    }

    private void formatThresholdParam(Alarm alarm, String resType) {
        UserInfo userinfo = (UserInfo) SecurityUtils.getSubject().getPrincipals().getPrimaryPrincipal();
        String userIdToken = userinfo.getToken();
        StringBuilder builder = new StringBuilder();
        if (StringUtils.isNotBlank(resType)) {
            builder.append(userIdToken).append(',').append(resType);
            alarm.setAlmID(AlarmConstants.MODIFY_THRESHOLD_SUCCESS);
        } else {
            // The blank resType is still written, e.g. a null gives "tok,null,0x…".
            builder.append(userIdToken).append(',').append(resType).append(',').append("0x")
                    .append(Long.toHexString(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR).toUpperCase(Locale.ROOT));
            alarm.setAlmID(AlarmConstants.MODIFY_THRESHOLD_FAIL);
        }
        alarm.setAlmParam(builder.toString());
    }
}
