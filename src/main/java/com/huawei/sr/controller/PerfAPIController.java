/*
 * Serves REST read endpoints for performance data and performance statistic files, each guarded by
 * a Shiro permission. History and predicted queries go straight to a service bean fetched from the
 * application context. Real-time queries either use a local service or, for other object types,
 * are forwarded over HTTP to a loopback endpoint whose JSON data array is mapped into beans. The
 * two statistic-file listings replace each file's real location with a random tag, "r" for
 * real-time and "h" for history, and store tag-to-file maps in the service under the user name
 * plus session token. Export must therefore follow a listing in the same session: it looks the tag
 * up, removes it so the tag works once, and streams the file over SFTP.
 */
package com.huawei.sr.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.bean.request.PerfFileInfoBean;
import com.huawei.sr.controller.bean.request.PerfStatFileRequestBean;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.controller.bean.response.PerfResponseBean;
import com.huawei.sr.controller.bean.response.perf.PerformanceData;
import com.huawei.sr.controller.permission.shiro.UserInfo;
import com.huawei.sr.controller.ratelimit.AccessLimit;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.exception.PerfApiException;
import com.huawei.sr.exception.RestUnAuthException;
import com.huawei.sr.module.communal.query.bean.PerfFileBean;
import com.huawei.sr.module.communal.space.exception.PmsLunException;
import com.huawei.sr.module.perf.service.PerformanceApiService;
import com.huawei.sr.service.PerfApiService;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.MetricConstant;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.sr.utils.ParamUtils;
import com.huawei.sr.utils.PerfFileUtils;
import com.huawei.sr.utils.PermissionUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.rest.util.RestTemplateUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * Rest接口控制器
 *
 */
@RestController
public class PerfAPIController {
    private static final Logger logger = LoggerFactory.getLogger(PerfAPIController.class);

    /**
     * Used only to resolve the English text of the internal-error message in error responses.
     */
    private final MessageSource resource;

    /**
     * Loopback endpoint read by getRealTimeStatFiles; its body is parsed as a JSON object holding
     * a data array of file descriptions.
     */
    private static final String GET_STATISTIC_DATA_FILE_CMD = "http://127.0.0.1:8198/deviceManager/rest/20160214201602140109/get_statistic_data_file";

    /**
     * Base URL for forwarded real-time queries; setPerformanceDataUrl appends the query string to
     * it.
     */
    private static final String GET_PERFORMANCE_DATA
        = "http://127.0.0.1:5555/deviceManager/rest/xxx/performance_data_inner";

    public PerfAPIController(MessageSource resource) {
        this.resource = resource;
    }

    /**
     * 历史性能数据查询
     *
     * @param resType 资源类型
     * @param predMode 预测模型
     * @param resIds 资源ID
     * @param indicators 指标ID
     * @return response
     * @throws ParamErrorException 参数错误异常
     */
    @AccessLimit(limitNum = 50)
    @GetMapping("/pms/forecasting/performance_type")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean getHistoryPerformanceData(@RequestParam(name = "object_type") String resType,
        @RequestParam(name = "pred_mode") String predMode,
        @RequestParam(name = "object_list", required = false) String resIds,
        @RequestParam(required = false) String indicators) throws ParamErrorException {
        // Runs before the try block, so a ParamErrorException from it reaches the caller instead
        // of becoming the internal-error response below.
        ParamUtils.checkObjectType(resType);

        // The service is looked up from the application context on each request rather than
        // injected.
        PerformanceApiService service = AppContext.getBean(PerformanceApiService.class);
        List<Map<String, Object>> perfData;
        try {
            perfData = service.queryHistoryPerformanceData(resType, resIds, indicators, predMode);
        } catch (Exception e) {
            return new MonitorResponseBean(null, ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR,
                resource.getMessage("PMS_SYSTEM_INTERNAL_ERROR", null, Locale.ENGLISH));
        }
        return new MonitorResponseBean(perfData);
    }

