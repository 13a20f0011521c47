/*
 * Runs the "predict" module, which on init schedules two recurring jobs on the shared scheduler
 * pool. One predicts system-level performance and the other controller performance, each for a
 * week and then a month horizon. Each run gets its own configuration connection from
 * ConnectionFactory, runs the matching predict handler and closes the connection in a finally
 * block. In local debug both jobs repeat every 60 seconds; otherwise they run daily by cron in
 * UTC, one minute apart. moduleDestroy cancels only the futures that moduleInit stored.
 */
package com.huawei.sr.module.perf;

import com.huawei.framework.annotation.Module;
import com.huawei.framework.context.ModuleEntry;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.module.collect.service.ConnectionFactory;
import com.huawei.sr.module.perf.bean.PredictTimeType;
import com.huawei.sr.module.perf.predict.ArrayPredictHandler;
import com.huawei.sr.module.perf.predict.ControllerPredictHandler;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.model.MOType;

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
 * 性能预测模块入口
 *
 */
@Module("predict")
public class CollectPerfServiceEntry implements ModuleEntry {
    private static final Logger logger = LoggerFactory
            .getLogger(CollectPerfServiceEntry.class);

    @Autowired
    @Qualifier("SR-SchedulePool")
    private ThreadPoolTaskScheduler pool;
    /**
     * Null until moduleInit runs, so moduleDestroy must check for null before cancelling.
     */
    private ScheduledFuture<?> arrayFuture;
    private ScheduledFuture<?> controllerFuture;

    /**
     * 预测阵列性能数据
     */
    public void predictArrayData() {
        // The factory is looked up from the context on each run, not injected, and each run opens
        // a fresh connection.
        ConnectionFactory connectionFactory = AppContext
            .getBean(ConnectionFactory.class);
        BaseConnection conn = connectionFactory.getTlv2CfgConnection();
        try {
            ArrayPredictHandler arrayPredictHandler = new ArrayPredictHandler(conn);
            // Week runs before month, both for the SYSTEM object type passed as its numeric value
            // in string form.
            arrayPredictHandler.predict(PredictTimeType.WEEK.getType(), String.valueOf(MOType.SYSTEM.getValue()));
            arrayPredictHandler.predict(PredictTimeType.MONTH.getType(), String.valueOf(MOType.SYSTEM.getValue()));
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so the month prediction is skipped if the
            // week one fails. Errors instead go to RuntimeUtils.exitSystem.
            logger.info("collect capacity data error:{}", e.getMessage());
        } catch (Error e) {
            RuntimeUtils.exitSystem(logger, e);
        } finally {
            conn.close();
        }
    }

    /**
     * 预测控制器性能数据
     */
    public void predictControllerData() {
        ConnectionFactory connectionFactory = AppContext
            .getBean(ConnectionFactory.class);
        BaseConnection conn = connectionFactory.getTlv2CfgConnection();
        try {
            ControllerPredictHandler controllerPredictHandler = new ControllerPredictHandler(conn);
            // Same order as the system-level job, week then month, but for the CONTROLLER object
            // type.
            controllerPredictHandler.predict(PredictTimeType.WEEK.getType(),
                String.valueOf(MOType.CONTROLLER.getValue()));
            controllerPredictHandler.predict(PredictTimeType.MONTH.getType(),
                String.valueOf(MOType.CONTROLLER.getValue()));
        } catch (Exception e) {
            logger.info("collect performance data error:{}", e.getMessage());
        } catch (Error e) {
            RuntimeUtils.exitSystem(logger, e);
        } finally {
            conn.close();
        }
    }

    @Override
    public void moduleInit() {
        if (AppContext.isLocalDebug()) {
            // Fixed rate with a 60000 ms period, so a run is started once a minute from the time
            // of scheduling.
            this.arrayFuture = pool.scheduleAtFixedRate(this::predictArrayData, 60000L);
            this.controllerFuture = pool.scheduleAtFixedRate(this::predictControllerData, 60000L);
        } else {
            // Spring cron fields are second, minute, hour, day, month, weekday, so this fires
            // daily at 00:00:00 UTC.
            String arrayCron = "0 0 0 * * ?";
            this.arrayFuture = pool
                .schedule(this::predictArrayData, new CronTrigger(arrayCron, TimeZone.getTimeZone(ZoneOffset.UTC)));
            // Fires daily at 00:01:00 UTC, one minute after the system-level job.
            String controllerCron = "0 1 0 * * ?";
            this.controllerFuture = pool.schedule(this::predictControllerData,
                new CronTrigger(controllerCron, TimeZone.getTimeZone(ZoneOffset.UTC)));
        }
    }

    @Override
    public void moduleDestroy() {
        if (this.arrayFuture != null) {
            // cancel(true) also interrupts a run that is in progress.
            this.arrayFuture.cancel(true);
        }
        if (this.controllerFuture != null) {
            this.controllerFuture.cancel(true);
        }
    }
}
