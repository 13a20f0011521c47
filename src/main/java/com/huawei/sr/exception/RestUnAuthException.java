/*
 * Checked exception raised with or without a message; it has no code or cause.
 */
package com.huawei.sr.exception;

public class RestUnAuthException extends Exception
{
    public RestUnAuthException(String message)
    {
        super(message);
    }
    
    public RestUnAuthException()
    {
        super();
    }
}
