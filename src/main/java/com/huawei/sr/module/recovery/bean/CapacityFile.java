/*
 * Mutable holder pairing a controller id with the last modification time of its capacity file; the
 * constructor sets both fields and the setters let callers replace either later.
 */
package com.huawei.sr.module.recovery.bean;

/**
 * 恢复演示容量文件实体类
 *
 */
public class CapacityFile {
    /**
     * 文件最后一次修改时间
     */
    private long lastModifyTime;

    /**
     * controller id
     */
    private String controllerId;

    /**
     * 构造容量文件信息
     */
    public CapacityFile(long lastModifyTime, String controllerId) {
        this.lastModifyTime = lastModifyTime;
        this.controllerId = controllerId;
    }

    /**
     * The time is a raw long; no unit or range is checked here.
     */
    public long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public String getControllerId() {
        return controllerId;
    }

    public void setControllerId(String controllerId) {
        this.controllerId = controllerId;
    }
}
