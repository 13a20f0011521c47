/*
 * Checks the temporary download that the embedded application starts before Spring. For
 * controllers 0 and 1, every real-time file on the simulated array except the newest must reach
 * the local temporary directory. Files fetched earlier must not be rewritten when later rounds
 * run. The first wait records each fetched file's modification time. The second wait lets new
 * files arrive, and then the times are compared. The service is stopped and the directory cleared
 * even when the test fails.
 */
package com.huawei.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.sr.module.download.service.PerfFileDownloadTempService;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The download that main starts before Spring: each controller's real-time files but the newest go to
 * the temporary directory, each once.
 */
class PreSpringDownloadJobsTest {
    @Test
    void realtimeFilesButTheNewestArePulledOnceBeforeSpring() throws Exception {
        // Without a Spring context, the simulated array has to be started here.
        TestArray.start();
        PerfFileDownloadTempService service = EmbeddedSrApplication.perfFileDownloadTempService;
        // Starts the download rounds that write to the temporary path below.
        service.initTempDownload();
        Path local = Paths.get("/OSM/data/omm/pms/tempPath");
        // Name as "node/file" mapped to its last-modified time, rebuilt on every poll so it holds
        // the state of the poll that passed.
        Map<String, Long> seen = new HashMap<>();
        try {
            // Passes once, for both nodes, all remote files but the newest are local and the
            // newest is not. For example, remote {a, b, c} gives newest c; local {a, b} passes,
            // while {a, b, c} fails. An empty remote listing keeps the wait going.
            ProgramTest.await(60, () -> {
                seen.clear();
                for (String node : new String[] {"0", "1"}) {
                    TreeSet<String> remote = DataCollectionJobsTest.standinFiles(node, DataCollectionJobsTest.REALTIME);
                    String newest = remote.pollLast();
                    File[] files = local.resolve(node).toFile().listFiles();
                    TreeSet<String> fetched = new TreeSet<>();
                    // A missing node directory makes listFiles return null and is treated as
                    // empty.
                    for (File file : files == null ? new File[0] : files) {
                        fetched.add(file.getName());
                        seen.put(node + "/" + file.getName(), file.lastModified());
                    }
                    if (remote.isEmpty() || !fetched.containsAll(remote) || fetched.contains(newest)) {
                        return false;
                    }
                }
                return true;
            });
            // until later rounds have fetched a new file of each controller: nothing fetched before is fetched again
            ProgramTest.await(60, () -> Stream.of("0", "1").allMatch(node -> {
                String[] names = local.resolve(node).toFile().list();
                return names != null && Stream.of(names).anyMatch(name -> !seen.containsKey(node + "/" + name));
            }));
            // Each earlier file keeps its modification time, which shows it was not fetched again.
            seen.forEach((name, modified) -> assertEquals(modified, local.resolve(name).toFile().lastModified(), name));
        } finally {
            // Stopping here keeps the rounds from running on and leaves an empty directory for
            // later tests.
            service.stopTempDownloadAndClearTempDir();
        }
    }
}
