/*
 * Drives the program's background guards in the fixed order given by @Order: device identity and a
 * backward clock jump, statistics-interval tuning for a large object count, the swap-write guard
 * and its per-model limits, and storage-fault handling. Tests reach private methods and fields
 * through ReflectionTestUtils, read scheduled-future lists out of Spring beans by field name, and
 * capture log output with logback ListAppenders attached to named loggers. Fault values set
 * through standIn stay on the shared STANDIN server between tests, so tests put back what they
 * change. The fifth test unloads and then reloads the modules, and the sixth leaves them unloaded.
 */
package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.bean.HotSwapDefinition;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.HotSwapUtils;
import com.huawei.sr.config.system.DeviceInfo;
import com.huawei.sr.config.system.GlobalInfo;
import com.huawei.sr.event.TimeChangeEvent;
import com.huawei.sr.module.archive.ArchiveServiceEntry;
import com.huawei.sr.module.clearup.CleanUpExpiredData;
import com.huawei.sr.module.collect.service.SwapCheckService;
import com.huawei.sr.module.collect.service.SwapCheckTaskScheluer;
import com.huawei.sr.module.collect.service.SwapCheckUtils;
import com.huawei.sr.module.communal.query.ArrayInfoScheduler;
import com.huawei.sr.module.communal.query.task.DynamicDataPeriod;
import com.huawei.sr.module.communal.query.task.PmsLunMonitor;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The guards that run beside the modules: device identity and clock, collection-period tuning, the swap
 * guard and storage self-healing (last, as it unloads the modules).
 */
