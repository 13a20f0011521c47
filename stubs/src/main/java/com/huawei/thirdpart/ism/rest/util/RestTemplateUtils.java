// Replaces the storage array's SDK: the shared RestTemplate for local HTTP.
package com.huawei.thirdpart.ism.rest.util;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * One plain RestTemplate (10 s connect, 60 s read timeout) shared by all callers.
 */
public final class RestTemplateUtils {
    private static final RestTemplate TEMPLATE;

    static {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(10000);
        factory.setReadTimeout(60000);
        TEMPLATE = new RestTemplate(factory);
    }

    private RestTemplateUtils() {
    }

    public static RestTemplate getDefaultTemplate() {
        return TEMPLATE;
    }
}
