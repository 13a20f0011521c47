/*
 * Checked exception built from a message alone; no cause or error code.
 */
package com.huawei.sr.exception;

public class ParamErrorException extends Exception
{
    public ParamErrorException(String message)
    {
        super(message);
    }
}
