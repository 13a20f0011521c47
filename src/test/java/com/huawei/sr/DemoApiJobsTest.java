/*
 * Calls the developer endpoints of DemoController with the test session cookie and checks what
 * each did to the RocksDB store, the history download folder and the array's records. Each archive
 * step is given a peak row in a lower table, and the resulting row is looked for in the upper
 * tables. The space guards are pushed past their limits with sparse files. The database and array
 * tests read, delete and restore entries through the same endpoints, all sent through send, which
 * fails the test on any status but 200.
 */
package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.database.bean.ArchiveResult;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.module.database.config.DBPath;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.MetricDaoHelper;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.utils.TimeUtils;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;

/**
 * The developer endpoints of DemoController, in profile remote with tempTest=no: the normal start on the
 * array stand-in. The jobs that only these endpoints start are checked by their effect; the others are tested
 * with their jobs.
 */
@ActiveProfiles(value = "remote", inheritProfiles = false)
@TestPropertySource(properties = "tempTest=no")
class DemoApiJobsTest extends ProgramTest {
    /**
     * Resource type whose tables the archive test writes and reads.
     */
    private static final String CONTROLLER = "207";

    /** Far above any value the stand-in reports. */
    private static final double PEAK = 1e6;

    /**
     * 2^30 bytes, used to size the sparse files.
     */
    private static final long GIB = 1L << 30;

