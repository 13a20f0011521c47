/*
 * Groups module names: the set loaded together after DB in normal operation, and the set affected
 * by a collection mode change.
 */
package com.huawei.framework.utils;

import com.huawei.framework.context.ModuleName;

public class ModuleConstant {
    /**
     * Common Operating Modes
     */
    static final String[] NORMAL_MODE = {ModuleName.CONCENTRATION.getValue(), ModuleName.ARCHIVE.getValue(),
            ModuleName.EXPORT.getValue(),ModuleName.THRESHOLD_WARNING.getValue(),
            ModuleName.CAPACITYDATA_COLLECT.getValue(), ModuleName.PERFORMANCEDATA_COLLECT.getValue(),
            ModuleName.PERFORMANCE_PREDICT.getValue(), ModuleName.ABNORMAL_DETECTION.getValue()};
    /**
     * Modules that need to be Loaded when Collection Mode is Changed
     */
    private static final String[] COLLECTION_SWITCH_EFFECT_MODE = {ModuleName.DOWNLOAD.getValue(), ModuleName.CAPACITYDATA_COLLECT.getValue()};

    /**
     * Returns the array itself, not a copy, so any change a caller makes is seen by every later
     * caller.
     */
    public static String[] getCollectionSwitchEffectMode() {
        return COLLECTION_SWITCH_EFFECT_MODE;
    }
}
