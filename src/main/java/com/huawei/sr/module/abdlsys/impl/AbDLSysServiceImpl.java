/*
 * Keeps the abnormal-detection thresholds and the anomaly-association switch in step between a
 * RocksDB config table, an in-memory map and default XML files on the classpath. processSwitch
 * reads the switch from the table, or seeds it when it is absent. initConfigData fills
 * detectionMap from the database and then reconciles it with the defaults for the current device
 * type, and it must run before the query and update methods, which read that map. Each change to a
 * threshold or to the switch is written straight to the config table. Turning alarming off for a
 * metric also resumes its stored alarms through AbnormalAlarmUtil.
 */
package com.huawei.sr.module.abdlsys.impl;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.annotation.Module;
import com.huawei.framework.utils.AppContext;
import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.config.system.GlobalInfo;
import com.huawei.sr.module.abdlsys.bean.AbnormalConfig;
import com.huawei.sr.module.abdlsys.service.AbDLSysService;
import com.huawei.sr.module.abdlsys.util.AbnormalAlarmUtil;
import com.huawei.sr.module.abdlsys.util.ParseAbnormalConfigUtil;
import com.huawei.sr.module.communal.query.deal.inf.IQueryDeviceDealStrategy;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.AntPathMatcher;

@Module("abnormal_detection")
public class AbDLSysServiceImpl implements AbDLSysService {
    private static final Logger logger = LoggerFactory.getLogger(AbDLSysServiceImpl.class);
    private static final String DORADO_ABNORMAL_CONFIG = "classpath:system/abdetection/abnormal_dorado_config.xml";
    private static final String OTHER_ABNORMAL_CONFIG = "classpath:system/abdetection/abnormal_other_config.xml";

    @Autowired
    private IQueryData queryDao;
    @Autowired
    private IWriteData writeDao;

    @Autowired
    private ResourceLoader resourceLoader;

    /**
     * Cache of configs keyed by RocksDBDaoUtil.formatDetectionKey(resType, indicator); it stays
     * null until initConfigData replaces it with the map read from the database.
     */
    private ConcurrentHashMap<String, AbnormalConfig> detectionMap;

    /**
     * In-memory copy of the association switch; processSwitch and putAnomalyAssociation set it,
     * and the table holds the same state as the text ON or OFF.
     */
    private boolean associateStatus;

    /**
     * 获取 detectionMap
     *
     * @return detectionMap
     */
    public ConcurrentHashMap<String, AbnormalConfig> getDetectionMap() {
        return detectionMap;
    }

    public boolean isAssociateStatus() {
        return associateStatus;
    }

