/*
 * Rebuilds the default TopN cache after a restart. readFile resets three concurrent maps keyed by
 * object-type ID and reads the device type and sampling period. It then seeds object IDs from the
 * observer's saved TopN entries. Last, for each configured type list it fills object IDs (saved
 * IDs, a fixed "0" for type "201", or up to five objects queried over TLV), object names, and one
 * empty MonitorPerfData per object and indicator. Getters hand these maps to callers and destroy
 * clears them; isXSerial must be set before the seeding and init steps, because both read it.
 */
package com.huawei.sr.module.recovery.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ImmutableList;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.EmbeddedSrApplication;
import com.huawei.sr.controller.bean.response.PerfResponseBean;
import com.huawei.sr.module.collect.service.ConnectionFactory;
import com.huawei.sr.module.communal.query.ArrayInfoQueryComponent;
import com.huawei.sr.module.communal.query.bean.PerfStatisticStrategy;
import com.huawei.sr.module.connection.TLV2PerfConnectionImpl;
import com.huawei.sr.module.export.utils.ReportUtil;
import com.huawei.sr.module.recovery.bean.MonitorPerfData;
import com.huawei.sr.module.recovery.bean.TopN;
import com.huawei.sr.module.recovery.observer.RecoveryObserverTopNData;
import com.huawei.sr.module.recovery.service.IReadRecoveryData;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.common.bean.XserialDeviceTypeEnum;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.exception.IsmException;
import com.huawei.thirdpart.ism.rest.util.RestTemplateUtils;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.TlvMoMsg;
import com.huawei.thirdpart.ism.tlv.bean.Record;
import com.huawei.thirdpart.ism.tlv.util.TLVParamUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 从配置文件中读取TopN的数据
 *
 */
@Component
public class RecoveryTopNDataFile implements IReadRecoveryData {
    private static final Logger logger = LoggerFactory.getLogger(RecoveryTopNDataFile.class);

    /**
     * Source of per-object names and of the batch object lists used when no saved IDs exist for a
     * type.
     */
    @Autowired
    private TLV2PerfConnectionImpl tlv2PerfConnection;

    /**
     * Object-type ID to object IDs; saved TopN entries are written first, so the putIfAbsent
     * defaults added later never replace them.
     */
    private Map<String, List<String>> objIdsMap;

    /**
     * Object-type ID to display names, kept in the same order as the IDs fetched by the same query
     * so that initPerformanceData can pair them by index.
     */
    private Map<String, List<String>> objNamesMap;

    // 重启之后缓存的历史数据
    private Map<String, List<MonitorPerfData>> objMap;

    /**
     * Set to 60 in single-control mode and to queryPeriod otherwise; it keeps its earlier value (0
     * at first) if the device lookup in readFile throws first.
     */
    private int period;

    /**
     * Decides whether the xSerialList and logic-port types get objXSerialIndicators, and whether
     * saved IDs for xSerialList types overwrite earlier entries.
     */
    private boolean isXSerial;

    // 系统默认topN对象ID为"0"，系统特殊性采集
    private final List<String> objSysList = ImmutableList.of("201");

    // 控制器默认topN对象类型ID，系统特殊性采集
    private final List<String> objConList = ImmutableList.of("207");

    // 逻辑端口默认topN对象类型ID，系统特殊性采集
    private final List<String> objLogicPortList = ImmutableList.of("279");

    // 磁盘默认topN对象类型ID
    private final List<String> objDisk = ImmutableList.of("10");

    // 异控默认topN对象类型
    private final List<String> objSanList = ImmutableList.of("212", "214", "57867", "216", "21", "11");

    /**
     * Types whose indicator list and ID-overwrite rule depend on isXSerial.
     */
    private final List<String> xSerialList = ImmutableList.of("213", "235");

    // NAS默认topN对象类型ID
    private final List<String> objNasList = ImmutableList.of("1000", "1003", "57636", "659");

    // 文件系统默认topN 对象类型ID
    private final List<String> objFileSysList = ImmutableList.of("40");

    // 系统默认的topN指标，系统特殊性采集
    private final List<String> objSysIndicators = ImmutableList.of("1231", "1229", "1230");

    // 异控默认的topN指标
    private final List<String> objSanIndicators = ImmutableList.of("21", "22", "370");

    // 控制器默认TopN指标
    private final List<String> controllerIndicators = ImmutableList.of("21", "22", "370", "68", "511", "182", "508");

