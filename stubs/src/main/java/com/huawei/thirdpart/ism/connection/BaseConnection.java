// Replaces the storage array's SDK: the pm* requests to the array and their paging.
package com.huawei.thirdpart.ism.connection;

import com.huawei.thirdpart.ism.exception.IsmException;
import com.huawei.thirdpart.ism.tlv.TLVUtils;
import com.huawei.thirdpart.ism.tlv.TlvMoMsg;
import com.huawei.thirdpart.ism.tlv.bean.DataPackage;
import com.huawei.thirdpart.ism.tlv.bean.Param;
import com.huawei.thirdpart.ism.tlv.bean.Record;
import com.huawei.thirdpart.ism.tlv.lang.IsmInteger;
import com.huawei.thirdpart.ism.tlv.lang.UnsignedInt32;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Builds the pm* request packages (TYPE at index 0) and pages through the replies. A page ends the
 * data when its last record carries tag 0xfff = 1 (that record is dropped); another 0xfff value is
 * thrown as IsmException. Subclasses carry one package per {@link #transmit}.
 */
public abstract class BaseConnection {
    private static final long CMD_GET = 55834574848L;

    private static final long CMD_COUNT = 55834632192L;

    private static final long CMD_BATCH = 55834624000L;

    private static final long CMD_ASSOCIATE = 55834615808L;

    private static final int PAGE_SIZE = 32;

    private static final int STATUS_TAG = 0xfff;

    protected int port;

    protected BaseConnection() {
    }

    /**
     * Sends one request package and returns the decoded reply.
     */
    protected DataPackage transmit(DataPackage request) {
        throw new IsmException(65540L);
    }

    public Record pmGet(int moType, String moid) {
        List<Param> params = new ArrayList<>(Collections.singletonList(typeParam(moType)));
        if (moid != null && !moid.isEmpty()) {
            params.add(new Param(TlvMoMsg.ID.getParamIndex(), TlvMoMsg.ID.getParamType(), moid));
        }
        List<Record> records = send(CMD_GET, params);
        return records.isEmpty() ? null : records.get(0);
    }

    public int pmCount(int moType, List<Param> filters) {
        List<Record> records = send(CMD_COUNT, TLVUtils.addParam(filters, typeParam(moType)));
        Object count = records.isEmpty() ? null : records.get(0).getParamValue(TlvMoMsg.COUNT.getParamIndex());
        if (!(count instanceof IsmInteger)) {
            throw new IsmException(33L);
        }
        return ((IsmInteger) count).intValue();
    }

    public int pmCountByCondition(int moType, List<Param> filters) {
        return pmCount(moType, filters);
    }

    public List<Record> pmAssociate(int srcType, int assocType, String assocId) {
        return cursorPages(CMD_ASSOCIATE, TLVUtils.addParam(Collections.emptyList(), typeParam(srcType),
                new Param(TlvMoMsg.ASSOCIATEOBJTYPE.getParamIndex(), TlvMoMsg.ASSOCIATEOBJTYPE.getParamType(),
                        new UnsignedInt32(assocType)),
                new Param(TlvMoMsg.ASSOCIATEOBJID.getParamIndex(), TlvMoMsg.ASSOCIATEOBJID.getParamType(), assocId)));
    }

    /**
     * All objects; each next page is asked with ID = the last ID received (a cursor).
     */
    public List<Record> pmGetBacthNext(int moType, List<Param> filters) {
        return cursorPages(CMD_BATCH, TLVUtils.addParam(filters, typeParam(moType)));
    }

    /**
     * All objects by range: QUERYCONDITION {"range" : "S-count"} with S = 0, 32, 64, ...
     */
    public List<Record> pmGetBacthNextNew(int moType, List<Param> filters, int count) {
        List<Record> result = new ArrayList<>();
        for (int start = 0; ; start += PAGE_SIZE) {
            Param range = new Param(TlvMoMsg.QUERYCONDITION.getParamIndex(), TlvMoMsg.QUERYCONDITION.getParamType(),
                    String.format(Locale.ROOT, "{\"range\" : \"%d-%d\"}", start, count));
            if (!addPage(result, send(CMD_BATCH, TLVUtils.addParam(filters, typeParam(moType), range)))) {
                return result;
            }
        }
    }

    public void close() {
    }

    private List<Record> cursorPages(long cmd, List<Param> params) {
        List<Record> result = new ArrayList<>();
        List<Param> request = params;
        while (addPage(result, send(cmd, request))) {
            String cursor = result.get(result.size() - 1).getParamStrValue(TlvMoMsg.ID.getParamIndex());
            request = TLVUtils.addParam(params, new Param(TlvMoMsg.ID.getParamIndex(), TlvMoMsg.ID.getParamType(), cursor));
        }
        return result;
    }

    /**
     * Adds a page's records; false when the data has ended.
     */
    private boolean addPage(List<Record> result, List<Record> page) {
        if (page.isEmpty()) {
            return false;
        }
        Record last = page.get(page.size() - 1);
        Object status = last.getParamValue(STATUS_TAG);
        if (status == null) {
            result.addAll(page);
            return true;
        }
        long code = ((Number) status).longValue();
        if (code != 1) {
            throw new IsmException(code);
        }
        result.addAll(page.subList(0, page.size() - 1));
        return false;
    }

    private List<Record> send(long cmd, List<Param> params) {
        DataPackage reply = transmit(TLVUtils.param2DP(cmd, params));
        return reply == null ? new ArrayList<>() : reply.getRecordset();
    }

    private static Param typeParam(int moType) {
        return new Param(TlvMoMsg.TYPE.getParamIndex(), TlvMoMsg.TYPE.getParamType(), new UnsignedInt32(moType));
    }
}
