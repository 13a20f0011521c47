/*
 * Downloads finished .tgz performance files from every controller and IP node over SFTP into a
 * local temp tree, with one pool task per node. executeDownload first restores the record of
 * downloaded names from a JSON cache file and moves an older temp directory, then, under
 * PERF_FILE_DIR_LOCK, submits a GetSftpFile per node and waits up to 30 seconds on a latch that
 * each entry counts down exactly once. The static parsedFiles queue is shared by all tasks: it
 * filters names already fetched, grows with each successful download, drops its oldest name past
 * 4000 and is written back to the cache file. A time-change event clears it.
 */
package com.huawei.sr.module.download.service;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.annotation.Module;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.event.TimeChangeEvent;
import com.huawei.sr.module.collect.bean.SFTPTransfer;
import com.huawei.sr.module.collect.service.ConnectionFactory;
import com.huawei.sr.module.download.ClusterIpInfo;
import com.huawei.sr.sdk.util.LogUtils;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.sr.utils.NodeType;
import com.huawei.sr.utils.PerfFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.sshd.client.subsystem.sftp.SftpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

/**
 * perf files download class
 *
 */
@Module("download")
public class PerfFileDownloadService implements ApplicationListener<TimeChangeEvent> {
    /**
     * Taken with tryLock in executeDownload, so a scheduled run that finds a previous run still
     * holding it skips its download instead of waiting.
     */
    public static final Lock PERF_FILE_DIR_LOCK = new ReentrantLock();

    public static final Lock HIS_PERF_FILE_DIR_LOCK = new ReentrantLock();

    public static final Lock HIS_RANGE_TIME_LOCK = new ReentrantLock();

    private static final String CACHE_DATA_FILE = "/OSM/data/omm/pms/data/cache.temp";

    /**
     * Age threshold in milliseconds: a remote file changed 1500 ms before the listing is left for
     * a later run, and one changed 2500 ms before is taken.
     */
    private static final int TWO_SECONDS_TIME = 2000;

    private static final int MAX_FILES_PER_DEVICE = 4000;

    /**
     * Names already downloaded, oldest at the head, from all nodes together; static, so every task
     * and every run share it.
     */
    private static Queue<String> parsedFiles = new ConcurrentLinkedQueue<>();

    private static final Logger logger = LoggerFactory.getLogger(PerfFileDownloadService.class);

    @Autowired
    private ConnectionFactory connectionFactory;

    /**
     * Nothing is queued here: a task runs only if a thread is free, otherwise it is rejected and skipped.
     * executeDownload raises the maximum to the node count, e.g. 8 nodes give 8 threads and 3
     * nodes still give 5.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 5, 1, TimeUnit.SECONDS,
        new SynchronousQueue<>(), new ThreadPoolExecutor.AbortPolicy());

    /**
     * Ensures the local download root exists with mode 750 before tasks create per-node
     * subdirectories in it; forceMkdir does nothing if the directory is already there.
     */
    private void createPerfTempDir() {
        try {
            File dirPath = new File("/OSM/data/omm/pms/data/tempPath/");
            FileUtils.forceMkdir(dirPath);
            PerfFileUtils.chmod750(dirPath);
        } catch (IOException e) {
            logger.error("Perf temp Directory cannot be created");
        }
    }

    private void loadCacheDataAndCopyTempFiles() {
        File cacheFile = new File(CACHE_DATA_FILE);
        // The file is read only while the queue is empty, so names already in memory are not
        // appended a second time on every run.
        if (parsedFiles.isEmpty() && cacheFile.exists()) {
            try {
                String jsonData = FileUtils.readFileToString(cacheFile, StandardCharsets.UTF_8);
                List<String> data = JSON.parseArray(jsonData, String.class);
                if (CollectionUtils.isNotEmpty(data)) {
                    parsedFiles.addAll(data);
                }
            } catch (Exception e) {
                // A cache that cannot be read or parsed is deleted, so later runs start from an
                // empty history instead of hitting the same error.
                FileUtils.deleteQuietly(new File(CACHE_DATA_FILE));
                logger.error("[Download] error found when load data: {}", e.getMessage());
            }
        }

        File tempDir = new File("/OSM/data/omm/pms/tempPath/");
        if (tempDir.exists() && tempDir.isDirectory()) {
            try {
                // The filter also applies to directories, so a per-node folder is copied unless
                // its own name is in the queue. The whole old directory is deleted afterwards,
                // including skipped entries.
                FileUtils.copyDirectory(tempDir, new File("/OSM/data/omm/pms/data/tempPath/"), file ->
                        !parsedFiles.contains(file.getName()));
                FileUtils.deleteDirectory(tempDir);
            } catch (IOException e) {
                logger.error("[Download] error found when copy temp files: {}", e.getMessage());
            }
        }
    }

