/*
 * Periodically pulls real-time performance for the objects listed by the RecoveryTopNDataFile bean
 * and publishes each value through updatePerformance. readFile schedules collectDataByPerf with a
 * fixed delay of the TopN period. Each run walks four resource-type lists and picks an indicator
 * set per list. It sends one TLV perf request per resource type and turns the returned rows into
 * numeric arrays. For type "279" when isXSerial is false, nine raw values are folded into six
 * metrics.
 */
package com.huawei.sr.module.recovery.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.connection.TLV2PerfConnectionImpl;
import com.huawei.sr.module.recovery.service.AbstractRecoveryData;
import com.huawei.sr.module.recovery.service.IReadRecoveryData;
import com.huawei.thirdpart.ism.tlv.TlvMoMsg;
import com.huawei.thirdpart.ism.tlv.bean.Param;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

/**
 * 功能描述：采集 TopN对象的实时性能
 */
@Component
public class RecoveryDashBordFile extends AbstractRecoveryData  implements IReadRecoveryData {

    @Autowired
    private TLV2PerfConnectionImpl tlv2PerfConnection;

    @Autowired
    @Qualifier("SR-SchedulePool")
    private ThreadPoolTaskScheduler pool;

    private List<ScheduledFuture<?>> futureList;
    /**
     * Indicator IDs used for type "279" when isXSerial is false. Their order matches the six slots
     * built by getLogicData.
     */
    private String[] metrics =  {"21", "22", "370", "511", "182", "508"};

    @Override
    public void readFile() {

        RecoveryTopNDataFile recoveryTopNDataFile = AppContext.getBean(RecoveryTopNDataFile.class);
        // 采集周期
        int period = recoveryTopNDataFile.getPeriod();
        futureList = new ArrayList<>();
        // The period is read in seconds and converted to milliseconds, so a period of 60 gives a
        // delay of 60000.
        futureList.add(pool.scheduleWithFixedDelay(this::collectDataByPerf, period * 1000L));
    }

    @Override
    public void destroy() {
        if (futureList != null) {
            // Cancels each scheduled run with interruption.
            futureList.forEach(future -> future.cancel(true));
        }
    }

    @Override
    public void collectDataByPerf() {
        // TopN 的内容读取
        RecoveryTopNDataFile recoveryTopNDataFile = AppContext.getBean(RecoveryTopNDataFile.class);
        List<String> sanList = recoveryTopNDataFile.getObjSanList();
        List<String> xSerialList = recoveryTopNDataFile.getxSerialList();
        List<String> fileSysList = recoveryTopNDataFile.getObjFileSysList();
        List<String> logicPortList = recoveryTopNDataFile.getObjLogicPortList();
        boolean isXSerial = recoveryTopNDataFile.isXSerial();

        // 通过perf服务批量获取性能数据
        batchGetPerfData(recoveryTopNDataFile, sanList, isXSerial, 0);
        // The type picks the indicator set in batchGetPerfData: 0 is the default, 1 applies when
        // isXSerial is true, 2 is for file systems and 3 for logical ports when isXSerial is
        // false.
        batchGetPerfData(recoveryTopNDataFile, xSerialList, isXSerial, isXSerial ? 1 : 0);
        batchGetPerfData(recoveryTopNDataFile, logicPortList, isXSerial, isXSerial ? 1 : 3);
        batchGetPerfData(recoveryTopNDataFile, fileSysList, isXSerial, 2);
    }

    private void batchGetPerfData(RecoveryTopNDataFile recoveryTopNDataFile, List<String> resType, boolean isXSerial,
            int type) {
        for (String rType : resType) {
            List<String> resIdList = recoveryTopNDataFile.getObjIdsMap(rType);

            // Resource types with no object IDs send no request.
            if (resIdList == null || resIdList.isEmpty()) {
                continue;
            }
            // 获取TLV协议参数
            List<Param> tlvParams;

            switch (type) {
                case 1:
                    tlvParams = getParams(rType, "703,706,721,724,745,748", resIdList);
                    break;
                case 2:
                    tlvParams = getParams(rType, "511,182,523", resIdList);
                    break;
                case 3:
                    tlvParams = getParams(rType, "21,22,370,703,706,721,724,745,748", resIdList);
                    break;
                default:
                    tlvParams = getParams(rType, "21,22,370", resIdList);
                    break;
            }
            // 查询性能数据，用的是实时性能查询接口
            JSONArray dataArray = tlv2PerfConnection.getPerfData(rType, 59594907720L, tlvParams);
            generalDataArray(rType, isXSerial, dataArray);
        }
    }

