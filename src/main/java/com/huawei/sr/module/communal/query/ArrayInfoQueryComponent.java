/*
 * Reads the array's product mode and serial number from its SYSTEM performance record, counts all
 * resource instances through the query DAO once the database is up, and turns a device type into a
 * preconfigured capacity or a data collection period. Both tier choices use the same order of
 * checks: low end first, then high end, otherwise the middle tier, so a type both checks accept is
 * treated as low end. The period is then picked by comparing the LUN count against that tier's
 * limits.
 */
package com.huawei.sr.module.communal.query;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.communal.query.bean.DataCollectPeriod;
import com.huawei.sr.module.communal.query.bean.DoradoPeriodLimit;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.thirdpart.ism.common.bean.DeviceTypeEnum;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Record;

import org.springframework.stereotype.Component;

/**
 * 查询阵列信息的组件
 *
 */
@Component
public class ArrayInfoQueryComponent {
    /**
     * 查询阵列设备类型
     *
     * @param con connection对象
     * @return 阵列设备类型
     */
    public String queryDeviceType(BaseConnection con) {
        // Each query sends its own pmGet for the SYSTEM object, so fetching the type and the
        // serial number costs two requests.
        Record record = con.pmGet(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue(), "");
        return String.valueOf(record.getParamIntValue(TLV.SYSTEM.PRODUCTMODE.getParamIndex()));
    }

    /**
     * 查询设备sn号
     *
     * @param con connection对象
     * @return 阵列sn号
     */
    public String queryDeviceSnNumber(BaseConnection con) {
        Record record = con.pmGet(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue(), "");
        // If the stored value is null, String.valueOf returns the text "null" rather than null.
        return String.valueOf(record.getParamStrValue(TLV.SYSTEM.ID.getParamIndex()));
    }

    /**
     * 查询所有资源的实例数
     *
     * @return 所有实例数之和，数据库未启动时返回0
     */
    public int queryAmount4AllResrouces() {
        // Before the database is launched, the DAO bean is not fetched at all and 0 is returned.
        if (SystemStatus.getDatabaseLaunchedStatus()) {
            IQueryData queryDao = AppContext.getBean(IQueryData.class);
            return queryDao.queryAllResourceAmount();
        }
        return 0;
    }

    // 按设备档次返回预配置容量
    public int getPreConfiguredCapacity(String deviceType) {
        if (DeviceTypeEnum.isLowEndDevice(deviceType)) {
            return 200;
        } else if (DeviceTypeEnum.isHighEndDevice(deviceType)) {
            return 400;
        } else {
            // Any type that is neither low end nor high end gets the middle value.
            return 300;
        }
    }

    /**
     * 根据lun数量不同判断数据的采集频率
     *
     * @param deviceType 设备类型
     * @param lunAmount lun数量
     * @return 新的采集频率
     */
    public int analyzeDataPeriod(String deviceType, int lunAmount) {
        if (DeviceTypeEnum.isLowEndDevice(deviceType)) {
            return solveDorado3000(lunAmount);
        } else if (DeviceTypeEnum.isHighEndDevice(deviceType)) {
            return solveDorado18000(lunAmount);
        } else {
            return solveDorado5000(lunAmount);
        }
    }

    private int solveDorado18000(int lunAmount) {
        // Checks are strict less-than, taken in order: the first limit the LUN count is below
        // decides, so a count equal to a limit falls to a later branch, and a count at or above
        // every limit gets 60 seconds.
        if (lunAmount < DoradoPeriodLimit.DORADO_18000_5S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_5S.getValue();
        } else if (lunAmount < DoradoPeriodLimit.DORADO_18000_10S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_10S.getValue();
        } else if (lunAmount < DoradoPeriodLimit.DORADO_18000_30S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_30S.getValue();
        } else {
            return DataCollectPeriod.PERIOD_60S.getValue();
        }
    }

    /**
     * Same threshold ladder as the high-end tier, using the limits shared by the middle tier.
     */
    private int solveDorado5000(int lunAmount) {
        if (lunAmount < DoradoPeriodLimit.DORADO_5000_6000_5S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_5S.getValue();
        } else if (lunAmount < DoradoPeriodLimit.DORADO_5000_6000_10S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_10S.getValue();
        } else if (lunAmount < DoradoPeriodLimit.DORADO_5000_6000_30S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_30S.getValue();
        } else {
            return DataCollectPeriod.PERIOD_60S.getValue();
        }
    }

    /**
     * Same threshold ladder, using the low-end limits.
     */
    private int solveDorado3000(int lunAmount) {
        if (lunAmount < DoradoPeriodLimit.DORADO_3000_5S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_5S.getValue();
        } else if (lunAmount < DoradoPeriodLimit.DORADO_3000_10S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_10S.getValue();
        } else if (lunAmount < DoradoPeriodLimit.DORADO_3000_30S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_30S.getValue();
        } else {
            return DataCollectPeriod.PERIOD_60S.getValue();
        }
    }
}
