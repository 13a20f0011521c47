// Stands in for the storage array: the model of one array (system, controllers, pool, LUNs, groups, hosts, links).
package arraystandin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.huawei.thirdpart.ism.common.bean.HealthState;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType.ObjectTypeEnum;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.TLVTag;
import com.huawei.thirdpart.ism.tlv.TlvMoMsg;
import com.huawei.thirdpart.ism.tlv.lang.IsmInteger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Objects by type and id, each a map of TLV tag index to value. Capacities are in 512-byte sectors and
 * grow with time; what callers write (CCDB record, statistics settings, pool flags, group members) is
 * kept in a JSON state file.
 */
public class Model {
    static final int SYSTEM = ObjectTypeEnum.SYSTEM.getValue();
    static final int CONTROLLER = ObjectTypeEnum.CONTROLLER.getValue();
    static final int POOL = ObjectTypeEnum.STORAGEPOOL.getValue();
    static final int LUN = ObjectTypeEnum.LUN.getValue();
    static final int LUN_GROUP = ObjectTypeEnum.LUN_GROUP.getValue();
    static final int HOST = ObjectTypeEnum.HOST.getValue();
    static final int HOSTGROUP = ObjectTypeEnum.HOSTGROUP.getValue();
    static final int FC_PORT = ObjectTypeEnum.FC_PORT.getValue();
    static final int ETH_PORT = ObjectTypeEnum.ETH_PORT.getValue();
    static final int SAS_PORT = ObjectTypeEnum.SAS_PORT.getValue();

    private static final Logger LOG = LoggerFactory.getLogger(Model.class);
    private static final long GIB = 2L * 1024 * 1024;
    private static final long POOL_TOTAL = 20L * 1024 * GIB;
    private static final long PMS_LUN = 300 * GIB;

    final String sn;
    final List<Controllers.Node> nodes;
    private final Path stateFile;
    private final Map<Integer, Map<String, Map<Integer, Object>>> objects = new TreeMap<>();
    private final Map<String, List<String>> members = new TreeMap<>();
    private JSONObject state = new JSONObject();
    private BiConsumer<Integer, String> groupListener = (type, id) -> { };

