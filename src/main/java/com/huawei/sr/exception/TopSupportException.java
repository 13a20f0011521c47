/*
 * Checked exception that carries only a message, with no cause or code.
 */
package com.huawei.sr.exception;

public class TopSupportException extends Exception
{
    public TopSupportException(String message)
    {
        super(message);
    }
}
