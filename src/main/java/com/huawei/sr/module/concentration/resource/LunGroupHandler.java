/*
 * Keeps a map from LUN group ID to the IDs of its member LUNs, both in memory and as JSON in the
 * config table under the LUN-group resource-map key. getRelationData rebuilds the map from the
 * device, while updateResGroup patches one group and rewrites the whole map. Both are synchronized
 * on the instance, so their writes do not interleave. getLunGroupMap loads the stored copy lazily
 * when nothing has been built yet, and each group found is also registered as a resource
 * definition.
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

@Module("concentration")
public class LunGroupHandler extends ResourceGroupHandler {
    @Autowired
    protected IBaseQuery queryDao;
    @Autowired
    private IWriteData writeDao;
    /**
     * Stays null until getRelationData runs or getLunGroupMap loads it; getRelationData replaces
     * it wholesale.
     */
    private Map<String, List<String>> lunGroupMap;

    public synchronized Map<String, List<String>> getRelationData(BaseConnection conn) {
        Map<String, List<String>> tempMap = new ConcurrentHashMap<>();
        List<Record> lunGroupRecords = conn.pmGetBacthNext(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue(), new ArrayList<>());
        int index = 1;
        for (Record lunGroupRecord : lunGroupRecords) {
            String groupId = lunGroupRecord.getParamStrValue(TLV.LunGroup.ID.getParamIndex());
            String groupName = lunGroupRecord.getParamStrValue(TLV.LunGroup.NAME.getParamIndex());
            groupName = ParamUtils.checkChineseLength(groupName);
            Record record = conn.pmGet(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue(), groupId);
            String lunIds = record.getParamStrValue(TLV.LunGroup.ASSOCIATELUNIDLIST.getParamIndex());
            // A group with no members still gets a resource definition below, but it gets no entry
            // in the map.
            if (null != lunIds && !"".equals(lunIds)) {
                // Strips the brackets and splits on commas, so "[1,2,3]" gives "1","2","3". Spaces
                // are kept, so "[1, 2]" gives "1" and " 2". The value must contain ']', otherwise
                // substring throws.
                lunIds = lunIds.substring(lunIds.indexOf('[') + 1, lunIds.lastIndexOf(']'));
                String[] ids = lunIds.split(",");
                tempMap.put(groupId, Arrays.asList(ids));
            }
            ResDefinition destResDefine = new ResDefinition(groupId, groupName);
            writeDao.refreshRestResourceInfo(String.valueOf(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue()), destResDefine);
            index++;
        }
        // The stored JSON is overwritten as a whole, so groups missing from this listing also drop
        // out of storage.
        writeDao.writeData(queryDao.getConfigTable(), RocksDBDaoUtil.formatResMapKey(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue()).getBytes(
            StandardCharsets.UTF_8), JSON.toJSONString(tempMap).getBytes(StandardCharsets.UTF_8));
        lunGroupMap = tempMap;
        return lunGroupMap;
    }

    @Override
    public synchronized void updateResGroup(String resId) {
        BaseConnection conn = getConnection();
        Record record = conn.pmGet(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue(), resId);
        String lunIds = record.getParamStrValue(TLV.LunGroup.ASSOCIATELUNIDLIST.getParamIndex());
        // The returned map is the lunGroupMap field itself, so the edits below change the cached
        // map directly.
        Map<String, List<String>> lunGroupMapInfo = getLunGroupMap();
        if (null == lunIds || "".equals(lunIds)) {
            // 从内存中移除
            lunGroupMapInfo.remove(resId);
            writeDao.deleteResource(String.valueOf(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue()), new ResDefinition(resId, ""));
        } else {
            lunIds = lunIds.substring(lunIds.indexOf('[') + 1, lunIds.lastIndexOf(']'));
            String[] ids = lunIds.split(",");
            lunGroupMapInfo.put(resId, Arrays.asList(ids));
            // A definition is written only when none exists yet, so an existing group's stored
            // name is not updated here. Unlike in getRelationData, the name is not passed through
            // checkChineseLength.
            if (null == queryDao.queryResourceDefByResId(String.valueOf(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue()), resId)) {
                String groupName = record.getParamStrValue(TLV.LunGroup.NAME.getParamIndex());
                ResDefinition destResDefine = new ResDefinition(resId, groupName);
                writeDao.refreshRestResourceInfo(String.valueOf(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue()), destResDefine);
            }
        }
        writeDao.writeData(queryDao.getConfigTable(),
            RocksDBDaoUtil.formatResMapKey(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue()).getBytes(StandardCharsets.UTF_8),
            JSON.toJSONString(lunGroupMapInfo).getBytes(StandardCharsets.UTF_8));
    }

    public Map<String, List<String>> getLunGroupMap() {
        // When called from updateResGroup this runs under that method's lock; a direct caller
        // holds none.
        if (null == lunGroupMap) {
            lunGroupMap = queryDao.queryResMapInfo(PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue());
        }
        return lunGroupMap;
    }
}
