/*
 * Drives the PMS LUN lifecycle through REST on a micro device, starting from an array that has no
 * PMS LUN recorded. It covers creating, changing and deleting the LUN and the namespace, the
 * retention strategy, the service status and the database repair. Creation and deletion run in the
 * background, so each change is followed by awaitLun, which polls the LUN info or the database
 * status. Only the creation test has an order value, so it runs first. The other tests share the
 * array's LUN record and the mount, and first bring them to the state they need, through removeLun
 * or a new creation. ccdb and poolPms read the array's own records, so the tests can check what
 * the program wrote back.
 */
package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.HotSwapUtils;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.database.utils.DatabaseRepairComponent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.TestPropertySource;

/**
 * The performance store's storage through REST (the PMS LUN and the namespace, the retention strategy, the
 * service status and the database repair) on a micro device, on an array that starts with no PMS LUN recorded.
 */
@TestPropertySource(properties = "application.deviceType=micro")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PmsLunApiJobsTest extends ProgramTest {
    /**
     * Module names as the hot-swap registry knows them; all of them must be loaded while a LUN is
     * mounted and none once it is removed.
     */
    private static final String[] MODULES = {"download", "DB", "concentration", "archive", "report", "warning",
        "collectCapcity", "collect", "predict", "abnormal_detection"};

    /**
     * The database directory, which becomes a symbolic link to the LUN's device directory while a
     * LUN exists.
     */
    private static final Path MOUNT = Paths.get("/OSM/data/omm/pms/data");

    /** The array before the program starts: no PMS LUN recorded, the pool's inner LUN not in use. */
    @BeforeAll
    static void arrayWithoutPmsLun() throws Exception {
        // The simulated array must answer before its records are set; standIn fails on any reply
        // other than 200.
        TestArray.start();
        // The LUN configuration record says there is no PMS LUN, no LUN name and retention off, so
        // the program starts with nothing to mount.
        standIn("PUT", "http://127.0.0.1:8198/deviceManager/rest/x/perf_pms_lun_cfg",
            "{\"CMO_PMS_LUN_CFG_HASPMSLUN\":0,\"CMO_PMS_LUN_CFG_LUNNAME\":\"\",\"CMO_PMS_LUN_CFG_RETENTIONSWITCH\":0}");
        standIn("PUT", "http://127.0.0.1:8777/deviceManager/rest/x/storagepoolpms", "{\"ID\":\"0\",\"isPmsLunValid\":0}");
    }

    @Test
    @Order(1)
    void pmsLunCreatedThroughRestStartsLikeTheNormalStart() throws Exception {
        // Nothing is detected yet, so the LUN info reports selected false.
        assertFalse(SystemStatus.getDatabaseDetectedStatus());
        assertFalse(call(HttpMethod.GET, "/pms/pms_lun", null).getJSONObject("data").getBooleanValue("selected"));
        // Each of these three requests is refused with 65540 and without data: duration 4 with a
        // pool, a pool without a duration, and a change with duration 4 before any LUN exists.
        assertRefused(call(HttpMethod.POST, "/pms/pms_lun", Map.of("store_duration", 4, "pool_id", "0")), 65540);
        assertRefused(call(HttpMethod.POST, "/pms/pms_lun", Map.of("pool_id", "0")), 65540);
        assertRefused(call(HttpMethod.PUT, "/pms/pms_lun", Map.of("store_duration", 4, "retention_switch", 1)), 65540);

        // The reply 0 only accepts the job; the disk, database and modules become ready later,
        // which awaitLun waits for.
        assertEquals(0, code(call(HttpMethod.POST, "/pms/pms_lun", Map.of("store_duration", 1, "pool_id", "0"))));
        awaitLun(true);
        // as ProdStartTest: the disk mounted, the database open, every module loaded
        assertTrue(SystemStatus.isDatabaseMounted());
        for (String module : MODULES) {
            assertTrue(HotSwapUtils.isModuleLoaded(module), module);
        }
        // The mount links to the simulated LUN device, and a ".formatted" marker shows the file
        // system was made.
        assertEquals(Paths.get("/OSM/standin/lun/sdpms"), Files.readSymbolicLink(MOUNT));
        assertTrue(Files.exists(MOUNT.resolve(".formatted")));
        JSONObject lun = call(HttpMethod.GET, "/pms/pms_lun", null).getJSONObject("data");
        assertEquals("0", lun.getString("pool_id"));
        assertEquals("/dev/sdpms", lun.getString("lun_name"));
        assertEquals(1, lun.getIntValue("retention_switch"));
        // the size and free space of the file system that holds the database
        assertEquals(Files.getFileStore(MOUNT).getTotalSpace() / 1073741824.0, lun.getDoubleValue("lun_capacity"), 0.01);
        assertTrue(lun.getDoubleValue("available_lun_capacity") > 0, lun.toJSONString());
        // Creation is written back to the array: the configuration record now has a PMS LUN, and
        // pool 0 marks its PMS LUN valid.
        assertEquals(1, ccdb().getIntValue("CMO_PMS_LUN_CFG_HASPMSLUN"));
        assertTrue(poolPms().getBooleanValue("isPmsLunValid"));

        // Retention off unloads the download and collectCapcity modules but keeps DB, and the new
        // duration is stored on the array.
        assertEquals(0, code(call(HttpMethod.PUT, "/pms/pms_lun", Map.of("store_duration", 2, "retention_switch", 0))));
        assertFalse(HotSwapUtils.isModuleLoaded("download"));
        assertFalse(HotSwapUtils.isModuleLoaded("collectCapcity"));
        assertTrue(HotSwapUtils.isModuleLoaded("DB"));
        assertEquals(2, ccdb().getIntValue("CMO_PMS_LUN_CFG_STOREDURATION"));
        // Turning retention back on loads both modules again.
        assertEquals(0, code(call(HttpMethod.PUT, "/pms/pms_lun", Map.of("store_duration", 2, "retention_switch", 1))));
        assertTrue(HotSwapUtils.isModuleLoaded("download"));
        assertTrue(HotSwapUtils.isModuleLoaded("collectCapcity"));

        // Deleting unmounts the LUN, unloads every module and clears both array records.
        assertEquals(0, code(call(HttpMethod.DELETE, "/pms/pms_lun", null)));
        awaitLun(false);
        assertFalse(Files.isSymbolicLink(MOUNT));
        for (String module : MODULES) {
            assertFalse(HotSwapUtils.isModuleLoaded(module), module);
        }
        assertEquals(0, ccdb().getIntValue("CMO_PMS_LUN_CFG_HASPMSLUN"));
        assertFalse(poolPms().getBooleanValue("isPmsLunValid"));
    }

    @Test
    void namespaceIsCreatedUpdatedAndDeleted() throws Exception {
        // Starts from no LUN, so the POST below creates a new one.
        removeLun();
        // A duration of 0 is refused.
        assertRefused(call(HttpMethod.PUT, "/pms/pms_namespace", Map.of("store_duration", 0)), 65540);
        assertEquals(0, code(call(HttpMethod.POST, "/pms/pms_namespace", Map.of("store_duration", 1, "pool_id", "0"))));
        awaitLun(true);
        JSONObject namespace = call(HttpMethod.GET, "/pms/pms_namespace", null).getJSONObject("data");
        assertEquals("/dev/sdpms", namespace.getString("namespace_name"));
        // The namespace view reports the device as namespace_name and carries no lun_name key.
        assertFalse(namespace.containsKey("lun_name"));
        assertEquals(0, code(call(HttpMethod.PUT, "/pms/pms_namespace", Map.of("store_duration", 3, "retention_switch", 0))));
        assertFalse(HotSwapUtils.isModuleLoaded("download"));
        assertEquals(3, call(HttpMethod.GET, "/pms/pms_namespace", null).getJSONObject("data").getIntValue("store_duration"));
        assertEquals(0, code(call(HttpMethod.DELETE, "/pms/pms_namespace", null)));
        awaitLun(false);
        assertFalse(Files.isSymbolicLink(MOUNT));
    }

    @Test
    void retentionStrategyIsCreatedReadSetAndDeleted() throws Exception {
        removeLun();
        // With no LUN, the strategy reports pool "--".
        assertEquals("--", call(HttpMethod.GET, "/pms/performance_retain_strategy", null).getJSONObject("data")
            .getString("pool_id"));
        // Setting a pool and a duration creates the LUN; the request says storage_pool_id, but the
        // reply says pool_id.
        assertEquals(0, code(call(HttpMethod.PUT, "/pms/performance_retain_strategy",
            Map.of("storage_pool_id", 0, "storage_duration", 1))));
        awaitLun(true);
        // A duration alone updates the existing LUN; retention is still reported on afterwards.
        assertEquals(0, code(call(HttpMethod.PUT, "/pms/performance_retain_strategy", Map.of("storage_duration", 3))));
        JSONObject strategy = call(HttpMethod.GET, "/pms/performance_retain_strategy", null).getJSONObject("data");
        assertEquals(0, strategy.getIntValue("pool_id"));
        assertEquals(3, strategy.getIntValue("store_duration"));
        assertEquals(1, strategy.getIntValue("retention_switch"));
        // neither switch, duration, pool nor the delete flag
        assertRefused(call(HttpMethod.PUT, "/pms/performance_retain_strategy", Map.of()), 65540);
        // The delete flag alone removes the LUN and resets the array's record.
        assertEquals(0, code(call(HttpMethod.PUT, "/pms/performance_retain_strategy",
            Map.of("isDeletePerformanceData", 1))));
        awaitLun(false);
        assertEquals(0, ccdb().getIntValue("CMO_PMS_LUN_CFG_HASPMSLUN"));
    }

    @Test
    void statusIsReportedAndRepairRunsOnTheRestartPath() throws Exception {
        // Unlike the other tests, this one needs a LUN, so one is created unless a database is
        // already detected.
        if (!SystemStatus.getDatabaseDetectedStatus()) {
            call(HttpMethod.POST, "/pms/pms_lun", Map.of("store_duration", 1, "pool_id", "0"));
            awaitLun(true);
        }
        assertEquals("SERVICEISOK", text("/pms/checkService", null));
        assertFalse(call(HttpMethod.GET, "/pms/pms_status", null).getJSONObject("data")
            .getBooleanValue("isExceedSwapThreshold"));
        JSONObject status = call(HttpMethod.GET, "/pms/pms_service_status", null).getJSONObject("data");
        assertTrue(status.getBooleanValue("selected"));
        assertEquals(0, status.getIntValue("status"));
        // repairing needs performance_W
        assertRefused(JSON.parseObject(text("/pms/repairPMSDatabase", TestArray.READONLY_TOKEN)), 1077949058);
        Path flag = MOUNT.resolve("repair.temp");
        assertFalse(Files.exists(flag));

        // An administrator session gets a plain-text result, and the flag file holds "Repair" for
        // the next start to find.
        assertEquals("result: true", text("/pms/repairPMSDatabase", TestArray.TOKEN));
        assertEquals("Repair", Files.readString(flag));
        // what the start after the restart does: the database closed, ldb repair, the modules loaded again
        HotSwapUtils.removeAllModule();
        DatabaseRepairComponent repair = AppContext.getBean(DatabaseRepairComponent.class);
        assertTrue(repair.checkRepairFlag());
        // The repair consumes the flag and leaves the old manifest in lost/.
        repair.executedDatabaseRepair();
        assertFalse(Files.exists(flag));
        assertFalse(SystemStatus.isDatabaseRepairing());
        assertTrue(Files.isDirectory(MOUNT.resolve("PerfData/lost")), "ldb repair keeps the old manifest in lost/");
        // a repair whose thread is interrupted ends the repairing status too
        Thread.currentThread().interrupt();
        repair.executedDatabaseRepair();
        assertFalse(SystemStatus.isDatabaseRepairing());
        // Modules are loaded again only once no child process whose command ends in "ldb" is left,
        // for up to 60 s.
        await(60, () -> ProcessHandle.current().descendants().noneMatch(p -> p.info().command().orElse("").endsWith("ldb")));
        HotSwapUtils.loadAllModule(true);
        await(60, SystemStatus::getDatabaseLaunchedStatus);
        assertEquals(0, call(HttpMethod.GET, "/pms/pms_service_status", null).getJSONObject("data").getIntValue("status"));
    }

    /**
     * Does nothing when no database is detected; otherwise it deletes the LUN and waits until it
     * is unmounted.
     */
    private void removeLun() throws Exception {
        if (SystemStatus.getDatabaseDetectedStatus()) {
            assertEquals(0, code(call(HttpMethod.DELETE, "/pms/pms_lun", null)));
            awaitLun(false);
        }
    }

    /**
     * Creation runs in the background: waits, as a caller of the REST API does, until the LUN info answers
     * progress 100 (the last step), or until the database is gone.
     */
    private void awaitLun(boolean present) throws InterruptedException {
        // a reply without data, as at the instant the creation ends, is polled again
        await(60, () -> present ? Optional.ofNullable(call(HttpMethod.GET, "/pms/pms_lun", null).getJSONObject("data"))
            .map(lun -> lun.getIntValue("progress") == 100).orElse(false)
            : !SystemStatus.getDatabaseDetectedStatus() && !SystemStatus.isDatabaseMounted());
    }

    /**
     * Makes a GET whose reply is read as text, for plain-text replies such as "SERVICEISOK" and
     * for JSON the caller parses; a null token sends no session cookie.
     */
    private String text(String path, String token) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.add(HttpHeaders.COOKIE, "session=" + token);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }

    /**
     * A refusal must carry the given result code, and "data" must be absent or null.
     */
    private static void assertRefused(JSONObject reply, long code) {
        assertEquals(code, code(reply), reply.toJSONString());
        assertNull(reply.get("data"));
    }

    /**
     * The first record of the array's PMS LUN configuration, read straight from the simulated
     * array.
     */
    private static JSONObject ccdb() throws Exception {
        return JSON.parseObject(standIn("GET", "http://127.0.0.1:8198/deviceManager/rest/x/perf_pms_lun_cfg", null))
            .getJSONArray("data").getJSONObject(0);
    }

    /**
     * The record of pool 0 from the array's second REST port.
     */
    private static JSONObject poolPms() throws Exception {
        return JSON.parseObject(standIn("GET", "http://127.0.0.1:8777/deviceManager/rest/x/storagepoolpms/0", null))
            .getJSONObject("data");
    }

}
