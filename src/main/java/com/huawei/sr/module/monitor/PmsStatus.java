/*
 * States that the local and remote PMS managers report to the monitor.
 */
package com.huawei.sr.module.monitor;

public enum PmsStatus {
    Running,
    Stopped,
    Unknown,
    ;
}
