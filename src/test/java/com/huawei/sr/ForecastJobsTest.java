/*
 * Feeds history into the program through the test endpoints of DemoController or straight into its
 * RocksDB tables, runs the forecast and anomaly jobs through their beans, and checks what the /pms
 * endpoints then serve. Capacity forecasting works on eight written days plus the day collected
 * from the array. The performance test writes two weeks of controller rows into week tables and
 * expects forecasts of a set length. Anomaly detection plants a day-table row and a demo input
 * file, runs the collection, and checks both the input file it writes and the served result.
 */
package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.abdlsys.AbDLSysServiceEntry;
import com.huawei.sr.module.collect.service.ConnectionFactory;
import com.huawei.sr.module.perf.CollectPerfServiceEntry;
import com.huawei.sr.module.database.bean.ArchiveResult;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.module.database.io.imp.data.BaseQuery;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.MetricDaoHelper;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.module.perf.predict.ControllerPredictHandler;
import com.huawei.sr.utils.TimeUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;

/**
 * Capacity and performance forecasts and anomaly detection, in profile remote with tempTest=no: the normal
 * start on the array stand-in, with the test endpoints of DemoController on.
 */
@ActiveProfiles(value = "remote", inheritProfiles = false)
@TestPropertySource(properties = "tempTest=no")
class ForecastJobsTest extends ProgramTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86_400_000L;

    /** Capacity forecast: with a week of history, the day's collection from the array is stored and forecast. */
    @Test
    void capacityIsCollectedAndForecast() {
        // Start of today in the default time zone.
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (String type : new String[] {"201", "216"}) {
            for (int day = 8; day >= 1; day--) {
                // Eight points at midnight, from 8 days back to 1 day back. Used capacity rises by
                // 10_000 a day, from 2_920_000 on day 8 to 2_990_000 on day 1, against a total of
                // 20_971_520.
                call(HttpMethod.PUT, "/testPutCapacityValue?restype=" + type + "&resId=0&time=" + (midnight - day * DAY)
                        + "&totalCapacity=20971520&usedCapacity=" + (3_000_000 - day * 10_000) + "&rate=14", null);
            }
        }
        // Adds today's point collected from the array and runs the forecast.
        call(HttpMethod.GET, "/testCollectAndPredict", null);
        for (String type : new String[] {"201", "216"}) {
            JSONObject pool = capacity("/pms/forecasting/capacity_data?object_type=" + type + "&id=0");
            JSONArray past = pool.getJSONArray("existing_data");
            // Nine points: the eight written and the one collected today, which is the last and is
            // stamped at or after midnight.
            assertEquals(9, past.size(), type);
            assertTrue(past.getJSONObject(8).getLongValue("timestamp") >= midnight, type);
            // as many forecast days as days of history
            assertEquals(9, pool.getJSONArray("forecast_data").size(), type);
            // the overview looks as far ahead as the history reaches, whatever was read before it
            JSONObject overview = call(HttpMethod.GET, "/pms/forecasting/capacity_type?object_type=" + type, null);
            assertEquals("gt,9", overview.getJSONObject("data").getJSONArray("object_info").getJSONObject(0)
                .getString("time_full_80"), overview.toJSONString());
        }
        // a single day of available capacity is too little to forecast
        JSONObject available = capacity("/pms/forecasting/available_capacity_data");
        // Nothing is written for available capacity, so only the collected day is there.
        assertEquals(1, available.getJSONArray("existing_data").size());
        assertTrue(available.getJSONArray("forecast_data").isEmpty());
    }

    /**
     * Fetches a capacity endpoint, requires a reply code of 0 and returns the first entry of its
     * data array.
     */
    private JSONObject capacity(String path) {
        JSONObject reply = call(HttpMethod.GET, path, null);
        assertEquals(0, code(reply), reply.toJSONString());
        return reply.getJSONArray("data").getJSONObject(0);
    }

    /** Performance forecast: from 2 weeks (controllers) and 2 months (system) of history, week and month forecasts. */
    @Test
    void performanceIsForecast() throws RocksDBException {
        long now = System.currentTimeMillis();
        // The system history for the test service ends at now, with week_day=15 and month_day=61
        // as given.
        call(HttpMethod.PUT, "/testPutPerformanceValue?total_iops=4000&io_response_time=800&bandwidth=300"
                + "&scene=linear&value=20&week_day=15&month_day=61&last_point=" + now, null);
        // Controller ids come from the array configuration over the tlv2 config connection; at
        // least one is needed.
        List<String> controllers = new ControllerPredictHandler(
                AppContext.getBean(ConnectionFactory.class).getTlv2CfgConnection()).queryResIds();
        assertFalse(controllers.isEmpty());
        for (String id : controllers) {
            controllerWeeks(id, now);
        }
        CollectPerfServiceEntry predict = AppContext.getBean(CollectPerfServiceEntry.class);
        // Called directly, array first and then controllers, so the forecasts are stored before
        // they are read.
        predict.predictArrayData();
        predict.predictControllerData();
        // 7 * 96 = 672 points for a week and 30 * 24 = 720 for a month, each allowed to differ by
        // one.
        assertForecast("201", "0", "week", "1229", 7 * 96);
        assertForecast("201", "0", "month", "1229", 30 * 24);
        for (String id : controllers) {
            assertForecast("207", id, "week", "22", 7 * 96);
        }
    }

    /**
     * Anomaly detection: on a new 2-hour slot after collected data, the input is written, the analysis runs (on the demo
     * input, which wins when present) and its result is served and counted.
     */
    @Test
    void anomaliesAreDetected() throws Exception {
        // Polls once a second for up to 90 s until type 201 has a merge time.
        BaseQuery baseQuery = AppContext.getBean(BaseQuery.class);
        long deadline = System.currentTimeMillis() + 90_000L;
        while (baseQuery.queryMergeInfo(201).getLastMergeTime() == 0L && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
        }
        long merged = baseQuery.queryMergeInfo(201).getLastMergeTime();
        assertTrue(merged > 0, "no performance data collected");
        // Sets the last detection time four hours before the merge time rounded to 2 hours: a
        // rounded time R gives R - 14_400_000, so the slots after it are due for analysis.
        AppContext.getBean(IWriteData.class).writeData(baseQuery.getConfigTable(),
                "last_abnormal_detect_time".getBytes(StandardCharsets.UTF_8),
                String.valueOf(TimeUtils.getRoundTimeBy2Hour(merged) - 4 * 3_600_000L).getBytes(StandardCharsets.UTF_8));
        // a controller's point in the analysed slot, in the day table that a 2-hour query reads
        long point = TimeUtils.getRoundTimeBy2Hour(merged) - 300_000L;
        List<Metric> metrics = MetricDaoHelper.getSupportMetrics("207");
        IWriteData writeDao = AppContext.getBean(IWriteData.class);
        // Written to the day table that starts at the point floored to a day; every supported
        // metric of type 207 gets 2000 for object 0A.
        writeDao.writeData(writeDao.createColumnFamilyWithMetaData(RocksDBDaoUtil.initTableInfo("207",
                TableType.PERFORMANCE.getValue(), PartitionType.DAY_TABLE.getValue(), point / DAY * DAY), metrics),
                RocksDBDaoUtil.formatDBKey("207", "0A", point).getBytes(StandardCharsets.UTF_8),
                JSON.toJSONString(Collections.nCopies(metrics.size(), new ArchiveResult(2000)))
                        .getBytes(StandardCharsets.UTF_8));
        JSONArray values = new JSONArray();
        JSONArray times = new JSONArray();
        // Thirty points five minutes apart ending at merged: i = 0 falls at merged - 8_700_000 and
        // i = 29 at merged, and the last two (i = 28 and 29) jump from 2000 to 20000.
        for (int i = 0; i < 30; i++) {
            values.add(i < 28 ? 2000 : 20000);
            times.add(merged - (29 - i) * 300_000L);
        }
        JSONObject series = new JSONObject(Map.of("indicatorValues", values, "timestamp", times));
        // Nested as type 21, then indicator 370, then object 1, then its series.
        JSONObject input = new JSONObject(Map.of("21", List.of(Map.of("370", Map.of("1", series)))));
        Path demo = Paths.get("/OSM/coffer_bin/pmsdata/temp/example_all.json");
        Files.write(demo, input.toJSONString().getBytes(StandardCharsets.UTF_8));
        // The demo file is deleted even if the collection throws.
        try {
            AppContext.getBean(AbDLSysServiceEntry.class).collectData();
        } finally {
            Files.delete(demo);
        }
        // The written input holds the type 21 section of the demo and, under 207, the time of the
        // planted point.
        assertTrue(Files.readString(Paths.get("/OSM/data/omm/pms/data/abnormal/aiInput.json")).contains("\"21\""));
        String controllers = JSON.parseObject(
                Files.readString(Paths.get("/OSM/data/omm/pms/data/abnormal/aiInput.json"))).getString("207");
        assertTrue(controllers.contains(String.valueOf(point)), controllers);
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "session=" + TestArray.TOKEN);
        // The anomaly endpoint is called with the session cookie and an English Accept-Language.
        headers.add(HttpHeaders.ACCEPT_LANGUAGE, "en");
        JSONObject reply = JSON.parseObject(rest.exchange("/pms/performance_anomaly_detection?objectType=21",
                HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
        JSONObject found = reply.getJSONArray("data").getJSONObject(0).getJSONArray("list").getJSONObject(0);
        // Object 1 of the demo input, the one whose values jump, is reported under the name
        // Host002.
        assertEquals("1", found.getString("objId"), reply.toJSONString());
        assertEquals("Host002", found.getString("objName"), reply.toJSONString());
        JSONObject count = call(HttpMethod.GET, "/pms/performance_anomaly_count", null);
        // Exactly one anomaly is counted.
        assertEquals(1, count.getJSONObject("data").getIntValue("abnormalTotal"), count.toJSONString());
    }

    /** Two weeks of a controller's history in the week tables, as the archiving writes them. */
    private static void controllerWeeks(String id, long now) throws RocksDBException {
        // Writes a row every 900_000 ms from now - 15 days, floored to that step, up to now, each
        // into the week table that getLastWeekByTarget gives for its time. Metric 22 falls by one
        // per hour going back from 2000 at now, so a day earlier it is 2000 - 24 = 1976; 370 and
        // 21 stay at 700 and 150.
        IWriteData writeDao = AppContext.getBean(IWriteData.class);
        List<Metric> metrics = List.of(new Metric("22"), new Metric("370"), new Metric("21"));
        try (WriteBatch batch = new WriteBatch()) {
            for (long t = (now - 15 * DAY) / 900_000L * 900_000L; t <= now; t += 900_000L) {
                TableInfo table = RocksDBDaoUtil.initTableInfo("207", TableType.PERFORMANCE.getValue(),
                        PartitionType.WEEK_TABLE.getValue(), TimeUtils.getLastWeekByTarget(t));
                List<ArchiveResult> row = List.of(new ArchiveResult(2000 + (t - now) / 3_600_000.0),
                        new ArchiveResult(700), new ArchiveResult(150));
                // The column family handle that createColumnFamilyWithMetaData returns for each
                // row's table is where batch.put places the row.
                batch.put(writeDao.createColumnFamilyWithMetaData(table, metrics),
                        RocksDBDaoUtil.formatDBKey("207", id, t).getBytes(StandardCharsets.UTF_8),
                        JSON.toJSONString(row).getBytes(StandardCharsets.UTF_8));
            }
            // All rows reach the database in this one batch write.
            writeDao.batchWriteData(batch);
        }
    }

    /**
     * Requests one object's forecast for one indicator and mode, and accepts a point count within
     * one of the given number.
     */
    private void assertForecast(String type, String id, String mode, String indicator, int points) {
        JSONObject reply = call(HttpMethod.GET, "/pms/forecasting/performance_data?object_type=" + type
                + "&pred_mode=" + mode + "&object_list=" + id + "&indicators=" + indicator, null);
        JSONObject data = reply.getJSONArray("data").getJSONObject(0);
        int size = data.getJSONArray("forecasting_data").size();
        assertTrue(Math.abs(points - size) <= 1, type + "/" + id + " " + mode + ": " + size);
    }
}
