/*
 * Answers dashboard and report requests for stored performance data: history series for given
 * resources, TopN or bottom-N series ranked by one indicator, averaged usage for hot-spot views,
 * abnormal-detection lists and downloads of exported report files. The history and TopN paths both
 * look up tables for the requested range, look up fill-in tables of the next partition type for
 * the part of the range with no tables, then query and merge points per resource and indicator.
 * Points are then turned into MonitorPerfData rows of aligned value and timestamp arrays, and
 * resource ids changed before the query are restored afterwards. convertUnit and formatDataForDM
 * post-process those rows.
 */
package com.huawei.sr.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.controller.bean.request.dashboard.MonitorPerRequest;
import com.huawei.sr.controller.bean.request.dashboard.MonitorPerformance;
import com.huawei.sr.controller.bean.request.dashboard.MonitorTopNPerformance;
import com.huawei.sr.controller.bean.response.monitor.HotPotData;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfDataForDM;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.exception.TopSupportException;
import com.huawei.sr.module.communal.query.component.TopNQueryComponent;
import com.huawei.sr.module.communal.query.task.LunTopCaculatePeriod;
import com.huawei.sr.module.concentration.resource.ResourceGroupHandler;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.utils.DatabaseRepairComponent;
import com.huawei.sr.module.export.beans.ReportTask;
import com.huawei.sr.module.export.exportdata.exporter.CombinedTaskMainThread;
import com.huawei.sr.module.export.utils.ReportTaskUtil;
import com.huawei.sr.utils.MetricConstant;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.sr.utils.ResourceUtil;
import com.huawei.thirdpart.common.IsmReportConstants;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * 性能数据查询服务相关接口
 *
 */
@Component
public class MonitorApiService {
    private static final Logger logger = LoggerFactory.getLogger(MonitorApiService.class);

    /**
     * Compared case-insensitively with the request's compute mode, so "max" or "Max" also selects
     * each point's max value instead of its plain value.
     */
    private static final String MAX_TYPE = "MAX";

    /**
     * Indicator id that queryHotpotData both sorts by and fetches; each hot-spot usage figure is
     * the average of this indicator's series.
     */
    private static final int USAGE_INDICATOR = 18;

    /**
     * The only resource type ids queryHotpotData accepts; any other type makes it throw
     * ParamErrorException.
     */
    private static final String[] USAGE_SUPPORT_TYPE = {"10", "235", "212", "213", "279"};

    /**
     * Indicators whose values convertUnit divides by 1024.
     */
    private static final List<Integer> IOSIZE_METRIC_LIST = Arrays.asList(PerfStatObjectType.DataTypeEnum.AVERAGEIOSIZE.getValue(),
            PerfStatObjectType.DataTypeEnum.AVERAGEWRITEIO.getValue(),
            PerfStatObjectType.DataTypeEnum.AVERAGEREADIO.getValue());

    /**
     * Indicators whose values convertUnit divides by 10, e.g. a stored 25 becomes 2.5.
     */
    private static final List<Integer> FACTOR_TEN_METRIC_LIST = Arrays.asList(PerfStatObjectType.DataTypeEnum.OVERALLSPACESAVINGRATION.getValue(),
            PerfStatObjectType.DataTypeEnum.DEDUPLICATIONRATION.getValue(),
            PerfStatObjectType.DataTypeEnum.COMPRESSIONRATION.getValue(),
            PerfStatObjectType.DataTypeEnum.THINLUNSPACESAVINGRATE.getValue());

    /**
     * The single indicator whose values convertUnit divides by 1000, e.g. a stored 1500 becomes
     * 1.5.
     */
    private static final List<Integer> FACTOR_THOUSAND_METRIC_LIST = Collections.singletonList(PerfStatObjectType.DataTypeEnum.DATAREDUCTIONRATION.getValue());

    /**
     * A float constant, so the divisions in convertUnit are never integer divisions.
     */
    private static final float KB_SIZE = 1024;

    /**
     * 获取相应资源类型的所有资源定义
     *
     * @param resType 资源类型ID
     * @return 返回资源定义的列表
     */
    public List<ResDefinition> queryResourcesByResType(String resType) {
        // The DAO bean is fetched from the application context on every call instead of being
        // injected into a field.
        IQueryData queryDao = AppContext.getBean(IQueryData.class);
        return queryDao.queryResourceDefByResType(resType);
    }

    /**
     * 对原始性能值进行转换
     *
     * @param datas 需要转换的性能数据对象
     * @return 转换完成后的性能数据对象
     */
    public List<MonitorPerfData> convertUnit(List<MonitorPerfData> datas) {
        // Divides each row's values in place, so the arrays inside the passed rows change and the
        // same list is returned. The lists are checked in order and an indicator in none of them
        // is left unchanged; e.g. an IO-size value of 8192 becomes 8.0.
        datas.forEach(data -> {
            if (IOSIZE_METRIC_LIST.contains(data.getIndicator())) {
                double[] indicatorValues = data.getIndicatorValues();
                for (int i = 0; i < indicatorValues.length; i++) {
                    indicatorValues[i] /= KB_SIZE;
                }
            } else if (FACTOR_TEN_METRIC_LIST.contains(data.getIndicator())) {
                double[] indicatorValues = data.getIndicatorValues();
                for (int i = 0; i < indicatorValues.length; i++) {
                    indicatorValues[i] /= 10;
                }
            } else if (FACTOR_THOUSAND_METRIC_LIST.contains(data.getIndicator())) {
                double[] indicatorValues = data.getIndicatorValues();
                for (int i = 0; i < indicatorValues.length; i++) {
                    indicatorValues[i] /= 1000;
                }
            }
        });
        return datas;
    }

