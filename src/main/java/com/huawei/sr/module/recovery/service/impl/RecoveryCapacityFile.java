/*
 * Keeps the capacity files under RECOVERY_FILE_PATH in memory as JSON arrays keyed by file name,
 * and tries to refresh them from other controllers. readFile first loads the local files. It then
 * runs a task on the shared scheduler that gathers modify times of "_0" files from the local node
 * and remote controllers into a newest-first queue. If the newest file belongs to another
 * controller, that controller's "_0" files are downloaded over SFTP and the directory is reloaded.
 * destroy clears the map and queue and cancels the task, so getMapCapacity then returns empty
 * placeholders.
 */
package com.huawei.sr.module.recovery.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.huawei.sr.module.collect.bean.SFTPTransfer;
import com.huawei.sr.module.download.ClusterIpInfo;
import com.huawei.sr.module.recovery.bean.CapacityFile;
import com.huawei.sr.module.recovery.service.AbstractRecoveryFile;
import com.huawei.sr.module.recovery.service.IReadRecoveryData;
import com.huawei.sr.module.recovery.util.ReadFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.sshd.sftp.client.SftpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

/**
 * 功能描述：从集群其他控制器同步容量文件到本地容灾文件路径，并加载到内存。
 */
@Component
public class RecoveryCapacityFile extends AbstractRecoveryFile implements IReadRecoveryData {
    private static final Logger logger = LoggerFactory.getLogger(RecoveryCapacityFile.class);

    @Autowired
    @Qualifier("SR-SchedulePool")
    private ThreadPoolTaskScheduler pool;

    /**
     * Handle of the background sync task submitted by readFile; destroy cancels it with
     * interruption.
     */
    private Future<?> future;

    // key是文件名，值是文件里面的内容
    private Map<String, JSONArray> mapCapacity;

    // 根据CapacityFile文件最新的更新时间创建的降序队列
    private PriorityQueue<CapacityFile> queue;



    /**
     * 设置容量信息map
     */
    public void setMapCapacity(Map<String, JSONArray> mapCapacity) {
        this.mapCapacity = mapCapacity;
    }

    /**
     * 获得容量信息map
     *
     * @return 获得容量信息map
     */
    public Map<String, JSONArray> getMapCapacity() {
        // Before readFile or after destroy the field is null. Each call then returns a new map
        // holding empty arrays for "201_0" and "61_0"; the map is not stored in the field.
        if (mapCapacity == null) {
            Map<String, JSONArray> map = new ConcurrentHashMap<>();
            // 未加载时返回空的容量数据
            map.put("201_0", new JSONArray());
            map.put("61_0", new JSONArray());
            return map;
        }
        return mapCapacity;
    }

    @Override
    public void downloadData(SFTPTransfer sftp, String controllerId) {
        try {
            // 容量同步的文件路径
            List<SftpClient.DirEntry> files = sftp.listFiles(RECOVERY_FILE_PATH);
            // Returning here still runs the finally block, so the session is logged out.
            if (files == null) {
                return;
            }
            // Only names ending in "_0" are fetched, in ascending name order, each to the same
            // path locally. A failed download is logged and the loop moves on to the next file.
            List<String> downloadingFiles = getCapFileList(files);
            for (String fileName : downloadingFiles) {
                boolean isOK = sftp.download(RECOVERY_FILE_PATH, fileName, RECOVERY_FILE_PATH + fileName, null);
                if (!isOK) {
                    logger.warn("capacity File downloaded not ok");
                }
            }
        } catch (IOException e) {
            if (e.getMessage().contains("Permission denied")) {
                sftp.logout();
            }
            logger.error("list cap files failed,err info {}", e.getMessage());
        } finally {
            // The session ends on every path through this method, so the caller must not reuse
            // sftp afterwards.
            sftp.logout();
        }
    }

