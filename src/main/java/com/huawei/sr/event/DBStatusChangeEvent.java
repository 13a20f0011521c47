/*
 * Status event whose EventData source SystemStatus reads as Loaded, Unloaded or FAILED.
 */
package com.huawei.sr.event;

import com.huawei.framework.event.SystemStatusEvent;

public class DBStatusChangeEvent extends SystemStatusEvent
{

    public DBStatusChangeEvent(EventData source)
    {
        super(source);
    }

}
