// Replaces the storage array's SDK: typed reads of record fields.
package com.huawei.thirdpart.ism.tlv.util;

import com.huawei.thirdpart.ism.tlv.TLVTag;
import com.huawei.thirdpart.ism.tlv.bean.Record;

/**
 * Converts whatever number a field holds; null when absent or not numeric.
 */
public final class TLVParamUtil {
    private TLVParamUtil() {
    }

    public static Double getDoubleValue(Record record, TLVTag tag) {
        Number number = number(record, tag);
        return number == null ? null : number.doubleValue();
    }

    public static Integer getIntValue(Record record, TLVTag tag) {
        Number number = number(record, tag);
        return number == null ? null : number.intValue();
    }

    public static Integer getEnumValue(Record record, TLVTag tag) {
        return getIntValue(record, tag);
    }

    private static Number number(Record record, TLVTag tag) {
        Object value = record == null ? null : record.getParamValue(tag.getParamIndex());
        return value instanceof Number ? (Number) value : null;
    }
}
