/*
 * Answers single-metric time-range queries for a set of resources, returning each resource's
 * points from every table that covers the range. When a top or bottom count is set, the requested
 * ids are replaced by a ranking. For that ranking, every resource of the type is queried, averaged
 * and sorted ascending, and the highest or lowest entries with at least one point are kept. Points
 * from several tables are concatenated in table order, not merged or re-sorted.
 */
package com.huawei.sr.module.database.service;

import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.QueryObjectByMetric;
import com.huawei.sr.module.database.bean.SortedResource;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IQueryData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 数据查询模块
 */
@Module("DB")
public class QueryDataService {
    private static final Logger logger = LoggerFactory.getLogger(QueryDataService.class);
    @Autowired
    private IQueryData queryDao;

    /**
     * Concatenates one resource's points across the tables, querying each table with its own
     * resource type; a null table list gives an empty result.
     */
    private List<Point> queryDataByTimeRange(String resId, String metricId, List<TableInfo> findTables,
                                             TimeRange timeRange) {
        List<Point> result = new ArrayList<>();
        if (findTables == null) {
            return result;
        }

        for (TableInfo table : findTables) {
            List<Point> tmpResult =
                    queryDao.queryByTimeRange(table, table.getRestype(), resId, metricId, timeRange);
            result.addAll(tmpResult);
        }
        return result;
    }

    /**
     * 单指标查询
     *
     * @param queryObjectByMetric 查询实体 参考 {@link QueryObjectByMetric}
     * @return {@code Map<String, List<Point>>} key为实体ID,value为时序点
     */
    public Map<String, List<Point>> queryDataByTimeRange(QueryObjectByMetric queryObjectByMetric) {
        Map<String, List<Point>> result = new HashMap<>();

        TimeRange timeRange = queryObjectByMetric.getTimeRange();
        // Tables are resolved once and then reused both for ranking and for every resource queried
        // below.
        List<TableInfo> findTables =
                queryDao.findTableInfoByTimeRange(queryObjectByMetric.getResType() + "", timeRange);

        List<String> resIdList = queryObjectByMetric.getResId();

        // Either count above zero discards the caller's id list in favor of the ranked ids.
        if (queryObjectByMetric.getSortTopNum() > 0 || queryObjectByMetric.getSortBotNum() > 0) {
            resIdList = getTopBotResIdList(queryObjectByMetric, findTables);
        }

        if (CollectionUtils.isEmpty(resIdList)) {
            return result;
        }

        // Null ids are skipped; a duplicate id is queried again and overwrites its own map entry.
        for (String resId : resIdList) {
            if (null == resId) {
                continue;
            }
            List<Point> tempList =
                    queryDataByTimeRange(resId, queryObjectByMetric.getMetric(), findTables, timeRange);
            result.put(resId, tempList);
        }

        return result;
    }

    private List<String> getTopBotResIdList(QueryObjectByMetric queryObjectByMetric, List<TableInfo> findTables) {
        // Ranking needs every resource of the type, which costs one range query per resource per
        // table.
        List<String> allRedIdSet = queryDao.queryResourceIdsByResType(queryObjectByMetric.getResType());
        List<String> redsIdAllList = new ArrayList<>(allRedIdSet);

        List<SortedResource> sortedResList = new ArrayList<>();

        for (String resId : redsIdAllList) {
            if (null == resId) {
                continue;
            }
            List<Point> tempList =
                    queryDataByTimeRange(resId, queryObjectByMetric.getMetric(), findTables,
                            queryObjectByMetric.getTimeRange());
            // A resource with no points averages 0.0 and stays in the list, but the pickers below
            // pass over it.
            sortedResList.add(new SortedResource(getAvgValue(tempList), resId, "", tempList.size()));
            logger.error("[getTopBotResIdList] id:" + resId + ". average value:" + getAvgValue((tempList)));
        }

        sort(sortedResList);

        return getTopBotResFromSortedResList(queryObjectByMetric, sortedResList);
    }

    private List<String> getTopBotResFromSortedResList(QueryObjectByMetric queryObjectByMetric,
                                                       List<SortedResource> sortedResList) {
        List<String> topBotResIdsList = new ArrayList<>();

        int num = 0;

        int sortTopNum = queryObjectByMetric.getSortTopNum();
        int sortBotNum = queryObjectByMetric.getSortBotNum();

        // Bottom is used only when no top count is set, so if both are set, top wins. For example,
        // with averages 1.0, 3.0 and 5.0, where the 1.0 entry has no points, a bottom count of 2
        // yields the 3.0 and 5.0 resources.
        if (sortTopNum == 0) { // bot
            for (SortedResource sr : sortedResList) {
                if (sr.getPointNum() != 0) {
                    topBotResIdsList.add(sr.getResId());
                    if (++num >= sortBotNum) {
                        return topBotResIdsList;
                    }
                }
            }
            return topBotResIdsList;
        }

        // top
        for (int i = sortedResList.size() - 1; i >= 0; i--) {
            SortedResource sr = sortedResList.get(i);
            if (sortedResList.get(i).getPointNum() != 0) {
                topBotResIdsList.add(sr.getResId());
                if (++num >= sortTopNum) {
                    break;
                }
            }
        }

        return topBotResIdsList;
    }

    private void sort(List<SortedResource> sortedResList) {
        // Ascending by average; resources with equal averages keep their query order because
        // List.sort is stable.
        sortedResList.sort(Comparator.comparingDouble(SortedResource::getAvgValue));
    }

    private Double getAvgValue(List<Point> tempList) {
        double sum = 0;
        if (CollectionUtils.isEmpty(tempList)) {
            return 0.0;
        }
        for (Point point : tempList) {
            // Each point value is a numeric string, and a non-numeric one throws
            // NumberFormatException; for example, values 2, 4 and 9 average to 5.0.
            sum += Double.parseDouble(point.getValue());
        }
        return sum / tempList.size();
    }
}
