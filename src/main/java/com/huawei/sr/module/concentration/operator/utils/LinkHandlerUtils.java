/*
 * Counts the link objects of one array link type on a device connection, then fetches that many
 * performance records in a single batch call. The count query is filtered by the FC link
 * array-type tag when moType is the FC link type, and by the iSCSI link tag for any other moType.
 * The same filter list then drives the fetch. The result is null when the count is zero or when
 * the fetch throws IsmException; that exception is logged and not rethrown.
 */
package com.huawei.sr.module.concentration.operator.utils;

import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.exception.IsmException;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Param;
import com.huawei.thirdpart.ism.tlv.bean.Record;
import com.huawei.thirdpart.ism.tlv.lang.UnsignedInt32;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Link handler utils
 *
 */
public class LinkHandlerUtils {
    private static final Logger logger = LoggerFactory.getLogger(LinkHandlerUtils.class);

    /**
     * Link type E1
     */
    public static final int LINK_TYPE_E_1 = 1;

    /**
     * Link type E2
     */
    public static final int LINK_TYPE_E_2 = 2;

    /**
     * Get records by type
     *
     * @param conn
     *            connection
     * @param linkType
     *            link type
     * @param moType
     *            managed object type
     * @return records
     */
    public static List<Record> getRecordsByType(BaseConnection conn, int linkType, int moType) {
        // One filter list serves both the count and the fetch, so the fetch is restricted to the
        // same link type that was counted.
        List<Param> params = new ArrayList<>();
        // Get the number of link objects of the given link type
        int resourceCount;
        // Only the FC link type takes this branch; every other moType, iSCSI or not, is counted as
        // an iSCSI link.
        if (moType == PerfStatObjectType.ObjectTypeEnum.FC_LINK.getValue()) {
            Param param = new Param(TLV.FcLink.ARRAYTYPE.getParamIndex(), TLV.FcLink.ARRAYTYPE.getParamType(),
                    new UnsignedInt32(linkType));
            params.add(param);
            resourceCount = conn.pmCountByCondition(PerfStatObjectType.ObjectTypeEnum.FC_LINK.getValue(), params);
        }
        else {
            Param param = new Param(TLV.IscsiLink.ARRAYTYPE.getParamIndex(), TLV.IscsiLink.ARRAYTYPE.getParamType(),
                    new UnsignedInt32(linkType));
            params.add(param);
            resourceCount = conn.pmCountByCondition(PerfStatObjectType.ObjectTypeEnum.ISCSI_LINK.getValue(), params);
        }

        List<Record> records = null;
        // A zero count returns null instead of an empty list, so callers must check for null.
        if (0 == resourceCount) {
            return null;
        }
        try {
            // The count serves as the batch size, so at most that many records are requested in
            // one call.
            records = conn.pmGetBacthNextNew(moType, params, resourceCount);
        }
        catch (IsmException ismException) {
            logger.error("moType {} error, message is {}", moType, ismException.getMessage());
        }
        return records;
    }
}
