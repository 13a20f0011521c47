/*
 * A checked exception with a message and an optional numeric code; getErrorCode returns null when
 * the message-only constructor built it.
 */
package com.huawei.sr.module.communal.space.exception;

/**
 * PmsLun自定义异常
 *
 */
public class PmsLunException extends Exception {
    private Long errorCode;

    public PmsLunException(String msg) {
        super(msg);
    }

    public PmsLunException(long errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public Long getErrorCode() {
        return errorCode;
    }
}
