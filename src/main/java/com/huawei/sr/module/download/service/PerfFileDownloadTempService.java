/*
 * Polls a cluster's controllers and IP nodes over SFTP and copies their realtime performance .tgz
 * archives into a local temp directory, with one subdirectory per map key. initTempDownload starts
 * two looping tasks on one shared pool. One rereads the controller config whenever its
 * modification time changes and replaces the maps held in clusterIpInfo. The other runs
 * executeDownload every five seconds, submitting one GetSftpFile per map entry and waiting up to
 * 30 seconds on a latch. A static queue of downloaded names, trimmed to a fixed size, stops files
 * from being fetched again, and the stop methods end the loops through continueFlag.
 */
package com.huawei.sr.module.download.service;

import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.module.collect.bean.SFTPTransfer;
import com.huawei.sr.module.collect.service.ConnectionFactory;
import com.huawei.sr.module.connection.ConnectUtils;
import com.huawei.sr.module.download.ClusterIpInfo;
import com.huawei.sr.sdk.util.LogUtils;
import com.huawei.sr.utils.PerfFileUtils;
import com.huawei.thirdpart.ism.util.parser.ControllerInfoParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

import javax.annotation.PreDestroy;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.sshd.client.subsystem.sftp.SftpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下载NE侧性能文件的服务类(临时)
 **/
public class PerfFileDownloadTempService {
    /**
     * Read once by getSSHPort in the constructor to find the SFTP port used for controllers.
     */
    private static final String SSHD_CONFIG_FILE = "/etc/ssh/sshd_config";

    /**
     * Cap on remembered names in parsedFiles; past it the oldest is evicted, so an evicted name
     * still present remotely can be downloaded again.
     */
    private static final int MAX_FILES_PER_DEVICE = 4000;

    /**
     * 20 * 1024 * 1024 * 2 = 41,943,040 bytes (40 MiB); the product fits in int before widening to
     * long.
     */
    private static final long DIR_SIZE_LIMIT = 20 * 1024 * 1024 * 2;

    /**
     * Static, so it is shared by every instance and every GetSftpFile; FIFO order matches download
     * order, so remove() drops the oldest name.
     */
    private static Queue<String> parsedFiles = new ConcurrentLinkedQueue<>();

    private static final Logger logger = LoggerFactory.getLogger(PerfFileDownloadService.class);
    private ConnectionFactory connectionFactory;

    /**
     * Volatile so the loops running on pool threads see the false written by the stop methods from
     * another thread.
     */
    private volatile boolean continueFlag = true;

    /**
     * Holds the futures of the two polling loops; a non-empty list means the loops were already
     * started.
     */
    private List<Future<?>> list = new ArrayList<>();

    /**
     * Written by the refresh loop and read by the download loop on different threads.
     */
    private ClusterIpInfo clusterIpInfo = new ClusterIpInfo();

    /**
     * Zero means no config has been read yet, so the first existing file always triggers a
     * refresh.
     */
    private long fileUpdateTime = 0;

    private int controllerSftpPort;

    /**
     * IP nodes always use port 22, unlike controllers whose port comes from sshd_config.
     */
    private int ipNodeSftpPort = 22;

    /**
     * The two polling loops hold two threads for good, and with a SynchronousQueue and
     * AbortPolicy any task submitted when no thread is free is rejected and skipped.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 5, 1,
        TimeUnit.SECONDS, new SynchronousQueue<>(),
        new ThreadPoolExecutor.AbortPolicy());

    /**
     * 初始化PerfFileDownloadTempService
     */
    public PerfFileDownloadTempService() {
        connectionFactory = new ConnectionFactory();
        // The port is read only here, so a later sshd_config change is not picked up by this
        // instance.
        controllerSftpPort = getSSHPort();
    }

