/*
 * Ranks resources by the average of their metric points over a time range and returns the top or
 * bottom N resource ids. getTopBotResIdList builds the range from the request.
 * getTopBotResourceData queries every table for each resource and averages the merged points.
 * getSortedResIdList sorts descending for "top" and ascending otherwise, then cuts the list to the
 * limit. Resources with no usable points are dropped, as are type "11" ids above 1280000. The
 * component keeps no state besides its logger.
 */
package com.huawei.sr.module.communal.query.component;

import com.huawei.sr.controller.bean.request.dashboard.MonitorTopNPerformance;
import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.SortedResource;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IQueryData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * topN排序组件
 *
 */
@Component
public class TopNQueryComponent {

    /**
     * top
     */
    public static final String TOP_TYPE = "top";

    private static final Logger logger = LoggerFactory.getLogger(TopNQueryComponent.class);

    /**
     * 获取top的id list
     *
     * @param queryDao 查询数据接口
     * @param request 查询的请求参数类
     * @param findTables 需求查询的表
     * @param allRedIdSet 所有的资源id集合
     * @return List<String> 排序后的资源id集合
     */
    public List<String> getTopBotResIdList(IQueryData queryDao, MonitorTopNPerformance request,
            List<TableInfo> findTables, List<String> allRedIdSet) {
        TimeRange range = new TimeRange(request.getBeginTime(), request.getEndTime());
        String obejctType = request.getObjectType();
        // Turned into text because the query interface takes the indicator as a String.
        String indicator = String.valueOf(request.getSortIndicator());
        List<SortedResource> resources = getTopBotResourceData(queryDao, findTables, range, obejctType, indicator,
                allRedIdSet);

        // 获取排序后的resourceId
        return getSortedResIdList(resources, request.getLimit(), request.getSortType());
    }

    /**
     * 获取排序的资源集合
     *
     * @param queryDao 查询数据接口
     * @param findTables 需求查询的表
     * @param range 查询的时间范围
     * @param objectType 查询指标类型
     * @param indicator 查询指标
     * @param allRedIdSet 所有的资源id集合
     * @return List<SortedResource> 排序的资源集合
     */
    public List<SortedResource> getTopBotResourceData(IQueryData queryDao, List<TableInfo> findTables, TimeRange range,
            String objectType, String indicator, List<String> allRedIdSet) {
        // 资源id集合
        List<String> redsIdAllList = new ArrayList<>(allRedIdSet);
        // 需要进行top排序的源集合
        List<SortedResource> resourceList = new ArrayList<>();
        // 查询时间
        long startTime = System.currentTimeMillis();
        // The loop runs over a copy, so the caller's collection is only read. Each id is queried
        // in every table and the points are merged before averaging, so a resource spread across
        // tables gets one combined average.
        for (String resId : redsIdAllList) {
            // Null ids are skipped before isException, which parses the id as a long for type
            // "11"; a non-numeric id of that type throws NumberFormatException out of this method.
            if (null != resId && !isException(objectType, resId)) {
                List<Point> dataList = new ArrayList<>();
                findTables.forEach(tableInfo -> {
                    List<Point> tempList = queryDao.queryByTimeRange(tableInfo, objectType, resId, indicator, range);
                    dataList.addAll(tempList);
                });

                // 获取平均数，当平均数是-1时，排除资源
                double avgValue = getAvgValue(dataList);
                // -1 marks a resource with no points or no parsable value, and such a resource is
                // left out of the ranking.
                if (avgValue != -1) {
                    // The point count is stored next to the average; the third argument is always
                    // empty here.
                    resourceList.add(new SortedResource(avgValue, resId, "", dataList.size()));
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("[TopN] Top query cache, time cost : {} ms", System.currentTimeMillis() - startTime);
        }
        return resourceList;
    }

    /**
     * 获取平均值
     *
     * @param tempList 汇总数据集合
     * @return double 平均值
     */
    private double getAvgValue(List<Point> tempList) {
        // A null or empty list gives the -1 marker without looping.
        if (CollectionUtils.isEmpty(tempList)) {
            return -1.0;
        }

        double sum = 0.0;
        int count = 0;
        for (Point point : tempList) {
            try {
                // A null value counts as -1 and stays in the divisor; an unparsable one is left out
                // of both. Example: "2", null, "x" gives (2 - 1) / 2 = 0.5.
                sum += Double.parseDouble(Optional.ofNullable(point.getValue()).orElse("-1"));
                count++;
            } catch (NumberFormatException e) {
                logger.error(e.getMessage());
            }
        }
        // count is 0 only when every value failed to parse. Otherwise, for example, "3" and "5"
        // give 8 / 2 = 4.0.
        return count == 0 ? -1.0 : sum / count;
    }

    /**
     * 对集合排序，取前n返回resourceId
     *
     * @param sortedResList 需要排序的集合
     * @param sortNum 需要返回的个数
     * @param sortType 排序类型
     * @return List<String> 返回的resourceId
     */
    public List<String> getSortedResIdList(List<SortedResource> sortedResList, int sortNum,
            @Nullable String sortType) {
        // dorado的排序方式top降序，bot升序
        if (StringUtils.equalsAnyIgnoreCase(TOP_TYPE, sortType)) {
            // "top" is matched ignoring case, and any other value, including null, takes the
            // ascending branch. Example: averages 3, 7 and 5 with limit 2 give the ids of 7 and 5
            // for top, and of 3 and 5 otherwise. A negative limit makes Stream.limit throw
            // IllegalArgumentException.
            return sortedResList.stream()
                    .sorted(Comparator.comparingDouble(SortedResource::getAvgValue).reversed())
                    .map(SortedResource::getResId)
                    .limit(sortNum)
                    .collect(Collectors.toList());
        } else {
            // The sort is stable on this ordered stream, so ties keep the order in which the
            // resources were collected.
            return sortedResList.stream()
                    .sorted(Comparator.comparingDouble(SortedResource::getAvgValue))
                    .map(SortedResource::getResId)
                    .limit(sortNum)
                    .collect(Collectors.toList());
        }
    }

    /**
     * 是否异常的资源数据
     * 11类型resId超过128万都是异常数据，应去掉
     *
     * @param resType 资源类型
     * @param resId 资源id
     * @return boolean 是否为异常数据
     */
    private boolean isException(String resType, String resId) {
        // Only type "11" is checked. For example, id "1280001" counts as exceptional, while
        // "1280000" is kept.
        if (StringUtils.equals(resType, "11")) {
            return Long.parseLong(resId) > 1280000;
        }
        return false;
    }
}