    /**
     * 查询设备历史性能数据.
     *
     * @param requests 需要查询的性能对象封装类
     * @return -性能对象所组成的列表
     */
    public List<MonitorPerfData> queryPerformanceData(MonitorPerformance requests) {
        List<MonitorPerfData> result = new ArrayList<>();
        IQueryData queryDao = AppContext.getBean(IQueryData.class);
        List<MonitorPerRequest> objects = requests.getObjects();

        // The id map must be built before any query, because restoreResId uses it at the end to
        // swap each result id that is a key of the map back to that key's value.
        Map<String, String> idMap = ResourceUtil.changeReplicationId(objects);

        TimeRange range = new TimeRange(requests.getBeginTime(), requests.getEndTime());

        // A null compute mode gives false here, so the plain point values are used.
        boolean getMaxValue = StringUtils.equalsIgnoreCase(requests.getComputeMode(),MAX_TYPE);

        // Each request object is handled in turn and appends its rows to the shared result list,
        // so rows come out grouped in request order.
        objects.forEach(object -> fetchData4EachRequest(queryDao, object, range, getMaxValue, result));

        // Ids are restored only after every request object is done, since all rows share one map.
        restoreResId(result, idMap);
        return result;
    }

    /**
     * 格式化接口输出数据给DM使用
     *
     * @param datas 需要格式化的性能数据对象
     * @return 格式化后的性能数据对象
     */
    public List<MonitorPerfDataForDM> formatDataForDM(List<MonitorPerfData> datas) {
        // Produces one output row per input row, including rows with no timestamps, which come out
        // with empty lists.
        List<MonitorPerfDataForDM> dataListForDM = new ArrayList<>();

        for (MonitorPerfData data : datas) {
            MonitorPerfDataForDM dataForDM = new MonitorPerfDataForDM();
            dataForDM.setId(data.getId());
            dataForDM.setName(data.getName());
            dataForDM.setObjectType(data.getObjectType());
            dataForDM.setIndicator(data.getIndicator());

            List<Long> timeStampList = new ArrayList<>();
            List<String> indicatorData = new ArrayList<>();
            dataForDM.setTimestamp(timeStampList);
            dataForDM.setIndicatorValues(indicatorData);

            // Both start at 0, so lastPeriod after the first point equals that point's raw
            // timestamp and has no meaning as an interval.
            long lastTime = 0;
            long lastPeriod = 0;

            //data.getTimestamp()==null表示data.getObjectType()指定的MonitorPerfData对象在数据库中不存在数据
            if (null == data.getTimestamp()) {
                dataListForDM.add(dataForDM);
                continue;
            }

            // Relies on indicatorValues[j] belonging to timestamp[j]; fillData keeps the two
            // arrays aligned by always adding a value and its time together.
            for (int j = 0; j < data.getTimestamp().length; j++) {
                Long time = data.getTimestamp()[j];
                // From the third point on, lastPeriod holds a real gap between two earlier points,
                // so gap detection is skipped for indexes 0 and 1. Indicators in
                // NO_BROKEN_LINE_METRIC never get break markers.
                if (!MetricConstant.NO_BROKEN_LINE_METRIC.contains(data.getIndicator()) && j >= 2) {
                    processBrokenData(dataForDM, lastTime, lastPeriod, time);
                }

                // These are updated after the check so that processBrokenData compares the new gap
                // with the gap just before it.
                lastPeriod = time - lastTime;
                lastTime = time;

                // Values become strings so that a "-" break marker can sit in the same list as
                // numbers.
                dataForDM.getIndicatorValues().add(String.valueOf(data.getIndicatorValues()[j]));
                dataForDM.getTimestamp().add(time);
            }
            dataListForDM.add(dataForDM);//将封装好的MonitorPerfDataForDM对象加入到列表中
        }
        return dataListForDM;
    }

    /**
     * Adds a "-" marker just after the previous point when the gap to the current point breaks the
     * series rhythm. For times 60000, 120000 and 1000000 ms, the last gap is 880000, which is more
     * than 5 × 60000 and more than 300000, so a marker goes in at 121000.
     */
    private void processBrokenData(MonitorPerfDataForDM data, long lastTime, long lastPeriod, long time) {
        //通过上上次与上次相隔的时间间隔来判断断点
        //间隔超过这两次时间间隔的5倍，且大于5分钟，认为是断点，需要手动插入一个时间断点
        if (lastPeriod < 5 * 1000) {
            // Sets a floor of 5 seconds on the reference interval, so very dense samples do not
            // turn small gaps into breaks. This changes only the local copy.
            lastPeriod = 5 * 1000;
        }
        // Both conditions must hold: more than five times the previous interval and more than five
        // minutes.
        if (time - lastTime > 5 * lastPeriod && time - lastTime > 300 * 1000) {
            // One second after the previous point keeps the marker before the current point, so
            // the timestamps stay increasing.
            data.getTimestamp().add(lastTime + 1000);
            data.getIndicatorValues().add("-");
        }
    }

