package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * The test start: profile remote with tempTest=yes opens the database at tempDbPath and loads the modules.
 */
class TestModeStartTest extends TestStartProgram {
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
