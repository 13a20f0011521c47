package com.huawei.sr.module.archive.abs;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.module.archive.utils.ArchiveDateUtils;
import com.huawei.sr.module.database.bean.ArchiveResult;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.MetricDaoHelper;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.collections4.MapUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Archive fetch thread class, read the raw data of the line
 * query string by time and finish the average calculation and stored in task thread
 */
public abstract class AbstractArchiveThread implements Callable<ColumnFamilyHandle> {
    private long startTime;
    private long endTime;
    private ColumnFamilyHandle cf;

    @Autowired
    protected IQueryData queryDao;

    @Autowired
    protected IWriteData writeDao;

    private static final Logger logger = LoggerFactory.getLogger(AbstractArchiveThread.class);

    /**
     * initialize task param
     *
     * @param startTime start time of thread
     * @param endTime end time of thread
     * @param cf archive target
     */
    public void initTask(long startTime, long endTime, ColumnFamilyHandle cf) {
        // call() reads these fields, so initTask must run before the task is submitted, and one
        // instance serves one range.
        this.startTime = startTime;
        this.endTime = endTime;
        this.cf = cf;
    }

    /**
     * create a batch write and execute
     * 1. create  WriteBatch obj
     * 2. use the param of thread calculate result and fill batch
     * 3. run the batch write and flush data
     *
     * @return archive target ColumnFamily
     */
    @Override
    public ColumnFamilyHandle call(){
        try {
            try (WriteBatch batch = new WriteBatch()) {
                // calculate result and add new data result write batch
                calculateArchiveResult(batch);
                // write data into target column family
                writeDao.batchWriteData(batch);
            }
        } catch (Error e) {
            // Only an Error ends the process. An exception from calculateArchiveResult or
            // batchWriteData propagates to whoever collects the future, and nothing is written.
            RuntimeUtils.exitSystem(logger, e);
        }
        // This is the source column family given to initTask, not the archive target.
        return cf;
    }

    /**
     * calculate archive result method
     * 1. fetch all param depends on thread class and data time
     * 2. split the thread time range when the archive table ends before the thread's end time
     * 3. according to every resourceid to caculate the result for a single line
     *
     * @param batch WriteBatch for add archive result
     */
    private void calculateArchiveResult(WriteBatch batch) {
        try (RocksIterator iter = queryDao.getNewRocksIterator(cf)) {
            // fetch tableinfo param for write data column family
            TableInfo info = getTableInfo(iter);
            // get metric info which tell the index and data type
            List<Metric> metrics = getMetricInfo(info.getRestype());
            // metrics max size, which also means compute data size
            int metricNum = metrics.size();
            // get what table the thread write data into
            ColumnFamilyHandle archiveCf = getArchiveTableColumnFamilyHandle(info);
            // get cur tableinfo of archive target table info
            TableInfo archiveTableInfo = queryDao.getTableInfo(archiveCf);
            // data truncation check : caution!!!
            // this will check whether a new archive table is needed
            ColumnFamilyHandle newTalbe = dataTruncationCheck(archiveTableInfo);
            // each object is a time range with its target column family
            List<ArchiveThreadObject> ranges = new ArrayList<>();
            if (null != newTalbe) {
                // get new create data tableinfo
                TableInfo newArchiveInfo = queryDao.getTableInfo(newTalbe);
                // Example: the thread covers S to T, and the new table starts at N. If S >= N,
                // everything goes to the new table. Otherwise S to N stays in the current archive
                // table and N to T goes to the new one.
                if (startTime >= newArchiveInfo.getStartTime()) {
                    // this will not cause data truncation
                    ranges.add(new ArchiveThreadObject(new TimeRange(startTime,endTime),newTalbe));
                } else {
                    // cause data truncation;
                    // split the range between the old and the new table
                    ranges.add(new ArchiveThreadObject(new TimeRange(startTime, newArchiveInfo.getStartTime()),
                        archiveCf));
                    ranges.add(new ArchiveThreadObject(new TimeRange(newArchiveInfo.getStartTime(),endTime),newTalbe));
                }
            } else {
                // only had the orignal column family as the target column family
                ranges.add(new ArchiveThreadObject(new TimeRange(startTime,endTime),archiveCf));
            }
            // Every resource is queried once per range, all through the same iterator. All puts go
            // into the single batch that call() writes.
            ranges.forEach(range -> getResourceIds(info)
                .forEach(resourceId ->caculateResult(batch,iter, info, metricNum, range, resourceId)));
        } catch (Exception e) {
            logger.error("Error detected when executing archive task: {} ", e.getMessage());
            throw e;
        }
    }

    /**
     * calculate one line result
     *
     * @param batch WriteBatch for add archive result
     * @param iter RockIterator
     * @param info TableInfo obj of write data archive target column family
     * @param metricNum metric size
     * @param range thread fetch raw data time range
     * @param resourceId column family table resouce id
     */
    private void caculateResult(WriteBatch batch, RocksIterator iter, TableInfo info, int metricNum,
        ArchiveThreadObject range, String resourceId) {
        Map<String, String> result = queryDao.queryLineByTimeRange(iter, info.getRestype(),
            resourceId, range.getRange());
        // A resource with no rows in the range writes nothing.
        if (MapUtils.isEmpty(result)) {
            return;
        }
        // cal average
        List<ArchiveResult> resultList = calculateAverage(result, metricNum);
        // format result
        String archiveValue = formartResult(resultList,info);
        // means one record: through array index, to know which metric the value belongs to
        String archiveKey = getDataKey(info.getRestype(), resourceId, range.getRange().getStartTime());
        try {
            batch.put(range.getTargetCf(), archiveKey.getBytes(StandardCharsets.UTF_8),
                archiveValue.getBytes(StandardCharsets.UTF_8));
        } catch (RocksDBException e) {
            // A failed put fails the whole task, so no partial batch is written.
            logger.error("Add batch Erroo when executing archive raws to days thread, {}", e.getMessage());
            throw new IllegalStateException(e);
        }
    }

