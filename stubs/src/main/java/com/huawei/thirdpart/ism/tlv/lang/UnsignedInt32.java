// Replaces the storage array's SDK: unsigned 32-bit TLV integer.
package com.huawei.thirdpart.ism.tlv.lang;

/**
 * Unsigned 32-bit integer; the value is kept modulo 2^32.
 */
public class UnsignedInt32 extends IsmInteger {
    private static final long serialVersionUID = 1L;

    public UnsignedInt32(long value) {
        super(value & 0xFFFFFFFFL);
    }
}