    /**
     * 执行性能文件下载任务
     */
    public void initTempDownload() {
        // Returning early keeps a repeated call from submitting a second pair of loops.
        if (CollectionUtils.isNotEmpty(list)) {
            return;
        }
        // Loading once on the calling thread means the first download round already has maps to
        // work with.
        refreshControllerData();
        list.add(executor.submit(() -> {
            while (continueFlag) {
                refreshControllerData();
                sleep(20);
            }
        }));
        // Each iteration can block for up to 30 seconds in downloadFileByController before its
        // 5-second pause.
        list.add(executor.submit(() -> {
            while (continueFlag) {
                executeDownload(clusterIpInfo);
                sleep(5);
            }
        }));
    }

    /**
     * Takes seconds; on interrupt it restores the thread's interrupt status instead of swallowing
     * it.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time * 1000L);
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    private void refreshControllerData() {
        File file = new File("/OSM/conf/innerIpInformation.conf");
        // With no config file the previously loaded maps stay in use.
        if (!file.exists()) {
            return;
        }
        if (fileUpdateTime == file.lastModified()) {
            return;
        }
        // The timestamp is stored before parsing, so an unchanged file is not parsed again on
        // later checks.
        fileUpdateTime = file.lastModified();
        refreshControllerNodeInfo();
        logger.info("Controller Config change detected, refresh controller info");
    }


    /**
     * Controllers and IP nodes go into separate maps; their keys become local subdirectory names
     * and SFTP targets.
     */
    private void refreshControllerNodeInfo() {
        ControllerInfoParser parse = new ControllerInfoParser();
        parse.parseJson();

        Map<String, List<String>> ipMap = parse.getRemoteNodeInfo();
        Map<String, List<String>> ipNodeMap = parse.getIpNodeInfo();
        clusterIpInfo.setIpNodeMap(ipNodeMap);
        clusterIpInfo.setControllerMap(ipMap);
    }

    /**
     * forceMkdir creates missing parents; a failure is only logged, and executeDownload then sees
     * no directory and skips the round.
     */
    private void createPerfTempDir() {
        try {
            File dirPath = new File("/OSM/data/omm/pms/tempPath/");
            FileUtils.forceMkdir(dirPath);
            PerfFileUtils.chmod750(dirPath);
        } catch (IOException e) {
            logger.error("Perf temp Directory cannot be created");
        }
    }

    private boolean isDirSizeReachLimit() {
        // sizeOfDirectory sums all files recursively, so every per-node subdirectory counts toward
        // the limit.
        long sizeOfDirectory = FileUtils.sizeOfDirectory(new File("/OSM/data/omm/pms/tempPath/"));
        return sizeOfDirectory >= DIR_SIZE_LIMIT;
    }

    /**
     * 执行取消性能文件下载任务
     **/
    public synchronized void stopTempDownload() {
        // Loops exit after their current iteration; shutdown lets running tasks finish but rejects
        // new submissions.
        continueFlag = false;
        executor.shutdown();
    }

    /**
     * 执行取消性能文件下载任务并清理临时目录
     **/
    public synchronized void stopTempDownloadAndClearTempDir() {
        continueFlag = false;
        executor.shutdown();
        // deleteQuietly removes the directory and its contents and ignores errors.
        FileUtils.deleteQuietly(new File("/OSM/data/omm/pms/tempPath/"));
    }

