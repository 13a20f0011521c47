/*
 * Asks the local device manager REST license endpoint for its feature list and answers feature
 * questions by searching the serialized "data" array as text. Each check sends a fresh GET and
 * caches nothing. A response without a data array makes both checks report false.
 */
package com.huawei.sr.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.thirdpart.ism.rest.util.RestTemplateUtils;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * The License Utils
 *
 */
public class LicenseUtil {
    private static final String DEVICE_FEATURE_URL =
            "http://127.0.0.1:5555/deviceManager/rest/xxxxxx/license/feature";

    /**
     * Is support available cap feature flag
     *
     * @return true support false not support
     */
    public static boolean isSupportAvailableCapFeature() {
        boolean isSupportAvailableCapFeature = false;
        JSONArray data = getLicenseFeature();
        if (data == null) {
            return isSupportAvailableCapFeature;
        }

        String dataStr = data.toJSONString();
        // True only when "Effective Capacity" appears and "SmartDedupe & SmartCompression" does
        // not, so a feature list naming both yields false.
        if (dataStr.contains("Effective Capacity") && !dataStr.contains(
                "SmartDedupe & SmartCompression")) {
            isSupportAvailableCapFeature = true;
        }

        return isSupportAvailableCapFeature;
    }

    /**
     * Is support nas feature flag
     *
     * @return true support  false not support
     */
    public static boolean isSupportNasFeature() {
        boolean isSupportNasFeature = false;
        JSONArray data = getLicenseFeature();
        if (data == null) {
            return false;
        }

        String dataStr = data.toJSONString();
        // Matches "NAS" anywhere in the JSON text, including inside longer names or keys.
        if (dataStr.contains("NAS")) {
            isSupportNasFeature = true;
        }
        return isSupportNasFeature;
    }

    /**
     * Sends a bodyless GET with a JSON content type, parses the body with fastjson and returns the
     * "data" array, which is null when that key is absent.
     */
    private static JSONArray getLicenseFeature() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity httpEntity = new HttpEntity(headers);
        RestTemplate template = RestTemplateUtils.getDefaultTemplate();
        ResponseEntity<String> resultEntity = template
                .exchange(DEVICE_FEATURE_URL, HttpMethod.GET, httpEntity,
                        String.class);
        JSONObject obj = JSON.parseObject(resultEntity.getBody());

        return obj.getJSONArray("data");
    }
}
