/*
 * Checked exception with no message; getMessage on it returns null.
 */
package com.huawei.sr.exception;

public class ReadInfoFromDBException extends Exception {

    public ReadInfoFromDBException() {

    }
}
