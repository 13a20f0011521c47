// Replaces the storage array's SDK: emptiness checks.
package com.huawei.thirdpart.ism.common.util;

import com.huawei.thirdpart.ism.tlv.bean.DataPackage;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Verification helpers.
 */
public final class VerifyUtil {
    private VerifyUtil() {
    }

    /**
     * True for null, empty strings, collections, maps, arrays and packages without records.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        } else if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        } else if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        } else if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        } else if (obj instanceof DataPackage) {
            return ((DataPackage) obj).getRecordset().isEmpty();
        }
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }
}
