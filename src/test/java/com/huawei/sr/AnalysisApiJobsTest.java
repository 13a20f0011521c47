/*
 * Tests anomaly detection, the performance history forecasts start from, and capacity through the
 * REST API. Where the program's own jobs would be slow, the tests write rows straight into its
 * RocksDB store through IWriteData, with keys built by RocksDBDaoUtil, and then read them back
 * over REST. The checks cover names joined from the array's configuration, averages, confirmation
 * counts, and the reply code 65540 for bad input. until() polls a GET until a condition holds or
 * 90 seconds pass, for replies that depend on the first collection. limit() reads the limitValue
 * of indicator 370 from an anomaly-config reply.
 */
package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.capacity.collect.CollectCapacityServiceEntry;
import com.huawei.sr.module.database.bean.ArchiveResult;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.MetricDaoHelper;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.utils.TimeUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.rocksdb.ColumnFamilyHandle;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Anomaly detection, the performance history forecasts start from, and capacity, over the REST API.
 */
class AnalysisApiJobsTest extends ProgramTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000L;

    private JSONObject get(String path) {
        return call(HttpMethod.GET, path, null);
    }

    /** Asks until the reply shows what the program learns from its first collection from the array. */
    private JSONObject until(String path, Predicate<JSONObject> done) throws InterruptedException {
        JSONObject reply = get(path);
        for (long deadline = System.currentTimeMillis() + 90_000; !done.test(reply) && System.currentTimeMillis() < deadline;
            reply = get(path)) {
            Thread.sleep(2_000);
        }
        return reply;
    }

    /** Anomaly detection: a result (as the anomaly script writes it) is listed with the host's name, counted, confirmed. */
    @Test
    void anomaliesAreListedNamedCountedAndConfirmed() throws InterruptedException {
        // Host data for type 21 appears only after the first collection, which the host names
        // checked below depend on.
        until("/pms/forecasting/performance_type?object_type=21&pred_mode=week&indicators=370",
            reply -> !reply.getJSONArray("data").isEmpty());
        // Rounds now down to a two-hour boundary: at 5h30m past the epoch, end is 4h and begin 2h,
        // one whole window.
        long end = System.currentTimeMillis() / (2 * HOUR) * (2 * HOUR);
        long begin = end - 2 * HOUR;
        JSONObject cause = new JSONObject(new HashMap<>(Map.of("startTime", begin + 60_000, "endTime", begin + 120_000,
                "description_en", "response time high", "description_zh", "zh")));
        // abPoints are in seconds: one minute after begin.
        JSONObject item = new JSONObject(new HashMap<>(Map.of("objId", "0", "indicator", 370, "threshold", 900,
                "abPoints", List.of(begin / 1000 + 60), "cause", List.of(cause))));
        // an entry without indicator is given the default one, its threshold and its causes' descriptions
        JSONObject bare = new JSONObject(new HashMap<>(Map.of("objId", "1", "cause", List.of(cause))));
        // The record spans the window; its key below is made from type 21 and the same begin and
        // end.
        JSONObject record = new JSONObject(new HashMap<>(Map.of("isAbnormal", 1, "list", List.of(item, bare),
                "startTime", begin, "endTime", end)));
        AppContext.getBean(IWriteData.class).writeData(AppContext.getBean(IBaseQuery.class).getConfigTable(),
                RocksDBDaoUtil.getAbnormalDetectKey(21, begin, end).getBytes(StandardCharsets.UTF_8),
                record.toJSONString().getBytes(StandardCharsets.UTF_8));

        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "session=" + TestArray.TOKEN);
        // English, so each cause's description is taken from description_en.
        headers.add(HttpHeaders.ACCEPT_LANGUAGE, "en");
        JSONObject listed = JSON.parseObject(rest.exchange("/pms/performance_anomaly_detection?objectType=21",
                HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
        JSONArray records = listed.getJSONArray("data");
        JSONArray anomalies = null;
        // Picks the record written above by its start; if none matches, anomalies stays null and
        // the next line fails.
        for (int i = 0; i < records.size(); i++) {
            if (records.getJSONObject(i).getLongValue("startTime") == begin) {
                anomalies = records.getJSONObject(i).getJSONArray("list");
            }
        }
        // The first listed entry carries the host's name, and neither abnormal points nor causes.
        JSONObject anomaly = anomalies.getJSONObject(0);
        assertEquals("Host001", anomaly.getString("objName"), listed.toJSONString());
        assertFalse(anomaly.containsKey("abPoints"));
        assertTrue(anomaly.getJSONArray("cause").isEmpty());
        anomaly = anomalies.getJSONObject(1);
        assertEquals(370, anomaly.getIntValue("indicator"));
        // The threshold given to the entry is the configured limit of 370 times 1000: a limit of 3
        // gives 3000.
        assertEquals(limit(get("/pms/performance_anomaly_config/21")) * 1000, anomaly.getDoubleValue("threshold"), 1e-6);
        assertEquals("response time high", anomaly.getJSONArray("cause").getJSONObject(0).getString("description"));

        // At least one, from the record written above.
        int count = get("/pms/performance_anomaly_count").getJSONObject("data").getIntValue("abnormalTotal");
        assertTrue(count >= 1);
        // Status 2 confirms the window's anomaly, and the count drops by one.
        JSONObject status = new JSONObject(new HashMap<>(Map.of("objType", "21", "startTime", begin, "endTime", end, "status", 2)));
        assertEquals(0, code(call(HttpMethod.PUT, "/pms/performance_anomaly_status", status)));
        assertEquals(count - 1, get("/pms/performance_anomaly_count").getJSONObject("data").getIntValue("abnormalTotal"));

        // A start after the end is a parameter error.
        status.put("startTime", end + 1);
        assertEquals(65540, code(call(HttpMethod.PUT, "/pms/performance_anomaly_status", status)));
        // a record that is not abnormal cannot be confirmed
        record.put("isAbnormal", 0);
        // The same record, not abnormal now, stored under the two hours before; confirming it
        // fails.
        status.put("startTime", begin - 2 * HOUR);
        status.put("endTime", begin);
        AppContext.getBean(IWriteData.class).writeData(AppContext.getBean(IBaseQuery.class).getConfigTable(),
                RocksDBDaoUtil.getAbnormalDetectKey(21, begin - 2 * HOUR, begin).getBytes(StandardCharsets.UTF_8),
                record.toJSONString().getBytes(StandardCharsets.UTF_8));
        assertEquals(65540, code(call(HttpMethod.PUT, "/pms/performance_anomaly_status", status)));
    }

    /** Anomaly detection: the detection items of hosts are changed, their defaults shown, the association switched. */
    @Test
    void anomalyConfigIsChangedAndItsDefaultShown() {
        // The shipped default, compared again after the change.
        double shipped = limit(get("/pms/performance_anomaly_config/21/default"));
        JSONObject item = new JSONObject(new HashMap<>(Map.of("resType", "21", "indicator", 370, "limitValue", 3.1234,
                "detection", true, "alarm", false)));
        // 3.1234 is stored with three decimals, 3.123.
        assertEquals(0, code(call(HttpMethod.PUT, "/pms/performance_anomaly_config", List.of(item))));
        assertEquals(3.123, limit(get("/pms/performance_anomaly_config/21")));
        assertEquals(shipped, limit(get("/pms/performance_anomaly_config/21/default")));
        // 30001 is rejected, and so is a type given as a word.
        item.put("limitValue", 30001);
        assertEquals(65540, code(call(HttpMethod.PUT, "/pms/performance_anomaly_config", List.of(item))));
        assertEquals(65540, code(get("/pms/performance_anomaly_config/host")));

        // The switch ends off, the state the other tests find.
        call(HttpMethod.PUT, "/pms/performance_anomaly_association", Map.of("status", true));
        assertTrue(get("/pms/performance_anomaly_association").getJSONObject("data").getBooleanValue("status"));
        call(HttpMethod.PUT, "/pms/performance_anomaly_association", Map.of("status", false));
        assertFalse(get("/pms/performance_anomaly_association").getJSONObject("data").getBooleanValue("status"));
    }

    /**
     * Fails with the whole reply when no item of indicator 370 is listed.
     */
    private static double limit(JSONObject reply) {
        JSONArray items = reply.getJSONArray("data");
        for (int i = 0; i < items.size(); i++) {
            if (items.getJSONObject(i).getIntValue("indicator") == 370) {
                return items.getJSONObject(i).getDoubleValue("limitValue");
            }
        }
        throw new AssertionError(reply.toJSONString());
    }

    /** Anomaly detection: the series around an anomaly, of a host the array reports, named. */
    @Test
    void anomalySeriesOfAHostIsNamed() throws InterruptedException {
        long now = System.currentTimeMillis();
        JSONObject request = new JSONObject(new HashMap<>(Map.of("begin_time", now - 2 * HOUR, "end_time", now,
                "objects", List.of(Map.of("object_type", "21", "ids", List.of("0"), "indicators", List.of(370))))));
        JSONObject series = null;
        // Asks every two seconds for up to a minute; the sleep sits in the update part, so
        // breaking out skips it.
        for (long deadline = now + 60_000; System.currentTimeMillis() < deadline; Thread.sleep(2_000)) {
            series = call(HttpMethod.POST, "/pms/performance_anomaly_data", request).getJSONArray("data").getJSONObject(0);
            if (!series.getJSONArray("timestamp").isEmpty()) {
                break;
            }
        }
        assertEquals("Host001", series.getString("name"), series.toJSONString());
        // Each timestamp pairs with one value.
        assertEquals(series.getJSONArray("timestamp").size(), series.getJSONArray("indicator_values").size());
        assertFalse(series.getJSONArray("timestamp").isEmpty(), series.toJSONString());
        // A begin after the end is a parameter error.
        request.put("begin_time", now + 1);
        assertEquals(65540, code(call(HttpMethod.POST, "/pms/performance_anomaly_data", request)));
    }

    /** Performance forecasts: the history they start from, averages over the week table, per controller, named. */
    @Test
    void performanceHistoryIsAveragedPerController() throws InterruptedException {
        long now = System.currentTimeMillis();
        // Last week's week table of controllers; the call below creates its column family with the
        // metrics the type supports.
        TableInfo week = RocksDBDaoUtil.initTableInfo("207", TableType.PERFORMANCE.getValue(),
                PartitionType.WEEK_TABLE.getValue(), TimeUtils.getLastWeekByTarget(now));
        IWriteData write = AppContext.getBean(IWriteData.class);
        ColumnFamilyHandle table = write.createColumnFamilyWithMetaData(week, MetricDaoHelper.getSupportMetrics("207"));
        List<Metric> metrics = AppContext.getBean(IBaseQuery.class).getSupportMetrics(week);
        // Two rows for 0A, one and two minutes ago: metric 22 holds 1000 and 2000, every other
        // metric 1, so the average of 22 is 1500.
        for (int i = 1; i <= 2; i++) {
            List<ArchiveResult> row = new ArrayList<>();
            for (Metric metric : metrics) {
                row.add(new ArchiveResult("22".equals(metric.getCode()) ? 1000 * i : 1));
            }
            write.writeData(table, RocksDBDaoUtil.formatDBKey("207", "0A", now - i * 60_000L).getBytes(StandardCharsets.UTF_8),
                    JSON.toJSONString(row).getBytes(StandardCharsets.UTF_8));
        }
        // Waits until both controllers are listed, 0A with the rows above.
        JSONObject reply = until("/pms/forecasting/performance_type?object_type=207&pred_mode=week&indicators=22",
            r -> r.getJSONArray("data").size() == 2);
        JSONArray controllers = reply.getJSONArray("data");
        assertEquals(2, controllers.size(), reply.toJSONString());
        // Picks 0A whatever the order.
        JSONObject a = controllers.getJSONObject(0).getString("id").equals("0A") ? controllers.getJSONObject(0)
                : controllers.getJSONObject(1);
        assertEquals("CTE0.A", a.getString("name"));
        assertEquals("1500", a.getString("avg_total_iops"), reply.toJSONString());
        // object_list limits the reply to the listed ids.
        reply = get("/pms/forecasting/performance_type?object_type=207&pred_mode=week&indicators=22&object_list=0A");
        assertEquals(1, reply.getJSONArray("data").size(), reply.toJSONString());
        assertEquals("0A", reply.getJSONArray("data").getJSONObject(0).getString("id"));

        // A type given as a word is rejected.
        assertEquals(65540, code(get("/pms/forecasting/performance_type?object_type=ctrl&pred_mode=week")));
        // its path holds "/performance_data": the error is told in the v1 form
        assertEquals(65540, get("/pms/forecasting/performance_data?object_type=ctrl&pred_mode=week&object_list=0")
                .getJSONObject("error").getIntValue("code"));
    }

    /** Capacity: what the daily collection reads from the array, as history and in the forecast overview. */
    @Test
    void collectedCapacityIsReadBackNamed() {
        // Runs the daily capacity collection at once instead of waiting for it.
        AppContext.getBean(CollectCapacityServiceEntry.class).collectData();
        long now = System.currentTimeMillis();
        // Two days of the system object, type 201, indicators 42 and 43.
        JSONObject request = new JSONObject(new HashMap<>(Map.of("start_time", now - 48 * HOUR, "end_time", now,
                "metric_info", Map.of("object_type", "201", "ids", List.of("0"), "indicators", List.of(42, 43)))));
        JSONObject reply = call(HttpMethod.POST, "/pms/capacity_data", request);
        // The first series is indicator 42.
        JSONObject total = reply.getJSONArray("data").getJSONObject(0);
        assertEquals(42, total.getIntValue("indicator"), reply.toJSONString());
        JSONArray values = total.getJSONArray("indicator_values");
        assertTrue(values.getDoubleValue(values.size() - 1) > 0, reply.toJSONString());

        JSONObject overview = get("/pms/forecasting/capacity_type?object_type=201").getJSONObject("data");
        JSONObject system = overview.getJSONArray("object_info").getJSONObject(0);
        assertEquals("standin-array", system.getString("name"), overview.toJSONString());
        // The overview's total capacity equals the last collected value of 42.
        assertEquals(values.getDoubleValue(values.size() - 1), system.getDoubleValue("total_capacity"), 1e-6);

        // A start after the end, and a type given as a word, are parameter errors.
        request.put("start_time", now + 1);
        assertEquals(65540, code(call(HttpMethod.POST, "/pms/capacity_data", request)));
        assertEquals(65540, code(get("/pms/forecasting/capacity_type?object_type=system")));
    }
}
