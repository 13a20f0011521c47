// Replaces the storage array's SDK: text dump for debug logs.
package com.huawei.thirdpart.ism.connection.log;

/**
 * Gives a loggable text.
 */
public interface ILogFilter {
    String log();
}
