/*
 * Hands out one log4j logger named "repeat". It is created once when the class loads, so every
 * caller writes to the same logger.
 */
package com.huawei.sr.sdk.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogUtils {

    private static final Logger REPEAT_LOGGER = LogManager.getLogger("repeat");

    /**
     * 获取repeat日志对象
     *
     * @return 日志对象
     */
    public static Logger getRepeatLogger() {
        return REPEAT_LOGGER;
    }

}
