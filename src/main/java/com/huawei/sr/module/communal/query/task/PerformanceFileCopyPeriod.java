/*
 * Copies historical performance files from controller nodes to a local download directory over
 * SFTP. downloadPerformanceFile runs only while the database is mounted and the injected
 * PmsLunMonitor last reported a normal health state. It fetches the file list unless the toolkit
 * service lock is held, groups files by node, sorts each group newest first and downloads each
 * group through one connection. Each file path holds comma-separated addresses and the remote path
 * separated by colons; getSftpClient tries the addresses in turn, and executedDownload stores each
 * file in a per-date subdirectory, skipping files already present locally.
 */
package com.huawei.sr.module.communal.query.task;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.communal.query.bean.PerfFileBean;
import com.huawei.sr.module.communal.space.ConnClient;
import com.huawei.sr.service.ToolkitApiSerivce;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.sr.utils.PerfFileUtils;
import com.huawei.sr.utils.SftpUtils;
import com.huawei.thirdpart.ism.common.bean.HealthState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.sshd.client.subsystem.sftp.SftpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;

/**
 * 历史性能文件拷贝周期任务
 *
 */
@Component
public class PerformanceFileCopyPeriod {
    private final static int IPS_PARAM_INDEX = 0;
    private final static int FILE_PATH_PARAM_INDEX = 1;

    private static final Logger logger = LoggerFactory.getLogger(PerformanceFileCopyPeriod.class);

    /**
     * Supplies the last health state that gates every download run.
     */
    @Autowired
    private PmsLunMonitor monitor;

    /**
     * 下载性能文件
     */
    public void downloadPerformanceFile() {
        if (SystemStatus.isDatabaseMounted() && monitor.getLastHealthState() == HealthState.NORMAL) {
            Map<String, List<PerfFileBean>> fileMap = new HashMap<>();
            ToolkitApiSerivce service = AppContext.getBean(ToolkitApiSerivce.class);

            List<PerfFileBean> fileList;
            // While the service lock is held no list is fetched, so the run downloads nothing.
            if (!service.getLock().isLocked()) {
                fileList = PerfFileUtils.getHistoryFileDefault();
            } else {
                fileList = new ArrayList<>();
            }
            fileList.forEach(fileInfo -> {
                // Files are grouped by node ID because each node is reached through its own port
                // and addresses.
                fileMap.putIfAbsent(fileInfo.getNodeId(), new ArrayList<>());
                fileMap.get(fileInfo.getNodeId()).add(fileInfo);
            });

            fileMap.forEach((nodeId, filelist) -> {
                // 按时间逆序排序
                filelist.sort(Comparator.comparing(PerfFileBean::getUpdateTime).reversed());
                sftpDownloadFiles(nodeId, filelist);
            });
        }
    }

    /**
     * 下载本控的性能文件
     *
     * @param nodeId      当前节点
     * @param filelist 对应当前节点的文件数组
     */
    private void sftpDownloadFiles(String nodeId, List<PerfFileBean> filelist) {
        // Counts files actually copied, for the log line below; the same instance is passed down
        // to executedDownload, which increments it.
        AtomicInteger downloadedNum = new AtomicInteger();
        if (filelist.isEmpty()) {
            return;
        }
        // 获取文件传输端口
        int port = MonitorToolUtils.getSftpPortByNodeId(nodeId);
        // 获取IP参数，按照","分隔多个IP，IPS_PARAM_INDEX为IP对应的parma位置
        String[] paramStr = filelist.get(0).getFilePath().split(":");
        // Only the first file's path supplies the addresses for the whole node; a path like
        // "ipA,ipB:/dir/file" gives the array [ipA, ipB].
        String ips = paramStr[IPS_PARAM_INDEX];
        String[] ipArray = ips.split(",");
        // 获取linux连接
        Optional<ConnClient> connClient = Optional.empty();
        // The empty Optional is only a starting value; downloadFiles opens the connection itself
        // and closes it when done.
        downloadFiles(filelist, downloadedNum, port, ipArray, connClient);
        logger.info("[History File Download] Downloaded {} files from controller node {}", 
                       downloadedNum.get(), nodeId);
    }

    /**
     * 下载文件
     *
     * @param filelist   文件对象
     * @param downloadedNum 下载成功文件数量
     * @param port       sftp端口
     * @param ipArray    ip参数数组
     * @param connClient sftp连接
     */
    private void downloadFiles(List<PerfFileBean> filelist, 
                               AtomicInteger downloadedNum, 
                               int port, 
                               String[] ipArray, 
                               Optional<ConnClient> connClient) {
        try {
            // Reassigning the parameter lets the finally block close whatever connection was
            // opened, including when getFile throws.
            connClient = getSftpClient(ipArray, port);
            connClient.ifPresent(channelSftp -> getFile(filelist, downloadedNum, channelSftp));
        } finally {
            // 释放连接
            connClient.ifPresent(client -> client.close(getClass().getName()));
        }
    }

