/*
 * Stores and reads top-N markers through a local REST endpoint. update converts a TopN into a
 * TopNSearch body and PUTs it, and getTopData GETs all stored markers and converts each entry of
 * the response's data array back into TopN. Both use the default RestTemplate from
 * RestTemplateUtils and log rather than throw on failure.
 */
package com.huawei.sr.module.recovery.observer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.huawei.sr.module.recovery.bean.TopN;
import com.huawei.sr.module.recovery.bean.TopNSearch;
import com.huawei.thirdpart.ism.rest.util.RestTemplateUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * recovery兼容命令观察者实现类 本类负责更新TopN数据
 *
 */
@Component
public class RecoveryObserverTopNData {
    private static final Logger logger = LoggerFactory.getLogger(RecoveryObserverTopNData.class);
    private static final String CCDB_TOPN_URL =
        "http://127.0.0.1:8198/deviceManager/rest/210235843910E6000009/perf_pms_topn";

    public void update(TopN topNData) {
        TopNSearch topNSearch = new TopNSearch();
        // Type and indicator go into both the condition fields and the plain fields; only the
        // plain objList is set.
        topNSearch.setConditionType(topNData.getType());
        topNSearch.setConditionIndicator(topNData.getIndicator());
        topNSearch.setType(topNData.getType());
        topNSearch.setIndicator(topNData.getIndicator());
        topNSearch.setObjList(topNData.getObjList());
        // The boolean result of the PUT is not used here.
        putTopData(topNSearch);
    }

    /**
     * 将内存当中的TopN标记写入数据库当中去
     *
     * @param topN Top标记
     * @return 返回是否成功
     */
    private boolean putTopData(TopNSearch topN) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        // Null strings, such as conditionObjList, are sent as empty strings.
        HttpEntity<String> contentPut = new HttpEntity<>(JSON.toJSONString(topN, SerializerFeature.WriteNullStringAsEmpty), requestHeaders);
        RestTemplate template = RestTemplateUtils.getDefaultTemplate();
        ResponseEntity<String> resultEntity = null;
        try {
            resultEntity = template.exchange(CCDB_TOPN_URL, HttpMethod.PUT,
                contentPut, String.class);
        } catch (Exception e) {
            // On any exception resultEntity stays null and the method returns false.
            logger.error("put perf topn error");
        }
        if (resultEntity != null) {
            JSONObject resJsonObj = JSON.parseObject(resultEntity.getBody());
            JSONObject jsonObject = resJsonObj.getJSONObject("error");
            // Success needs an error object whose code is 0; a missing error object leaves -1, so
            // the result is false.
            long errorCode = -1;
            if (jsonObject != null) {
                errorCode = jsonObject.getLongValue("code");
            }
            return errorCode == 0;
        }
        return false;
    }

    /**
     * 获取数据库当中的TopData标记
     *
     * @return 数据库中所有的TopN标记
     */
    public List<TopN> getTopData() {
        RestTemplate template = RestTemplateUtils.getDefaultTemplate();
        List<TopN> result = new ArrayList<>();
        try {
            ResponseEntity<String> responseEntity = template.getForEntity(CCDB_TOPN_URL,
                String.class);

            JSONObject jsonObject = JSON.parseObject(responseEntity.getBody());
            JSONArray dataArray = jsonObject.getJSONArray("data");
            // A missing or empty data array returns an empty list.
            if (dataArray != null && !dataArray.isEmpty()) {
                for (int i = 0; i < dataArray.size(); i++) {
                    TopN topN = dataArray.getJSONObject(i).toJavaObject(TopN.class);
                    result.add(topN);
                }
            }
        } catch (Exception e) {
            // If an exception occurs partway through the loop, the markers converted before it are
            // still returned; otherwise the list may be empty.
            logger.error("get perf topn error");
        }
        return result;
    }
}