    private String formartResult(List<ArchiveResult> resultList, TableInfo info) {
        String archiveValue;
        // Capacity tables store the averages as a comma-separated list in result order. Other
        // tables store the whole result list as JSON. An empty list gives "" or "[]" respectively.
        if (info.getTableType() == TableType.CAPACITY.getValue()) {
            StringBuffer valuesBuf = new StringBuffer();
            boolean isAppendComm = false;
            for (ArchiveResult result : resultList) {
                if (!isAppendComm){
                    valuesBuf.append(result.getAverageValue());
                    isAppendComm = true;
                } else {
                    valuesBuf.append(',').append(result.getAverageValue());
                }
            }
            archiveValue = valuesBuf.toString();
        } else {
            archiveValue = JSON.toJSONString(resultList);
        }
        return archiveValue;
    }

    protected abstract List<ArchiveResult> calculateAverage(Map<String, String> result, int metricNum);

    protected abstract List<String> getResourceIds(TableInfo info);

    /**
     * get Archive target table's ColumnFamilyHandle
     * by structure archive table name and search the map by key
     *
     * @param info TableInfo obj of write data archive target column family
     * @return target column family
     */
    private ColumnFamilyHandle getArchiveTableColumnFamilyHandle(TableInfo info) {
        Map<String, ColumnFamilyHandle> map = queryDao.listColumnFamilyMap();
        long archiveTableStartTime = ArchiveDateUtils.getArchiveTableStartTime(info.getPartitionType(),
            info.getStartTime());
        // The name has the form restype_tableType_(partitionType+1)_start, built from the same
        // values createArchiveTable passes to initTableInfo. A name not in the map gives null.
        String str = info.getRestype() + "_" + info.getTableType() + "_" + (info.getPartitionType() + 1)
            + "_" + archiveTableStartTime;
        return map.get(str);
    }

    /**
     * structure archive data key
     *
     * @param resType resource type
     * @param resID resource id
     * @param startTime timestamp
     * @return key as resType_resID_startTime
     */
    private String getDataKey(String resType, String resID, long startTime) {
        String dataKey = "%s_%s_%s";
        return String.format(Locale.ROOT, dataKey, resType, resID, startTime);
    }

    /**
     * all column family, has a kv data key tableinfo
     * use this to fetch the TableInfo obj
     *
     * @param iter RocksIterator
     * @return parse obj
     */
    private TableInfo getTableInfo(RocksIterator iter) {
        // seek lands on the first key at or after "tableinfo", and the value read is that row's.
        // Every source column family is expected to hold this meta row.
        iter.seek("tableinfo".getBytes(StandardCharsets.UTF_8));
        return JSON.parseObject(new String(iter.value(), StandardCharsets.UTF_8),  TableInfo.class);
    }

    /**
     * find metric info which has the metric index and data type
     *
     * @param objType table type
     * @return metric lists
     */
    private List<Metric> getMetricInfo(String objType) {
        return MetricDaoHelper.getSupportMetrics(objType);
    }

    /**
     * judge data truncation happens or not?
     *
     * @param archiveTableInfo lastest tableinfo param
     * @return new create table's column family
     */
    private ColumnFamilyHandle dataTruncationCheck(TableInfo archiveTableInfo) {
        // if thread's endTime is later than the end time of the archive table
        if (endTime > archiveTableInfo.getEndtime()) {
            // which means data truncation happen
            // first get the archive table start time position of the endTime.
            long archiveTableStartTime = ArchiveDateUtils.getArchiveTableStartTime(
                archiveTableInfo.getPartitionType() - 1, endTime);
            // getArchiveTableStartTime takes the source partition type, hence the partition type
            // minus one above. The new table keeps the archive table's own partition type and
            // starts at the period containing endTime.
            TableInfo newTableInfo = RocksDBDaoUtil.initTableInfo(archiveTableInfo.getRestype(),
                archiveTableInfo.getTableType(), archiveTableInfo.getPartitionType(), archiveTableStartTime);
            // write metadata of the new table
            List<Metric> metrics = MetricDaoHelper.getSupportMetrics(archiveTableInfo.getRestype());
            // This returns the new column family. A null result means endTime fits within the
            // current archive table.
            return writeDao.createColumnFamilyWithMetaData(newTableInfo, metrics);
        }
        return null;
    }

    /**
     * create a model to present a line write thread
     * setting 2 properties: the target column family & a TimeRange obj
     * there two properties are what same in one line;
     * so create this one class, make the property control in one place
     */
    class ArchiveThreadObject {
        private TimeRange range;
        private ColumnFamilyHandle targetCf;

        ArchiveThreadObject(TimeRange range, ColumnFamilyHandle archiveCf){
            this.range = range;
            this.targetCf = archiveCf;
        }

        public TimeRange getRange() {
            return range;
        }

        public ColumnFamilyHandle getTargetCf() {
            return targetCf;
        }
    }
}