    /**
     * Sends a request with no body, carrying the TestArray.TOKEN session cookie; any status other
     * than 200 fails the test with the path and the body in the message.
     */
    private String send(HttpMethod method, String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "session=" + TestArray.TOKEN);
        ResponseEntity<String> reply = rest.exchange(path, method, new HttpEntity<>(headers), String.class);
        assertEquals(200, reply.getStatusCodeValue(), path + ": " + reply.getBody());
        return reply.getBody();
    }

    /**
     * The archive steps from the day tables up to the year table: each step carries the largest maximum of a
     * slot of its lower table into the upper table.
     */
    @Test
    void archiveStepsCarryTheLargestMaximumUp() throws Exception {
        // Waits until type 201 has a last merge time and the resource ids of the type include 0A,
        // so the slots below follow a real collection.
        IQueryData query = AppContext.getBean(IQueryData.class);
        await(90, () -> query.queryMergeInfo(201).getLastMergeTime() > 0
                && query.queryResourceIdsByResType(CONTROLLER).contains("0A"));
        long merged = query.queryMergeInfo(201).getLastMergeTime();
        List<Metric> metrics = MetricDaoHelper.getSupportMetrics(CONTROLLER);
        // One ArchiveResult per supported metric gives the row the width of the table's metrics;
        // only the first entry is checked below.
        byte[] peak = JSON.toJSONString(Collections.nCopies(metrics.size(), new ArchiveResult(PEAK)))
                .getBytes(StandardCharsets.UTF_8);
        IWriteData write = AppContext.getBean(IWriteData.class);
        String[] steps = {"/testDays2Week", "/testWeeks2Month", "/testMonth2Quater", "/testQuater2Year"};
        // Slot lengths of the four steps in ms: 15 minutes, 1 hour, 6 hours and 1 day.
        long[] slots = {900_000L, 3_600_000L, 21_600_000L, 86_400_000L};
        // Step k plants a row in table DAY_TABLE+k and expects it in DAY_TABLE+k+1. The slot is
        // merged floored to the slot length, minus one slot: merged 10_000_000 with 900_000 gives
        // 9_900_000 - 900_000 = 9_000_000.
        for (int step = 0; step < steps.length; step++) {
            // the slot before the last collection's, in a lower table archived up to that slot
            long slot = merged / slots[step] * slots[step] - slots[step];
            int lower = PartitionType.DAY_TABLE.getValue() + step;
            // The table start is the slot floored to the table length, so the planted row falls
            // inside the table created here.
            long length = RocksDBDaoUtil.getTableLength(lower);
            TableInfo table = RocksDBDaoUtil.initTableInfo(CONTROLLER, TableType.PERFORMANCE.getValue(), lower,
                    slot / length * length);
            write.createColumnFamilyWithMetaData(table, metrics);
            // Stored as the decimal text of the slot.
            write.writeData(table, "archiveInfo".getBytes(StandardCharsets.UTF_8),
                    String.valueOf(slot).getBytes(StandardCharsets.UTF_8));
            // The row lies one ms into the slot, at 9_000_001 in the example, so the step must
            // carry it to the upper row keyed by the slot start.
            write.writeData(table, key(CONTROLLER, "0A", slot + 1), peak);
            send(HttpMethod.GET, steps[step]);
            // Searches every upper table of the type (level lower + 1) for a row at the slot start
            // and takes the first one found; if none is found, row is null.
            byte[] row = query.listPerformanceTableInfoMap().get(CONTROLLER).getOrDefault(lower + 1, List.of()).stream()
                    .map(upper -> query.queryDataByKey(upper, key(CONTROLLER, "0A", slot))).filter(Objects::nonNull)
                    .findFirst().orElse(null);
            assertNotNull(row, steps[step]);
            // The first metric's maximum must equal the planted peak.
            assertEquals(PEAK, JSON.parseArray(new String(row, StandardCharsets.UTF_8), ArchiveResult.class).get(0)
                    .getMaxValue(), steps[step]);
        }
    }

    /**
     * The space guards: past its limit the database loses the rows of ended tables, and the directory of the
     * history files its older half.
     */
    @Test
    void spaceGuardsFreeSpacePastTheLimits() throws Exception {
        // A raw table starting two days before the current raw table's start, so its time has
        // ended.
        TableInfo ended = RocksDBDaoUtil.initTableInfo("11", TableType.PERFORMANCE.getValue(),
                PartitionType.RAW_TABLE.getValue(), TimeUtils.getRawByTarget(System.currentTimeMillis()) - 2 * 86_400_000L);
        IWriteData write = AppContext.getBean(IWriteData.class);
        write.createColumnFamilyWithMetaData(ended, MetricDaoHelper.getSupportMetrics("11"));
        byte[] row = key("11", "0", ended.getStartTime());
        // The content [] is enough, since only the row's presence is checked.
        write.writeData(ended, row, "[]".getBytes(StandardCharsets.UTF_8));
        Path history = Paths.get(AppContext.getEnvProperties("pms.download.path"));
        // Two 10 GiB history files; only older, whose time is set to epoch 0 below, is expected to
        // be removed.
        Path older = sparse(history.resolve("older.tgz"), 10 * GIB);
        Path newer = sparse(history.resolve("newer.tgz"), 10 * GIB);
        // An epoch-0 modification time makes older the oldest file in the folder.
        Files.setLastModifiedTime(older, FileTime.fromMillis(0));
        // a sparse file takes the database past its size limit
        Path full = sparse(Paths.get(AppContext.getBean(DBPath.class).getConfiguredDbPath(), "full"), 400 * GIB);
        // The sparse files are removed even when a call fails; newer may already have been
        // removed, hence deleteIfExists.
        try {
            send(HttpMethod.GET, "/testCleanPerfDatabase");
            send(HttpMethod.GET, "/testCleanHistoryFile");
        } finally {
            Files.delete(full);
            Files.deleteIfExists(newer);
        }
        // The ended table's row must be gone after the database clean.
        assertNull(AppContext.getBean(IQueryData.class).queryDataByKey(ended, row));
        assertFalse(Files.exists(older));
    }

    /** The forecast test service: from two weeks of the system's history, a week of its IOPS is forecast. */
    @Test
    void performanceForecastTestServiceStoresAWeek() {
        // last_point is the current time, so the two weeks of generated history end now.
        send(HttpMethod.PUT, "/testPutPerformanceValue?total_iops=4000&io_response_time=800&bandwidth=300"
                + "&scene=linear&value=20&week_day=15&month_day=1&last_point=" + System.currentTimeMillis());
        send(HttpMethod.GET, "/testPerformancePredic?pred_mode=week");
        JSONObject forecast = JSON.parseArray(send(HttpMethod.GET,
                "/testPredictPrefData?pred_mode=week&resType=201&indicator=1229")).getJSONObject(0);
        int points = forecast.getJSONArray("forecasting_data").size();
        // 7 * 96 = 672 points are expected, and one more or one fewer is accepted.
        assertTrue(Math.abs(7 * 96 - points) <= 1, String.valueOf(points));
    }

    /**
     * Row key of the database as the UTF-8 bytes of RocksDBDaoUtil.formatDBKey.
     */
    private static byte[] key(String type, String id, long time) {
        return RocksDBDaoUtil.formatDBKey(type, id, time).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * setLength extends the file to the given size without writing its contents, so on file
     * systems with sparse files it takes little real space; missing parent folders are created
     * first.
     */
    private static Path sparse(Path file, long size) throws Exception {
        Files.createDirectories(file.getParent());
        try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw")) {
            out.setLength(size);
        }
        return file;
    }

    /** The database is listed, read, and a key and a table deleted. */
    @Test
    void databaseIsInspected() {
        assertTrue(JSON.parseObject(send(HttpMethod.GET, "/testDBMemoryInfo")).containsKey("kCacheTotal"));
        assertTrue(JSON.parseArray(send(HttpMethod.GET, "/queryTalbeList")).contains("systemConfig"));
        JSONArray config = JSON.parseArray(send(HttpMethod.GET, "/queryTalbeData?tableName=systemConfig"));
        // The config row is found by its key field.
        assertTrue(config.stream().anyMatch(row -> "last_abnormal_detect_time".equals(((JSONObject) row).getString("key"))));
        // Deleting the key returns an empty JSON array.
        assertEquals("[]", send(HttpMethod.DELETE, "/deleteTalbeData?tableName=systemConfig&deleteKey=last_abnormal_detect_time"));
        config = JSON.parseArray(send(HttpMethod.GET, "/queryTalbeData?tableName=systemConfig"));
        assertFalse(config.stream().anyMatch(row -> "last_abnormal_detect_time".equals(((JSONObject) row).getString("key"))));

        // A raw table of type 11 five days old, created through IWriteData so that it shows in the
        // listing.
        TableInfo old = RocksDBDaoUtil.initTableInfo("11", 2, PartitionType.RAW_TABLE.getValue(),
                System.currentTimeMillis() - 5 * 86_400_000L);
        AppContext.getBean(IWriteData.class).createColumnFamilyWithMetaData(old, MetricDaoHelper.getSupportMetrics("11"));
        assertTrue(JSON.parseArray(send(HttpMethod.GET, "/queryTalbeList")).contains(old.getName()));
        // The table is dropped by name and must then leave the listing.
        send(HttpMethod.PUT, "/testDeleteTable?tableName=" + old.getName());
        assertFalse(JSON.parseArray(send(HttpMethod.GET, "/queryTalbeList")).contains(old.getName()));
    }

    /** What the array holds: resources, the PMS LUN record (removed and put back), its block device, files. */
    @Test
    void arrayRecordsAreReadAndSet() {
        // The LUN count comes back as a plain number.
        assertTrue(Integer.parseInt(send(HttpMethod.GET, "/testLunCount")) > 0);
        // Kept for putting the record back and for the final comparison.
        JSONObject record = JSON.parseObject(send(HttpMethod.GET, "/testGetCcdb"));
        assertEquals("/dev/sdpms", record.getString("CMO_PMS_LUN_CFG_LUNNAME"));
        assertEquals("success", send(HttpMethod.GET, "/testDeleteCcdb"));
        // After the delete, the HASPMSLUN field reads 0.
        assertEquals(0, JSON.parseObject(send(HttpMethod.GET, "/testGetCcdb")).getIntValue("CMO_PMS_LUN_CFG_HASPMSLUN"));
        // Restores the record with pool 0, the same LUN name and the original store duration and
        // retention switch, so the whole record must read back equal.
        send(HttpMethod.PUT, "/testPutCcdb?poolId=0&lunName=/dev/sdpms&storeDuration="
                + record.getIntValue("CMO_PMS_LUN_CFG_STOREDURATION") + "&retentionSwitch="
                + record.getIntValue("CMO_PMS_LUN_CFG_RETENTIONSWITCH"));
        assertEquals(record, JSON.parseObject(send(HttpMethod.GET, "/testGetCcdb")));

        // The block device of pool 0 carries the LUN name read above.
        assertEquals("/dev/sdpms", JSON.parseObject(send(HttpMethod.GET, "/testQueryBlockDevice?poolId=0")).getString("blockName"));
        JSONArray files = JSON.parseArray(send(HttpMethod.GET, "/testQueryPerfFile"));
        // The first listed statistic file must be a .tgz.
        assertTrue(files.getJSONObject(0).getString("CMO_STATISTIC_FILE").endsWith(".tgz"), files.toJSONString());
    }
}
