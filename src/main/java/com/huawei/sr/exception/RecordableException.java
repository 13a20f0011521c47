/*
 * Checked exception that can carry an event ID, an error code and a payload object. Only the
 * four-argument constructor sets them, and it also turns sendLog on. With the message-only
 * constructor sendLog stays false, the codes stay 0 and the payload stays null.
 */
package com.huawei.sr.exception;

public class RecordableException extends Exception
{
    private long errorCode;

    private long eventId;

    private boolean sendLog = false;

    private Object obj;

    public RecordableException(String msg)
    {
        super(msg);
    }

    public RecordableException(String msg, long eventId, long errorCode, Object obj)
    {
        super(msg);
        this.sendLog = true;
        this.eventId = eventId;
        this.errorCode = errorCode;
        this.obj = obj;
    }

    public long getErrorCode()
    {
        return errorCode;
    }

    public boolean isSendLog()
    {
        return sendLog;
    }

    public Object getObj()
    {
        return obj;
    }

    public long getEventId()
    {
        return eventId;
    }

}
