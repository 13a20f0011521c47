/*
 * Keeps a map from each host-group id to the ids of its hosts, held in three forms: the in-memory
 * field, a JSON copy in the config table under the host-group resource-map key, and one resource
 * definition per group. getRelationData rebuilds all of them from the device, and updateResGroup
 * refreshes a single group. getHostGroupMap lazily loads the map through queryDao when the field
 * is still null. The two writers are synchronized on this instance, so they never run at the same
 * time, while getHostGroupMap itself is not synchronized.
 */
package com.huawei.sr.module.concentration.resource;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.utils.RocksDBDaoUtil;
import com.huawei.sr.utils.ParamUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Record;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Module("concentration")
public class HostGroupHandler extends ResourceGroupHandler {
    @Autowired
    protected IBaseQuery queryDao;

    /**
     * Null until the first rebuild or lazy load; after a rebuild it is a ConcurrentHashMap that
     * updateResGroup changes in place.
     */
    private Map<String, List<String>> hostGroupMap;

    @Autowired
    private IWriteData writeDao;

    /**
     * 获取映射关系数据
     *
     * @param conn 存储对接类
     * @return 映射关系数据map
     */
    public synchronized Map<String, List<String>> getRelationData(BaseConnection conn) {
        // Built in a local map and assigned to the field only after every group has been
        // processed.
        Map<String, List<String>> tempMap = new ConcurrentHashMap<>();
        List<Record> lunGroupRecords = conn.pmGetBacthNext(PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue(),
                new ArrayList<>());
        int index = 1;
        for (Record lunGroupRecord : lunGroupRecords) {
            String groupId = lunGroupRecord.getParamStrValue(TLV.HostGroup.ID.getParamIndex());
            String groupName = lunGroupRecord.getParamStrValue(TLV.HostGroup.NAME.getParamIndex());
            // The name passes through ParamUtils.checkChineseLength before it goes into the
            // resource definition below.
            groupName = ParamUtils.checkChineseLength(groupName);
            // One association query per group returns that group's hosts; a group whose query
            // returns no hosts is stored with an empty list.
            List<Record> hostRecords = conn.pmAssociate(PerfStatObjectType.ObjectTypeEnum.HOST.getValue(),
                    PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue(), groupId);
            List<String> ids = new ArrayList<>();
            for (Record hostRecord : hostRecords) {
                String id = hostRecord.getParamStrValue(TLV.HOST.ID.getParamIndex());
                ids.add(id);
            }
            tempMap.put(groupId, ids);
            ResDefinition destResDefine = new ResDefinition(groupId, groupName);
            writeDao.refreshRestResourceInfo(String.valueOf(PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue()),
                    destResDefine);
            index++;
        }

        // The whole map is serialized to JSON and written to the config table under the key
        // formatResMapKey builds for the host-group type.
        writeDao.writeData(queryDao.getConfigTable(),
                RocksDBDaoUtil.formatResMapKey(PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue())
                        .getBytes(StandardCharsets.UTF_8), JSON.toJSONString(tempMap).getBytes(StandardCharsets.UTF_8));
        this.hostGroupMap = tempMap;
        return hostGroupMap;
    }


    /**
     * Re-reads one group's hosts from the device. A non-empty host list replaces the group's entry
     * and creates its resource definition if none exists. An empty result removes the entry and
     * deletes the definition. In both cases the full map is written to the config table again
     * afterwards.
     */
    @Override
    public synchronized void updateResGroup(String groupId) {
        BaseConnection conn = getConnection();
        List<Record> hostRecords = conn.pmAssociate(PerfStatObjectType.ObjectTypeEnum.HOST.getValue(),
                PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue(), groupId);
        List<String> ids = new ArrayList<>();
        // Goes through getHostGroupMap so that the map is loaded first if no rebuild has filled
        // the field.
        Map<String, List<String>> hostGroupMapInfo = getHostGroupMap();
        if (CollectionUtils.isNotEmpty(hostRecords)) {
            for (Record hostRecord : hostRecords) {
                String id = hostRecord.getParamStrValue(TLV.HOST.ID.getParamIndex());
                ids.add(id);
            }
            hostGroupMapInfo.put(groupId, ids);
            // The group name is fetched with pmGet only when no definition exists yet, so existing
            // definitions keep their names.
            if (null == queryDao.queryResourceDefByResId(
                    String.valueOf(PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue()), groupId)) {
                Record record = conn.pmGet(PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue(), groupId);
                String groupName = record.getParamStrValue(TLV.HostGroup.NAME.getParamIndex());
                ResDefinition destResDefine = new ResDefinition(groupId, groupName);
                writeDao.refreshRestResourceInfo(
                        String.valueOf(PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue()), destResDefine);
            }
        } else {
            hostGroupMapInfo.remove(groupId);
            // The definition passed for deletion carries the group id with an empty name.
            writeDao.deleteResource(String.valueOf(PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue()),
                    new ResDefinition(groupId, ""));
        }
        writeDao.writeData(queryDao.getConfigTable(),
                RocksDBDaoUtil.formatResMapKey(PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue())
                        .getBytes(StandardCharsets.UTF_8),
                JSON.toJSONString(hostGroupMapInfo).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 获取主机组与主机的映射数据
     *
     * @return Map<String, List<String>>  主机组映射
     */
    public Map<String, List<String>> getHostGroupMap() {
        // Loaded only while the field is still null; a later getRelationData call replaces it.
        if (null == hostGroupMap) {
            hostGroupMap = queryDao.queryResMapInfo(PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue());
        }
        return hostGroupMap;
    }
}
