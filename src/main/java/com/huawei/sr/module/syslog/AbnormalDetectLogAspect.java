/*
 * Sends operation-log alarms after public methods of AbnormalDetectAPIController return or throw.
 * Both advice methods look up the intercepted method's name in monitorLogMethod. They call the
 * named private builder by reflection on a new instance of this class, passing a fresh Alarm, and
 * hand the result to AlarmUtils.sendOMWriteLog. Each builder chooses its success/failure alarm id
 * pair, starts the parameter string with the cookie token, and lets LogAspectUtil fill in the
 * type, id and error code. Methods missing from the map produce no alarm.
 */
package com.huawei.sr.module.syslog;

import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.module.abdlsys.bean.AbnormalConfig;
import com.huawei.sr.utils.AlarmUtils;
import com.huawei.sr.utils.HttpAccessUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

/**
 * 异常检测记日志
 */
@Aspect
@Component
public class AbnormalDetectLogAspect {
    /**
     * Maps a controller method name to a builder method name; two controller methods share the
     * status builder. It is written only in the static block.
     */
    private static Map<String, String> monitorLogMethod = new HashMap<>();

    static {
        monitorLogMethod.put("modifyAbnormalStatus", "logModifyAbnormalStatus");
        monitorLogMethod.put("putAbnormalAssociation", "logModifyAbnormalStatus");
        monitorLogMethod.put("putAbnormalConfig", "logPutAbnormalConfig");
    }

    /**
     * 日志告警点
     */
    @Pointcut("execution(public * com.huawei.sr.controller.AbnormalDetectAPIController.*(..))")
    public void monitorLogAspect() {
    }

    /**
     * 当方法有返回值的时候
     *
     * @param pjp 对象源
     * @param returnValue 返回值
     * @return 目标对象
     * @throws Throwable 异常
     */
    @AfterReturning(value = "monitorLogAspect()", returning = "returnValue")
    public Object doAround(JoinPoint pjp, Object returnValue) throws Throwable {
        Alarm alarm = null;
        String method = pjp.getSignature().getName(); // 执行的方法名
        if (monitorLogMethod.containsKey(method)) {
            alarm = new Alarm();
            // getDeclaredMethod finds the private builders, and the call works on a plain new
            // instance rather than the Spring bean, since builders read no instance state.
            Class<?> cls = Class.forName("com.huawei.sr.module.syslog.AbnormalDetectLogAspect"); // 得到耦合类的字节码文件
            Method mhd = cls.getDeclaredMethod(monitorLogMethod.get(method), Alarm.class,
                JoinPoint.class, Object.class, Exception.class); // 得到业务逻辑处理的方法
            Object object = mhd.invoke(cls.newInstance(), alarm, pjp, returnValue, null);
            // Builders return the Alarm they were given, even when they leave it unfilled, so for
            // a mapped method the alarm is non-null and gets sent.
            if (object instanceof Alarm) {
                alarm = (Alarm) object;
            }
        }
        if (alarm != null) {
            AlarmUtils.sendOMWriteLog(alarm);
        }
        // For after-returning advice the returned value is ignored, so the controller's own result
        // reaches its caller unchanged.
        return pjp.getTarget();
    }

    /**
     * 方法有异常的时候
     *
     * @param pjp 对象源
     * @param exception 异常
     * @throws Throwable 异常
     */
    @AfterThrowing(value = "monitorLogAspect()", throwing = "exception")
    public void doAround(JoinPoint pjp, Exception exception) throws Throwable {
        Alarm alarm = null;
        String method = pjp.getSignature().getName(); // 执行的方法名
        if (monitorLogMethod.containsKey(method)) {
            alarm = new Alarm();
            Class<?> cls = Class.forName("com.huawei.sr.module.syslog.AbnormalDetectLogAspect"); // 得到耦合类的字节码文件
            Method mhd = cls.getDeclaredMethod(monitorLogMethod.get(method), Alarm.class,
                JoinPoint.class, Object.class, Exception.class); // 得到业务逻辑处理的方法
            // A null return value plus the exception sends the builder down its exception path;
            // only Exception subclasses bind here, so Errors skip this advice.
            Object beanObject = mhd.invoke(cls.newInstance(), alarm, pjp, null, exception);
            if (beanObject instanceof Alarm) {
                alarm = (Alarm) beanObject;
            }
        }
        if (alarm != null) {
            AlarmUtils.sendOMWriteLog(alarm);
        }
    }

    private Alarm logModifyAbnormalStatus(Alarm alarm, JoinPoint pjp,
        Object returnValue, Exception exception) {
        OpAlarmIdBean bean = new OpAlarmIdBean(35248803348516L, 35248803348517L);

        StringBuilder alarmParam = new StringBuilder();
        alarmParam.append(HttpAccessUtils.getCookieToken()).append(",");
        if (exception != null) {
            // 异常情况
            LogAspectUtil.dealExceptionAlarm(alarm, alarmParam, bean, exception);
        } else {
            // A null return value leaves the alarm unfilled, with no id or parameter set.
            if (returnValue == null) {
                return alarm;
            }
            LogAspectUtil.dealResponseAlarm(alarm, alarmParam, bean, returnValue);
        }
        return alarm;
    }

    private Alarm logPutAbnormalConfig(Alarm alarm, JoinPoint pjp,
        Object returnValue, Exception exception) {
        OpAlarmIdBean bean = new OpAlarmIdBean(35248803348518L, 35248803348519L);
        // The first argument is cast unchecked to a list of AbnormalConfig, and only the first
        // entry's resource type goes into the parameter, giving e.g. "token,resType," before the
        // error code.
        Object[] args = pjp.getArgs();
        List<AbnormalConfig> configs = (List<AbnormalConfig>) args[0];
        // A null or empty list returns the alarm unfilled.
        if (!CollectionUtils.isNotEmpty(configs)) {
            return alarm;
        }
        AbnormalConfig abnormalConfig = configs.get(0);
        String resType = abnormalConfig.getResType();
        StringBuilder alarmParam = new StringBuilder();
        alarmParam.append(HttpAccessUtils.getCookieToken()).append(",");
        alarmParam.append(resType).append(",");

        if (exception != null) {
            // 异常情况
            LogAspectUtil.dealExceptionAlarm(alarm, alarmParam, bean, exception);
        } else {
            if (returnValue == null) {
                return alarm;
            }
            LogAspectUtil.dealResponseAlarm(alarm, alarmParam, bean, returnValue);
        }
        return alarm;
    }
}
