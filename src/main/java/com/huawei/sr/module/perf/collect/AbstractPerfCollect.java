/*
 * Base class for periodic performance collection: a subclass supplies the rows through getData and
 * the key prefix through getResType. collectData reads the rows and the metric list, computes a
 * day-aligned timestamp, and chooses a partitioned performance table from the partition type. It
 * then obtains that table's column family with the metric metadata attached. Each row is turned
 * into a comma-joined value under a key built from resource type, row id and time, and all rows go
 * to writeDao in one batch.
 */
package com.huawei.sr.module.perf.collect;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.collect.bean.AbstractCollectInfo;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.utils.MetricConstant;
import com.huawei.sr.utils.TimeUtils;
import com.huawei.thirdpart.ism.connection.BaseConnection;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPerfCollect {
    /**
     * Set by the constructor, but collectData replaces it with adaptData's result before it is
     * used for the table choice and the row keys.
     */
    private long time; // 采集时间
    /**
     * Looked up from the application context once per instance; it supplies both the column family
     * and the batch write.
     */
    protected IWriteData writeDao =
            AppContext.getBean(IWriteData.class);
    private static final Logger logger = LoggerFactory.getLogger(AbstractPerfCollect.class);

    protected BaseConnection conn;

    public AbstractPerfCollect(long time, BaseConnection conn) {
        this.time = time;
        this.conn = conn;
    }

    /**
     * 采集数据，写入数据库
     */
    public void collectData(PartitionType partitionType) {

        // try-with-resources closes the batch only after saveDataToDB, so every row put below is
        // written in a single batch call.
        try(WriteBatch writeBatch = new WriteBatch()){
            // getData runs before the metric check, so the subclass's device query happens even
            // when the method later returns early.
            List<AbstractCollectInfo> datas = this.getData();

            List<Metric> parseMetrics = getSupportMetrics();
            if(parseMetrics==null) {
                return;
            }

            time = adaptData();

            TableInfo tableInfo = null;
            // Week partition tables are keyed by getLastMonthByTarget and month partition tables
            // by getLastQuarterByTarget. Any other partition type leaves tableInfo null, and the
            // method returns without writing.
            if(partitionType == PartitionType.WEEK_TABLE) {
                tableInfo = RocksDBDaoUtil.initTableInfo(
                        getPerformanceResType(),
                        TableType.PERFORMANCE.getValue(),
                        partitionType.getValue(),
                        TimeUtils.getLastMonthByTarget(time));
            } else if(partitionType == PartitionType.MONTH_TABLE) {
                tableInfo = RocksDBDaoUtil.initTableInfo(
                        getPerformanceResType(),
                        TableType.PERFORMANCE.getValue(),
                        partitionType.getValue(),
                        TimeUtils.getLastQuarterByTarget(time));
            }
            if(tableInfo == null) {
                return;
            }
            // The column family is created or fetched together with the metric metadata, so this
            // must come before any put.
            ColumnFamilyHandle familyHandle = getColumnFamily(tableInfo, parseMetrics);
            for(AbstractCollectInfo data : datas) {
                String values = formatValue(data);
                // Rows collected on the same adjusted day share the same time component in their
                // key.
                String key = RocksDBDaoUtil.formatDBKey(getResType() + "", data.getId() + "", time);
                try {
                    writeBatch.put(familyHandle, key.getBytes(StandardCharsets.UTF_8), values.getBytes(StandardCharsets.UTF_8));
                } catch (RocksDBException e) {
                    logger.error(e.getMessage());
                }
            }
            this.saveDataToDB(writeBatch);
        }
    }

    /**
     * Returns midnight of the day that is 100 minutes ahead of now, in epoch milliseconds. At
     * 22:30 the clock moves to 00:10 and the next midnight is returned; at 21:00 it moves to 22:40
     * and today's midnight is returned. From 22:20 onward the result therefore rolls to the next
     * day.
     */
    private long adaptData() {
        long time = 0L;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 100);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date date = calendar.getTime();
        // The Calendar's millisecond field is not cleared above; dividing and multiplying by 1000
        // drops it, e.g. 1700006400123 becomes 1700006400000.
        time = (date.getTime() / 1000) * 1000;
        return time;
    }

    /**
     * Joins the row's values with commas in list order, e.g. [12.5, 0.0, 3.0] gives
     * "12.5,0.0,3.0"; an empty list gives an empty string.
     */
    private String formatValue(AbstractCollectInfo data) {
        boolean isAppendComma = false;
        StringBuilder datastr = new StringBuilder();

        for (Double metric : data.getDatas()) {
            if (!isAppendComma) {
                datastr.append(metric);
                isAppendComma = true;
            } else {
                datastr.append(',').append(metric);
            }
        }

        return datastr.toString();
    }

    /**
     * 返回查询对象的相关采集数据
     */
    public abstract List<AbstractCollectInfo> getData();

    /**
     * 数据保存
     */
    private void saveDataToDB(WriteBatch writeBatch) {
        writeDao.batchWriteData(writeBatch);
    }

    /**
     * Used as the first part of every row key.
     */
    protected abstract String getResType();

    /**
     * Default metric list, registered as the column family's metadata; if an override returns
     * null, collectData writes nothing.
     */
    protected List<Metric> getSupportMetrics() {
        return MetricConstant.getSupportCapacityMetrics();
    }

    private ColumnFamilyHandle getColumnFamily(TableInfo tableInfo, List<Metric> parseMetrics) {
        return writeDao.createColumnFamilyWithMetaData(tableInfo, parseMetrics);
    }

    /**
     * Resource-type name passed to initTableInfo, so every subclass writes into the same
     * performance tables unless it overrides this.
     */
    public String getPerformanceResType() {
        return "Performance";
    }


}
