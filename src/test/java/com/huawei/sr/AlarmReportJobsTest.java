package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arraystandin.ThriftServers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.sr.module.warning.utils.ThresholdAlarmUtils;
import com.huawei.sr.utils.AlarmConstants;
import com.huawei.souththrift.alarm.Alarm;

import java.io.ByteArrayInputStream;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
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
    /** J13: a value past the threshold raises the alarm, kept in the database; back under recovery it resumes. */
    @Test
    void thresholdAlarmsAndResumes() throws Exception {
        int before = ThriftServers.received().size();
        JSONObject reply = call(HttpMethod.PUT, "/pms/threshold", List.of(Map.of("resType", "207", "resId", "All",
                "indicator", 370, "limitType", "GT", "limitValue", 2, "recoverValue", 1, "enable", true,
                "matchTime", 2, "level", "MAJOR")));
        assertEquals(0, reply.getJSONObject("result").getIntValue("code"), reply.toJSONString());
        assertTrue(await(() -> types(before).contains(AlarmConstants.ALM_ALARM_TYPE_OPERTAION_WITH_TOKEN)));
        String sample = "/testWarningData?resType=207&resId=0A&resName=CTE0.A&indicator=370&value=";
        call(HttpMethod.GET, sample + 5000, null);
        assertTrue(ThresholdAlarmUtils.queryAllSentAlarm().isEmpty(), "one sample of two is no alarm");
        call(HttpMethod.GET, sample + 6000, null);
        assertTrue(await(() -> types(before).contains(AlarmConstants.ALM_ALARM_TYPE_FAULT)));
        assertEquals(1, ThresholdAlarmUtils.queryAllSentAlarm().size());
        call(HttpMethod.GET, sample + 1500, null);
        call(HttpMethod.GET, sample + 500, null);
        assertTrue(ThresholdAlarmUtils.queryAllSentAlarm().size() == 1, "between the lines nothing changes");
        call(HttpMethod.GET, sample + 400, null);
        assertTrue(await(() -> types(before).contains(AlarmConstants.ALM_ALARM_TYPE_RESUME)));
        assertTrue(ThresholdAlarmUtils.queryAllSentAlarm().isEmpty());
    }

    /** J14: a report task exported at once writes its zipped CSV and run log, which download. */
    @Test
    void reportTaskRunsAndDownloads() throws Exception {
        LocalTime at = LocalTime.now().minusHours(1);
        JSONObject task = JSON.parseObject("{\"name\":\"daily\",\"frequency\":\"day\",\"run_time\":{\"hour\":"
                + at.getHour() + ",\"minute\":" + at.getMinute() + "},\"time_segments\":\"one_day\",\"format\":\"csv\","
                + "\"language\":\"en\",\"retention_number\":5,\"content\":[{\"report_type\":\"performance\","
                + "\"compute_mode\":\"avg\",\"object_type\":\"207\",\"entities\":[{\"id\":\"0A\",\"name\":\"CTE0.A\"}],"
                + "\"indicators\":{\"basic\":[22,370]}}]}");
        int before = ThriftServers.received().size();
        JSONObject created = call(HttpMethod.POST, "/pms/report_task", task);
        assertEquals(0, created.getJSONObject("result").getIntValue("code"), created.toJSONString());
        JSONObject stored = call(HttpMethod.GET, "/pms/report_task", null).getJSONArray("data").getJSONObject(0);
        String id = stored.getString("id");
        assertTrue(stored.getLongValue("next_run_time") > System.currentTimeMillis(), stored.toJSONString());
        call(HttpMethod.GET, "/pms/report_task/export?task_id=" + id, null);
        List<JSONArray> logs = new ArrayList<>();
        assertTrue(await(() -> {
            logs.add(0, call(HttpMethod.GET, "/pms/report_task/task_log?task_id=" + id, null).getJSONArray("data"));
            return !logs.get(0).isEmpty();
        }));
        JSONObject log = logs.get(0).getJSONObject(0);
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "session=" + TestArray.TOKEN);
        byte[] zip = rest.exchange("/pms/report_task/file?task_id=" + id + "&log_id=" + log.getString("log_id"),
                HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody();
        assertTrue(zip != null, log.toJSONString());
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        assertTrue(names.stream().anyMatch(name -> name.endsWith(".csv")), names + " " + log);
        assertTrue(types(before).contains(AlarmConstants.ALM_ALARM_TYPE_OPERTAION_WITH_TOKEN));
    }

    /** J36: a refused threshold change and a change of anomaly association send operation logs. */
    @Test
    void handlersSendOperationLogs() throws Exception {
        int before = ThriftServers.received().size();
        call(HttpMethod.PUT, "/pms/threshold", List.of(Map.of("resType", "207", "resId", "All", "indicator", 370,
                "limitType", "GT", "limitValue", 2, "recoverValue", 1, "enable", true, "matchTime", 200)));
        assertTrue(await(() -> ThriftServers.received().size() > before), "monitor API");
        int next = ThriftServers.received().size();
        call(HttpMethod.PUT, "/pms/performance_anomaly_association", Map.of("status", false));
        assertTrue(await(() -> ThriftServers.received().size() > next), "anomaly detection API");
    }

    private static List<Integer> types(int from) {
        List<Integer> types = new ArrayList<>();
        for (Alarm alarm : ThriftServers.received().subList(from, ThriftServers.received().size())) {
            types.add(alarm.getAlmType());
        }
        return types;
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(200);
        }
        return true;
    }
}
