/*
 * Fills the system object's performance tables with a synthetic series driven by the string map
 * passed to setMap. collectData picks the end time, registers the system resource, then calls
 * generate once for week tables and once for month tables. generate walks aligned time steps,
 * creates each target table once with the supported metrics as metadata, scales every metric's
 * base value by factor, and writes all rows of that partition in one RocksDB batch.
 */
package com.huawei.sr.module.collect.service;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.database.bean.ArchiveResult;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.utils.TimeUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongUnaryOperator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Test tool (dev/remote): generates system performance history into the week and month tables,
 * the input of the performance prediction.
 * Map keys: metric codes ("21", "22", "1229", "370") with their base values; "scene" the shape
 * ("linear": grows by "value" percent over the range, "period": daily wave of "value" percent
 * amplitude, otherwise constant); "week_day"/"month_day" days of history of the week/month
 * tables; "last_point" time (ms) of the last point, default now.
 */
@Component
@Profile({"dev", "remote"})
public class GenPerfData2DB {
    private static final Logger logger = LoggerFactory.getLogger(GenPerfData2DB.class);

    private static final String SYSTEM_TYPE = "201";

    private static final long DAY = 24 * 60 * 60 * 1000L;

    // Starts empty, so without setMap every metric value is 0 and the day defaults apply; setMap
    // replaces the whole map rather than merging.
    private Map<String, String> map = new HashMap<>();

    public void setMap(Map<String, String> map) {
        this.map = map;
    }

    /**
     * Writes the generated series; points every 15 minutes in week tables, every hour in month
     * tables.
     */
    public void collectData() {
        // A missing or non-numeric last_point falls back to the current time.
        long end = NumberUtils.toLong(map.get("last_point"), System.currentTimeMillis());
        IWriteData writeDao = AppContext.getBean(IWriteData.class);
        writeDao.refreshPerfResourceInfo(SYSTEM_TYPE, new ResDefinition("0", "System"));
        writeDao.updataPerfResInfo();
        // Defaults to 14 days at 15-minute steps, roughly 14 × 96 = 1344 points; the month call
        // below defaults to 60 days hourly.
        generate(writeDao, PartitionType.WEEK_TABLE, NumberUtils.toInt(map.get("week_day"), 14), 15 * 60 * 1000L,
                end, TimeUtils::getLastWeekByTarget);
        generate(writeDao, PartitionType.MONTH_TABLE, NumberUtils.toInt(map.get("month_day"), 60), 60 * 60 * 1000L,
                end, TimeUtils::getLastMonthByTarget);
    }

    private void generate(IWriteData writeDao, PartitionType partition, int days, long step, long end,
            LongUnaryOperator tableStart) {
        // Rows follow the metric order the readers of the table use.
        List<Metric> metrics = AppContext.getBean(IBaseQuery.class).getSupportMetrics(
                RocksDBDaoUtil.initTableInfo(SYSTEM_TYPE, TableType.PERFORMANCE.getValue(), partition.getValue(), end));
        // Aligns begin down to a multiple of step. For example, a step of 3,600,000 and end −
        // days·DAY = 7,200,500 give begin 7,200,000, so points fall on whole epoch hours. The last
        // point may land before an unaligned end.
        long begin = (end - days * DAY) / step * step;
        // One column family per table start, so each table is created with its metadata only once
        // per run.
        Map<Long, ColumnFamilyHandle> tables = new HashMap<>();
        try (WriteBatch batch = new WriteBatch()) {
            for (long time = begin; time <= end; time += step) {
                long start = tableStart.applyAsLong(time);
                ColumnFamilyHandle cf = tables.computeIfAbsent(start, key -> {
                    TableInfo info = RocksDBDaoUtil.initTableInfo(SYSTEM_TYPE, TableType.PERFORMANCE.getValue(),
                            partition.getValue(), key);
                    return writeDao.createColumnFamilyWithMetaData(info, metrics);
                });
                // computeIfAbsent stores no mapping for a null result, so creation of that table
                // is tried again at its next point.
                if (cf == null) {
                    continue;
                }
                double factor = factor(time, begin, end);
                List<ArchiveResult> row = new ArrayList<>();
                for (Metric metric : metrics) {
                    // A metric code absent from the map yields 0. For example, "21"="50" with
                    // factor 1.2 writes 60.
                    double value = NumberUtils.toDouble(map.get(metric.getCode()), 0) * factor;
                    row.add(new ArchiveResult(value));
                }
                // Every row uses object id "0", matching the ResDefinition registered in
                // collectData.
                String key = RocksDBDaoUtil.formatDBKey(SYSTEM_TYPE, "0", time);
                batch.put(cf, key.getBytes(StandardCharsets.UTF_8),
                        JSON.toJSONString(row).getBytes(StandardCharsets.UTF_8));
            }
            // A RocksDBException while filling the batch skips this write for the whole partition;
            // the other partition's call still runs.
            writeDao.batchWriteData(batch);
        } catch (RocksDBException e) {
            logger.error("generate performance data failed: {}", e.getMessage());
        }
    }

    private double factor(long time, long begin, long end) {
        // value is a percent: 20 becomes 0.2.
        double percent = NumberUtils.toDouble(map.get("value"), 0) / 100;
        String scene = StringUtils.defaultString(map.get("scene"));
        if ("linear".equalsIgnoreCase(scene) && end > begin) {
            // Grows from factor 1 at begin to 1 + percent at end; with value 20, a point halfway
            // gets 1.1. The end > begin check avoids division by zero when begin equals end, which
            // then falls through to a constant.
            return 1 + percent * (time - begin) / (end - begin);
        }
        if ("period".equalsIgnoreCase(scene)) {
            // One sine cycle per UTC day (time % DAY), peaking at 06:00 UTC. With value 150 the
            // trough would be −0.5, so it is clamped to 0.
            return Math.max(0, 1 + percent * Math.sin(2 * Math.PI * (time % DAY) / DAY));
        }
        // Any other scene, including none, keeps the base values constant.
        return 1;
    }
}
