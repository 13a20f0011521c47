/*
 * Checks the northbound performance API for this array's serial number against a running program
 * and a simulated array. It covers latest indicator values, statistic files listed and then
 * downloaded by tag, and the toolkit packing of history files by day. Each test sends calls
 * through the inherited call and code helpers with the administrator session cookie. Downloads go
 * through download and are read back with tarEntries. Errors on v1 paths are read from
 * "error.code" by error, and other replies from "result.code" by code.
 */
package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.exception.PerfApiException;
import com.huawei.sr.module.communal.query.task.PerformanceFileCopyPeriod;
import com.huawei.sr.service.PerfApiService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;

/**
 * The northbound performance API of the array's serial number (latest values, statistic files) and the
 * toolkit package of history files, in profile remote with tempTest=no (the normal start on the array
 * stand-in): the history folder and the packing script's are one.
 */
@ActiveProfiles(value = "remote", inheritProfiles = false)
@TestPropertySource(properties = "tempTest=no")
class NorthboundApiJobsTest extends ProgramTest {
    /**
     * Path prefix for every v1 call; a different serial number is expected to be refused.
     */
    private static final String SN = "/2102350000STANDIN01";

    /**
     * Reads the v1 error form, "error.code", unlike the inherited code helper, which reads
     * "result.code"; a reply without an "error" object fails here.
     */
    private static int error(JSONObject reply) {
        return reply.getJSONObject("error").getIntValue("code");
    }

