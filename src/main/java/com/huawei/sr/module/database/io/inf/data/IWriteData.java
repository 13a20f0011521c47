/*
 * Declares the write side of the store. It covers raw put and delete by column family handle or
 * TableInfo, batch writes through a WriteBatch, creation and removal of column families with their
 * table and metric metadata, and refreshes of resource definitions. Most methods report their
 * outcome as a boolean; InteractionService treats false from writeData as a failed save and
 * returns null.
 */
package com.huawei.sr.module.database.io.inf.data;

import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.TableInfo;

import java.util.List;

import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.WriteBatch;

/**
 * 存储DAO服务接口
 */
public interface IWriteData {
    boolean deleteRestype(String restLibTable);

    boolean deleteResource(String nameKey, ResDefinition resDefinition);

    boolean refreshPerfResourceInfo(String restMapTable, ResDefinition resDefinitionTable);

    boolean refreshRestResourceInfo(String table, ResDefinition resDefinition);

    boolean writeData(ColumnFamilyHandle table, byte[] key, byte[] value);

    boolean writeData(TableInfo tableInfo, byte[] key, byte[] value);

    boolean deleteData(TableInfo table, byte[] key);

    boolean deleteData(ColumnFamilyHandle table, byte[] key);

    /**
     * Takes a batch the caller built, such as one passed to IBaseQuery.saveHisRange or
     * deleteHisRange.
     */
    boolean batchWriteData(WriteBatch batch);

    boolean putTableInfo2Table(TableInfo table);

    boolean putMetricInfo2Table(TableInfo table, List<Metric> metrics);

    ColumnFamilyHandle createColumnFamily(TableInfo tableInfo);

    ColumnFamilyHandle createColumnFamilyWithMetaData(TableInfo tableInfo, List<Metric> metrics);

    boolean deleteColumnFamily(TableInfo tableInfo);

    void updataPerfResInfo();

    void updataRestResInfo();


    /**
     * 删除超过保存期限的异常检测数据
     *
     * @param dataTable 异常检测数据表名
     */
    void deleteOutdatedAbnormalDetectData(String dataTable);


}
