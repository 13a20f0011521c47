package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.export.beans.ReportContent;
import com.huawei.sr.utils.ParamUtils;
import com.huawei.sr.utils.TimeUtils;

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
 * The UI's REST jobs kept in MonitorAPIController: performance queries (J21), charts (J22), report tasks
 * (J26) and thresholds (J27), each with a refusal, and the parameter rules they rest on.
 */
class MonitorApiJobsTest extends ProgramTest {
    @Test
    void uiQueriesReturnStoredSeriesInConvertedUnits() throws Exception {
        poll(() -> call(HttpMethod.GET, "/pms/resources/11", null).getJSONArray("data").stream()
            .anyMatch(r -> "LUN_000".equals(((JSONObject) r).getString("resName"))) ? true : null);
        assertRefused(call(HttpMethod.GET, "/pms/resources/LUN", null).getJSONObject("result"));

        long begin = System.currentTimeMillis() - 600_000;
        Map<String, Object> query = new HashMap<>(Map.of("objects",
            List.of(Map.of("object_type", "11", "indicators", List.of(22, 2002), "ids", List.of("0")))));
        query.put("begin_time", begin);
        JSONArray series = poll(() -> {
            query.put("end_time", System.currentTimeMillis());
            JSONArray data = call(HttpMethod.POST, "/pms/performance_data", query).getJSONArray("data");
            return data.size() == 2 && data.getJSONObject(1).getJSONArray("timestamp").size() >= 2 ? data : null;
        });
        // average I/O size is stored in bytes and shown in KB
        JSONObject size = series.getJSONObject(1);
        assertEquals("LUN_000", size.getString("name"));
        assertEquals(2002, size.getIntValue("indicator"));
        IQueryData db = AppContext.getBean(IQueryData.class);
        TimeRange range = new TimeRange(begin, (Long) query.get("end_time"));
        List<Point> stored = db.queryMultiDataByTimeRange(db.findTableInfoByTimeRange("11", range), "11", "0",
            List.of("2002"), range).get("2002");
        List<Long> times = size.getJSONArray("timestamp").toJavaList(Long.class);
        for (Point point : stored) {
            int i = times.indexOf(point.getTime());
            assertTrue(i >= 0, "stored point missing from the reply");
            assertEquals(Double.parseDouble(point.getValue()) / 1024, size.getJSONArray("indicator_values").getDouble(i));
        }
        assertEquals(65540, call(HttpMethod.POST, "/pms/performance_data", Map.of("objects", List.of(),
            "begin_time", 2000, "end_time", 1000)).getJSONObject("error").getLongValue("code"));

        long now = System.currentTimeMillis();
        JSONArray top = call(HttpMethod.POST, "/pms/topn_performance_data", Map.of("object_type", "11",
            "indicators", List.of(22), "sort_indicator", 22, "sort_type", "top", "limit", 2, "begin_time", begin,
            "end_time", now)).getJSONArray("data");
        assertEquals(2, top.size());
        assertTrue(mean(top.getJSONObject(0)) >= mean(top.getJSONObject(1)));
        assertRefused(call(HttpMethod.POST, "/pms/topn_performance_data", Map.of("object_type", "11",
            "indicators", List.of(), "sort_indicator", 22, "limit", 2, "begin_time", begin, "end_time", now))
            .getJSONObject("result"));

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
        assertRefused(call(HttpMethod.GET, "/pms/get_object_usage?type=11&ids=0&begin_time=" + begin + "&end_time="
            + now, null).getJSONObject("result"));
    }

    @Test
    void chartsAreKeptUpToFiftyUnderUniqueNames() {
        JSONObject chart = new JSONObject(new HashMap<>(Map.of("name", "io-top", "time_segments", "lastHour", "object_type", "11",
            "sort_type", "top", "limit", 5, "sort_indicator", 22)));
        String id = call(HttpMethod.POST, "/pms/performance_chart", chart).getJSONObject("data").getString("id");
        assertEquals("io-top", call(HttpMethod.GET, "/pms/performance_chart/" + id, null)
            .getJSONObject("data").getString("name"));
        chart.put("name", "io-top-3");
        chart.put("limit", 3);
        call(HttpMethod.PUT, "/pms/performance_chart/" + id, chart);
        JSONObject read = call(HttpMethod.GET, "/pms/performance_chart/" + id, null).getJSONObject("data");
        assertEquals("io-top-3", read.getString("name"));
        assertEquals(3, read.getIntValue("limit"));
        assertRefused(call(HttpMethod.POST, "/pms/performance_chart", chart).getJSONObject("result"));
        chart.put("name", "");
        assertRefused(call(HttpMethod.POST, "/pms/performance_chart", chart).getJSONObject("result"));

        List<String> ids = new ArrayList<>(List.of(id));
        for (int i = call(HttpMethod.GET, "/pms/performance_chart", null).getJSONArray("data").size(); i < 50; i++) {
            chart.put("name", "chart-" + i);
            ids.add(call(HttpMethod.POST, "/pms/performance_chart", chart).getJSONObject("data").getString("id"));
        }
        chart.put("name", "chart-51");
        JSONObject full = call(HttpMethod.POST, "/pms/performance_chart", chart);
        assertEquals(1073952265, full.getJSONObject("result").getLongValue("code"));
        for (String each : ids) {
            call(HttpMethod.DELETE, "/pms/performance_chart/" + each, null);
        }
        assertNull(call(HttpMethod.GET, "/pms/performance_chart/" + id, null).get("data"));
        assertFalse(call(HttpMethod.GET, "/pms/performance_chart", null).getJSONArray("data").stream()
            .anyMatch(c -> ids.contains(((JSONObject) c).getString("id"))));
    }

