/*
 * Checks archiving in RocksDB, in the test start with no PMS LUN recorded. The day-table test
 * compares each archived five-minute slot's average and maximum with the raw rows of that slot.
 * The cleanup test expects an old raw table dropped and a recent one kept, both in memory and on
 * disk. The last test runs a quarter-to-year task without a year table. The jobs are started
 * through test endpoints with get(), which asserts only HTTP 200; tables(), rows() and slot() read
 * LUN tables and row keys.
 */
package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.archive.thread.ArchiveQuarters2YearThread;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.database.Database;
import com.huawei.sr.module.database.bean.ArchiveResult;
import com.huawei.sr.module.database.config.DBPath;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.MetricDaoHelper;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType.ObjectTypeEnum;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksIterator;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * In the test start (no PMS LUN recorded): archiving the stand-in's performance data and dropping expired
 * tables, through the developer endpoints the crons' methods are also reachable by.
 */
class ArchiveJobsTest extends TestStartProgram {
    /**
     * Five minutes in milliseconds, the length of one archived slot.
     */
    private static final long SLOT = 300_000L;

    /**
     * LUN's type code as a string, the form the table lookups take.
     */
    private static final String LUN = String.valueOf(ObjectTypeEnum.LUN.getValue());

    @Test
    void dayTableHoldsTheAveragesOfTheRawPoints() throws Exception {
        IQueryData query = AppContext.getBean(IQueryData.class);
        String lun = "0";
        Map<String, String> day = new TreeMap<>();
        // For up to 150 seconds, five seconds apart: archive, then look for a finished slot.
        for (long end = System.currentTimeMillis() + 150_000; System.currentTimeMillis() < end; Thread.sleep(5_000)) {
            get("/testRaws2Day");
            // Last merge time rounded down to a slot: with merges at 7 minutes into an hour,
            // merged is 5 minutes.
            long merged = query.queryMergeInfo(ObjectTypeEnum.SYSTEM.getValue()).getLastMergeTime() / SLOT * SLOT;
            day = rows(tables(PartitionType.DAY_TABLE), lun);
            // Keeps slots that end by merged: with merged at 5 minutes, the slot at 0 ends at 5
            // and stays, while the one at 5 ends at 10 and goes.
            day.keySet().removeIf(key -> slot(key) + SLOT > merged);
            if (!day.isEmpty()) {
                break;
            }
        }
        assertFalse(day.isEmpty(), "no finished 5-minute slot archived into a day table");
        // The newest finished slot is checked.
        String key = ((TreeMap<String, String>) day).lastKey();
        long start = slot(key);
        Map<String, String> raw = new TreeMap<>();
        // Raw rows of that slot from every raw table.
        for (TableInfo info : tables(PartitionType.RAW_TABLE)) {
            try (RocksIterator iterator = query.getNewRocksIterator(info)) {
                raw.putAll(query.queryLineByTimeRange(iterator, LUN, lun, new TimeRange(start, start + SLOT)));
            }
        }
        assertFalse(raw.isEmpty());
        List<ArchiveResult> archived = JSON.parseArray(day.get(key), ArchiveResult.class);
        // A metric's index is its position in the raw comma-separated values; missing positions
        // count as 0 and negative values are left out of both the sum and the count.
        for (int metric = 0; metric < archived.size(); metric++) {
            double sum = 0;
            int count = 0;
            double max = 0;
            for (String value : raw.values()) {
                String[] values = value.split(",");
                double v = metric < values.length ? Double.parseDouble(values[metric]) : 0;
                if (v >= 0) {
                    sum += v;
                    count++;
                    max = Math.max(max, v);
                }
            }
            // A metric with no value of 0 or more is not checked.
            if (count > 0) {
                assertEquals(sum / count, archived.get(metric).getAverageValue(), 1e-6, "metric " + metric + " of " + key);
                assertEquals(max, archived.get(metric).getMaxValue(), 1e-6, "metric " + metric + " of " + key);
            }
        }
    }

