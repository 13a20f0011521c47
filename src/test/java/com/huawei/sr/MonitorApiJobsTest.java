/*
 * Exercises the REST endpoints the UI uses: performance queries, favourite charts, report tasks
 * and thresholds. Most requests go through call, which returns the reply as JSON; the report file
 * is fetched through rest directly, since its reply is bytes. Each test walks one group of
 * endpoints through create, read, change and delete where they exist, and checks at least one
 * refusal that assertRefused expects as a fixed code and message under result. Collected data
 * arrives late, so poll retries a probe once a second for up to 90 seconds until it gives a
 * non-null value. The chart, report-task and exception-threshold tests delete what they create.
 */
package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IQueryData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * The UI's REST jobs kept in MonitorAPIController: performance queries, favourite charts, report tasks and
 * thresholds, each with a refusal, and the parameter rules they rest on, each refused by a handler that applies it.
 */
class MonitorApiJobsTest extends ProgramTest {
    /** The UI's performance queries: series of chosen objects, top N objects and port usage. */
    @Test
    void uiQueriesReturnStoredSeriesInConvertedUnits() throws Exception {
        // Waits until the type 11 list includes LUN_000, meaning collection has stored it; the
        // ternary yields null instead of false so that poll keeps retrying.
        poll(() -> call(HttpMethod.GET, "/pms/resources/11", null).getJSONArray("data").stream()
            .anyMatch(r -> "LUN_000".equals(((JSONObject) r).getString("resName"))) ? true : null);
        // A non-numeric type such as LUN is refused.
        assertRefused(call(HttpMethod.GET, "/pms/resources/LUN", null).getJSONObject("result"));

        // The window starts 10 minutes back. query is a mutable HashMap because each poll
        // overwrites end_time, and that value is read again after polling.
        long begin = System.currentTimeMillis() - 600_000;
        Map<String, Object> query = new HashMap<>(Map.of("objects",
            List.of(Map.of("object_type", "11", "indicators", List.of(22, 2002), "ids", List.of("0")))));
        query.put("begin_time", begin);
        // Retries until both indicators are returned and the second series has at least two
        // timestamps, enough to compare with storage.
        poll(() -> {
            query.put("end_time", System.currentTimeMillis());
            JSONArray data = call(HttpMethod.POST, "/pms/performance_data", query).getJSONArray("data");
            return data.size() == 2 && data.getJSONObject(1).getJSONArray("timestamp").size() >= 2 ? data : null;
        });
        // Reads the indicator 2002 series of LUN 0 straight from the database over the exact range
        // of the last poll, using the end_time the poll left in the map.
        IQueryData db = AppContext.getBean(IQueryData.class);
        TimeRange range = new TimeRange(begin, (Long) query.get("end_time"));
        List<Point> stored = db.queryMultiDataByTimeRange(db.findTableInfoByTimeRange("11", range), "11", "0",
            List.of("2002"), range).get("2002");
        // average I/O size is stored in bytes and shown in KB; asked after the read, the reply holds each stored point
        JSONObject size = call(HttpMethod.POST, "/pms/performance_data", query).getJSONArray("data").getJSONObject(1);
        assertEquals("LUN_000", size.getString("name"));
        assertEquals(2002, size.getIntValue("indicator"));
        List<Long> times = size.getJSONArray("timestamp").toJavaList(Long.class);
        // Each stored point must appear at some reply timestamp with its value divided by 1024; a
        // stored 8192 must be shown as 8.0. The reply may hold extra points.
        for (Point point : stored) {
            int i = times.indexOf(point.getTime());
            assertTrue(i >= 0, "stored point missing from the reply");
            assertEquals(Double.parseDouble(point.getValue()) / 1024, size.getJSONArray("indicator_values").getDouble(i));
        }
        // A begin time after the end time is refused, with the code under error instead of under
        // result as assertRefused reads it.
        assertEquals(65540, call(HttpMethod.POST, "/pms/performance_data", Map.of("objects", List.of(),
            "begin_time", 2000, "end_time", 1000)).getJSONObject("error").getLongValue("code"));

        long now = System.currentTimeMillis();
        // Top 2 LUNs by indicator 22 over the window; the first must have a mean at least that of
        // the second.
        JSONArray top = call(HttpMethod.POST, "/pms/topn_performance_data", Map.of("object_type", "11",
            "indicators", List.of(22), "sort_indicator", 22, "sort_type", "top", "limit", 2, "begin_time", begin,
            "end_time", now)).getJSONArray("data");
        assertEquals(2, top.size());
        assertTrue(mean(top.getJSONObject(0)) >= mean(top.getJSONObject(1)));
        // An empty indicator list is refused.
        assertRefused(call(HttpMethod.POST, "/pms/topn_performance_data", Map.of("object_type", "11",
            "indicators", List.of(), "sort_indicator", 22, "limit", 2, "begin_time", begin, "end_time", now))
            .getJSONObject("result"));

        // Usage of two ports. A fresh end time is added on each poll; the reply must hold one
        // entry per id, each with a usage in (0, 100].
        String usage = "/pms/get_object_usage?type=212&ids=CTE0.A.IOM0.P0,CTE0.B.IOM0.P0&begin_time=" + begin
            + "&end_time=";
        JSONArray ports = poll(() -> {
            JSONArray data = call(HttpMethod.GET, usage + System.currentTimeMillis(), null).getJSONArray("data");
            return data.size() == 2 ? data : null;
        });
        for (int i = 0; i < 2; i++) {
            double percent = ports.getJSONObject(i).getDoubleValue("usage");
            assertTrue(percent > 0 && percent <= 100, ports.toJSONString());
        }
        // Asking usage for type 11 is refused.
        assertRefused(call(HttpMethod.GET, "/pms/get_object_usage?type=11&ids=0&begin_time=" + begin + "&end_time="
            + now, null).getJSONObject("result"));
    }

