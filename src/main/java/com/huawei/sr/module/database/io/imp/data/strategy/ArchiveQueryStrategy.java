/*
 * Reads archived metric rows from RocksDB column families. Each row key splits on underscores into
 * resource type, resource id and a millisecond timestamp, and each row value is a JSON array of
 * ArchiveResult entries. Each query looks up the table's column family by name, positions an
 * iterator with seek or seekForPrev, and builds Points that carry both an AVG and a MAX value
 * taken through RocksDBDaoUtil. Range scans walk forward until the resource changes or a timestamp
 * passes the range end. The multi-metric scan hands each row to getMultiValue, which grows one
 * list of Points per metric.
 */
package com.huawei.sr.module.database.io.imp.data.strategy;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.database.Database;
import com.huawei.sr.module.database.bean.ArchiveResult;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.MetricBuilder;
import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.module.database.utils.SystemMetricValueUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.report.sdk.model.collect.converge.DataType;

import java.math.BigDecimal;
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

@Module("DB")
public class ArchiveQueryStrategy extends StrategyQuery {
    /**
     * Supplies the RocksDB instance and the map from table name to column family handle that all
     * three queries read from.
     */
    @Autowired
    private Database db;

    private static final Logger logger = LoggerFactory.getLogger(ArchiveQueryStrategy.class);

    /**
     * Builds one AVG/MAX point per non-blank metric id from the single newest row of the resource
     * at or before the current time. The map is empty when the table has no column family or no
     * such row exists, and a metric id given twice overwrites its own entry.
     */
    @Override
    public Map<String, Point> queryLatestData(TableInfo tableInfo, String resType, String resId, List<String> metricList) {
        Map<String, Point> result = new HashMap<>();
        ColumnFamilyHandle handle = db.getFamilyHandleMap().get(tableInfo.getName());
        ReadOptions readOptions = new ReadOptions();
        // With prefix-same-as-start off, iteration is not limited by the prefix extractor, so the
        // explicit key-prefix check below is what keeps rows of other resources out.
        readOptions.setPrefixSameAsStart(false);
        if (ObjectUtils.isEmpty(handle)) {
            // ReadOptions holds a native handle, and this early return sits outside the
            // try/finally, so it must be closed here.
            readOptions.close();
            return result;
        }
        try (RocksIterator iterator = db.getRocksdb().newIterator(handle, readOptions)) {
            List<Metric> metrics = baseQuery.getSupportMetrics(tableInfo);
            // seekForPrev lands on the greatest key not above this one in byte order. For example,
            // with type 3, id 12 and a current time of 5000, the seek key is "3_12_5000", and a
            // stored row "3_12_4000" would be chosen.
            String seekKey = resType + "_" + resId + "_"
                    + System.currentTimeMillis();
            iterator.seekForPrev(seekKey.getBytes(StandardCharsets.UTF_8));
            // No key at or before the seek key exists in the whole column family.
            if (!iterator.isValid()) {
                return result;
            }
            byte[] values = iterator.value();
            byte[] key = iterator.key();
            String keyString = new String(key, StandardCharsets.UTF_8);
            long time = getTime(keyString.split("_"));
            // The row is used only if its key starts with resType_resId_. Otherwise the map is
            // returned empty.
            if (!keyString.startsWith(resType + "_" + resId + "_")) {
                return result;
            }
            metricList.stream().filter(StringUtils::isNotBlank).forEachOrdered(metricId -> {
                // The row value is a JSON array, and both the AVG and the MAX value below are read
                // from this same parsed list.
                List<ArchiveResult> datas = JSON.parseArray(new String(values, StandardCharsets.UTF_8),
                        ArchiveResult.class);
                BigDecimal value =
                        RocksDBDaoUtil.getValue(metrics, metricId, datas, DataType.AVG);
                BigDecimal maxValue =
                        RocksDBDaoUtil.getValue(metrics, metricId, datas, DataType.MAX);
                result.put(metricId, new Point(time, value.toString(), maxValue.toString()));
            });
        } finally {
            readOptions.close();
        }
        return result;
    }

