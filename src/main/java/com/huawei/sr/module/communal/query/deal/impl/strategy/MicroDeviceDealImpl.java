/*
 * Works out preconfigured capacity, collection period and swap-write limits for micro-device
 * models. MicroDeviceTypeEnum places each model in the low, high or mid tier, and the inherited
 * AbstractDeviceDeal helper for that tier supplies the value. isDoradoDevice answers false for
 * every model.
 */
package com.huawei.sr.module.communal.query.deal.impl.strategy;

import com.huawei.sr.module.communal.query.deal.impl.abs.AbstractDeviceDeal;
import com.huawei.sr.module.communal.query.deal.inf.IDeviceDealStrategy;
import com.huawei.thirdpart.ism.common.bean.MicroDeviceTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 微型设备数据采集周期处理
 *
 */
@Service("microDeviceDealImpl")
public class MicroDeviceDealImpl extends AbstractDeviceDeal implements IDeviceDealStrategy {
    @Override
    public int getPreConfiguredCapacity(String devModel) {
        // An empty or null model takes the high-end capacity before any enum check runs.
        if (StringUtils.isEmpty(devModel)) {
            return getHighDevicePmslunCapacity();
        } else if (MicroDeviceTypeEnum.isLowEndDevice(devModel)) {
            return getLowDevicePmslunCapacity();
        } else if (MicroDeviceTypeEnum.isHighEndDevice(devModel)) {
            return getHighDevicePmslunCapacity();
        } else {
            return getMidDevicePmslunCapacity();
        }
    }

    @Override
    public int analyzeDataPeriod(String devModel, int pmslunamount) {
        // Any model that both checks reject falls through to the mid-tier period.
        if (MicroDeviceTypeEnum.isLowEndDevice(devModel)) {
            return solveLowDevicePeriod(pmslunamount);
        } else if (MicroDeviceTypeEnum.isHighEndDevice(devModel)) {
            return solveHighDevicePeriod(pmslunamount);
        } else {
            return solveMidDevicePeriod(pmslunamount);
        }
    }

    @Override
    public long getMaxSwapWriteTotal(String devModel) {
        // Swap total here, and swap speed in the next method, split only low-end against
        // everything else.
        if (MicroDeviceTypeEnum.isLowEndDevice(devModel)) {
            return getLowDeviceMaxSwapTotal();
        } else {
            return getOtherDeviceMaxSwapTotal();
        }
    }

    @Override
    public long getMaxSwapWriteSpeed(String devModel) {
        if (MicroDeviceTypeEnum.isLowEndDevice(devModel)) {
            return getLowDeviceMaxSwapSpeed();
        } else {
            return getOtherDeviceMaxSwapSpeed();
        }
    }

    @Override
    public boolean isDoradoDevice(String devModel){
        return false;
    }
}
