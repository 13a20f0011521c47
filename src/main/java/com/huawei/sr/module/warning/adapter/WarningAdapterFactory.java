/*
 * Holds two fixed, read-only lookup tables: one maps a key to the WarningAdapter instance that
 * rewrites a metric JSON object, and the other maps one key to another. Each value in the
 * conversion table is itself a key of the adapter table, so a converted key always resolves to an
 * adapter.
 */
package com.huawei.sr.module.warning.adapter;

import com.huawei.sr.module.warning.adapter.impl.FullCopyWarningAdapter;
import com.huawei.sr.module.warning.adapter.impl.UnmapWarningAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * @className WarningAdapterFactory
 * @description object class
 */
public class WarningAdapterFactory {
    /**
     * Each adapter is created once and shared by all callers; the adapters shown keep no state, so
     * sharing them is harmless.
     */
    private static final Map<String, WarningAdapter> WARNING_ADAPTER_MAP = Collections
            .unmodifiableMap(new HashMap<String, WarningAdapter>() {
                {
                    put("207_1339", new UnmapWarningAdapter());
                    put("207_1340", new FullCopyWarningAdapter());
                }
            });

    private static final Map<String, String> WARNING_ADAPTER_METRIC_CONVERT_MAP = Collections
            .unmodifiableMap(new HashMap<String, String>() {
                {
                    put("207_1154", "207_1339");
                    put("207_1166", "207_1340");
                }
            });

    /**
     * @param resId 适配器键
     * @return WarningAdapter
     */
    public static WarningAdapter getAdapter(String resId) {
        // Returns null for any key that is not registered, so callers must check the result before
        // calling apply.
        return WARNING_ADAPTER_MAP.get(resId);
    }

    /**
     * @return Map<String,String> map
     */
    public static Map<String, String> getMetricConvertMap() {
        // The returned map is unmodifiable; calling put or remove on it throws
        // UnsupportedOperationException.
        return WARNING_ADAPTER_METRIC_CONVERT_MAP;
    }
}
