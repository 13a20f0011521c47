/*
 * Status event whose source SystemStatus casts to Boolean and keeps as the mounted flag.
 */
package com.huawei.sr.event;

import com.huawei.framework.event.SystemStatusEvent;

public class PmsLunMountedEvent extends SystemStatusEvent
{

    public PmsLunMountedEvent(Object source)
    {
        super(source);
    }

}
