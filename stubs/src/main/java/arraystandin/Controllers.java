// Stands in for the storage array: its controllers (SSH/SFTP on inner addresses) and their performance statistics files.
package arraystandin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.thirdpart.ism.report.sdk.model.collect.PerfStatHisFileInfo;
import com.huawei.thirdpart.ism.report.sdk.model.collect.PerfStatHisObject;
import com.huawei.thirdpart.ism.report.sdk.util.collect.PerfStatHisFileProxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.subsystem.sftp.SftpSubsystemFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each controller node has its own directory tree (served as "/" over SFTP). Every collection period
 * it gets a real-time file in REALTIME_DIR holding one sample per object it reports; every 5 minutes a
 * history file with the samples of those 5 minutes. Files are .tgz archives of one file in the SDK's
 * statistics format.
 */
class Controllers {
    static final String REALTIME_DIR = "/OSM/data/omm/perf/perf_backup/realtime_data/";
    static final String HISTORY_DIR = "/OSM/coffer_data/perf/history/";
    static final String USER = "ibc_os_hs";
    private static final long HISTORY_SPAN = 300_000L;
    private static final long REALTIME_KEEP = 1_800_000L;
    private static final long HISTORY_KEEP = 3 * 86_400_000L;
    private static final long BACKFILL = 600_000L;
    private static final Logger LOG = LoggerFactory.getLogger(Controllers.class);

    /** A controller node: inner node id, controller object id ("0A"), name ("CTE0.A"), inner IPs. */
    static final class Node {
        final String nodeId;
        final String ctrlId;
        final String name;
        final List<String> ips;

        Node(String nodeId, String ctrlId, String name, List<String> ips) {
            this.nodeId = nodeId;
            this.ctrlId = ctrlId;
            this.name = name;
            this.ips = ips;
        }
    }

    private final Model model;
    private final Path root;
    private final Map<String, List<PerfStatHisObject>> pending = new LinkedHashMap<>();
    private long nextSample;

    Controllers(Model model, Path root) {
        this.model = model;
        this.root = root;
    }