    /**
     * 查询设备热点数据
     *
     * @param type      资源类型
     * @param idArray   资源id
     * @param timeRange 查询时间范围
     * @return 查询到的资源热点信息
     * @throws ParamErrorException 参数异常错误
     */
    public List<HotPotData> queryHotpotData(String type, String[] idArray, TimeRange timeRange) throws ParamErrorException {
        // Needs a supported type and at least one id; every other case falls through to the
        // exception at the end of the method.
        if (ArrayUtils.contains(USAGE_SUPPORT_TYPE, type) && idArray.length > 0) {
            MonitorTopNPerformance request = new MonitorTopNPerformance();
            request.setObjectType(type);
            request.setResIds(idArray);
            request.setBeginTime(timeRange.getStartTime());
            request.setEndTime(timeRange.getEndTime());
            // The limit equals the number of ids, so every requested resource can be returned
            // rather than a top subset.
            request.setLimit(idArray.length);
            request.setSortIndicator(USAGE_INDICATOR);
            request.setIndicators(new Integer[] {USAGE_INDICATOR});
            try {
                // This goes through the ranking logic, so a dynamic-TopN type with too many
                // objects can still throw TopSupportException, which is logged and gives an empty
                // list.
                List<MonitorPerfData> monitorPerfData = queryTopNPerformanceData(request);
                //MonitorPerfData转热点图数据
                return monitorPerfData.stream().map(obj -> {
                    HotPotData data = new HotPotData();
                    data.setId(obj.getId());
                    data.setName(obj.getName());
                    data.setType(obj.getObjectType());
                    // Accumulates value/length for each element, giving the mean. For values 10,
                    // 20 and 35 this gives 21.666…, stored as 21.67. An empty series leaves 0.
                    float avgValue = 0;
                    double[] values = obj.getIndicatorValues();
                    for (double value : values) {
                        avgValue += (value / values.length);
                    }
                    // The float is converted through its string form before HALF_UP rounding to
                    // two decimals.
                    BigDecimal bd = new BigDecimal(avgValue + "");
                    data.setUsage(bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                    return data;
                }).collect(Collectors.toList());
            } catch (TopSupportException e) {
                logger.error("error found : {} ", e.getMessage());
                return new ArrayList<>();
            }
        }
        // Also reached when idArray is empty, not only for an unsupported type.
        throw new ParamErrorException("do not support res type");
    }

    /**
     * 查询指定资源类型的TopN性能数据.
     *
     * @param request 需要查询的性能对象封装类
     * @return -性能对象所组成的列表
     * @throws TopSupportException top中的异常
     */
    public List<MonitorPerfData> queryTopNPerformanceData(MonitorTopNPerformance request) throws TopSupportException {
        // Passing null means the caller does not want the chosen id list back.
        return queryTopNPerformanceData(request, null);
    }

    /**
     * 查询指定资源类型的TopN性能数据.
     *
     * @param request     需要查询的性能对象封装类
     * @param topResIdList 用于接收本次topN所选中的资源id列表
     * @return -性能对象所组成的列表
     * @throws TopSupportException top中的异常
     */
    public List<MonitorPerfData> queryTopNPerformanceData(MonitorTopNPerformance request, List<String> topResIdList) throws TopSupportException {
        List<MonitorPerfData> result = new ArrayList<>();
        IQueryData queryDao = AppContext.getBean(IQueryData.class);

        // The same range drives the table lookup, the gap computation and every per-resource query
        // below.
        TimeRange timeRange = new TimeRange(request.getBeginTime(), request.getEndTime());

        // The tables found for the range and the partition type for the range are looked up
        // separately; the partition type is used only to pick the fill-in tables.
        List<TableInfo> findTables = queryDao.findTableInfoByTimeRange(request.getObjectType(), timeRange);
        PartitionType partitionType = queryDao.getPartitionTypeByTimeRange(timeRange);

        //查询有数据到无数据之间的消失时间段
        TimeRange noDataTimeRange = getNoDataTimeRange(findTables, timeRange);
        //查询消失时间段的数据表
        List<TableInfo> padedTables = getPadedTables(queryDao, partitionType, request.getObjectType(), noDataTimeRange);

        // Indicators are passed to the DAO as strings, and result map keys are parsed back to ints
        // in handleQueryResult.
        List<String> indicators = Arrays.stream(request.getIndicators()).map(String::valueOf).collect(Collectors.toList());
        Map<String, String> idMap = new HashMap<>();
        // idMap is filled only when the request names explicit resource ids; otherwise it stays
        // empty and restoreResId changes nothing.
        List<String> resIdList = getTopResId(request, queryDao, findTables, padedTables, idMap);

        // With no ranked ids, the method returns before filling topResIdList.
        if (CollectionUtils.isEmpty(resIdList)) {
            return result;
        }
        // The caller gets the chosen ids in ranking order, including blank ones that the loop
        // below skips.
        if (null != topResIdList) {
            topResIdList.addAll(resIdList);
        }
        for (String resId : resIdList) {
            if (StringUtils.isNotBlank(resId)) {
                //如果在数据表中没有查到相应的数据，则去填充数据
                Map<String, List<Point>> paddedresultMap = null;
                // The per-resource query uses the whole request range on both the found tables and
                // the fill-in tables; mergeData then settles overlap by timestamp.
                Map<String, List<Point>> tempMap = queryDao.queryMultiDataByTimeRange(findTables, request.getObjectType(), resId, indicators, timeRange);

                // All definitions of the type are loaded once per resource and filtered here, so
                // the cost grows with resource count × definition count.
                List<ResDefinition> definitions = queryDao.queryResourceDefByResType(request.getObjectType()).stream()
                    .filter(def -> def.getResId().equals(resId)).collect(Collectors.toList());

                // Fill-in data is queried only when fill-in tables were found; otherwise mergeData
                // gets null and keeps the main data.
                if (CollectionUtils.isNotEmpty(padedTables)) {
                    paddedresultMap = queryDao.queryMultiDataByTimeRange(padedTables, request.getObjectType(), resId, indicators, timeRange);
                }
                // After the merge, every indicator list has strictly increasing timestamps.
                tempMap = mergeData(tempMap, paddedresultMap);

                // The first matching definition gives the name; with no match the placeholder
                // "Unsolved Name" is used.
                String resourceName = definitions.isEmpty() ? "Unsolved Name" : Objects.requireNonNull(definitions.get(0)).getResName();
                handleQueryResult(request, result, resId, tempMap, resourceName);
            }
        }
        // Turns ids changed in getTopResId back through the same map.
        restoreResId(result, idMap);
        return result;
    }

    /**
     * Ranks either all resources of the type or only the requested ids. When the range has no
     * tables of its own, the fill-in tables are used for ranking instead.
     */
    private List<String> getTopResId(MonitorTopNPerformance request, IQueryData queryDao, List<TableInfo> findTables, List<TableInfo> padedTables, Map<String, String> idMap) throws TopSupportException {
        List<String> resIdList;
        // With no explicit ids, the three-argument overload loads every resource id of the type as
        // candidates.
        if (ArrayUtils.isEmpty(request.getResIds())) {
            resIdList = CollectionUtils.isEmpty(findTables) ? getTopBotResIdList(queryDao, request, padedTables) :
                getTopBotResIdList(queryDao, request, findTables);
        } else {
            // Fills idMap with the changes that restoreResId later reverses. The request's id
            // array is then handed to ranking as the candidate list.
            ResourceUtil.changeReplicationId(request.getObjectType(), request.getResIds(), idMap);
            resIdList = CollectionUtils.isEmpty(findTables) ? getTopBotResIdList(queryDao, request, padedTables, Arrays.asList(request.getResIds())) :
                getTopBotResIdList(queryDao, request, findTables, Arrays.asList(request.getResIds()));
        }
        return resIdList;
    }

    /**
     * Only ids present in the map with a non-null value are replaced; all other rows keep their
     * id.
     */
    private void restoreResId(List<MonitorPerfData> result, Map<String, String> idMap) {
        result.forEach(monitorPerfData -> {
            String id = monitorPerfData.getId();
            // Keys are the ids used for the query and values are the ids to show, e.g. a map
            // {"a"→"b"} turns a row with id "a" into "b".
            if (null != idMap.get(id)) {
                monitorPerfData.setId(idMap.get(id));
            }
        });
    }

    /**
     * Builds one row per indicator key of the merged map; a key that is not an integer is logged
     * and skipped, so the resource then has fewer rows.
     */
    private void handleQueryResult(MonitorTopNPerformance request, List<MonitorPerfData> result, String resId, Map<String, List<Point>> tempMap, String resourceName) {
        boolean getMaxValue = StringUtils.equalsIgnoreCase(request.getComputeMode(),MAX_TYPE);
        for (Map.Entry<String, List<Point>> entry : tempMap.entrySet()) {
            MonitorPerfData data = new MonitorPerfData();
            data.setId(resId);
            data.setName(resourceName);
            try {
                // Parsing first means a bad key is dropped before the row is added to result.
                data.setIndicator(Integer.parseInt(entry.getKey()));
            } catch (NumberFormatException e) {
                logger.error(e.getMessage());
                continue;
            }
            data.setObjectType(request.getObjectType());
            List<Double> valueList = new ArrayList<>();
            List<Long> timeList = new ArrayList<>();
            // fillData may drop points, so the arrays can be shorter than the point list but
            // always the same length as each other.
            entry.getValue().forEach(point -> fillData(getMaxValue, valueList, timeList, point));
            data.setIndicatorValues(valueList.stream().mapToDouble(Double::valueOf).toArray());
            data.setTimestamp(timeList.toArray(new Long[0]));
            result.add(data);
        }
    }

    /**
     * Adds a value and its time only as a pair, which keeps the two lists index-aligned. A null
     * point, a missing value (read as "-1"), any negative value and any unparseable string are all
     * skipped.
     */
    private void fillData(boolean getMaxValue, List<Double> valueList, List<Long> timeList, Point point) {
        if (null == point) {
            return;
        }
        try {
            if (getMaxValue) {
                // In max mode only getMaxValue is read; a point that has only a plain value is
                // dropped.
                double value = Double.parseDouble(Optional.ofNullable(point.getMaxValue()).orElse("-1"));
                // Zero is kept, but negative values, including the "-1" default, are dropped.
                if (value >= 0) {
                    valueList.add(value);
                    timeList.add(point.getTime());
                }
            } else {
                double value = Double.parseDouble(Optional.ofNullable(point.getValue()).orElse("-1"));
                if (value >= 0) {
                    valueList.add(value);
                    timeList.add(point.getTime());
                }
            }
        } catch (NumberFormatException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * 编码文件名称
     *
     * @param fileName 文件名
     * @return 编码后文件名
     */
    private String encodeFilename(String fileName) {
        // A null or empty name is returned unchanged, and no encoding is attempted.
        if (StringUtils.isEmpty(fileName)) {
            return fileName;
        }
        try {
            // 使用utf8来编码
            fileName = URLEncoder.encode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // 编码不支持时转换为ISO-8859-1字符串
            fileName = getFileNameWhenUnsupported(fileName);
            logger.error("Exception ocurred when encodeFileName,fileName is {},errer info {}", fileName, e);
        }

        return fileName;
    }

    private String getFileNameWhenUnsupported(String fileName) {
        // Reads the UTF-8 bytes as ISO-8859-1, one character per byte, so a two-byte character
        // such as "é" becomes two characters.
        fileName = new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        return fileName;
    }

    /**
     * 下载文件到浏览器的byte循环
     *
     * @param response   响应
     * @param fileName   文件名称
     * @param isDeleteFile 是否需要删除文件
     * @return 下载是否成功
     */
    public boolean putFileToRespStream(HttpServletResponse response, String fileName, boolean isDeleteFile) {
        // Stays false on every early return and on an IO error; only a complete copy sets it to
        // true.
        boolean downloadSucess = false;
        response.setCharacterEncoding("utf-8");
        response.setContentType("application/octet-stream");
        if (null == fileName) {
            // Headers are set before returning, so the client still gets an attachment, named by a
            // placeholder, with an empty body.
            response.setHeader("Content-Disposition", "attachment;filename=" + "file_does_not_exist");
            return downloadSucess;
        }
        String fileNameForHeader = ReportTaskUtil.getFileName(fileName);
        // The file is always looked up under the combined-task export directory, using the name
        // that ReportTaskUtil.getFileName returns.
        fileName = IsmReportConstants.COMBINED_TASK_EXPORT_BASEDIR + File.separatorChar + fileNameForHeader;
        // A missing file returns early, before the try block, so the delete in finally is not run
        // for it.
        if (!new File(fileName).exists()) {
            response.setHeader("Content-Disposition", "attachment;filename=" + "file_does_not_exist");
            return downloadSucess;
        }

        // The header carries the encoded name, while the raw path built above is used to open the
        // file.
        fileNameForHeader = encodeFilename(fileNameForHeader);
        response.setHeader("Content-Disposition", "attachment;filename=" + fileNameForHeader);
        byte[] buff = new byte[1024];
        try (OutputStream os = response.getOutputStream();
             BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(fileName)))) {
            // Copies in chunks of up to 1024 bytes until read returns -1, writing only the i bytes
            // actually read.
            int i = bis.read(buff);
            while (i != -1) {
                os.write(buff, 0, i);
                os.flush();
                i = bis.read(buff);
            }
            // Reached only after the whole file has been written, so a part-way failure leaves
            // false.
            downloadSucess = true;
        } catch (IOException e) {
            logger.error(e.getMessage());
        } finally {
            // Deletion runs whether or not the copy succeeded, so a failed download with
            // isDeleteFile set still removes the file.
            if (isDeleteFile) {
                boolean result = new File(fileName).delete();
                if (!result) {
                    logger.error("delete file failed");
                }
            }
        }
        return downloadSucess;
    }

    /**
     * 获取有数据到无数据之间的消失时间段
     *
     * @param tableInfos 已查到的数据表的列表
     * @param range      查询的时间范围
     * @return 没有数据的时间段
     */
    private TimeRange getNoDataTimeRange(List<TableInfo> tableInfos, TimeRange range) {
        // The zero range (0, 0) is returned when the found tables already cover the start of the
        // request.
        TimeRange noDataTimeRange = new TimeRange(0, 0);
        if (CollectionUtils.isNotEmpty(tableInfos)) {
            // The first table's start is taken as the earliest covered time. E.g. a request for
            // 1000–5000 with the first table starting at 3000 gives a gap of 1000–3000.
            long minTimeFromTable = tableInfos.get(0).getStartTime();
            if (range.getStartTime() < minTimeFromTable) {
                noDataTimeRange = new TimeRange(range.getStartTime(), minTimeFromTable);
            }
        } else {
            // With no tables at all, the whole request range needs fill-in data.
            noDataTimeRange = range;
        }
        return noDataTimeRange;
    }

    /**
     * 获取要填充数据的表
     *
     * @param queryDao      查询接口
     * @param partitionType 表类型
     * @param objectType    查询的资源类型
     * @param timeRange     查询的时间范围
     * @return 要填充数据的表的列表
     */
    private List<TableInfo> getPadedTables(IQueryData queryDao, PartitionType partitionType, String objectType, TimeRange timeRange) {
        // At most two partition levels are tried; an empty list comes back when there is no next
        // type or neither level has tables.
        List<TableInfo> tables = new ArrayList<>();
        PartitionType nextPartitionType = PartitionType.getNextPartitionType(partitionType);
        if (null != nextPartitionType) {
            tables = queryDao.findTableInfoByTimeRange(objectType, timeRange, nextPartitionType);
        }
        // The second level is tried only when the first existed and gave no tables.
        if (CollectionUtils.isEmpty(tables) && null != nextPartitionType) {
            nextPartitionType = PartitionType.getNextPartitionType(nextPartitionType);
            if (null != nextPartitionType) {
                tables = queryDao.findTableInfoByTimeRange(objectType, timeRange, nextPartitionType);
            }
        }

        return tables;
    }

    /**
     * 合并以查询到的与填充后的数据
     *
     * @param resultMap       以查询的数据
     * @param paddedresultMap 填充的数据
     * @return 合并后的数据
     */
    private Map<String, List<Point>> mergeData(Map<String, List<Point>> resultMap, Map<String, List<Point>> paddedresultMap) {
        // A null or empty main result becomes a new map, so fill-in entries can be added and the
        // method never returns null.
        if (MapUtils.isEmpty(resultMap)) {
            resultMap = new HashMap<>();
        }
        // Fill-in entries are merged one indicator at a time; main-only indicators are kept as
        // they are.
        if (MapUtils.isNotEmpty(paddedresultMap)) {
            for (Map.Entry<String, List<Point>> entry : paddedresultMap.entrySet()) {
                List<Point> padDatas = entry.getValue();
                mergeTargetData(resultMap, entry, padDatas);
            }
        }
        //剔除时间回退的数据
        resultMap.forEach((indicator, values) -> removeRepeatData(values));

        return resultMap;
    }

    /**
     * Keeps only points with strictly increasing time, removing any whose time is not after the
     * last kept one. E.g. times 10, 20, 20, 15, 30 leave 10, 20, 30. The list must support
     * Iterator.remove.
     */
    private void removeRepeatData(List<Point> points) {
        Iterator<Point> iterator = points.iterator();
        if (iterator.hasNext()) {
            long lastTime = iterator.next().getTime();
            while (iterator.hasNext()) {
                long curTime = iterator.next().getTime();
                // Equal times count as repeats, so the first point with a given timestamp
                // survives.
                if (curTime <= lastTime) {
                    iterator.remove();
                } else {
                    lastTime = curTime;
                }
            }
        }
    }

    /**
     * For an indicator in both maps, the fill-in list becomes the merged list and replaces the
     * main list. An empty fill-in list leaves the main list untouched, and a new indicator is
     * added only with non-empty fill-in data.
     */
    private void mergeTargetData(Map<String, List<Point>> resultMap, Map.Entry<String, List<Point>> entry, List<Point> padDatas) {
        if (resultMap.containsKey(entry.getKey())) {
            if (CollectionUtils.isNotEmpty(padDatas)) {
                if (CollectionUtils.isNotEmpty(resultMap.get(entry.getKey()))) {
                    // Main points not equal to a fill-in point are appended to the fill-in list,
                    // which is changed in place.
                    resultMap.get(entry.getKey()).stream().filter(point -> !padDatas.contains(point)).forEach(padDatas::add);
                    // The sort keeps order among equal times, so fill-in points, added first, come
                    // before main points with the same time, and removeRepeatData then keeps the
                    // fill-in one.
                    padDatas.sort(Comparator.comparing(Point::getTime));
                }
                // Also reached when the main list is empty, in which case the fill-in data simply
                // replaces it.
                resultMap.put(entry.getKey(), padDatas);
            }
        } else {
            if (CollectionUtils.isNotEmpty(padDatas)) {
                resultMap.put(entry.getKey(), padDatas);
            }
        }
    }

    /**
     * Queries each id of one request object over the same table lists and appends one row per
     * indicator with data.
     */
    private void fetchData4EachRequest(IQueryData queryDao, MonitorPerRequest object, TimeRange range, boolean getMaxValue, List<MonitorPerfData> result) {
        String resType = object.getObjectType();
        String[] ids = object.getIds();
        List<String> indicators = Arrays.stream(object.getIndicators()).map(String::valueOf).collect(Collectors.toList());
        List<TableInfo> tableInfos = queryDao.findTableInfoByTimeRange(object.getObjectType(), range);
        PartitionType partitionType = queryDao.getPartitionTypeByTimeRange(range);
        //查询有数据到无数据之间的消失时间段
        TimeRange noDataTimeRange = getNoDataTimeRange(tableInfos, range);
        //查询消失时间段的数据表
        List<TableInfo> padedTables = getPadedTables(queryDao, partitionType, object.getObjectType(), noDataTimeRange);

        // With neither tables nor fill-in tables, the request object adds no rows at all, not even
        // empty ones.
        if (CollectionUtils.isEmpty(tableInfos) && CollectionUtils.isEmpty(padedTables)) {
            return;
        }
        // forEachOrdered keeps the rows in the order of the request's ids.
        Arrays.stream(ids).forEachOrdered(resId -> {
            Map<String, List<Point>> resultMap = null;
            Map<String, List<Point>> paddedresultMap = null;

            if (CollectionUtils.isNotEmpty(tableInfos)) {
                resultMap = queryDao.queryMultiDataByTimeRange(tableInfos, resType, resId, indicators, range);
            }
            if (CollectionUtils.isNotEmpty(padedTables)) {
                // Both queries use the full range; mergeData resolves overlap and time order.
                paddedresultMap = queryDao.queryMultiDataByTimeRange(padedTables, resType, resId, indicators, range);
            }
            resultMap = mergeData(resultMap, paddedresultMap);

            List<ResDefinition> definitions = queryDao.queryResourceDefByResType(resType).stream()
                    .filter(def -> def.getResId().equals(resId)).collect(Collectors.toList());

            // As in the TopN path, the first definition with the same id names the rows, and
            // "Unsolved Name" is used otherwise.
            String resourceName = 0 == definitions.size() ? "Unsolved Name" : Objects.requireNonNull(definitions.get(0)).getResName();
            solveTargetData(getMaxValue, result, resType, resId, resultMap, resourceName);
        });
    }

    /**
     * Turns a merged map into rows with the same rules as handleQueryResult: a non-integer key is
     * logged and skipped, and the values and timestamps stay aligned.
     */
    private void solveTargetData(boolean getMaxValue, List<MonitorPerfData> result, String resType, String resId, Map<String, List<Point>> resultMap, String resourceName) {
        for (Map.Entry<String, List<Point>> entry : resultMap.entrySet()) {
            MonitorPerfData data = new MonitorPerfData();
            data.setObjectType(resType);
            try {
                data.setIndicator(Integer.parseInt(entry.getKey()));
            } catch (NumberFormatException e) {
                logger.error(e.getMessage());
                continue;
            }
            data.setId(resId);
            data.setName(resourceName);
            List<Long> timestamps = new ArrayList<>();
            List<Double> indicatorValues = new ArrayList<>();
            // Points are filtered here, so the arrays may be shorter than the point list.
            fillPerfomanceData(getMaxValue, entry.getValue(), timestamps, indicatorValues);
            data.setIndicatorValues(indicatorValues.stream().mapToDouble(Double::valueOf).toArray());
            data.setTimestamp(timestamps.toArray(new Long[0]));
            result.add(data);
        }
    }

    /**
     * Applies fillData to each point in list order, so the output keeps the merged time order.
     */
    private void fillPerfomanceData(boolean getMaxValue, List<Point> values, List<Long> timestamps, List<Double> indicatorValues) {
        for (Point point : values) {
            fillData(getMaxValue, indicatorValues, timestamps, point);
        }
    }

    /**
     * 获取TopN所需的资源ID列表
     *
     * @param queryDao    查询接口，根据查询条件获取相应的数据
     * @param request     topN查询时的请求类，封装了TopN需要的参数，如查询数量、查询时间范围、排序指标、排序方向、查询的性能指标列表等
     * @param findTables  TableInfo列表，查询到的表列表
     * @return 性能查询topN所需要的资源ID列表
     * @throws TopSupportException TopN查询中的异常
     */
    private List<String> getTopBotResIdList(IQueryData queryDao, MonitorTopNPerformance request,
                                            List<TableInfo> findTables) throws TopSupportException {
        List<String> allRedIdSet;
        // 获取全部对象
        allRedIdSet = queryDao.queryResourceIdsByResType(request.getObjectType());
        return getTopBotResIdList(queryDao, request, findTables, allRedIdSet);
    }

    /**
     * 获取TopN所需的资源ID列表
     *
     * @param queryDao     查询接口，根据查询条件获取相应的数据
     * @param request      topN查询时的请求类，封装了TopN需要的参数，如查询数量、查询时间范围、排序指标、排序方向、查询的性能指标列表等
     * @param findTables   TableInfo列表，查询到的表列表
     * @param allRedIdSet  所有资源id的列表
     * @return 性能查询topN所需要的资源ID列表
     * @throws TopSupportException TopN查询中的异常
     */
    private List<String> getTopBotResIdList(IQueryData queryDao, MonitorTopNPerformance request,
                                                   List<TableInfo> findTables,
                                                   List<String> allRedIdSet)
            throws TopSupportException {
        // The component is used only when the dynamic path below does not apply.
        TopNQueryComponent component = AppContext.getBean(TopNQueryComponent.class);

        // The cache path is taken only for large dynamic-TopN types and never for export requests,
        // which always use the full ranking.
        if (matchDymanicTop(request.getObjectType(), request.isCustom()) && !request.isUseForExport()) {
            // 获取时间范围
            TimeRange range = new TimeRange(request.getBeginTime(), request.getEndTime());
            // The cache key depends on the data type chosen from the range and sort type, so
            // different ranges can hit different caches.
            String dataType = LunTopCaculatePeriod.getProperDataType(range, request.getSortType());
            // On this path the candidate list passed in is not used, so explicitly requested ids
            // do not limit the result.
            List<String> topNCache = LunTopCaculatePeriod.getTopNCache(request.getObjectType(),
                String.valueOf(request.getSortIndicator()), dataType, request.getLimit());
            // With no cache, the first `limit` definitions in DAO order are returned unranked.
            if (CollectionUtils.isEmpty(topNCache)) {
                // 缓存为空时从DB中获取资源定义
                List<ResDefinition> resDefinitions = queryDao.queryResourceDefByResType(request.getObjectType());
                // For the LUN type only definitions with numeric ids below 1280000 are kept, and
                // they are counted before the limit is applied.
                if (request.getObjectType().equals("" + PerfStatObjectType.ObjectTypeEnum.LUN.getValue())) {
                    // 只保留id小于1280000的LUN
                    return resDefinitions.stream()
                        .filter(resDefinition -> Long.parseLong(resDefinition.getResId()) < 1280000)
                        .map(ResDefinition::getResId).limit(request.getLimit()).collect(Collectors.toList());
                }
                // Other types take the first `limit` ids without a filter.
                return resDefinitions.stream().map(ResDefinition::getResId).limit(request.getLimit()).collect(
                    Collectors.toList());
            }
            return topNCache;
        }

        // All other cases are ranked by TopNQueryComponent over the given tables and candidates.
        return component.getTopBotResIdList(queryDao, request, findTables, allRedIdSet);
    }

    /**
     * 判断资源类型是否使用动态TopN（对象数量超过1000）
     */
    private boolean matchDymanicTop(String resType, boolean custom) throws TopSupportException {
        // Only types in DYNAMIC_TOP_MAP, or in DYNAMIC_NAS_TOP_MAP on a NAS device, are counted;
        // for any other type the answer is false without a device call.
        if (CollectionUtils.containsAny(MonitorToolUtils.DYNAMIC_TOP_MAP.keySet(), resType) ||
                (AppContext.isNasDevice() && CollectionUtils.containsAny(MonitorToolUtils.DYNAMIC_NAS_TOP_MAP.keySet(), resType))) {
            BaseConnection connection = ResourceGroupHandler.getConnection();
            // Counts the objects of the type through a device connection; resType must parse as an
            // int.
            int amount = connection.pmCount(Integer.parseInt(resType),new ArrayList<>());
            // A custom time range is refused only for large types. E.g. 1500 objects with custom
            // set throws, while 1500 without custom returns true.
            if (amount > 1000 && custom) {
                throw new TopSupportException("TOP_CUSTOM_TIME_NOT_SUPPORT");
            }
            // Exactly 1000 objects still counts as small.
            return amount > 1000;
        }
        return false;
    }


    /**
     * 异步执行任务
     *
     * @param userInfo 用户信息
     * @param reportTask 执行配置任务及结果信息的对象
     */
    @Async("SR-SchedulePool")
    public void executeTaskForRest(String userInfo, ReportTask reportTask) {
        // With @Async the caller returns at once when the call goes through the Spring proxy, and
        // the task runs on the named executor.
        CombinedTaskMainThread combinedTaskThread = AppContext.getBean(CombinedTaskMainThread.class);
        combinedTaskThread.executeTask4Rest(userInfo, reportTask);
    }

    /**
     * 下载 报表任务的执行结果
     *
     * @param fileName 文件名称
     * @param response 回复
     * @return 下载是否成功
     */
    public boolean getReportResultFile(String fileName, HttpServletResponse response) {
        // Report results are never deleted after download.
        return putFileToRespStream(response, fileName, false);
    }

    /**
     * 数据库修复
     * @return 修复结果
     */
    public boolean repairPMSDatabase() {
        // Restart happens only when the repair flag was created; otherwise false comes back and
        // nothing else changes.
        DatabaseRepairComponent component = AppContext.getBean(DatabaseRepairComponent.class);
        boolean success = component.createRepairFlag();
        if (success) {
            logger.warn("Manually start database repair, program will restart in five seconds");
            // The exit runs on its own thread after a 5-second sleep, so this method can return
            // true and the response can be sent first.
            new Thread(() -> {
                try {
                    Thread.sleep(5000);
                    RuntimeUtils.exitCommand();
                } catch (InterruptedException e) {
                    logger.error("error detected: {}", e.getMessage());
                }
            }).start();
        }
        // An interrupt during the sleep is logged and the exit does not happen, although true has
        // already been returned.
        return success;
    }

    /**
     * 查询指定资源类型的数据异常检测数据
     *
     * @param resType  资源类型
     * @param language 语言
     * @return 异常数据信息
     */
    public JSONArray getAbnormalDetectInfo(int resType, String language) {
        // Changes the array returned by the DAO in place and returns it.
        IQueryData queryDao = AppContext.getBean(IQueryData.class);
        JSONArray abnormalInfoArray = queryDao.getAbnormalDetectInfo(resType);

        // A missing result becomes an empty array, so callers never get null.
        if (abnormalInfoArray == null) {
            return new JSONArray();
        }

        // Each element is cast to JSONObject; a group without a "list" array is left as it is.
        abnormalInfoArray.forEach(abnormalInfo -> {
            JSONArray abnormalList = ((JSONObject) abnormalInfo).getJSONArray("list");
            if (abnormalList == null) {
                return;
            }
            abnormalList.forEach(abnormalObject -> {
                String resId = ((JSONObject) abnormalObject).getString("objId");
                // One definition lookup per abnormal object; when none is found, the id itself is
                // used as the name.
                ResDefinition resDefinition = queryDao.queryResourceDefByResId(String.valueOf(resType),resId);

                // 添加资源名称
                if (resDefinition != null) {
                    ((JSONObject) abnormalObject).put("objName",resDefinition.getResName());
                } else {
                    ((JSONObject) abnormalObject).put("objName",resId);
                }

                //转换描述
                JSONArray causeList = ((JSONObject) abnormalObject).getJSONArray("cause");
                // Cause descriptions are switched to the requested language only after the name
                // has been added.
                formatDescription(language, causeList);
            });
        });
        return abnormalInfoArray;
    }

    /**
     * Moves the description for the language into "description" and then removes both language
     * keys, so only one description stays.
     */
    private void formatDescription(String language, JSONArray causeList) {
        if (causeList == null) {
            return;
        }
        for (Object obj : causeList) {
            JSONObject jsonObject = (JSONObject) obj;
            // Only the exact string "zh" picks Chinese; any other value, including "ZH", picks
            // English.
            if (language.equals("zh")) {
                jsonObject.put("description", jsonObject.get("description_zh"));
            } else {
                jsonObject.put("description", jsonObject.get("description_en"));
            }
            // Both language keys are removed after the copy, so a cause without the chosen key
            // ends up with a null "description".
            jsonObject.remove("description_zh");
            jsonObject.remove("description_en");
        }
    }
}
