/*
 * Checked exception holding just a message string, without cause or code.
 */
package com.huawei.sr.exception;

public class DatabaseInitializeFailedException extends Exception
{
    public DatabaseInitializeFailedException(String message)
    {
        super(message);
    }
}
