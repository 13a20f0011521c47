/*
 * Implements BaseConnection by tunnelling TLV requests through a single REST endpoint instead of a
 * socket. A request's parameter list is packed into a DataPackage, serialised, Base64-encoded and
 * posted with a pid chosen from cmdForwardMap. The Base64 tlvResponseInfo in the reply is decoded
 * back into Records. The pm* methods build the parameter lists and either fetch once
 * (invoke/getBatch) or page through results (getBatchNextInner, pmGetBacthNextNew). The one
 * mutable instance state is restConnction, which sendDataPackage replaces via
 * rebuildRestConnection when a post fails with a timeout, refusal or 503 message.
 */
package com.huawei.sr.module.connection;

import com.alibaba.fastjson.JSONObject;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.common.util.VerifyUtil;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.connection.IRecordValidator;
import com.huawei.thirdpart.ism.connection.log.DataPakcageLogFilter;
import com.huawei.thirdpart.ism.connection.log.ILogFilter;
import com.huawei.thirdpart.ism.exception.IsmException;
import com.huawei.thirdpart.ism.rest.connction.RestConnction;
import com.huawei.thirdpart.ism.rest.connction.RestConnctionWithoutAuth;
import com.huawei.thirdpart.ism.tlv.TLVTag;
import com.huawei.thirdpart.ism.tlv.TLVUtils;
import com.huawei.thirdpart.ism.tlv.TlvMoMsg;
import com.huawei.thirdpart.ism.tlv.bean.DataPackage;
import com.huawei.thirdpart.ism.tlv.bean.Param;
import com.huawei.thirdpart.ism.tlv.bean.Record;
import com.huawei.thirdpart.ism.tlv.lang.IsmInteger;
import com.huawei.thirdpart.ism.tlv.lang.UnsignedInt32;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * tlv2cfg 接口请求和响应
 **/
@Component
public class TLV2CfgConnectionImpl extends BaseConnection {
    private static final Logger logger = LoggerFactory.getLogger(TLV2CfgConnectionImpl.class);

    private static final int SPACE_PID = 327;

    private static final int CFG_PID = 266;

    private static final int LICENSE_PID = 571;

    private static final int REMOTEREPLICA_PID = 648;

    private RestConnction restConnction;

    // 通过cmdword和msgtype转发到指定rest接口
    private static Map<String, Integer> cmdForwardMap = new HashMap<>();

    private static final int COMMAND = 266;

    /**
     * Substrings of an exception message that make sendDataPackage rebuild the REST connection and
     * retry once, rather than failing.
     */
    private static String[] rebuildKey = {"timed out", "503 Service Unavailable", "refused"};

    static {
        cmdForwardMap.put("57503_55834574848", SPACE_PID);

        cmdForwardMap.put("61_55834574848", CFG_PID);

        cmdForwardMap.put("0_55847747756", CFG_PID);

        cmdForwardMap.put("263_55834624000", REMOTEREPLICA_PID);
        cmdForwardMap.put("263_55834632192", REMOTEREPLICA_PID);

        cmdForwardMap.put("0_55850565637", LICENSE_PID);
    }

    public TLV2CfgConnectionImpl() {
        rebuildRestConnection();
    }

    public TLV2CfgConnectionImpl(RestConnction restConnction) {
        this.restConnction = restConnction;
    }

    /**
     * Replaces the shared restConnction field in place; a post already running on the old object
     * is not affected.
     */
    public void rebuildRestConnection() {
        String masterIp = "127.0.0.1";
        restConnction = new RestConnctionWithoutAuth(masterIp, String.valueOf(MonitorToolUtils.getDefaultCfgPort()));
    }

    public int getPort() {
        return port;
    }

    @Override
    public void close() {
        // No socket or stream is held (getSocket returns null), so there is nothing to release.
        return;
    }

    public String getUrl() {
        return "/cfg/system/tlv2cfg";
    }

    @Override
    public Record pmGet(int moType, String moid) throws IsmException {
        Param moTypeParam = new Param(TlvMoMsg.TYPE.getParamIndex(), TlvMoMsg.TYPE.getParamType(),
                new UnsignedInt32(moType));
        List<Param> tlvParams = new ArrayList<>();
        tlvParams.add(moTypeParam);

        // The ID parameter is only added for a non-empty moid, so a null or "" moid fetches by
        // type alone.
        if (moid != null && !"".equals(moid)) {
            Param moidParam = new Param(TlvMoMsg.ID.getParamIndex(), TlvMoMsg.ID.getParamType(),
                    moid);
            tlvParams.add(moidParam);
        }

        return invoke(55834574848L, tlvParams);
    }