    Model(String sn, List<Controllers.Node> nodes, Path stateFile) {
        this.sn = sn;
        this.nodes = nodes;
        this.stateFile = stateFile;
        // The system's name, location and product mode are fixed values here, whereas a real array
        // reports its own identity.
        put(SYSTEM, sn, TLV.SYSTEM.NAME, "standin-array", TLV.SYSTEM.LOCATION, "lab rack 1", TLV.SYSTEM.PRODUCTMODE, 4);
        for (Controllers.Node node : nodes) {
            put(CONTROLLER, node.ctrlId, TlvMoMsg.NAME, node.name, TlvMoMsg.LOCATION, node.name);
            put(FC_PORT, node.name + ".IOM0.P0", TlvMoMsg.NAME, "P0", TlvMoMsg.LOCATION, node.name + ".IOM0.P0");
            put(ETH_PORT, node.name + ".IOM1.P0", TlvMoMsg.NAME, "P0", TlvMoMsg.LOCATION, node.name + ".IOM1.P0");
            put(SAS_PORT, node.name + ".IOM2.P0", TlvMoMsg.NAME, "P0", TlvMoMsg.LOCATION, node.name + ".IOM2.P0");
        }
        put(POOL, "0", TLV.StoragePool.NAME, "StoragePool001");
        for (int i = 0; i < 6; i++) {
            put(LUN, String.valueOf(i), TlvMoMsg.NAME, String.format("LUN_%03d", i), TLV.LUN.USAGE_TYPE, new IsmInteger(1),
                    TLV.LUN.CAPACITY, (double) ((i + 1) * 200 * GIB), TLV.LUN.SECTORSIZE, 512);
        }
        for (int i = 0; i < 3; i++) {
            put(HOST, String.valueOf(i), TlvMoMsg.NAME, String.format("Host%03d", i + 1));
        }
        put(LUN_GROUP, "0", TLV.LunGroup.NAME, "LunGroup001");
        put(LUN_GROUP, "1", TLV.LunGroup.NAME, "LunGroup002");
        put(HOSTGROUP, "0", TLV.HostGroup.NAME, "HostGroup001");
        put(HOSTGROUP, "1", TLV.HostGroup.NAME, "HostGroup002");
        members.put(LUN_GROUP + ":0", List.of("0", "1", "2"));
        members.put(LUN_GROUP + ":1", List.of("3", "4"));
        members.put(HOSTGROUP + ":0", List.of("0", "1"));
        members.put(HOSTGROUP + ":1", List.of("2"));
        String port = nodes.get(0).name + ".IOM0.P0";
        put(ObjectTypeEnum.FC_LINK.getValue(), "0", TLV.FcLink.ARRAYTYPE, 1, TLV.FcLink.LINKUSAGE, 1,
                TLV.FcLink.LOCALPORTLOCATION, port, TLV.FcLink.REMOTEPORTID, "21000024ff4a0001");
        put(ObjectTypeEnum.FC_LINK.getValue(), "1", TLV.FcLink.ARRAYTYPE, 2, TLV.FcLink.LINKUSAGE, 2,
                TLV.FcLink.LOCALPORTLOCATION, port, TLV.FcLink.REMOTEPORTID, "21000024ff4a0002");
        put(ObjectTypeEnum.ISCSI_LINK.getValue(), "0", TLV.IscsiLink.ARRAYTYPE, 1, TLV.IscsiLink.LINKUSAGE, 1,
                TLV.IscsiLink.LOCALPORTID, nodes.get(0).name + ".IOM1.P0", TLV.IscsiLink.REMOTEPORTID,
                "iqn.2000-01.host:001");
        put(ObjectTypeEnum.ISCSI_LINK.getValue(), "1", TLV.IscsiLink.ARRAYTYPE, 2, TLV.IscsiLink.LINKUSAGE, 2,
                TLV.IscsiLink.LOCALPORTID, nodes.get(0).name + ".IOM1.P0", TLV.IscsiLink.REMOTEPORTID,
                "iqn.2000-01.array:002");
        put(ObjectTypeEnum.IP_LINK.getValue(), "0", TLV.IpLink.LINKUSAGE, true,
                TLV.IpLink.LOACLENAME, nodes.get(0).name + ".IOM1.P1", TLV.IpLink.REMOTENAME, "RemoteArray.CTE0.A.IOM1.P1");
        put(ObjectTypeEnum.REMOTE_DEVICE.getValue(), "0", TLV.RemoteDevice.NAME, "RemoteArray", TLV.RemoteDevice.SN,
                "2102350000REMOTE01");
        put(ObjectTypeEnum.LUN_MIGRATION.getValue(), "0", TLV.LunMigration.PARENTNAME, "LUN_005",
                TLV.LunMigration.TARGETLUNNAME, "LUN_005_MIG");
        put(ObjectTypeEnum.REMOTEREPLICATION.getValue(), "0", TLV.REMOTEREPLICATION.ISPRIMARY, 1,
                TLV.REMOTEREPLICATION.LOCALRESNAME, "LUN_002", TLV.REMOTEREPLICATION.REMOTERESNAME, "LUN_002_DR");
        put(ObjectTypeEnum.REMOTEREPLICATION.getValue(), "1", TLV.REMOTEREPLICATION.ISPRIMARY, 0,
                TLV.REMOTEREPLICATION.LOCALRESNAME, "LUN_003_DR", TLV.REMOTEREPLICATION.REMOTERESNAME, "LUN_003");
        put(ObjectTypeEnum.SYSTEM_CAPACITY_INFO.getValue(), "0");
        put(ObjectTypeEnum.AVAILABLE_CAPACITY_INFO.getValue(), "0");
        put(ObjectTypeEnum.ARRAY.getValue(), "0");
        load();
    }

    private void put(int type, String id, Object... tagValues) {
        Map<Integer, Object> fields = new LinkedHashMap<>();
        fields.put(TlvMoMsg.ID.getParamIndex(), id);
        for (int i = 0; i < tagValues.length; i += 2) {
            fields.put(((TLVTag) tagValues[i]).getParamIndex(), tagValues[i + 1]);
        }
        objects.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(id, fields);
    }

    void onGroupChange(BiConsumer<Integer, String> listener) {
        this.groupListener = listener;
    }

    /** Objects of a type with their fields as of now, in id order. */
    synchronized List<Map<Integer, Object>> list(int type) {
        long now = System.currentTimeMillis();
        return objects.getOrDefault(type, Map.of()).keySet().stream().map(id -> get(type, id, now))
                .collect(Collectors.toList());
    }

    synchronized List<String> ids(int type) {
        return new ArrayList<>(objects.getOrDefault(type, Map.of()).keySet());
    }

