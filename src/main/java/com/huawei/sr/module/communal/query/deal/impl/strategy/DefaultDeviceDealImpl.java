/*
 * Registered as defaultDeviceDealImpl, this strategy sorts models through DeviceTypeEnum into the
 * low, high or mid tier. Each tier is then passed to the inherited AbstractDeviceDeal helpers for
 * capacity, period and swap limits. It is the only one of these six strategies whose
 * isDoradoDevice returns true.
 */
package com.huawei.sr.module.communal.query.deal.impl.strategy;

import com.huawei.sr.module.communal.query.deal.impl.abs.AbstractDeviceDeal;
import com.huawei.sr.module.communal.query.deal.inf.IDeviceDealStrategy;
import com.huawei.thirdpart.ism.common.bean.DeviceTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service("defaultDeviceDealImpl")
public class DefaultDeviceDealImpl extends AbstractDeviceDeal implements IDeviceDealStrategy {
    @Override
    public int getPreConfiguredCapacity(String devModel) {
        // Null or empty models get high-end capacity, and low-end wins over high-end when both
        // checks match.
        if (StringUtils.isEmpty(devModel)) {
            return getHighDevicePmslunCapacity();
        } else if (DeviceTypeEnum.isLowEndDevice(devModel)) {
            return getLowDevicePmslunCapacity();
        } else if (DeviceTypeEnum.isHighEndDevice(devModel)) {
            return getHighDevicePmslunCapacity();
        } else {
            return getMidDevicePmslunCapacity();
        }
    }

    @Override
    public int analyzeDataPeriod(String devModel, int pmslunamount) {
        // Tier order matches getPreConfiguredCapacity: low, then high, otherwise mid.
        if (DeviceTypeEnum.isLowEndDevice(devModel)) {
            return solveLowDevicePeriod(pmslunamount);
        } else if (DeviceTypeEnum.isHighEndDevice(devModel)) {
            return solveHighDevicePeriod(pmslunamount);
        } else {
            return solveMidDevicePeriod(pmslunamount);
        }
    }

    @Override
    public long getMaxSwapWriteTotal(String devModel) {
        if (DeviceTypeEnum.isLowEndDevice(devModel)) {
            return getLowDeviceMaxSwapTotal();
        } else {
            return getOtherDeviceMaxSwapTotal();
        }
    }

    @Override
    public long getMaxSwapWriteSpeed(String devModel) {
        if (DeviceTypeEnum.isLowEndDevice(devModel)) {
            return getLowDeviceMaxSwapSpeed();
        } else {
            return getOtherDeviceMaxSwapSpeed();
        }
    }

    /**
     * Returns true for any model string, including null, since the argument is never read.
     */
    @Override
    public boolean isDoradoDevice(String devModel){
        return true;
    }
}
