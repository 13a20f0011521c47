package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Requests pass the Shiro gate with a token the array's sign-in service knows, and need its permissions.
 */
class RequestGatingTest extends ProgramTest {
    @Test
    void tokenTheArrayKnowsIsNeeded() {
        assertEquals(-401, code(call("", HttpMethod.GET, "/pms/pms_status", null)));
        assertEquals(-401, code(call("unknown-token", HttpMethod.GET, "/pms/pms_status", null)));
        // the refusal in the first language a browser asks for
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.ACCEPT_LANGUAGE, "zh-CN,zh;q=0.9,en;q=0.8");
        JSONObject reply = JSON.parseObject(rest.exchange("/pms/pms_status", HttpMethod.GET, new HttpEntity<>(headers),
            String.class).getBody());
        assertEquals("您没有执行该操作的权限。", reply.getJSONObject("result").getString("description"));
    }

    @Test
    void tokenIsBoundToTheAddressItSignedInFrom() {
        // a proxy on this host adds the address it took the request from last
        assertEquals(0, code(forwardedFor("10.9.9.9, 127.0.0.1")));
        assertEquals(-401, code(forwardedFor("127.0.0.1, 10.9.9.9")));
    }

    private JSONObject forwardedFor(String addresses) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "session=" + TestArray.TOKEN);
        headers.add("x-forwarded-for", addresses);
        return JSON.parseObject(rest.exchange("/pms/pms_status", HttpMethod.GET, new HttpEntity<>(headers),
            String.class).getBody());
    }

    @Test
    void writeNeedsTheWritePermission() {
        assertEquals(1077949058, code(call(TestArray.READONLY_TOKEN, HttpMethod.DELETE, "/pms/report_task/1", null)));
    }

    @Test
    void whiteListedPathNeedsNoToken() {
        String reply = rest.getForObject("/pms/checkService", String.class);
        assertEquals("SERVICEISOK", reply);
    }
}
