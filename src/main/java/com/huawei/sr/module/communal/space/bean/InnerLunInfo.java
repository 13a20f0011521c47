/*
 * Describes one LUN's block device, validity and health, under fastjson keys that differ from the
 * Java names.
 */
package com.huawei.sr.module.communal.space.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 每一个独立LUN小对象定义
 *
 */
public class InnerLunInfo {
    @JSONField(name = "blockNameForPmsLun")
    private String blockName;

    @JSONField(name = "isPmsLunValid")
    private boolean pmsLunValid;

    @JSONField(name = "pmsLunHealthStatus")
    private boolean pmsLunHealthNormal;

    public String getBlockName() {
        // Adds the /dev/ prefix on each read, so a stored sdb returns /dev/sdb.
        return "/dev/" + blockName;
    }

    public void setBlockName(String blockName) {
        this.blockName = blockName;
    }

    public boolean isPmsLunValid() {
        return pmsLunValid;
    }

    public void setPmsLunValid(boolean pmsLunValid) {
        this.pmsLunValid = pmsLunValid;
    }

    public boolean getPmsLunHealthNormal() {
        return pmsLunHealthNormal;
    }

    /**
     * Takes the raw integer status but stores only a boolean, so codes 0 and 2 both read back as
     * false.
     */
    public void setPmsLunHealthNormal(int pmsLunHealthNormal) {
        // 健康状态值为1表示正常
        this.pmsLunHealthNormal = pmsLunHealthNormal == 1 ? true : false;
    }
}
