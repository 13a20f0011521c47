package com.huawei.sr.module.collect;

import com.huawei.framework.annotation.Module;
import com.huawei.framework.context.ModuleEntry;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.module.collect.service.PerfCollect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Entry of the collect module: parses the downloaded performance files into the database and
 * collects the recorded history ranges.
 */
@Module("collect")
public class CollectServiceEntry implements ModuleEntry {
    private static final Logger logger = LoggerFactory.getLogger(CollectServiceEntry.class);

    /**
     * Delay between two parsing runs; the download module fetches files every 5 s.
     */
    private static final long COLLECT_DELAY = 5000L;

    private static final long HIS_COLLECT_DELAY = 60 * 1000L;

    @Autowired
    @Qualifier("SR-SchedulePool")
    private ThreadPoolTaskScheduler pool;

    @Autowired
    @Qualifier("SR-His-SchedulePool")
    private ThreadPoolTaskScheduler hisPool;

    @Autowired
    private PerfCollect perfCollect;

    private final List<ScheduledFuture<?>> list = new ArrayList<>();

    /**
     * Runs hold it shared; moduleDestroy takes it alone, so the database closes only after a running parse.
     */
    private final ReentrantReadWriteLock running = new ReentrantReadWriteLock();

    @Override
    public void moduleInit() {
        PerfCollect service = perfCollect.initService();
        // Fixed delay: a long parse never overlaps the next one.
        list.add(pool.scheduleWithFixedDelay(() -> run(service::collectData), COLLECT_DELAY));
        list.add(hisPool.scheduleWithFixedDelay(() -> run(service::collectHisData), HIS_COLLECT_DELAY));
    }

    private void run(Runnable task) {
        running.readLock().lock();
        try {
            task.run();
        } catch (Exception e) {
            logger.error("collect performance data failed: {}", e.getMessage(), e);
        } catch (Error e) {
            RuntimeUtils.exitSystem(logger, e);
        } finally {
            running.readLock().unlock();
        }
    }

    @Override
    public void moduleDestroy() {
        list.forEach(future -> future.cancel(false));
        list.clear();
        running.writeLock().lock();
        running.writeLock().unlock();
    }
}
