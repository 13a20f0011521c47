/*
 * Checked exception with an optional numeric error code that defaults to -1. Constructors taking
 * errCode set it; the others leave -1, e.g. new ReportException("x", cause).getErrorCode() returns
 * -1.
 */
package com.huawei.sr.exception;

public class ReportException extends Exception
{
    private static final long serialVersionUID = -8799603074765526651L;

    private long errorCode = -1;

    public ReportException(String message)
    {
        super(message);
    }

    public ReportException(String message, long errCode)
    {
        super(message);
        this.errorCode = errCode;
    }

    /**
     * With no message given, getMessage falls back to the cause's toString, as
     * Throwable(Throwable) does.
     */
    public ReportException(long errCode, Throwable cause)
    {
        super(cause);
        this.errorCode = errCode;
    }

    public ReportException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ReportException(String message, long errCode, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errCode;
    }

    public ReportException(Throwable cause)
    {
        super(cause);
    }

    public long getErrorCode()
    {
        return errorCode;
    }

    /**
     * Takes an int, so codes beyond the int range can be set only through the constructors.
     */
    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

}
