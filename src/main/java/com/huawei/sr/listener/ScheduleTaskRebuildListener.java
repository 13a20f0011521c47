/*
 * On a time-change event whose source is the string "time", and only while the database is
 * launched, this listener unloads and reloads the archive, capacity-collection and
 * performance-prediction modules. It then refreshes the combined export task's run times. The
 * capacity and prediction modules are loaded again only when the PMS LUN's retention switch is 1.
 * With any other value they stay removed after the rebuild.
 */
package com.huawei.sr.listener;

import com.huawei.framework.context.ModuleName;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.HotSwapUtils;
import com.huawei.sr.event.TimeChangeEvent;
import com.huawei.sr.module.export.exportdata.exporter.CombinedTaskMainThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ScheduleTaskRebuildListener implements ApplicationListener<TimeChangeEvent>
{
    private static final Logger logger = LoggerFactory
            .getLogger(ScheduleTaskRebuildListener.class);

    @Override
    public void onApplicationEvent(TimeChangeEvent event)
    {
        // The launched check comes first, so no module is touched while the database is down,
        // whatever the source.
        if (SystemStatus.getDatabaseLaunchedStatus()
                && event.getSource().equals("time"))
        {
            logger.info("Detected Time change start to rebuid all schedule task");
            // 时间变更时需要重新加载任务
            Integer retentionSwitch = SystemStatus.getPmsLun().getRetentionSwitch();
            // 先全部移除掉
            HotSwapUtils.removeModule(ModuleName.ARCHIVE.getValue());
            HotSwapUtils.removeModule(ModuleName.CAPACITYDATA_COLLECT.getValue());
            HotSwapUtils.removeModule(ModuleName.PERFORMANCE_PREDICT.getValue());

            // Archive is reloaded unconditionally, unlike the two modules gated by the retention
            // switch below.
            HotSwapUtils.loadModule(ModuleName.ARCHIVE.getValue());
            if (retentionSwitch.intValue() == 1)
            {
                HotSwapUtils.loadModule(ModuleName.CAPACITYDATA_COLLECT.getValue());
                HotSwapUtils.loadModule(ModuleName.PERFORMANCE_PREDICT.getValue());
            }
            // Run from the bean in the application context, after the modules are back in place.
            CombinedTaskMainThread bean = AppContext.getBean(CombinedTaskMainThread.class);
            bean.updateTaskRunTime();
        }
    }

}