    public Record invoke(long cmdWord, List<Param> tlvParams) throws IsmException {
        List<Record> datas = getBatch(cmdWord, tlvParams);
        // Returns only the first record; an empty reply gives null, not an exception.
        return datas.isEmpty() ? null : datas.get(0);
    }

    @Override
    public int pmCount(int moType, List<Param> tlvParams) throws IsmException {
        Param moTypeParam = new Param(TlvMoMsg.TYPE.getParamIndex(), TlvMoMsg.TYPE.getParamType(),
                new UnsignedInt32(moType));
        Record record = invoke(55834632192L, TLVUtils.addParam(tlvParams, moTypeParam));
        // A missing reply or a COUNT value that is not an IsmInteger both become IsmException(33),
        // so callers never get a made-up zero.
        Object obj = record == null ? null : record.getParamValue(TlvMoMsg.COUNT.getParamIndex());
        if (!(obj instanceof IsmInteger)) {
            throw new IsmException(33L);
        }

        return ((IsmInteger) obj).intValue();
    }

    @Override
    public int pmCountByCondition(int moType, List<Param> tlvParams) throws IsmException {
        return pmCount(moType, tlvParams);
    }

    @Override
    public List<Record> pmAssociate(int srcMOType, int associateMOType, String associateMOID) throws IsmException {
        Param srcmoTypeParam = new Param(TlvMoMsg.TYPE.getParamIndex(), TlvMoMsg.TYPE.getParamType(),
                new UnsignedInt32(srcMOType));
        Param associateMOTypeParam = new Param(TlvMoMsg.ASSOCIATEOBJTYPE.getParamIndex(),
                TlvMoMsg.ASSOCIATEOBJTYPE.getParamType(), new UnsignedInt32(associateMOType));
        Param associateMOIDParam = new Param(TlvMoMsg.ASSOCIATEOBJID.getParamIndex(),
                TlvMoMsg.ASSOCIATEOBJID.getParamType(), associateMOID);
        // Pages through associated objects using TlvMoMsg.ID as the cursor; the empty lambda is a
        // validator that accepts everything.
        return getBatchNextInner(55834615808L,
                TLVUtils.addParam(Collections.EMPTY_LIST, srcmoTypeParam, associateMOTypeParam, associateMOIDParam),
                TlvMoMsg.ID, (r) -> {
                });
    }

    public List<Record> getBatch(long cmdWord, List<Param> tlvParams) throws IsmException {
        DataPackage returnData = sendAndReceive(cmdWord, tlvParams, null);
        // sendAndReceive can return null here only if it returns null outright; its own failures
        // arrive as an exception instead.
        if (null == returnData) {
            return new ArrayList<>();
        }

        return returnData.getRecordset();
    }

    @Override
    public List<Record> pmGetBacthNext(int moType, List<Param> tlvParams) throws IsmException {
        Param moTypeParam = new Param(TlvMoMsg.TYPE.getParamIndex(), TlvMoMsg.TYPE.getParamType(),
                new UnsignedInt32(moType));

        Param moRangeParam = null;
        // Only CIFS_SHARE queries carry an extra QUERYCONDITION parameter; every other type is
        // paged by ID alone.
        if (PerfStatObjectType.ObjectTypeEnum.CIFS_SHARE.getValue() == moType) {
            String formater = "{\"query\":[{\"19\":\"2\"}]}";
            moRangeParam = new Param(TlvMoMsg.QUERYCONDITION.getParamIndex(),
                    TlvMoMsg.QUERYCONDITION.getParamType(), formater);
        }

        return getBatchNextInner(55834624000L, moRangeParam == null ? TLVUtils.addParam(tlvParams, moTypeParam)
                : TLVUtils.addParam(tlvParams, moTypeParam, moRangeParam), TlvMoMsg.ID, (r) -> {
                });
    }

