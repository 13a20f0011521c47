/*
 * Serves a dashboard's JSON data-source calls over HTTP, turning request bodies into metric
 * queries and replying with JSON text. Each endpoint parses the raw body with fastjson and fetches
 * its service or cache bean from AppContext on every call. For /query, private helpers pull the
 * time range, targets, resource type, metric and sort limits out of the body into a
 * QueryObjectByMetric, and the points that come back are reshaped into value-time pairs. Every
 * public endpoint catches any exception, logs its message and returns an empty string instead of
 * an error response.
 */
package com.huawei.sr.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.config.InnerInterfaceCondition;
import com.huawei.sr.module.communal.metricload.MetricInfoCache;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.MetricConfigInfo;
import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.QueryObjectByMetric;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.imp.data.RocksDBQueryDataImp;
import com.huawei.sr.module.database.service.QueryDataService;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring registers this controller only when InnerInterfaceCondition matches, so none of these
 * paths exist otherwise.
 */
@RestController
@Conditional(InnerInterfaceCondition.class)
public class GrafanaController {

    private static final Logger logger = LoggerFactory.getLogger(GrafanaController.class);

    /**
     * 返回""不影响和grafana的联调
     */
    @RequestMapping(value = "/")
    public String index() {
        return "";
    }

    /**
     * 返回10条模拟的注解数据,时间间隔15分钟
     */
    @RequestMapping(value = "/annotations")
    public String annotationsActions(@RequestBody String requesBody) {
        try {
            // Malformed JSON throws here and falls through to the catch, giving an empty reply.
            JSONObject requstJson = JSONObject.parseObject(requesBody);

            // The request's annotation object is echoed unchanged into every generated entry, or
            // null if the body has none.
            JSONObject annotation = (JSONObject) requstJson.get("annotation");

            JSONArray responseArray = new JSONArray();

            IntStream.range(0, 10).forEach(in -> {
                JSONObject responseObj = new JSONObject();
                // Each entry steps back 15 minutes per index and is floored to a 5-second boundary
                // by integer division, e.g. a result of 12,345,678 ms becomes 12,345,000. The
                // largest offset, 9 * 900,000 ms, fits in an int.
                responseObj.put("time", ((System.currentTimeMillis() - in * 15 * 60 * 1000) / 5000) * 5000);
                responseObj.put("title", "tilte" + in);
                responseObj.put("tags", "tags" + in);
                responseObj.put("text", "text" + in);
                responseObj.put("annotation", annotation);

                responseArray.add(responseObj);
            });
            return responseArray.toString();
        }
        catch (Exception e) {
            logger.error(e.getMessage());
            return "";
        }
    }

    /**
     * 获取时间 UTC格式 with "Z" TIMEZONE 按UTC时区解析 "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
     * 
     * @param timeInfo
     *            String
     */
    private long getTime(String timeInfo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        date = sdf.parse(timeInfo, new ParsePosition(0));
        // The quoted 'Z' is matched as a literal character, so the formatter is set to UTC and the
        // text is read as UTC. An unparseable string leaves date
        // null, so the dereference here throws.
        return date.getTime();
    }

    /**
     * Reads range.from and range.to; a missing range object throws a NullPointerException that
     * query catches and turns into an empty reply.
     */
    private TimeRange getTimeRange(JSONObject requstJson) {
        JSONObject timeInfo = requstJson.getJSONObject("range");
        String startTimeStr = timeInfo.getString("from");
        String endTimeStr = timeInfo.getString("to");
        long startTime = getTime(startTimeStr);
        long endTime = getTime(endTimeStr);

        return new TimeRange(startTime, endTime);
    }

    /**
     * Only the first target's restype is used; "207" is returned only when the targets array is
     * empty.
     */
    private String getResType(JSONObject requstJson) {
        JSONArray targetsArray = (JSONArray) requstJson.get("targets");

        return targetsArray.stream().map(obj -> (JSONObject) obj)
                .map(targetObj -> targetObj.getString("restype")).findFirst().orElse("207");

    }

    /**
     * A missing sortInfo or top field throws, either on the cast chain or on unboxing a null
     * Integer; the error is logged and 0 is returned.
     */
    private int getSortTopNum(JSONObject requstJson) {
        int topSortNum = 0;
        try {
            topSortNum = ((JSONObject) requstJson.get("sortInfo")).getInteger("top");
        }
        catch (Exception e) {
            logger.error("Parse topSortNum wrong." + requstJson.get("sortInfo") + e.getMessage());
        }
        return topSortNum;
    }

    /**
     * Same fallback as the top count: any failure reading sortInfo.bot is logged and yields 0.
     */
    private int getSortBotNum(JSONObject requstJson) {
        int botSortNum = 0;
        try {
            botSortNum = ((JSONObject) requstJson.get("sortInfo")).getInteger("bot");
        }
        catch (Exception e) {
            logger.error("Parse botSortNum wrong." + requstJson.get("sortInfo") + e.getMessage());
        }
        return botSortNum;
    }

    /**
     * Like getResType, only the first target's metric is taken, and "18" is the fallback for an
     * empty targets array.
     */
    private String getMetric(JSONObject requstJson) {
        JSONArray targetsArray = (JSONArray) requstJson.get("targets");

        return targetsArray.stream().map(obj -> (JSONObject) obj)
                .map(targetObj -> targetObj.getString("metric")).findFirst().orElse("18");

    }

    /**
     * Collects every target name in request order; a target entry without a target field adds null
     * to the list.
     */
    private List<String> getTargets(JSONObject requstJson) {
        JSONArray targetsArray = (JSONArray) requstJson.get("targets");

        List<String> resIdList = new ArrayList<String>();

        targetsArray.stream().map(obj -> {
            JSONObject targetObj = (JSONObject) obj;
            return targetObj.getString("target");
        }).forEachOrdered(resIdList::add);

        return resIdList;
    }

