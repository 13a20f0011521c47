/*
 * Resolves capacity, collection period and swap-write limits for X-series models through
 * XserialDeviceTypeEnum, handing each tier to the inherited AbstractDeviceDeal helpers. It is
 * registered as the bean xserialDeviceDealImpl.
 */
package com.huawei.sr.module.communal.query.deal.impl.strategy;

import com.huawei.sr.module.communal.query.deal.impl.abs.AbstractDeviceDeal;
import com.huawei.sr.module.communal.query.deal.inf.IDeviceDealStrategy;
import com.huawei.thirdpart.ism.common.bean.XserialDeviceTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * X系列设备处理实现
 *
 */
@Service("xserialDeviceDealImpl")
public class XserialDeviceDealImpl extends AbstractDeviceDeal implements IDeviceDealStrategy {
    @Override
    public int getPreConfiguredCapacity(String devModel) {
        // Unlike the other strategies with a low tier, this one tests high-end before low-end, so
        // a model that both checks accept counts as high-end. A blank model also gets high-end
        // capacity.
        if (StringUtils.isEmpty(devModel)) {
            return getHighDevicePmslunCapacity();
        } else if (XserialDeviceTypeEnum.isHighEndDevice(devModel)) {
            return getHighDevicePmslunCapacity();
        } else if (XserialDeviceTypeEnum.isLowEndDevice(devModel)) {
            return getLowDevicePmslunCapacity();
        } else {
            return getMidDevicePmslunCapacity();
        }
    }

    @Override
    public int analyzeDataPeriod(String devModel, int pmslunamount) {
        // Keeps the high-then-low order of getPreConfiguredCapacity, so both methods put a
        // non-blank model in the same tier.
        if (XserialDeviceTypeEnum.isHighEndDevice(devModel)) {
            return solveHighDevicePeriod(pmslunamount);
        } else if (XserialDeviceTypeEnum.isLowEndDevice(devModel)){
            return solveLowDevicePeriod(pmslunamount);
        } else {
            return solveMidDevicePeriod(pmslunamount);
        }
    }

    @Override
    public long getMaxSwapWriteTotal(String devModel) {
        // Swap limits test only the low tier, so a model matching both checks is low-end here,
        // unlike in the capacity and period methods.
        if (XserialDeviceTypeEnum.isLowEndDevice(devModel)) {
            return getLowDeviceMaxSwapTotal();
        } else {
            return getOtherDeviceMaxSwapTotal();
        }
    }

    @Override
    public long getMaxSwapWriteSpeed(String devModel) {
        if (XserialDeviceTypeEnum.isLowEndDevice(devModel)) {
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
