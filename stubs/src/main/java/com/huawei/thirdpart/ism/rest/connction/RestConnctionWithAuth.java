// Replaces the storage array's SDK: JSON REST connection with a device-manager session.
package com.huawei.thirdpart.ism.rest.connction;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;

/**
 * Logs in with POST /deviceManager/rest/xxxxx/sessions {"username":"pms","scope":"internal"} (loopback
 * trust, no password), sends data.iBaseToken as header "iBaseToken" and logs in again once when a
 * reply carries error.code -401. Without a token the requests go out plain.
 */
public class RestConnctionWithAuth extends RestConnctionWithoutAuth {
    private static final Logger logger = LoggerFactory.getLogger(RestConnctionWithAuth.class);

    private static final String LOGIN_URL = "/deviceManager/rest/xxxxx/sessions";

    private static final int UNAUTHORIZED = -401;

    private volatile String token;

    public RestConnctionWithAuth(String ip, String port) {
        super(ip, port);
    }

    @Override
    protected JSONObject send(HttpMethod method, String relUrl, JSONObject body) {
        if (token == null) {
            login();
        }
        JSONObject reply = super.send(method, relUrl, body);
        JSONObject error = reply.getJSONObject("error");
        if (error != null && error.getIntValue("code") == UNAUTHORIZED) {
            login();
            reply = super.send(method, relUrl, body);
        }
        return reply;
    }

    private synchronized void login() {
        token = null;
        JSONObject body = new JSONObject();
        body.put("username", "pms");
        body.put("scope", "internal");
        try {
            JSONObject data = super.send(HttpMethod.POST, LOGIN_URL, body).getJSONObject("data");
            token = data == null ? null : data.getString("iBaseToken");
        } catch (RestClientException e) {
            logger.warn("login failed: {}", e.getMessage());
        }
    }

    @Override
    protected void addHeaders(HttpHeaders headers) {
        if (token != null) {
            headers.set("iBaseToken", token);
        }
    }
}
