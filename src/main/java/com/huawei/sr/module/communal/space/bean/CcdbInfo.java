/*
 * Holds one LUN configuration row as read from the ccdb store, with each field bound by fastjson
 * to its database column key, and CcdbUtil converts it to and from PmsLunInfo. The int flags such
 * as retentionSwitch and hasPmsLun stay 0 when their key is absent.
 */
package com.huawei.sr.module.communal.space.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * ccdb数据库查出来的数据与系统返回的数据结构不一样，需要定义该类来管理
 *
 */
public class CcdbInfo {
    /**
     * The annotated names are the keys fastjson reads and writes, so renaming a Java field leaves
     * the stored format unchanged.
     */
    @JSONField(name = "CMO_PMS_LUN_CFG_LUN_ID")
    private int lunId;

    @JSONField(name = "CMO_PMS_LUN_CFG_STOREDURATION")
    private int storeDuration;

    @JSONField(name = "CMO_PMS_LUN_CFG_RETENTIONSWITCH")
    private int retentionSwitch;

    @JSONField(name = "CMO_PMS_LUN_CFG_STORAGEPOOLID")
    private int storagepoolId;

    @JSONField(name = "CMO_PMS_LUN_CFG_LUNNAME")
    private String lunName;

    @JSONField(name = "CMO_PMS_LUN_CFG_HASPMSLUN")
    private int hasPmsLun;


    public int getLunId() {
        return lunId;
    }

    public void setLunId(int lunId) {
        this.lunId = lunId;
    }

    public int getStoreDuration() {
        return storeDuration;
    }

    public void setStoreDuration(int storeDuration) {
        this.storeDuration = storeDuration;
    }

    public int getRetentionSwitch() {
        return retentionSwitch;
    }

    public void setRetentionSwitch(int retentionSwitch) {
        this.retentionSwitch = retentionSwitch;
    }

    public int getStoragepoolId() {
        return storagepoolId;
    }

    public void setStoragepoolId(int storagepoolId) {
        this.storagepoolId = storagepoolId;
    }

    public String getLunName() {
        return lunName;
    }

    public void setLunName(String lunName) {
        this.lunName = lunName;
    }

    public int getHasPmsLun() {
        return hasPmsLun;
    }

    public void setHasPmsLun(int hasPmsLun) {
        this.hasPmsLun = hasPmsLun;
    }

    @Override
    public String toString() {
        // Serializes through fastjson using the column-style keys; WriteNullStringAsEmpty renders
        // an unset lunName as an empty string instead of null.
        return JSON.toJSONString(this, SerializerFeature.WriteNullStringAsEmpty);
    }
}
