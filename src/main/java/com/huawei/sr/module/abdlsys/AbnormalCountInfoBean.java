/*
 * Pairs an integer object type with the number of abnormalities counted for it; both default to 0
 * until set.
 */
package com.huawei.sr.module.abdlsys;

public class AbnormalCountInfoBean {

    private int objType;

    private int abnormalCount;

    public int getObjType() {
        return objType;
    }

    public void setObjType(int objType) {
        this.objType = objType;
    }

    public int getAbnormalCount() {
        return abnormalCount;
    }

    public void setAbnormalCount(int abnormalCount) {
        this.abnormalCount = abnormalCount;
    }
}
