/*
 * Reads and changes the device's performance statistic strategy and collection switch through a
 * local REST API, lengthening the collection period when needed. adjustDataPeriod counts resources
 * once the database is launched, asks ArrayInfoQueryComponent for a suggested period and raises
 * the current interval to it. reduceDataCollectPeriod moves the interval up one step (5, 10, 30,
 * 60). Both go through changeDataPeirod, which acts only while collection is on: it writes an ON
 * flag to the config column family, turns collection off, PUTs the new strategy, turns collection
 * back on, then writes OFF. The last resource count is kept in a volatile field.
 */
package com.huawei.sr.module.communal.query.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.config.system.GlobalInfo;
import com.huawei.sr.controller.bean.response.PerfResponseBean;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.communal.query.ArrayInfoQueryComponent;
import com.huawei.sr.module.communal.query.bean.PerfStatisticStrategy;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.utils.ResourceUtil;
import com.huawei.thirdpart.ism.rest.util.RestTemplateUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;
import org.springframework.web.client.RestTemplate;

/**
 * 使能开关打开时，动态配置性能采集周期
 *
 */
@Component
public class DynamicDataPeriod {
    private final ArrayInfoQueryComponent infoQueryComponent;
    private final GlobalInfo globalInfo;
    /**
     * Strategy resource: GET returns the current strategy list and PUT replaces it.
     */
    private static final String PERF_DATA_PERIOD_URL = "http://127.0.0.1:8198/deviceManager/rest/xxxx/"
            + "performance_statistic_strategy";
    /**
     * Switch resource; its CMO_PERFORMANCE_SWITCH field holds "1" for on and "0" for off.
     */
    private static final String PERF_SWITCH_URL = "http://127.0.0.1:8198/deviceManager/rest/xxxx/"
            + "performance_statistic_switch";
    private static final String PERF_SWITCH_ON = "1";
    private static final String PERF_SWITCH_OFF = "0";
    private static final Logger logger = LoggerFactory.getLogger(DynamicDataPeriod.class);
    /**
     * Updated only when the database is launched, so otherwise it keeps the previous count.
     * volatile makes the latest write visible to getResourceAmount callers on other threads.
     */
    private volatile int resourceAmount;

    @Autowired
    public DynamicDataPeriod(ArrayInfoQueryComponent infoQueryComponent, GlobalInfo globalInfo) {
        this.infoQueryComponent = infoQueryComponent;
        this.globalInfo = globalInfo;
    }

    /**
     * 动态调整性能采集周期
     * 当资源数大于0时则动态调整性能采集周期
     */
    public void adjustDataPeriod() {
        // This local shadows the field. It stays 0 when the database is not launched, which skips
        // the whole adjustment without clearing the stored count.
        int resourceAmount = 0;
        if (SystemStatus.getDatabaseLaunchedStatus()) {
            resourceAmount = ResourceUtil.computeResourceNum();
            this.resourceAmount = resourceAmount;
        }
        // 资源数大于0时则分析性能采集周期
        if (resourceAmount > 0) {
            RestTemplate template = RestTemplateUtils.getDefaultTemplate();
            String deviceType = globalInfo.getDevType();
            // The period ArrayInfoQueryComponent suggests for this device type and resource count.
            int period = infoQueryComponent.analyzeDataPeriod(deviceType, resourceAmount);
            ResponseEntity<PerfResponseBean> entity = template.getForEntity(PERF_DATA_PERIOD_URL,
                    PerfResponseBean.class);
            PerfResponseBean bean = entity.getBody();
            if (null != bean) {
                // The response data goes through JSON text to bind it to strategy objects. Only
                // the first entry is used, and an empty list makes get(0) throw
                // IndexOutOfBoundsException.
                List<PerfStatisticStrategy> strategys = JSON.parseArray(JSON.toJSONString(bean.getData()),
                        PerfStatisticStrategy.class);
                PerfStatisticStrategy strategy = strategys.get(0);
                // 若当前周期小于建议周期，则调整周期
                if (!ObjectUtils.isEmpty(strategy) && Integer.parseInt(strategy.getInterval()) < period) {
                    logger.info("[Dynamic Period] Start to change data period, deviceType: {} , period: {}", deviceType,
                            period);
                    changeDataPeirod(template, strategy, period);
                }
            }
        }
    }

