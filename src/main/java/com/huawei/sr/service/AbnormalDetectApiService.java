/*
 * Serves anomaly-detection results stored in RocksDB to callers. modifyAbnormalStatus reads one
 * detection record by a key built from object type and time window, stores it as confirmed, and
 * then resumes the matching alarms. getAbnormalCount counts abnormal entries for each resource
 * type. getAbnormalDetectInfo reshapes the per-object entries for display by removing points,
 * resolving names, filling in indicator and threshold defaults, and localizing cause text. The
 * public methods look up their DAO beans from AppContext on every call, so the only state they
 * share is the logger.
 */
package com.huawei.sr.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.controller.bean.request.dashboard.MonitorPerformance;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.module.abdlsys.AbnormalCountInfoBean;
import com.huawei.sr.module.abdlsys.AbnormalTypeEnum;
import com.huawei.sr.module.abdlsys.bean.AbnormalConfig;
import com.huawei.sr.module.abdlsys.impl.AbDLSysServiceImpl;
import com.huawei.sr.module.abdlsys.util.AbnormalAlarmUtil;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.io.imp.data.BaseQuery;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.utils.LicenseUtil;
import com.huawei.sr.utils.MetricConstant;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 异常检测业务接口
 *
 */
@Component
public class AbnormalDetectApiService {
    private static final Logger logger = LoggerFactory.getLogger(AbnormalDetectApiService.class);

    /**
     * 修改异常状态
     *
     * @param objType 对象类型
     * @throws ParamErrorException
     */
    public void modifyAbnormalStatus(String objType, long startTime, long endTime, int status) throws ParamErrorException {
        // A normal status is never a valid target, so the request is rejected before anything is
        // read.
        if (status == AbnormalTypeEnum.NORMAL_TYPE.getValue()) {
            throw new ParamErrorException("the modified status is not correct.");
        }
        // 从rock取数组合状态
        IBaseQuery baseQuery = AppContext.getBean(IBaseQuery.class);
        ColumnFamilyHandle cf = baseQuery.getConfigTable();
        // objType must be numeric. Integer.parseInt throws NumberFormatException for other input,
        // and that is not a ParamErrorException.
        String detectKey = RocksDBDaoUtil.getAbnormalDetectKey(Integer.parseInt(objType), startTime, endTime);
        byte[] value = baseQuery.queryDataByKey(cf, detectKey.getBytes(StandardCharsets.UTF_8));
        // A key with no stored bytes, whether null or empty, is reported as a missing object.
        if (ArrayUtils.isEmpty(value)) {
            throw new ParamErrorException("the modified object is not exist.");
        }
        String detectValue = new String(value, StandardCharsets.UTF_8);
        JSONObject jsonObject = JSON.parseObject(detectValue);
        // A null parse result is treated the same as a missing record.
        if (jsonObject == null) {
            throw new ParamErrorException("the modified object is not exist.");
        }
        // 只有异常才能修改
        if (AbnormalTypeEnum.NORMAL_TYPE.getValue() == jsonObject.getIntValue("isAbnormal")) {
            throw new ParamErrorException("the modified status is not correct.");
        }
        //请求修改的值和初始值相同时
        if (status == jsonObject.getIntValue("isAbnormal")) {
            return;
        }

        // 组装确认异常值
        jsonObject.put("isAbnormal", AbnormalTypeEnum.CONFIRM_TYPE.getValue());
        // 组装之后直接存入rock数据库
        IWriteData writeDao = AppContext.getBean(IWriteData.class);
        boolean isSuccess = writeDao.writeData(cf, detectKey.getBytes(StandardCharsets.UTF_8),
                jsonObject.toJSONString().getBytes(StandardCharsets.UTF_8));
        // Alarms are resumed only after a successful write. A failed write ends the method without
        // an exception or a log line.
        if (isSuccess) {
            logger.info("modified abnormal status success");
            //修改异常成功之后手动恢复告警
            Map<String, Alarm> alarmResultMap = AbnormalAlarmUtil.queryAlarmDataByKey(objType);
            for (Map.Entry<String, Alarm> entry : alarmResultMap.entrySet()) {
                String resumeKey = entry.getKey();
                String[] keys = resumeKey.split("_");
                // Only alarm keys with at least five underscore-separated parts are used, and the
                // fifth part must equal the start time as a decimal string. For example,
                // "a_b_c_d_1000" matches startTime 1000, while "a_b_c" is skipped.
                if (keys.length < 5 || !String.valueOf(startTime).equals(keys[4])) {
                    continue;
                }
                Alarm alarm = entry.getValue();
                AbnormalAlarmUtil.sendThresholdResume(resumeKey, alarm);
            }
        }
    }

