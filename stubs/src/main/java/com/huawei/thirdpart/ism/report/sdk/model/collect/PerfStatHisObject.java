// Replaces the storage array's SDK: one object's sample in a performance statistics file.
package com.huawei.thirdpart.ism.report.sdk.model.collect;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Samples of one object from startTime (ms); each row of data is aligned with dataTypes (metric ids).
 */
@Getter
@Setter
public class PerfStatHisObject {
    private int objectType;

    private String resId;

    private String resName;

    private long startTime;

    private long period;

    private List<Integer> dataTypes = new ArrayList<>();

    private List<long[]> data = new ArrayList<>();
}
