// Replaces the storage array's SDK: a TLV record (message code and params).
package com.huawei.thirdpart.ism.tlv.bean;

import com.huawei.thirdpart.ism.tlv.docoder.ParamType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Ordered params of one object or message; at most one param per index.
 */
public class Record {
    private long msgCode;

    private final List<Param> params = new ArrayList<>();

    public Record() {
    }

    public Record(long msgCode) {
        this.msgCode = msgCode;
    }

    public long getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(long msgCode) {
        this.msgCode = msgCode;
    }

    public List<Param> getParams() {
        return params;
    }

    /**
     * Adds the param, replacing one with the same index.
     */
    public Record addParam(Param param) {
        params.removeIf(p -> p.getIndex() == param.getIndex());
        params.add(param);
        return this;
    }

    public Record addParam(int index, Object value) {
        return addParam(new Param(index, ParamType.of(value), value));
    }

    public Param getParam(int index) {
        for (Param param : params) {
            if (param.getIndex() == index) {
                return param;
            }
        }
        return null;
    }

    public Object getParamValue(int index) {
        Param param = getParam(index);
        return param == null ? null : param.getValue();
    }

    public String getParamStrValue(int index) {
        Object value = getParamValue(index);
        return value == null ? null : value.toString();
    }

    /**
     * The stored number as the caller's type; the stored Java type must match it.
     */
    @SuppressWarnings("unchecked")
    public <T extends Number> T getParamIntValue(int index) {
        return (T) getParamValue(index);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Record && ((Record) o).msgCode == msgCode && ((Record) o).params.equals(params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(msgCode, params);
    }

    @Override
    public String toString() {
        return "Record{" + msgCode + ", " + params + "}";
    }
}
