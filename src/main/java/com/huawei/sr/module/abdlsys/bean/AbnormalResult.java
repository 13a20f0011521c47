/*
 * Collects the outcome of an abnormality check for one resource type: a success string, an
 * abnormal flag code and a list of per-object details.
 */
package com.huawei.sr.module.abdlsys.bean;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 异常结果
 */
public class AbnormalResult {
    private String success;

    private String resType;

    private Integer isAbnormal;

    /**
     * Starts empty and copy-on-write, so concurrent threads can append and iterate without locks;
     * getInfo hands out this live list.
     */
    private CopyOnWriteArrayList<AbnormalResultInfo> info = new CopyOnWriteArrayList<>();

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getResType() {
        return resType;
    }

    public void setResType(String resType) {
        this.resType = resType;
    }

    public Integer getIsAbnormal() {
        return isAbnormal;
    }

    public void setIsAbnormal(Integer isAbnormal) {
        this.isAbnormal = isAbnormal;
    }

    public CopyOnWriteArrayList<AbnormalResultInfo> getInfo() {
        return info;
    }

    public void setInfo(CopyOnWriteArrayList<AbnormalResultInfo> info) {
        this.info = info;
    }
}
