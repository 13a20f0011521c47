/*
 * Checked exception built from a message alone; no cause or error code.
 */
package com.huawei.sr.exception;

public class ConfigLoadFailedException extends Exception
{
    public ConfigLoadFailedException(String message)
    {
        super(message);
    }
}