    /**
     * 异常检测以及非告警关联开总开关处理(内部函数)
     */
    @Override
    public void processSwitch() {
        // 获取ConfigTable对象
        ColumnFamilyHandle cf = queryDao.getConfigTable();

        // 判断开关
        byte[] result = queryDao.queryDataByKey(cf, "abnormal_association".getBytes(StandardCharsets.UTF_8));
        // A stored value counts as on only when it is exactly ON; any other text, such as OFF,
        // turns the switch off.
        if (result != null) {
            String flag = new String(result, StandardCharsets.UTF_8);

            associateStatus = "ON".equals(flag);
        } else {
            // With no stored value the switch defaults to on, and that default is written back so
            // the next start reads it from the table.
            associateStatus = true;

            writeDao.writeData(cf, "abnormal_association".getBytes(StandardCharsets.UTF_8), "ON".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * 获取保存的异常配置项，并保存
     */
    @Override
    public void initConfigData() {
        // 加载数据库中的异常配置项
        try {
            // The database copy becomes the cache first, because both reconciliation passes below
            // edit this map as well as their batches.
            detectionMap = queryDao.queryAbnormalConfigData();

            // 获取版本默认配置
            List<AbnormalConfig> defualtConfigList = loadAbnormalConfig();

            // 更新数据库中的异常配置项
            try (WriteBatch batch = new WriteBatch()) {
                // 删除默认配置中不存在的配置项
                deleteNoexistConfigItem(defualtConfigList, batch);

                // The deletions are committed as their own batch before any default is put.
                writeDao.batchWriteData(batch);
            }

            try (WriteBatch batch = new WriteBatch()) {
                // 写入未被修改过的默认配置项
                putConfigItem(defualtConfigList, batch);

                writeDao.batchWriteData(batch);
            }
        } catch (RocksDBException e) {
            // A failure is only logged; entries already removed from or put into detectionMap stay
            // changed, and a batch already written is not undone.
            logger.error("[Threshold] Loading abnormal config data failed, error : {}", e.getMessage());
        }
    }

    /**
     * Drops every cached and stored entry whose resType and indicator pair no longer appears in
     * the defaults, removing it from the map through the iterator and queuing a delete in the
     * batch. If the default list is empty, for instance because the XML resource could not be
     * read, every non-null entry is removed.
     */
    private void deleteNoexistConfigItem(List<AbnormalConfig> list, WriteBatch batch) throws RocksDBException {
        Iterator<Map.Entry<String, AbnormalConfig>> iterator = detectionMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, AbnormalConfig> entry = iterator.next();
            AbnormalConfig abnormalConfig = entry.getValue();
            if (abnormalConfig == null){
                continue;
            }
            if (checkCondfigItemExist(abnormalConfig, list)){
                continue;
            }
            String resType = abnormalConfig.getResType();
            Integer indicator = abnormalConfig.getIndicator();
            logger.error("delete no exist item restype:{} indicator:{}", resType, indicator);
            // 默认的配置中不存在,从数据库中删除
            String key = RocksDBDaoUtil.formatDetectionKey(resType, String.valueOf(indicator));
            // 先从内存中删除
            iterator.remove();
            // 再从数据库中删除
            batch.delete(queryDao.getConfigTable(), key.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Linear scan that matches on both resType and indicator; the cached entry's resType must be
     * non-null because equals is called on it.
     */
    private boolean checkCondfigItemExist(AbnormalConfig abConfig, List<AbnormalConfig> list) {
        for (AbnormalConfig obj: list){
            if (abConfig.getResType().equals(obj.getResType()) && abConfig.getIndicator().equals(obj.getIndicator())){
                return true;
            }
        }
        return false;
    }

    /**
     * Writes each default into both the cache and the batch under the same formatted key, so the
     * two hold the same value for every unmodified item.
     */
    private void putConfigItem(List<AbnormalConfig> list, WriteBatch batch) throws RocksDBException {
        for (AbnormalConfig obj : list) {
            // 检查数据库中是否存在
            String key = RocksDBDaoUtil.formatDetectionKey(obj.getResType(), String.valueOf(obj.getIndicator()));
            AbnormalConfig abnormalConfig = detectionMap.get(key);
            // Entries marked modified by updateAbnormalConfig survive a restart: a stored entry
            // with modified true keeps the user's threshold, while one with modified false, or no
            // stored entry at all, is replaced by the XML default.
            if (abnormalConfig != null && abnormalConfig.isModified()) {
                // obj 信息与数据库中数据的 key 重复，但是 modified字段为 true ，表示数据库中的数据已经被修改过了，不需要再更新
                continue;
            }

            detectionMap.put(key, obj);

            // 将 list 中的 obj 数据加入 batch 写入数据库
            batch.put(queryDao.getConfigTable(), key.getBytes(StandardCharsets.UTF_8),
                    JSON.toJSONString(obj).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Device information is refreshed first because the choice between the two XML files depends
     * on the current device type; the parser returns an empty list when the chosen file is missing
     * or unreadable.
     */
    private List<AbnormalConfig> loadAbnormalConfig() {
        GlobalInfo info = AppContext.getBean(GlobalInfo.class);
        info.queryDeviceInfo();
        String devType = info.getDevType();
        boolean isDoradoDev = AppContext.getBean(IQueryDeviceDealStrategy.class).isDoradoDevice(devType);
        Resource resource;
        if (isDoradoDev) {
            resource = resourceLoader.getResource(DORADO_ABNORMAL_CONFIG);
        } else {
            resource = resourceLoader.getResource(OTHER_ABNORMAL_CONFIG);
        }
        return ParseAbnormalConfigUtil.loadXMLAbnormalConfig(resource);
    }

    /**
     * 获取异常检测指标及阈值
     *
     * @param resType 对象类型
     * @return List<AbnormalConfig> 指标及阈值数据
     */
    public List<AbnormalConfig> getAbnormalConfig(String resType) {
        // AntPathMatcher's * matches any run of characters without a slash, so for resType disk
        // the pattern detect_disk_* matches detect_disk_3 but not detect_diskpool_3. The returned
        // objects are the cached instances themselves.
        final String key = "detect_" + resType + "_" + "*";
        final AntPathMatcher matcher = new AntPathMatcher();
        return getDetectionMap().entrySet()
                .stream()
                .filter((o) -> matcher.match(key, o.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    /**
     * 恢复异常检测指标及阈值的默认配置
     *
     * @param resType 对象类型
     * @return List<AbnormalConfig> 指标及阈值数据
     */
    public List<AbnormalConfig> resetAbnormalConfig(String resType) {
        // Only reads the defaults: the filtered list goes back to the caller, and this method
        // changes neither the cache nor the database.
        List<AbnormalConfig> result = new ArrayList<>();
        List<AbnormalConfig> list = loadAbnormalConfig();
        list.stream()
                .filter(obj -> StringUtils.equals(obj.getResType(), resType))
                .forEachOrdered(result::add);
        return result;
    }

    /**
     * 修改配置
     *
     * @param abnormalConfig 配置项
     */
    public void updateAbnormalConfig(AbnormalConfig abnormalConfig) {
        // 先获取已经存在的数据，将不能修改的部分进行更新，包括单位、OPSID等指标相关部分
        String key = RocksDBDaoUtil.formatDetectionKey(abnormalConfig.getResType(),
                String.valueOf(abnormalConfig.getIndicator()));
        // Unit, opsId and minIops always come from the cached entry, so a caller cannot change
        // them; the key must already be present in the cache.
        AbnormalConfig cacheConfig = detectionMap.get(key);
        abnormalConfig.setUnit(cacheConfig.getUnit());
        abnormalConfig.setOpsId(cacheConfig.getOpsId());
        abnormalConfig.setMinIops(cacheConfig.getMinIops());
        // Marking the entry modified is what makes putConfigItem keep it, instead of restoring the
        // default, at the next initConfigData.
        abnormalConfig.setModified(true);
        // 更新缓存
        detectionMap.put(key, abnormalConfig);
        // 更新数据库
        // 更新异常门限时，限制异常值最多三位小数
        BigDecimal bigDecimal = BigDecimal.valueOf(abnormalConfig.getLimitValue());
        // ROUND_HALF_DOWN at scale 3 turns 1.2345 into 1.234 and 1.2346 into 1.235. Because this
        // same object was just put into the cache, the cached copy also holds the rounded value.
        double limitValue = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_DOWN).doubleValue();
        abnormalConfig.setLimitValue(limitValue);
        writeDao.writeData(queryDao.getConfigTable(), key.getBytes(StandardCharsets.UTF_8),
                JSON.toJSONString(abnormalConfig).getBytes(StandardCharsets.UTF_8));

        // 如果不进行告警，则将告警数据转换成门限恢复消息，恢复告警
        if (abnormalConfig.isAlarm()) {
            // With alarming still on, nothing more is done and existing alarms are left as they
            // are.
            return;
        }
        // 修改门限后，如果不再上报告警，则自动恢复门限
        final String prefixKey = abnormalConfig.getResType() + "_" + abnormalConfig.getIndicator();
        // Stored alarms are found by the prefix resType_indicator, for example disk_3 for resType
        // disk and indicator 3, and each one is resumed and deleted by sendThresholdResume.
        final Map<String, Alarm> alarmResultMap = AbnormalAlarmUtil.queryAlarmDataByKey(prefixKey);
        for (Map.Entry<String, Alarm> entry : alarmResultMap.entrySet()) {
            String resumeKey = entry.getKey();
            Alarm alarm = entry.getValue();
            AbnormalAlarmUtil.sendThresholdResume(resumeKey, alarm);
        }
    }

    /**
     * 获取异常非告
     *
     * @return status: true or false
     */
    public boolean getAnomalyAssociation() {
        return associateStatus;
    }

    /**
     * 修改异常非告状态
     *
     * @param status true or false
     */
    public void putAnomalyAssociation(boolean status) {
        // The field is set before the write, and the text stored is ON or OFF, the same values
        // processSwitch reads at start-up.
        ColumnFamilyHandle cf = queryDao.getConfigTable();
        if (status) {
            associateStatus = true;

            writeDao.writeData(cf, "abnormal_association".getBytes(StandardCharsets.UTF_8), 
                    "ON".getBytes(StandardCharsets.UTF_8));
        } else {
            associateStatus = false;

            writeDao.writeData(cf, "abnormal_association".getBytes(StandardCharsets.UTF_8), 
                    "OFF".getBytes(StandardCharsets.UTF_8));
        }
    }
}
