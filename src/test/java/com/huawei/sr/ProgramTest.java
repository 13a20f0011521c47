package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The program started as on the array (profile prod) against the array stand-in, with calls to its REST API.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ActiveProfiles("prod")
public abstract class ProgramTest {
    @Autowired
    protected TestRestTemplate rest;

    @DynamicPropertySource
    static void array(DynamicPropertyRegistry registry) throws Exception {
        TestArray.start();
    }

    /**
     * Calls the REST API as the stand-in's administrator
     *
     * @param method the HTTP method
     * @param path the path, with its query
     * @param body the JSON body, or null
     * @return the JSON reply
     */
    protected JSONObject call(HttpMethod method, String path, Object body) {
        return call(TestArray.TOKEN, method, path, body);
    }

    protected JSONObject call(String token, HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "session=" + token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        String json = body == null ? null : body instanceof String ? (String) body : JSON.toJSONString(body);
        String reply = rest.exchange(path, method, new HttpEntity<>(json, headers), String.class).getBody();
        return JSON.parseObject(reply);
    }

    /** The result code of a REST reply. */
    protected static long code(JSONObject reply) {
        return reply.getJSONObject("result").getLongValue("code");
    }

    /** Waits until the condition holds; fails after the given seconds. */
    protected static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "not reached within " + seconds + " s");
            Thread.sleep(200);
        }
    }

    /** Calls the array stand-in's REST API itself, which must answer 200; returns the reply's body. */
    protected static String standIn(String method, String url, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build();
        HttpResponse<String> reply = HttpClient.newHttpClient().send(request,
            HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        assertEquals(200, reply.statusCode(), reply.body());
        return reply.body();
    }
}
