/*
 * Compares two-level resource maps, keyed by resource type and then by resource id, and converts
 * replication and port ids into their short forms. It also reads names, existence and counts of
 * resources. findModifiedResources keeps the new or changed entries and passes the inner
 * comparison of each type to findModifiedResDefinition. Replication and consistency-group ids
 * longer than 16 characters are shortened by getReplictionIdForPerf, both for batches of monitor
 * requests and for single threshold indicators. The existence check and the resource count both
 * query the connection returned by ResourceGroupHandler.getConnection.
 */
package com.huawei.sr.utils;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.huawei.sr.controller.bean.request.dashboard.MonitorPerRequest;
import com.huawei.sr.module.concentration.resource.ResourceGroupHandler;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.ThresholdIndicator;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.exception.IsmException;
import com.huawei.thirdpart.ism.tlv.bean.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 资源(LUN,HOST,Replica,Group,等资源)工具类
 */
public class ResourceUtil {
    public static final String NONE_NAME = "Unsolved Name";

    /**
     * Keeps the low 48 bits of the parsed serial, and the team mask below keeps 16 bits. Together
     * they fill exactly 64 bits once the serial is shifted left by 16.
     */
    public static final long RM_MASTER_ARRAY_LOW_MASK = 0xFFFFFFFFFFFFL;
    public static final long RM_MASTER_TEAMID_LOW_MASK = 0xFFFFL;
    /**
     * Selects bits 48 to 55 of a port id, so shifting right by PORT_TYPE_SHIFT gives a type value
     * from 0 to 255.
     */
    public static final long PORT_TYPE_MASK = 0xFF000000000000L;
    public static final long PORT_TYPE_SHIFT = 48L;

    private static final int BOND_PORT_TYPE = 7;

    /**
     * 判断资源发生变化资源, 但不包括删除资源
     *
     * @param resourceMap resourceMap
     * @param resourceMapCache resourceMapCache
     * @return an instance of {@code Map}
     */
    public static Map<String, Map<String, ResDefinition>> findModifiedResources(
        Map<String, Map<String, ResDefinition>> resourceMap,
        Map<String, Map<String, ResDefinition>> resourceMapCache) {
        // Maps.difference compares with equals, so ResDefinition's equals decides what counts as
        // changed. Types found only in resourceMap are dropped, and types found only in
        // resourceMapCache are taken whole. Types in both maps are narrowed to their changed
        // entries. Example: {LUN:{1:a}} against the cache {LUN:{1:a2, 2:b}, HOST:{5:h}} gives
        // {HOST:{5:h}, LUN:{1:a2, 2:b}}.
        MapDifference<String, Map<String, ResDefinition>> difference = Maps.difference(resourceMap,
            resourceMapCache);
        Map<String, Map<String, ResDefinition>> newResourceMap = difference.entriesOnlyOnRight();
        Map<String, MapDifference.ValueDifference<Map<String, ResDefinition>>> stringValueDifferenceMap
            = difference.entriesDiffering();
        // The views returned by MapDifference are unmodifiable, so the result is copied into a
        // HashMap before the puts below.
        Map<String, Map<String, ResDefinition>> modifiedResourcesMap = new HashMap<>(newResourceMap);
        stringValueDifferenceMap.forEach((resType, valueDifference) -> {
            Map<String, ResDefinition> modifiedResDefinition = findModifiedResDefinition(valueDifference.leftValue(),
                valueDifference.rightValue());
            // Inner maps that differ only by ids missing from the cache produce an empty result,
            // and that type is left out.
            if (!modifiedResDefinition.isEmpty()) {
                modifiedResourcesMap.put(resType, modifiedResDefinition);
            }
        });
        return modifiedResourcesMap;
    }

