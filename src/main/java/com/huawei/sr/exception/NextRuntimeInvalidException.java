/*
 * RecordableException subtype. The four-argument constructor sets sendLog, event ID, error code
 * and payload; the message-only constructor leaves them at defaults.
 */
package com.huawei.sr.exception;

public class NextRuntimeInvalidException extends RecordableException
{
    public NextRuntimeInvalidException(String message)
    {
        super(message);
    }

    public NextRuntimeInvalidException(String message, long eventId, long errorCode, Object obj)
    {
        super(message, eventId, errorCode, obj);
    }

}
