/*
 * Routes device-specific queries to one of several strategy beans keyed by bean name. The
 * constructor copies the injected name-to-strategy map into a concurrent map. Each public method
 * runs strategySelect, which tests the device type against the product-family enums in a fixed
 * order and falls back to "defaultDeviceDealImpl". It then looks up the bean under that name and
 * forwards the call with the same arguments, returning the strategy's answer unchanged.
 */
package com.huawei.sr.module.communal.query.deal.impl;

import com.huawei.sr.module.communal.query.deal.inf.IDeviceDealStrategy;
import com.huawei.sr.module.communal.query.deal.inf.IQueryDeviceDealStrategy;
import com.huawei.thirdpart.ism.common.bean.AserialDeviceTypeEnum;
import com.huawei.thirdpart.ism.common.bean.ComputeDeviceTypeEnum;
import com.huawei.thirdpart.ism.common.bean.ConvergeDeviceTypeEnum;
import com.huawei.thirdpart.ism.common.bean.MicroDeviceTypeEnum;
import com.huawei.thirdpart.ism.common.bean.XserialDeviceTypeEnum;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 设备处理策略实现类
 */
@Component
public class QueryDeviceDealStrategyImpl implements IQueryDeviceDealStrategy {
    // 不同策略实现类  key为策略bean名称
    private final Map<String, IDeviceDealStrategy> dealStrategyMap = new ConcurrentHashMap<>();

    /**
     * 注入不同策略实现类的map
     *
     * @param dealStrategyMap 不同策略实现类的map
     */
    @Autowired
    public QueryDeviceDealStrategyImpl(Map<String, IDeviceDealStrategy> dealStrategyMap) {
        this.dealStrategyMap.clear();
        // Spring fills an injected Map<String, IDeviceDealStrategy> with every bean of that type
        // keyed by bean name; copying the entries means lookups run on this object's own
        // concurrent map, not on the injected one.
        dealStrategyMap.forEach(this.dealStrategyMap::put);
    }

    /**
     * 判断设备类型，选择合适的策略
     *
     * @param devType 设备类型
     * @return 返回对应策略的默认名字
     */
    private String strategySelect(String devType) {
        // The order decides overlaps: a type that more than one family enum accepts goes to the
        // earliest match, with the converged family checked first and the compute family last.
        if (ConvergeDeviceTypeEnum.isAllDevice(devType)) {
            return "convergeDeviceDealImpl";
        } else if (XserialDeviceTypeEnum.isAllDevice(devType)) {
            return "xserialDeviceDealImpl";
        } else if (AserialDeviceTypeEnum.isAllDevice(devType)) {
            return "aserialDeviceDealImpl";
        } else if (MicroDeviceTypeEnum.isAllDevice(devType)) {
            return "microDeviceDealImpl";
        } else if (ComputeDeviceTypeEnum.isAllDevice(devType)) {
            return "computeDeviceDealImpl";
        } else {
            // Every name returned must equal a bean name in the map; if no bean has the selected
            // name, get returns null and the delegating call throws NullPointerException.
            return "defaultDeviceDealImpl";
        }
    }

    /**
     * 获取预配置容量
     * @param devType 设备类型
     * @return 返回预配置容量
     */
    @Override
    public int getPreConfiguredCapacity(String devType) {
        // Each delegating method reruns strategySelect, so no classification is cached and each
        // call costs between one and five enum checks.
        return dealStrategyMap.get(strategySelect(devType)).getPreConfiguredCapacity(devType);
    }

    /**
     * 分析不同性能的数据采集频率
     * @param devType 设备类型
     * @param lunAmount 存储设备lun数量
     * @return 返回采集频率
     */
    @Override
    public int analyzeDataPeriod(String devType, int lunAmount) {
        // lunAmount is passed through unchanged; the chosen strategy alone decides how a LUN count
        // maps to a collection period.
        return dealStrategyMap.get(strategySelect(devType)).analyzeDataPeriod(devType, lunAmount);
    }

    /**
     * 获取最大交换写入总量
     * @param devType 设备类型
     * @return 最大交换写入总量
     */
    @Override
    public long getMaxSwapWriteTotal(String devType) {
        return dealStrategyMap.get(strategySelect(devType)).getMaxSwapWriteTotal(devType);
    }

    /**
     * 获取最大交换写入速度
     * @param devType 设备类型
     * @return 最大交换写入速度
     */
    @Override
    public long getMaxSwapWriteSpeed(String devType) {
        return dealStrategyMap.get(strategySelect(devType)).getMaxSwapWriteSpeed(devType);
    }

    /**
     * 判断是否为Dorado系列
     * @param devType 设备类型
     * @return 是否为Dorado系列
     */
    @Override
    public boolean isDoradoDevice(String devType) {
        return dealStrategyMap.get(strategySelect(devType)).isDoradoDevice(devType);
    }
}