    /**
     * 查询grafana方法,入参为时间范围,restype,指标名,资源名称列表
     */
    @RequestMapping(value = "/query")
    public String query(@RequestBody String body) {
        try {
            JSONObject requstJson = JSONObject.parseObject(body);
            // Parsing the range first means a bad or missing time aborts the request before any
            // service lookup.
            TimeRange tr = getTimeRange(requstJson);

            List<String> resIdList = getTargets(requstJson);

            QueryObjectByMetric queryObjectByMetric = new QueryObjectByMetric();

            queryObjectByMetric.setResType(getResType(requstJson));
            queryObjectByMetric.setResId(resIdList);
            queryObjectByMetric.setMetric(getMetric(requstJson));
            queryObjectByMetric.setTimeRange(tr);
            // The top and bottom counts are 0 whenever sortInfo is absent or unreadable.
            queryObjectByMetric.setSortTopNum(getSortTopNum(requstJson));
            queryObjectByMetric.setSortBotNum(getSortBotNum(requstJson));

            QueryDataService queryService = AppContext.getBean(QueryDataService.class);
            // The service returns points grouped by target name, and each map entry becomes one
            // series in the reply.
            Map<String, List<Point>> metricMap = queryService.queryDataByTimeRange(queryObjectByMetric);

            JSONArray responseArray = new JSONArray();

            metricMap.forEach((target, points) -> {
                JSONArray dataArray = null;
                JSONArray resDataArray = new JSONArray();
                // Each point becomes a two-element array with the value before the time, which is
                // the order the datapoints field uses; points keep the order the service gave
                // them.
                for (Point point : points) {
                    dataArray = new JSONArray();
                    dataArray.add(point.getValue());
                    dataArray.add(point.getTime());
                    resDataArray.add(dataArray);
                }
                JSONObject resObj = new JSONObject();
                resObj.put("target", target);
                resObj.put("datapoints", resDataArray);
                responseArray.add(resObj);
            });
            return responseArray.toString();
        }
        catch (Exception e) {
            logger.error(e.getMessage());
            return "";
        }
    }

    /**
     * 查询资源id列表,resType , grafana query "*"
     */
    @RequestMapping(value = "/search")
    public String search(@RequestBody String requestBody) {
        try {
            JSONObject requstJson = JSONObject.parseObject(requestBody);
            // The resource type comes from the body's top-level restype field, not from the
            // targets list used by /query.
            String restype = requstJson.getString("restype");

            RocksDBQueryDataImp queryDataInstance = AppContext.getBean(RocksDBQueryDataImp.class);
            // Resource ids are read straight from the RocksDB-backed implementation rather than
            // through QueryDataService.
            List<String> resSet = queryDataInstance.queryResourceIdsByResType(restype);

            JSONArray responseArray = new JSONArray();
            // Ids are copied one by one into a JSON array of strings, keeping the list's order.
            resSet.forEach(responseArray::add);
            return responseArray.toString();
        }
        catch (Exception e) {
            logger.error(e.getMessage());
            return "";
        }
    }

    /**
     * 查询所有支持的restype
     */
    @RequestMapping(value = "/queryResType")
    public String queryResType(@RequestBody String requesBody) {
        try {
            // The request body is accepted but not read; the answer depends only on the metric
            // cache.
            JSONArray responseArray = getSupportResType();

            return responseArray.toString();
        }
        catch (Exception e) {
            logger.error(e.getMessage());
            return "";
        }
    }

    /**
     * 查询restype支持的指标列表
     */
    @RequestMapping(value = "/queryMetric")
    public String queryMetric(@RequestBody String requestBody) {
        try {
            JSONObject requstJson = JSONObject.parseObject(requestBody);
            // A body without restype yields null here, which getSupportMetrics treats like an
            // unknown type.
            String restype = requstJson.getString("restype");

            JSONArray responseArray = getSupportMetrics(restype);

            return responseArray.toString();
        }
        catch (Exception e) {
            logger.error(e.getMessage());
            return "";
        }
    }

    /**
     * Looks the type up in the cache's collect-metrics map; an unknown or null type returns an
     * empty array rather than failing.
     */
    private JSONArray getSupportMetrics(String objType) {
        JSONArray responseArray = new JSONArray();

        MetricInfoCache metricCache = AppContext.getBean(MetricInfoCache.class);
        MetricConfigInfo metricInfos = metricCache.getCollectMetrics().get(objType);
        if (null == metricInfos) {
            return responseArray;
        }
        List<Metric> metrics = metricInfos.getMetricList();
        // Metric objects are added as they are and only serialized by fastjson when the caller
        // calls toString.
        metrics.forEach(responseArray::add);
        return responseArray;

    }

    /**
     * Lists every key of the collect-metrics map, so the supported types are exactly the types
     * that have a MetricConfigInfo entry.
     */
    private JSONArray getSupportResType() {
        JSONArray responseArray = new JSONArray();

        MetricInfoCache metricCache = AppContext.getBean(MetricInfoCache.class);
        Map<String, MetricConfigInfo> metrics = metricCache.getCollectMetrics();
        metrics.forEach((key, value) -> {
            responseArray.add(key);
        });
        return responseArray;

    }

    // 按时间排序使用
    class MyComprator implements Comparator {

        /**
         * Orders two Point objects by their time field, earlier first, and casts both arguments to
         * Point.
         */
        @Override
        public int compare(Object arg0, Object arg1) {
            Point t1 = (Point) arg0;
            Point t2 = (Point) arg1;

            return t1.getTime() > t2.getTime() ? 1 : -1;
        }

    }

}
