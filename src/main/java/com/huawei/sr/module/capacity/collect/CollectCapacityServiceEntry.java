/*
 * Schedules capacity collection and prediction as an application module. Each run opens one
 * configuration connection and runs three collectors and then three predictors in sequence over
 * it. The connection is closed in finally whatever the outcome. An exception from any step is
 * logged and skips every later step of that run.
 */
package com.huawei.sr.module.capacity.collect;

import com.huawei.framework.annotation.Module;
import com.huawei.framework.context.ModuleEntry;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.module.collect.CollectServiceEntry;
import com.huawei.sr.module.collect.service.ConnectionFactory;
import com.huawei.thirdpart.ism.connection.BaseConnection;

import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

/**
 * CollectCapacityServiceEntry 采集容量入口类
 *
 */
@Module("collectCapcity")
public class CollectCapacityServiceEntry implements ModuleEntry {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollectServiceEntry.class);

    @Autowired
    @Qualifier("SR-SchedulePool")
    private ThreadPoolTaskScheduler pool;

    /**
     * Handle of the scheduled job. moduleInit sets it and moduleDestroy cancels it.
     */
    private ScheduledFuture<?> future1;

    public void collectData() {
        // Passed to all three collectors. AvailableCapacityHandler, through AbstractCapCollect,
        // stores its data under its own day-aligned time instead.
        long time = System.currentTimeMillis();
        ConnectionFactory connectionFactory = AppContext.getBean(ConnectionFactory.class);
        BaseConnection conn = connectionFactory.getTlv2CfgConnection();
        try {
            SystemlHandler systemCaplHandler = new SystemlHandler(time, conn);
            systemCaplHandler.collectData();
            AvailableCapacityHandler availableCapacityHandler = new AvailableCapacityHandler(time, conn);
            availableCapacityHandler.collectData();
            StoragePoolHandler poolCapHandler = new StoragePoolHandler(time, conn);
            poolCapHandler.collectData();
            SystemPredictHandler systemPredictHandler = new SystemPredictHandler(conn);
            systemPredictHandler.predict();
            AvailableCapacityPredictHandler availablePredictHandler = new AvailableCapacityPredictHandler(conn);
            availablePredictHandler.predict();
            StoragePoolPredictHandler storagePoolPredictHandler = new StoragePoolPredictHandler(conn);
            storagePoolPredictHandler.predict();
        } catch (Exception e) {
            LOGGER.info("collect capacity data error:{}", e.getMessage());
        } catch (Error e) {
            // Errors are not logged here but passed with the logger to RuntimeUtils.exitSystem.
            RuntimeUtils.exitSystem(LOGGER,e);
        } finally {
            conn.close();
        }
    }

    @Override
    public void moduleInit() {
        if (AppContext.isLocalDebug()) {
            // In local debug the job starts at once and repeats at a fixed rate of 60000 ms.
            future1 = pool.scheduleAtFixedRate(this::collectData, 60000L);
        } else {
            // A six-field Spring cron: second 0, minute 0, hour 0, every day. The trigger is
            // evaluated in UTC, so the job runs at UTC midnight.
            String cron = "0 0 0 * * ?";
            future1 = pool.schedule(this::collectData, new CronTrigger(cron, TimeZone.getTimeZone(ZoneOffset.UTC)));
        }
    }

    @Override
    public void moduleDestroy() {
        // Passing true interrupts a run in progress, so a predictor waiting on its script destroys
        // the process.
        future1.cancel(true);
    }
}
