/*
 * Static helpers for the swap checks. getSwapTotalWriteByKB reads the swap device name from a
 * file, checks it with ParamUtils, and runs an iostat pipeline through /bin/sh. It parses the
 * single number printed and maps every read, validation or I/O failure to 0. The remaining methods
 * compare a value against a limit chosen by whether DeviceTypeEnum calls the device low-end.
 */
package com.huawei.sr.module.collect.service;

import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.utils.ParamUtils;
import com.huawei.thirdpart.ism.common.bean.DeviceTypeEnum;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 写交换分区最大值工具类
 *
 */
public class SwapCheckUtils {
    private static final Logger logger = LoggerFactory.getLogger(SwapCheckUtils.class);

    /**
     * 1024 * 1024 * 1024 = 1073741824 still fits in an int before widening to long.
     */
    private static final long MAX_WRITE_BYTES_FOR_3000 = 1024 * 1024 * 1024;

    /**
     * The L on the last factor makes the final multiplication long: 10485760 * 1024L =
     * 10737418240, which would overflow as int.
     */
    private static final long MAX_WRITE_BYTES_FOR_OTHER = 10 * 1024 * 1024 * 1024L;

    private static final String SWAP_TEMP_FILE = "/OSM/coffer_bin/pmsdata/swap.temp";

    /**
     * %s takes the device name; the pipeline keeps lines containing sda9 and prints their seventh
     * space-separated field.
     */
    private static final String GET_WRITE_SWAP_CMD = "iostat -d %s |grep sda9 |awk -F '[ ]+' '{print $7}'";

    public static final long MAX_WRITE_BANDWITH_FOR_3000 = 121;

    public static final int MAX_WRITE_BANDWITH_FOR_OTHER = 2427;

    /**
     * 获取交换分区写入大小（KB）
     *
     * @return 交换分区写入大小(KB)
     */
    public static long getSwapTotalWriteByKB() {
        try {
            // The file holds the device name; its newlines are stripped before it goes into the
            // command.
            String swapDevice = FileUtils.readFileToString(new File(SWAP_TEMP_FILE), StandardCharsets.UTF_8);
            if (!ParamUtils.checkSwapDeviceName(swapDevice)) {
                logger.error("swap device name error");
                return 0;
            }
            String[] cmd = {"/bin/sh", "-c", String.format(Locale.ROOT, GET_WRITE_SWAP_CMD, swapDevice.replaceAll("\n", ""))};
            Process proc = Runtime.getRuntime().exec(cmd);
            String msg = RuntimeUtils.getOutputInfo(proc);
            // Empty output is reported as 0, which callers treat as "no sample".
            if (StringUtils.isEmpty(msg)) {
                return 0;
            }
            return Long.parseLong(msg);
        } catch (IOException e) {
            logger.error("execute {} failed,error info:{}", GET_WRITE_SWAP_CMD, e.getMessage());
            return 0;
        }
    }

    /**
     * 对于需要告警判断和停服判断两种情况的封装
     *
     * @param currentSpeed 当前写带宽
     * @param maxSpeed     当前告警最大阈值
     */
    public static boolean isExceedMaxValue(long currentSpeed, long maxSpeed) {
        // Strictly greater, so a value equal to the limit does not count as exceeding.
        return currentSpeed > maxSpeed;
    }

    /**
     * 根据不同的设备类型对于交换分区写入值进行判断
     *
     * @param totalWrites 当前交换分区总写入值
     * @return true，如果超过最大值，false，如果没超过最大值
     */
    public static boolean isExceedMaxSwapWrites(String deviceType, long totalWrites) {
        if (DeviceTypeEnum.isLowEndDevice(deviceType)) {
            return isExceedMaxValue(totalWrites, MAX_WRITE_BYTES_FOR_3000);
        } else {
            return isExceedMaxValue(totalWrites, MAX_WRITE_BYTES_FOR_OTHER);
        }
    }
}
