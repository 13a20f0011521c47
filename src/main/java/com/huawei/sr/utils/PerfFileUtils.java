/*
 * Fetches historical performance-statistics file entries from a local REST endpoint, paging
 * through the results. It also offers two separate helpers: one sets mode 750 on a file, and one
 * validates and trims prediction input series. Both getHistory methods fill in the request bean
 * and delegate to getFiles. getFiles builds query parameters with dumpArgsIntoUrlParams and keeps
 * re-querying from the last returned file tag while full pages of MAX_FILES come back. The bean
 * passed in is modified in place (file count and file tag).
 */
package com.huawei.sr.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.sr.controller.bean.request.PerfStatFileRequestBean;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.module.communal.query.bean.PerfFileBean;
import com.huawei.sr.module.perf.bean.PredictTimeType;
import com.huawei.thirdpart.ism.rest.util.RestTemplateUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

public class PerfFileUtils
{
    /**
     * Page size asked of the endpoint and also the paging test in getFiles: a page with fewer
     * entries than this ends the loop.
     */
    private static final int MAX_FILES = 200;

    /**
     * The output of dumpArgsIntoUrlParams is appended directly to this endpoint.
     */
    private static final String PERFORMANCE_STATISTIC_FILE_NEW_CMD =
            "http://127.0.0.1:8198/deviceManager/rest/xxx/performance_statistic_file_new";
    private static final Logger logger = LoggerFactory.getLogger(PerfFileUtils.class);