    /**
     * Returns the ids found only in the cache map, plus the ids whose definitions differ, each
     * valued with the cache's definition. Ids found only in the first map are ignored.
     */
    private static Map<String, ResDefinition> findModifiedResDefinition(
        Map<String, ResDefinition> resDefinitionMap, Map<String, ResDefinition> resDefinitionMapCache) {
        MapDifference<String, ResDefinition> difference = Maps.difference(resDefinitionMap, resDefinitionMapCache);
        Map<String, ResDefinition> newResourceMap = difference.entriesOnlyOnRight();
        Map<String, MapDifference.ValueDifference<ResDefinition>> stringValueDifferenceMap
            = difference.entriesDiffering();
        Map<String, ResDefinition> modifiedResDefinitionMap = new HashMap<>(newResourceMap);
        stringValueDifferenceMap
            .forEach((resType, valueDifference) -> modifiedResDefinitionMap.put(resType, valueDifference.rightValue()));
        return modifiedResDefinitionMap;
    }

    /**
     * changeReplicationId
     *
     * @param objects objects
     * @return instance of {@code Map}
     */
    public static Map<String, String> changeReplicationId(List<MonitorPerRequest> objects) {
        // Rewrites the id arrays inside the requests in place. It also collects each shortened id
        // mapped to its original, and when two originals shorten alike, the later one wins.
        Map<String, String> idMap = new HashMap<>();
        for (MonitorPerRequest monitorPerRequest : objects) {
            String resType = monitorPerRequest.getObjectType();
            String[] ids = monitorPerRequest.getIds();
            changeReplicationId(resType, ids, idMap);
        }
        return idMap;
    }

    /**
     * changeReplicationId
     *
     * @param resType resType
     * @param ids ids
     * @param idMap idMap
     */
    public static void changeReplicationId(String resType, String[] ids, Map<String, String> idMap) {
        // resType must be non-null and is matched against the enum values written as decimal
        // strings. Any other type leaves the ids untouched.
        if (resType.equals(String.valueOf(PerfStatObjectType.ObjectTypeEnum.REMOTEREPLICATION.getValue()))
            || resType.equals(String.valueOf(PerfStatObjectType.ObjectTypeEnum.CONSISTENTGROUP.getValue()))) {
            truncateId(ids, idMap);
        }
    }

