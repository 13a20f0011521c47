/*
 * Pairs an object id, read from the JSON key ID, with a nullable validity code that Jackson maps
 * under the name isPmsLunValid from its accessors.
 */
package com.huawei.sr.module.communal.space.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PmsLunValidEntity {
    @JsonProperty("ID")
    private String id;

    private Integer isPmsLunValid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getIsPmsLunValid() {
        return isPmsLunValid;
    }

    public void setIsPmsLunValid(Integer isPmsLunValid) {
        this.isPmsLunValid = isPmsLunValid;
    }
}
