/*
 * Maps converged-storage models to preconfigured capacity, collection period and swap-write limits
 * through ConvergeDeviceTypeEnum tiers. Unlike the other strategies, it overrides all three
 * solve*Period methods with its own CONVERGE_* thresholds from DoradoPeriodLimit. As a result,
 * analyzeDataPeriod here resolves against those limits rather than the inherited ones. Capacity
 * and swap limits still come from the AbstractDeviceDeal helpers.
 */
package com.huawei.sr.module.communal.query.deal.impl.strategy;

import com.huawei.sr.module.communal.query.bean.DataCollectPeriod;
import com.huawei.sr.module.communal.query.bean.DoradoPeriodLimit;
import com.huawei.sr.module.communal.query.deal.impl.abs.AbstractDeviceDeal;
import com.huawei.sr.module.communal.query.deal.inf.IDeviceDealStrategy;
import com.huawei.thirdpart.ism.common.bean.ConvergeDeviceTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 融合数据采集周期处理实现
 *
 */
@Service("convergeDeviceDealImpl")
public class ConvergeDeviceDealImpl extends AbstractDeviceDeal implements IDeviceDealStrategy {
    @Override
    public int getPreConfiguredCapacity(String devModel) {
        // Blank models default to high-end capacity, and low-end is checked before high-end.
        if (StringUtils.isEmpty(devModel)) {
            return getHighDevicePmslunCapacity();
        } else if (ConvergeDeviceTypeEnum.isLowEndDevice(devModel)) {
            return getLowDevicePmslunCapacity();
        } else if (ConvergeDeviceTypeEnum.isHighEndDevice(devModel)) {
            return getHighDevicePmslunCapacity();
        } else {
            return getMidDevicePmslunCapacity();
        }
    }

    @Override
    public int analyzeDataPeriod(String devModel, int pmslunamount) {
        // These calls resolve to the overrides below, because this class redefines them.
        if (ConvergeDeviceTypeEnum.isLowEndDevice(devModel)) {
            return solveLowDevicePeriod(pmslunamount);
        } else if (ConvergeDeviceTypeEnum.isHighEndDevice(devModel)) {
            return solveHighDevicePeriod(pmslunamount);
        } else {
            return solveMidDevicePeriod(pmslunamount);
        }
    }

    /**
     * Checks the 5S, then 10S, then 30S limit, and the first one the amount is strictly below
     * picks the period. For example, an amount equal to CONVERGE_LOW_5S_LIMIT skips PERIOD_5S and
     * returns PERIOD_10S if it is still below CONVERGE_LOW_10S_LIMIT. Any amount at or above
     * CONVERGE_LOW_30S_LIMIT ends at PERIOD_60S.
     */
    @Override
    public int solveLowDevicePeriod(int pmslunamount) {
        if (pmslunamount < DoradoPeriodLimit.CONVERGE_LOW_5S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_5S.getValue();
        } else if (pmslunamount < DoradoPeriodLimit.CONVERGE_LOW_10S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_10S.getValue();
        } else if (pmslunamount < DoradoPeriodLimit.CONVERGE_LOW_30S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_30S.getValue();
        } else {
            return DataCollectPeriod.PERIOD_60S.getValue();
        }
    }

    /**
     * Uses the same banding as the low tier, but against the CONVERGE_HIGH_* limits. The chain
     * stops at the first test that passes, so a later band is reachable only if its limit is above
     * the earlier ones.
     */
    @Override
    public int solveHighDevicePeriod(int pmslunamount) {
        if (pmslunamount < DoradoPeriodLimit.CONVERGE_HIGH_5S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_5S.getValue();
        } else if (pmslunamount < DoradoPeriodLimit.CONVERGE_HIGH_10S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_10S.getValue();
        } else if (pmslunamount < DoradoPeriodLimit.CONVERGE_HIGH_30S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_30S.getValue();
        } else {
            return DataCollectPeriod.PERIOD_60S.getValue();
        }
    }

    /**
     * Mid-tier version using the CONVERGE_MID_* limits; an amount at or past all three limits
     * returns PERIOD_60S.
     */
    @Override
    public int solveMidDevicePeriod(int pmslunamount) {
        if (pmslunamount < DoradoPeriodLimit.CONVERGE_MID_5S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_5S.getValue();
        } else if (pmslunamount < DoradoPeriodLimit.CONVERGE_MID_10S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_10S.getValue();
        } else if (pmslunamount < DoradoPeriodLimit.CONVERGE_MID_30S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_30S.getValue();
        } else {
            return DataCollectPeriod.PERIOD_60S.getValue();
        }
    }

    /**
     * Only low-end models get their own swap total; high and mid models share the other-device
     * value.
     */
    @Override
    public long getMaxSwapWriteTotal(String devModel) {
        if (ConvergeDeviceTypeEnum.isLowEndDevice(devModel)) {
            return getLowDeviceMaxSwapTotal();
        } else {
            return getOtherDeviceMaxSwapTotal();
        }
    }

    @Override
    public long getMaxSwapWriteSpeed(String devModel) {
        if (ConvergeDeviceTypeEnum.isLowEndDevice(devModel)) {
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