    /**
     * truncateId
     *
     * @param ids ids
     * @param idMap idMap
     */
    public static void truncateId(String[] ids, Map<String, String> idMap) {
        if (ids.length <= 0) {
            return;
        }

        // Ids of 16 characters or fewer pass through unchanged and are not recorded. idMap may be
        // null when the pairs are not needed.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].length() > 16) {
                String old = ids[i];
                ids[i] = getReplictionIdForPerf(ids[i]);
                if (null != idMap) {
                    idMap.put(ids[i], old);
                }
            }
        }
    }

    /**
     * getReplictionIdForPerf
     *
     * @param id id
     * @return String
     */
    public static String getReplictionIdForPerf(String id) {
        // Expects at least 32 hex characters, and anything past the 32nd is ignored. Each
        // 16-character half must fit a signed long for parseLong. Example: 0000000000000001
        // followed by 0000000000000002 gives (1 << 16) | 2 = 0x10002, formatted as 10002, because
        // %x drops leading zeros and uses lowercase.
        if (id.length() > 16) {
            String devSnStr = id.substring(0,16);
            String replicationIdStr = id.substring(16,32);
            long devSn = Long.parseLong(devSnStr, 16);
            long replicationId = Long.parseLong(replicationIdStr, 16);
            long newId = (devSn & RM_MASTER_ARRAY_LOW_MASK) << 16 | (replicationId & RM_MASTER_TEAMID_LOW_MASK);
            id = String.format(Locale.ROOT, "%x", newId);
        }
        return id;
    }

    /**
     * Returns null when the type is absent, when the id is absent under that type, or when the
     * stored name is null.
     */
    public static String findResourceNameById(Map<String, Map<String, ResDefinition>> resourceMapCache, String resType,
        String resId) {
        Map<String, ResDefinition> resDefinitionMap = resourceMapCache.get(resType);
        if (resDefinitionMap == null) {
            return null;
        }
        ResDefinition resDefinition = resDefinitionMap.get(resId);
        return resDefinition == null ? null : resDefinition.getResName();
    }

    /**
     * 转换阈值指标中的复制资源id
     *
     * @param indicator 阈值指标
     */
    public static void changeThresholdReplicationId(ThresholdIndicator indicator) {
        // Same rule as truncateId, applied in place to one indicator.
        String resType = indicator.getResType();
        if (resType.equals(String.valueOf(PerfStatObjectType.ObjectTypeEnum.REMOTEREPLICATION.getValue()))
            || resType.equals(String.valueOf(PerfStatObjectType.ObjectTypeEnum.CONSISTENTGROUP.getValue()))) {
            String id = indicator.getResId();
            if (id.length() > 16) {
                indicator.setResId(getReplictionIdForPerf(id));
            }
        }
    }

    /**
     * 判断是否bond端口
     *
     * @param id 端口id
     * @return 是否bond口
     */
    public static boolean isBondPort(String id) {
        if (StringUtils.isEmpty(id)) {
            return false;
        }
        try {
            // Example: 7 << 48 = 1970324836974592 gives type 7 and returns true. Ids that are not
            // decimal numbers go to the catch and return false.
            long portId = Long.parseLong(id, 10);
            int portType = (int) ((portId & PORT_TYPE_MASK) >> PORT_TYPE_SHIFT);
            if (BOND_PORT_TYPE != portType) {
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
            // 转化出错，一般不会
            return false;
        }
    }

    /**
     * 替换资源名称中的特殊符号
     *
     * @param resType 资源类型
     * @param resName 资源名称
     * @return 替换完成的资源名称
     */
    public static String replaceSpecialSymbol(String resType, String resName) {
        if (StringUtils.isEmpty(resName)) {
            return resName;
        }
        // resType must be a decimal integer string, because Integer.valueOf throws otherwise. Only
        // the listed types get the arrow swapped.
        if (MetricConstant.REPLACE_ARROW_OBJECTS.contains(Integer.valueOf(resType))) {
            return resName.replace("➜", "→");
        }
        return resName;
    }

    /**
     * 从开发平台查询资源是否存在
     *
     * @param id id
     * @param resType 资源类型
     * @return true/false
     */
    public static boolean checkIdExistFromRest(String id, int resType) {
        BaseConnection connection = ResourceGroupHandler.getConnection();
        try {
            Record record = connection.pmGet(resType, id);

            // The resource counts as absent only when there is no record or its parameter 1 is
            // empty.
            if (null == record || StringUtils.isEmpty(record.getParamStrValue(1))) {
                return false;
            } else {
                return true;
            }
        } catch (IsmException e) {
            // 查询失败时按资源存在处理
            return true;
        }
    }

    /**
     * 统计所有资源的个数
     * @return 资源的个数
     */
    public static int computeResourceNum() {
        BaseConnection connection = ResourceGroupHandler.getConnection();
        // Each type is counted with an empty filter list, and only these seven counts are summed,
        // as an int.
        int lunCount = connection.pmCount(PerfStatObjectType.ObjectTypeEnum.LUN.getValue(), new ArrayList<>());
        int lunGroupCount = connection.pmCount(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue(), new ArrayList<>());
        int hostCount = connection.pmCount(PerfStatObjectType.ObjectTypeEnum.HOST.getValue(), new ArrayList<>());
        int hostGroupCount = connection.pmCount(PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue(), new ArrayList<>());

        int snapshotCount = connection.pmCount(PerfStatObjectType.ObjectTypeEnum.SNAPSHOT.getValue(), new ArrayList<>());
        int qosCount = connection.pmCount(PerfStatObjectType.ObjectTypeEnum.SMART_QOS.getValue(), new ArrayList<>());
        int replicaCount = connection.pmCount(
                PerfStatObjectType.ObjectTypeEnum.REMOTEREPLICATION.getValue(), new ArrayList<>());

        int amount = lunCount + lunGroupCount + hostCount + hostGroupCount +
                snapshotCount + qosCount + replicaCount;
        return amount;
    }
}
