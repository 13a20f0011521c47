package com.huawei.sr.exception;

/**
 * Checked exception that carries only a message, with no cause or code.
 */
public class ObjectNotExistException extends Exception
{
    public ObjectNotExistException(String message)
    {
        super(message);
    }
}
