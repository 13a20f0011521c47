/*
 * Lombok-generated equals and hashCode cover all seven fields. Two infos are therefore equal only
 * when every field matches, the time span included.
 */
package com.huawei.sr.module.database.bean;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * 表(列簇)信息，以"tableinfo"键存于每个列簇中
 */
@Getter
@Setter
@EqualsAndHashCode
public class TableInfo {
    private String name;

    private String restype;

    private int tableType;

    private int partitionType;

    /**
     * Stored under the key "devcieID", which formatJson2TableInfo reads back.
     */
    @JSONField(name = "devcieID")
    private int deviceID;

    private long startTime;

    private long endtime;
}