    public void executeDownload(ClusterIpInfo clusterIpInfo) {
        loadCacheDataAndCopyTempFiles();
        createPerfTempDir();

        if (PERF_FILE_DIR_LOCK.tryLock()) {
            try {
                executor.setMaximumPoolSize(Math.max(clusterIpInfo.getNodeSize(), 5));
                downloadFileByController(clusterIpInfo);
            } catch (InterruptedException e) {
                logger.error("error when download File: {}", e.getMessage());
                // Restores the interrupt flag, for example when moduleDestroy cancels the
                // scheduled run with interruption.
                Thread.currentThread().interrupt();
            } finally {
                PERF_FILE_DIR_LOCK.unlock();
            }
        }
    }

    private void downloadFileByController(ClusterIpInfo clusterIpInfo) throws InterruptedException {
        // Both maps are read once, so a refresh in between cannot change the node count.
        Map<String, List<String>> controllerMap = clusterIpInfo.getControllerMap();
        Map<String, List<String>> ipNodeMap = clusterIpInfo.getIpNodeMap();
        // The latch counts every entry, valid or not, so each entry that gets no running task must
        // count itself down for await to return before the timeout.
        CountDownLatch taskcount = new CountDownLatch(controllerMap.size() + ipNodeMap.size());
        List<Future> list = new ArrayList<>();

        int controllerSftpPort = MonitorToolUtils.getSftpPort(NodeType.CONTROLLER_NODE);
        for (Map.Entry<String, List<String>> entry : controllerMap.entrySet()) {
            String controllerId = entry.getKey();
            List<String> ips = entry.getValue();
            // Entries with a blank id or no IPs get no task, and the else branch counts them down
            // to keep the latch total matched.
            if (StringUtils.isNotBlank(controllerId) && CollectionUtils.isNotEmpty(ips)) {
                try {
                    list.add(executor.submit(new GetSftpFile(controllerId, controllerMap, taskcount,
                            controllerSftpPort)));
                } catch (RejectedExecutionException e) {
                    // No task exists for this entry, so no finally block would count it down.
                    taskcount.countDown();
                }
            } else {
                taskcount.countDown();
            }
        }

        // IP nodes use their own SFTP port but go through the same submit and count-down handling
        // as controllers.
        int ipNodeSftpPort = MonitorToolUtils.getSftpPort(NodeType.IP_NODE);
        for (Map.Entry<String, List<String>> entry : ipNodeMap.entrySet()) {
            String ipNodeId = entry.getKey();
            List<String> ips = entry.getValue();
            if (StringUtils.isNotBlank(ipNodeId) && CollectionUtils.isNotEmpty(ips)) {
                try {
                    list.add(executor.submit(new GetSftpFile(ipNodeId, ipNodeMap, taskcount,
                            ipNodeSftpPort)));
                } catch (RejectedExecutionException e) {
                    taskcount.countDown();
                }
            } else {
                taskcount.countDown();
            }
        }

        // await returns false on timeout. In that case all SFTP clients are reset and unfinished
        // tasks are interrupted, which frees pool threads for the next run.
        boolean isError = taskcount.await(30, TimeUnit.SECONDS);
        if (!isError) {
            connectionFactory.resetAllSftpClient();
            list.forEach(future -> future.cancel(true));
            logger.warn("File download timeout, reset all sftp connection");
        }
    }

    @Override
    public void onApplicationEvent(TimeChangeEvent event) {
        // Any time change discards the download history, so files still listed remotely can be
        // fetched again. The marker entry keeps the queue non-empty, which stops
        // loadCacheDataAndCopyTempFiles from refilling it from the cache file.
        if (event.getSource().equals("time")) {
            parsedFiles.clear();
            parsedFiles.add("time changed");
        }
    }

    /**
     * Downloads one node's new files: it opens a session through ConnectionFactory with the node's
     * id, map and port, and always counts down the shared latch.
     */
    class GetSftpFile implements Runnable {
        private CountDownLatch taskcount;

        private String controllerId;

        private Map<String, List<String>> controllerMap;

        private int port;

        GetSftpFile(String controllerId, Map<String, List<String>> controllerMap, CountDownLatch taskcount, int port) {
            this.controllerId = controllerId;
            this.controllerMap = controllerMap;
            this.taskcount = taskcount;
            this.port = port;
        }

