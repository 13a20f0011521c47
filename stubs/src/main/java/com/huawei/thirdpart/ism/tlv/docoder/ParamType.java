// Replaces the storage array's SDK: TLV param types and their wire codes.
package com.huawei.thirdpart.ism.tlv.docoder;

import com.huawei.thirdpart.ism.tlv.lang.IsmInteger;
import com.huawei.thirdpart.ism.tlv.lang.UnsignedInt32;
import com.huawei.thirdpart.ism.tlv.lang.UnsignedInt8;

/**
 * Param types; the code is the type byte on the wire, chosen from the Java type of the value.
 */
public enum ParamType {
    EMPTY(0), STRING(1), SIGN_INT(2), LONG(3), DOUBLE(4), BOOL(5), ISM_INT(6), UNSIGN_INT(7), UNSIGN_INT8(8);

    private final int code;

    ParamType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ParamType of(int code) {
        for (ParamType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown param type " + code);
    }

    /**
     * The wire type of a Java value; null is EMPTY.
     */
    public static ParamType of(Object value) {
        if (value == null) {
            return EMPTY;
        } else if (value instanceof String) {
            return STRING;
        } else if (value instanceof Integer) {
            return SIGN_INT;
        } else if (value instanceof Long) {
            return LONG;
        } else if (value instanceof Double) {
            return DOUBLE;
        } else if (value instanceof Boolean) {
            return BOOL;
        } else if (value instanceof UnsignedInt32) {
            return UNSIGN_INT;
        } else if (value instanceof UnsignedInt8) {
            return UNSIGN_INT8;
        } else if (value instanceof IsmInteger) {
            return ISM_INT;
        }
        throw new IllegalArgumentException("no TLV type for " + value.getClass().getName());
    }
}