    /** The UI's favourite charts: created, read, changed and deleted, at most fifty. */
    @Test
    void chartsAreKeptUpToFiftyUnderUniqueNames() {
        // fastjson's JSONObject keeps the map it is given, and Map.of is immutable, so a HashMap
        // copy is needed for the put and remove calls below.
        JSONObject chart = new JSONObject(new HashMap<>(Map.of("name", "io-top", "time_segments", "lastHour", "object_type", "11",
            "object_type_id", "11", "sort_type", "top", "limit", 5, "sort_indicator", 22,
            "entities", List.of(Map.of("id", "0", "name", "LUN_000")))));
        String id = call(HttpMethod.POST, "/pms/performance_chart", chart).getJSONObject("data").getString("id");
        assertEquals("io-top", call(HttpMethod.GET, "/pms/performance_chart/" + id, null)
            .getJSONObject("data").getString("name"));
        chart.put("name", "io-top-3");
        chart.put("limit", 3);
        // Updates the chart by id, then reads it again to see both the name and the limit changed.
        call(HttpMethod.PUT, "/pms/performance_chart/" + id, chart);
        JSONObject read = call(HttpMethod.GET, "/pms/performance_chart/" + id, null).getJSONObject("data");
        assertEquals("io-top-3", read.getString("name"));
        assertEquals(3, read.getIntValue("limit"));
        // Posting again under the existing name io-top-3 is refused, and so is an empty name.
        assertRefused(call(HttpMethod.POST, "/pms/performance_chart", chart).getJSONObject("result"));
        chart.put("name", "");
        assertRefused(call(HttpMethod.POST, "/pms/performance_chart", chart).getJSONObject("result"));

        List<String> ids = new ArrayList<>(List.of(id));
        // Counts the charts already present, so the fill reaches 50 whatever else exists: with one
        // present, 49 are added. The fifty-first post is refused with its own code.
        for (int i = call(HttpMethod.GET, "/pms/performance_chart", null).getJSONArray("data").size(); i < 50; i++) {
            chart.put("name", "chart-" + i);
            ids.add(call(HttpMethod.POST, "/pms/performance_chart", chart).getJSONObject("data").getString("id"));
        }
        chart.put("name", "chart-51");
        JSONObject full = call(HttpMethod.POST, "/pms/performance_chart", chart);
        assertEquals(1073952265, code(full));
        // Every chart the test made is deleted; reading the first id then gives no data.
        for (String each : ids) {
            call(HttpMethod.DELETE, "/pms/performance_chart/" + each, null);
        }
        assertNull(call(HttpMethod.GET, "/pms/performance_chart/" + id, null).get("data"));
        // a top-N chart may leave out its entity list; stored so, it is listed, read and deleted
        chart.remove("entities");
        chart.put("name", "no-entities");
        String bare = call(HttpMethod.POST, "/pms/performance_chart", chart).getJSONObject("data").getString("id");
        // Listing still succeeds with the entity-less chart stored, and none of the deleted ids is
        // listed.
        JSONObject charts = call(HttpMethod.GET, "/pms/performance_chart", null);
        assertEquals(0, code(charts));
        assertFalse(charts.getJSONArray("data").stream().anyMatch(c -> ids.contains(((JSONObject) c).getString("id"))));
        assertEquals("no-entities", call(HttpMethod.GET, "/pms/performance_chart/" + bare, null)
            .getJSONObject("data").getString("name"));
        assertEquals(0, code(call(HttpMethod.DELETE, "/pms/performance_chart/" + bare, null)));
        assertNull(call(HttpMethod.GET, "/pms/performance_chart/" + bare, null).get("data"));
    }

