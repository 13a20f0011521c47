/*
 * Reads plain metric rows from RocksDB column families whose keys split on underscores into
 * resource type, resource id and millisecond timestamp, turning rows into single-value Points
 * through RocksDBDaoUtil. Every query first finds the table's column family by name and returns an
 * empty result when there is none. Range queries narrow the requested range to the table's own
 * start and end times, then scan forward from the resource's first key in that range until the
 * resource changes or a timestamp passes the end. The multi-metric scan groups points per metric
 * in getMultiValue.
 */
package com.huawei.sr.module.database.io.imp.data.strategy;

import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.database.Database;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.MetricBuilder;
import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.module.database.utils.SystemMetricValueUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;

/**
 * 查询策略实现类
 *
 */
@Module("DB")
public class SimpleQueryStrategy extends StrategyQuery {
    /**
     * Gives access to the RocksDB instance and the table-name-to-column-family map that all three
     * queries use.
     */
    @Autowired
    private Database db;

    /**
     * Value string that getMultiValue treats as missing data for system resources.
     */
    public static final String INVALID_DATA = "-1";

    private static final Logger logger = LoggerFactory.getLogger(SimpleQueryStrategy.class);

    /**
     * Returns one single-value point per non-blank metric id from the newest row of the resource
     * at or before now. The map is empty when there is no column family, no key at or before the
     * seek key, or when the key found belongs to another resource.
     */
    @Override
    public Map<String, Point> queryLatestData(TableInfo tableInfo, String resType, String resId, List<String> metricList) {
        Map<String, Point> result = new HashMap<>();
        ColumnFamilyHandle handle = db.getFamilyHandleMap().get(tableInfo.getName());
        ReadOptions readOptions = new ReadOptions();
        // Turning prefix-same-as-start off means the iterator may land on another resource's row;
        // the startsWith check below rejects that case.
        readOptions.setPrefixSameAsStart(false);
        if (ObjectUtils.isEmpty(handle)) {
            // This return comes before the try/finally, so the native ReadOptions must be released
            // here.
            readOptions.close();
            return result;
        }
        try (RocksIterator iterator = db.getRocksdb().newIterator(handle, readOptions)) {
            List<Metric> metrics = baseQuery.getSupportMetrics(tableInfo);
            // For type 3, id 12 and a current time of 5000, the seek key is "3_12_5000", and
            // seekForPrev picks the greatest key not above it, such as "3_12_4000".
            String seekKey = resType + "_" + resId
                    + "_" + System.currentTimeMillis();
            iterator.seekForPrev(seekKey.getBytes(StandardCharsets.UTF_8));
            if (!iterator.isValid()) {
                return result;
            }
            byte[] values = iterator.value();
            byte[] key = iterator.key();
            String keyString = new String(key, StandardCharsets.UTF_8);
            long time = RocksDBDaoUtil.getTime(keyString.split("_"));
            // A key from a different type or id means the resource has no row at or before now, so
            // the map stays empty.
            if (!keyString.startsWith(resType + "_" + resId + "_")) {
                return result;
            }
            // A metric id given twice overwrites its own entry with the same point.
            metricList.stream().filter(StringUtils::isNotBlank).forEachOrdered(metricId -> {
                String value = RocksDBDaoUtil.getValue(metrics, metricId, values);
                result.put(metricId, new Point(time, value));
            });

        } finally {
            readOptions.close();
        }
        return result;
    }

    /**
     * Returns one point per row for one metric, with time inside the requested range clipped to
     * the table's span. Rows with a non-numeric timestamp part are skipped and scanning goes on.
     */
    @Override
    public List<Point> queryByTimeRange(TableInfo tableInfo, String resType, String resId, String metricId, TimeRange timeRange) {
        ColumnFamilyHandle cf = db.getFamilyHandleMap().get(tableInfo.getName());
        List<Point> result = new ArrayList<>();
        // The range is the overlap of the request and the table's span. A request of 100 to 500 on
        // a table covering 200 to 400 scans 200 to 400, inclusive at both ends.
        long startTime = Math.max(timeRange.getStartTime(), tableInfo.getStartTime());
        long endTime = Math.min(timeRange.getEndTime(), tableInfo.getEndtime());
        if (ObjectUtils.isEmpty(cf)) {
            return result;
        }
        try (RocksIterator iterator = db.getRocksdb().newIterator(cf)) {
            String seekKey = RocksDBDaoUtil.formatDBKey(resType, resId, startTime);
            // seek goes to the first key at or after the clipped start.
            iterator.seek(seekKey.getBytes(StandardCharsets.UTF_8));
            while (iterator.isValid()) {
                byte[] values = iterator.value();
                byte[] key = iterator.key();
                String keyString = new String(key, StandardCharsets.UTF_8);
                String[] idAndTime = keyString.split("_");
                // The scan stops at a key with fewer than two parts, or whose type and id do not
                // prefix the seek key. For example, "3_13_..." ends a scan begun at "3_12_...".
                if (idAndTime.length < 2
                        || !StringUtils.startsWith(seekKey,
                        idAndTime[0] + "_"
                                + idAndTime[1] + "_")) {
                    break;
                }
                long time = RocksDBDaoUtil.getTime(idAndTime);
                if (-1L != time) {
                    // The first row past the clipped end ends the scan. A row exactly at endTime
                    // is kept.
                    if (time > endTime) {
                        break;
                    }
                    List<Metric> metrics = baseQuery.getSupportMetrics(tableInfo);
                    String value = RocksDBDaoUtil.getValue(metrics, metricId, values);
                    result.add(new Point(time, value));
                }
                iterator.next();
            }
        } catch (Error e) {
            logger.error(e.getMessage());
        }
        return result;
    }

