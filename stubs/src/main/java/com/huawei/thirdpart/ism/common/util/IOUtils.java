// Replaces the storage array's SDK: quiet close.
package com.huawei.thirdpart.ism.common.util;

/**
 * IO helpers.
 */
public class IOUtils {
    protected IOUtils() {
    }

    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
            // closing quietly
        }
    }
}