        private Optional<SFTPTransfer> buidSftp() {
            SFTPTransfer sftpTransfer = connectionFactory.getSftpConn(controllerId, controllerMap, port);
            return null == sftpTransfer ? Optional.empty() : Optional.of(sftpTransfer);
        }

        @Override
        public void run() {
            try {
                Optional<SFTPTransfer> sftpOption = buidSftp();
                // When there is no connection there is nothing to do, and the latch is still
                // counted down in finally.
                sftpOption.ifPresent(this::downloadPerfFiles);
            } catch (Error e) {
                // Errors go to RuntimeUtils.exitSystem. Runtime exceptions are not caught here and
                // end up in the task's Future.
                RuntimeUtils.exitSystem(logger, e);
            } finally {
                taskcount.countDown();
            }
        }

        private void downloadPerfFiles(SFTPTransfer sftp) {
            // Each node gets its own subdirectory named by its id, so files with the same name
            // from different nodes land in separate places.
            File saveDirectory = new File("/OSM/data/omm/pms/data/tempPath/" + controllerId);
            if (!saveDirectory.exists()) {
                saveDirectory.mkdirs();
                PerfFileUtils.chmod750(saveDirectory);
            }
            try {
                List<SftpClient.DirEntry> files = sftp.listFiles("/OSM/data/omm/perf/perf_backup/realtime_data/");
                if (null == files) {
                    return;
                }
                List<String> downloadingFiles = getDownloadFileList(files);
                for (String fileName : downloadingFiles) {
                    boolean success = sftp.download(
                            "/OSM/data/omm/perf/perf_backup/realtime_data/", fileName,
                            "/OSM/data/omm/pms/data/tempPath/" + controllerId + File.separator + fileName);
                    LogUtils.getRepeatLogger().info("File downloaded : {},status={}", fileName, success);
                    // Each name is recorded right after its own download, so names already fetched
                    // stay recorded if a later step of the loop throws.
                    addDownloadedFileToCache(fileName, success);
                }
                // Rewrites the cache file once per node after its loop, with the names of every
                // node in the queue. It is skipped when an IOException ends the loop.
                saveCacheToDisk();
            } catch (IOException e) {
                // if permission denied
                if (e.getMessage().contains("Permission denied")) {
                    // Only a permission error logs the session out, while other I/O errors are
                    // just logged.
                    sftp.logout();
                }
                logger.error("list files failed,err info {}", e.getMessage(), e);
            }
        }

        private List<String> getDownloadFileList(List<SftpClient.DirEntry> files) {
            List<String> remotefiles = new ArrayList<>();
            long currentTime = System.currentTimeMillis();
            for (SftpClient.DirEntry file : files) {
                String filename = file.getFilename();
                long fileModifyTime = file.getAttributes().getModifyTime().toMillis();

                if (filename.endsWith(".tgz") && (currentTime - fileModifyTime) > TWO_SECONDS_TIME) {
                    remotefiles.add(filename);
                }
            }
            // The sort is lexicographic, so perf_10.tgz is downloaded before perf_2.tgz.
            remotefiles.sort(String::compareTo);
            return removeDumplicateFiles(remotefiles);
        }

        private List<String> removeDumplicateFiles(List<String> files) {
            List<String> shouldParsefiles = new ArrayList<>(10);
            files.stream()
                    .filter(fileName -> StringUtils.endsWith(fileName, ".tgz") && !parsedFiles.contains(fileName))
                    .forEach(shouldParsefiles::add);
            return shouldParsefiles;
        }
    }

    /**
     * Synchronized, so node tasks on several threads replace the file one at a time. The JSON is a
     * snapshot of the queue, and other tasks may still be adding to it while it is taken.
     */
    private synchronized void saveCacheToDisk() throws IOException {
        String cacheData = JSON.toJSONString(parsedFiles);
        FileUtils.deleteQuietly(new File(CACHE_DATA_FILE));
        FileUtils.writeStringToFile(new File(CACHE_DATA_FILE), cacheData, StandardCharsets.UTF_8);
    }

    private void addDownloadedFileToCache(String fileName, boolean success) {
        // Only successful downloads are recorded, so a failed file stays eligible and is tried
        // again on the next run.
        if (success) {
            boolean offerSuc = parsedFiles.offer(fileName);

            if (!offerSuc) {
                logger.error("Cannt offer {}", fileName);
            }

            // Removes the head, which is the oldest name, once per add. For example, the 4001st
            // name pushes out the first.
            if (parsedFiles.size() > MAX_FILES_PER_DEVICE) {
                parsedFiles.remove();
            }
        }
    }

    @PreDestroy
    private void destory() {
        // Lets running node tasks finish but accepts no new submissions.
        executor.shutdown();
    }
}
