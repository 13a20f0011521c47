package com.huawei.sr.module.communal.query.deal.inf;

/**
 * Define perform query capacity on some special device rules
 *
 */
public interface IDeviceDealStrategy {
    /**
     * Device preset capacity
     *
     * @param esn
     *            Device ESN
     * @return Device preset capacity
     */
    int getPreConfiguredCapacity(String esn);

    /**
     * Analyze data period according to device esn and model
     *
     * @param esn
     *            Device ESN
     * @param perfParamType
     *            Device type
     * @return Query period
     */
    int analyzeDataPeriod(String esn, int perfParamType);

    /**
     * Get the maximum total amount of memory written to special services
     *
     * @param esn
     *            Device ESN
     * @return Maximum total amount of memory written to special service
     */
    long getMaxSwapWriteTotal(String esn);

    /**
     * Gets the maximum write speed to special services
     *
     * @param esn
     *            Device ESN
     * @return Maximum write speed for special services
     */
    long getMaxSwapWriteSpeed(String esn);

    /**
     * Special device for performance analysis
     *
     * @param esn
     *            Special device ESN
     * @return Whether the analysis condition is met or not
     */
    boolean isDoradoDevice(String esn);
}
