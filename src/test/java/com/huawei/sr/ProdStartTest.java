package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.listener.SystemStatus;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * The normal start: the PMS LUN record is read from the array, the disk mounted, the database opened and the
 * modules loaded.
 */
class ProdStartTest extends ProgramTest {
    @Test
    void startsOnTheArraysLun() {
        assertTrue(SystemStatus.isDatabaseMounted());
        for (String module : new String[] {"download", "DB", "concentration", "archive", "report", "warning",
            "collectCapcity", "collect", "predict", "abnormal_detection"}) {
            assertTrue(AppContext.getHotSwapModuleMap().get(module).isLoaded(), module);
        }
        // the stand-in's administrator token passes the request gate
        JSONObject reply = call(HttpMethod.GET, "/pms/pms_status", null);
        assertEquals(0, code(reply), reply.toJSONString());
    }
}
