// Replaces the storage array's SDK: how a metric's values are merged.
package com.huawei.thirdpart.ism.report.sdk.model.collect.converge;

/**
 * Merge kind of a metric.
 */
public enum DataType {
    SUM, AVG, MAX, MIN, WEIGHT_AVG
}
