/*
 * Maps the threshold alarm levels to stored integer codes 1 to 3 and back; 0 is not a level.
 */
package com.huawei.sr.module.database.bean;

/**
 * 阈值告警级别，名称与ThresholdAlarmConstant中告警常量的前缀一致
 */
public enum LevelType {
    /**
     * 警告
     */
    WARN(1),

    /**
     * 重要
     */
    MAJOR(2),

    /**
     * 紧急
     */
    CRITICAL(3);

    private final int value;

    LevelType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for an unknown code.
     */
    public static LevelType convert(int value) {
        // Scans every constant: convert(3) gives CRITICAL, while convert(0) or convert(4) gives
        // null, which callers must check before use.
        for (LevelType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