    /**
     * 预测值
     *
     * @param resType 资源类型
     * @param predMode 预测模型
     * @param resIds 资源ID
     * @param indicators 指标ID
     * @return response
     * @throws ParamErrorException 参数错误异常
     */
    @AccessLimit(limitNum = 50)
    @GetMapping("/pms/forecasting/performance_data")
    @RequiresPermissions("performance_R")
    public MonitorResponseBean getPredictPerformanceData(@RequestParam(name = "object_type") String resType,
        @RequestParam(name = "pred_mode") String predMode, @RequestParam(name = "object_list") String resIds,
        @RequestParam(required = false) String indicators) throws ParamErrorException {
        // Unlike the history query, object_list is required here, so Spring rejects a request
        // without it before this check runs.
        ParamUtils.checkObjectType(resType);

        PerformanceApiService service = AppContext.getBean(PerformanceApiService.class);
        List<Object> perfData;
        try {
            perfData = service.queryPerformancePredictedOverview(resType, resIds, indicators, predMode);
        } catch (Exception e) {
            return new MonitorResponseBean(null, ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR,
                resource.getMessage("PMS_SYSTEM_INTERNAL_ERROR", null, Locale.ENGLISH));
        }
        return new MonitorResponseBean(perfData);
    }

    /**
     * 实时性能数据接口
     *
     * @param devSn 设备SN
     * @param resType 资源类型
     * @param resIds 资源ID
     * @param indicators 指标ID
     * @return response
     * @throws ParamErrorException 参数错误异常
     */
    @AccessLimit(limitNum = 50)
    @GetMapping("/{devSn}/performance_data")
    @RequiresPermissions("performance_R")
    public PerfResponseBean getPerformanceData(@PathVariable String devSn,
        @RequestParam(name = "object_type") String resType,
        @RequestParam(name = "object_list", required = false) String resIds,
        @RequestParam(required = false) String indicators)
        throws ParamErrorException, RestUnAuthException, PmsLunException {
        // System status and device ID checks come before parameter validation, and their
        // exceptions propagate out of the method.
        PermissionUtils.checkSystemStatus();
        PermissionUtils.checkDeviceId(devSn);
        ParamUtils.checkObjectType(resType);

        PerfApiService service = AppContext.getBean(PerfApiService.class);
        // Starts as an empty list so a forwarded reply without a data array still returns an empty
        // list rather than null.
        List<PerformanceData> data = new ArrayList<>();
        String systemResType = String.valueOf(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue());
        String lunGroupResType = String.valueOf(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue());
        String fileSystemType = String.valueOf(PerfStatObjectType.ObjectTypeEnum.FILE_SYSTEM.getValue());
        // Evaluated before the branch, so indicators that do not parse as a JSON array throw here,
        // outside both try blocks, whatever the object type.
        boolean hasMetricList = hasMetricList(indicators);
        // System and LUN group queries always use the local service; file system queries use it
        // only when indicators include a special metric, and every other case is forwarded over
        // HTTP.
        if ((systemResType.equals(resType)) || (lunGroupResType.equals(resType))
            || (fileSystemType.equals(resType) && hasMetricList)) {
            try {
                data = service.queryPerformanceData(resType, resIds, indicators);
            } catch (Exception e) {
                return new PerfResponseBean(null, ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR,
                    resource.getMessage("PMS_SYSTEM_INTERNAL_ERROR", null, Locale.ENGLISH));
            }
        } else {
            // Forwards the same parameters with a bodiless GET carrying a JSON content type;
            // failures in building, sending or mapping give the internal-error response.
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_JSON);
                HttpEntity<String> httpEntity = new HttpEntity<>(headers);

                String url = setPerformanceDataUrl(resType, resIds, indicators);
                RestTemplate template = RestTemplateUtils.getDefaultTemplate();
                ResponseEntity<String> response = template.exchange(url, HttpMethod.GET, httpEntity, String.class);
                setPerformanceData(data, response);
            } catch (Exception e) {
                return new PerfResponseBean(null, ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR,
                    resource.getMessage("PMS_SYSTEM_INTERNAL_ERROR", null, Locale.ENGLISH));
            }
        }
        return new PerfResponseBean(data);
    }

    /**
     * True only when indicators is a non-blank JSON array of integers sharing at least one value
     * with the special metric list; null or blank gives false. Example: "[1, 5]" is true if that
     * list contains 1 or 5.
     */
    private boolean hasMetricList(String indicators) {
        boolean hasMetricList = false;
        if (StringUtils.isNotBlank(indicators)) {
            String ins = indicators;
            ins = ins.trim();
            List<Integer> metricList = JSON.parseArray(ins).toJavaList(Integer.class);
            hasMetricList = MetricConstant.PERFORMANCE_DATA_SPECIAL_METRIC_LIST.stream()
                .anyMatch(metricList::contains);
        }
        return hasMetricList;
    }

    /**
     * Adds object_list and indicators only when non-blank, appending each value to the string as
     * received. Example: type "a", no ids and indicators "[1]" give the base URL followed by
     * ?object_type=a&indicators=[1].
     */
    private String setPerformanceDataUrl(String resType, String resIds, String indicators) {
        StringBuilder sb = new StringBuilder(GET_PERFORMANCE_DATA);
        sb.append("?object_type=");
        sb.append(resType);
        if (StringUtils.isNotBlank(resIds)) {
            sb.append("&object_list=");
            sb.append(resIds);
        }
        if (StringUtils.isNotBlank(indicators)) {
            sb.append("&indicators=");
            sb.append(indicators);
        }
        return sb.toString();
    }

    /**
     * Converts each element of the reply's data array to a PerformanceData and appends it to the
     * caller's list in place; a missing or empty array leaves the list unchanged.
     */
    private void setPerformanceData(List<PerformanceData> data, ResponseEntity<String> response) {
        JSONObject result = JSON.parseObject(response.getBody());
        JSONArray dataArray = result.getJSONArray("data");
        if (dataArray != null && !dataArray.isEmpty()) {
            for (int i = 0; i < dataArray.size(); i++) {
                PerformanceData performanceData = dataArray.getJSONObject(i).toJavaObject(PerformanceData.class);
                data.add(performanceData);
            }
        }
    }

    /**
     * 获取实时性能统计文件名以及对应随机数标识
     *
     * @param devSn 设备SN
     * @return response
     */
    @GetMapping("/{devSn}/realtime_performance_statistic_file")
    @RequiresPermissions("performance_R")
    public String getRealTimeStatFiles(@PathVariable String devSn) throws RestUnAuthException, PmsLunException {
        PermissionUtils.checkSystemStatus();
        PermissionUtils.checkDeviceId(devSn);
        logger.info("Begin to query realtime perf files.");

        // The key is user name followed by session token, so the stored tag map belongs to one
        // login session; exportPerfFiles builds the same key.
        UserInfo userinfo = (UserInfo) SecurityUtils.getSubject().getPrincipals().getPrimaryPrincipal();
        String userIdToken = userinfo.getUserName() + userinfo.getToken();
        PerfApiService service = AppContext.getBean(PerfApiService.class);
        RestTemplate templatetmp = RestTemplateUtils.getDefaultTemplate();
        // Nothing in this method catches errors from this call or from parsing its body, so they
        // propagate to the caller.
        ResponseEntity<String> response = templatetmp.getForEntity(GET_STATISTIC_DATA_FILE_CMD, String.class);
        JSONObject result = JSON.parseObject(response.getBody());
        JSONArray dataArray = result.getJSONArray("data");
        // Only a non-empty list is stored for the user; an empty reply leaves the stored map
        // untouched.
        if (dataArray != null && !dataArray.isEmpty()) {
            ConcurrentHashMap<String, PerfFileBean> perfFilesMap = new ConcurrentHashMap<>();
            for (int i = 0; i < dataArray.size(); i++) {
                // The bean is built before the JSON entry's CMO_STATISTIC_FILE field is
                // overwritten with the tag, so the client sees the tag while the stored bean comes
                // from the device's original entry.
                PerfFileBean perfFileBean = dataArray.getJSONObject(i).toJavaObject(PerfFileBean.class);
                // The "r" prefix is what exportPerfFiles checks to route a tag to the real-time
                // map.
                String randomStr = "r" + service.getRandomStr();
                perfFilesMap.put(randomStr, perfFileBean);
                dataArray.getJSONObject(i).put("CMO_STATISTIC_FILE", randomStr);
            }
            service.setRealTimePerfFileMap(userIdToken, perfFilesMap);
        }
        logger.info("Query realtime perf files finished.");
        // Returns the device's own JSON body, with file fields replaced by tags, as a raw string
        // rather than a response bean.
        return result.toString();
    }

    /**
     * 获取历史指定日期范围内的性能统计文件
     *
     * @param devSn 设备SN
     * @param paraMap 请求参数
     * @return 历史性能对应的统计性能文件
     */
    @GetMapping("/{devSn}/history_performance_statistic_file")
    @RequiresPermissions("performance_R")
    public PerfResponseBean getHistoryStatFiles(@PathVariable String devSn, @RequestParam Map<String, String> paraMap)
        throws RestUnAuthException, PmsLunException {
        PermissionUtils.checkSystemStatus();
        PermissionUtils.checkDeviceId(devSn);
        logger.info("Begin to query history perf files.");
        // Query parameters become the request bean through a JSON round trip, matching map keys to
        // the bean's JSON field names; the null check covers a null parse result.
        PerfStatFileRequestBean reqArgs = JSON.parseObject(JSON.toJSONString(paraMap), PerfStatFileRequestBean.class);
        if (reqArgs == null) {
            reqArgs = new PerfStatFileRequestBean();
        }
        UserInfo userinfo = (UserInfo) SecurityUtils.getSubject().getPrincipals().getPrimaryPrincipal();
        String userIdToken = userinfo.getUserName() + userinfo.getToken();
        PerfApiService service = AppContext.getBean(PerfApiService.class);
        List<PerfFileBean> resultList = new ArrayList<>();
        List<PerfFileBean> datalist = PerfFileUtils.getHistoryFileWithNewInterface(reqArgs);
        if (CollectionUtils.isNotEmpty(datalist)) {
            ConcurrentHashMap<String, PerfFileBean> map = new ConcurrentHashMap<>();
            for (PerfFileBean data : datalist) {
                // Example: if getRandomStr returned "42", the tag is "h42", which exportPerfFiles
                // routes to the history map.
                String randomStr = "h" + service.getRandomStr();
                map.put(randomStr, data);
                // The client gets a clone whose file path is the tag, while the map keeps the
                // original bean with the real path that getPerfFileBean parses at export.
                PerfFileBean clonePerfFileBean = (PerfFileBean) data.clone();
                clonePerfFileBean.setFilePath(randomStr);
                resultList.add(clonePerfFileBean);
            }
            service.setHistoryPerfFileMap(userIdToken, map);
        }
        logger.info("Query history perf files finished.");
        return new PerfResponseBean(resultList);
    }

    /**
     * 导出性能统计文件
     *
     * @param devSn 设备SN
     * @param tag 标识
     * @param response response标识
     */
    @GetMapping("/{devSn}/export_performance_statistic_file")
    @RequiresPermissions("performance_R")
    public void exportPerfFiles(@PathVariable String devSn, @RequestParam String tag, HttpServletResponse response)
        throws PerfApiException, ParamErrorException, IOException, RestUnAuthException, PmsLunException {
        PermissionUtils.checkSystemStatus();
        PermissionUtils.checkDeviceId(devSn);
        logger.info("Begin to export perf files.");
        // tag must pass this string check before its first character is read below.
        ParamUtils.checkString(tag, "tag");

        UserInfo userinfo = (UserInfo) SecurityUtils.getSubject().getPrincipals().getPrimaryPrincipal();
        String userIdToken = userinfo.getUserName() + userinfo.getToken();
        PerfApiService service = AppContext.getBean(PerfApiService.class);

        // Both maps are read under the caller's key, so a tag is found only if it was issued to
        // the same user name and token.
        ConcurrentHashMap<String, PerfFileBean> realMap = service.getRealTimePerfFileMap(userIdToken);
        ConcurrentHashMap<String, PerfFileBean> hisMap = service.getHistoryPerfFileMap(userIdToken);
        PerfFileBean fileBean;

        // A first character of r or R selects the real-time map; any other character, including h,
        // selects the history map.
        if (tag.substring(0, 1).equalsIgnoreCase("r")) {
            // An unknown or already used tag ends with status 404 and no body rather than an
            // exception.
            if (MapUtils.isEmpty(realMap) || realMap.get(tag) == null) {
                logger.warn("RealTimePerfFilesMap is empty");
                response.setStatus(HttpStatus.NOT_FOUND.value());
                return;
            }
            fileBean = realMap.get(tag);
            // The tag is removed before the download, so it is single use: a repeat request gets
            // 404 even if this download fails.
            realMap.remove(tag);
            service.setRealTimePerfFileMap(userIdToken, realMap);
        } else {
            if (MapUtils.isEmpty(hisMap) || hisMap.get(tag) == null) {
                logger.warn("HistoryPerfFilesMap is empty ");
                response.setStatus(HttpStatus.NOT_FOUND.value());
                return;
            }
            fileBean = hisMap.get(tag);
            hisMap.remove(tag);
            service.setHistoryPerfFileMap(userIdToken, hisMap);
        }
        PerfFileInfoBean perfFileInfoBean = getPerfFileBean(fileBean);
        doDownloadFile(service, response, perfFileInfoBean);
    }

    /**
     * Sets attachment headers, then streams the file from the node's host over SFTP, on the port
     * looked up for its node ID, straight into the servlet output stream. Any failure is logged
     * and rethrown as PerfApiException with the SFTP transfer code, and the stream is closed
     * whether or not the transfer succeeded.
     */
    private void doDownloadFile(PerfApiService service, HttpServletResponse response, PerfFileInfoBean pfBean)
        throws PerfApiException, IOException {
        OutputStream outputStream = null;
        try {
            response.setCharacterEncoding("utf-8");
            response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
            response.setHeader("Content-Disposition", "attachment;fileName=" + pfBean.getFileName());
            outputStream = response.getOutputStream();
            int port = MonitorToolUtils.getSftpPortByNodeId(pfBean.getNodeId());
            service.downloadFileStreamRetry(pfBean.getHost(), pfBean.getAbsolutePath(), outputStream, port);
        } catch (Exception e) {
            logger.error("download failed, filename : {} ,exception is {} ", pfBean.getFileName(), e.getMessage());
            throw new PerfApiException(ErrorCodeConstant.SFTP_TRANSFER_FAIL, "SFTP_TRANSFER_FAIL");
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
        logger.info("Export perf files finished.");
    }

    /**
     * Splits the stored path on commas, taking the first field as host and the third as path; the
     * text after the path's first colon is the absolute path and the text after its last slash is
     * the file name. Example: "h1,x,n:/a/b.dat" gives host "h1", absolute path "/a/b.dat" and file
     * name "b.dat".
     */
    private PerfFileInfoBean getPerfFileBean(PerfFileBean fileBean) {
        PerfFileInfoBean perfFileInfoBean = new PerfFileInfoBean();
        String sftpPath = fileBean.getFilePath();
        String[] tempStrs = sftpPath.split(",");
        if (tempStrs.length < 3) {
            logger.error(" file path format is incorrect");
        }
        String host = tempStrs[0];
        String path = tempStrs[2];
        // With no colon, indexOf returns -1, so the whole third field is kept as the absolute
        // path.
        String absolutePath = path.substring(path.indexOf(":") + 1);
        String fileName = absolutePath.substring(absolutePath.lastIndexOf("/") + 1);
        perfFileInfoBean.setNodeId(fileBean.getNodeId());
        perfFileInfoBean.setHost(host);
        perfFileInfoBean.setPath(path);
        perfFileInfoBean.setAbsolutePath(absolutePath);
        perfFileInfoBean.setFileName(fileName);
        return perfFileInfoBean;
    }
}