    /**
     * 去rock中查询异常数量
     */
    public JSONObject getAbnormalCount() {
        // 获取异常类型列表
        List<Integer> abnormalTypeList;
        // The license decides which list of resource types is scanned. The NAS list is used when
        // the NAS feature is supported.
        if (LicenseUtil.isSupportNasFeature()) {
            abnormalTypeList = MetricConstant.ABNORMAL_TYPE_NAS_LIST;
        } else {
            abnormalTypeList = MetricConstant.ABNORMAL_TYPE_LIST;
        }
        // 遍历列表
        BaseQuery baseQuery = AppContext.getBean(BaseQuery.class);
        List<AbnormalCountInfoBean> list = new ArrayList<>();
        int abnormalTotal = 0;
        // 查询每个资源的异常值个数
        for (Integer resType : abnormalTypeList) {
            JSONArray abnormalInfoArray = baseQuery.getAbnormalDetectInfo(resType);
            if (CollectionUtils.isEmpty(abnormalInfoArray)) {
                continue;
            }
            // The counter is an AtomicInteger so the forEach lambda can change it while the
            // variable itself stays effectively final.
            AtomicInteger count = new AtomicInteger();
            abnormalInfoArray.forEach(abnormalInfo -> {
                if (abnormalInfo == null) {
                    return;
                }
                if (!(abnormalInfo instanceof JSONObject)) {
                    return;
                }
                JSONObject jsonObject = (JSONObject) abnormalInfo;
                // Only entries whose isAbnormal equals the ABNORMAL_TYPE value are counted.
                // Entries that are null or not JSON objects are skipped above.
                if (AbnormalTypeEnum.ABNORMAL_TYPE.getValue() == jsonObject.getInteger("isAbnormal")) {
                    count.getAndIncrement();
                }
            });
            // 封装数据
            AbnormalCountInfoBean countBean = constructCountInfo(resType, count.get());
            list.add(countBean);
            abnormalTotal += count.get();
        }
        // 组装到返回对象
        JSONObject countResult = new JSONObject();
        countResult.put("list", list);
        // abnormalTotal is the sum of all per-type counts. For example, counts 2 and 3 give 5.
        countResult.put("abnormalTotal", abnormalTotal);
        return countResult;
    }

    /**
     * Wraps one resource type and its abnormal count in a bean for the response list.
     */
    private AbnormalCountInfoBean constructCountInfo(Integer resType, int count) {
        AbnormalCountInfoBean countBean = new AbnormalCountInfoBean();
        countBean.setObjType(resType);
        countBean.setAbnormalCount(count);
        return countBean;
    }

