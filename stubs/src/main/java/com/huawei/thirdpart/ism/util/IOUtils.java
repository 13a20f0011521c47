// Replaces the storage array's SDK: quiet close, as in ism.common.util.
package com.huawei.thirdpart.ism.util;

/**
 * IO helpers.
 */
public class IOUtils extends com.huawei.thirdpart.ism.common.util.IOUtils {
    protected IOUtils() {
    }
}
