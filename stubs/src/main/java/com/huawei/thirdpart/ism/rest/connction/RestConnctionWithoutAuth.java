// Replaces the storage array's SDK: JSON REST connection without a session.
package com.huawei.thirdpart.ism.rest.connction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.thirdpart.ism.rest.util.RestTemplateUtils;

import java.net.URI;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Sends JSON to http://ip:port + relUrl (relUrl already URL-encoded) and parses the JSON reply.
 */
public class RestConnctionWithoutAuth implements RestConnction {
    private final String baseUrl;

    public RestConnctionWithoutAuth(String ip, String port) {
        this.baseUrl = "http://" + ip + ":" + port;
    }

    @Override
    public JSONObject post(String relUrl, JSONObject body) {
        return send(HttpMethod.POST, relUrl, body);
    }

    @Override
    public JSONObject get(String relUrl) {
        return send(HttpMethod.GET, relUrl, null);
    }

    protected JSONObject send(HttpMethod method, String relUrl, JSONObject body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        addHeaders(headers);
        String reply = RestTemplateUtils.getDefaultTemplate().exchange(URI.create(baseUrl + relUrl), method,
                new HttpEntity<>(body == null ? null : body.toJSONString(), headers), String.class).getBody();
        JSONObject json = reply == null ? null : JSON.parseObject(reply);
        return json == null ? new JSONObject() : json;
    }

    protected void addHeaders(HttpHeaders headers) {
    }
}
