package com.huawei.sr.module.connection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.thirdpart.ism.rest.connction.RestConnction;
import com.huawei.thirdpart.ism.rest.connction.RestConnctionWithAuth;
import com.huawei.thirdpart.ism.rest.util.RESTUtil;
import com.huawei.thirdpart.ism.tlv.TlvMoMsg;
import com.huawei.thirdpart.ism.tlv.bean.Param;
import com.huawei.thirdpart.ism.tlv.docoder.ParamType;
import com.huawei.thirdpart.ism.tlv.lang.UnsignedInt32;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Tlv performance connection
 *
 */
@Component
public class TLV2PerfConnectionImpl {
    private static final Logger logger = LoggerFactory.getLogger(TLV2PerfConnectionImpl.class);

    /**
     * Each instance creates this connection once and reuses it for every request made by its
     * methods.
     */
    private RestConnction restPerfConnection = new RestConnctionWithAuth("127.0.0.1", "5555");

    public TLV2PerfConnectionImpl()
    {
    }

    /**
     * TLV2 REST Realization
     *
     * @param resType
     *            Type of performfance solution
     * @param cmdWord
     *            Command
     * @param params
     *            Parameter
     * @return JSON Array
     */
    public JSONArray getPerfData(String resType, long cmdWord, List<Param> params) {
        // TLV commands
        String url = RESTUtil.getMOUrl(cmdWord);
        // Only commands that map to GET are sent. Any other method logs a warning and returns the
        // empty array.
        String method = RESTUtil.getMethod(cmdWord);
        JSONArray dataArray = new JSONArray();

        if ("GET".equals(method)) {
            // This extra parameter is added to the caller's own list, so the list still holds it
            // after the call returns. The request and the error-code parsing below sit outside any
            // try block, so their exceptions reach the caller.
            params.add(new Param(15, ParamType.UNSIGN_INT, new UnsignedInt32(0)));
            url += RESTUtil.convertParamToUrl(cmdWord, params);

            // REST request
            JSONObject result = restPerfConnection.get(url);

            // Parse the error object
            JSONObject codeObj = JSON.parseObject(result.getString("error"));

            // Response code
            int code = Integer.parseInt(String.valueOf(codeObj.get("code")));

            // Fail
            if (code != 0) {
                logger.debug("resType {} code:{}", resType, code);
            }
            else {
                // Succeed
                try {
                    // On code 0, "data" must be a JSON array. If it is not, the catches below
                    // leave the empty array as the result.
                    dataArray = result.getJSONArray("data");
                }
                catch (ClassCastException castException) {
                    logger.error("resType {} data can not cast JSONArray", resType);
                }
                catch (JSONException jsonException) {
                    logger.error("resType {} response body data error, can not parse Object", resType);
                }
            }
        }
        else {
            logger.warn("check tlv2RestMapping.xml");
        }
        return dataArray;
    }

    /**
     * Get name of object
     *
     * @param moType
     *            managed object type
     * @param moid
     *            managed object id
     * @return objName object name
     */
    public String getObjName(int moType, String moid) {
        // 201 is the system object, its name is fixed
        if (moType == 201) {
            // Type 201 returns a fixed name without sending any request.
            return "System";
        }

        // Parameter construction
        Param moTypeParam = new Param(TlvMoMsg.TYPE.getParamIndex(), TlvMoMsg.TYPE.getParamType(), new UnsignedInt32(moType));
        List<Param> tlvParams = new ArrayList<>();
        tlvParams.add(moTypeParam);
        // When moid is null or empty, only the type filter is sent.
        if (moid != null && !"".equals(moid)) {
            Param moidParam = new Param(TlvMoMsg.ID.getParamIndex(), TlvMoMsg.ID.getParamType(), moid);
            tlvParams.add(moidParam);
        }

        return invoke(moType, tlvParams);
    }

    private String invoke(int moType, List<Param> tlvParams) {
        // This fixed command word sets both the base URL and how the parameters are encoded, so
        // the two calls must keep the same value.
        String url = RESTUtil.getMOUrl(55834574848L);
        // This default is returned when the request throws, the code is non-zero, or "data" is
        // missing or null.
        String name = "Unsolved Name";

        url += RESTUtil.convertParamToUrl(55834574848L, tlvParams);
        try {
            // REST request
            JSONObject result = restPerfConnection.get(url);

            // Parse the error and data objects
            JSONObject codeObj = JSON.parseObject(result.getString("error"));
            // The name lookup expects "data" to be a single object, unlike the array results of
            // the other two methods.
            JSONObject dataObj = JSON.parseObject(result.getString("data"));

            // Response code
            int code = Integer.parseInt(String.valueOf(codeObj.get("code")));

            // Fail
            if (code != 0 || dataObj == null) {
                logger.debug("code:{}", code);
            }
            else {
                // These object types are named by their location
                switch (moType) {
                    // For these types the location tag is returned instead of the name tag.
                    case 10:
                    case 207:
                    case 212:
                    case 213:
                    case 214:
                    case 1000:
                    case 1003:
                    case 57636:
                    case 57867:
                        name = dataObj.getString(TlvMoMsg.LOCATION.getTagName());
                        break;
                    default:
                        // Every other type takes its name from the NAME tag of the returned
                        // object.
                        name = dataObj.getString(TlvMoMsg.NAME.getTagName());
                        break;
                }
            }
        }
        catch (Exception e) {
            // Any failure, including a missing "error" object or a non-numeric code, leaves the
            // default name in place.
            logger.error("get obj name error,resType:{}, msg:{}", moType, e.getMessage());
        }
        return name;
    }

    /**
     * Get resource object
     *
     * @param resType
     *            Resource type
     * @return data List of jsonArray
     */
    public JSONArray getBatchObj(int resType) {
        // This method follows the same pattern as getPerfData under another fixed command word,
        // filtering only by object type. Here the whole request sits inside the try block.
        String url = RESTUtil.getMOUrl(55834624000L);
        String method = RESTUtil.getMethod(55834624000L);
        JSONArray dataArray = new JSONArray();

        if ("GET".equals(method)) {
            // The result is not limited to one object id, so every object of resType is requested.
            Param moTypeParam = new Param(TlvMoMsg.TYPE.getParamIndex(), TlvMoMsg.TYPE.getParamType(), new UnsignedInt32(resType));
            List<Param> tlvParams = new ArrayList<>();
            tlvParams.add(moTypeParam);
            url += RESTUtil.convertParamToUrl(55834624000L, tlvParams);
            try {
                // REST request
                JSONObject result = restPerfConnection.get(url);

                // Parse the error object
                JSONObject codeObj = JSON.parseObject(result.getString("error"));
                // Response code
                int code = Integer.parseInt(String.valueOf(codeObj.get("code")));
                // Fail
                if (code != 0) {
                    logger.debug("resType {} code:{}", resType, code);
                }
                else {
                    // Succeed
                    dataArray = result.getJSONArray("data");
                }
            }
            catch (ClassCastException castException) {
                // The specific catches come before the general one. All three leave the empty
                // array as the result, so callers cannot tell a failure from a type with no
                // objects.
                logger.error("resType {} data can not cast JSONArray", resType);
            }
            catch (JSONException jsonException) {
                logger.error("resType {} response body data error, can not parse Object", resType);
            }
            catch (Exception e) {
                logger.error("resType {} error", resType);
            }
        }
        else {
            logger.warn("check tlv2RestMapping.xml");
        }
        return dataArray;
    }
}
