// Replaces the storage array's SDK: quiet close.
package com.huawei.thirdpart.ism.util;

/**
 * IO helpers.
 */
public final class IOUtils {
    private IOUtils() {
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
