// Stands in for the storage array: answers TLV requests (get, count, batch, associate, notify start) from the model.
package arraystandin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.thirdpart.ism.tlv.TlvMoMsg;
import com.huawei.thirdpart.ism.tlv.bean.DataPackage;
import com.huawei.thirdpart.ism.tlv.bean.Param;
import com.huawei.thirdpart.ism.tlv.bean.Record;
import com.huawei.thirdpart.ism.tlv.lang.IsmInteger;
import com.huawei.thirdpart.ism.tlv.lang.UnsignedInt32;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One request record in, one reply package out (same serial and command word). Batches are paged 32
 * records at a time, by range ("S-E") or by the last id seen; the last page ends with a record whose
 * tag 0xfff is 1.
 */
class TlvService {
    static final long GET = 55834574848L;
    static final long COUNT = 55834632192L;
    static final long BATCH = 55834624000L;
    static final long ASSOCIATE = 55834615808L;
    static final long NOTIFY_START = 55847747634L;
    static final long NOTIFY_EVENT = 55847747637L;
    static final int END_TAG = 0xfff;
    private static final int PAGE = 32;
    private static final Logger LOG = LoggerFactory.getLogger(TlvService.class);
    private static final Set<Integer> NOT_FILTERS = Set.of(TlvMoMsg.TYPE.getParamIndex(), TlvMoMsg.ID.getParamIndex(),
            TlvMoMsg.ASSOCIATEOBJTYPE.getParamIndex(), TlvMoMsg.ASSOCIATEOBJID.getParamIndex(),
            TlvMoMsg.QUERYCONDITION.getParamIndex(), TlvMoMsg.COUNT.getParamIndex());

    private final Model model;

    TlvService(Model model) {
        this.model = model;
    }

    DataPackage handle(DataPackage request) {
        DataPackage reply = new DataPackage();
        long cmd = request.getHead().getCmdWord();
        reply.getHead().setCmdWord(cmd);
        reply.getHead().setSerial(request.getHead().getSerial());
        Record req = request.getRecordset().isEmpty() ? new Record(cmd) : request.getRecordset().get(0);
        Object typeValue = req.getParamValue(TlvMoMsg.TYPE.getParamIndex());
        int type = typeValue instanceof Number ? ((Number) typeValue).intValue() : -1;
        String id = req.getParamStrValue(TlvMoMsg.ID.getParamIndex());
        List<Record> out = reply.getRecordset();
        long now = System.currentTimeMillis();
        if (cmd == GET) {
            Map<Integer, Object> fields = model.get(type, type == Model.SYSTEM ? null : id, now);
            if (fields != null) {
                out.add(record(cmd, type, fields));
            }
        } else if (cmd == COUNT) {
            out.add(new Record(cmd).addParam(TlvMoMsg.COUNT.getParamIndex(), new IsmInteger(select(type, req).size())));
        } else if (cmd == BATCH) {
            page(out, cmd, type, select(type, req), req);
        } else if (cmd == ASSOCIATE) {
            Object assocType = req.getParamValue(TlvMoMsg.ASSOCIATEOBJTYPE.getParamIndex());
            List<String> ids = model.associated(type, ((Number) assocType).intValue(),
                    req.getParamStrValue(TlvMoMsg.ASSOCIATEOBJID.getParamIndex()));
            page(out, cmd, type, ids.stream().map(i -> model.get(type, i, now)).filter(f -> f != null)
                    .collect(Collectors.toList()), req);
        } else if (cmd != NOTIFY_START) {
            LOG.warn("unsupported TLV command {} (type {})", cmd, type);
            reply.getHead().setRetCode(1);
        }
        LOG.debug("TLV {} type {} id {} -> {} records", cmd, type, id, out.size());
        return reply;
    }

    /** Objects of the type whose fields equal every filter param of the request. */
    private List<Map<Integer, Object>> select(int type, Record req) {
        return model.list(type).stream().filter(fields -> req.getParams().stream()
                .filter(p -> !NOT_FILTERS.contains(p.getIndex()))
                .allMatch(p -> same(fields.get(p.getIndex()), p.getValue())))
                .collect(Collectors.toList());
    }

    private static boolean same(Object have, Object want) {
        if (have instanceof Number && want instanceof Number) {
            return ((Number) have).longValue() == ((Number) want).longValue();
        }
        return have != null && String.valueOf(have).equals(String.valueOf(want));
    }

    private void page(List<Record> out, long cmd, int type, List<Map<Integer, Object>> all, Record req) {
        int start = 0;
        int end = all.size();
        String cond = req.getParamStrValue(TlvMoMsg.QUERYCONDITION.getParamIndex());
        JSONObject query = cond == null ? null : JSON.parseObject(cond);
        String cursor = req.getParamStrValue(TlvMoMsg.ID.getParamIndex());
        if (query != null && query.getString("range") != null) {
            String[] range = query.getString("range").trim().split("-");
            start = Math.min(Integer.parseInt(range[0].trim()), all.size());
            end = Math.min(Integer.parseInt(range[1].trim()), all.size());
        } else if (cursor != null) {
            for (int i = 0; i < all.size(); i++) {
                if (cursor.equals(all.get(i).get(TlvMoMsg.ID.getParamIndex()))) {
                    start = i + 1;
                }
            }
        }
        int stop = Math.min(start + PAGE, Math.max(start, end));
        for (Map<Integer, Object> fields : all.subList(start, stop)) {
            out.add(record(cmd, type, fields));
        }
        if (stop >= end) {
            out.add(new Record(cmd).addParam(END_TAG, new IsmInteger(1)));
        }
    }

    static Record record(long cmd, int type, Map<Integer, Object> fields) {
        Record record = new Record(cmd).addParam(new Param(TlvMoMsg.TYPE.getParamIndex(), TlvMoMsg.TYPE.getParamType(),
                new UnsignedInt32(type)));
        fields.forEach(record::addParam);
        return record;
    }

    /** A change notification for the socket: serial bit 0x8000 set, params type and id. */
    static DataPackage event(int type, String id, short serial) {
        DataPackage dp = new DataPackage();
        dp.getHead().setCmdWord(NOTIFY_EVENT);
        dp.getHead().setSerial((short) (serial | 0x8000));
        dp.getRecordset().add(new Record(NOTIFY_EVENT).addParam(0, type).addParam(1, id));
        return dp;
    }
}