    // NAS默认topN对象指标
    private final List<String> objNasIndicators = ImmutableList.of("511", "182", "508");

    // 文件系统默认topN对象指标
    private final List<String> objFileSysIndicators = ImmutableList.of("511", "182", "523");

    /**
     * Applied to xSerialList and objLogicPortList only when isXSerial is true.
     */
    private final List<String> objXSerialIndicators = ImmutableList.of("703", "721", "745", "706", "724", "748");

    /**
     * Applied to the logic-port types when isXSerial is false.
     */
    private final List<String> objLogicPortIndicators = ImmutableList.of("21", "22", "370", "511", "182", "508");

    /**
     * 获取周期
     *
     * @return 周期
     */
    public int getPeriod() {
        return period;
    }

    /**
     * 是否为派生机
     *
     * @return boolean
     */
    public boolean isXSerial() {
        return isXSerial;
    }

    /**
     * 返回异控对象类型
     *
     * @return objSanList
     */
    public List<String> getObjSanList() {
        return objSanList;
    }

    /**
     * 返回派生机对象类型
     *
     * @return xSerialList
     */
    public List<String> getxSerialList() {
        return xSerialList;
    }

    /**
     * 返回文件系统对象类型
     *
     * @return objFileSysList
     */
    public List<String> getObjFileSysList() {
        return objFileSysList;
    }

    /**
     * 返回逻辑端口对象类型
     *
     * @return objLogicPortList
     */
    public List<String> getObjLogicPortList() {
        return objLogicPortList;
    }

    /**
     * 获取性能数据缓存
     *
     * @param resType 对象类型
     * @return 性能数据
     */
    public List<MonitorPerfData> getObjMap(String resType) {
        // Before readFile or after destroy this returns a fresh empty list. Once the map exists,
        // an unknown type yields null and a known type yields the cached list itself, so edits by
        // callers change the cache.
        if (objMap == null) {
            return new LinkedList<>();
        }
        return objMap.get(resType);
    }

    /**
     * 设置性能数据缓存
     *
     * @param objMap 性能数据
     */
    public void setObjMap(Map<String, List<MonitorPerfData>> objMap) {
        this.objMap = objMap;
    }

    /**
     * 获取对象id
     *
     * @param resType 对象类型
     * @return 对象id
     */
    public List<String> getObjIdsMap(String resType) {
        // Same rules as getObjMap: an empty list when the map is unset, and null for a type with
        // no entry.
        if (objIdsMap == null) {
            return new ArrayList<>();
        }
        return objIdsMap.get(resType);
    }

    /**
     * 设置对象id
     *
     * @param objIdsMap 对象id
     */
    public void setObjIdsMap(Map<String, List<String>> objIdsMap) {
        this.objIdsMap = objIdsMap;
    }

    /**
     * 获取对象名称
     *
     * @param resType 对象类型
     * @return 对象名称
     */
    public List<String> getObjNamesMap(String resType) {
        if (objNamesMap == null) {
            return new ArrayList<>();
        }
        return objNamesMap.get(resType);
    }

    /**
     * 设置对象名称
     *
     * @param objNamesMap 对象名称
     */
    public void setObjNamesMap(Map<String, List<String>> objNamesMap) {
        this.objNamesMap = objNamesMap;
    }

    @Override
    public void readFile() {
        // New maps on every call, so running readFile again discards the earlier cache instead of
        // merging into it.
        objIdsMap = new ConcurrentHashMap<>();
        objNamesMap = new ConcurrentHashMap<>();
        objMap = new ConcurrentHashMap<>();
        // A failure here is only logged; the steps after the try still run with whatever period
        // and isXSerial already hold.
        try {
            ConnectionFactory connectionFactory = AppContext.getBean(ConnectionFactory.class);
            BaseConnection conn = connectionFactory.getTlv2CfgConnection();
            String deviceType = queryDeviceType(conn);// 获取设备类型
            boolean isSingle = EmbeddedSrApplication.isIsSingleControl();
            if (isSingle) {
                this.period = 60;
            } else {
                this.period = queryPeriod(deviceType);
            }
            // An empty device type from a failed query is passed through unchanged.
            isXSerial = XserialDeviceTypeEnum.isAllDevice(deviceType);
        } catch (Exception e) {
            logger.warn("recovery topn warn, {}", e.getMessage());
        }
        // Must run after isXSerial is set and before the init calls, so that saved IDs are in
        // place before their putIfAbsent defaults.
        getDefaultTopNData();
        initPerformanceData(objSysList, objSysIndicators); // 系统
        initPerformanceData(objConList, controllerIndicators); // 控制器
        initPerformanceData(objNasList, objNasIndicators); // NAS
        initPerformanceData(objSanList, objSanIndicators); // 异控
        initPerformanceData(objDisk, objSanIndicators); // 磁盘
        // The indicator list is chosen per call: on an isXSerial device, types "213" and "235" get
        // the six objXSerialIndicators; otherwise they get the three objSanIndicators.
        initPerformanceData(xSerialList, (isXSerial ? objXSerialIndicators : objSanIndicators)); // 非派生机缺省为异控指标
        initPerformanceData(objLogicPortList, (isXSerial ? objXSerialIndicators : objLogicPortIndicators));
        initPerformanceData(objFileSysList, objFileSysIndicators); // 文件系统

    }

