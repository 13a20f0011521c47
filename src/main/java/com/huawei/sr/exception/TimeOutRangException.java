/*
 * Checked exception that carries only a caller-supplied message string.
 */
package com.huawei.sr.exception;

public class TimeOutRangException extends Exception {
    public TimeOutRangException(String msg) {
        super(msg);
    }
}
