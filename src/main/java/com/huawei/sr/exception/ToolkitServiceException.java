/*
 * Checked exception pairing a message with a numeric error code that is fixed at construction and
 * read through getErrorCode.
 */
package com.huawei.sr.exception;

public class ToolkitServiceException extends Exception
{
    private long errorCode;

    public ToolkitServiceException(long errorCode, String msg)
    {
        super(msg);
        this.errorCode = errorCode;
    }

    public long getErrorCode()
    {
        return errorCode;
    }
}