    /**
     * Scans the same clipped range as queryByTimeRange and collects points for every metric in
     * metricList into per-metric lists in scan order.
     */
    @Override
    public Map<String, List<Point>> queryMultiDataByTimeRange(TableInfo tableInfo, String resType, String resId,
                                                              List<String> metricList, TimeRange timeRange) {
        Map<String, List<Point>> result = new HashMap<>();
        ColumnFamilyHandle handle = db.getFamilyHandleMap().get(tableInfo.getName());
        ReadOptions readOptions = new ReadOptions();
        readOptions.setPrefixSameAsStart(false);
        long startTime = Math.max(timeRange.getStartTime(), tableInfo.getStartTime());
        long endTime = Math.min(timeRange.getEndTime(), tableInfo.getEndtime());
        if (ObjectUtils.isEmpty(handle)) {
            readOptions.close();
            return result;
        }
        try (RocksIterator iterator = db.getRocksdb().newIterator(handle, readOptions)) {
            List<Metric> metrics = baseQuery.getSupportMetrics(tableInfo);
            String seekKey = RocksDBDaoUtil.formatDBKey(resType, String.valueOf(resId), startTime);
            iterator.seek(seekKey.getBytes(StandardCharsets.UTF_8));
            while (iterator.isValid()) {
                byte[] values = iterator.value();
                byte[] key = iterator.key();
                String keyString = new String(key, StandardCharsets.UTF_8);
                String[] idAndTime = keyString.split("_");
                if (idAndTime.length < 2
                        || !StringUtils.startsWith(seekKey,
                        idAndTime[0] + "_" + idAndTime[1] + "_")) {
                    break;
                }
                long time = RocksDBDaoUtil.getTime(idAndTime);
                if (-1L != time) {
                    if (time > endTime) {
                        break;
                    }
                    // Carries the row's raw bytes, time and metric lists into getMultiValue, which
                    // adds one point per metric for this row.
                    MetricBuilder metricBuilder = new MetricBuilder(resType, metrics, metricList, values, time);
                    getMultiValue(metricBuilder, result);
                }
                iterator.next();
            }
        } finally {
            readOptions.close();
        }
        return result;
    }

    /**
     * Adds this row's point to each metric's list, creating the list on first use. Null ids are
     * skipped, but blank ones are not.
     */
    private void getMultiValue(MetricBuilder metricBuilder, Map<String, List<Point>> result) {
        for (String metricId : metricBuilder.getMetricList()) {
            if (null == metricId) {
                continue;
            }
            String value = RocksDBDaoUtil.getValue(metricBuilder.getMetrics(), metricId, metricBuilder.getValues());
            // The check is an exact string match, so only the value "-1" on a SYSTEM-type resource
            // is replaced through SystemMetricValueUtils. "-1" on any other type is kept as is.
            if (INVALID_DATA.equals(value) && String.valueOf(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue())
                    .equals(metricBuilder.getResType())) {
                value = SystemMetricValueUtils.getPointValue(metricBuilder.getMetrics(),
                        metricBuilder.getValues(), metricId, value);
            }
            // A metric's first point creates its list, and later rows append to it in scan order.
            if (result.containsKey(metricId)) {
                result.get(metricId).add(new Point(metricBuilder.getTime(), value));
            } else {
                List<Point> temp = new ArrayList<>();
                temp.add(new Point(metricBuilder.getTime(), value));
                result.put(metricId, temp);
            }
        }
    }
}
