/*
 * Status event; SystemStatus expects an EventData source whose data is a result string.
 */
package com.huawei.sr.event;

import com.huawei.framework.event.SystemStatusEvent;

public class PmsLunDeletedEvent extends SystemStatusEvent
{

    public PmsLunDeletedEvent(Object source)
    {
        super(source);
    }

}
