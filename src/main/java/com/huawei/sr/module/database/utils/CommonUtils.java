/*
 * Decodes UTF-8 bytes and splits the text at each comma into fields.
 */
package com.huawei.sr.module.database.utils;

import java.nio.charset.StandardCharsets;

public class CommonUtils {
    public static String[] byteArray2String(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8).split(",");
    }
}