    /**
     * 下载性能文件到临时目录/OSM/data/omm/pms/tempPath/，目录大小达到上限时不下载
     */
    public void executeDownload(ClusterIpInfo clusterInfo) {
        // Called every round so a deleted temp directory is recreated before downloading.
        createPerfTempDir();
        if (!new File("/OSM/data/omm/pms/tempPath/").isDirectory() || isDirSizeReachLimit()) {
            return;
        }
        try {
            // Two threads stay with the polling loops, so the cap is nodes plus two with a floor
            // of five; e.g. getNodeSize() of 6 gives 8.
            executor.setMaximumPoolSize(Math.max(clusterIpInfo.getNodeSize() + 2, 5));
            downloadFileByController(clusterInfo);
        } catch (InterruptedException e) {
            logger.error("error when download File: {}", e.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 按控制器提交下载任务并等待完成
     **/
    private void downloadFileByController(ClusterIpInfo clusterInfo) throws InterruptedException {
        // Each submitted GetSftpFile counts down once in its finally block. An entry that starts no
        // task counts down at once. Both maps are read once, so a refresh cannot change the count.
        Map<String, List<String>> controllerMap = clusterInfo.getControllerMap();
        Map<String, List<String>> ipNodeMap = clusterInfo.getIpNodeMap();
        // One count per entry across both maps, so await returns only after every entry has been
        // counted down once.
        CountDownLatch taskcount = new CountDownLatch(controllerMap.size() + ipNodeMap.size());
        List<Future> listFuture = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : controllerMap.entrySet()) {
            String controllerId = entry.getKey();
            List<String> ips = entry.getValue();
            if (StringUtils.isNotBlank(controllerId) && CollectionUtils.isNotEmpty(ips)) {
                try {
                    listFuture.add(executor.submit(
                        new GetSftpFile(controllerId, controllerMap, taskcount, controllerSftpPort)));
                } catch (RejectedExecutionException e) {
                    // A full pool rejects the task; counting down here keeps await from waiting
                    // the full 30 seconds for a task that never runs.
                    taskcount.countDown();
                }
            } else {
                taskcount.countDown();
            }
        }
        for (Map.Entry<String, List<String>> entry : ipNodeMap.entrySet()) {
            String controllerId = entry.getKey();
            List<String> ips = entry.getValue();
            if (StringUtils.isNotBlank(controllerId) && CollectionUtils.isNotEmpty(ips)) {
                try {
                    listFuture.add(
                        executor.submit(new GetSftpFile(controllerId, ipNodeMap, taskcount, ipNodeSftpPort)));
                } catch (RejectedExecutionException e) {
                    taskcount.countDown();
                }
            } else {
                taskcount.countDown();
            }
        }
        // await returns true once the count reaches zero and false when 30 seconds pass first.
        boolean isError = taskcount.await(30, TimeUnit.SECONDS);
        if (!isError) {
            // 重置所有sftp连接
            connectionFactory.resetAllSftpClient();
            // 取消所有任务
            listFuture.forEach(future -> future.cancel(true));
            logger.warn("File download timeout, reset all sftp connection");
        }
    }

    /**
     * 该类主要用于按照控制器node下载对应的文件
     *
     */
    class GetSftpFile implements Runnable {
        /**
         * Shared latch of the round; run counts it down exactly once in its finally block.
         */
        private CountDownLatch taskcount;
        private String controllerId;
        /**
         * The map this entry came from, handed to the connection factory to look up the node's
         * IPs.
         */
        private Map<String, List<String>> controllerMap;
        private int port;

        GetSftpFile(String controllerId, Map<String, List<String>> controllerMap, CountDownLatch taskcount, int port) {
            this.controllerId = controllerId;
            this.controllerMap = controllerMap;
            this.taskcount = taskcount;
            this.port = port;
        }

        /**
         * Wraps the factory's nullable result so run can skip downloading when no connection was
         * obtained.
         */
        private Optional<SFTPTransfer> buidSftp() {
            SFTPTransfer sftpTransfer = connectionFactory.getSftpConn(controllerId, controllerMap, port);
            if (null == sftpTransfer) {
                return Optional.empty();
            }
            return Optional.of(sftpTransfer);
        }

        @Override
        public void run() {
            // An Error is passed to RuntimeUtils.exitSystem; runtime exceptions reach the Future,
            // and the latch is counted down either way.
            try {
                Optional<SFTPTransfer> sftpOption = buidSftp();
                sftpOption.ifPresent(this::downloadPerfFiles);
            } catch (Error e) {
                RuntimeUtils.exitSystem(logger, e);
            } finally {
                taskcount.countDown();
            }
        }

        private void downloadPerfFiles(SFTPTransfer sftp) {
            // Each key gets its own local subdirectory, created with mode 750 when it is missing.
            File saveDirectory = new File("/OSM/data/omm/pms/tempPath/" + controllerId);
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
                    // Arguments are remote directory, file name and local target path under this
                    // node's subdirectory.
                    boolean success = sftp.download(
                        "/OSM/data/omm/perf/perf_backup/realtime_data/",
                        fileName,
                        "/OSM/data/omm/pms/tempPath/" + controllerId + File.separator + fileName);
                    LogUtils.getRepeatLogger().info("File downloaded : {},status={}", fileName, success);
                    addDownloadedFileToCache(fileName, success);
                }
            } catch (IOException e1) {
                // A permission failure logs the session out; any other IOException is only logged.
                if (StringUtils.contains(e1.getMessage(), "Permission denied")) {
                    sftp.logout();
                }
                logger.error("list files {} failed,err info {}", "/OSM/data/omm/perf/perf_backup/realtime_data/",
                    e1);
            }
        }

        /**
         * Keeps .tgz names, sorts them as strings and drops the last one; e.g. [b.tgz, a.tgz,
         * c.txt] becomes [a.tgz, b.tgz], then [a.tgz].
         */
        private List<String> getDownloadFileList(List<SftpClient.DirEntry> files) {
            List<String> remotefiles = new ArrayList<>();
            for (SftpClient.DirEntry file : files) {
                String filename = file.getFilename();
                if (filename.endsWith(".tgz")) {
                    remotefiles.add(filename);
                }
            }
            remotefiles.sort(String::compareTo);
            // 跳过最新的文件
            if (!remotefiles.isEmpty()) {
                remotefiles.remove(remotefiles.size() - 1);
            }
            return removeDumplicateFiles(remotefiles);
        }

        private List<String> removeDumplicateFiles(List<String> files) {
            // Keeps names not yet in parsedFiles; the initial capacity is 4000 / 400 = 10.
            List<String> shouldParsefiles = new ArrayList<>(MAX_FILES_PER_DEVICE / 400);
            files.stream()
                .filter(fileName -> StringUtils.endsWith(fileName, ".tgz") && !parsedFiles.contains(fileName))
                .forEach(shouldParsefiles::add);
            return shouldParsefiles;
        }
    }