    /**
     * 标志位，写入config里面，为了将标志位和perf调整周期绑定
     *
     * @param flag ON打开 ， OFF关闭
     * @return true写入成功反之失败
     */
    private boolean writeAdjustPerfPeriodFlag(String flag) {
        // The beans are looked up from the application context on every call instead of being
        // injected.
        IWriteData writeData = AppContext.getBean(IWriteData.class);
        IBaseQuery queryDao = AppContext.getBean(IBaseQuery.class);
        ColumnFamilyHandle cf = queryDao.getConfigTable();
        // The flag is stored under a fixed key as UTF-8 "ON" or "OFF". Because changeDataPeirod
        // writes ON before switching off and OFF only after switching back on, an ON left behind
        // means an adjustment did not complete.
        return writeData.writeData(cf, "adjust_perf_period_key".getBytes(StandardCharsets.UTF_8),
                flag.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 在开启性能的情况下，进行逐个加周期调整
     * 关闭性能采集，调整性能采集周期，然后再打开
     */
    public void reduceDataCollectPeriod() {
        RestTemplate template = RestTemplateUtils.getDefaultTemplate();
        ResponseEntity<PerfResponseBean> entity = template.getForEntity(PERF_DATA_PERIOD_URL,
                PerfResponseBean.class);
        PerfResponseBean bean = entity.getBody();
        if (null != bean) {
            List<PerfStatisticStrategy> strategys = JSON.parseArray(JSON.toJSONString(bean.getData()),
                    PerfStatisticStrategy.class);
            PerfStatisticStrategy strategy = strategys.get(0);
            // 获取当前值
            int curPeriod = Integer.parseInt(strategy.getInterval());

            // 检查性能采集周期，已是60s则不调整
            if (curPeriod == 60) {
                logger.info("The period is 60s, no need to adjust collect period");
                return;
            }

            // 获取下一个采集周期
            int destPeriod = getNextCollectPeriod(curPeriod);
            logger.info("adjust collect period {} to {}", curPeriod, destPeriod);
            // 设置采集周期
            changeDataPeirod(template, strategy, destPeriod);
        }
    }

    /**
     * 获取性能采集开关状态
     *
     * @return 性能采集是否打开
     */
    public Boolean isPerfSwitchOn() {
        boolean perfSwitchOn = false;
        RestTemplate template = RestTemplateUtils.getDefaultTemplate();
        ResponseEntity<PerfResponseBean> switchEntity = template.getForEntity(PERF_SWITCH_URL,
                PerfResponseBean.class);
        PerfResponseBean switchBody = switchEntity.getBody();
        if (switchBody != null) {
            // Only the first data entry's CMO_PERFORMANCE_SWITCH is read. Anything but "1",
            // including a missing field or a null body, counts as off, and an empty data list
            // throws.
            JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(switchBody.getData()));
            JSONObject dataObj = jsonArray.getJSONObject(0);
            String switchObject = dataObj.getString("CMO_PERFORMANCE_SWITCH");
            if (StringUtils.equals(PERF_SWITCH_ON, switchObject)) {
                perfSwitchOn = true;
            }
        }
        return perfSwitchOn;
    }

    /**
     * 根据规则调整性能采集时间
     *
     * @param template rest处理对象
     * @param strategy 性能策略对象
     * @param period 采集周期
     */
    private void changeDataPeirod(RestTemplate template, PerfStatisticStrategy strategy, int period) {
        // These headers are used only for the strategy PUT in updatePerfConfig; switchPerfCollect
        // builds its own. When collection is off, nothing below runs, so the period is not changed
        // either.
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);

        // 如果当前开关是打开才调整周期
        if (isPerfSwitchOn()) {
            // 调整采集周期标志位写入rocksDb
            if (!writeAdjustPerfPeriodFlag("ON")) {
                // Stopping here means collection is switched off only after the flag has been
                // stored.
                logger.error("write change period flag failed, don't change perf period!");
                return;
            }
            // 关闭开关
            switchPerfCollect(PERF_SWITCH_OFF);

            // 更新性能配置
            updatePerfConfig(template, requestHeaders, strategy, period);

            // 打开开关
            if (!switchPerfCollect(PERF_SWITCH_ON)) {
                logger.error("turn on perf switch failed, keep change period flag ON!");
                return;
            }

            // The OFF switch result and the update result are not checked. If the switch cannot be
            // turned back on, the flag stays ON. A failed OFF write is ignored. An exception thrown
            // from updatePerfConfig leaves the switch off and the flag ON.
            writeAdjustPerfPeriodFlag("OFF");
        }
    }

