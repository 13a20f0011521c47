/*
 * Base Spring application event for system status notifications, carrying only its source.
 */
package com.huawei.framework.event;

import org.springframework.context.ApplicationEvent;

/**
 * Define Event
 *
 */
public class SystemStatusEvent extends ApplicationEvent {
    public SystemStatusEvent(Object source) {
        super(source);
    }
}
