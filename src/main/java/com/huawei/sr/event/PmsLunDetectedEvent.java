/*
 * Status event; SystemStatus expects an EventData source holding the detected PmsLunInfo.
 */
package com.huawei.sr.event;

import com.huawei.framework.event.SystemStatusEvent;

public class PmsLunDetectedEvent extends SystemStatusEvent
{

    public PmsLunDetectedEvent(Object source)
    {
        super(source);
    }

}