    /**
     * 获取当前设备类型
     *
     * @param conn BaseConnection
     * @return String 设备类型
     */
    private String queryDeviceType(BaseConnection conn) {
        Record record;
        try {
            // An empty-string ID is passed to read the system record.
            record = conn.pmGet(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue(), "");
            if (record == null) {
                // A null record or an IsmException both give "", and readFile passes that on to
                // queryPeriod and the isXSerial check.
                return "";
            }
        } catch (IsmException exception) {
            return "";
        }
        return TLVParamUtil.getEnumValue(record, TLV.SYSTEM.PRODUCTMODE).toString();
    }

    /**
     * 通过当前临时计算的周期和后台配置的周期比较，取大值
     *
     * @param deviceType 设备型号
     * @return int 周期
     */
    private int queryPeriod(String deviceType) {
        int amount = ReportUtil.getAmount();
        ArrayInfoQueryComponent infoQueryComponent = AppContext.getBean(ArrayInfoQueryComponent.class);
        // Period derived locally from the device type and ReportUtil's amount; it is the floor for
        // the final result.
        int cycle = infoQueryComponent.analyzeDataPeriod(deviceType, amount);

        RestTemplate template = RestTemplateUtils.getDefaultTemplate();
        try {
            String perfStrategy = "http://127.0.0.1:8198/deviceManager/rest/xxxx/performance_statistic_strategy";
            ResponseEntity<PerfResponseBean> entity = template.getForEntity(perfStrategy, PerfResponseBean.class);
            PerfResponseBean bean = entity.getBody();
            if (bean == null) {
                return cycle;
            }
            // bean.getData() is turned back into JSON text and parsed as a list of strategies;
            // only the first entry is used.
            List<PerfStatisticStrategy> list = JSON.parseArray(JSON.toJSONString(bean.getData()),
                    PerfStatisticStrategy.class);
            PerfStatisticStrategy strategy = list.get(0);
            if (strategy == null) {
                return cycle;
            }
            // A non-numeric interval, an empty strategy list or any REST failure goes to the catch
            // block and returns cycle.
            int interval = Integer.parseInt(strategy.getInterval());

            // Larger of the two, e.g. cycle 300 with interval 60 gives 300, and interval 900 gives
            // 900.
            return interval < cycle ? cycle : interval;
        } catch (Exception e) {
            logger.warn("Real Time get strategy error, {}", e.getMessage());
        }
        return cycle;

    }

    @Override
    public void destroy() {
        // After this the getters fall back to new empty lists until readFile runs again.
        setObjMap(null);
        setObjIdsMap(null);
        setObjNamesMap(null);
    }

    // 获取TopN数据
    private void getDefaultTopNData() {
        RecoveryObserverTopNData recoveryObserverTopNData = AppContext.getBean(RecoveryObserverTopNData.class);
        List<TopN> topNList = recoveryObserverTopNData.getTopData();
        // With no saved entries, every type later gets its IDs from the default query in
        // initPerformanceData.
        if (topNList.isEmpty()) {
            return;
        }

        for (TopN topn : topNList) {
            // Entries with type 0 or no indicator seed nothing.
            if (topn.getType() == 0 || StringUtils.isEmpty(topn.getIndicator())) {
                continue;
            }
            // On an isXSerial device, a later saved entry for "213" or "235" replaces an earlier
            // one of the same type. For every other type, the first entry wins: two saved entries
            // for type "40" keep the first one's IDs.
            if (isXSerial && xSerialList.contains(String.valueOf(topn.getType()))) {
                // objList is a comma-separated ID string; Arrays.asList gives a fixed-size list
                // backed by the split array.
                objIdsMap.put(String.valueOf(topn.getType()), Arrays.asList(topn.getObjList().split(",")));
            } else {
                objIdsMap.putIfAbsent(String.valueOf(topn.getType()), Arrays.asList(topn.getObjList().split(",")));
            }
        }
    }

