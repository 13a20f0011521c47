// Replaces the storage array's SDK: unsigned 8-bit TLV integer.
package com.huawei.thirdpart.ism.tlv.lang;

/**
 * Unsigned 8-bit integer; the value is kept modulo 256.
 */
public class UnsignedInt8 extends IsmInteger {
    private static final long serialVersionUID = 1L;

    public UnsignedInt8(short value) {
        super(value & 0xFFL);
    }
}