    /**
     * 获取文件
     *
     * @param filelist   文件
     * @param downloadedNum 下载成功文件数量
     * @param channelSftp sftp获取文件流
     */
    private void getFile(List<PerfFileBean> filelist, AtomicInteger downloadedNum, ConnClient channelSftp) {
        // The base directory comes from the pms.download.path property and is created with 750
        // permissions if missing; if that fails, no file of this node is downloaded.
        File directory = new File(AppContext.getEnvProperties("pms.download.path"));
        if (!directory.exists()) {
            boolean success = make750dir(directory);
            if (!success) {
                logger.error("create dir {} failed, skip download", directory.getName());
                return;
            }
        }
        for (PerfFileBean fileInfo : filelist) {
            // The second colon-separated part is the remote path; the first held the addresses
            // already used to connect.
            String[] fileParam = fileInfo.getFilePath().split(":");
            // 获取下载文件路径，FILE_PATH_PARAM_INDEX为路径对应的参数位置
            String filePath = fileParam[FILE_PATH_PARAM_INDEX];
            executedDownload(filePath, channelSftp.getSftpClient(), downloadedNum);
        }
    }

    /**
     * Returns false when mkdirs creates nothing or permissions cannot be set; callers use it only
     * for missing directories. Only the last directory gets rwxr-x--- (750); parents created by
     * mkdirs keep default permissions.
     */
    private boolean make750dir(File directory) {
        try {
            boolean success = directory.mkdirs();
            if (!success) {
                return false;
            }
            Set<PosixFilePermission> perms = new HashSet<>();
            //add owners permission
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            //add group permissions
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            Path path = Paths.get(directory.getCanonicalPath());
            Files.setPosixFilePermissions(path, perms);
        } catch (IOException e) {
            logger.error("Change file permission failed, error: {}", e.getMessage());
            return false;
        }
        return true;
    }

    private void executedDownload(String filePath, SftpClient sftpClient, AtomicInteger downloadedNum) {
        // The date folder comes from the file name: the base name's last underscore-separated
        // part, with "DST" removed, must be a yyyyMMddHHmmss timestamp, and only its date names
        // the folder in yyyy-MM-dd form. A part that does not parse throws DateTimeParseException,
        // which is not caught here and ends the download of the remaining files.
        String remoteFileName = new File(filePath).getName();
        String[] filesTemp = FilenameUtils.getBaseName(remoteFileName).split("_");
        // 将时间戳格式改为YYYY-MM-DD/
        String fileTimestamp = filesTemp[filesTemp.length - 1].replace("DST", "");
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        LocalDate date = LocalDate.parse(fileTimestamp, fmt);
        String localDirectory = AppContext.getEnvProperties("pms.download.path") + File.separator + date.toString();
        File directory = new File(localDirectory);
        if (!directory.exists()) {
            boolean success = make750dir(directory);
            if (!success) {
                logger.error("create dir {} failed, skip download", directory.getName());
                return;
            }
        }
        File localFile = new File(localDirectory, remoteFileName);
        // Files already present locally are skipped, so repeated runs copy only new files and the
        // count covers only this run's copies.
        if (!localFile.exists()) {
            try (FileOutputStream out = new FileOutputStream(localFile)) {
                // The local file is created before the remote read starts, so a failed read leaves
                // an empty or partial file that the catch block deletes, letting a later run try
                // again.
                try (InputStream inputStream = sftpClient.read(filePath)) {
                    IOUtils.copy(inputStream, out);
                    // 拷贝数量增加1
                    downloadedNum.getAndIncrement();
                }
            } catch (IOException e) {
                logger.error("Error detected when downloading file, error: {}", e.getMessage());
                if (localFile.exists() && !localFile.delete()) {
                    logger.error("Failed to remove incomplete file {}", localFile.getName());
                }
            }
        }
    }

    private Optional<ConnClient> getSftpClient(String[] ipArray, int port) {
        // Shared with the retry callback so each attempt takes the next address in order.
        AtomicInteger ipIndex = new AtomicInteger(0);
        RetryTemplate template = new RetryTemplate();
        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy();
        // Each IP gets one attempt, so n IPs allow n attempts.
        retryPolicy.setMaxAttempts(ipArray.length);
        template.setRetryPolicy(retryPolicy);
        Optional<ConnClient> connClient = Optional.empty();
        try {
            // Retries happen when the connection call throws or returns an empty Optional. Each
            // attempt uses the next address. Once attempts run out, the recovery callback returns
            // empty instead of rethrowing.
            connClient = template.execute(context -> {
                // 建立连接
                Optional<ConnClient> connClient1 = SftpUtils.getSSHClientConn("ibc_os_hs",
                        ipArray[ipIndex.getAndIncrement()],
                        port,
                        MonitorToolUtils.getSshPrivateKey(),
                        60000L);
                // Throwing turns an empty result into a failed attempt so the template moves on to
                // the next address.
                if (!connClient1.isPresent()) {
                    throw new IllegalStateException("Connection not established");
                }
                return connClient1;
            }, context -> Optional.empty());
        } catch (Exception e) {
            // Any exception that still escapes the template is logged and an empty Optional is
            // returned, so the caller skips downloading.
            logger.error("Error detected when connect other controllers, error: {}", e.getMessage());
        }
        return connClient;
    }
}
