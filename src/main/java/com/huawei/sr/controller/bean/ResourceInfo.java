package com.huawei.sr.controller.bean;

/**
 * Common base of the beans that describe one resource: its id and display name.
 */
public class ResourceInfo {
    protected String id;

    protected String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