    /**
     * use default time range (the last two hours) to get history performance file
     *
     * @return performance file list
     */
    public static List<PerfFileBean> getHistoryFileDefault()
    {
        PerfStatFileRequestBean param = new PerfStatFileRequestBean();
        // Window is the last two hours in whole seconds. For a clock reading of 10,000,000 ms the
        // start is (10,000,000 - 7,200,000) / 1000 = "2800" and the end is "10000". The clock is
        // read twice, so the end may be slightly later than start plus 7200.
        param.setCmoFileStartTime("" + (System.currentTimeMillis() - 2 * 60 * 60 * 1000L) / 1000);
        param.setCmoFileEndTime("" + System.currentTimeMillis() / 1000);
        param.setCmoFileNum(MAX_FILES + "");
        try
        {
            return getFiles(param);
        }
        catch (URISyntaxException e)
        {
            // Only a malformed URI becomes an empty list; REST or JSON failures from getFiles
            // propagate to the caller.
            logger.error("error when download perf files, error: {}", e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * use the given request arguments to get history performance file
     *
     * @return performance file list
     */
    public static List<PerfFileBean> getHistoryFileWithNewInterface(PerfStatFileRequestBean param)
    {
        // Overwrites any count the caller set, so every page asks for MAX_FILES and the paging
        // test in getFiles stays consistent with the request.
        param.setCmoFileNum(MAX_FILES + "");
        try
        {
            return getFiles(param);
        }
        catch (URISyntaxException e)
        {
            logger.error("error when download perf files, error: {}", e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * query history performance file,
     * when the number of the response data reaches MAX_FILES,
     * call the interface again from the last file tag, until all the data is got.
     *
     * @param reqArgs request arguments to be assembled to defaultUrl
     */
    public static List<PerfFileBean> getFiles(PerfStatFileRequestBean reqArgs) throws URISyntaxException
    {
        List<PerfFileBean> fileList = new ArrayList<>();
        String urlParam = dumpArgsIntoUrlParams(reqArgs);
        RestTemplate templatetmp = RestTemplateUtils.getDefaultTemplate();
        // The whole URL, query included, is passed through UriUtils.encodeFragment before parsing;
        // that percent-encodes characters not allowed in a URI fragment while keeping ?, & and =.
        URI url =
                new URI(UriUtils.encodeFragment(PERFORMANCE_STATISTIC_FILE_NEW_CMD + urlParam, StandardCharsets.UTF_8));
        ResponseEntity<String> response = templatetmp.getForEntity(url, String.class);
        JSONObject result = JSON.parseObject(response.getBody());
        String jsonStr = result.getString("data");
        // A body without a data field, or whose data text contains no '[', ends the loop at once
        // and yields an empty list.
        while (jsonStr != null && jsonStr.contains("["))
        {
            JSONArray dataArray = result.getJSONArray("data");
            for (int i = 0; i < dataArray.size(); i++)
            {
                fileList.add(dataArray.getJSONObject(i).toJavaObject(PerfFileBean.class));
            }
            // With MAX_FILES 200, a page of 200 triggers another request and a page of 137 ends
            // the loop. If the total is an exact multiple of 200, one extra request returns the
            // final empty page.
            if (dataArray.isEmpty() || dataArray.size() < MAX_FILES)
            {
                break;
            }
            // 如果上一次调用返回的数据，数量等于按接口最大能力查询的数量，则表明数据还没取完，继续调用接口取数据
            PerfFileBean lastFile =
                    dataArray.getJSONObject(dataArray.size() - 1).toJavaObject(PerfFileBean.class);
            // The next request starts from the tag of the last file received, and that entry is
            // converted a second time just to read its tag. No de-duplication is done, so any
            // overlap the server returns ends up in the list.
            reqArgs.setCmoFileTag(lastFile.getFileTag());
            urlParam = dumpArgsIntoUrlParams(reqArgs);
            url = new URI(
                    UriUtils.encodeFragment(PERFORMANCE_STATISTIC_FILE_NEW_CMD + urlParam, StandardCharsets.UTF_8));
            response = templatetmp.getForEntity(url, String.class);
            result = JSON.parseObject(response.getBody());
            jsonStr = result.getString("data");
        }
        return fileList;
    }

    /**
     * Builds the query from the non-blank bean fields in a fixed order. A null bean gives an empty
     * string; otherwise the result starts with '?' and each present field adds '&NAME=value'. For
     * example, count 200 and start 2800 give '?&CMO_FILE_NUM=200&CMO_FILE_START_TIME=2800'. Values
     * are not encoded here.
     */
    private static String dumpArgsIntoUrlParams(PerfStatFileRequestBean reqArgs)
    {
        StringBuilder urlParams = new StringBuilder();
        if (reqArgs == null)
        {
            return urlParams.toString();
        }
        urlParams.append("?");
        if (StringUtils.isNotBlank(reqArgs.getCmoFileNum()))
        {
            urlParams.append("&").append("CMO_FILE_NUM=").append(reqArgs.getCmoFileNum());
        }
        if (StringUtils.isNotBlank(reqArgs.getCmoFileTag()))
        {
            urlParams.append("&").append("CMO_FILE_TAG=").append(reqArgs.getCmoFileTag());
        }
        if (StringUtils.isNotBlank(reqArgs.getCmoFileNodeId()))
        {
            urlParams.append("&").append("CMO_FILE_NODE_ID=").append(reqArgs.getCmoFileNodeId());
        }
        if (StringUtils.isNotBlank(reqArgs.getCmoFileStartTime()))
        {
            urlParams.append("&").append("CMO_FILE_START_TIME=").append(reqArgs.getCmoFileStartTime());
        }
        if (StringUtils.isNotBlank(reqArgs.getCmoFileEndTime()))
        {
            urlParams.append("&").append("CMO_FILE_END_TIME=").append(reqArgs.getCmoFileEndTime());
        }
        return urlParams.toString();
    }

    /**
     * 设置文件权限
     *
     * @param directory 文件
     * @return 设置权限结果
     */
    public static boolean chmod750(File directory)
    {
        try
        {
            // Owner rwx, group r-x, others nothing, i.e. mode 750; this set replaces all existing
            // permission bits.
            Set<PosixFilePermission> perms = new HashSet<>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            // The canonical path resolves symbolic links, so a link's target gets the new
            // permissions; getCanonicalPath can itself throw IOException, which is handled like a
            // failed change.
            Path path = Paths.get(directory.getCanonicalPath());
            Files.setPosixFilePermissions(path, perms);
        }
        catch (IOException e)
        {
            logger.error("Change file {} permission failed, error: {}", directory.getName(), e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 校验模型预测用原型数据的合理性(时间跨度与数据点数量)
     *
     * @param data 原始数据列表
     * @return 校验后的原始数据列表
     */
    public static List<MonitorPerfData> validatePerfData(List<MonitorPerfData> data, String mode)
    {
        // Each series is checked for equal-length non-empty arrays, a minimum time span and a
        // minimum point count, then cut to its newest span points. Results are new beans carrying
        // id, name, indicator and object type. The first series that fails any check stops
        // processing, and the list built so far is returned, so later series are dropped as well.
        List<MonitorPerfData> list = new ArrayList<>();
        for (MonitorPerfData d : data)
        {
            MonitorPerfData perfData = new MonitorPerfData();
            String indicator = String.valueOf(d.getIndicator());
            double[] indicatorValues = d.getIndicatorValues();
            Long[] timestamp = d.getTimestamp();

            // The empty check also guards the index of the last timestamp used below.
            if (indicatorValues.length != timestamp.length || timestamp.length == 0)
            {
                logger.warn("PerformancePredict: {} with timestamp not match", indicator);
                return list;
            }
            // 判断时间范围是否达到要求：WEEK模式约14天，其他模式约60天
            long spanTime = PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ? 1000 * 60 * 60 * 24 * 13
                    + 1000 * 60 * 60 * 22L + 1000 * 60 * 45 : 1000L * 60 * 60 * 24 * 59 + 1000 * 60 * 60 * 22L;
            // Only the first and last timestamps are compared, in either order.
            if (Math.abs(timestamp[timestamp.length - 1] - timestamp[0]) < spanTime)
            {
                logger.warn("PerformancePredict: timestamp less than {},star_time {},end_time {}", mode, timestamp[0],
                        timestamp[timestamp.length - 1]);
                return list;
            }
            // 判断取出的原始数据点数量是否小于该模式要求的最少点数
            int lessSpan = PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ? 48 * 14 : 48 * 15;
            if (indicatorValues.length < lessSpan)
            {
                logger.warn("PerformancePredict: indicator length less than {} ,can not predict", lessSpan);
                return list;
            }
            // 数据点数量超过设定值时，只取最后的span个点用于校验和预测
            int span = PredictTimeType.WEEK.getType().equalsIgnoreCase(mode) ? 1 + 28 * 48 : 1 + 30 * 48;
            if (indicatorValues.length > span)
            {
                logger.warn("Performance predict point size is {}, more than {} days.", indicatorValues.length, span);
                double[] newIndicatorValues =
                        Arrays.copyOfRange(indicatorValues, indicatorValues.length - span, indicatorValues.length);
                Long[] newTimeStamp =
                        Arrays.copyOfRange(timestamp, timestamp.length - span, timestamp.length);
                perfData.setIndicatorValues(newIndicatorValues);
                perfData.setTimestamp(newTimeStamp);
            }
            else
            {
                perfData.setTimestamp(d.getTimestamp());
                perfData.setIndicatorValues(d.getIndicatorValues());
            }
            perfData.setId(d.getId());
            perfData.setName(d.getName());
            perfData.setIndicator(d.getIndicator());
            perfData.setObjectType(d.getObjectType());
            list.add(perfData);
        }
        return list;
    }
}
