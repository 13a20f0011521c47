/*
 * Routes data queries to one of the injected IStrategyQuery implementations, chosen per table by
 * strategySelect from the table's type and partition type. The constructor copies the injected
 * strategies into a concurrent map. Every query method looks its strategy up in that map by the
 * class-name string that strategySelect returns. The multi-table variant runs the chosen strategy
 * once per table and merges the per-metric point lists into one map.
 */
package com.huawei.sr.module.database.io.imp.data;

import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IStrategyQuery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * RocksDB query data
 */
@Module("DB")
public class RocksDBQueryDataImp extends BaseQuery implements IQueryData {
    /**
     * Keys must equal the strings strategySelect returns; a missing key makes get return null and
     * the following call throw NullPointerException.
     */
    private final Map<String, IStrategyQuery> strategyMap = new ConcurrentHashMap<>();

    /**
     * 构造函数
     *
     * @param strategyMap 存储策略
     */
    @Autowired
    public RocksDBQueryDataImp(Map<String, IStrategyQuery> strategyMap) {
        // Copies the injected entries into this class's own ConcurrentHashMap instead of keeping
        // the injected map.
        this.strategyMap.clear();
        strategyMap.forEach(this.strategyMap::put);
    }

    @Override
    public Map<String, List<Point>> queryMultiDataByTimeRange(
            TableInfo info, String restype, String resId, List<String> metricList, TimeRange timeRange) {
        return this.strategyMap.get(strategySelect(info))
                .queryMultiDataByTimeRange(info, restype, resId, metricList, timeRange);
    }

    @Override
    public Map<String, List<Point>> queryMultiDataByTimeRange(
            List<TableInfo> tableInfos, String restype, String resId, List<String> metricList, TimeRange timeRange) {
        Map<String, List<Point>> datas = new HashMap<>();
        if (CollectionUtils.isEmpty(tableInfos)) {
            return datas;
        }
        for (TableInfo tableInfo : tableInfos) {
            // Each table can use a different strategy, for example an archive-partitioned table
            // next to a simple one, so selection is repeated per table.
            Map<String, List<Point>> tableData = this.strategyMap.get(strategySelect(tableInfo))
                    .queryMultiDataByTimeRange(tableInfo, restype, resId, metricList, timeRange);
            for (Map.Entry<String, List<Point>> entry : tableData.entrySet()) {
                // A metric found in several tables gets all its points in one list, re-sorted by
                // time after each append. The first table's list is stored as is, so later appends
                // go into that same list object.
                if (datas.containsKey(entry.getKey())) {
                    datas.get(entry.getKey()).addAll(entry.getValue());
                    datas.get(entry.getKey()).sort(Comparator.comparing(Point::getTime));
                    continue;
                }
                datas.put(entry.getKey(), entry.getValue());
            }
        }
        // When no table returned anything, each requested metric maps to an empty list, so
        // metricList must be non-null in that case.
        if (MapUtils.isEmpty(datas)) {
            metricList.forEach(metric -> {
                datas.put(metric, new ArrayList<>());
            });
        }
        return datas;
    }

    @Override
    public Map<String, Point> queryLatestData(TableInfo info, String resType, String resId, List<String> metricList) {
        return this.strategyMap.get(strategySelect(info)).queryLatestData(info, resType, resId, metricList);
    }

    @Override
    public List<Point> queryByTimeRange(TableInfo info, String resType, String resId, String metricId,
                                        TimeRange timeRange) {
        return this.strategyMap.get(strategySelect(info)).queryByTimeRange(info, resType, resId, metricId, timeRange);
    }

    /**
     * Performance tables partitioned by day, week, month, quarter or year go to the archive
     * strategy; other performance partitions and every non-performance table go to the simple
     * strategy. For example, a performance table with WEEK_TABLE partition selects
     * ArchiveQueryStrategy, and a capacity table selects SimpleQueryStrategy whatever its
     * partition.
     */
    private String strategySelect(TableInfo info) {
        if (info.getTableType() == TableType.PERFORMANCE.getValue()) {
            // PartitionType.valueOf here takes the table's partition type value; a null result
            // throws NullPointerException instead of reaching the switch.
            return switch (Objects.requireNonNull(PartitionType.valueOf(info.getPartitionType()))) {
                case DAY_TABLE, WEEK_TABLE, MONTH_TABLE, QUARTER_TABLE, YEAR_TABLE ->
                        "com.huawei.sr.module.database.io.imp.data.strategy.ArchiveQueryStrategy";
                default -> "com.huawei.sr.module.database.io.imp.data.strategy.SimpleQueryStrategy";
            };
        }
        return "com.huawei.sr.module.database.io.imp.data.strategy.SimpleQueryStrategy";
    }
}
