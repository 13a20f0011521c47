/*
 * Test helper, active only under the "dev" and "remote" Spring profiles, that writes one synthetic
 * capacity sample for a resource straight into the capacity store. It pairs three values (total,
 * used, utilization rate) with three capacity metric definitions. It then writes the same key and
 * comma-joined value into a month-partitioned table and a quarter-partitioned table in one RocksDB
 * write batch.
 */
package com.huawei.sr.module.capacity.collect.service;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.collect.bean.AbstractCollectInfo;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.utils.TimeUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * 容量预测测试
 *
 */
@Component
@Profile({"dev", "remote"})
public class CapPredictTestService {
    private static final Logger logger = LoggerFactory.getLogger(CapPredictTestService.class);

    /**
     * putCapValue
     * 丢入容量表数据
     *
     * @param restype restype
     * @param resId 设备id
     * @param time 时间戳
     * @param totalCapacity 总容量
     * @param usedCapacity 已用容量
     * @param rate 使用率
     */
    public void putCapValue(String restype, String resId, long time, double totalCapacity, double usedCapacity,
                       double rate) {
        // 模拟数据
        List<Double> metricDatas = new ArrayList<>();
        // Values are stored by position, so total, used and rate must stay in the same order as
        // the three Metric entries built below.
        metricDatas.add(totalCapacity);
        metricDatas.add(usedCapacity);
        metricDatas.add(rate);
        AbstractCollectInfo data = new AbstractCollectInfo(resId, metricDatas);

        // 模拟元数据
        List<Metric> metrics = new ArrayList<>();
        metrics.add(new Metric(PerfStatObjectType.DataTypeEnum.CAPACITY_TOTAL.getValue() + ""));
        metrics.add(new Metric(PerfStatObjectType.DataTypeEnum.CAPACITY_USED.getValue() + ""));
        metrics.add(new Metric(PerfStatObjectType.DataTypeEnum.CAPACITY_UTILIZATION.getValue() + ""));

        IWriteData writeDao = AppContext.getBean(IWriteData.class);
        IWriteData iWriteDao = AppContext.getBean(IWriteData.class);
        // The month and quarter partitions are chosen by TimeUtils from the sample's own
        // timestamp, not from the current time.
        TableInfo monthTableInfo = RocksDBDaoUtil.initTableInfo("Capacity", TableType.CAPACITY.getValue(),
                PartitionType.MONTH_TABLE.getValue(), TimeUtils.getLastMonthByTarget(time));
        TableInfo quarterTableInfo = RocksDBDaoUtil.initTableInfo("Capacity", TableType.CAPACITY.getValue(),
                PartitionType.QUARTER_TABLE.getValue(), TimeUtils.getLastQuarterByTarget(time));

        // Column families are created with the metric list as metadata before the batch is built,
        // because each put needs a handle to target.
        ColumnFamilyHandle monthColumnFamilyHandle = writeDao.createColumnFamilyWithMetaData(monthTableInfo, metrics);
        ColumnFamilyHandle quarterColumnFamilyHandle = writeDao.createColumnFamilyWithMetaData(quarterTableInfo,
                metrics);

        String values = formatValue(data);
        // The key combines resource type, resource id and timestamp; the same UTF-8 key and value
        // bytes go to both tables.
        String key = RocksDBDaoUtil.formatDBKey(restype + "", data.getId() + "", time);
        // Both puts are committed together in one batch, and try-with-resources releases the
        // batch's native memory. A RocksDBException only logs its message, so the caller gets no
        // sign that the write failed.
        try (WriteBatch writeBatch = new WriteBatch()) {
            writeBatch.put(monthColumnFamilyHandle, key.getBytes(StandardCharsets.UTF_8),
                    values.getBytes(StandardCharsets.UTF_8));
            writeBatch.put(quarterColumnFamilyHandle, key.getBytes(StandardCharsets.UTF_8),
                    values.getBytes(StandardCharsets.UTF_8));
            iWriteDao.batchWriteData(writeBatch);
        } catch (RocksDBException e) {
            logger.error(e.getMessage());
        }

    }

    // Joins the values with commas and no trailing separator; for example [100.0, 40.0, 0.4] gives
    // "100.0,40.0,0.4", and an empty list gives "".
    private String formatValue(AbstractCollectInfo data) {
        boolean isAppendComma = false;
        StringBuilder datastr = new StringBuilder();
        for (Double metric : data.getDatas()) {
            if (!isAppendComma) {
                datastr.append(metric);
                isAppendComma = true;
                continue;
            }
            datastr.append(',').append(metric);
        }
        return datastr.toString();
    }
}
