/*
 * Serves the read-only health endpoints under /pms plus one repair trigger: a swap-write threshold
 * check, a layered service-availability check, a database repair call and a plain liveness string.
 * The availability check walks a fixed order of states: space not configured, database repairing,
 * database not detected, detected but not launched. Only after all of these does it compare the
 * last merge time against the sampling period fetched from a local REST endpoint. Services are
 * looked up from AppContext on each call, except PmsLunComponent, which is injected, and no state
 * is kept between requests.
 */
package com.huawei.sr.controller;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.annotation.ExterAttack;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.controller.bean.response.PerfResponseBean;
import com.huawei.sr.exception.PMSLunOperateException;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.collect.bean.MergeInfo;
import com.huawei.sr.module.collect.service.SwapCheckService;
import com.huawei.sr.module.communal.query.bean.PerfStatisticStrategy;
import com.huawei.sr.module.communal.space.PmsLunComponent;
import com.huawei.sr.module.communal.space.bean.PmsCheckStatusBean;
import com.huawei.sr.module.communal.space.bean.PmsCheckStatusEnum;
import com.huawei.sr.module.communal.space.bean.PmsLunInfo;
import com.huawei.sr.module.communal.space.bean.PmsStatus;
import com.huawei.sr.module.communal.space.exception.PmsLunException;
import com.huawei.sr.module.database.io.imp.data.BaseQuery;
import com.huawei.sr.service.MonitorApiService;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.PmsDetectStatusUtil;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.rest.util.RestTemplateUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 性能接口项目请求
 *
 */