    /**
     * Only successful downloads are remembered, so a failed file is tried again in the next round.
     */
    private void addDownloadedFileToCache(String fileName, boolean success) {
        if (!success) {
            return;
        }
        // offer on an unbounded ConcurrentLinkedQueue always returns true, so the error branch
        // does not run.
        boolean offerSuc = parsedFiles.offer(fileName);
        if (!offerSuc) {
            logger.error("Cannt offer {}", fileName);
        }
        // Trims one head entry per add; e.g. at 4001 entries the oldest name is dropped, giving
        // 4000.
        if (parsedFiles.size() > MAX_FILES_PER_DEVICE) {
            parsedFiles.remove();
        }
    }

    /**
     * Container hook before disposal; it only shuts the pool down and leaves continueFlag
     * unchanged.
     */
    @PreDestroy
    private void destory() {
        executor.shutdown();
    }

    /**
     * 获取ssh 端口号
     *
     * @return port
     */
    public int getSSHPort() {
        String lineStr;
        String portStr;
        BufferedReader reader = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;

        try {
            inputStream = new FileInputStream(SSHD_CONFIG_FILE);
            inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            reader = new BufferedReader(inputStreamReader);
            // The first line for which ConnectUtils.getPortStr returns a non-empty string decides
            // the port.
            while (null != (lineStr = reader.readLine())) {
                portStr = ConnectUtils.getPortStr(lineStr);
                if (StringUtils.isNotEmpty(portStr)) {
                    return Integer.parseInt(portStr);
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and stream; the later
            // closes then have nothing left to release.
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
        }

        // Port 22 is used when the file is missing, unreadable or has no matching line.
        return 22;
    }
}