    /**
     * Returns one point per row of the resource for a single metric, from the first key at or
     * after the range start up to and including the end time. Rows whose timestamp part is not
     * numeric are skipped without ending the scan.
     */
    @Override
    public List<Point> queryByTimeRange(TableInfo tableInfo, String resType, String resId, String metricId, TimeRange timeRange) {
        ColumnFamilyHandle cf = db.getFamilyHandleMap().get(tableInfo.getName());
        List<Point> result = new ArrayList<>();
        if (ObjectUtils.isEmpty(cf)) {
            return result;
        }
        try (RocksIterator iterator = db.getRocksdb().newIterator(cf)) {
            String seekKey = RocksDBDaoUtil.formatDBKey(resType, resId, timeRange.getStartTime());
            // seek moves to the first key at or after the seek key, so the scan starts at the
            // earliest row not before the range start.
            iterator.seek(seekKey.getBytes(StandardCharsets.UTF_8));
            while (iterator.isValid()) {
                byte[] values = iterator.value();
                byte[] key = iterator.key();
                String keyString = new String(key, StandardCharsets.UTF_8);
                String[] idAndTime = keyString.split("_");
                // The scan ends at the first row whose first two key parts do not prefix the seek
                // key. For a seek key beginning "3_12_", row "3_12_1500" passes, but row
                // "3_13_100" or a key with no underscore stops the loop.
                if (idAndTime.length < 2
                        || !StringUtils.startsWith(seekKey,
                        idAndTime[0] + "_" + idAndTime[1] + "_")) {
                    break;
                }
                long time = getTime(idAndTime);
                // getTime yields -1 for a missing or non-numeric third part, and such rows are
                // passed over while the iterator still advances.
                if (-1L != time) {
                    // The end bound is inclusive: a row whose time equals the end time is still
                    // added.
                    if (time > timeRange.getEndTime()) {
                        break;
                    }
                    List<Metric> metrics = baseQuery.getSupportMetrics(tableInfo);
                    String json = new String(values, StandardCharsets.UTF_8);
                    List<ArchiveResult> datas = JSON.parseArray(json, ArchiveResult.class);
                    BigDecimal value =
                            RocksDBDaoUtil.getValue(metrics, metricId, datas, DataType.AVG);
                    BigDecimal maxValue =
                            RocksDBDaoUtil.getValue(metrics, metricId, datas, DataType.MAX);
                    result.add(new Point(time, value.toString(), maxValue.toString()));
                }
                iterator.next();
            }
        } catch (Error e) {
            logger.error(e.getMessage());
        }
        return result;
    }

    /**
     * Same forward scan as queryByTimeRange, but it reads every metric in metricList from each row
     * and groups the points by metric id. Each list is in iterator order, and a metric with no
     * rows in range has no key in the map.
     */
    @Override
    public Map<String, List<Point>> queryMultiDataByTimeRange(TableInfo tableInfo, String resType, String resId, List<String> metricList, TimeRange timeRange) {
        Map<String, List<Point>> result = new HashMap<>();
        ColumnFamilyHandle handle = db.getFamilyHandleMap().get(tableInfo.getName());
        ReadOptions readOptions = new ReadOptions();
        readOptions.setPrefixSameAsStart(false);
        if (ObjectUtils.isEmpty(handle)) {
            readOptions.close();
            return result;
        }
        try (RocksIterator iterator = db.getRocksdb().newIterator(handle, readOptions)) {
            List<Metric> metrics = baseQuery.getSupportMetrics(tableInfo);
            String seekKey = RocksDBDaoUtil.formatDBKey(resType, String.valueOf(resId), timeRange.getStartTime());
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
                long time = getTime(idAndTime);
                if (-1L != time) {
                    if (time > timeRange.getEndTime()) {
                        break;
                    }
                    // Bundles the row's raw value with its time and the metric lists so that
                    // getMultiValue can add one point per metric for this row.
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
     * Reads the timestamp from the third key part; -1 when it is missing or not a number.
     */
    private long getTime(String[] idAndTime) {
        long time = -1L;
        if (idAndTime.length > 2) {
            try {
                time = Long.parseLong(idAndTime[2]);
            } catch (NumberFormatException e) {
                logger.error(e.getMessage());
            }
        }
        return time;
    }

    /**
     * Appends this row's point to the list of every metric in the builder, creating the list on
     * first use. Null ids are skipped, but blank ones are not, and an id listed twice gets two
     * points per row.
     */
    private void getMultiValue(MetricBuilder metricBuilder, Map<String, List<Point>> result) {
        for (String metricId : metricBuilder.getMetricList()) {
            if (null == metricId) {
                continue;
            }
            List<ArchiveResult> datas = JSON.parseArray(new String(metricBuilder.getValues(), StandardCharsets.UTF_8),
                    ArchiveResult.class);
            BigDecimal value = RocksDBDaoUtil.getValue(metricBuilder.getMetrics(), metricId, datas, DataType.AVG);
            BigDecimal maxValue = RocksDBDaoUtil.getValue(metricBuilder.getMetrics(), metricId, datas, DataType.MAX);
            // The fallback runs when AVG is -1, or when MAX is -1 and the resource type is the
            // SYSTEM type. With AVG 5, MAX -1 and a system type, both values are recomputed, while
            // the same numbers on another type are kept. compareTo ignores scale, so -1.0 also
            // counts as -1.
            if (value.compareTo(BigDecimal.valueOf(-1L)) == 0
                    || (maxValue.compareTo(BigDecimal.valueOf(-1L)) == 0
                    && String.valueOf(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue())
                    .equals(metricBuilder.getResType()))) {
                value = SystemMetricValueUtils.getPointValue(metricBuilder.getMetrics(), metricId, value, datas,
                        DataType.AVG);
                maxValue = SystemMetricValueUtils.getPointValue(metricBuilder.getMetrics(), metricId, maxValue, datas,
                        DataType.MAX);
            }
            // The first point for a metric creates its list, and later rows append to it, so order
            // follows the scan.
            if (result.containsKey(metricId)) {
                result.get(metricId)
                        .add(new Point(metricBuilder.getTime(), value.toString(), maxValue.toString()));
            } else {
                List<Point> temp = new ArrayList<>();
                temp.add(new Point(metricBuilder.getTime(), value.toString(), maxValue.toString()));
                result.put(metricId, temp);
            }
        }
    }
}
