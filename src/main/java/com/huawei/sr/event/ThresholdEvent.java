/*
 * Plain Spring application event carrying an arbitrary source object.
 */
package com.huawei.sr.event;

import org.springframework.context.ApplicationEvent;

public class ThresholdEvent extends ApplicationEvent
{

    public ThresholdEvent(Object source)
    {
        super(source);
    }

}