    // 初始化对象类型topN的性能指标信息
    private void initPerformanceData(List<String> objList, List<String> objIndicators) {
        for (String objType : objList) {
            String ids = queryObjectTypeIds(objType);
            // An empty result skips the type completely, so it gets no names entry and no objMap
            // entry.
            if (ids.isEmpty()) {
                continue;
            }
            // IDs go through a comma string because queryObjectTypeIds returns either joined saved
            // IDs or the list built by searchDefaultObj.
            String[] objIds = ids.split(",");
            objIdsMap.putIfAbsent(objType, Arrays.asList(objIds));

            List<MonitorPerfData> list = new LinkedList<>();
            List<String> names = new ArrayList<>();
            int index = 0;
            for (String id : objIds) {
                String name;
                // If names are already cached for the type (stored by searchDefaultObj), they are
                // reused by position. Otherwise each name is fetched over TLV and collected into
                // names.
                if (objNamesMap.get(objType) == null || objNamesMap.get(objType).isEmpty()) {
                    name = tlv2PerfConnection.getObjName(Integer.parseInt(objType), id);
                    names.add(name);
                } else {
                    name = objNamesMap.get(objType).get(index); // 通过当前的name的名字索引来做
                }

                // One record per object and indicator, e.g. 3 controller IDs times 7
                // controllerIndicators gives 21 records, each with empty timestamp and value
                // lists.
                for (String indicator : objIndicators) {
                    MonitorPerfData monitorPerfData = new MonitorPerfData();
                    monitorPerfData.setObjectType(objType);
                    monitorPerfData.setId(id);
                    monitorPerfData.setIndicator(Integer.parseInt(indicator));
                    monitorPerfData.setName(name);
                    monitorPerfData.setTimestamp(new ArrayList<>());
                    monitorPerfData.setIndicatorValues(new ArrayList<>());
                    list.add(monitorPerfData);
                }
                index++;
            }
            // 对象类型对应的名称集合某些情况会反复使用
            objNamesMap.putIfAbsent(objType, names);

            objMap.putIfAbsent(objType, list);
        }
    }

    // 查询对象类型id列表
    private String queryObjectTypeIds(String objType) {
        // 系统为默认ID，直接返回，不进行查询
        if ("201".equals(objType)) {
            // No lookup is made for this type; its single ID is always "0".
            return "0";
        }
        List<String> ids = objIdsMap.get(objType);
        String result;
        // Saved IDs are joined back into "a,b,c" form for the caller to split again.
        if (ids != null && !ids.isEmpty()) {
            result = StringUtils.join(ids, ",");
        } else {
            // Besides returning IDs, this stores the matching names in objNamesMap.
            result = searchDefaultObj(objType);
        }
        return result;
    }

    // 通过tlv协议查询默认对象，最多取前5个
    private String searchDefaultObj(String objType) {
        JSONArray dataArray = tlv2PerfConnection.getBatchObj(Integer.parseInt(objType));
        if (dataArray == null || dataArray.isEmpty()) {
            // No objects gives "", which makes initPerformanceData skip the type.
            return "";
        }

        // Capped at five, e.g. a batch of 8 objects keeps only the first 5 IDs and names.
        int arrSize = Math.min(dataArray.size(), 5);
        StringBuilder sb = new StringBuilder();
        List<String> nameList = new ArrayList<>();
        for (int i = 0; i < arrSize; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(dataArray.getJSONObject(i).getString("ID"));
            // These listed types take their name from the LOCATION tag; all other types use the
            // NAME tag.
            switch (Integer.parseInt(objType)) {
                case 10:
                case 207:
                case 212:
                case 213:
                case 214:
                case 1000:
                case 1003:
                case 57636:
                case 57867:
                    nameList.add(dataArray.getJSONObject(i).getString(TlvMoMsg.LOCATION.getTagName()));
                    break;
                default:
                    nameList.add(dataArray.getJSONObject(i).getString(TlvMoMsg.NAME.getTagName()));
                    break;
            }
        }
        // putIfAbsent keeps any names already stored for the type, so a second query does not
        // change the name list.
        objNamesMap.putIfAbsent(objType, nameList);
        return sb.toString();
    }
}
