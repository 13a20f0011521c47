/*
 * Converts LUN settings between the Jackson-facing PmsLunInfo and the ccdb-facing CcdbInfo and
 * fills defaults; every method returns null for null input.
 */
package com.huawei.sr.module.communal.space.utils;

import com.huawei.sr.module.communal.space.HasPmsLun;
import com.huawei.sr.module.communal.space.bean.CcdbInfo;
import com.huawei.sr.module.communal.space.bean.PmsLunInfo;

public class CcdbUtil {
    private static final int DEFAULT_STORE_DURATION = 1;

    public static CcdbInfo transPmsLunInfo2CcdbInfo(PmsLunInfo pmsLunInfo) {
        if (pmsLunInfo == null) {
            return null;
        }
        CcdbInfo ccdbInfo = new CcdbInfo();
        ccdbInfo.setStoreDuration(pmsLunInfo.getStoreDuration());
        ccdbInfo.setRetentionSwitch(pmsLunInfo.getRetentionSwitch());
        // The string pool id must hold a decimal integer, such as "3", or parseInt throws
        // NumberFormatException; retentionSwitch above must be non-null to unbox.
        ccdbInfo.setStoragepoolId(Integer.parseInt(pmsLunInfo.getPoolId()));
        ccdbInfo.setLunName(pmsLunInfo.getLunName());
        ccdbInfo.setHasPmsLun(HasPmsLun.EXIST.getValue()); // pmsLunInfo is null mean doesn't have pms lun at all
        return ccdbInfo;
    }

    public static PmsLunInfo transCcdbInfo2PmsLuninfo(CcdbInfo ccdbInfo) {
        if (ccdbInfo == null) {
            return null;
        }
        PmsLunInfo pmsLunInfo = new PmsLunInfo();
        // Fields copy only when the row is marked EXIST, else null and zero defaults remain; an
        // int pool id of 3 becomes "3".
        if (ccdbInfo.getHasPmsLun() == HasPmsLun.EXIST.getValue()) {
            pmsLunInfo.setStoreDuration(ccdbInfo.getStoreDuration());
            pmsLunInfo.setRetentionSwitch(ccdbInfo.getRetentionSwitch());
            pmsLunInfo.setPoolId("" + ccdbInfo.getStoragepoolId());
            pmsLunInfo.setLunName(ccdbInfo.getLunName());
        }
        return pmsLunInfo;
    }

    /**
     * Changes the given object in place and returns it: a store duration of 0 or -5 becomes 1,
     * while 7 stays 7.
     */
    public static CcdbInfo checkAndSetDefualtValue(CcdbInfo ccdbInfo) {
        if (ccdbInfo == null) {
            return null;
        }
        if (ccdbInfo.getStoreDuration() <= 0) {
            ccdbInfo.setStoreDuration(DEFAULT_STORE_DURATION);
        }

        return ccdbInfo;
    }
}
