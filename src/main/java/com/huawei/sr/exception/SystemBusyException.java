package com.huawei.sr.exception;

/**
 * Checked exception carrying an error code; the message is the i18n key.
 */
public class SystemBusyException extends Exception {
    private final long errorCode;

    public SystemBusyException(long errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
