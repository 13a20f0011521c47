/*
 * Drives the running program over its REST API and checks the effects that land outside the reply:
 * alarm and operation-log records kept by ThriftServers, stored report-task rows, run logs, and
 * the zip a run writes. ThriftServers.received() keeps every record since start, so each alarm
 * test notes its size first and looks only at records added after that index. task() builds a
 * report-task body, stored() finds a stored task by name through the listing, and download()
 * unpacks a run's zip into entry name and bytes. await is used wherever the effect appears only
 * some time after the call that causes it.
 */
package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arraystandin.ThriftServers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.export.beans.ReportTask;
import com.huawei.sr.module.export.exportdata.exporter.CombinedTaskMainThread;
import com.huawei.sr.module.export.service.IReportTaskService;
import com.huawei.sr.module.export.service.impl.ReportTaskServiceImpl;
import com.huawei.sr.module.warning.utils.ThresholdAlarmUtils;
import com.huawei.sr.utils.AlarmConstants;
import com.huawei.souththrift.alarm.Alarm;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;

/**
 * Threshold alarms, report tasks and operation logs, in profile remote with tempTest=no (the normal start on
 * the array stand-in, with the test endpoints of DemoController on). The stand-in's alarm service keeps what
 * it receives.
 */
@ActiveProfiles(value = "remote", inheritProfiles = false)
@TestPropertySource(properties = "tempTest=no")
class AlarmReportJobsTest extends ProgramTest {
    /** Threshold alarms: a value past the threshold raises the alarm, kept in the database; back under recovery it resumes. */
    @Test
    void thresholdAlarmsAndResumes() throws Exception {
        // Records before this index belong to earlier work, and types(before) skips them.
        int before = ThriftServers.received().size();
        // A mutable copy, so matchTime can be changed below and the same map sent again: raise
        // past 2, recover under 1, five matching samples needed.
        Map<String, Object> threshold = new HashMap<>(Map.of("resType", "207", "resId", "All", "indicator", 370,
                "limitType", "GT", "limitValue", 2, "recoverValue", 1, "enable", true, "matchTime", 5, "level",
                "MAJOR"));
        // The endpoint takes a list of thresholds; code 0 in the reply is success.
        JSONObject reply = call(HttpMethod.PUT, "/pms/threshold", List.of(threshold));
        assertEquals(0, code(reply), reply.toJSONString());
        // Saving a threshold is logged as an operation with a token, which shows the save went
        // through before samples are sent.
        await(20, () -> types(before).contains(AlarmConstants.ALM_ALARM_TYPE_OPERTAION_WITH_TOKEN));
        // samples of a controller the collection does not report: none of its samples falls between these
        String sample = "/testWarningData?resType=207&resId=0C&resName=CTE0.C&indicator=370&value=";
        // One sample past the line; with a window of five it cannot raise the alarm, which the
        // next assert checks.
        call(HttpMethod.GET, sample + 5000, null);
        assertTrue(ThresholdAlarmUtils.queryAllSentAlarm().isEmpty(), "one sample of five is no alarm");
        threshold.put("matchTime", 2); // the type-wide change resizes the window 0C already has
        assertEquals(0, code(call(HttpMethod.PUT, "/pms/threshold", List.of(threshold))));
        // A second sample past the line fills the window of two, so a fault record is sent and one
        // alarm is kept as sent.
        call(HttpMethod.GET, sample + 6000, null);
        await(20, () -> types(before).contains(AlarmConstants.ALM_ALARM_TYPE_FAULT));
        assertEquals(1, ThresholdAlarmUtils.queryAllSentAlarm().size());
        // Neither this sample nor the next clears the alarm: the kept count stays one.
        call(HttpMethod.GET, sample + 1500, null);
        call(HttpMethod.GET, sample + 500, null);
        assertTrue(ThresholdAlarmUtils.queryAllSentAlarm().size() == 1, "between the lines nothing changes");
        // After this sample a resume record is sent and the kept alarm is removed.
        call(HttpMethod.GET, sample + 400, null);
        await(20, () -> types(before).contains(AlarmConstants.ALM_ALARM_TYPE_RESUME));
        assertTrue(ThresholdAlarmUtils.queryAllSentAlarm().isEmpty());
    }