    /**
     * 获取异常资源列表
     *
     * @param resType 资源类型
     * @return JSONArray
     */
    public JSONArray getAbnormalDetectInfo(int resType, String language) {
        IQueryData queryDao = AppContext.getBean(IQueryData.class);
        JSONArray abnormalInfoArray = queryDao.getAbnormalDetectInfo(resType);
        // The method returns an empty array rather than null when nothing is stored.
        if (CollectionUtils.isEmpty(abnormalInfoArray)) {
            return new JSONArray();
        }
        abnormalInfoArray.forEach(abnormalInfo -> {
            if (abnormalInfo == null) {
                return;
            }
            if (!(abnormalInfo instanceof JSONObject)) {
                return;
            }
            // Each top-level element holds a "list" of per-object entries. These are edited in
            // place, so the DAO's own array is what gets returned.
            JSONArray abnormalList = ((JSONObject) abnormalInfo).getJSONArray("list");
            abnormalList.forEach(abnormalObject -> {
                // 非JSON对象直接跳过
                if (!(abnormalObject instanceof JSONObject)) {
                    return;
                }
                // 去除异常点
                ((JSONObject) abnormalObject).remove("abPoints");
                // 获取资源名称
                String resId = ((JSONObject) abnormalObject).getString("objId");
                // The resource definition supplies the display name. If no definition exists, the
                // raw objId is used as the name.
                ResDefinition resDefinition = queryDao.queryResourceDefByResId(String.valueOf(resType), resId);
                if (resDefinition != null) {
                    ((JSONObject) abnormalObject).put("objName", resDefinition.getResName());
                } else {
                    ((JSONObject) abnormalObject).put("objName", resId);
                }
                // 补充因果指标相关信息
                Integer indicator = ((JSONObject) abnormalObject).getInteger("indicator");
                // An entry with no indicator is filled with the type's default indicator, a
                // threshold, an empty root list and localized causes. An entry that already has an
                // indicator gets its cause list cleared instead.
                if (indicator == null) {
                    ((JSONObject) abnormalObject).put("indicator", MetricConstant.ABNORMAL_DETECTION_INDICATOR.get(String.valueOf(resType)));
                    // 去配置类获取阈值
                    AbDLSysServiceImpl abDLSysService = AppContext.getBean(AbDLSysServiceImpl.class);
                    ConcurrentHashMap<String, AbnormalConfig> dMap = abDLSysService.getDetectionMap();
                    // The threshold is looked up with the same type-plus-indicator key that is
                    // written above, and is computed as limitValue times unit. For example, limit
                    // 80 with unit 1 gives 80.
                    String key = RocksDBDaoUtil.formatDetectionKey(String.valueOf(resType),
                            String.valueOf(MetricConstant.ABNORMAL_DETECTION_INDICATOR.get(String.valueOf(resType))));
                    ((JSONObject) abnormalObject).put("threshold", dMap.get(key).getLimitValue() * (dMap.get(key).getUnit()));
                    // 补充root字段
                    ((JSONObject) abnormalObject).put("hasRoot", false);
                    ((JSONObject) abnormalObject).put("root", new JSONArray());
                    // 补充cause字段
                    JSONArray causeList = ((JSONObject) abnormalObject).getJSONArray("cause");
                    // Moves the cause timing onto the entry and keeps only the description for the
                    // requested language.
                    formatDescription(language, abnormalObject, causeList);
                } else {
                    ((JSONObject) abnormalObject).put("cause", new JSONArray());
                }
            });
        });

        return abnormalInfoArray;
    }

    /**
     * For each cause, copies its startTime and endTime onto the entry, so with several causes the
     * last one wins. A cause that is not a JSON object is replaced by an empty object, which
     * writes null times and leaves the list itself unchanged. "zh" selects description_zh and any
     * other language selects description_en. Both localized keys are then removed.
     */
    private void formatDescription(String language, Object abnormalObject, JSONArray causeList) {
        if (causeList != null) {
            for (Object obj : causeList) {
                JSONObject jsonObject = new JSONObject();
                if (obj instanceof JSONObject) {
                    jsonObject = (JSONObject) obj;
                }
                ((JSONObject) abnormalObject).put("startTime", jsonObject.getString("startTime"));
                ((JSONObject) abnormalObject).put("endTime", jsonObject.getString("endTime"));
                // 因果关系描述需做中英文替换
                if (language.equals("zh")) { //中文
                    jsonObject.put("description", jsonObject.get("description_zh"));
                } else {
                    jsonObject.put("description", jsonObject.get("description_en"));
                }
                jsonObject.remove("description_zh");
                jsonObject.remove("description_en");
            }
        }
    }

    /**
     * Passes the monitor request directly to the query DAO and returns its abnormal point list
     * unchanged.
     */
    public List<Integer> getAbPoints(MonitorPerformance request) {
        IQueryData queryDao = AppContext.getBean(IQueryData.class);
        return queryDao.getAbPoints(request);
    }
}