    @Override
    public List<Record> pmGetBacthNextNew(int moType, List<Param> tlvParams, int count) throws IsmException {
        Param moTypeParam = new Param(TlvMoMsg.TYPE.getParamIndex(), TlvMoMsg.TYPE.getParamType(),
                new UnsignedInt32(moType));

        Param moRangeParam;
        List<Record> dataList = new ArrayList<>();
        // Pages by an index range instead of an ID cursor. The lower bound moves up 32 (size + 1)
        // each round while the upper bound stays at count. For count = 100, the requests carry
        // "0-100", then "32-100", then "64-100", until a reply is empty or its last record carries
        // error code 1.
        String formater = "{\"range\" : \"%1$d-%2$d\"}";
        int start = 0;
        int size = 31;
        moRangeParam = new Param(TlvMoMsg.QUERYCONDITION.getParamIndex(),
                TlvMoMsg.QUERYCONDITION.getParamType(), String.format(Locale.ROOT, formater, start, count));
        List<Record> datas = getBatch(55834624000L, TLVUtils.addParam(tlvParams, moTypeParam, moRangeParam));
        while (!datas.isEmpty()) {
            // Every record except the last is kept right away; the last one is checked for the
            // 0xfff error tag before it is kept.
            for (int i = 0; i < datas.size() - 1; i++) {
                dataList.add(datas.get(i));
            }
            Record lastRecord = datas.get(datas.size() - 1);
            if (!TLVUtils.containTag(lastRecord, 0xfff) || lastRecord.getParamValue(0xfff) == null) {
                start = start + size + 1;
                dataList.add(lastRecord);
                // The same Param object is changed in place and added again, so each request sends
                // the updated range.
                moRangeParam.setValue(String.format(Locale.ROOT, formater, start, count));
                datas = getBatch(55834624000L, TLVUtils.addParam(tlvParams, moTypeParam, moRangeParam));
            } else {
                long errorcode = ((IsmInteger) lastRecord.getParamValue(0xfff)).longValue();
                // Error code 1 in the last record ends paging normally, and that record is not
                // added; any other code is thrown as an IsmException.
                if (errorcode == 1) {
                    break;
                }

                throw new IsmException(errorcode);
            }
        }
        return dataList;
    }

    public Socket getSocket() throws IsmException {
        return null;
    }

    private DataPackage sendAndReceive(long cmdWord, List<Param> tlvParams, IRecordValidator validator)
            throws IsmException {
        DataPackage sendData = TLVUtils.param2DP(cmdWord, tlvParams);
        // The moType is read before sending only to build the route key in sendDataPackage.
        UnsignedInt32 moType = getMoType(tlvParams);

        if (null != validator) {
            sendData.setRecordValidator(validator);
        }
        DataPackage receivedDataPackage = new DataPackage();

        try {
            // When TLVUtils.param2DP gives null, the empty DataPackage created above is returned,
            // so callers see no records instead of an error.
            if (null == sendData) {
                logger.error("senddata null!");
            } else {
                JSONObject response = sendDataPackage(sendData, cmdWord, moType);
                byte[] result = decodeResponseData(response);
                receivedDataPackage = decodeByteStream(result, Objects.requireNonNull(sendData).getRecordValidator());
                ILogFilter logFilter = new DataPakcageLogFilter(receivedDataPackage);
                String logInfo = System.lineSeparator() + logFilter.log();
                logger.debug("RECEIVE FROM : {}", logInfo);
            }
        } catch (IsmException exception) {
            StringBuilder loginfo = new StringBuilder();
            loginfo.append("Error: sendAndReceive Exception.").append(System.lineSeparator())
                    .append("connection: ").append(System.lineSeparator()).append("request msg: ");

            if (null != sendData) {
                loginfo.append(sendData.toString());
            }

            loginfo.append(System.lineSeparator()).append(".exception: ").append(exception.toString());

            logger.warn(loginfo.toString());
            throw exception;
        }
        return receivedDataPackage;
    }

    /**
     * Takes the value of the first parameter with index 0 as the object type. With no such
     * parameter, it returns an UnsignedInt32 built from -1, and that value becomes part of the
     * route key.
     */
    private UnsignedInt32 getMoType(List<Param> tlvParams) {
        UnsignedInt32 moType = new UnsignedInt32(-1);
        for (Param param : tlvParams) {
            if (0 == param.getIndex()) {
                return (UnsignedInt32) param.getValue();
            }
        }
        return moType;
    }

