/*
 * Receives threshold events and keeps one WarningQueue per monitored resource and metric, so
 * alarms and recoveries are raised only after a run of consecutive samples. Each event is routed
 * by its payload type. A ThresholdIndicator changes queue sizes or clears queues, a String is
 * treated as a command, and anything else is taken as a JSON sample. A sample looks up its
 * threshold in WarningService's map, first for its own resource and then for the type-wide "All"
 * entry. The sample is then pushed into its queue, and ThresholdAlarmUtils sends an alarm or a
 * resume when the queue returns a verdict. Every event is ignored while the threshold warning
 * module is not loaded.
 */
package com.huawei.sr.module.warning.listener;

import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.context.ModuleName;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.HotSwapUtils;
import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.event.EventData;
import com.huawei.sr.event.ThresholdEvent;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.ThresholdIndicator;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.warning.bean.WarningQueue;
import com.huawei.sr.module.warning.service.WarningService;
import com.huawei.sr.module.warning.utils.ThresholdAlarmUtils;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * 门限告警监听器
 *
 */
@Component
public class ThresholdListener implements ApplicationListener<ThresholdEvent> {
    /**
     * Keyed by formateThresholdKey of a sample's own resType, metric and resId. A resource
     * governed only by the type-wide entry therefore still gets its own queue.
     */
    private Map<String, WarningQueue> dataMap = new ConcurrentHashMap<>();

    private static final String CMD_RESUME_ALL = "ResumeAll";

    @Override
    public void onApplicationEvent(ThresholdEvent event) {
        if (!HotSwapUtils.isModuleLoaded(ModuleName.THRESHOLD_WARNING.getValue())) {
            return;
        }

        EventData data = (EventData) event.getSource();
        if (data.getData() instanceof ThresholdIndicator) {
            ThresholdIndicator newConfig = (ThresholdIndicator) data.getData();
            updateConfig(newConfig);
        } else if (data.getData() instanceof String) {
            executeCommand(data);
        } else {
            // Any payload that is neither a ThresholdIndicator nor a String is cast to JSONObject
            // and read as a sample with resType, metric, resId, value and timestamp fields.
            JSONObject jsonObject = (JSONObject) data.getData();
            dataMonitor(jsonObject);
        }
    }

    private void executeCommand(EventData data) {
        String command = (String) data.getData();
        // Any other command string is ignored.
        if (CMD_RESUME_ALL.equals(command)) {
            Map<String, Alarm> alarmMap = ThresholdAlarmUtils.queryAllSentAlarm();
            alarmMap.forEach((key, alarm) -> {
                // A sent-alarm key such as "SentAlarm_Warning_3_12_abc" yields the queue id
                // "Warning_3_12_abc". That queue is dropped so its next samples start from an
                // empty window.
                String queueId = StringUtils.replace(key, "SentAlarm_", "");
                dataMap.remove(queueId);
                ThresholdAlarmUtils.sendThresholdResume(queueId, alarm);
            });
        }
    }

    private void dataMonitor(JSONObject jsonObject) {
        String key = formateThresholdKey(jsonObject.getString("resType"), jsonObject.getString("metric"),
                jsonObject.getString("resId"));
        WarningService service = AppContext.getBean(WarningService.class);
        ConcurrentHashMap<String, ThresholdIndicator> thresholdMap = service.getThresholdMap();
        ThresholdIndicator thresholdIndicator = thresholdMap.get(key);
        // A resource-specific entry overrides the type-wide one. Only when none exists is
        // "Warning_<resType>_<metric>_All" used.
        if (null == thresholdIndicator) {
            String commonKey = formateThresholdKey(jsonObject.getString("resType"), jsonObject.getString("metric"), "All");
            thresholdIndicator = thresholdMap.get(commonKey);
        }

        if (thresholdIndicator == null || !thresholdIndicator.isEnable()) {
            return;
        }

        thresholdAlarmCheck(jsonObject, key, thresholdIndicator);
    }

