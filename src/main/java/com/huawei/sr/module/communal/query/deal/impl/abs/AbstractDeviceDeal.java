/*
 * Shared per-tier values for device strategies, with no instance state. It fixes pre-configured
 * capacities of 400, 300 and 200 for the high, mid and low tiers. Collection periods come from
 * three LUN-count threshold ladders, one per tier. Maximum swap write totals and bandwidths
 * separate the low tier from all others. Nothing here inspects a device type; choosing which tier
 * method applies is left to the code that calls them.
 */
package com.huawei.sr.module.communal.query.deal.impl.abs;

import com.huawei.sr.module.communal.query.bean.DataCollectPeriod;
import com.huawei.sr.module.communal.query.bean.DoradoPeriodLimit;

public abstract class AbstractDeviceDeal {
    // 各个产品族最大交换写入数据量、最大交换写入带宽
    public static final long MAX_WRITE_BYTES_FOR_3000 = 3 * 1024 * 1024 * 1024L;
    /**
     * 10 * 1024 * 1024 * 1024 = 10,737,418,240, likewise kept in long by the trailing L on the
     * last factor.
     */
    public static final long MAX_WRITE_BYTES_FOR_OTHER = 10 * 1024 * 1024 * 1024L;
    public static final long MAX_WRITE_BANDWITH_FOR_3000 = 121L;
    public static final long MAX_WRITE_BANDWITH_FOR_OTHER = 2427L;

    /**
     * 获取高端预配置容量
     *
     * @return 容量
     */
    public int getHighDevicePmslunCapacity() {
        return 400;
    }

    /**
     * 获取中高端预配置容量
     *
     * @return 容量
     */
    public int getMidDevicePmslunCapacity() {
        return 300;
    }

    /**
     * 获取低端预配置容量
     *
     * @return 容量
     */
    public int getLowDevicePmslunCapacity() {
        return 200;
    }

    /**
     * 高端设备采集频率
     *
     * @param lunAmount 存储设备lun数量
     * @return 返回采集频率
     */
    public int solveHighDevicePeriod(int lunAmount) {
        // Each limit is an exclusive upper bound tested from the shortest period up, so the first
        // limit the count stays below picks the period. A count equal to a limit moves on to the
        // next longer period.
        if (lunAmount < DoradoPeriodLimit.DORADO_18000_5S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_5S.getValue();
        }
        if (lunAmount < DoradoPeriodLimit.DORADO_18000_10S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_10S.getValue();
        }
        if (lunAmount < DoradoPeriodLimit.DORADO_18000_30S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_30S.getValue();
        }
        // Every count at or above the 30-second limit, however large, gets the 60-second period.
        return DataCollectPeriod.PERIOD_60S.getValue();
    }

    /**
     * 中高端设备采集频率
     *
     * @param lunAmount 存储设备lun数量
     * @return 返回采集频率
     */
    public int solveMidDevicePeriod(int lunAmount) {
        // Same ladder as the high tier, driven by the mid-tier thresholds.
        if (lunAmount < DoradoPeriodLimit.DORADO_5000_6000_5S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_5S.getValue();
        }
        if (lunAmount < DoradoPeriodLimit.DORADO_5000_6000_10S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_10S.getValue();
        }
        if (lunAmount < DoradoPeriodLimit.DORADO_5000_6000_30S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_30S.getValue();
        }
        return DataCollectPeriod.PERIOD_60S.getValue();
    }

    /**
     * 低端设备采集频率
     *
     * @param lunAmount 存储设备lun数量
     * @return 返回采集频率
     */
    public int solveLowDevicePeriod(int lunAmount) {
        // Same ladder again with the low-tier thresholds; only the limit values differ between the
        // three methods.
        if (lunAmount < DoradoPeriodLimit.DORADO_3000_5S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_5S.getValue();
        }
        if (lunAmount < DoradoPeriodLimit.DORADO_3000_10S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_10S.getValue();
        }
        if (lunAmount < DoradoPeriodLimit.DORADO_3000_30S_LIMIT.getValue()) {
            return DataCollectPeriod.PERIOD_30S.getValue();
        }
        return DataCollectPeriod.PERIOD_60S.getValue();
    }

    /**
     * 获取低端设备最大交换写入数据量
     *
     * @return 最大交换写入数据量
     */
    public long getLowDeviceMaxSwapTotal() {
        // The low tier gets the 3 GiB total, while getOtherDeviceMaxSwapTotal gives every other
        // tier the 10 GiB one.
        return MAX_WRITE_BYTES_FOR_3000;
    }

    /**
     * 非低端设备最大交换写入数据量
     *
     * @return 最大交换写入数据量
     */
    public long getOtherDeviceMaxSwapTotal() {
        return MAX_WRITE_BYTES_FOR_OTHER;
    }

    /**
     * 获取低端设备最大交换写入带宽
     *
     * @return 最大交换写入带宽
     */
    public long getLowDeviceMaxSwapSpeed() {
        // Bandwidths carry no unit in this class: 121 for the low tier against 2427 from
        // getOtherDeviceMaxSwapSpeed.
        return MAX_WRITE_BANDWITH_FOR_3000;
    }

    /**
     * 获取非低端设备最大交换写入带宽
     *
     * @return 最大交换写入带宽
     */
    public long getOtherDeviceMaxSwapSpeed() {
        return MAX_WRITE_BANDWITH_FOR_OTHER;
    }
}
