// Replaces the storage array's SDK: a TLV field (param index and type).
package com.huawei.thirdpart.ism.tlv;

import com.huawei.thirdpart.ism.tlv.docoder.ParamType;

/**
 * A field of a TLV record.
 */
public interface TLVTag {
    int getParamIndex();

    ParamType getParamType();
}