    /** Reads the controller list from the inner IP file (the format of the SDK's ControllerInfoParser). */
    static List<Node> readNodes(Path conf) throws IOException {
        JSONArray list = JSON.parseObject(new String(Files.readAllBytes(conf), StandardCharsets.UTF_8))
                .getJSONArray("controllers");
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            JSONObject c = list.getJSONObject(i);
            String name = c.getString("name");
            nodes.add(new Node(c.getString("nodeId"), name.replaceAll("^CTE(\\d+)\\.([A-Z])$", "$1$2"), name,
                    c.getJSONArray("ips").toJavaList(String.class)));
        }
        return nodes;
    }

    Path home(Node node) {
        return root.resolve("node" + node.nodeId);
    }

    /** One SSH server per node, on the node's addresses, accepting only the program's key. */
    void startSsh(int port, KeyPair clientKey) throws IOException {
        for (Node node : model.nodes) {
            Files.createDirectories(home(node).resolve(REALTIME_DIR.substring(1)));
            SshServer sshd = SshServer.setUpDefaultServer();
            sshd.setHost(String.join(",", node.ips));
            sshd.setPort(port);
            sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve("hostkey-" + node.nodeId + ".ser")));
            sshd.setPublickeyAuthenticator((user, key, session) -> USER.equals(user)
                    && KeyUtils.compareKeys(key, clientKey.getPublic()));
            sshd.setFileSystemFactory(new VirtualFileSystemFactory(home(node)));
            sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
            sshd.setCommandFactory((channel, command) -> new Exec(node, command));
            sshd.start();
            LOG.info("controller {} ({}) SSH/SFTP on {}:{}", node.ctrlId, node.name, node.ips, port);
        }
    }

    /**
     * Starts the collection loop; the period and the on/off switch are read from the model each time. The
     * array was collecting before: the files of the last BACKFILL ms are written first, and history files of the
     * hour before them.
     */
    void startCollection() throws IOException {
        long now = System.currentTimeMillis();
        history(now - BACKFILL - 12 * HISTORY_SPAN, now - BACKFILL);
        for (long t = now - BACKFILL; t < now; t += 1000) {
            tick(t);
        }
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            try {
                tick(System.currentTimeMillis());
            } catch (IOException | RuntimeException | Error e) {
                LOG.error("writing statistics files failed", e);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /** History files of the whole spans in [from, to) that are not there yet (kept longer than real-time files). */
    private void history(long from, long to) throws IOException {
        long period = Math.max(5, Long.parseLong(HttpApi.strategy(model).getString("CMO_STATISTIC_INTERVAL"))) * 1000;
        for (long start = from / HISTORY_SPAN * HISTORY_SPAN; start + HISTORY_SPAN <= to / HISTORY_SPAN * HISTORY_SPAN;
                start += HISTORY_SPAN) {
            for (Node node : model.nodes) {
                Path dir = home(node).resolve(HISTORY_DIR.substring(1) + new SimpleDateFormat("yyyyMMdd").format(new Date(start)));
                if (!Files.exists(dir.resolve(fileName(node, "HIS", start)))) {
                    List<PerfStatHisObject> objects = new ArrayList<>();
                    for (long t = start; t < start + HISTORY_SPAN; t += period) {
                        objects.addAll(sample(node, t, period));
                    }
                    write(dir, fileName(node, "HIS", start), start, period, objects);
                }
            }
        }
    }

    private synchronized void tick(long now) throws IOException {
        long period = Math.max(5, Long.parseLong(HttpApi.strategy(model).getString("CMO_STATISTIC_INTERVAL"))) * 1000;
        if (now < nextSample) {
            return;
        }
        long t = now / period * period;
        nextSample = t + period;
        if (!"1".equals(HttpApi.perfSwitch(model))) {
            return;
        }
        for (Node node : model.nodes) {
            List<PerfStatHisObject> objects = sample(node, t, period);
            write(home(node).resolve(REALTIME_DIR.substring(1)), fileName(node, "REAL_TIME", t), t, period, objects);
            List<PerfStatHisObject> his = pending.computeIfAbsent(node.nodeId, k -> new ArrayList<>());
            if (!his.isEmpty() && his.get(0).getStartTime() / HISTORY_SPAN != t / HISTORY_SPAN) {
                long start = his.get(0).getStartTime() / HISTORY_SPAN * HISTORY_SPAN;
                String day = new SimpleDateFormat("yyyyMMdd").format(new Date(start));
                Path dir = home(node).resolve(HISTORY_DIR.substring(1) + day);
                write(dir, fileName(node, "HIS", start), start, period, new ArrayList<>(his));
                his.clear();
            }
            his.addAll(objects);
            prune(home(node).resolve(REALTIME_DIR.substring(1)), now - REALTIME_KEEP);
            prune(home(node).resolve(HISTORY_DIR.substring(1)), now - HISTORY_KEEP);
        }
    }

    /** What a node reports: itself, its ports, the LUNs it owns, its share of the hosts, and (master) the pool. */
    private List<PerfStatHisObject> sample(Node node, long t, long period) {
        int index = model.nodes.indexOf(node);
        List<PerfStatHisObject> out = new ArrayList<>();
        out.add(object(Model.CONTROLLER, node.ctrlId, node.name, t, period));
        for (int type : new int[] {Model.FC_PORT, Model.ETH_PORT, Model.SAS_PORT}) {
            model.ids(type).stream().filter(id -> id.startsWith(node.name + "."))
                    .forEach(id -> out.add(object(type, id, id, t, period)));
        }
        model.ids(Model.LUN).stream().filter(id -> Perf.owner(model, id).equals(node.ctrlId))
                .forEach(id -> out.add(object(Model.LUN, id, model.name(Model.LUN, id), t, period)));
        model.ids(Model.HOST).stream().filter(id -> Integer.parseInt(id) % model.nodes.size() == index)
                .forEach(id -> out.add(object(Model.HOST, id, model.name(Model.HOST, id), t, period)));
        if (index == 0) {
            model.ids(Model.POOL).forEach(id -> out.add(object(Model.POOL, id, model.name(Model.POOL, id), t, period)));
        }
        return out;
    }

    private PerfStatHisObject object(int type, String id, String name, long t, long period) {
        PerfStatHisObject obj = new PerfStatHisObject();
        obj.setObjectType(type);
        obj.setResId(id);
        obj.setResName(name);
        obj.setStartTime(t);
        obj.setPeriod(period);
        obj.setDataTypes(Perf.METRICS);
        obj.getData().add(Perf.values(model, type, id, t));
        return obj;
    }

    private String fileName(Node node, String kind, long t) {
        return "PerfData_StandIn_SN_" + model.sn + "_" + node.ctrlId + "_" + kind + "_" + node.ctrlId + "_"
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(t)) + ".tgz";
    }

    /** Writes the samples (one object entry each) as a .tgz, renamed into place when complete. */
    private void write(Path dir, String name, long start, long period, List<PerfStatHisObject> objects) throws IOException {
        Files.createDirectories(dir);
        PerfStatHisFileInfo info = new PerfStatHisFileInfo();
        info.setStartTime(start);
        info.setPeriod(period);
        objects.forEach(o -> info.getObjectTypeToDatasMapping()
                .computeIfAbsent(o.getObjectType(), k -> new ArrayList<>()).add(o));
        File data = Files.createTempFile("perfstat", ".dat").toFile();
        Path tmp = dir.resolve(name + ".tmp");
        try {
            PerfStatHisFileProxy.write(data, info);
            try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(tmp))) {
                tar(out, name.replace(".tgz", ".dat"), Files.readAllBytes(data.toPath()), start);
            }
            Files.move(tmp, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(data.toPath());
            Files.deleteIfExists(tmp);
        }
    }

    /** A ustar archive of one regular file. */
    private static void tar(OutputStream out, String name, byte[] content, long mtime) throws IOException {
        byte[] head = new byte[512];
        String[][] fields = {{"0", name}, {"100", "0000644"}, {"108", "0000000"}, {"116", "0000000"},
            {"124", String.format("%011o", content.length)}, {"136", String.format("%011o", mtime / 1000)},
            {"148", "        "}, {"156", "0"}, {"257", "ustar"}, {"263", "00"}};
        for (String[] f : fields) {
            byte[] b = f[1].getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(b, 0, head, Integer.parseInt(f[0]), b.length);
        }
        int sum = 0;
        for (byte b : head) {
            sum += b & 0xff;
        }
        byte[] check = String.format("%06o\0 ", sum).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(check, 0, head, 148, check.length);
        out.write(head);
        out.write(content);
        out.write(new byte[(512 - content.length % 512) % 512 + 1024]);
    }

    private static void prune(Path dir, long before) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                if (Files.getLastModifiedTime(f).toMillis() < before) {
                    Files.deleteIfExists(f);
                }
            }
        }
    }

    /** Files of one kind on every node, oldest first: {node, SFTP path, time (s), size}. */
    List<JSONObject> files(String dir, String nodeId) throws IOException {
        List<JSONObject> out = new ArrayList<>();
        for (Node node : model.nodes) {
            Path base = home(node).resolve(dir.substring(1));
            if ((nodeId != null && !nodeId.equals(node.nodeId)) || !Files.isDirectory(base)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(base)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".tgz")).collect(Collectors.toList())) {
                    JSONObject file = new JSONObject(new LinkedHashMap<>());
                    String name = f.getFileName().toString();
                    file.put("CMO_FILE_NODE_ID", node.nodeId);
                    file.put("CMO_STATISTIC_FILE", String.join(",", node.ips) + "," + node.nodeId + ":/"
                            + home(node).relativize(f));
                    file.put("CMO_FILE_UPDATE_TIME", timeOf(name) / 1000);
                    file.put("CMO_FILE_UPDATE_SIZE", String.valueOf(Files.size(f)));
                    file.put("CMO_FILE_TAG", timeOf(name) / 1000 + "_" + node.nodeId);
                    out.add(file);
                }
            }
        }
        out.sort(Comparator.comparing((JSONObject f) -> f.getString("CMO_FILE_TAG")));
        return out;
    }

    private static long timeOf(String name) {
        String stamp = name.replaceAll(".*_(\\d{14})\\.tgz$", "$1");
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss").parse(stamp).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    /** Commands run over SSH on a controller: the cache-clearing scripts; anything else is unknown. */
    private static final class Exec implements Command {
        private final Node node;
        private final String command;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exit;

        Exec(Node node, String command) {
            this.node = node;
            this.command = command;
        }

        @Override
        public void start(ChannelSession channel, Environment env) throws IOException {
            boolean known = command.matches("(sudo )?sh /OSM/(script|coffer_bin/pms)/oam_pms\\.sh clear");
            LOG.info("controller {} runs '{}'{}", node.ctrlId, command, known ? "" : " (unknown command)");
            (known ? out : err).write((known ? "cache cleared\n" : "command not found\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            err.flush();
            exit.onExit(known ? 0 : 127);
        }

        @Override
        public void destroy(ChannelSession channel) {
        }

        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            this.exit = callback;
        }
    }
}
