package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Requests pass the Shiro gate with a token the array's sign-in service knows, and need its permissions.
 */
class RequestGatingTest extends ProgramTest {
    @Test
    void tokenTheArrayKnowsIsNeeded() {
        assertEquals(-401, code(call("", HttpMethod.GET, "/pms/pms_status", null)));
        assertEquals(-401, code(call("unknown-token", HttpMethod.GET, "/pms/pms_status", null)));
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
