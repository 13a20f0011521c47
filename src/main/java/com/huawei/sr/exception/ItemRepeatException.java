package com.huawei.sr.exception;

/**
 * A name or item already exists. The message is the i18n key; resource names the repeated item.
 */
public class ItemRepeatException extends Exception {
    private final String resource;

    public ItemRepeatException(String msg) {
        this(msg, null);
    }

    public ItemRepeatException(String msg, String resource) {
        super(msg);
        this.resource = resource;
    }

    public String getResource() {
        return resource;
    }
}