    @Test
    void reportTasksAreManagedAndTheirOutputsFetched() throws Exception {
        JSONObject task = new JSONObject(new HashMap<>(Map.of("name", "daily-luns", "frequency", "day", "run_time",
            Map.of("hour", 3, "minute", 0), "time_segments", "lastHour", "format", "csv", "language", "en",
            "retention_number", 5, "content", List.of(Map.of("report_type", "performance", "object_type", "11",
                "sort_type", "top", "limit", 3, "sort_indicator", 22, "entities", List.of())))));
        assertEquals(0, code(call(HttpMethod.POST, "/pms/report_task", task)));
        assertEquals(12, code(call(HttpMethod.POST, "/pms/report_task", task)));
        task.put("name", "pdf-luns");
        task.put("format", "doc");
        assertRefused(call(HttpMethod.POST, "/pms/report_task", task).getJSONObject("result"));
        JSONObject stored = find(call(HttpMethod.GET, "/pms/report_task", null).getJSONArray("data"), "daily-luns");
        assertTrue(stored.getLongValue("next_run_time") > System.currentTimeMillis());
        String id = stored.getString("id");
        stored.put("name", "hourly-luns");
        assertEquals(0, code(call(HttpMethod.PUT, "/pms/report_task", stored)));
        assertEquals(id, find(call(HttpMethod.GET, "/pms/report_task", null).getJSONArray("data"), "hourly-luns")
            .getString("id"));

        assertEquals(0, code(call(HttpMethod.GET, "/pms/report_task/export?task_id=" + id, null)));
        JSONObject log = poll(() -> {
            JSONArray logs = call(HttpMethod.GET, "/pms/report_task/task_log?task_id=" + id, null).getJSONArray("data");
            return logs.isEmpty() ? null : logs.getJSONObject(0);
        });
        String logQuery = "task_id=" + id + "&log_id=" + log.getString("log_id");
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "session=" + TestArray.TOKEN);
        ResponseEntity<byte[]> file = rest.exchange("/pms/report_task/file?" + logQuery, HttpMethod.GET,
            new HttpEntity<>(headers), byte[].class);
        assertTrue(file.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION).contains(log.getString("file_name")));
        assertEquals('P', file.getBody()[0]);
        assertEquals('K', file.getBody()[1]);
        assertEquals(0, code(call(HttpMethod.DELETE, "/pms/report_task/task_log?" + logQuery, null)));
        assertEquals(50333952, code(call(HttpMethod.DELETE, "/pms/report_task/task_log?" + logQuery, null)));

        assertEquals(0, code(call(HttpMethod.DELETE, "/pms/report_task/" + id, null)));
        assertEquals(10, code(call(HttpMethod.DELETE, "/pms/report_task/" + id, null)));
    }

    @Test
    void thresholdsAreSetResetAndKeptPerObject() {
        JSONObject limit = call(HttpMethod.GET, "/pms/threshold/11", null).getJSONArray("data").getJSONObject(0);
        double initial = limit.getDoubleValue("limitValue");
        limit.put("limitValue", initial + 10);
        limit.put("recoverValue", initial + 5);
        assertEquals(0, code(call(HttpMethod.PUT, "/pms/threshold", List.of(limit))));
        assertEquals(initial + 10, call(HttpMethod.GET, "/pms/threshold/11", null).getJSONArray("data")
            .getJSONObject(0).getDoubleValue("limitValue"));
        assertEquals(initial, call(HttpMethod.GET, "/pms/threshold/11/default", null).getJSONArray("data")
            .getJSONObject(0).getDoubleValue("limitValue"));
        limit.put("matchTime", 101);
        assertRefused(call(HttpMethod.PUT, "/pms/threshold", List.of(limit)).getJSONObject("result"));
        assertRefused(call(HttpMethod.GET, "/pms/threshold/LUN", null).getJSONObject("result"));

        Map<String, Object> item = new HashMap<>(Map.of("resType", "11", "resId", "0", "resName", "LUN_000",
            "indicator", 370, "limitType", "GT", "limitValue", 40.0, "recoverValue", 35.0, "enable", true,
            "matchTime", 3, "level", "MAJOR"));
        assertEquals(0, code(call(HttpMethod.POST, "/pms/exceptionThreshold", List.of(item))));
        assertEquals(12, code(call(HttpMethod.POST, "/pms/exceptionThreshold", List.of(item))));
        JSONObject group = call(HttpMethod.GET, "/pms/exceptionThreshold", null).getJSONArray("data").getJSONObject(0);
        assertEquals(List.of("0"), group.getJSONArray("resIds").toJavaList(String.class));
        assertEquals(List.of("0"), call(HttpMethod.GET, "/pms/exceptionThreshold/exist/11", null)
            .getJSONArray("data").toJavaList(String.class));
        String groupId = group.getString("groupId");
        item.putAll(Map.of("resId", "1", "resName", "LUN_001"));
        assertEquals(0, code(call(HttpMethod.PUT, "/pms/exceptionThreshold/" + groupId, List.of(item))));
        assertEquals(List.of("1"), call(HttpMethod.GET, "/pms/exceptionThreshold/exist/11", null)
            .getJSONArray("data").toJavaList(String.class));
        assertRefused(call(HttpMethod.PUT, "/pms/exceptionThreshold/a b", List.of(item)).getJSONObject("result"));
        assertEquals(0, code(call(HttpMethod.DELETE, "/pms/exceptionThreshold/" + groupId, null)));
        assertTrue(call(HttpMethod.GET, "/pms/exceptionThreshold", null).getJSONArray("data").isEmpty());
    }

    @Test
    void parameterRulesOfTheHandlers() throws Exception {
        assertParamError(() -> ParamUtils.checkObjectType("LUN"));
        assertParamError(() -> ParamUtils.checkObjectType("1234567890"));
        ParamUtils.checkObjectType("11");
        assertParamError(() -> ParamUtils.checkId("a/b"));
        assertParamError(() -> ParamUtils.checkIds(""));
        assertParamError(() -> ParamUtils.checkIds("0,,1"));
        ParamUtils.checkIds("CTE0.A.IOM0.P0,0");
        assertParamError(() -> ParamUtils.checkIndicators(new Integer[] {22, -1}));

        assertFalse(ParamUtils.checkTimeRange(0, 10));
        assertFalse(ParamUtils.checkTimeRange(20, 10));
        assertTrue(ParamUtils.checkTimeRange(10, 10));
        long end = System.currentTimeMillis();
        assertEquals(end - 3 * TimeUtils.YEAR_LENGTH, ParamUtils.checkBeginTime(1, end));
        assertEquals(end - 5, ParamUtils.checkBeginTime(end - 5, end));

        assertTrue(ParamUtils.checkName("a".repeat(64)));
        assertFalse(ParamUtils.checkName("a".repeat(65)));
        assertFalse(ParamUtils.checkName(".hidden"));
        assertFalse(ParamUtils.checkName(""));
        assertFalse(ParamUtils.checkLimit(0));
        assertTrue(ParamUtils.checkLimit(16));
        assertFalse(ParamUtils.checkLimit(17));
        assertFalse(ParamUtils.checkStoreDuration(null));
        assertFalse(ParamUtils.checkStoreDuration(0));
        assertTrue(ParamUtils.checkStoreDuration(3));
        assertFalse(ParamUtils.checkStoreDuration(4));
        assertTrue(ParamUtils.checkMatchTime(100));
        assertFalse(ParamUtils.checkMatchTime(-1));
        assertFalse(ParamUtils.checkIndicator(370, -1.0, 1.0));
        assertFalse(ParamUtils.checkIndicator(370, 1.0, null));

        assertTrue(ParamUtils.checkExportFormat("PDF"));
        assertFalse(ParamUtils.checkExportFormat("doc"));
        assertFalse(ParamUtils.checkLanguageFormat("fr"));
        assertFalse(ParamUtils.checkMaxRetainedNum(0));
        assertFalse(ParamUtils.checkMaxRetainedNum(101));
        ReportContent content = new ReportContent();
        content.setReportType("performance");
        content.setObjectType("11");
        content.setLimit(3);
        assertTrue(ParamUtils.checkContentParam(List.of(content)));
        content.setComputeMode("");
        assertTrue(ParamUtils.checkContentParam(List.of(content)), "a stored task reads an unset mode back as \"\"");
        content.setComputeMode("sum");
        assertFalse(ParamUtils.checkContentParam(List.of(content)));
    }

    private static void assertParamError(ThrowingRunnable check) {
        try {
            check.run();
        } catch (ParamErrorException e) {
            return;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no ParamErrorException");
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** The JSON error of ErrorControllerAdvicer for a parameter mistake. */
    private static void assertRefused(JSONObject result) {
        assertEquals(65540, result.getLongValue("code"), result.toJSONString());
        assertEquals("The request parameters are incorrect.", result.getString("description"));
    }

    private static long code(JSONObject reply) {
        return reply.getJSONObject("result").getLongValue("code");
    }

    private static JSONObject find(JSONArray tasks, String name) {
        return tasks.stream().map(JSONObject.class::cast).filter(t -> name.equals(t.getString("name"))).findFirst()
            .orElseThrow();
    }

    private static double mean(JSONObject series) {
        return series.getJSONArray("indicator_values").stream().mapToDouble(v -> Double.parseDouble((String) v))
            .average().orElse(0);
    }

    /** Data arrives from the stand-in through the collect module: polls with a deadline. */
    private static <T> T poll(Supplier<T> probe) throws InterruptedException {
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
