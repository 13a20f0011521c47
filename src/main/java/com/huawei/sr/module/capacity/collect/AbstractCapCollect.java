/*
 * Collects one batch of capacity metrics from a device connection and stores it in two partitioned
 * tables. collectData asks the subclass for records through getData and turns each record's metric
 * list into a comma-separated string. It puts that string under the same key into a monthly and a
 * quarterly column family, adding every put to one WriteBatch. The batch is handed to the
 * IWriteData bean in a single call. Subclasses supply the records and the resource type used in
 * keys, and may override the metric list and the table resource type.
 */
package com.huawei.sr.module.capacity.collect;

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

/**
 * 描述： 该类主要是处理采集容量数据时通用代码的抽象
 *
 */
public abstract class AbstractCapCollect {
    /**
     * Collection timestamp. collectData replaces it with the day-aligned value from adaptData
     * before it is used for partitions and keys.
     */
    private long time;

    /**
     * Looked up from the application context when each instance is built, so the bean must exist
     * before any collector is constructed.
     */
    protected IWriteData writeDao = AppContext.getBean(IWriteData.class);

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCapCollect.class);

    protected BaseConnection conn;

    public AbstractCapCollect(long time, BaseConnection conn) {
        this.time = time;
        this.conn = conn;
    }

    /**
     * 收集数据
     */
    public void collectData() {
        // The batch is closed when this block ends, so saveDataToDB must run inside it. An early
        // return writes nothing.
        try (WriteBatch writeBatch = new WriteBatch()){
            // 通过连接获取数据的具体逻辑
            List<AbstractCollectInfo> datas = getData();
            // 所支持的指标
            List<Metric> parseMetrics = getSupportMetrics();
            // getData has already run by here, so a null metric list still costs the device query,
            // but nothing is stored.
            if (null == parseMetrics) {
                return;
            }

            // All keys and both partitions of this run are built from this one day-aligned value.
            time = adaptData();

            // Each table info names the resource type, table kind, partition kind and a period
            // derived from time by TimeUtils. The month and quarter tables differ only in
            // partition kind and period.
            TableInfo monthTableInfo = RocksDBDaoUtil.initTableInfo(getCapacityResType(), TableType.CAPACITY.getValue(),
                    PartitionType.MONTH_TABLE.getValue(), TimeUtils.getLastMonthByTarget(time));
            TableInfo quarterTableInfo = RocksDBDaoUtil.initTableInfo(getCapacityResType(),
                    TableType.CAPACITY.getValue(), PartitionType.QUARTER_TABLE.getValue(),
                    TimeUtils.getLastQuarterByTarget(time));

            // The write DAO creates the column families, with the metric list as metadata, before
            // any put, since every put needs a handle.
            ColumnFamilyHandle monthColumnFamilyHandle = getColumnFamily(monthTableInfo, parseMetrics);
            ColumnFamilyHandle quarterColumnFamilyHandle = getColumnFamily(quarterTableInfo, parseMetrics);
            // 存储数据
            for (AbstractCollectInfo data : datas) {
                String values = formatValue(data);

                // The same key bytes go to both tables, so a month entry and its quarter entry
                // share one key.
                String key = RocksDBDaoUtil.formatDBKey(getResType() + "", data.getId() + "", time);
                try {
                    writeBatch.put(monthColumnFamilyHandle,
                        key.getBytes(StandardCharsets.UTF_8),
                        values.getBytes(StandardCharsets.UTF_8));
                    writeBatch.put(quarterColumnFamilyHandle,
                        key.getBytes(StandardCharsets.UTF_8),
                        values.getBytes(StandardCharsets.UTF_8));
                } catch (RocksDBException e) {
                    // A failed put is only logged. The remaining records are still added and the
                    // batch is still written.
                    LOGGER.error(e.getMessage());
                }
            }

            saveDataToDB(writeBatch);
        }
    }

    /**
     * 当前时间加100分钟后取当天零点，作为本次采集数据的存储时间
     *
     * @return adapted time
     */
    private long adaptData() {
        long dateTime = 0L;
        Calendar calendar = Calendar.getInstance();
        // Example: a run at 23:30 local time becomes 01:10 the next day and is stored at that
        // day's midnight, while a run at 10:00 becomes 11:40 and stays on the same day.
        calendar.add(Calendar.MINUTE, 100);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date datee = calendar.getTime();
        // MILLISECOND is never reset, so dividing and multiplying by 1000 drops the leftover
        // milliseconds of the current clock.
        dateTime = datee.getTime() / 1000L * 1000L;

        return dateTime;
    }

    /**
     * 格式化数据
     *
     * @param data 数据
     * @return 格式化数据
     */
    private String formatValue(AbstractCollectInfo data) {
        // Joins the values in list order with commas between them and none at the end. For example
        // [500.0, 120.0, 24.0] gives "500.0,120.0,24.0", and an empty list gives an empty string.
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
     * 获取数据
     *
     * @return 所有放在list中的数据
     */
    public abstract List<AbstractCollectInfo> getData();

    /**
     * 保存数据到数据库
     *
     * @param writeBatch 写指令
     */
    private void saveDataToDB(WriteBatch writeBatch) {
        writeDao.batchWriteData(writeBatch);
    }

    /**
     * 获取资源类型
     *
     * @return 生成key的资源类型描述
     */
    protected abstract String getResType();

    /**
     * 获取所支持的指标
     *
     * @return 该资源支持的指标列表
     */
    protected List<Metric> getSupportMetrics() {
        // An override that returns null makes collectData skip storage entirely.
        return MetricConstant.getSupportCapacityMetrics();
    }

    private ColumnFamilyHandle getColumnFamily(TableInfo tableInfo, List<Metric> parseMetrics) {
        return writeDao.createColumnFamilyWithMetaData(tableInfo, parseMetrics);
    }

    /**
     * Used as the resource-type argument of both table infos, while getResType goes into the keys.
     */
    public String getCapacityResType() {
        return "Capacity";
    }

}
