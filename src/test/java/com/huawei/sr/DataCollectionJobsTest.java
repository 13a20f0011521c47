package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.collect.service.PerfCollect;
import com.huawei.sr.module.communal.query.task.LunTopCaculatePeriod;
import com.huawei.sr.module.communal.query.task.PerformanceFileCopyPeriod;
import com.huawei.sr.module.database.Database;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType.ObjectTypeEnum;
import com.huawei.thirdpart.ism.report.sdk.model.collect.PerfStatHisObject;
import com.huawei.thirdpart.ism.report.sdk.util.collect.PerfStatHisFileProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Collection: real-time files pulled from the controllers and parsed, history files copied and parsed,
 * resource relations refreshed, and the TopN cache computed, all on what the array stand-in produces.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataCollectionJobsTest extends ProgramTest {
    /**
     * Relative path of the real-time files under each controller directory; it is joined with
     * /OSM/standin/controllers/node<n> when listing and reading them.
     */
    static final String REALTIME = "OSM/data/omm/perf/perf_backup/realtime_data";
    /**
     * Relative path of the history files; inside it the files sit in per-day folders named
     * yyyyMMdd, which standinFiles reaches by walking the tree.
     */
    private static final String HISTORY = "OSM/coffer_data/perf/history";
    /**
     * Indicator id compared throughout: it selects the column read in fileValues and the entry
     * read from the TopN cache.
     */
    private static final String THROUGHPUT = "22";

    /**
     * Waits until the download cache lists every real-time file of both nodes except the newest,
     * then checks that no name is cached twice. It then watches the "repeat" logger until each
     * controller has had a new file fetched, and requires that none of those fetched names was
     * already cached.
     */
    @Test
    @Order(1)
    void realtimeFilesArePulledOnceFromEachController() throws Exception {
        // The program keeps the names it has downloaded here, as a JSON array of strings.
        Path cacheFile = Paths.get("/OSM/data/omm/pms/data/cache.temp");
        List<String> cache = new ArrayList<>();
        await(60, () -> {
            // Cleared on every poll, so a failed or partial read never leaves names from an
            // earlier attempt.
            cache.clear();
            List<String> read;
            try {
                read = JSON.parseArray(Files.readString(cacheFile), String.class);
            } catch (IOException e) {
                // A missing or unreadable file counts as not done yet, so await tries again.
                return false;
            }
            // null while the program rewrites the file
            if (read == null) {
                return false;
            }
            cache.addAll(read);
            return Stream.of("0", "1").allMatch(node -> {
                TreeSet<String> remote = standinFiles(node, REALTIME);
                // The newest file may have appeared after the program's last pull, so only the
                // older ones are required; pollLast removes the greatest name of the sorted set.
                remote.pollLast();
                return cache.containsAll(remote);
            });
        });
        // A repeated name makes the list longer than its set: three entries with one repeated give
        // 3 against 2.
        assertEquals(cache.size(), new HashSet<>(cache).size(), "a file is in the download cache twice");
        // Captures this logger's events only from here on, so only downloads made after the cache
        // was checked are seen.
        ListAppender<ILoggingEvent> downloads = new ListAppender<>();
        downloads.start();
        ((Logger) LoggerFactory.getLogger("repeat")).addAppender(downloads);
        // the next rounds fetch the new files of both controllers only
        List<String> fetched = new ArrayList<>();
        await(60, () -> {
            // AppenderBase appends under the appender's own lock, so holding that lock while
            // copying keeps the list from changing under the stream.
            synchronized (downloads) {
                fetched.clear();
                downloads.list.stream().map(ILoggingEvent::getFormattedMessage).filter(m -> m.startsWith("File downloaded"))
                    .forEach(fetched::add);
            }
            // Names containing _0A_ and _0B_ tell the two controllers' files apart; the wait ends
            // once each controller has at least one download.
            return fetched.stream().anyMatch(m -> m.contains("_0A_")) && fetched.stream().anyMatch(m -> m.contains("_0B_"));
        });
        // No new download message may mention a name that the cache held before, so no file is
        // fetched a second time.
        fetched.forEach(m -> assertFalse(cache.stream().anyMatch(m::contains), m));
    }

    @Test
    @Order(2)
    void parsedValuesAreTheControllersValuesAndTheirSums() throws Exception {
        // Types 11, 207 and 21 are read straight from the files; 256, 14 and 201 are checked
        // against sums of other entries (see expected).
        JSONObject body = JSON.parseObject("{\"objects\":[{\"object_type\":\"11\",\"indicators\":[22],\"ids\":[\"0\"]},"
            + "{\"object_type\":\"207\",\"indicators\":[22],\"ids\":[\"0A\"]},{\"object_type\":\"21\",\"indicators\":[22],\"ids\":[\"1\"]},"
            + "{\"object_type\":\"256\",\"indicators\":[22],\"ids\":[\"0\"]},{\"object_type\":\"14\",\"indicators\":[22],\"ids\":[\"0\"]},"
            + "{\"object_type\":\"201\",\"indicators\":[22],\"ids\":[\"0\"]}]}");
        JSONArray data = new JSONArray();
        // the backlog of the files the array wrote before the start is parsed first
        await(90, () -> {
            // The window is recomputed on each poll, so it always ends at the current time.
            body.put("begin_time", System.currentTimeMillis() - 60_000);
            body.put("end_time", System.currentTimeMillis());
            data.clear();
            data.addAll(call(HttpMethod.POST, "/pms/performance_data", body).getJSONArray("data"));
            // Six is the number of objects in the request; fewer means some series is not served
            // yet.
            return data.size() == 6 && data.stream().allMatch(s -> ((JSONObject) s).getJSONArray("timestamp").size() >= 3);
        });
        Map<String, Long> values = new HashMap<>();
        for (String node : new String[] {"0", "1"}) {
            // Values from all files of both nodes go into one map keyed by type:id:time, so
            // entries from different files only collide when they report the same object at the
            // same time.
            for (String name : standinFiles(node, REALTIME)) {
                values.putAll(fileValues(Paths.get("/OSM/standin/controllers/node" + node, REALTIME, name)));
            }
        }
        for (int i = 0; i < data.size(); i++) {
            int compared = 0;
            JSONObject series = data.getJSONObject(i);
            JSONArray times = series.getJSONArray("timestamp");
            for (int j = 0; j < times.size(); j++) {
                long t = times.getLongValue(j);
                // Null when no file holds that point, or for a sum when any member is missing;
                // such points are skipped.
                Long expected = expected(values, series.getString("object_type"), series.getString("id"), t);
                if (expected != null) {
                    // Served values are doubles and are rounded before being compared with the
                    // files' long values, so 1234.4 becomes 1234.
                    assertEquals(expected, Math.round(series.getJSONArray("indicator_values").getDoubleValue(j)),
                        series.getString("object_type") + "/" + series.getString("id") + " at " + t);
                    compared++;
                }
            }
            // Stops a series from passing when none of its points is covered by a file and nothing
            // was compared.
            assertTrue(compared > 0, series.toJSONString());
        }
    }

    /**
     * Lists the history files of the last two hours on both nodes, runs the copy job and expects
     * each file under the download path in a folder named for its local day. It then records two
     * history ranges and runs the history collection. Only the recent range may be left, and the
     * older gap must be served with the values of the matching 0A history file.
     */
    @Test
    @Order(3)
    void historyFilesAreCopiedAndARecordedGapIsParsedFromThem() throws Exception {
        // the files the controllers hold when the copy starts (the stand-in adds one every five minutes)
        TreeSet<String> remote = new TreeSet<>();
        // Only files whose name time lies within the last two hours are expected to be copied.
        long oldest = System.currentTimeMillis() - 2 * 3600_000L;
        for (String node : new String[] {"0", "1"}) {
            standinFiles(node, HISTORY).stream().filter(name -> fileTime(name) >= oldest).forEach(remote::add);
        }
        // Called directly, so the copy has finished before the files are checked.
        AppContext.getBean(PerformanceFileCopyPeriod.class).downloadPerformanceFile();
        String target = AppContext.getEnvProperties("pms.download.path");
        for (String name : remote) {
            // The folder is the file's name time as a local date, so a file stamped just after
            // local midnight belongs in the new day's folder.
            String day = LocalDate.ofInstant(java.time.Instant.ofEpochMilli(fileTime(name)), ZoneId.systemDefault()).toString();
            assertTrue(Paths.get(target, day, name).toFile().isFile(), name);
        }
        // Requires enough listed files for the gap below to fall on one of them.
        assertTrue(remote.size() >= 10, remote.toString());

        // a gap the real-time files never covered (an hour ago) and one that ended minutes ago
        long span = fileTime(remote.first()) + 300_000L;
        // The gap starts five minutes after the oldest listed file and lasts five minutes: an
        // oldest file at time T gives the range T+300000 to T+600000.
        TimeRange gap = new TimeRange(span, span + 300_000L);
        // One minute long, ending three minutes before now.
        TimeRange recent = new TimeRange(System.currentTimeMillis() - 240_000L, System.currentTimeMillis() - 180_000L);
        IBaseQuery query = AppContext.getBean(IBaseQuery.class);
        for (TimeRange range : new TimeRange[] {gap, recent}) {
            // Each range is saved through a RocksDB write batch under his_range, and the batch is
            // then written to the database; try-with-resources closes both native objects.
            try (WriteBatch batch = new WriteBatch(); WriteOptions options = new WriteOptions()) {
                query.saveHisRange(batch, range, "his_range");
                AppContext.getBean(Database.class).getRocksdb().write(options, batch);
            }
        }
        // Runs synchronously; the ranges it fills are removed from his_range.
        AppContext.getBean(PerfCollect.class).collectHisData();
        List<String> left = query.queryHisRange("his_range").stream().map(JSON::toJSONString).collect(Collectors.toList());
        // Ranges are compared as JSON text: the gap must be gone, leaving only the recent range.
        assertEquals(List.of(JSON.toJSONString(recent)), left);

        JSONObject body = JSON.parseObject("{\"objects\":[{\"object_type\":\"11\",\"indicators\":[22],\"ids\":[\"0\"]}]}");
        body.put("begin_time", gap.getStartTime());
        body.put("end_time", gap.getEndTime());
        JSONObject series = call(HttpMethod.POST, "/pms/performance_data", body).getJSONArray("data").getJSONObject(0);
        // The controller 0A history file whose name time equals the gap start; orElseThrow fails
        // the test if none was listed.
        String name = remote.stream().filter(n -> n.contains("_0A_HIS_") && fileTime(n) == span).findFirst().orElseThrow();
        // The day folder is span formatted as yyyyMMdd in the default time zone, matching the
        // per-day layout of the history directory.
        Map<String, Long> values = fileValues(Paths.get("/OSM/standin/controllers/node0", HISTORY).resolve(
            new java.text.SimpleDateFormat("yyyyMMdd").format(span)).resolve(name));
        JSONArray times = series.getJSONArray("timestamp");
        assertFalse(times.isEmpty());
        for (int j = 0; j < times.size(); j++) {
            // A served time that is missing from the file yields null and fails the comparison.
            assertEquals(values.get("11:0:" + times.getLongValue(j)),
                Math.round(series.getJSONArray("indicator_values").getDoubleValue(j)), "at " + times.getLongValue(j));
        }
        // Removes the recent range so it does not stay recorded for later collections.
        try (WriteBatch batch = new WriteBatch(); WriteOptions options = new WriteOptions()) {
            query.deleteHisRange(batch, recent, "his_range");
            AppContext.getBean(Database.class).getRocksdb().write(options, batch);
        }
    }

    @Test
    @Order(4)
    void relationsAreStoredAndAnAnnouncedGroupChangeIsTakenIn() throws Exception {
        IBaseQuery query = AppContext.getBean(IBaseQuery.class);
        // Value used as the key of queryResMapInfo for lun groups.
        int lunGroup = ObjectTypeEnum.LUN_GROUP.getValue();
        // links by their array type: FC/iSCSI to hosts (1), to other arrays (2, stored as eFC/eiSCSI); primary replications
        Map<ObjectTypeEnum, Set<String>> expected = Map.of(ObjectTypeEnum.FC_LINK, Set.of("0"), ObjectTypeEnum.EFC_LINK, Set.of("1"),
            ObjectTypeEnum.EISCSI_LINK, Set.of("1"), ObjectTypeEnum.IP_LINK, Set.of("0"), ObjectTypeEnum.REMOTE_DEVICE, Set.of("0"),
            ObjectTypeEnum.LUN_MIGRATION, Set.of("0"), ObjectTypeEnum.LUN_GROUP, Set.of("0", "1"),
            ObjectTypeEnum.HOSTGROUP, Set.of("0", "1"), ObjectTypeEnum.REMOTEREPLICATION, Set.of("LUN_002 \u279c LUN_002_DR"));
        // Each type's entry is replaced on every poll, so no value survives from an earlier
        // attempt.
        Map<ObjectTypeEnum, Set<String>> stored = new HashMap<>();
        // a refresh stores the group relations first and these resources last
        await(30, () -> {
            for (ObjectTypeEnum type : expected.keySet()) {
                // Resources of each type are stored in the default column family under
                // resource_<type value>, as a JSON array of records.
                byte[] value = query.queryDataByKey(AppContext.getBean(Database.class).getFamilyHandleMap().get("default"),
                    ("resource_" + type.getValue()).getBytes(StandardCharsets.UTF_8));
                // Replications are matched by resName and all other types by resId.
                String field = type == ObjectTypeEnum.REMOTEREPLICATION ? "resName" : "resId";
                // A type not yet stored counts as an empty set, which keeps the wait going.
                stored.put(type, value == null ? Set.of() : JSON.parseArray(new String(value, StandardCharsets.UTF_8)).stream()
                    .map(r -> ((JSONObject) r).getString(field)).collect(Collectors.toSet()));
            }
            return expected.equals(stored);
        });
        // Group 0 holds members 0, 1 and 2, and group 1 holds 3 and 4.
        assertEquals("{\"0\":[\"0\",\"1\",\"2\"],\"1\":[\"3\",\"4\"]}", JSON.toJSONString(query.queryResMapInfo(lunGroup)));
        assertEquals("{\"0\":[\"0\",\"1\"],\"1\":[\"2\"]}",
            JSON.toJSONString(query.queryResMapInfo(ObjectTypeEnum.HOSTGROUP.getValue())));

        try {
            standIn("PUT", "http://127.0.0.1:8198/standin/lungroup/1", "{\"members\":[\"3\",\"4\",\"5\"]}");
            // Compared as a list, so the members must arrive as 3, 4, 5 in that order.
            await(30, () -> List.of("3", "4", "5").equals(query.queryResMapInfo(lunGroup).get("1")));
            // a group left empty drops out
            standIn("PUT", "http://127.0.0.1:8198/standin/lungroup/1", "{\"members\":[]}");
            await(30, () -> !query.queryResMapInfo(lunGroup).containsKey("1"));
        } finally {
            // Puts back the two members checked above, so the relation map ends as it started.
            standIn("PUT", "http://127.0.0.1:8198/standin/lungroup/1", "{\"members\":[\"3\",\"4\"]}");
        }
    }

    /**
     * Runs the TopN computation, waits for its pool to go idle and reads the Top_0.5H and
     * Bottom_0.5H lists for indicator 22 from the cached JSON. The lists are then checked against
     * the half-hour averages served for objects 0 to 5.
     */
    @Test
    @Order(5)
    void lunTopNIsRankedOnTheStoredAverages() throws Exception {
        // The compared half hour ends at this time, taken before the computation starts.
        long now = System.currentTimeMillis();
        LunTopCaculatePeriod period = AppContext.getBean(LunTopCaculatePeriod.class);
        period.caculateLunTopData();
        // the ranking runs on the period's pool: until each task it was given has stored its lists
        ThreadPoolExecutor pool = ((ThreadPoolTaskExecutor) ReflectionTestUtils.getField(period, "executor")).getThreadPoolExecutor();
        // getTaskCount counts queued and running tasks as well, so equal counts mean nothing is
        // pending; both counts are approximate, so they are polled again until they agree.
        await(60, () -> pool.getCompletedTaskCount() == pool.getTaskCount());
        IBaseQuery query = AppContext.getBean(IBaseQuery.class);
        // The cache is a JSON object keyed by indicator id, each entry holding ranked id lists
        // such as Top_0.5H and Bottom_0.5H.
        JSONObject cache = JSON.parseObject(new String(query.queryDataByKey(query.getConfigTable(),
            "CACHE_TOPN_LUN".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        List<String> top = cache.getJSONObject(THROUGHPUT).getJSONArray("Top_0.5H").toJavaList(String.class);
        List<String> bottom = cache.getJSONObject(THROUGHPUT).getJSONArray("Bottom_0.5H").toJavaList(String.class);

        JSONObject body = JSON.parseObject("{\"objects\":[{\"object_type\":\"11\",\"indicators\":[22],"
            + "\"ids\":[\"0\",\"1\",\"2\",\"3\",\"4\",\"5\"]}]}");
        // Half an hour, 1800000 ms, back from now.
        body.put("begin_time", now - 1800_000L);
        body.put("end_time", now);
        Map<String, Double> average = new HashMap<>();
        JSONArray data = call(HttpMethod.POST, "/pms/performance_data", body).getJSONArray("data");
        for (int i = 0; i < data.size(); i++) {
            // Mean of the served points; an object with no points gets -1.
            average.put(data.getJSONObject(i).getString("id"), data.getJSONObject(i).getJSONArray("indicator_values")
                .stream().mapToDouble(v -> Double.parseDouble(v.toString())).average().orElse(-1));
        }
        // Both lists must rank exactly the served objects, no more and no fewer.
        assertEquals(average.keySet(), Set.copyOf(top));
        assertEquals(average.keySet(), Set.copyOf(bottom));
        double max = average.values().stream().mapToDouble(Double::doubleValue).max().orElseThrow();
        double min = average.values().stream().mapToDouble(Double::doubleValue).min().orElseThrow();
        // A 2% margin allows for this window not matching the job's exactly: with a largest
        // average of 100, the first of Top_0.5H needs at least 98.
        assertTrue(average.get(top.get(0)) >= max * 0.98, top + " " + average);
        // Likewise, the first of Bottom_0.5H may be at most 2% above the smallest average, so at
        // most 51 for a smallest of 50.
        assertTrue(average.get(bottom.get(0)) <= min * 1.02, bottom + " " + average);
    }

    /**
     * For 256, 14 and 201 the expected value is the sum of the listed member entries at time t,
     * with id ignored; otherwise it is the file value under type:id:t. For example, 11:0, 11:1 and
     * 11:2 holding 5, 7 and 9 at t give 21 for 256.
     */
    private static Long expected(Map<String, Long> values, String type, String id, long t) {
        switch (type) {
            case "256":
                return sum(values, t, "11:0", "11:1", "11:2");
            case "14":
                return sum(values, t, "21:0", "21:1");
            case "201":
                return sum(values, t, "207:0A", "207:0B");
            default:
                return values.get(type + ":" + id + ":" + t);
        }
    }

    /**
     * Adds the values of the keys at time t, and returns null as soon as one is missing, so a
     * partial sum is never compared.
     */
    private static Long sum(Map<String, Long> values, long t, String... keys) {
        long sum = 0;
        for (String key : keys) {
            Long value = values.get(key + ":" + t);
            if (value == null) {
                return null;
            }
            sum += value;
        }
        return sum;
    }

    /**
     * Throughput of every object in one of the stand-in's files, by "type:id:time".
     */
    static Map<String, Long> fileValues(Path tgz) throws Exception {
        // Unpacks only the first entry of the .tgz into a new temp directory as file data and
        // parses that directory with PerfStatHisFileProxy. For each object it keeps the first data
        // row's value in the column whose type is indicator 22, then removes the file and the
        // directory.
        Path dir = Files.createTempDirectory("perffile");
        // getNextEntry moves the stream to the first entry, so the copy reads that entry's bytes
        // only.
        try (InputStream in = new TarArchiveInputStream(new GzipCompressorInputStream(Files.newInputStream(tgz)))) {
            ((TarArchiveInputStream) in).getNextEntry();
            Files.copy(in, dir.resolve("data"));
        }
        Map<String, Long> values = new HashMap<>();
        // Keys are type:id:start time, matching the type:id:t keys looked up by expected.
        PerfStatHisFileProxy.queryPerfStatHisFileInfo(dir.toString(), false).getObjectTypeToDatasMapping().values()
            .forEach(objects -> objects.forEach((PerfStatHisObject o) -> values.put(o.getObjectType() + ":" + o.getResId()
                + ":" + o.getStartTime(), o.getData().get(0)[o.getDataTypes().indexOf(Integer.valueOf(THROUGHPUT))])));
        Files.delete(dir.resolve("data"));
        Files.delete(dir);
        return values;
    }

    /**
     * Walks the node's directory recursively and returns the .tgz file names sorted by name. A
     * failed listing is retried, and after the fifth failed attempt IllegalStateException is
     * thrown.
     */
    static TreeSet<String> standinFiles(String node, String dir) {
        for (int attempt = 1; ; attempt++) {
            // Files.walk can also fail while the stream is being read, which surfaces as
            // UncheckedIOException, so both exceptions are caught.
            try (Stream<Path> files = Files.walk(Paths.get("/OSM/standin/controllers/node" + node, dir))) {
                return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".tgz"))
                    .collect(Collectors.toCollection(TreeSet::new));
            } catch (IOException | UncheckedIOException e) {
                // the stand-in renamed a file it was writing while it was listed
                if (attempt == 5) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Reads the 14 digits just before .tgz at the end of the name as yyyyMMddHHmmss in the default
     * time zone; a name that does not parse raises IllegalArgumentException carrying the name.
     */
    private static long fileTime(String name) {
        try {
            return new java.text.SimpleDateFormat("yyyyMMddHHmmss").parse(name.replaceAll(".*_(\\d{14})\\.tgz$", "$1")).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(name, e);
        }
    }
}
