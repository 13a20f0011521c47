/*
 * Status event announcing the system start mode through the Spring context.
 */
package com.huawei.framework.event;

/**
 * SystemStartModeEvent
 *
 */
public class SystemStartModeEvent extends SystemStatusEvent {
    public SystemStartModeEvent(Object source) {
        super(source);
    }
}
