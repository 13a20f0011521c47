/*
 * Each field carries matching Jackson and fastjson names, so both libraries read and write the
 * same JSON keys: id, name and data.
 */
package com.huawei.sr.module.export.beans;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

/**
 * An object chosen by the user for a report content.
 */
@Setter
@Getter
public class CustomeEntity extends BaseBean {
    @JsonProperty("id")
    @JSONField(name = "id")
    private String id;

    @JsonProperty("name")
    @JSONField(name = "name")
    private String name;

    @JsonProperty("data")
    @JSONField(name = "data")
    private String data;
}
