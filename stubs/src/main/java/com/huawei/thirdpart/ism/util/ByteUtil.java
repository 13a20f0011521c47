// Replaces the storage array's SDK: byte conversions (big-endian, as TLVUtils writes).
package com.huawei.thirdpart.ism.util;

/**
 * Byte helpers.
 */
public final class ByteUtil {
    private ByteUtil() {
    }

    public static int bytes2int(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }
}