    synchronized String name(int type, String id) {
        Map<Integer, Object> fields = objects.getOrDefault(type, Map.of()).get(id);
        Object name = fields == null ? null : fields.get(TlvMoMsg.NAME.getParamIndex());
        return name == null ? id : name.toString();
    }

    /** One object (id null or empty for the first, i.e. the singleton), or null. */
    synchronized Map<Integer, Object> get(int type, String id, long now) {
        Map<String, Map<Integer, Object>> byId = objects.getOrDefault(type, Map.of());
        String key = id == null || id.isEmpty() ? byId.keySet().stream().findFirst().orElse(null) : id;
        Map<Integer, Object> stored = key == null ? null : byId.get(key);
        if (stored == null) {
            return null;
        }
        Map<Integer, Object> fields = new LinkedHashMap<>(stored);
        computed(type, key, fields, now);
        return fields;
    }

    private void computed(int type, String id, Map<Integer, Object> f, long now) {
        if (type == LUN) {
            f.put(TLV.LUN.ALLOCCAPACITY.getParamIndex(), alloc(id, now));
        } else if (type == LUN_GROUP) {
            f.put(TLV.LunGroup.ASSOCIATELUNIDLIST.getParamIndex(), "[" + String.join(",", members(LUN_GROUP, id)) + "]");
        } else if (type == POOL) {
            double used = consumed(now);
            f.put(TLV.StoragePool.HEALTHSTATUS.getParamIndex(), state.getIntValue("poolFaulted") == 1
                    ? HealthState.FAULTED.getValue() : HealthState.NORMAL.getValue());
            f.put(TLV.StoragePool.USERTOTALCAPACITY.getParamIndex(), (double) POOL_TOTAL);
            f.put(TLV.StoragePool.USERCONSUMEDCAPACITY.getParamIndex(), used);
            f.put(TLV.StoragePool.USERLUNMAPPEDCAPACITY.getParamIndex(), mapped(now));
            f.put(TLV.StoragePool.USERCONSUMEDCAPACITYPERCENTAGE.getParamIndex(), (int) (used * 100 / POOL_TOTAL));
        } else if (type == ObjectTypeEnum.SYSTEM_CAPACITY_INFO.getValue()) {
            f.put(TLV.SystemCapacityInfo.USER_TOTAL_CAPACITY.getParamIndex(), (double) POOL_TOTAL);
            f.put(TLV.SystemCapacityInfo.USER_COMSUME_CAPACITY.getParamIndex(), consumed(now));
        } else if (type == ObjectTypeEnum.AVAILABLE_CAPACITY_INFO.getValue()) {
            f.put(TLV.AvailableCapacityInfo.TOTAL_AVAILABLE_CAPACITY.getParamIndex(), POOL_TOTAL * 1.5);
            f.put(TLV.AvailableCapacityInfo.USED_AVAILABLE_CAPACITY.getParamIndex(), consumed(now) * 1.5);
        } else if (type == ObjectTypeEnum.ARRAY.getValue()) {
            long[] sys = Perf.sum(this, SYSTEM, now);
            f.put(TLV.ARRAY.TOTAL_IOPS.getParamIndex(), (double) sys[0]);
            f.put(TLV.ARRAY.AVG_IO_RESPONSE_TIME.getParamIndex(), (double) sys[6]);
            f.put(TLV.ARRAY.BLOCK_BANDWIDTH.getParamIndex(), (double) sys[3]);
        }
    }

    /** Allocated sectors of a LUN: a yearly saw-tooth from 20 % to 80 % of its capacity. */
    double alloc(String lunId, long now) {
        Object cap = objects.get(LUN).get(lunId).get(TLV.LUN.CAPACITY.getParamIndex());
        // Allocation here depends only on the clock: days since the epoch, shifted by 41 days per
        // LUN id and taken modulo 365. A real array instead reports what has actually been
        // allocated. For example, LUN 0 has 200 GiB, or 419430400 sectors; at day 0 of its cycle
        // it gives 0.2 of that, 83886080 sectors (40 GiB), and the value rises towards 80 % before
        // dropping back.
        double days = now / 86400000.0 + Integer.parseInt(lunId) * 41;
        return Math.floor((Double) cap * (0.2 + 0.6 * ((days % 365) / 365)));
    }

    private double consumed(long now) {
        double sum = objects.get(LUN).keySet().stream().mapToDouble(id -> alloc(id, now)).sum();
        return sum + (pmsLunValid("0") ? PMS_LUN : 0);
    }

