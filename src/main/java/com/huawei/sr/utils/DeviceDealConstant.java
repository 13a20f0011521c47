package com.huawei.sr.utils;

import com.huawei.framework.utils.RuntimeUtils;

/**
 * The Device deal constant
 *
 */
public class DeviceDealConstant {

    /**
     * Service Name: DEFAULT
     */
    public static final String DEFAULT_SERVICE_NAME = "defaultDeviceDealImpl";

    /**
     * Service Name: CONVERGE
     */
    public static final String CONVERGE_SERVICE_NAME = "convergeDeviceDealImpl";

    /**
     * Service Name: XSERIES
     */
    public static final String XSERIAL_SERVICE_NAME = "xserialDeviceDealImpl";

    /**
     * Service Name: ASERIES
     */
    public static final String ASERIAL_SERVICE_NAME = "aserialDeviceDealImpl";

    /**
     * Service Name: MICRO
     */
    public static final String MICRO_SERVICE_NAME = "microDeviceDealImpl";

    /**
     * Service Name: COMPUTE
     */
    public static final String COMPUTE_SERVICE_NAME = "computeDeviceDealImpl";

    /**
     * Cached answer. Null means the product file has not been queried yet in this process.
     */
    private static Boolean isSupportOmAI = null;

    private static final String SUPPORT_AI_COMMAND =
            "grep 'IsSupportOmAI=' /OSM/component/omm_infra/conf/product_ini/spec/product.ini |awk -F '=' '{print $2}'";

    /**
     * is support om AI
     *
     * @return true support om AI false not
     */
    public static boolean isSupportOmAI() {
        if (isSupportOmAI != null) {
            return isSupportOmAI;
        }
        String str = RuntimeUtils.queryProductIni(SUPPORT_AI_COMMAND);
        // When the query yields nothing, support is assumed and cached, so the file is not read
        // again.
        if (str == null ) {
            isSupportOmAI = true;
            return true;
        }
        // Only "1" (case ignored) means support. Any other text, including an empty string, caches
        // false.
        isSupportOmAI = str.equalsIgnoreCase("1");

        return isSupportOmAI;
    }
}
