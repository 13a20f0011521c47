/*
 * Chooses preconfigured capacity, data collection period and swap-write limits for models checked
 * by ComputeDeviceTypeEnum. Each model is split into the low, high or mid tier and handed to the
 * inherited AbstractDeviceDeal helper for that tier.
 */
package com.huawei.sr.module.communal.query.deal.impl.strategy;

import com.huawei.sr.module.communal.query.deal.impl.abs.AbstractDeviceDeal;
import com.huawei.sr.module.communal.query.deal.inf.IDeviceDealStrategy;
import com.huawei.thirdpart.ism.common.bean.ComputeDeviceTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 分布式存储数据采集周期处理
 *
 */
@Service("computeDeviceDealImpl")
public class ComputeDeviceDealImpl extends AbstractDeviceDeal implements IDeviceDealStrategy {
    @Override
    public int getPreConfiguredCapacity(String devModel) {
        // A null or empty model gets high-end capacity. Otherwise low-end is tested before
        // high-end, so a model matched by both enum checks is treated as low-end.
        if (StringUtils.isEmpty(devModel)) {
            return getHighDevicePmslunCapacity();
        } else if (ComputeDeviceTypeEnum.isLowEndDevice(devModel)) {
            return getLowDevicePmslunCapacity();
        } else if (ComputeDeviceTypeEnum.isHighEndDevice(devModel)) {
            return getHighDevicePmslunCapacity();
        } else {
            return getMidDevicePmslunCapacity();
        }
    }

    @Override
    public int analyzeDataPeriod(String devModel, int pmslunamount) {
        // Uses the same low, then high, else mid order as getPreConfiguredCapacity, but has no
        // blank-model branch, so the enum checks alone decide the tier.
        if (ComputeDeviceTypeEnum.isLowEndDevice(devModel)) {
            return solveLowDevicePeriod(pmslunamount);
        } else if (ComputeDeviceTypeEnum.isHighEndDevice(devModel)) {
            return solveHighDevicePeriod(pmslunamount);
        } else {
            return solveMidDevicePeriod(pmslunamount);
        }
    }

    @Override
    public long getMaxSwapWriteTotal(String devModel) {
        // Only the low tier has its own limit; high and mid models share the other-device value.
        if (ComputeDeviceTypeEnum.isLowEndDevice(devModel)) {
            return getLowDeviceMaxSwapTotal();
        } else {
            return getOtherDeviceMaxSwapTotal();
        }
    }

    @Override
    public long getMaxSwapWriteSpeed(String devModel) {
        if (ComputeDeviceTypeEnum.isLowEndDevice(devModel)) {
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
