/*
 * Reads and writes the PMS LUN configuration record kept in CCDB through a local REST endpoint.
 * get performs a GET, unwraps the first record from the response data and publishes a detection
 * event when that record says a LUN exists. queryPmsLunInfo turns that record into a PmsLunInfo
 * for callers. set sends a whole record back with PUT and reports success as a boolean, and delete
 * calls set with a record marking the LUN as absent.
 */
package com.huawei.sr.module.communal.space;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.bean.response.PerfResponseBean;
import com.huawei.sr.event.EventData;
import com.huawei.sr.event.PmsLunDetectedEvent;
import com.huawei.sr.module.communal.space.bean.CcdbInfo;
import com.huawei.sr.module.communal.space.bean.PmsLunInfo;
import com.huawei.sr.module.communal.space.exception.PmsLunException;
import com.huawei.sr.module.communal.space.utils.CcdbUtil;
import com.huawei.sr.sdk.util.LogUtils;
import com.huawei.thirdpart.ism.rest.util.RestTemplateUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Component
public class CcdbOperator {
    /**
     * Endpoint used by both the GET in get and the PUT in set.
     */
    private static final String CCDB_DATA_URL = "http://127.0.0.1:8198/deviceManager/rest/210235843910E6000009/perf_pms_lun_cfg";
    private static final Logger logger = LoggerFactory.getLogger(CcdbOperator.class);

    /**
     * 查询CCDB信息,此方法不会抛出异常，内部捕获PmsLunException异常后返回空.
     */
    public PmsLunInfo queryPmsLunInfo() {
        try {
            CcdbInfo ccdbInfo = get();
            PmsLunInfo pmsLunInfo = CcdbUtil.transCcdbInfo2PmsLuninfo(ccdbInfo);
            // When the record says a LUN exists, the converted object is marked as selected with
            // progress 100 and the placeholder LUN id "unknown"; any other flag value gives an
            // empty PmsLunInfo instead.
            if(ccdbInfo.getHasPmsLun() == HasPmsLun.EXIST.getValue()) {
                pmsLunInfo.setLunId("unknown");
                pmsLunInfo.setProgress(100);
                pmsLunInfo.setSelected(true);
            }else {
                // 不存在PMS LUN时，清空返回
                pmsLunInfo = new PmsLunInfo();
            }
            return pmsLunInfo;
        } catch (PmsLunException e) {
            // Only PmsLunException is caught here; callers then get an empty PmsLunInfo, the same
            // as when no LUN exists.
            logger.error("CCDB load error");
            return new PmsLunInfo();
        }
    }

    /**
     * 查询CCDB配置文件，发现异常时抛出PmsLunException异常
     *
     * @throws PmsLunException 返回码不为0时
     */
    public CcdbInfo get() throws PmsLunException {
        // This empty CcdbInfo is returned when the body is null or holds no records, so those
        // cases look like an unconfigured store rather than an error.
        CcdbInfo result = new CcdbInfo();
        RestTemplate template = RestTemplateUtils.getDefaultTemplate();
        ResponseEntity<PerfResponseBean> ccdbInfoResponseEntity = template.getForEntity(CCDB_DATA_URL, PerfResponseBean.class);
        PerfResponseBean ccdbInfoBean = ccdbInfoResponseEntity.getBody();
        LogUtils.getRepeatLogger().info("[CcdbOperator] ccdbInfoResponseEntity:{}, ccdbInfoBean:{} ",ccdbInfoResponseEntity, ccdbInfoBean);
        if (ccdbInfoBean == null) {
            logger.warn("[CcdbOperator] ccdbInfoBean is null");
            return result;
        }

        // 检测返回Code是否正常
        long errorCode = ccdbInfoBean.getError().getCode();
        // Only a nonzero error code becomes an exception; the caller sees it as a PmsLunException.
        if (errorCode != 0) {
            logger.warn("[CcdbOperator] get errorCode != 0 code: {}, description: {}",
                    errorCode, ccdbInfoBean.getError().getDescription());

            throw new PmsLunException("CCDB load failed");
        }

        // 将数据解析为CcdbInfo对象
        List<CcdbInfo> ccdbInfoList = JSON.parseArray(JSON.toJSONString(ccdbInfoBean.getData()), CcdbInfo.class);
        // The data part is serialized and parsed again to map it onto CcdbInfo objects, and only
        // the first record is used.
        if (CollectionUtils.isEmpty(ccdbInfoList)) {
            logger.warn("[CcdbOperator] Detected empty ccdb result, please check Perf or CCDB status, result: {}",
                    ccdbInfoBean);
            return result;
        }
        // An existing LUN triggers a PmsLunDetectedEvent on every call, carrying the converted
        // info and the current time. Both branches return the first record after CcdbUtil fills in
        // defaults.
        if(ccdbInfoList.get(0).getHasPmsLun() == HasPmsLun.EXIST.getValue()) {
            // 存在PMS LUN时发布检测事件
            PmsLunInfo pmsLunInfo = CcdbUtil.transCcdbInfo2PmsLuninfo(ccdbInfoList.get(0));
            AppContext.publishEvent(new PmsLunDetectedEvent(new EventData(pmsLunInfo, System.currentTimeMillis())));
            return CcdbUtil.checkAndSetDefualtValue(ccdbInfoList.get(0));
        }else {
            return CcdbUtil.checkAndSetDefualtValue(ccdbInfoList.get(0));
        }
    }

    /**
     * 设置ccdb信息
     *
     * @param ccdbInfo 需要设置的存储信息
     * @return true写入成功反之失败
     */
    public boolean set(CcdbInfo ccdbInfo){
        if (ccdbInfo == null) {
            logger.warn("[CcdbOperator] ccdbInfo is null");
            return false;
        }

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        // WriteNullStringAsEmpty writes null String fields as empty strings rather than leaving
        // them out of the JSON.
        HttpEntity<String> content2Put = new HttpEntity<>(JSON.toJSONString(ccdbInfo,
                new SerializerFeature[]{SerializerFeature.WriteNullStringAsEmpty}), requestHeaders);
        logger.warn("[CcdbOperator] set ccdbIfon: {}", ccdbInfo);
        RestTemplate template = RestTemplateUtils.getDefaultTemplate();
        // Failures and nonzero codes are logged and reported to the caller as false.
        try {
            ResponseEntity<String> resultEntity = template.exchange(CCDB_DATA_URL, HttpMethod.PUT, content2Put, String.class);
            // The reply is read as JSON and its error.code decides the result, where 0 means
            // success.
            JSONObject resJsonObj = JSON.parseObject(resultEntity.getBody());
            long errorCode = resJsonObj.getJSONObject("error").getLongValue("code");
            if (errorCode != 0) {
                logger.warn("[CcdbOperator] , code: {}, description: {}",
                        errorCode, resJsonObj.getJSONObject("error").getString("description"));
                return false;
            }
        } catch (Exception e) {
            logger.error("[CcdbOperator] set ccdbInfo:{} fail ", ccdbInfo,e);
            return false;
        }
        return true;
    }
    /**
     * 删除ccdb信息
     */
    public void delete() {
        // Marks the LUN as absent by writing a fresh record in which only that flag is set here.
        // The boolean from set is ignored, so a failed write is only logged inside set.
        CcdbInfo ccdbInfo = new CcdbInfo();
        ccdbInfo.setHasPmsLun(HasPmsLun.NOT_EXIST.getValue());
        this.set(ccdbInfo);
    }
}
