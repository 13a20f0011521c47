// Replaces the storage array's SDK: mapping of TLV command words to REST URLs.
package com.huawei.thirdpart.ism.rest.util;

import com.huawei.thirdpart.ism.tlv.bean.Param;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Command word C maps to GET /deviceManager/rest/xxxxx/tlv/C; params become the query "?index=value&amp;...".
 */
public final class RESTUtil {
    private static final String BASE = "/deviceManager/rest/xxxxx/tlv/";

    private static final Map<Long, String> METHODS = Map.of(55834574848L, "GET", 55834624000L, "GET",
            59594907720L, "GET");

    private RESTUtil() {
    }

    public static String getMOUrl(long cmd) {
        return BASE + cmd;
    }

    /**
     * The HTTP method of a mapped command word, null for an unmapped one.
     */
    public static String getMethod(long cmd) {
        return METHODS.get(cmd);
    }

    public static String convertParamToUrl(long cmd, List<Param> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        return params.stream().map(p -> p.getIndex() + "=" + URLEncoder.encode(
                p.getValue() == null ? "" : p.getValue().toString(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&", "?", ""));
    }
}
