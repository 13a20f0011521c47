package com.huawei.sr.event;

/**
 * Source object of the system events: a payload and the time it was raised.
 */
public class EventData {
    private final Object data;

    private final long time;

    public EventData(Object data, long time) {
        this.data = data;
        this.time = time;
    }

    public Object getData() {
        return data;
    }

    public long getTime() {
        return time;
    }
}