    /** Whether the pool holds a valid PMS LUN (at first pool 0 does, as the initial PMS LUN record says). */
    synchronized boolean pmsLunValid(String pool) {
        return record("poolPmsValid", new JSONObject(new LinkedHashMap<>(Map.of("0", 1)))).getIntValue(pool) == 1;
    }

    private double mapped(long now) {
        return members.entrySet().stream().filter(e -> e.getKey().startsWith(LUN_GROUP + ":"))
                .flatMap(e -> e.getValue().stream()).distinct().mapToDouble(id -> alloc(id, now)).sum();
    }

    synchronized List<String> members(int groupType, String groupId) {
        return members.getOrDefault(groupType + ":" + groupId, List.of());
    }

    /** Ids of srcType objects associated with (assocType, assocId): group members, or the groups of a member. */
    synchronized List<String> associated(int srcType, int assocType, String assocId) {
        if (objects.containsKey(assocType) && members.containsKey(assocType + ":" + assocId)) {
            return members(assocType, assocId);
        }
        return members.entrySet().stream().filter(e -> e.getKey().startsWith(srcType + ":")
                && e.getValue().contains(assocId)).map(e -> e.getKey().substring(e.getKey().indexOf(':') + 1))
                .collect(Collectors.toList());
    }

    /** Replaces the members of a LUN group or host group and tells the notification listeners. */
    void setMembers(int groupType, String groupId, List<String> ids) {
        synchronized (this) {
            if (!objects.getOrDefault(groupType, Map.of()).containsKey(groupId)) {
                put(groupType, groupId, TlvMoMsg.NAME, (groupType == LUN_GROUP ? "LunGroup" : "HostGroup") + groupId);
            }
            members.put(groupType + ":" + groupId, List.copyOf(ids));
            state.put("members", members);
            save();
        }
        LOG.info("group {}:{} now holds {}", groupType, groupId, ids);
        groupListener.accept(groupType, groupId);
    }

    /** A stored JSON record written by callers (CCDB record, statistics strategy, ...). */
    synchronized JSONObject record(String key, JSONObject initial) {
        JSONObject value = state.getJSONObject(key);
        if (value == null) {
            value = initial;
            state.put(key, value);
        }
        return (JSONObject) value.clone();
    }

    synchronized void update(String key, Map<String, Object> values) {
        JSONObject value = state.getJSONObject(key);
        if (value == null) {
            value = new JSONObject();
            state.put(key, value);
        }
        value.putAll(values);
        save();
    }

    /** Sets integer flags such as poolFaulted and pmsLunFaulted (1 = fault), or lunCount (LUNs held, at least 6). */
    synchronized void setFlags(Map<String, Object> flags) {
        flags.forEach((k, v) -> state.put(k, Integer.parseInt(String.valueOf(v))));
        LOG.info("flags set: {}", flags);
        lunCount();
        save();
    }

    /** Adds or removes the LUNs past the first 6 (1 GiB each, no group) so that lunCount LUNs exist. */
    private void lunCount() {
        int count = Math.max(6, state.getIntValue("lunCount"));
        objects.get(LUN).keySet().removeIf(id -> Integer.parseInt(id) >= count);
        for (int i = objects.get(LUN).size(); i < count; i++) {
            put(LUN, String.valueOf(i), TlvMoMsg.NAME, String.format("LUN_%03d", i), TLV.LUN.USAGE_TYPE, new IsmInteger(1),
                    TLV.LUN.CAPACITY, (double) GIB, TLV.LUN.SECTORSIZE, 512);
        }
    }

    synchronized int flag(String key) {
        return state.getIntValue(key);
    }

    private void load() {
        try {
            if (Files.exists(stateFile)) {
                state = JSON.parseObject(new String(Files.readAllBytes(stateFile), StandardCharsets.UTF_8));
                JSONObject saved = state.getJSONObject("members");
                if (saved != null) {
                    saved.forEach((k, v) -> members.put(k, JSON.parseArray(JSON.toJSONString(v), String.class)));
                }
                lunCount();
            }
        } catch (IOException | RuntimeException e) {
            LOG.warn("state file {} unreadable, starting afresh: {}", stateFile, e.getMessage());
            state = new JSONObject();
        }
    }

    private void save() {
        try {
            Files.createDirectories(stateFile.getParent());
            String text = JSON.toJSONString(state, SerializerFeature.PrettyFormat);
            Files.write(stateFile, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOG.error("cannot save state {}: {}", stateFile, e.getMessage());
        }
    }
}