    @Override
    public void readFile() {
        // 读取容量信息
        mapCapacity = new ConcurrentHashMap<>();
        // The comparator reverses the modify-time order so poll returns the newest entry. For
        // example, local time 100 and remote time 250 poll the remote entry first.
        queue = new PriorityQueue<>(1, (o1, o2) -> Long.compare(o2.getLastModifyTime(), o1.getLastModifyTime()));

        // 先从本地把容量文件加载到内存
        putCapacityData();

        // 异步同步文件
        future = pool.submit(() -> {
            // 0.获取控制器IP相关信息
            ClusterIpInfo clusterIpInfo = getClusterIpInfo();
            String localControllerId = getLocalNodeId();
            int port = getControllerSftpPort();

            // 1.把本地及集群其他节点容量文件的更新时间放入队列
            setCapacityQueue(clusterIpInfo, localControllerId, port);
            // Stops the task if destroy has cleared the queue.
            if (queue == null) {
                return;
            }

            // 2.若本地容量文件不是队列中最新的就进行同步文件
            CapacityFile capacityFile = queue.poll();
            // An empty queue means no "_0" file was found, so there is nothing to compare.
            if (capacityFile == null) {
                return;
            }
            String controllerId = capacityFile.getControllerId();
            // If the newest file is already local, nothing is downloaded and the map keeps what
            // the first putCapacityData loaded.
            if (controllerId != null && controllerId.equals(localControllerId)) {
                return;
            }
            // A fresh session is opened because setCapacityQueue logged out of the one it used for
            // listing.
            Optional<SFTPTransfer> sftpOption = buildSftp(controllerId, clusterIpInfo.getControllerMap(), port);

            if (sftpOption.isPresent()) {
                SFTPTransfer sftp = sftpOption.get();
                downloadData(sftp, controllerId);
            }

            // 3.将同步后的容量文件内容写入内存
            putCapacityData();
        });
    }

    @Override
    public void destroy() {
        setMapCapacity(null);
        queue = null;
        if (future != null) {
            future.cancel(true);
        }
    }

    /**
     * 从主机/OSM/data/omm/pms/recoveryCap/路径加载数据，把主机本地容灾文件加载到缓存
     */
    private void putCapacityData() {
        // Every file in the directory is read, not only "_0" ones. Entries are put by file name,
        // so a reload overwrites earlier contents for the same name.
        File file = new File(RECOVERY_FILE_PATH);
        if (!file.exists() && !file.isDirectory()) {
            return;
        }
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File fileName : files) {
            String fName = fileName.getName();
            // 读取资源文件
            String value = ReadFileUtil.readFileByLines(RECOVERY_FILE_PATH + File.separator + fName);
            // Empty files are skipped and leave any earlier entry in place. When parseArray
            // returns null, an empty array is stored so the key still exists.
            if (!StringUtils.isEmpty(value)) {
                JSONArray jsonArray = JSONArray.parseArray(value);
                if (jsonArray == null) {
                    mapCapacity.put(fName, new JSONArray());
                } else {
                    mapCapacity.put(fName, jsonArray);
                }
            }
        }
    }

    private void setCapacityQueue(ClusterIpInfo clusterIpInfo, String localControllerId, int port) {
        // Local files use File.lastModified in milliseconds, the same unit as the remote toMillis
        // value, so local and remote times compare directly in the queue.
        File[] localFiles = new File(RECOVERY_FILE_PATH).listFiles();
        if (localControllerId != null && localFiles != null) {
            for (File localFile : localFiles) {
                if (localFile.getName().endsWith("_0")) {
                    queue.offer(new CapacityFile(localFile.lastModified(), localControllerId));
                }
            }
        }
        for (Map.Entry<String, List<String>> entry : clusterIpInfo.getControllerMap().entrySet()) {
            String controllerId = entry.getKey();
            // The local controller is skipped here because its files were read from disk above. A
            // null local ID skips every remote entry as well.
            if (localControllerId == null || localControllerId.equals(controllerId)) {
                continue;
            }
            Optional<SFTPTransfer> sftpOption = buildSftp(controllerId,
                    clusterIpInfo.getControllerMap(), port);
            if (!sftpOption.isPresent()) {
                return;
            }
            SFTPTransfer sftp = sftpOption.get();

            try {
                // 容量同步的文件路径
                List<SftpClient.DirEntry> files = sftp.listFiles(RECOVERY_FILE_PATH);
                List<String> capacityFiles = getCapFileList(files);
                if (capacityFiles.isEmpty()) {
                    continue;
                }
                // Each matching remote file adds its own entry, so one controller can appear
                // several times. Only the single newest entry is polled.
                for (SftpClient.DirEntry file : files) {
                    if (capacityFiles.contains(file.getFilename())) {
                        long modifyTime = file.getAttributes().getModifyTime().toMillis();
                        queue.offer(new CapacityFile(modifyTime, controllerId));
                    }
                }
            } catch (IOException e) {
                logger.warn("controllerId: {} ,No such cap file", controllerId);
                continue;
            } finally {
                // Each listing session is closed before the next controller is contacted.
                sftp.logout();
            }
        }
    }

    private List<String> getCapFileList(List<SftpClient.DirEntry> files) {
        List<String> capfiles = new ArrayList<>();
        for (SftpClient.DirEntry file : files) {
            String filename = file.getFilename();
            if (filename.endsWith("_0")) {
                capfiles.add(filename);
            }
        }
        // Sorting by name fixes the download order.
        capfiles.sort(String::compareTo);
        return capfiles;
    }

}
