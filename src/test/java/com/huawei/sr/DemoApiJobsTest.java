package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.MetricDaoHelper;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;

/**
 * The developer endpoints of DemoController (J34), in profile remote with tempTest=no: the normal start on the
 * array stand-in. The jobs they trigger are tested with those jobs; here each endpoint answers.
 */
@ActiveProfiles(value = "remote", inheritProfiles = false)
@TestPropertySource(properties = "tempTest=no")
class DemoApiJobsTest extends ProgramTest {
    private String send(HttpMethod method, String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "session=" + TestArray.TOKEN);
        ResponseEntity<String> reply = rest.exchange(path, method, new HttpEntity<>(headers), String.class);
        assertEquals(200, reply.getStatusCodeValue(), path + ": " + reply.getBody());
        return reply.getBody();
    }

    /** Archive, cleanup, collection and forecast triggers run their job and return nothing. */
    @Test
    void jobTriggersRun() {
        long now = System.currentTimeMillis();
        for (String path : new String[] {"/testRaws2Day", "/testDays2Week", "/testWeeks2Month", "/testMonth2Quater",
            "/testQuater2Year", "/testCleanPerfDatabase", "/testCleanHistoryFile", "/testCleanExpiredData",
            "/testCapacity", "/testCollectAndPredict", "/testPredic", "/testPerformancePredic?pred_mode=week",
            "/testDynamicData", "/testLunTopCalculate", "/testDownloadPerfFile", "/testCompress",
            "/testWarningData?resType=207&resId=0A&resName=CTE0.A&indicator=22&value=1", "/testResumeAllAlarm",
            "/testSetPoolPmsLunValid?poolId=0&valid=true"}) {
            assertNull(send(HttpMethod.GET, path), path);
        }
        assertNull(send(HttpMethod.PUT, "/testPutCapacityValue?restype=201&resId=0&time=" + (now - 86_400_000L)
                + "&totalCapacity=100&usedCapacity=50&rate=50"));
        assertNull(send(HttpMethod.PUT, "/testPutPerformanceValue?total_iops=4000&io_response_time=800&bandwidth=300"
                + "&scene=linear&value=20&week_day=1&month_day=1&last_point=" + now));
        JSONObject forecast = JSON.parseArray(send(HttpMethod.GET, "/testPredictPrefData?pred_mode=week&resType=201&indicator=22"))
                .getJSONObject(0);
        assertEquals("0", forecast.getString("res_id"));
        assertEquals(forecast.getJSONArray("forecasting_data").size(), forecast.getJSONArray("forecasting_timestamp").size());
    }

    /** The database is listed, read, and a key and a table deleted. */
    @Test
    void databaseIsInspected() {
        assertTrue(JSON.parseObject(send(HttpMethod.GET, "/testDBMemoryInfo")).containsKey("kCacheTotal"));
        assertTrue(JSON.parseArray(send(HttpMethod.GET, "/queryTalbeList")).contains("systemConfig"));
        JSONArray config = JSON.parseArray(send(HttpMethod.GET, "/queryTalbeData?tableName=systemConfig"));
        assertTrue(config.stream().anyMatch(row -> "last_abnormal_detect_time".equals(((JSONObject) row).getString("key"))));
        assertEquals("[]", send(HttpMethod.DELETE, "/deleteTalbeData?tableName=systemConfig&deleteKey=last_abnormal_detect_time"));
        config = JSON.parseArray(send(HttpMethod.GET, "/queryTalbeData?tableName=systemConfig"));
        assertFalse(config.stream().anyMatch(row -> "last_abnormal_detect_time".equals(((JSONObject) row).getString("key"))));

        TableInfo old = RocksDBDaoUtil.initTableInfo("11", 2, PartitionType.RAW_TABLE.getValue(),
                System.currentTimeMillis() - 5 * 86_400_000L);
        AppContext.getBean(IWriteData.class).createColumnFamilyWithMetaData(old, MetricDaoHelper.getSupportMetrics("11"));
        assertTrue(JSON.parseArray(send(HttpMethod.GET, "/queryTalbeList")).contains(old.getName()));
        send(HttpMethod.PUT, "/testDeleteTable?tableName=" + old.getName());
        assertFalse(JSON.parseArray(send(HttpMethod.GET, "/queryTalbeList")).contains(old.getName()));
    }

    /** What the array holds: resources, the PMS LUN record (removed and put back), its block device, files. */
    @Test
    void arrayRecordsAreReadAndSet() {
        assertTrue(Integer.parseInt(send(HttpMethod.GET, "/testLunCount")) > 0);
        JSONObject record = JSON.parseObject(send(HttpMethod.GET, "/testGetCcdb"));
        assertEquals("/dev/sdpms", record.getString("CMO_PMS_LUN_CFG_LUNNAME"));
        assertEquals("success", send(HttpMethod.GET, "/testDeleteCcdb"));
        assertEquals(0, JSON.parseObject(send(HttpMethod.GET, "/testGetCcdb")).getIntValue("CMO_PMS_LUN_CFG_HASPMSLUN"));
        send(HttpMethod.PUT, "/testPutCcdb?poolId=0&lunName=/dev/sdpms&storeDuration="
                + record.getIntValue("CMO_PMS_LUN_CFG_STOREDURATION") + "&retentionSwitch="
                + record.getIntValue("CMO_PMS_LUN_CFG_RETENTIONSWITCH"));
        assertEquals(record, JSON.parseObject(send(HttpMethod.GET, "/testGetCcdb")));

        assertEquals("/dev/sdpms", JSON.parseObject(send(HttpMethod.GET, "/testQueryBlockDevice?poolId=0")).getString("blockName"));
        JSONArray files = JSON.parseArray(send(HttpMethod.GET, "/testQueryPerfFile"));
        assertTrue(files.getJSONObject(0).getString("CMO_STATISTIC_FILE").endsWith(".tgz"), files.toJSONString());
    }
}