    /**
     * Report tasks: a task exported at once writes its zipped CSV, each metric under its name, and run log,
     * which download.
     */
    @Test
    void reportTaskRunsAndDownloads() throws Exception {
        int before = ThriftServers.received().size();
        // A run time an hour ago means today's daily run has passed, so the next run time stored
        // for the task lies in the future, as asserted below.
        JSONObject daily = task("daily", "csv", LocalTime.now().minusHours(1));
        daily.put("time_segments", "one_hour");
        // The first content item becomes a LUN report: type 11, one entity, indicators 22 and
        // 2002, sorted by 22 with a limit of one.
        daily.getJSONArray("content").getJSONObject(0).putAll(Map.of("object_type", "11", "object_type_enum", "11",
                "sort_indicator", 22, "limit", 1, "entities", List.of(Map.of("id", "0", "name", "LUN_000")),
                "indicators", Map.of("basic", List.of(22, 2002))));
        JSONObject series = JSON.parseObject("{\"objects\":[{\"object_type\":\"11\",\"indicators\":[2002],\"ids\":[\"0\"]}]}");
        // Waits until the program holds collected points of indicator 2002 for LUN 0 in the last
        // hour, so the export has data; the window is recomputed on each try.
        await(90, () -> {
            series.put("begin_time", System.currentTimeMillis() - 3_600_000L);
            series.put("end_time", System.currentTimeMillis());
            JSONArray data = call(HttpMethod.POST, "/pms/performance_data", series).getJSONArray("data");
            return !data.isEmpty() && !data.getJSONObject(0).getJSONArray("timestamp").isEmpty();
        });
        JSONObject created = call(HttpMethod.POST, "/pms/report_task", daily);
        assertEquals(0, code(created), created.toJSONString());
        JSONObject stored = stored("daily");
        String id = stored.getString("id");
        assertTrue(stored.getLongValue("next_run_time") > System.currentTimeMillis(), stored.toJSONString());
        // Exports at once, whatever the schedule.
        call(HttpMethod.GET, "/pms/report_task/export?task_id=" + id, null);
        List<JSONArray> logs = new ArrayList<>();
        await(20, () -> {
            // The newest reply goes to index 0; the list lets the lambda hand its result out, as
            // it cannot assign a local.
            logs.add(0, call(HttpMethod.GET, "/pms/report_task/task_log?task_id=" + id, null).getJSONArray("data"));
            return !logs.get(0).isEmpty();
        });
        // The first log entry's log_id names the run whose file is fetched.
        Map<String, byte[]> files = download(id, logs.get(0).getJSONObject(0).getString("log_id"));
        // The first entry ending in .csv, decoded as GBK; orElseThrow fails the test when the zip
        // has none.
        String csv = files.entrySet().stream().filter(file -> file.getKey().endsWith(".csv")).findFirst()
                .map(file -> new String(file.getValue(), Charset.forName("GBK"))).orElseThrow();
        // The header shows the metric's display name, and no unresolved message key is left in the
        // file.
        assertTrue(csv.contains("LUN,LUN_000,Average I/O Size(KB),"), csv);
        assertFalse(csv.contains("ism.report.metric.name"), csv);
        // Creating and exporting the task is also logged as an operation.
        assertTrue(types(before).contains(AlarmConstants.ALM_ALARM_TYPE_OPERTAION_WITH_TOKEN));
    }

    /**
     * Report tasks: the module's runner runs a task only when due: a PDF with a JFreeChart image per indicator, zipped, its
     * run log and the next run time.
     */
    @Test
    void dueReportTaskRunsAsPdf() throws Exception {
        JSONObject created = call(HttpMethod.POST, "/pms/report_task", task("charts", "pdf", LocalTime.now()));
        assertEquals(0, code(created), created.toJSONString());
        // The service is taken from the context so the task's next run time can be set directly.
        IReportTaskService service = AppContext.getBean(ReportTaskServiceImpl.class);
        ReportTask task = service.queryById(stored("charts").getString("id"));
        // A minute ahead and stored through updateRunLog, so one pass of the runner must skip the
        // task.
        task.setNextRunTime(System.currentTimeMillis() + 60_000L);
        service.updateRunLog(task, null, null);
        AppContext.getBean(CombinedTaskMainThread.class).run();
        assertEquals(0, stored("charts").getIntValue("export_count"), "not due yet");
        // One second in the past makes the task due; the next pass runs it once and moves its next
        // run time forward.
        task.setNextRunTime(System.currentTimeMillis() - 1000L);
        service.updateRunLog(task, null, null);
        AppContext.getBean(CombinedTaskMainThread.class).run();
        JSONObject ran = stored("charts");
        assertEquals(1, ran.getIntValue("export_count"), ran.toJSONString());
        assertTrue(ran.getLongValue("next_run_time") > System.currentTimeMillis(), ran.toJSONString());
        JSONArray logs = call(HttpMethod.GET, "/pms/report_task/task_log?task_id=" + task.getId(), null)
                .getJSONArray("data");
        Map<String, byte[]> files = download(task.getId(), logs.getJSONObject(0).getString("log_id"));
        // The zip of a PDF task holds just the PDF.
        assertEquals(1, files.size(), files.keySet().toString());
        byte[] pdf = files.values().iterator().next();
        // Page 1 must carry the names of both indicators the task asks for.
        String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
        assertTrue(text.contains("Total IOPS") && text.contains("Average I/O Response Time"), text);
        // each chart image with its alpha mask
        assertEquals(4, new String(pdf, StandardCharsets.ISO_8859_1).split("/Subtype/Image", -1).length - 1);
    }