@TestPropertySource(properties = "LaunchMode=normal")
@RecordApplicationEvents
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuardJobsTest extends ProgramTest {
    /**
     * Base URL for standIn calls: /standin/faults sets the pool-fault and LUN-count values the
     * tests depend on, and the deviceManager path holds the statistics strategy that strategy()
     * reads back.
     */
    private static final String STANDIN = "http://127.0.0.1:8198";

    @Autowired
    private ApplicationEvents events;

    /**
     * Runs once after the whole class, even when a test failed, so later classes again see no
     * faulted pool, a LUN count of 6 and an interval of 5; the sixth test sets poolFaulted to 1
     * and the second raises the interval to 10.
     */
    @AfterAll
    static void restoreArray() throws Exception {
        standIn("PUT", STANDIN + "/standin/faults", "{\"poolFaulted\":0,\"lunCount\":6}");
        standIn("PUT", STANDIN + "/deviceManager/rest/xxxx/performance_statistic_strategy", "{\"CMO_STATISTIC_INTERVAL\":\"5\"}");
    }

    @Test
    @Order(1)
    void deviceIdentityAndClockJump() throws Exception {
        // The device fields are filled in the background, so the loop below waits up to 30 seconds
        // in 500 ms steps; if the type never arrives, the assertions fail rather than the loop.
        GlobalInfo globalInfo = AppContext.getBean(GlobalInfo.class);
        DeviceInfo device = globalInfo.getDeviceInfo();
        // the type is the last of these the query sets
        for (long end = System.currentTimeMillis() + 30_000; device.getDevType() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(500);
        }
        assertEquals("2102350000STANDIN01", device.getDevSn());
        assertEquals("standin-array", device.getDeviceName());
        assertEquals("4", device.getDevType());

        // futures() returns copies, so these lists still hold the futures from before the jump
        // after the beans reschedule, and the test can check that each old future was cancelled.
        List<ScheduledFuture<?>> arrayCrons = futures(ArrayInfoScheduler.class, "timeAffectList");
        List<ScheduledFuture<?>> cleanCrons = futures(CleanUpExpiredData.class, "list");
        List<ScheduledFuture<?>> archiveCrons = futures(ArchiveServiceEntry.class, "list");
        // the clock went back 10 minutes since the last check
        ReflectionTestUtils.setField(globalInfo, "lastTime", System.currentTimeMillis() + 600_000L);
        // With lastTime 600000 ms ahead, the current time looks earlier than the last check; the
        // test expects exactly one TimeChangeEvent whose source is "time".
        ReflectionTestUtils.invokeMethod(globalInfo, "checkTimeAndTimeZone");
        assertEquals(1, events.stream(TimeChangeEvent.class).filter(e -> "time".equals(e.getSource())).count());
        for (List<ScheduledFuture<?>> old : List.of(arrayCrons, cleanCrons, archiveCrons)) {
            assertTrue(old.stream().allMatch(ScheduledFuture::isCancelled));
        }
        // assertNotEquals compares list contents, so it passes only when the bean now holds other
        // futures than the copy taken before the jump.
        assertNotEquals(arrayCrons, futures(ArrayInfoScheduler.class, "timeAffectList"));
        assertEquals(3, futures(CleanUpExpiredData.class, "list").stream().filter(f -> !f.isCancelled()).count());
        // The archive module must be loaded again after the jump, with five live schedules.
        assertTrue(AppContext.getHotSwapModuleMap().get("archive").isLoaded());
        assertEquals(5, futures(ArchiveServiceEntry.class, "list").stream().filter(f -> !f.isCancelled()).count());
    }

    @Test
    @Order(2)
    void manyObjectsRaiseTheStatisticsIntervalOneStep() throws Exception {
        // Captures the messages of the logger named arraystandin.HttpApi so that the
        // performance_statistic_switch writes can be checked in order.
        ListAppender<ILoggingEvent> puts = listen("arraystandin.HttpApi");
        // With 3000 LUNs reported, the adjustment is expected to set the interval to 10 and to
        // turn the switch off (0) and then back on (1), exactly in that order.
        standIn("PUT", STANDIN + "/standin/faults", "{\"lunCount\":3000}");
        AppContext.getBean(DynamicDataPeriod.class).adjustDataPeriod();
        assertEquals("10", strategy().getString("CMO_STATISTIC_INTERVAL"));
        List<String> switches = puts.list.stream().map(ILoggingEvent::getFormattedMessage)
                .filter(m -> m.startsWith("performance_statistic_switch <-")).collect(Collectors.toList());
        assertEquals(List.of("performance_statistic_switch <- {\"CMO_PERFORMANCE_SWITCH\":\"0\"}",
                "performance_statistic_switch <- {\"CMO_PERFORMANCE_SWITCH\":\"1\"}"), switches);
        // The adjustment also leaves a flag under adjust_perf_period_key in the config table, read
        // back here as the text OFF.
        IBaseQuery query = AppContext.getBean(IBaseQuery.class);
        byte[] flag = query.queryDataByKey(query.getConfigTable(), "adjust_perf_period_key".getBytes(StandardCharsets.UTF_8));
        assertEquals("OFF", new String(flag, StandardCharsets.UTF_8));

        // already at the suggested period: nothing changes
        puts.list.clear();
        AppContext.getBean(DynamicDataPeriod.class).adjustDataPeriod();
        assertTrue(puts.list.stream().noneMatch(e -> e.getFormattedMessage().startsWith("performance_statistic")));
        // getResourceAmount gives the object count the last run used: 3009 with the 3000 LUNs set
        // above.
        assertEquals(3009, AppContext.getBean(DynamicDataPeriod.class).getResourceAmount());
        // Puts the LUN count back to 6 so that the later tests in this class see the normal count.
        standIn("PUT", STANDIN + "/standin/faults", "{\"lunCount\":6}");
    }

    @Test
    @Order(3)
    void swapGuardReadsIostatAndKeepsModulesBelowTheLimit() {
        // The swap guard must already have scheduled work. The private check runs twice in a row;
        // with normal writes the limit is not exceeded, DB stays loaded and the service is not
        // marked stopped.
        assertFalse(futures(SwapCheckTaskScheluer.class, "list").isEmpty());
        SwapCheckService service = AppContext.getBean(SwapCheckService.class);
        ReflectionTestUtils.invokeMethod(service, "checkSwapProcess");
        ReflectionTestUtils.invokeMethod(service, "checkSwapProcess");
        assertFalse(service.isExceedMaxSwapWrites());
        assertTrue(AppContext.getHotSwapModuleMap().get("DB").isLoaded());
        assertFalse((Boolean) ReflectionTestUtils.getField(service, "isServiceStopped"));
    }

    @Test
    @Order(4)
    void swapLimitsFollowTheModel() {
        // lowLimit is 1 GiB (1073741824 bytes). Model "2" is over only above it, so lowLimit + 1
        // exceeds and lowLimit does not. Model "4" has a higher limit: 1 GiB + 1 is under it and
        // 10 GiB + 1 is over.
        long lowLimit = 1024L * 1024 * 1024;
        assertTrue(SwapCheckUtils.isExceedMaxSwapWrites("2", lowLimit + 1));
        assertFalse(SwapCheckUtils.isExceedMaxSwapWrites("2", lowLimit));
        assertFalse(SwapCheckUtils.isExceedMaxSwapWrites("4", lowLimit + 1));
        assertTrue(SwapCheckUtils.isExceedMaxSwapWrites("4", 10 * lowLimit + 1));
    }

    @Test
    @Order(5)
    void swapWritesPastTheLimitUnloadEveryModuleOnce() throws Exception {
        SwapCheckService service = AppContext.getBean(SwapCheckService.class);
        // One byte past 10 GiB, the amount shown to exceed the limit for model "4" in the previous
        // test.
        long pastLimit = 10L * 1024 * 1024 * 1024 + 1;
        collectionStopped();
        // The first report past the limit must leave no module loaded.
        ReflectionTestUtils.invokeMethod(service, "processTotalWriteBytes", "4", pastLimit);
        assertEquals(List.of(), loaded());
        // After every module is reloaded, a second report past the limit must leave DB loaded, so
        // the guard unloads only once.
        HotSwapUtils.loadAllModule(true);
        assertTrue(AppContext.getHotSwapModuleMap().get("DB").isLoaded());
        ReflectionTestUtils.invokeMethod(service, "processTotalWriteBytes", "4", pastLimit);
        assertTrue(AppContext.getHotSwapModuleMap().get("DB").isLoaded());
    }

    @Test
    @Order(6)
    void faultedPoolUnloadsEveryModule() throws Exception {
        // Captures PmsLunMonitor's log: first to check that the file-system and I/O checks log no
        // error, and later to find the storage-fault message. The supplier builds the joined
        // messages only when the assertion fails.
        ListAppender<ILoggingEvent> log = listen(PmsLunMonitor.class.getName());
        PmsLunMonitor monitor = AppContext.getBean(PmsLunMonitor.class);
        monitor.fileSystemStatusCheck();
        monitor.pmsIOCheck();
        assertTrue(log.list.stream().noneMatch(e -> e.getFormattedMessage().contains("PMS FileSystem error")
                || e.getFormattedMessage().contains("execute shell error")), () -> messages(log));
        assertTrue(AppContext.getHotSwapModuleMap().get("DB").isLoaded());

        // Collection stops first, as in the swap test. The pool is then marked faulted so that
        // checkPoolStatus sees the fault.
        collectionStopped();
        standIn("PUT", STANDIN + "/standin/faults", "{\"poolFaulted\":1}");
        monitor.checkPoolStatus();
        // Unloading may finish later, so the loaded list is polled for up to 20 seconds; if
        // modules remain, the assertion shows their names.
        List<String> loaded = loaded();
        for (long end = System.currentTimeMillis() + 20_000; !loaded.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(500);
            loaded = loaded();
        }
        assertEquals(List.of(), loaded);
        assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().contains("Detected Storage Status Fault")));
    }

    /**
     * Unloading closes the database under a parse that is still writing (a native crash), so the parsing
     * modules go first and their last run is waited for.
     */
    private static void collectionStopped() throws InterruptedException {
        // Removes the download and collect modules, then polls every 100 ms, starting at once,
        // until no thread has a stack frame from the collect service package. After 60 seconds it
        // returns anyway, without failing.
        HotSwapUtils.removeModule("download", "collect");
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .noneMatch(f -> f.getClassName().startsWith("com.huawei.sr.module.collect.service."))) {
                return;
            }
        }
    }

    /**
     * Names of the modules whose definition reports loaded; an empty list means every module is
     * unloaded.
     */
    private static List<String> loaded() {
        return AppContext.getHotSwapModuleMap().values().stream().filter(HotSwapDefinition::isLoaded)
                .map(HotSwapDefinition::getModuleName).collect(Collectors.toList());
    }

    /**
     * Reads a private List of ScheduledFuture from the bean by field name and returns a copy, so a
     * snapshot the test holds does not follow later changes to the bean's list. A null field makes
     * the ArrayList constructor throw.
     */
    @SuppressWarnings("unchecked")
    private static List<ScheduledFuture<?>> futures(Class<?> bean, String field) {
        return new ArrayList<>((List<ScheduledFuture<?>>) ReflectionTestUtils.getField(AppContext.getBean(bean), field));
    }

    /**
     * The appender is started before it is attached, because logback drops events given to an
     * appender that is not started. The cast requires SLF4J to be bound to logback, and the
     * appender stays attached for the rest of the run.
     */
    private static ListAppender<ILoggingEvent> listen(String logger) {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(logger)).addAppender(appender);
        return appender;
    }

    /**
     * Joins the captured messages one per line, for assertion failure text.
     */
    private static String messages(ListAppender<ILoggingEvent> log) {
        return log.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.joining("\n"));
    }

    /**
     * GETs the statistics strategy and returns the first object of its data array, where
     * CMO_STATISTIC_INTERVAL is read.
     */
    private static JSONObject strategy() throws Exception {
        return JSON.parseObject(standIn("GET", STANDIN + "/deviceManager/rest/xxxx/performance_statistic_strategy", null))
                .getJSONArray("data").getJSONObject(0);
    }

}