    private void thresholdAlarmCheck(JSONObject jsonObject, String key, ThresholdIndicator thresholdIndicator) {
        double value = jsonObject.getDoubleValue("value");
        // Negative samples are dropped before they reach the queue, so they neither fill the
        // window nor break a run of breaching values.
        if (value < 0) {
            return;
        }
        String resId = jsonObject.getString("resId");
        IQueryData queryDao = AppContext.getBean(IQueryData.class);
        ResDefinition resDefinition = queryDao.queryResourceDefByResId(jsonObject.getString("resType"), resId);
        // The name stored in the resource definition wins. The sample's own resName is used only
        // when no definition is found.
        String resName = Optional.ofNullable(resDefinition).map(ResDefinition::getResName).orElse(jsonObject.getString("resName"));
        long timestamp = jsonObject.getLongValue("timestamp");
        WarningQueue warningQueue = dataMap.get(key);
        if (null == warningQueue) {
            // The window size is taken from the threshold's match time when the queue is first
            // created. Later changes reach it only through updateConfig.
            warningQueue = new WarningQueue(thresholdIndicator.getMatchTime());
            dataMap.put(key, warningQueue);
        }
        warningQueue.offer(value);
        int code = warningQueue.alarmOrResume(thresholdIndicator);
        // Without a resource name no alarm is sent and the full queue is kept. Each following
        // sample then evicts the oldest one and is evaluated again.
        if (code == 1 && StringUtils.isNotBlank(resName)) {
            warningQueue.setStatusCode(code);
            value = warningQueue.unitConvert(value, thresholdIndicator.getIndicator());

            // 重置数据队列
            warningQueue.clearQueue();
            ThresholdAlarmUtils.sendThresholdAlarm(thresholdIndicator, key, resName, timestamp, value);
        } else if (code == -1) {
            warningQueue.setStatusCode(code);
            warningQueue.clearQueue();
            ThresholdAlarmUtils.sendThresholdResume(key, timestamp);
        }
    }

    private void updateConfig(ThresholdIndicator threshold) {
        // The metric part is the indicator number as text, matching the metric field that sample
        // keys are built from.
        String key = formateThresholdKey(threshold.getResType(), String.valueOf(threshold.getIndicator()),
                threshold.getResId());
        WarningQueue warningQueue = dataMap.get(key);

        // 先判断是否修改的是某一指定资源类型的门限配置
        if (null == warningQueue) {
            // 这里修改的是公共的门限配置
            if (null == threshold.getResId() && !threshold.isEnable()) {
                // A type-wide threshold that was switched off resumes every alarm it had raised
                // and drops those resources' queues.
                Set<String> ids = ThresholdAlarmUtils.querySentCommonAlarm(key);
                ids.forEach(id -> {
                    dataMap.remove(id);
                    ThresholdAlarmUtils.sendThresholdResume(id);
                });
            } else if (StringUtils.isBlank(threshold.getResId()) || "All".equalsIgnoreCase(threshold.getResId())) {
                // A type-wide match time change resizes the windows of the resources it governs.
                String prefix = formateThresholdKey(threshold.getResType(), String.valueOf(threshold.getIndicator()), null);
                ConcurrentHashMap<String, ThresholdIndicator> thresholdMap =
                        AppContext.getBean(WarningService.class).getThresholdMap();
                dataMap.forEach((id, queue) -> {
                    // Queues whose key has its own entry in the service map follow that specific
                    // threshold, so they keep their size.
                    if (id.startsWith(prefix) && !thresholdMap.containsKey(id)) {
                        queue.setLimit(threshold.getMatchTime());
                    }
                });
            }

            // Limit and recover values need nothing here, because they are read from the
            // service map on each sample.
            return;
        }

        // The existing queue for this exact key is only resized or removed. Limit and recover
        // values need no copy here.
        if (!threshold.isEnable()) {
            // 如果是直接将某个指定的门限配置项关闭
            ThresholdAlarmUtils.sendThresholdResume(key);
            dataMap.remove(key);
        } else {
            // 这里修改的是针对某一个资源的门限配置项，只能更新监测时间
            warningQueue.setLimit(threshold.getMatchTime());
        }
    }

    private String formateThresholdKey(String resType, String metricCode, String resId) {
        // For example, resType "3", metric "12" and resId "abc" give "Warning_3_12_abc". A blank
        // resId gives "Warning_3_12_", which updateConfig also uses as a prefix for all of that
        // metric's queues.
        if (StringUtils.isNotBlank(resId)) {
            return "Warning_" + resType + "_" + metricCode + "_" + resId;
        }

        return "Warning_" + resType + "_" + metricCode + "_";
    }
}
