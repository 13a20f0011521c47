/*
 * Picks capacity, collection period and swap-write limits for A-series models by putting each
 * model in a high-end or mid-range tier and passing it to the matching inherited
 * AbstractDeviceDeal helper. It is registered as the Spring bean aserialDeviceDealImpl.
 */
package com.huawei.sr.module.communal.query.deal.impl.strategy;

import com.huawei.sr.module.communal.query.deal.impl.abs.AbstractDeviceDeal;
import com.huawei.sr.module.communal.query.deal.inf.IDeviceDealStrategy;
import com.huawei.thirdpart.ism.common.bean.AserialDeviceTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * A系列设备处理实现
 *
 */
@Service("aserialDeviceDealImpl")
public class AserialDeviceDealImpl extends AbstractDeviceDeal implements IDeviceDealStrategy {
    @Override
    public int getPreConfiguredCapacity(String devModel) {
        // A null or empty model falls back to the high-end capacity. This series has no low-end
        // tier, so every other model is either high-end or mid-range.
        if (StringUtils.isEmpty(devModel)) {
            return getHighDevicePmslunCapacity();
        }
        if (AserialDeviceTypeEnum.isHighEndDevice(devModel)) {
            return getHighDevicePmslunCapacity();
        } else {
            return getMidDevicePmslunCapacity();
        }
    }

    @Override
    public int analyzeDataPeriod(String devModel, int pmslunamount) {
        if (AserialDeviceTypeEnum.isHighEndDevice(devModel)) {
            return solveHighDevicePeriod(pmslunamount);
        } else {
            return solveMidDevicePeriod(pmslunamount);
        }
    }

    /**
     * The swap total and speed ignore the model and always return the non-low-end values.
     */
    @Override
    public long getMaxSwapWriteTotal(String devModel) {
        return getOtherDeviceMaxSwapTotal();
    }

    @Override
    public long getMaxSwapWriteSpeed(String devModel) {
        return getOtherDeviceMaxSwapSpeed();
    }

    @Override
    public boolean isDoradoDevice(String devModel){
        return false;
    }
}