    /** The UI's scheduled report tasks: kept, changed, run at once, their files fetched and their logs deleted. */
    @Test
    void reportTasksAreManagedAndTheirOutputsFetched() throws Exception {
        // A mutable copy, for the same reason as the chart. The first post gives code 0, the same
        // name again gives 12, and the unknown format doc is refused.
        JSONObject task = new JSONObject(new HashMap<>(Map.of("name", "daily-luns", "frequency", "day", "run_time",
            Map.of("hour", 3, "minute", 0), "time_segments", "lastHour", "format", "csv", "language", "en",
            "retention_number", 5, "content", List.of(Map.of("report_type", "performance", "object_type", "11",
                "sort_type", "top", "limit", 3, "sort_indicator", 22, "entities", List.of())))));
        assertEquals(0, code(call(HttpMethod.POST, "/pms/report_task", task)));
        assertEquals(12, code(call(HttpMethod.POST, "/pms/report_task", task)));
        task.put("name", "pdf-luns");
        task.put("format", "doc");
        assertRefused(call(HttpMethod.POST, "/pms/report_task", task).getJSONObject("result"));
        // find picks the task by name and throws if it is absent; its next run must lie in the
        // future.
        JSONObject stored = find(call(HttpMethod.GET, "/pms/report_task", null).getJSONArray("data"), "daily-luns");
        assertTrue(stored.getLongValue("next_run_time") > System.currentTimeMillis());
        // a stored task reads its unset compute mode back as "", and is taken again as it is read
        assertEquals("", stored.getJSONArray("content").getJSONObject(0).getString("compute_mode"));
        String id = stored.getString("id");
        // The stored reply is sent back with only its name changed, so the update must accept the
        // format it reads out, and the id must stay the same after the rename.
        stored.put("name", "hourly-luns");
        assertEquals(0, code(call(HttpMethod.PUT, "/pms/report_task", stored)));
        assertEquals(id, find(call(HttpMethod.GET, "/pms/report_task", null).getJSONArray("data"), "hourly-luns")
            .getString("id"));

        // Export runs the task at once. Its log appears only after the run, so the log list is
        // polled.
        assertEquals(0, code(call(HttpMethod.GET, "/pms/report_task/export?task_id=" + id, null)));
        JSONObject log = poll(() -> {
            JSONArray logs = call(HttpMethod.GET, "/pms/report_task/task_log?task_id=" + id, null).getJSONArray("data");
            return logs.isEmpty() ? null : logs.getJSONObject(0);
        });
        String logQuery = "task_id=" + id + "&log_id=" + log.getString("log_id");
        // The file is called through rest with the session cookie set by hand. Its body must begin
        // with the bytes P and K, the start of a ZIP archive, and the attachment name must contain
        // the log's file_name.
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "session=" + TestArray.TOKEN);
        ResponseEntity<byte[]> file = rest.exchange("/pms/report_task/file?" + logQuery, HttpMethod.GET,
            new HttpEntity<>(headers), byte[].class);
        assertTrue(file.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION).contains(log.getString("file_name")));
        assertEquals('P', file.getBody()[0]);
        assertEquals('K', file.getBody()[1]);
        // Deleting the same log twice: the first call gives 0 and the repeat gives a different
        // code; the task delete below behaves the same way, giving 10.
        assertEquals(0, code(call(HttpMethod.DELETE, "/pms/report_task/task_log?" + logQuery, null)));
        assertEquals(50333952, code(call(HttpMethod.DELETE, "/pms/report_task/task_log?" + logQuery, null)));

        assertEquals(0, code(call(HttpMethod.DELETE, "/pms/report_task/" + id, null)));
        assertEquals(10, code(call(HttpMethod.DELETE, "/pms/report_task/" + id, null)));
    }

    /** The UI's thresholds: set, reset to the defaults, and exception thresholds kept per object. */
    @Test
    void thresholdsAreSetResetAndKeptPerObject() {
        // Raises the first type 11 threshold's limit by 10 and its recovery by 5. A read must show
        // the new limit, while the default endpoint still shows the initial one.
        JSONObject limit = call(HttpMethod.GET, "/pms/threshold/11", null).getJSONArray("data").getJSONObject(0);
        double initial = limit.getDoubleValue("limitValue");
        limit.put("limitValue", initial + 10);
        limit.put("recoverValue", initial + 5);
        assertEquals(0, code(call(HttpMethod.PUT, "/pms/threshold", List.of(limit))));
        assertEquals(initial + 10, call(HttpMethod.GET, "/pms/threshold/11", null).getJSONArray("data")
            .getJSONObject(0).getDoubleValue("limitValue"));
        assertEquals(initial, call(HttpMethod.GET, "/pms/threshold/11/default", null).getJSONArray("data")
            .getJSONObject(0).getDoubleValue("limitValue"));
        // matchTime 101 is refused, and so is a non-numeric type on read.
        limit.put("matchTime", 101);
        assertRefused(call(HttpMethod.PUT, "/pms/threshold", List.of(limit)).getJSONObject("result"));
        assertRefused(call(HttpMethod.GET, "/pms/threshold/LUN", null).getJSONObject("result"));

        // Mutable so that resId and resName can be replaced below. Posting the same item twice
        // gives 0 and then 12.
        Map<String, Object> item = new HashMap<>(Map.of("resType", "11", "resId", "0", "resName", "LUN_000",
            "indicator", 370, "limitType", "GT", "limitValue", 40.0, "recoverValue", 35.0, "enable", true,
            "matchTime", 3, "level", "MAJOR"));
        assertEquals(0, code(call(HttpMethod.POST, "/pms/exceptionThreshold", List.of(item))));
        assertEquals(12, code(call(HttpMethod.POST, "/pms/exceptionThreshold", List.of(item))));
        // Items are kept in groups that list their resource ids, and the exist endpoint lists the
        // type 11 ids that have an exception threshold.
        JSONObject group = call(HttpMethod.GET, "/pms/exceptionThreshold", null).getJSONArray("data").getJSONObject(0);
        assertEquals(List.of("0"), group.getJSONArray("resIds").toJavaList(String.class));
        assertEquals(List.of("0"), call(HttpMethod.GET, "/pms/exceptionThreshold/exist/11", null)
            .getJSONArray("data").toJavaList(String.class));
        String groupId = group.getString("groupId");
        // Replacing the group's item moves it from LUN 0 to LUN 1, so the exist list changes from
        // ["0"] to ["1"].
        item.putAll(Map.of("resId", "1", "resName", "LUN_001"));
        assertEquals(0, code(call(HttpMethod.PUT, "/pms/exceptionThreshold/" + groupId, List.of(item))));
        assertEquals(List.of("1"), call(HttpMethod.GET, "/pms/exceptionThreshold/exist/11", null)
            .getJSONArray("data").toJavaList(String.class));
        // A group id containing a space is refused.
        assertRefused(call(HttpMethod.PUT, "/pms/exceptionThreshold/a b", List.of(item)).getJSONObject("result"));
        assertEquals(0, code(call(HttpMethod.DELETE, "/pms/exceptionThreshold/" + groupId, null)));
        assertTrue(call(HttpMethod.GET, "/pms/exceptionThreshold", null).getJSONArray("data").isEmpty());
    }

    /** The parameter rules the UI's jobs rest on, each refused by a handler that applies it. */
    @Test
    void parameterRulesOfTheHandlers() {
        // Each request below is valid except for one rule, and each must get the parameter error.
        long now = System.currentTimeMillis();
        // port usage checks each listed id, an empty one too
        assertRefused(call(HttpMethod.GET, "/pms/get_object_usage?type=212&ids=CTE0.A.IOM0.P0,,CTE0.B.IOM0.P0"
            + "&begin_time=" + (now - 600_000) + "&end_time=" + now, null).getJSONObject("result"));
        // a top-N chart shows at most the 16 objects of the TopN cache
        assertRefused(call(HttpMethod.POST, "/pms/performance_chart", Map.of("name", "io-top-17", "time_segments",
            "lastHour", "object_type", "11", "sort_type", "top", "limit", 17, "sort_indicator", 22, "entities",
            List.of())).getJSONObject("result"));
        // a threshold's limit and recovery values are not negative
        assertRefused(call(HttpMethod.PUT, "/pms/threshold", List.of(Map.of("resType", "11", "indicator", 370,
            "limitType", "GT", "limitValue", 10.0, "recoverValue", -1.0))).getJSONObject("result"));

        // a report task's language, number of kept files and compute mode
        Map<String, Object> content = new HashMap<>(Map.of("report_type", "performance", "object_type", "11",
            "sort_type", "top", "limit", 3, "sort_indicator", 22, "entities", List.of()));
        // Refused three times, each time with exactly one rule broken: language fr, then
        // retention_number 101, then compute_mode sum once the first two are put right. The task
        // holds the same content map, so the put on content is seen in the next request.
        JSONObject task = new JSONObject(new HashMap<>(Map.of("name", "rule-luns", "frequency", "day", "run_time",
            Map.of("hour", 3, "minute", 0), "time_segments", "lastHour", "format", "csv", "language", "fr",
            "retention_number", 5, "content", List.of(content))));
        assertRefused(call(HttpMethod.POST, "/pms/report_task", task).getJSONObject("result"));
        task.put("language", "en");
        task.put("retention_number", 101);
        assertRefused(call(HttpMethod.POST, "/pms/report_task", task).getJSONObject("result"));
        task.put("retention_number", 5);
        content.put("compute_mode", "sum");
        assertRefused(call(HttpMethod.POST, "/pms/report_task", task).getJSONObject("result"));
    }

    /** The JSON error of ErrorControllerAdvicer for a parameter mistake. */
    private static void assertRefused(JSONObject result) {
        // Compares the code as a long and prints the whole result when it differs.
        assertEquals(65540, result.getLongValue("code"), result.toJSONString());
        assertEquals("The request parameters are incorrect.", result.getString("description"));
    }

    /**
     * Gives the first task with the given name and throws if there is none.
     */
    private static JSONObject find(JSONArray tasks, String name) {
        return tasks.stream().map(JSONObject.class::cast).filter(t -> name.equals(t.getString("name"))).findFirst()
            .orElseThrow();
    }

    /**
     * Indicator values arrive as strings and are parsed one by one; an empty series gives 0.
     */
    private static double mean(JSONObject series) {
        return series.getJSONArray("indicator_values").stream().mapToDouble(v -> Double.parseDouble((String) v))
            .average().orElse(0);
    }

    /** Data arrives from the stand-in through the collect module: polls with a deadline. */
    private static <T> T poll(Supplier<T> probe) throws InterruptedException {
        // The probe runs once before any wait. After each null the deadline is checked, then the
        // loop sleeps one second, so the total can pass 90 seconds by up to one sleep and one
        // probe.
        long deadline = System.currentTimeMillis() + 90_000;
        for (T value = probe.get(); ; value = probe.get()) {
            if (value != null) {
                return value;
            }
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(1000);
        }
    }
}
