/*
 * Runs the warning module's lifecycle. On init it loads the threshold config and schedules two
 * tasks: every 10 minutes, starting after 10 minutes, it resumes sent threshold alarms whose
 * resources no longer exist, and every minute it refreshes a static upgrade flag from whether a
 * flag file exists. On destroy it clears the config, sends a resume for every sent alarm and
 * cancels both tasks.
 */
package com.huawei.sr.module.warning;

import com.huawei.framework.annotation.Module;
import com.huawei.framework.context.ModuleEntry;
import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.warning.service.WarningService;
import com.huawei.sr.module.warning.utils.ThresholdAlarmUtils;
import com.huawei.sr.utils.ResourceUtil;
import com.huawei.thirdpart.ism.constant.SignConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Module("warning")
public class WarningEntry implements ModuleEntry {
    @Autowired
    private WarningService service;
    @Autowired
    protected IBaseQuery queryDao;
    @Autowired
    @Qualifier("SR-SchedulePool")
    private ThreadPoolTaskScheduler pool;
    private List<ScheduledFuture<?>> futureList = new ArrayList<>();
    /**
     * It is volatile because the scheduler thread writes it while other threads read it through
     * isUpGrade().
     */
    private static volatile boolean isUpGrade = false;

    @Override
    public void moduleInit() {
        service.loadThresholdConfigData();
        futureList.add(pool.scheduleAtFixedRate(this::checkAlarmObjectExist, new Date(System.currentTimeMillis() + 600000L), 600000 /* 10 min */));
        // With no start time the first check runs at once; until then isUpGrade() reports false.
        futureList.add(pool.scheduleAtFixedRate(this::checkUpGradeFlag, 60000 /* 1 min */));
    }

    private void checkUpGradeFlag() {
        File upGradeFlag = new File("/OSM/coffer_data/swm/upgrade_flag");
        isUpGrade = upGradeFlag.exists();
    }
    public static boolean isUpGrade() {
        return isUpGrade;
    }

    @Override
    public void moduleDestroy() {
        service.clearWarningConfig();

        Map<String, Alarm> alarmMap = ThresholdAlarmUtils.queryAllSentAlarm();
        alarmMap.forEach((key, alarm) -> {
            // The queue id is the key with "SentAlarm_" removed, e.g. "SentAlarm_q1" gives "q1".
            String queueId = StringUtils.replace(key, "SentAlarm_", StringUtils.EMPTY);
            ThresholdAlarmUtils.sendThresholdResume(queueId, alarm);
        });
        // cancel(false) lets a run already in progress finish rather than interrupting it.
        futureList.forEach(future -> future.cancel(false));
    }

    private void checkAlarmObjectExist() {
        Map<String, Alarm> alarmMap = ThresholdAlarmUtils.queryAllSentAlarm();
        Iterator<Map.Entry<String, Alarm>> iterator = alarmMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Alarm> entry = iterator.next();
            String key = entry.getKey();
            // StringUtils.split treats the separator as delimiter characters and drops empty
            // tokens, e.g. "SentAlarm_Q_3_A_42" yields resType "3" and resId "42"; keys with fewer
            // than five parts are skipped.
            String[] resInfos = StringUtils.split(key, SignConstant.UNDER_LINE);
            // 根据key判断告警的对象
            // 告警key按下划线分隔：第3段为资源类型，第5段为资源ID
            if (resInfos.length >= 5) {
                String resType = resInfos[2];
                String resId = resInfos[4];
                ResDefinition resDefinition = queryDao.queryResourceDefByResId(resType, resId);
                // The alarm is resumed only when both the database and the REST check miss the
                // resource; the REST check runs only then and needs a numeric resType.
                if (null == resDefinition && !ResourceUtil.checkIdExistFromRest(resId, Integer.valueOf(resType))) {
                    String queueId = StringUtils.replace(key, "SentAlarm_", StringUtils.EMPTY);
                    ThresholdAlarmUtils.sendThresholdResume(queueId, entry.getValue());
                    iterator.remove();
                }
            }
        }
    }
}
