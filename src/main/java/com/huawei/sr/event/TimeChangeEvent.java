/*
 * Spring application event; ScheduleTaskRebuildListener acts only when its source equals "time".
 */
package com.huawei.sr.event;

import org.springframework.context.ApplicationEvent;

public class TimeChangeEvent extends ApplicationEvent
{

    public TimeChangeEvent(Object source)
    {
        super(source);
    }

}
