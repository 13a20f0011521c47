/*
 * Owns the in-memory threshold configuration, a map from key to ThresholdIndicator, and keeps it
 * in step with the database config table. Startup loads the stored entries and then merges in
 * defaults from a classpath JSON file, skipping entries marked modified. Creating, updating or
 * removing a specific threshold writes both the map and the table and publishes a ThresholdEvent,
 * so ThresholdListener can resize, resume or drop its queues. Query methods tell entries apart by
 * key pattern: keys ending in "_All" are type-wide defaults and the others are per-resource
 * exceptions, which are grouped by groupId for the front end. loadThresholdConfigData must run
 * first, because the map is only assigned there.
 */
package com.huawei.sr.module.warning.service;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.annotation.Module;
import com.huawei.framework.utils.AppContext;
import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.controller.permission.shiro.UserInfo;
import com.huawei.sr.event.EventData;
import com.huawei.sr.event.ThresholdEvent;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.module.database.Database;
import com.huawei.sr.module.database.bean.ConditionType;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.ThresholdIndicator;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.module.warning.bean.ExceptionThresholdDataBean;
import com.huawei.sr.utils.AlarmConstants;
import com.huawei.sr.utils.AlarmUtils;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.sr.utils.ResourceUtil;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.AntPathMatcher;

/**
 * 门限告警服务
 *
 */
@Module("warning")
public class WarningService {
    @Autowired
    private ResourceLoader resourceLoader;

    @Autowired
    private IQueryData queryDao;

    @Autowired
    private IWriteData writeDao;

    @Autowired
    private Database db;

    private static final Logger logger = LoggerFactory.getLogger(WarningService.class);

    private static final String THRESHOLD_CONFIG_FILE = "classpath:system/threshold/threshold_config.json";

    /**
     * Stays null until loadThresholdConfigData runs. ThresholdListener reads it through
     * getThresholdMap on every sample.
     */
    private ConcurrentHashMap<String, ThresholdIndicator> thresholdMap;

    public static final int THRESHOLD_LIMIT = 1024;

    /**
     * 先从 DB 加载配置数据，然后装载json 文件的配置文件的数据
     */
    public void loadThresholdConfigData() {
        try {
            // Database entries are loaded first so that putIndicatorToWriteBath can see which ones
            // were modified and must not be overwritten by file defaults.
            thresholdMap = queryDao.queryThresholdConfigData();
            String json = loadConfigFileJson();
            List<ThresholdIndicator> list = JSON.parseArray(json, ThresholdIndicator.class);
            try (WriteBatch batch = new WriteBatch()) {
                putIndicatorToWriteBath(list, batch);
                // Staged default writes reach the database in a single batch after the map has
                // been updated. If the config file is missing, only the database entries remain in
                // the map.
                writeDao.batchWriteData(batch);
            }
        } catch (RocksDBException | IOException e) {
            logger.error("[Threshold] Loading threshold warning config data failed, error : {}", e);
        }
    }

