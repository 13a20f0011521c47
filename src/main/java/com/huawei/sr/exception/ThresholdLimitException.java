/*
 * Checked exception whose message is passed straight to the Exception constructor.
 */
package com.huawei.sr.exception;

public class ThresholdLimitException extends Exception {

    public ThresholdLimitException(String errorMsg) {
        super(errorMsg);
    }
}