    /** Reported faults: a task without content or, with a bad field, without run time is a parameter error. */
    @Test
    void reportTaskParameterErrors() {
        // Without content the reply's result.code is 65540, the parameter error.
        JSONObject noContent = task("empty", "csv", LocalTime.now());
        noContent.remove("content");
        assertEquals(65540, call(HttpMethod.POST, "/pms/report_task", noContent).getJSONObject("result")
                .getIntValue("code"));
        // Format doc and no run_time: also a parameter error.
        JSONObject badFormat = task("bad", "doc", LocalTime.now());
        badFormat.remove("run_time");
        assertEquals(65540, call(HttpMethod.POST, "/pms/report_task", badFormat).getJSONObject("result")
                .getIntValue("code"));
        // Failed creations leave the listing working.
        assertEquals(0, code(call(HttpMethod.GET, "/pms/report_task", null)));
    }

    /**
     * A daily task on controllers 0A and 0B with indicators 22 and 370, run at the hour and minute
     * of at. Name and format are pasted into the JSON text unescaped, so they must hold no quote.
     */
    private static JSONObject task(String name, String format, LocalTime at) {
        return JSON.parseObject("{\"name\":\"" + name + "\",\"frequency\":\"day\",\"run_time\":{\"hour\":"
                + at.getHour() + ",\"minute\":" + at.getMinute() + "},\"time_segments\":\"one_day\",\"format\":\""
                + format + "\",\"language\":\"en\",\"retention_number\":5,\"content\":[{\"report_type\":"
                + "\"performance\",\"compute_mode\":\"avg\",\"object_type\":\"207\",\"object_type_enum\":\"207\","
                + "\"sort_entities\":\"customer\",\"entities\":[{\"id\":\"0A\",\"name\":\"CTE0.A\"},{\"id\":\"0B\","
                + "\"name\":\"CTE0.B\"}],\"indicators\":{\"basic\":[22,370]}}]}");
    }

    /**
     * The first listed task with that name; orElseThrow fails the test when none is stored.
     */
    private JSONObject stored(String name) {
        JSONArray tasks = call(HttpMethod.GET, "/pms/report_task", null).getJSONArray("data");
        return tasks.stream().map(JSONObject.class::cast).filter(t -> name.equals(t.getString("name"))).findFirst()
                .orElseThrow();
    }

    /**
     * Fetches a run's file with the session cookie and reads each zip entry fully; entries of the
     * same name would overwrite each other in the map.
     */
    private Map<String, byte[]> download(String id, String logId) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "session=" + TestArray.TOKEN);
        byte[] zip = rest.exchange("/pms/report_task/file?task_id=" + id + "&log_id=" + logId, HttpMethod.GET,
                new HttpEntity<>(headers), byte[].class).getBody();
        // A missing body fails here, before the zip is read.
        assertTrue(zip != null);
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                files.put(entry.getName(), in.readAllBytes());
            }
        }
        return files;
    }

    /**
     * Operation logs: the handlers of thresholds, anomaly association, PMS LUN, charts and the toolkit send
     * them.
     */
    @Test
    void handlersSendOperationLogs() throws Exception {
        // A window of 200 samples keeps this threshold from raising alarms during the test.
        int before = ThriftServers.received().size();
        call(HttpMethod.PUT, "/pms/threshold", List.of(Map.of("resType", "207", "resId", "All", "indicator", 370,
                "limitType", "GT", "limitValue", 2, "recoverValue", 1, "enable", true, "matchTime", 200)));
        // Each log is awaited before the next call, so next marks where the following logs begin.
        await(20, () -> ThriftServers.received().size() > before); // the monitor API's log
        int next = ThriftServers.received().size();
        call(HttpMethod.PUT, "/pms/performance_anomaly_association", Map.of("status", false));
        await(20, () -> ThriftServers.received().size() > next); // the anomaly detection API's log
        // Three calls, each expected to send a log with its own alarm ID: the store duration
        // changes, the unknown chart is not deleted, and a start after the end refuses packaging.
        call(HttpMethod.PUT, "/pms/pms_lun", Map.of("store_duration", 2));
        call(HttpMethod.DELETE, "/pms/performance_chart/unknown", null);
        call(HttpMethod.POST, "/pms/package_files", Map.of("start_time", 2, "end_time", 1));
        // PMS LUN changed, chart not deleted, packaging refused
        for (long id : new long[] {35188721057793L, 35248803348510L, 35188674461729L}) {
            // Only records after next are searched, so logs from the earlier calls cannot match.
            await(20, () -> ThriftServers.received().subList(next, ThriftServers.received().size()).stream()
                    .anyMatch(alarm -> alarm.getAlmID() == id));
        }
    }

    /**
     * Alarm types of the records received since index from, in order.
     */
    private static List<Integer> types(int from) {
        List<Integer> types = new ArrayList<>();
        for (Alarm alarm : ThriftServers.received().subList(from, ThriftServers.received().size())) {
            types.add(alarm.getAlmType());
        }
        return types;
    }
}
