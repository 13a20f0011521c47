/*
 * Samples the cumulative swap-partition write count (in KB) on each scheduled run and reacts in
 * two ways. Once the total passes a ceiling chosen by device type, it removes all hot-swapped
 * modules. When the write rate between two successive non-zero samples passes a bandwidth limit,
 * it asks DynamicDataPeriod to reduce the data collection period. The baseline (lastTotalWrites,
 * lastTime) and the isServiceStopped latch live in this singleton between calls and are not
 * synchronized. isExceedMaxSwapWrites gives a separate one-off check of the total, used only when
 * the LaunchMode property is set.
 */
package com.huawei.sr.module.collect.service;

import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.HotSwapUtils;
import com.huawei.sr.config.system.GlobalInfo;
import com.huawei.sr.module.communal.query.task.DynamicDataPeriod;
import com.huawei.thirdpart.ism.common.bean.DeviceTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 交换分区检查动作，服务类
 *
 */
@Component
public class SwapCheckService {
    private static final Logger logger = LoggerFactory.getLogger(SwapCheckService.class);

    private final ConfigurableApplicationContext context;

    /**
     * Latched to true once the total exceeds its ceiling and never reset here, so every later run
     * skips the total check.
     */
    private boolean isServiceStopped = false;

    private long lastTotalWrites = 0;

    /**
     * Zero means no baseline has been taken yet; the first non-zero sample fills this and
     * lastTotalWrites.
     */
    private long lastTime = 0;

    private final GlobalInfo globalInfo;

    @Autowired
    public SwapCheckService(ConfigurableApplicationContext context, GlobalInfo globalInfo) {
        this.context = context;
        this.globalInfo = globalInfo;
    }

    /**
     * 交换分区检查动作
     */
    void checkSwapProcess() {
        String deviceType = globalInfo.getDevType();
        // Yields 0 when the device name is invalid, the command fails or its output is empty.
        long tmpTotalWrites = SwapCheckUtils.getSwapTotalWriteByKB();
        // The total check runs before the zero test, so a 0 reading is still passed to it; 0 never
        // exceeds either ceiling.
        processTotalWriteBytes(deviceType, tmpTotalWrites);
        // A read of 0 is not taken as a sample, so the baseline keeps its last value.
        if (0 == tmpTotalWrites) {
            return;
        }

        // The first usable sample only records the baseline, because a rate needs two points.
        if (0 == lastTime) {
            lastTime = System.currentTimeMillis();
            lastTotalWrites = tmpTotalWrites;
            return;
        }
        long currentTime = System.currentTimeMillis();
        // 乘以1000是因为最终获取的是KB/s为单位的
        long writeSpeed = (tmpTotalWrites - lastTotalWrites) * 1000 / (currentTime - lastTime);
        // 每次定时任务刷新的时候，使用最新得到的值
        processMaxWriteSpeed(deviceType, writeSpeed);
        lastTotalWrites = tmpTotalWrites;
        lastTime = currentTime;
    }


    /**
     * 判断最大写带宽处理动作
     *
     * @param writeSpeed 当前写带宽
     */
    private void processMaxWriteSpeed(String deviceType, long writeSpeed) {
        boolean isChangeCollectPeriod;
        // Low-end devices are held to 121 KB/s and all others to 2427 KB/s, both strict "greater
        // than" tests.
        if (DeviceTypeEnum.isLowEndDevice(deviceType)) {
            isChangeCollectPeriod = SwapCheckUtils.isExceedMaxValue(writeSpeed, SwapCheckUtils.MAX_WRITE_BANDWITH_FOR_3000);
        } else {
            isChangeCollectPeriod = SwapCheckUtils.isExceedMaxValue(writeSpeed,
                    SwapCheckUtils.MAX_WRITE_BANDWITH_FOR_OTHER);
        }
        if (isChangeCollectPeriod) {
            logger.error("current swap partition write speed {}KB/s  exceed max write speed!", writeSpeed);
            changeCollectPeriod();
        }
    }

    /**
     * 判断总写字节处理动作
     *
     * @param totalWrites 总写入KB数
     */
    private void processTotalWriteBytes(String deviceType, long totalWrites) {
        // 停服务是不可逆操作，所以当停服务已经被触发了之后，不用再进行后续的检查了
        if (isServiceStopped) {
            return;
        }
        boolean isStopService = SwapCheckUtils.isExceedMaxSwapWrites(deviceType, totalWrites);
        // 如果超过最大值，把所有加载的模块停止
        if (isStopService) {
            isServiceStopped = true;
            logger.error("current swap partition write {}KB  exceed max write bytes!", totalWrites);
            HotSwapUtils.removeAllModule();
        }
    }

    /**
     * 减小采集频率
     */
    private void changeCollectPeriod() {
        // The bean is fetched from the application context on each call rather than injected.
        DynamicDataPeriod dynamicDataPeriod = AppContext.getBean(DynamicDataPeriod.class);
        dynamicDataPeriod.reduceDataCollectPeriod();
    }

    /**
     * Takes a fresh reading and compares it with the device ceiling, but returns false whenever
     * LaunchMode is blank. Unlike processTotalWriteBytes, it sets no latch and stops nothing.
     */
    public boolean isExceedMaxSwapWrites() {
        String deviceType = globalInfo.getDevType();

        long tmpTotalWrites = SwapCheckUtils.getSwapTotalWriteByKB();
        String launchMode = context.getEnvironment().getProperty("LaunchMode");
        if (StringUtils.isNotBlank(launchMode)) {
            return SwapCheckUtils.isExceedMaxSwapWrites(deviceType, tmpTotalWrites);
        }
        return false;
    }
}
