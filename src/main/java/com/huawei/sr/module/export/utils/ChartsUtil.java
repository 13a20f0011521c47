package com.huawei.sr.module.export.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.sr.controller.bean.request.chart.Chart;
import com.huawei.sr.controller.bean.request.chart.Entities;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.utils.ResourceUtil;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;

import java.util.Locale;
import java.util.Map;

import org.springframework.lang.NonNull;

/**
 * the chart utility class
 *
 */
public class ChartsUtil {
    public static final String EXPORT_TOOL_LOC = "/OSM/data/omm/pms/data/exportTemp//chart";
    /**
     *  the params key of resources
     */
    public static final String RESOURCES = "resources";
    /**
     *  the params key of endTime
     */
    public static final String END_TIME = "endTime";
    /**
     *  the params key of startTime
     */
    public static final String START_TIME = "startTime";
    /**
     *  the params key of chartTitle
     */
    public static final String CHART_TITLE = "chartTitle";
    /**
     *  the params key of chartyAxisName
     */
    public static final String CHART_YAXIS_NAME = "yAxisName";
    /**
     *  the params key of chartId
     */
    public static final String ID = "id";

    /**
     * the params key of language
     */
    public static final String LANGUAGE = "language";

    /**
     * create locale
     *
     * @param language language
     * @return locale
     */
    public static Locale getLocale(String language) {
        // Any value other than "en" (case ignored), including null or an empty string, falls back
        // to zh_CN.
        Locale locale = new Locale("zh", "CN");
        if ("en".equalsIgnoreCase(language)) {
            locale = new Locale("en");
        }
        return locale;
    }

    /**
     * get resource id from param
     *
     * @param param JSONObject
     * @return long[]
     * @throws JSONException JSON exception
     */
    public static long[] getResId(JSONObject param) throws JSONException {
        // The returned ids keep the order of the resources array.
        JSONArray resArray = param.getJSONArray(RESOURCES);  // 解析资源json数组
        long[] resIds = new long[resArray.size()];  // 从json数组中重新解析出资源id数组

        for (int i = 0; i < resArray.size(); i++) {
            resIds[i] = resArray.getLong(i);
        }

        return resIds;
    }

    /**
     * update chart resource info
     *
     * @param chart     chart
     * @param resType   RES_TYPE
     * @param resources resource data
     */
    public static void updateChart(@NonNull Chart chart, @NonNull String resType, Map<String, ResDefinition> resources) {
        if (resources == null || chart.getEntities() == null) {
            return;
        }

        // Link types are compared as strings because resType carries the numeric object type in
        // text form.
        String efcLink = String.valueOf(PerfStatObjectType.ObjectTypeEnum.EFC_LINK.getValue());
        String eisLink = String.valueOf(PerfStatObjectType.ObjectTypeEnum.EISCSI_LINK.getValue());

        // 如果是链接型的资源，不需要进行更新操作，即更新图中资源的名称和删除标记
        if (!efcLink.equals(resType) && !eisLink.equals(resType)
                && resType.equals(chart.getObjectTypeId())) { // 更新非链接资源的信息
            chart.getEntities().stream().forEach(entity -> updateResInfo(resType, resources, entity));
        }
    }

    /**
     * A resource found in the map refreshes the name and clears the deleted flag. A resource
     * missing from the map is marked deleted only if the REST check also cannot find it; otherwise
     * the entity is left as is. resType must parse as an int here.
     */
    private static void updateResInfo(@NonNull String resType, @NonNull Map<String, ResDefinition> resources,
        Entities entity) {
        if (null == entity) {
            return;
        }
        ResDefinition resDefinition = resources.get(entity.getId());

        if (resDefinition != null) {
            entity.setName(resDefinition.getResName());
            entity.setDeleted(false);
        } else if (!ResourceUtil.checkIdExistFromRest(entity.getId(), Integer.parseInt(resType))) {
            entity.setDeleted(true);
        }
    }
}