    /**
     * 打开性能开关
     *
     * @return boolean true-success, false-failed
     */
    public boolean turnOnPerfSwitch() {
        // Public entry to the same PUT; it returns false on an error code or on any exception.
        return switchPerfCollect(PERF_SWITCH_ON);
    }

    /**
     * 切换性能采集开关
     *
     * @param perfSwitch 性能开关取值，1打开，0关闭
     * @return boolean true-success, false-failed
     */
    private boolean switchPerfCollect(String perfSwitch) {
        // Starts true and drops to false on a non-zero error code or on any exception, so callers
        // learn only success or failure.
        boolean status = true;
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        JSONObject obj = new JSONObject();
        obj.put("CMO_PERFORMANCE_SWITCH", perfSwitch);
        RestTemplate template = RestTemplateUtils.getDefaultTemplate();
        HttpEntity<JSONObject> httpEntity = new HttpEntity<>(obj, requestHeaders);
        try {
            ResponseEntity<String> resultEntity = template.exchange(PERF_SWITCH_URL, HttpMethod.PUT, httpEntity,
                    String.class);
            // A null body or a missing error object causes a NullPointerException inside the try,
            // which is reported as failure.
            JSONObject json = JSON.parseObject(resultEntity.getBody());
            long errorCode = json.getJSONObject("error").getLongValue("code");
            if (errorCode != 0L) {
                String description = json.getJSONObject("error").getString("description");
                logger.warn("received error code when switch perf collect, code: {}, description: {}",
                        errorCode, description);
                status = false;
            }
        } catch (Exception e) {
            logger.error("HTTP error found, when access perf API, error: {}", e);
            status = false;
        }
        return status;
    }

    /**
     * 更新性能配置config
     *
     * @param template rest处理对象
     * @param requestHeaders 请求头
     * @param strategy 性能策略对象
     * @param period 采集周期
     */
    private void updatePerfConfig(RestTemplate template, HttpHeaders requestHeaders, PerfStatisticStrategy strategy,
            int period) {
        // 更改后参数设置到临时对象中
        strategy.setInterval(String.valueOf(period));
        // The caller's strategy is changed in place before serialisation, so it carries the new
        // interval afterwards.
        HttpEntity<String> httpEntity = new HttpEntity<>(JSON.toJSONString(strategy), requestHeaders);
        ResponseEntity<String> resultEntity = template.exchange(PERF_DATA_PERIOD_URL, HttpMethod.PUT, httpEntity,
                String.class);

        // 解析response
        JSONObject json = JSON.parseObject(resultEntity.getBody());
        // There is no try block here, so an HTTP exception or a missing error object propagates to
        // changeDataPeirod. A non-zero code is only logged, and no result is returned.
        long errorCode = json.getJSONObject("error").getLongValue("code");
        if (errorCode != 0L) {
            String description = json.getJSONObject("error").getString("description");
            logger.warn("received error code when update perf config, code: {}, description: {}",
                    errorCode, description);
        }
    }

    /**
     * 获取性能采集的下一个采集周期时间
     *
     * @param period 当前采集时间
     * @return 下一个采集周期
     */
    private int getNextCollectPeriod(int period) {
        // Same 5, 10, 30, 60 steps as DataCollectPeriod.getNextCollectPeriod; any unlisted value,
        // such as 15, goes straight to 60.
        switch (period) {
            case 5:
                return 10;
            case 10:
                return 30;
            case 30:
                return 60;
            default:
                return 60;
        }
    }

    /**
     * 获取资源数量
     *
     * @return 资源数量
     */
    public int getResourceAmount() {
        // The count from the last adjustDataPeriod run with the database launched, or 0 before any
        // such run.
        return resourceAmount;
    }
}
