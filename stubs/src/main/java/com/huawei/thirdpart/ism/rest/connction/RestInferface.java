// Replaces the storage array's SDK: pm* requests over the device-manager REST port.
// Wire form: each request package is sent as POST http://ip:port/cfg/system/tlv2cfg with body
// {"tlvRequestInfo": Base64(TLVUtils bytes), "pid": 266}; the reply is
// {"error":{"code":0}, "data":{"tlvResponseInfo": Base64(TLVUtils bytes)}}, like the cfg port.
package com.huawei.thirdpart.ism.rest.connction;

import com.alibaba.fastjson.JSONObject;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.exception.IsmException;
import com.huawei.thirdpart.ism.tlv.TLVUtils;
import com.huawei.thirdpart.ism.tlv.bean.DataPackage;

import java.util.Base64;

import org.springframework.web.client.RestClientException;

/**
 * pm* calls carried as TLV packages in JSON; a non-zero error code is thrown as IsmException(code),
 * a transport failure as IsmException(65540).
 */
public class RestInferface extends BaseConnection {
    private static final String URL = "/cfg/system/tlv2cfg";

    private static final int PID = 266;

    private final RestConnction rest;

    public RestInferface(String ip, String port) {
        this.port = Integer.parseInt(port);
        this.rest = new RestConnctionWithAuth(ip, port);
    }

    @Override
    protected DataPackage transmit(DataPackage request) {
        JSONObject body = new JSONObject();
        body.put("tlvRequestInfo", Base64.getEncoder().encodeToString(request.toByteArray()));
        body.put("pid", PID);
        JSONObject reply;
        try {
            reply = rest.post(URL, body);
        } catch (RestClientException e) {
            throw new IsmException(65540L, e);
        }
        JSONObject error = reply.getJSONObject("error");
        int code = error == null || error.getInteger("code") == null ? 65540 : error.getInteger("code");
        if (code != 0) {
            throw new IsmException(code);
        }
        JSONObject data = reply.getJSONObject("data");
        String tlv = data == null ? null : data.getString("tlvResponseInfo");
        return tlv == null ? new DataPackage()
                : TLVUtils.decode(Base64.getDecoder().decode(tlv.trim()), request.getRecordValidator());
    }
}
