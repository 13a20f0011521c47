// Replaces the storage array's SDK: content of one performance statistics file.
package com.huawei.thirdpart.ism.report.sdk.model.collect;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * File start time and period (ms) plus the samples per object type.
 */
@Getter
@Setter
public class PerfStatHisFileInfo {
    private long startTime;

    private long period;

    private Map<Integer, List<PerfStatHisObject>> objectTypeToDatasMapping = new LinkedHashMap<>();
}
