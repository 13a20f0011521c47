/*
 * Checked exception that carries only a message, with no cause or code.
 */
package com.huawei.sr.exception;

public class AmountLimitException extends Exception
{
    public AmountLimitException(String message)
    {
        super(message);
    }
}
