// Replaces the storage array's SDK: common TLV message fields.
package com.huawei.thirdpart.ism.tlv;

import com.huawei.thirdpart.ism.tlv.docoder.ParamType;

/**
 * Fields shared by all objects and requests; the tag name is the JSON key in REST replies.
 */
public enum TlvMoMsg implements TLVTag {
    TYPE(0, ParamType.UNSIGN_INT),
    ID(1, ParamType.STRING),
    NAME(2, ParamType.STRING),
    LOCATION(3, ParamType.STRING),
    COUNT(230, ParamType.UNSIGN_INT),
    ASSOCIATEOBJTYPE(224, ParamType.UNSIGN_INT),
    ASSOCIATEOBJID(225, ParamType.STRING),
    QUERYCONDITION(226, ParamType.STRING),
    PERF_DATA_OBJ_TYPE(240, ParamType.STRING),
    PERF_DATA_OBJ_ID_LIST(241, ParamType.STRING),
    PERF_DATA_OBJ_INDICATOR(242, ParamType.STRING);

    private final int index;

    private final ParamType type;

    TlvMoMsg(int index, ParamType type) {
        this.index = index;
        this.type = type;
    }

    @Override
    public int getParamIndex() {
        return index;
    }

    @Override
    public ParamType getParamType() {
        return type;
    }

    public String getTagName() {
        return name();
    }
}