    private void generalDataArray(String resType, boolean isXSerial, JSONArray dataArray) {
        int size = dataArray.size();
        for (int i = 0; i < size; i++) {
            // The timestamp is scaled by 1000 to milliseconds, and rows with timestamp 0 are
            // skipped.
            long perfTime = dataArray.getJSONObject(i).getLong(CMO_STATISTIC_TIMESTAMP) * 1000L;
            if (perfTime == 0L) {
                continue;
            }
            String inds = dataArray.getJSONObject(i).getString(CMO_STATISTIC_DATA_ID_LIST);
            String values = dataArray.getJSONObject(i).getString(CMO_STATISTIC_DATA_LIST);
            String[] indicators = inds.split(",");
            // Rows without a value list are skipped. Values are matched to indicators by position.
            if (values == null) {
                continue;
            }
            String[] datas = values.split(",");
            int dLength = datas.length;
            long[] data = new long[dLength];
            for (int k = 0; k < dLength; k++) {
                data[k] = Long.parseLong(datas[k]);
                // Indicator 508 values are scaled by 1000, so 7 becomes 7000. For other
                // indicators, the raw value 4294967295 is stored as -1, the marker that
                // getLogicData and putLogicData treat as missing.
                if ("508".equals(indicators[k])) {
                    data[k] = data[k] * 1000L;
                } else if (data[k] == 4294967295L) {
                    data[k] = -1L;
                }
            }
            String objId = dataArray.getJSONObject(i).getString(OBJ_ID);
            // For type "279" when isXSerial is false, the nine values are replaced by six derived
            // ones labelled with metrics.
            if(resType.equals("279") && !isXSerial) {
                long[] logicPortData = getLogicData(data);
                updatePerformance(resType, perfTime, objId, metrics, logicPortData);
            } else {
                updatePerformance(resType, perfTime, objId, indicators, data);
            }

        }
    }

    /**
     * Reads indexes 0 to 8, so data needs at least nine entries. Slots 0 to 2 are copied, slot 3
     * combines values 3 and 4, and slot 4 combines values 5 and 6. Slot 5 averages values 7 and 8,
     * weighted by 5 and 6: with 5=2, 6=3, 7=100 and 8=200, slot 4 is 5 and slot 5 is (200+600)/5 =
     * 160.
     */
    private long[] getLogicData(long[] data) {
        int mLength = metrics.length;
        long[] logicPortData = new long[mLength];
        for (int j = 0; j < mLength; j++) {
            if (j < 3) {
                logicPortData[j] = data[j];
            }
            if (j == 3) {
                logicPortData[j] = putLogicData(data[3], data[4]);
            }
            if (j == 4) {
                logicPortData[j] = putLogicData(data[5], data[6]);
            }
            if (j == 5) {
                // If both weights are missing, the average is -1. If only weight 5 and value 7 are
                // missing, value 8 is used as is, so 6=4 and 8=50 give 50. A zero total weight
                // gives 0 instead of dividing, and integer division truncates.
                if (logicPortData[4] == -1L) {
                    logicPortData[j] = -1L;
                } else if (data[5] == -1L && data[7] == -1L && data[6] != -1L && data[8] != -1L) {
                    logicPortData[j] = data[8];
                } else {
                    logicPortData[j] =
                            logicPortData[4] == 0L ? 0L : (data[5] * data[7] + data[6] * data[8]) / logicPortData[4];
                }
            }
        }
        return logicPortData;
    }

    /**
     * Adds two values, treating -1 as missing: (3, 4) gives 7, (-1, 4) gives 4 and (-1, -1) stays
     * -1.
     */
    private long putLogicData(long dataA, long dataB) {
        long data;
        if (dataA != -1 && dataB != -1) {
            data = dataA + dataB;
        } else if (dataA != -1) {
            data = dataA;
        } else if (dataB != -1) {
            data = dataB;
        } else {
            data = -1;
        }
        return data;
    }



    // 获取TLV协议的参数
    private List<Param> getParams(String resType, String indicators, List<String> resIdList) {
        // 构造TLV请求参数
        List<Param> tlvParams = new ArrayList<>();
        // Builds three parameters in order: object type, object IDs joined by commas (["1","2"]
        // becomes "1,2"), and the comma-separated indicator list.
        Param objTypeParam = new Param(TlvMoMsg.PERF_DATA_OBJ_TYPE.getParamIndex(), TlvMoMsg.PERF_DATA_OBJ_TYPE.getParamType(), resType);
        tlvParams.add(objTypeParam);
        Param objListParam = new Param(TlvMoMsg.PERF_DATA_OBJ_ID_LIST.getParamIndex(), TlvMoMsg.PERF_DATA_OBJ_ID_LIST.getParamType(), StringUtils.join(resIdList, ","));
        tlvParams.add(objListParam);
        // 指标ID列表
        Param objIndicatorParam = new Param(TlvMoMsg.PERF_DATA_OBJ_INDICATOR.getParamIndex(), TlvMoMsg.PERF_DATA_OBJ_INDICATOR.getParamType(), indicators);
        tlvParams.add(objIndicatorParam);
        return tlvParams;
    }




}