    /**
     * 将默认门限配置写入缓存及批量写入操作
     */
    private void putIndicatorToWriteBath(List<ThresholdIndicator> list, WriteBatch batch) throws RocksDBException {
        for (ThresholdIndicator obj : list) {
            String key = RocksDBDaoUtil.formatThresholdKey(obj);
            ThresholdIndicator thresholdIndicator = thresholdMap.get(key);
            // Unmodified entries and keys not yet present are both replaced by the file default.
            if (null != thresholdIndicator && thresholdIndicator.isModified()) {
                // 如果这条指标配置项被修改过，需要跳过对默认值的覆盖
                continue;
            }

            thresholdMap.put(key, obj);
            batch.put(queryDao.getConfigTable(), key.getBytes(StandardCharsets.UTF_8),
                    JSON.toJSONString(obj).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * 根据资源类型查询对应的告警指标列表
     *
     * @param resType 资源类型
     * @return 结果
     */
    public List<ThresholdIndicator> queryTargetThreshold(String resType) {
        AntPathMatcher matcher = new AntPathMatcher();
        // For resType "3" the pattern is "Warning_3_*_All", which matches type-wide keys such as
        // "Warning_3_12_All" and no per-resource key.
        String pattern = formateMatchKey(resType, "All");
        return getThresholdMap().entrySet().stream().filter(entry -> matcher.match(pattern, entry.getKey())).map(Map.Entry::getValue).collect(Collectors.toList());
    }

    /**
     * 查询所有的告警门限的特殊配置, 适用于前端获取所有特殊门限指标
     *
     * @return 结果
     */
    public List<ExceptionThresholdDataBean> queryAllExceptionThreshold4FrontEnd() {
        List<ExceptionThresholdDataBean> result = new ArrayList<>();
        List<ThresholdIndicator> dataList = queryAllExceptionThreshold();

        // key : groupId;groupName;resType, value : map(key : indicator, value : list(ThresholdIndicator))
        Map<String, Map<Integer, List<ThresholdIndicator>>> tempMap = new HashMap<>();
        dataList.forEach(obj -> {
            String key = obj.getGroupId() + ";" + obj.getGroupName() + ";" + obj.getResType();
            tempMap.putIfAbsent(key, new HashMap<>());
            Map<Integer, List<ThresholdIndicator>> indicatorMap = tempMap.get(key);
            indicatorMap.putIfAbsent(obj.getIndicator(), new ArrayList<>());
            indicatorMap.get(obj.getIndicator()).add(obj);
        });
        // Each group key may get a new group name built from the names of the resources it
        // actually holds.
        Map<String, Map<Integer, List<ThresholdIndicator>>> sortMap = updateGroupName(tempMap);

        sortMap.forEach((key, value) -> {
            ExceptionThresholdDataBean bean = new ExceptionThresholdDataBean();
            String[] names = key.split(";");
            bean.setGroupId(names[0]);
            bean.setGroupName(names[1]);
            bean.setResType(names[2]);
            LinkedHashMap<Integer, ExceptionThresholdDataBean.Threshold> indicatorMap = new LinkedHashMap<>();
            // Indicators are visited in ascending numeric order, and the LinkedHashMap keeps that
            // order for the threshold list.
            value.entrySet()
                    .stream()
                    .sorted(Map.Entry.comparingByKey())
                    .collect(Collectors.toMap(Map.Entry::getKey
                            , Map.Entry::getValue
                            , (e1, e2) -> e1
                            , LinkedHashMap::new))
                    .forEach((indicator, list) -> list.forEach(threshold -> {
                        ExceptionThresholdDataBean.Threshold data = new ExceptionThresholdDataBean.Threshold();
                        BeanUtils.copyProperties(threshold, data);
                        // Resource ids are collected from every threshold in the group, each id
                        // once.
                        if (!bean.getResIds().contains(threshold.getResId())) {
                            bean.getResIds().add(threshold.getResId());
                        }
                        // Only the first threshold seen for each indicator is kept, so a group
                        // shows one threshold per indicator.
                        indicatorMap.putIfAbsent(indicator, data);
                    }));

            bean.getThresholds().addAll(indicatorMap.values());
            result.add(bean);
        });
        // Groups are ordered by display name after their names have been regenerated.
        result.sort(Comparator.comparing(ExceptionThresholdDataBean::getGroupName));

        return result;
    }

    /**
     * Rebuilds each group key with the name generated from that indicator's thresholds and stores
     * the group's whole indicator map under the new key. When several indicator lists give the
     * same name, later puts overwrite with the same map.
     */
    private Map<String, Map<Integer, List<ThresholdIndicator>>> updateGroupName(Map<String, Map<Integer, List<ThresholdIndicator>>> tempMap) {
        Map<String, Map<Integer, List<ThresholdIndicator>>> sortMap = new HashMap<>();
        tempMap.forEach((key, value) -> value.forEach((indicator, thresholdIndicators) -> {
            String newGroupName = generateGroupName(thresholdIndicators);
            String newKeyWithNewGroupName;
            if (StringUtils.isBlank(newGroupName)) {
                newKeyWithNewGroupName = key;
            } else {
                // 将第一个 ';' 与最后一个 ';' 之间的 GroupName 替换为新的组名
                newKeyWithNewGroupName = key.replaceAll(";.*;", Matcher.quoteReplacement(";" + newGroupName + ";"));
            }
            sortMap.put(newKeyWithNewGroupName, value);
        }));
        return sortMap;
    }

    /**
     * Returns the sorted, comma-joined names that can be resolved, for example "a,b" for resources
     * named "b" and "a". It returns an empty string when none resolve, and the caller then keeps
     * the old key.
     */
    private String generateGroupName(List<ThresholdIndicator> thresholdIndicators) {
        Map<String, Map<String, ResDefinition>> resourceMapCache = db.getResourceMap();
        List<String> resouceNames = new ArrayList<>();
        thresholdIndicators.forEach(thresholdIndicator -> {
            String resType = thresholdIndicator.getResType();
            if (!StringUtils.equals(resType, String.valueOf(PerfStatObjectType.ObjectTypeEnum.CONTROLLER.getValue()))) {
                // 控制器资源不参与组名的生成
                String resId = thresholdIndicator.getResId();
                String resourceNameById = ResourceUtil.findResourceNameById(resourceMapCache, resType, resId);
                if (resourceNameById != null) {
                    resouceNames.add(resourceNameById);
                }
            }
        });
        // Sorting makes the name independent of the order in which thresholds were stored.
        Collections.sort(resouceNames);
        return StringUtils.join(resouceNames, ",");
    }

    /**
     * 查询所有的告警门限的特殊配置的数量
     *
     * @return 结果
     */
    public int queryAllExceptionThresholdAmount() {
        List<ThresholdIndicator> data = queryAllExceptionThreshold();
        return data.size();
    }

    /**
     * 创建或更新特定的某一指标的特殊门限
     *
     * @param thresholds 门限配置项
     * @param nameList 设备名称
     * @return 是否成功
     */
    public boolean createOrUpdateSpecificThreshold(List<ThresholdIndicator> thresholds, List<String> nameList) {
        String groupName = null;
        if (null != nameList) {
            // Duplicate device names are joined once, for example ["x", "y", "x"] gives "x,y". A
            // null list leaves the group name null.
            List<String> unique = nameList.stream().distinct().collect(Collectors.toList());
            groupName = StringUtils.join(unique, ",");
        }
        try {
            for (ThresholdIndicator threshold : thresholds) {
                threshold.setGroupName(groupName);
                updateThreshold(threshold);

                // 更新配置项，修改内存的同时需要通知监听器更新缓存数据
                EventData data = new EventData(threshold, System.currentTimeMillis());
                // The listener receives the new indicator so it can resize an existing queue to
                // the new match time.
                AppContext.publishEvent(new ThresholdEvent(data));
            }
        } catch (Exception e) {
            // Thresholds handled before the failure stay saved and announced, so false does not
            // mean nothing changed.
            return false;
        }

        return true;
    }

    /**
     * 移除一个或多个指定资源类型的资源的门限指标配置
     *
     * @param id id
     */
    public void removeTargetSpecificThreshold(String id) {
        removeSpecificThreshold(id);
    }

    /**
     * 删除特定资源的门限配置项
     *
     * @param id 设备 id
     * @return 资源类型
     */
    public String removeSpecificThreshold(String id) {
        String resType = null;
        try {
            // Removal goes through the iterator of the concurrent map, so entries can be dropped
            // while it is being walked.
            Iterator<Map.Entry<String, ThresholdIndicator>> it = thresholdMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ThresholdIndicator> item = it.next();
                if (StringUtils.equals(id, item.getValue().getGroupId())) {
                    it.remove();
                    writeDao.deleteData(queryDao.getConfigTable(), item.getKey().getBytes(StandardCharsets.UTF_8));

                    // 如果同一组下面有超出门限告警的，需要进行恢复
                    item.getValue().setEnable(false);
                    resType = item.getValue().getResType();
                    // The event is published after the entry is marked disabled, so the listener
                    // takes its disabled path: it resumes any sent alarm and drops the queue.
                    EventData data = new EventData(item.getValue(), System.currentTimeMillis());
                    AppContext.publishEvent(new ThresholdEvent(data));
                }
            }
        } catch (Exception e) {
            logger.error("[Threshold] Error occured when deleting specific threshold, reason: {}", MonitorToolUtils.getErrorStackInfoString(e));
            return null;
        }
        // Returns the resource type of the last removed entry, or null when no entry had this
        // group id.
        return resType;
    }

    /**
     * 检查当前目标 groupId 资源下已经修改配置的资源数量
     *
     * @param  id  group id
     * @return int 结果
     */
    public int queryAmountOfTargetGroupId(String id) {
        // An AtomicInteger serves as a mutable counter that the forEach lambda is allowed to
        // change.
        AtomicInteger amount = new AtomicInteger();
        thresholdMap.forEach((key, value) -> {
            if (StringUtils.equals(id, value.getGroupId())) {
                amount.getAndIncrement();
            }
        });

        return amount.get();
    }

    /**
     * 重置指定资源的门限配置数据
     *
     * @param resType 资源类型
     * @return 该资源类型的默认门限配置
     * @throws IOException IO 异常
     */
    public List<ThresholdIndicator> resetTargetTypeThreshold(String resType) throws IOException {
        // Only reads the defaults for one type from the config file. Neither the map nor the
        // database is changed here.
        List<ThresholdIndicator> result = new ArrayList<>();
        String json = loadConfigFileJson();
        List<ThresholdIndicator> list = JSON.parseArray(json, ThresholdIndicator.class);
        list.stream().filter(obj -> StringUtils.equals(obj.getResType(), resType)).forEachOrdered(result::add);
        return result;
    }

    public boolean isTargetExcpetionExist(ThresholdIndicator indicator) {
        // Uses the same key format as updateThreshold, so this reports whether saving the
        // indicator would overwrite an entry.
        String key = RocksDBDaoUtil.formatThresholdKey(indicator);
        ThresholdIndicator target = thresholdMap.get(key);
        return null != target;
    }

    /**
     * 从指定的资源类型的资源门限项中查看存在的资源项
     *
     * @param resType 资源类型
     * @return 查询结果
     */
    public List<String> queryExistThresholdItems(String resType) {
        List<ThresholdIndicator> thresholdIndicators = queryAllExceptionThreshold();

        // Each resource id is listed once, even when it has thresholds for several indicators.
        return thresholdIndicators.stream()
                .filter(item -> item.getResType().equals(resType))
                .map(ThresholdIndicator::getResId)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 判断门限配置数据是否合理
     */
    public void itemValidation(ThresholdIndicator indicator) throws ParamErrorException {
        // The limit must lie strictly beyond the recovery value in the alarm direction. With GT,
        // limit 80 and recover 60 pass, while 60 and 80, or equal values, are rejected.
        if (indicator.getLimitType() == ConditionType.GT) {
            if (indicator.getLimitValue() <= indicator.getRecoverValue()) {
                throw new ParamErrorException("Parameter Error");
            }
        } else {
            // Every type other than GT is checked as the LT case, so the limit must be strictly
            // below the recovery value.
            if (indicator.getLimitValue() >= indicator.getRecoverValue()) {
                throw new ParamErrorException("Parameter Error");
            }
        }
    }

    /**
     * 获取 map
     *
     * @return map
     */
    public ConcurrentHashMap<String, ThresholdIndicator> getThresholdMap() {
        return thresholdMap;
    }

    /**
     * 清除缓存
     */
    public void clearWarningConfig() {
        // Once the map is empty, ThresholdListener finds no threshold for any sample and ignores
        // it until the map is filled again.
        thresholdMap.clear();
    }

    private List<ThresholdIndicator> queryAllExceptionThreshold() {
        AntPathMatcher matcher = new AntPathMatcher();
        // Keys of the form "Warning_*_*_*" are kept unless they end in "_All". For example,
        // "Warning_3_12_abc" is an exception entry and "Warning_3_12_All" is not.
        String pattern = formateMatchKey("*", "All");
        String temp = formateMatchKey("*", null);
        return getThresholdMap().entrySet().stream().filter(
                entry -> matcher.match(temp, entry.getKey()) && !matcher.match(pattern, entry.getKey())
        ).map(Map.Entry::getValue).collect(Collectors.toList());
    }

    private void updateThreshold(ThresholdIndicator threshold) {
        String key = RocksDBDaoUtil.formatThresholdKey(threshold);
        // The map and the table are written with the same key, and the map is written first.
        thresholdMap.put(key, threshold);
        writeDao.writeData(queryDao.getConfigTable(), key.getBytes(StandardCharsets.UTF_8),
                JSON.toJSONString(threshold).getBytes(StandardCharsets.UTF_8));
    }

    private String loadConfigFileJson() throws IOException {
        Resource resource = resourceLoader.getResource(THRESHOLD_CONFIG_FILE);
        // A missing or unreadable file is logged and turned into an IOException.
        // loadThresholdConfigData catches it, but resetTargetTypeThreshold passes it to its
        // caller.
        if (resource.exists() && resource.isReadable()) {
            try (InputStream in = resource.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        }

        logger.error("[Threshold] Loading threshold warning config file failed, component is not available");
        throw new IOException("Loading threshold warning config file failed");
    }

    private String formateMatchKey(String resType, String resId) {
        // "All" is matched without regard to case here, but the pattern it produces is matched
        // against keys with exact case.
        if (StringUtils.equalsIgnoreCase(resId, "All")) {
            return "Warning_" + resType + "_" + "*"
                    + "_" + "All";
        }

        return "Warning_" + resType + "_" + "*"
                + "_" + "*";
    }

    /**
     *发送门限告警的操作行为记录
     *
     * @param thresholds 要发送的特殊门限配置项List
     */
    public void sendExceedLimitOperationLog(List<ThresholdIndicator> thresholds) {
        // A null or empty list sends nothing. Otherwise only the first threshold's resource type
        // is reported.
        if (CollectionUtils.isEmpty(thresholds)) {
            return;
        }

        Alarm alarm = new Alarm();
        ThresholdIndicator indicator = thresholds.get(0);

        // 资源类型
        String resType = indicator.getResType();

        // Requires a current Shiro subject whose primary principal is a UserInfo.
        UserInfo userinfo = (UserInfo) SecurityUtils.getSubject().getPrincipals().getPrimaryPrincipal();

        // 获取用户的id+token
        String userIdToken = userinfo.getToken();

        // 操作行为id
        alarm.setAlmID(AlarmConstants.MODIFY_THRESHOLD_FAIL);

        // 通知参数
        String param = userIdToken + ',' + resType + ',' + "0x" + Long.toHexString(ErrorCodeConstant.AMOUNT_LIMIT).toUpperCase(Locale.ROOT);
        // Gives "<token>,<resType>,0x<code>", where the code is ErrorCodeConstant.AMOUNT_LIMIT in
        // upper-case hexadecimal.
        alarm.setAlmParam(param);

        // 通知事件类型
        alarm.setAlmType(0xA);
        AlarmUtils.sendAlarm(alarm);
    }
}