    /**
     * Unlike call, no JSON body or content type is sent and the body is kept as raw bytes, so gzip
     * archives reach tarEntries unchanged; the administrator session cookie is still needed.
     */
    private ResponseEntity<byte[]> download(String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "session=" + TestArray.TOKEN);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
    }

    /**
     * Gunzips the bytes, then walks the tar stream and returns entry names in archive order; an
     * empty archive gives an empty list, and bytes that are not gzip throw IOException.
     */
    private static List<String> tarEntries(byte[] tgz) throws IOException {
        List<String> names = new ArrayList<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(tgz)))) {
            for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    /** Latest values, read from the database (system) or from the array (controllers). */
    @Test
    void latestValuesOfTheArraysSerialNumber() throws InterruptedException {
        JSONObject system = call(HttpMethod.GET, SN + "/performance_data?object_type=201&indicators=[22,21]", null);
        // The latest system values may not be in the database right after start, so the query is
        // repeated every 2 s while "data" is empty, for at most 90 s; after that the assertions
        // below run on whatever came last.
        for (long deadline = System.currentTimeMillis() + 90_000; system.getJSONArray("data").isEmpty()
            && System.currentTimeMillis() < deadline; Thread.sleep(2_000)) {
            system = call(HttpMethod.GET, SN + "/performance_data?object_type=201&indicators=[22,21]", null);
        }
        assertEquals(0, error(system), system.toJSONString());
        JSONObject point = system.getJSONArray("data").getJSONObject(0);
        assertEquals("0", point.getString("object_id"));
        assertEquals(2, point.getJSONArray("indicator_values").size());
        // Only the first of the two requested values is checked to be non-negative.
        assertTrue(point.getJSONArray("indicator_values").getDoubleValue(0) >= 0, system.toJSONString());

        JSONObject controller = call(HttpMethod.GET, SN + "/performance_data?object_type=207&object_list=0A&indicators=[22]", null);
        assertEquals("0A", controller.getJSONArray("data").getJSONObject(0).getString("object_id"), controller.toJSONString());

        // A serial number other than this array's gets -401 in the result form, not the v1 error
        // form.
        JSONObject other = call(HttpMethod.GET, "/2102350000OTHER0001/performance_data?object_type=201", null);
        assertEquals(-401, code(other));
        // a parameter error on a v1 path is told in the v1 form
        assertEquals(65540, error(call(HttpMethod.GET, SN + "/performance_data?object_type=system", null)));
    }

    /** Statistic files: a file the listing names by a tag is downloaded once, by SFTP from its controller. */
    @Test
    void listedStatisticFilesAreExportedByTag() throws IOException {
        // The same steps run for both listings; the tag comes from the listing's first file.
        for (String kind : new String[] {"realtime", "history"}) {
            JSONObject listing = call(HttpMethod.GET, SN + "/" + kind + "_performance_statistic_file", null);
            JSONArray files = listing.getJSONArray("data");
            assertFalse(files.isEmpty(), listing.toJSONString());
            String tag = files.getJSONObject(0).getString("CMO_STATISTIC_FILE");
            // The tag's first letter names its kind; for example, a tag from the "realtime"
            // listing must start with "r".
            assertEquals(kind.substring(0, 1), tag.substring(0, 1));

            ResponseEntity<byte[]> file = download(SN + "/export_performance_statistic_file?tag=" + tag);
            assertEquals(200, file.getStatusCodeValue());
            // Keeps what follows "fileName=" in Content-Disposition; for example, a header ending
            // "fileName=A.tgz" gives "A.tgz".
            String name = file.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION).replaceAll(".*fileName=", "");
            assertTrue(name.startsWith("PerfData_StandIn_SN_2102350000STANDIN01_"), name);
            // The archive holds exactly one entry: the downloaded name with ".tgz" replaced by
            // ".dat".
            assertEquals(List.of(name.replace(".tgz", ".dat")), tarEntries(file.getBody()));
            // A second download of the same tag must give 404, so a listed file is exported only
            // once.
            assertEquals(404, download(SN + "/export_performance_statistic_file?tag=" + tag).getStatusCodeValue());
        }
        // An empty tag is a parameter error, given in the v1 form.
        assertEquals(65540, error(call(HttpMethod.GET, SN + "/export_performance_statistic_file?tag=", null)));
        // from a controller that does not answer, the failure reaches the caller once the retries are used up
        assertThrows(PerfApiException.class, () -> AppContext.getBean(PerfApiService.class)
            .downloadFileStreamRetry("127.0.0.9", "/OSM/coffer_data/perf/history", OutputStream.nullOutputStream(), 22));
        // Statistic file listings are refused for another serial number in the same way as latest
        // values.
        JSONObject other = call(HttpMethod.GET, "/2102350000OTHER0001/realtime_performance_statistic_file", null);
        assertEquals(-401, code(other));
    }

    /** Toolkit: the history files fetched from the controllers are packed by day and downloaded. */
    @Test
    void historyFilesOfTheRangeArePackedAndDownloaded() throws Exception {
        // Runs the history file copy directly, so that files of the last hour exist before packing
        // is requested.
        AppContext.getBean(PerformanceFileCopyPeriod.class).downloadPerformanceFile();
        long now = System.currentTimeMillis();
        // Range of the last hour in epoch milliseconds: start_time is now minus 3,600,000.
        Map<String, Long> range = Map.of("start_time", now - 3_600_000L, "end_time", now);
        // A session with the read-only token gets 1077949058 instead of a packing job.
        assertEquals(1077949058, code(call(TestArray.READONLY_TOKEN, HttpMethod.POST, "/pms/package_files", range)));
        // A start time later than the end time is a parameter error.
        assertEquals(65540, code(call(HttpMethod.POST, "/pms/package_files", Map.of("start_time", now, "end_time", now - 1))));

        Path target = Paths.get(AppContext.getEnvProperties("pms.download.path"), "PMS_ToolKit_hisotry_files.tar.gz");
        // Deleting any earlier package means the existence check below can only pass for the
        // package of this run.
        Files.deleteIfExists(target);
        assertEquals(0, code(call(HttpMethod.POST, "/pms/package_files", range)));
        String status = null;
        // Polls every 500 ms until 30 s after now, and stops on "failed", or on the idle status
        // "--" once the package file exists; on timeout the last status read is what gets
        // asserted.
        for (long deadline = now + 30_000; System.currentTimeMillis() < deadline; Thread.sleep(500)) {
            status = call(HttpMethod.GET, "/pms/package_status", null).getJSONObject("data").getString("status");
            if ("failed".equals(status) || "--".equals(status) && Files.exists(target)) {
                break;
            }
        }
        assertEquals("--", status);
        ResponseEntity<byte[]> tgz = download("/pms/download");
        List<String> entries = tarEntries(tgz.getBody());
        // Allowed day folders run from the start time's date in the system zone to today. Dates
        // are in yyyy-MM-dd form, so comparing strings orders them by date; for example, at 00:30
        // the start falls on the previous day and entries of both days pass.
        String first = LocalDate.ofInstant(Instant.ofEpochMilli(now - 3_600_000L), ZoneId.systemDefault()).toString();
        String last = LocalDate.now().toString();
        assertTrue(entries.stream().anyMatch(e -> e.endsWith(".tgz")), entries.toString());
        for (String entry : entries) {
            // Each entry must sit under a day folder; a name without '/' makes substring throw and
            // the test fail.
            String day = entry.substring(0, entry.indexOf('/'));
            assertTrue(day.compareTo(first) >= 0 && day.compareTo(last) <= 0, entries.toString());
        }
        // the package is handed out once
        assertEquals(1073754407, code(call(HttpMethod.GET, "/pms/download", null)));
    }
}