    @Test
    void expiredTablesAreDropped() throws Exception {
        Database db = AppContext.getBean(Database.class);
        // Nine days old and three days old; cleanup must drop the first and keep the second.
        TableInfo old = RocksDBDaoUtil.initTableInfo(LUN, 2, PartitionType.RAW_TABLE.getValue(),
                System.currentTimeMillis() - 9 * 86_400_000L);
        TableInfo recent = RocksDBDaoUtil.initTableInfo(LUN, 2, PartitionType.RAW_TABLE.getValue(),
                System.currentTimeMillis() - 3 * 86_400_000L);
        IWriteData write = AppContext.getBean(IWriteData.class);
        for (TableInfo info : new TableInfo[] {old, recent}) {
            assertNotNull(write.createColumnFamilyWithMetaData(info, MetricDaoHelper.getSupportMetrics(LUN)));
        }
        // No PMS LUN is recorded, so the cleanup works on the tables alone.
        assertNull(SystemStatus.getPmsLun());
        get("/testCleanExpiredData");
        // Checked in the open handles and again in the column families listed on disk.
        assertFalse(db.getFamilyHandleMap().containsKey(old.getName()));
        assertTrue(db.getFamilyHandleMap().containsKey(recent.getName()));
        List<String> stored = listed(db);
        assertFalse(stored.contains(old.getName()));
        assertTrue(stored.contains(recent.getName()));
    }

    @Test
    void aTaskWhoseArchiveTableIsMissingFails() {
        // a quarter table without its year table: the task fails, so its caller stores no archive time for it
        TableInfo quarter = RocksDBDaoUtil.initTableInfo(LUN, 2, PartitionType.QUARTER_TABLE.getValue(),
                System.currentTimeMillis() - 86_400_000L);
        // Only the quarter table is created.
        ColumnFamilyHandle cf = AppContext.getBean(IWriteData.class).createColumnFamilyWithMetaData(quarter,
                MetricDaoHelper.getSupportMetrics(LUN));
        ArchiveQuarters2YearThread thread = AppContext.getBean(ArchiveQuarters2YearThread.class);
        // One slot from the quarter's start, on the quarter's own handle.
        thread.initTask(quarter.getStartTime(), quarter.getStartTime() + SLOT, cf);
        assertThrows(NullPointerException.class, thread::call);
    }

    /**
     * Sends a GET with the session cookie and fails the test on any status but 200.
     */
    private void get(String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "session=" + TestArray.TOKEN);
        ResponseEntity<String> reply = rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertEquals(200, reply.getStatusCodeValue(), path + ": " + reply.getBody());
    }

    /**
     * Column family names as stored at the configured database path, read as UTF-8.
     */
    private static List<String> listed(Database db) throws Exception {
        try (Options options = new Options()) {
            return RocksDB.listColumnFamilies(options, AppContext.getBean(DBPath.class).getConfiguredDbPath()).stream()
                    .map(name -> new String(name, StandardCharsets.UTF_8)).collect(Collectors.toList());
        }
    }

    /**
     * LUN tables of one partition type; an empty list when there are none.
     */
    private static List<TableInfo> tables(PartitionType type) {
        return AppContext.getBean(IQueryData.class).listPerformanceTableInfoMap().getOrDefault(LUN, Map.of())
                .getOrDefault(type.getValue(), List.of());
    }

    /**
     * All rows of one id from the given tables, keys sorted by the TreeMap.
     */
    private static Map<String, String> rows(List<TableInfo> tables, String id) {
        IQueryData query = AppContext.getBean(IQueryData.class);
        Map<String, String> rows = new TreeMap<>();
        for (TableInfo info : tables) {
            try (RocksIterator iterator = query.getNewRocksIterator(info)) {
                rows.putAll(query.queryLineByTimeRange(iterator, LUN, id, new TimeRange(0, Long.MAX_VALUE / 10)));
            }
        }
        return rows;
    }

    /**
     * The part of a key after its last underscore, read as a time: "x_600000" gives 600000.
     */
    private static long slot(String key) {
        return Long.parseLong(key.substring(key.lastIndexOf('_') + 1));
    }
}
