package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The test start: profile remote with tempTest=yes opens the database at tempDbPath and loads the modules.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "tempTest=yes")
@ActiveProfiles("remote")
class TestModeStartTest {
    @Autowired
    private TestRestTemplate rest;

    @DynamicPropertySource
    static void database(DynamicPropertyRegistry registry) throws Exception {
        TestArray.start();
        Path db = Files.createTempDirectory("pmsdb");
        try (Options options = new Options().setCreateIfMissing(true); RocksDB rocksdb = RocksDB.open(options, db.toString())) {
            registry.add("tempDbPath", db::toString);
        }
    }

    @Test
    void databaseLoadsAndStatusAnswers() {
        assertTrue(AppContext.getHotSwapModuleMap().get("DB").isLoaded());
        assertTrue(AppContext.getHotSwapModuleMap().get("collect").isLoaded());
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "session=" + TestArray.TOKEN);
        String body = rest.exchange("/pms/pms_status", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
        JSONObject reply = JSON.parseObject(body);
        assertEquals(0, reply.getJSONObject("result").getIntValue("code"), body);
        assertFalse(reply.getJSONObject("data").getBooleanValue("isExceedSwapThreshold"), body);
    }
}
