// Stands in for the storage array: its local REST ports 8777 (cfg), 8198 (perf) and 5555 (device manager).
package arraystandin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.thirdpart.ism.tlv.TLVUtils;
import com.huawei.thirdpart.ism.tlv.TlvMoMsg;
import com.huawei.thirdpart.ism.tlv.bean.DataPackage;
import com.huawei.thirdpart.ism.tlv.bean.Param;
import com.huawei.thirdpart.ism.tlv.bean.Record;
import com.huawei.thirdpart.ism.tlv.lang.UnsignedInt32;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON over HTTP. Replies carry {"error":{"code":..,"description":..}} and, on success, "data". The
 * license feature list is always empty: no feature of this array is licensed.
 */
class HttpApi {
    static final String BLOCK = "sdpms";
    private static final long NOT_EXIST = 1077948996L;
    private static final Logger LOG = LoggerFactory.getLogger(HttpApi.class);

    private final Model model;
    private final TlvService tlv;
    private final Controllers controllers;
    /** Device manager sessions: token -> last use (ms); unused for an hour, a session ends. */
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();

    HttpApi(Model model, TlvService tlv, Controllers controllers) {
        this.model = model;
        this.tlv = tlv;
        this.controllers = controllers;
    }

    /** A request: method, path (without query), decoded query parameters, body text, session token. */
    private static final class Req {
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        String body;
        String token;
    }

    private interface Route {
        JSONObject handle(Req req) throws IOException;
    }

    void start(String host, int cfgPort, int perfPort, int dmPort) throws IOException {
        serve(host, cfgPort, this::cfg);
        serve(host, perfPort, this::perf);
        serve(host, dmPort, this::deviceManager);
    }