    private JSONObject sendDataPackage(DataPackage sendData, long cmdWord, UnsignedInt32 moType) {
        JSONObject response = new JSONObject();
        JSONObject reqBody = new JSONObject();
        try {
            byte[] bytes = sendData.toByteArray();
            if (null != bytes) {
                String reqTlvStr = Base64.getEncoder().encodeToString(bytes);
                // For example moType 57503 with cmdWord 55834574848 gives "57503_55834574848",
                // which maps to SPACE_PID (327); a pair with no entry is sent with CFG_PID (266).
                String routeKey = moType.longValue() + "_" + cmdWord;
                Integer pid = cmdForwardMap.get(routeKey);
                if (null == pid) {
                    pid = CFG_PID;
                }
                reqBody.put("tlvRequestInfo", reqTlvStr);
                reqBody.put("pid", pid);

                response = restConnction.post(getUrl(), reqBody);
            } else {
                logger.error("send message body is null");
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            // The retry reuses the reqBody already built. If the exception came before the body
            // was filled in, an empty body is posted. A failure on the retry is not caught here.
            if (StringUtils.containsAny(e.getMessage(), rebuildKey)) {
                rebuildRestConnection();
                response = restConnction.post(getUrl(), reqBody);
            } else {
                throw new IsmException(ErrorCodeConstant.REQUEST_PARAMETER_ERROR, e);
            }
        }

        return response;
    }

    /**
     * Bytes are returned only when the reply has an "error" object with code 0 and a "data" object
     * holding tlvResponseInfo. A missing "error", a null or non-zero code, or missing data all
     * give null.
     */
    private byte[] decodeResponseData(JSONObject data) {
        byte[] result = null;
        JSONObject errorInfo = (JSONObject) data.get("error");
        if (null != errorInfo) {
            Integer code = (Integer) errorInfo.get("code");
            if (null == code) {
                logger.error("the error code is null");
                return null;
            }
            if (0 != code) {
                logger.error("the error code is: " + code);
                return null;
            }
            JSONObject responseInfo = (JSONObject) data.get("data");
            if (null != responseInfo) {
                String tlvResponseInfo = (String) responseInfo.get("tlvResponseInfo");
                if (null != tlvResponseInfo) {
                    result = Base64.getDecoder().decode(tlvResponseInfo.trim());
                }
            } else {
                logger.error("the responseInfo info is null");
            }
        } else {
            return null;
        }
        return result;
    }

    private DataPackage decodeByteStream(byte[] byteStream, IRecordValidator validator) throws IsmException {
        return TLVUtils.decode(byteStream, validator);
    }

    /**
     * Pages with an ID cursor. Each reply's last record, if it has no 0xfff error value, is kept,
     * and its endTag value is added as a parameter for the next request. Paging stops on an empty
     * reply or error code 1. For a reply [a, b, c] where c has no error tag, a, b and c are all
     * kept and the next request carries c's ID. Only the first request goes through the validator
     * overload; follow-up pages use the two-argument getBatch.
     */
    private List<Record> getBatchNextInner(long cmd, List<Param> tlvParams, TLVTag endTag, IRecordValidator validator) {
        List<Record> dataList = new ArrayList<>();
        List<Record> datas = getBatch(cmd, tlvParams, validator);
        while (!datas.isEmpty()) {
            for (int i = 0; i < datas.size(); i++) {
                // The validator is called once per record in the batch, and each time it gets the
                // whole accumulated list so far, not the single record.
                validator.validate(dataList);
                if (i != datas.size() - 1) {
                    dataList.add(datas.get(i));
                }
            }
            Record lastRecord = datas.get(datas.size() - 1);
            if (!TLVUtils.containTag(lastRecord, 0xfff) || lastRecord.getParamValue(0xfff) == null) {
                dataList.add(lastRecord);
                String val = lastRecord.getParamStrValue(endTag.getParamIndex());
                Param moidParam = new Param(endTag.getParamIndex(), endTag.getParamType(), val);
                datas = getBatch(cmd, TLVUtils.addParam(tlvParams, moidParam));
            } else {
                long errorcode = ((IsmInteger) lastRecord.getParamValue(0xfff)).longValue();
                if (errorcode == 1) {
                    break;
                }

                throw new IsmException(errorcode);
            }
        }
        return dataList;
    }

    private List<Record> getBatch(long cmdWord, List<Param> tlvParams, IRecordValidator validator) throws IsmException {
        DataPackage returnData = sendAndReceive(cmdWord, tlvParams, validator);
        // Unlike the public getBatch, this overload uses VerifyUtil.isEmpty, which counts more
        // than just null as empty and returns an empty list for it.
        if (VerifyUtil.isEmpty(returnData)) {
            return new ArrayList<>();
        }

        return returnData.getRecordset();
    }
}