@RestController
@RequestMapping("/pms")
public class CommonAPIController {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonAPIController.class);
    /**
     * Local REST endpoint whose response body carries the performance statistic strategies;
     * getMonitorResponseBean reads the interval of the first one.
     */
    private static final String PERF_DATA_PERIOD_URL =
            "http://127.0.0.1:8198/deviceManager/rest/xxxx/performance_statistic_strategy";

    /**
     * Injected component, used only by checkPmsServiceStatus to read the configured space info.
     */
    @Autowired
    private PmsLunComponent pmsLunComponent;

    /**
     * 获取PMS性能服务是否执行SWAPOUT写操作超过阈值
     *
     * @return MonitorResponseBean 返回类
     */
    @GetMapping("/pms_status")
    @RequiresPermissions("performance_R")
    @ExterAttack
    public MonitorResponseBean getPmsStatus() {
        // The threshold decision is made inside SwapCheckService; this endpoint only wraps its
        // boolean in a PmsStatus.
        SwapCheckService swapCheckService = AppContext.getBean(SwapCheckService.class);
        boolean isExceedThreshold = swapCheckService.isExceedMaxSwapWrites();
        PmsStatus pmsStatus = new PmsStatus();
        pmsStatus.setExceedSwapThresh(isExceedThreshold);
        return new MonitorResponseBean(pmsStatus);
    }

    /**
     * 获取PMS服务可用性检查接口。
     *
     * @param language 请求语言
     * @return MonitorResponseBean
     * @throws PmsLunException PmsLunException
     */
    @GetMapping("/pms_service_status")
    @RequiresPermissions("performance_R")
    @ExterAttack
    public MonitorResponseBean checkPmsServiceStatus(@RequestHeader("Accept-Language") String language)
            throws PmsLunException {
        // Starts as selected with NORMAL status; later branches overwrite the status, and the bean
        // is returned unchanged only when every check passes.
        PmsCheckStatusBean statusBean = new PmsCheckStatusBean(true, PmsCheckStatusEnum.NORMAL.getValue());
        PmsLunInfo data = null;
        // A failed query is only logged and leaves data null, so the caller gets OFFPMSLUN instead
        // of an error.
        try {
            data = pmsLunComponent.queryPmsLunInfo();
        } catch (PMSLunOperateException e) {
            LOGGER.error("query pms lun info error.");
        }
        // Missing space info, or a space that is not selected, short-circuits every database check
        // below.
        if (data == null || !data.isSelected()) {
            statusBean.setSelected(false);
            statusBean.setStatus(PmsCheckStatusEnum.OFFPMSLUN.getValue());
            return new MonitorResponseBean(statusBean);
        }

        // Repair is checked before detection and launch, so while repairing the answer is always
        // LATENCY plus a message with the estimated hours.
        if (SystemStatus.isDatabaseRepairing()) {
            statusBean.setStatus(PmsCheckStatusEnum.LATENCY.getValue());
            // 按数据库目录大小估算修复所需小时数
            File dbDir = new File("/OSM/data/omm/pms/data/PerfData");
            // Converts bytes to whole GiB (2^30 bytes) with truncation, so a directory under 1 GiB
            // counts as 0.
            long dbGBSize = FileUtils.sizeOfDirectory(dbDir) / 1073741824L;
            // Scales the size by 6/300 and adds one, so the estimate is never below one hour; for
            // example 120 GiB gives 120*6/300 = 2, plus 1 = 3 hours, and 0 GiB gives 1 hour.
            int hour = (int)(dbGBSize * 6L / 300L) + 1;
            MessageSource messageSource = AppContext.getBean(MessageSource.class);
            // A blank Accept-Language header falls back to English.
            String localLanguage =
                    StringUtils.isNotBlank(language) ? language : "en";
            String desMsg;
            // Only the exact value zh selects Chinese; any other value, including a tagged one
            // such as zh-CN, gets the English message.
            if ("zh".equals(localLanguage)) {
                desMsg = messageSource.getMessage("PMS_LUN_REPAIRING", new Object[] {hour}, Locale.CHINESE);
            } else {
                desMsg = messageSource.getMessage("PMS_LUN_REPAIRING", new Object[] {hour}, Locale.ENGLISH);
            }
            statusBean.setDescription(desMsg);
            return new MonitorResponseBean(statusBean);
        }

        // 未检测到数据库时，视为PMS空间未创建
        if (!SystemStatus.getDatabaseDetectedStatus()) {
            // Throwing here yields an error carrying the 503 status value instead of a status
            // bean.
            throw new PmsLunException(HttpStatus.SERVICE_UNAVAILABLE.value(), "PMS_LUN_NOT_CREATE");
        }

        // 已检测到数据库但尚未启动时，返回等待状态
        if (!SystemStatus.getDatabaseLaunchedStatus() && SystemStatus.getDatabaseDetectedStatus()) {
            // LATENCY without a description tells the caller the database exists but is not yet
            // launched.
            statusBean.setStatus(PmsCheckStatusEnum.LATENCY.getValue());
            return new MonitorResponseBean(statusBean);
        }

        if (!SystemStatus.getDatabaseLaunchedStatus()) {
            throw new PmsLunException(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR, "PMS_DATABASE_ERROR");
        }

        // A non-null result means the merge check found a fault; null means every check passed and
        // the NORMAL bean is returned.
        MonitorResponseBean statusBeans = getMonitorResponseBean(statusBean, data);
        if (null != statusBeans) {
            return statusBeans;
        }

        return new MonitorResponseBean(statusBean);
    }

    /**
     * Decides whether data merging has fallen behind. It reads the last merge time of the system
     * object, fetches the current sampling interval from the strategy endpoint, converts it to the
     * real data period, and passes now, the last merge time and that period to
     * PmsDetectStatusUtil. It returns a RESPONSEERROR bean only when the threshold is exceeded and
     * the retention switch is 1; otherwise, including when the endpoint returns no body, it
     * returns null.
     */
    private MonitorResponseBean getMonitorResponseBean(PmsCheckStatusBean statusBean, PmsLunInfo data) {
        BaseQuery queryDao = AppContext.getBean(BaseQuery.class);
        MergeInfo mergeInfo = queryDao.queryMergeInfo(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue());
        RestTemplate template = RestTemplateUtils.getDefaultTemplate();
        ResponseEntity<PerfResponseBean> entity =
                template.getForEntity(PERF_DATA_PERIOD_URL, PerfResponseBean.class);
        PerfResponseBean bean = entity.getBody();
        if (null != bean) {
            // Round-trips the untyped data field through JSON text so it can be bound as a list of
            // PerfStatisticStrategy.
            List<PerfStatisticStrategy> strategys =
                    JSON.parseArray(JSON.toJSONString(bean.getData()), PerfStatisticStrategy.class);
            PerfStatisticStrategy strategy = strategys.get(0);
            // The interval arrives as a string and is parsed as an int before being turned into
            // the real period.
            int curPeriod = Integer.parseInt(strategy.getInterval());
            int curRealPeriod = PmsDetectStatusUtil.computeRealDataPeriod(curPeriod);
            boolean hasExceed = PmsDetectStatusUtil
                    .checkMergetimeExceedThreshold(System.currentTimeMillis(), mergeInfo.getLastMergeTime(),
                            curRealPeriod);
            // Both conditions are required; an exceeded merge time with a retention switch other
            // than 1 leaves the status NORMAL.
            if (hasExceed && data.getRetentionSwitch() == 1) {
                statusBean.setStatus(PmsCheckStatusEnum.RESPONSEERROR.getValue());
                return new MonitorResponseBean(statusBean);
            }
        }

        return null;
    }

    /**
     * 修复PMS数据库的接口
     *
     * @return String
     */
    @GetMapping("/repairPMSDatabase")
    @RequiresPermissions("performance_W")
    @ExterAttack
    public String repairPMSDatabase() {
        MonitorApiService service = AppContext.getBean(MonitorApiService.class);
        boolean isSuccess = service.repairPMSDatabase();
        // The caller only sees the service's boolean rendered as text, for example result: true.
        return "result: " + isSuccess;
    }

    /**
     * 服务健康检查接口，无需权限。
     *
     * @return String serviceIsOk
     */
    @GetMapping("/checkService")
    @ExterAttack
    public String testRest() {
        // Has no RequiresPermissions annotation, unlike the other endpoints here; it does no work
        // and returns a fixed literal for probes to compare.
        return "SERVICEISOK";
    }
}