    private void serve(String host, int port, Route route) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 64);
        server.createContext("/", exchange -> respond(exchange, route));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        LOG.info("REST on {}:{}", host, port);
    }

    private void respond(HttpExchange ex, Route route) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getRawPath();
        req.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        req.token = ex.getRequestHeaders().getFirst("iBaseToken");
        String rawQuery = ex.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                req.query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        JSONObject reply;
        int status = 200;
        try {
            reply = route.handle(req);
            if (reply == null) {
                status = 404;
                reply = error(NOT_EXIST, "no such resource: " + req.method + " " + req.path);
            }
        } catch (IOException | RuntimeException e) {
            LOG.error("{} {} failed", req.method, req.path, e);
            reply = error(50331651L, String.valueOf(e.getMessage()));
        }
        LOG.debug("{} {} {} -> {}", req.method, req.path, req.query, status);
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JSONObject ok(Object data) {
        JSONObject reply = error(0, "0");
        reply.put("data", data);
        return reply;
    }

    static JSONObject error(long code, String description) {
        JSONObject error = new JSONObject(new LinkedHashMap<>());
        error.put("code", code == (int) code ? (Object) (int) code : code);
        error.put("description", description);
        JSONObject reply = new JSONObject(new LinkedHashMap<>());
        reply.put("error", error);
        return reply;
    }

    private static boolean is(Req req, String method, String resource) {
        return req.method.equals(method) && (req.path.endsWith("/" + resource) || req.path.contains("/" + resource + "/"));
    }

    private static String last(Req req) {
        return req.path.substring(req.path.lastIndexOf('/') + 1);
    }

    private JSONObject tlvOverJson(Req req) {
        JSONObject body = JSON.parseObject(req.body);
        DataPackage request = TLVUtils.decode(Base64.getDecoder().decode(body.getString("tlvRequestInfo")));
        DataPackage reply = tlv.handle(request);
        if (reply.getHead().getRetCode() != 0) {
            return error(reply.getHead().getRetCode(), "command not supported");
        }
        return ok(Map.of("tlvResponseInfo", Base64.getEncoder().encodeToString(reply.toByteArray())));
    }

    // ---- port 8777: configuration (TLV) and the pool's inner PMS LUN ----

    private JSONObject cfg(Req req) {
        if (req.path.equals("/cfg/system/tlv2cfg") && req.method.equals("POST")) {
            return tlvOverJson(req);
        }
        if (is(req, "GET", "storagepoolpms")) {
            String pool = last(req);
            if (!model.ids(Model.POOL).contains(pool)) {
                return error(NOT_EXIST, "storage pool " + pool + " does not exist");
            }
            JSONObject lun = new JSONObject(new LinkedHashMap<>());
            lun.put("blockNameForPmsLun", BLOCK);
            lun.put("isPmsLunValid", model.pmsLunValid(pool));
            lun.put("pmsLunHealthStatus", model.flag("pmsLunFaulted") == 1 ? 0 : 1);
            return ok(lun);
        }
        if (is(req, "PUT", "storagepoolpms")) {
            JSONObject body = JSON.parseObject(req.body);
            String pool = body.getString("ID");
            if (!model.ids(Model.POOL).contains(pool)) {
                return error(NOT_EXIST, "storage pool " + pool + " does not exist");
            }
            model.update("poolPmsValid", Map.of(pool, body.getIntValue("isPmsLunValid")));
            LOG.info("pool {}: PMS LUN valid = {}", pool, body.getIntValue("isPmsLunValid"));
            return ok(null);
        }
        return null;
    }

    // ---- port 8198: performance settings, statistics files, the PMS LUN record ----

    static JSONObject strategy(Model model) {
        JSONObject initial = new JSONObject(new LinkedHashMap<>());
        initial.put("CMO_STATISTIC_INTERVAL", "5");
        initial.put("CMO_STATISTIC_ARCHIVE_SWITCH", "1");
        initial.put("CMO_STATISTIC_AUTO_STOP", "0");
        initial.put("CMO_STATISTIC_ARCHIVE_TIME", "300");
        initial.put("CMO_STATISTIC_MAX_TIME", "0");
        return model.record("strategy", initial);
    }

    static String perfSwitch(Model model) {
        JSONObject initial = new JSONObject(new LinkedHashMap<>(Map.of("CMO_PERFORMANCE_SWITCH", "1")));
        return model.record("switch", initial).getString("CMO_PERFORMANCE_SWITCH");
    }

    private JSONObject perf(Req req) throws IOException {
        // Paths under /standin/ exist only in this stub, not on the array; they change the model's
        // group members and fault flags from outside the array's own interface.
        if (req.path.startsWith("/standin/")) {
            return admin(req);
        }
        for (String[] stored : new String[][] {{"perf_pms_lun_cfg", "ccdb"}, {"performance_statistic_strategy", "strategy"},
                {"performance_statistic_switch", "switch"}, {"perf_pms_topn", "topn"}}) {
            if (is(req, "GET", stored[0])) {
                JSONObject value = stored[1].equals("ccdb") ? ccdb() : stored[1].equals("strategy") ? strategy(model)
                        : stored[1].equals("switch") ? new JSONObject(Map.of("CMO_PERFORMANCE_SWITCH", perfSwitch(model)))
                        : model.record("topn", new JSONObject());
                return ok(List.of(value));
            }
            if (is(req, "PUT", stored[0])) {
                JSONObject body = JSON.parseObject(req.body);
                LOG.info("{} <- {}", stored[0], body);
                model.update(stored[1], body);
                return ok(null);
            }
        }
        if (is(req, "GET", "performance_statistic_file_new")) {
            long from = Long.parseLong(req.query.getOrDefault("CMO_FILE_START_TIME", "0"));
            long to = Long.parseLong(req.query.getOrDefault("CMO_FILE_END_TIME", String.valueOf(Long.MAX_VALUE / 1000)));
            String after = req.query.getOrDefault("CMO_FILE_TAG", "");
            int num = Integer.parseInt(req.query.getOrDefault("CMO_FILE_NUM", "200"));
            return ok(controllers.files(Controllers.HISTORY_DIR, req.query.get("CMO_FILE_NODE_ID")).stream()
                    .filter(f -> f.getLongValue("CMO_FILE_UPDATE_TIME") >= from
                            && f.getLongValue("CMO_FILE_UPDATE_TIME") <= to && f.getString("CMO_FILE_TAG").compareTo(after) > 0)
                    .limit(num).collect(Collectors.toList()));
        }
        if (is(req, "GET", "get_statistic_data_file")) {
            Map<String, JSONObject> newest = new LinkedHashMap<>();
            controllers.files(Controllers.REALTIME_DIR, null).forEach(f -> newest.put(f.getString("CMO_FILE_NODE_ID"), f));
            return ok(newest.values());
        }
        return null;
    }

    /** The PMS LUN record; the array starts with one in pool 0, retention on, kept 1 year. */
    private JSONObject ccdb() {
        JSONObject initial = new JSONObject(new LinkedHashMap<>());
        initial.put("CMO_PMS_LUN_CFG_HASPMSLUN", 1);
        initial.put("CMO_PMS_LUN_CFG_LUNNAME", "/dev/" + BLOCK);
        initial.put("CMO_PMS_LUN_CFG_STORAGEPOOLID", 0);
        initial.put("CMO_PMS_LUN_CFG_RETENTIONSWITCH", 1);
        initial.put("CMO_PMS_LUN_CFG_STOREDURATION", 1);
        initial.put("CMO_PMS_LUN_CFG_LUN_ID", 0);
        return model.record("ccdb", initial);
    }

    /** Changes to the model from outside: group members, pool or PMS LUN faults. */
    private JSONObject admin(Req req) {
        JSONObject body = req.body.isEmpty() ? new JSONObject() : JSON.parseObject(req.body);
        String[] parts = req.path.split("/");
        if (req.method.equals("PUT") && parts.length == 4 && (parts[2].equals("lungroup") || parts[2].equals("hostgroup"))) {
            model.setMembers(parts[2].equals("lungroup") ? Model.LUN_GROUP : Model.HOSTGROUP, parts[3],
                    body.getJSONArray("members").toJavaList(String.class));
            return ok(null);
        }
        if (req.method.equals("PUT") && req.path.equals("/standin/faults")) {
            model.setFlags(body);
            return ok(null);
        }
        return null;
    }

    // ---- port 5555: device manager (sessions, TLV, performance data, licence) ----

    private JSONObject deviceManager(Req req) {
        if (is(req, "POST", "sessions")) {
            // Any request body opens a session in this stub: the user name is only logged and no
            // password is checked, whereas the array rejects a login with wrong credentials.
            String token = UUID.randomUUID().toString().replace("-", "");
            long now = System.currentTimeMillis();
            sessions.values().removeIf(used -> used < now - 3_600_000L);
            sessions.put(token, now);
            LOG.debug("device manager session opened for {}", JSON.parseObject(req.body).getString("username"));
            return ok(Map.of("iBaseToken", token));
        }
        if (req.path.equals("/cfg/system/tlv2cfg") || req.path.contains("/tlv/")) {
            if (req.token == null || sessions.computeIfPresent(req.token, (t, used) -> System.currentTimeMillis()) == null) {
                return error(-401, "not logged in");
            }
            return req.path.contains("/tlv/") ? tlvRest(req) : tlvOverJson(req);
        }
        if (is(req, "GET", "license/feature")) {
            return ok(new JSONArray());
        }
        if (is(req, "GET", "performance_data_inner")) {
            return ok(latest(Integer.parseInt(req.query.get("object_type")), req.query.get("object_list"),
                    req.query.get("indicators")));
        }
        return null;
    }

    /** GET .../tlv/{cmd}?index=value: a TLV request given as query parameters, answered in JSON. */
    private JSONObject tlvRest(Req req) {
        long cmd = Long.parseLong(last(req));
        if (cmd == 59594907720L) {
            int type = Integer.parseInt(req.query.get(String.valueOf(TlvMoMsg.PERF_DATA_OBJ_TYPE.getParamIndex())));
            String ids = req.query.get(String.valueOf(TlvMoMsg.PERF_DATA_OBJ_ID_LIST.getParamIndex()));
            String metrics = req.query.get(String.valueOf(TlvMoMsg.PERF_DATA_OBJ_INDICATOR.getParamIndex()));
            return ok(latest(type, ids, "[" + metrics + "]").stream().map(d -> {
                JSONObject o = new JSONObject(new LinkedHashMap<>());
                o.put("objId", d.get("object_id"));
                o.put("CMO_STATISTIC_TIMESTAMP", d.get("timestamp"));
                o.put("CMO_STATISTIC_DATA_ID_LIST", join(d.get("indicators")));
                o.put("CMO_STATISTIC_DATA_LIST", join(d.get("indicator_values")));
                return o;
            }).collect(Collectors.toList()));
        }
        DataPackage request = TLVUtils.param2DP(cmd, req.query.entrySet().stream().map(e -> {
            int index = Integer.parseInt(e.getKey());
            Object value = index == TlvMoMsg.TYPE.getParamIndex() ? new UnsignedInt32(Long.parseLong(e.getValue()))
                    : e.getValue();
            return new Param(index, null, value);
        }).collect(Collectors.toList()));
        List<JSONObject> records = tlv.handle(request).getRecordset().stream()
                .filter(r -> r.getParam(TlvService.END_TAG) == null).map(HttpApi::json).collect(Collectors.toList());
        return cmd == TlvService.GET ? ok(records.isEmpty() ? null : records.get(0)) : ok(records);
    }

    private static JSONObject json(Record record) {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("ID", record.getParamStrValue(TlvMoMsg.ID.getParamIndex()));
        o.put(TlvMoMsg.NAME.getTagName(), record.getParamStrValue(TlvMoMsg.NAME.getParamIndex()));
        o.put(TlvMoMsg.LOCATION.getTagName(), record.getParamStrValue(TlvMoMsg.LOCATION.getParamIndex()));
        return o;
    }

    private static String join(Object values) {
        return Arrays.stream((Object[]) values).map(String::valueOf).collect(Collectors.joining(","));
    }

    /** Latest sample of objects of a type (all when no id list; any id names the system), for the metrics asked. */
    private List<Map<String, Object>> latest(int type, String idList, String indicators) {
        long now = System.currentTimeMillis();
        long period = Long.parseLong(strategy(model).getString("CMO_STATISTIC_INTERVAL")) * 1000;
        long t = now / period * period;
        List<Integer> wanted = indicators == null || indicators.isBlank() ? Perf.METRICS
                : JSON.parseArray(indicators, Integer.class);
        List<String> ids = idList == null || idList.isBlank() ? model.ids(type) : Arrays.asList(idList.split(","));
        return ids.stream().filter(id -> type == Model.SYSTEM || model.ids(type).contains(id)).map(id -> {
            long[] values = Perf.values(model, type, id, t);
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("timestamp", t / 1000);
            d.put("object_id", id);
            d.put("indicators", wanted.toArray(new Integer[0]));
            d.put("indicator_values", wanted.stream().map(m -> Perf.METRICS.contains(m)
                    ? (Object) (double) values[Perf.METRICS.indexOf(m)] : (Object) 4294967295.0).toArray());
            return d;
        }).collect(Collectors.toList());
    }
}
