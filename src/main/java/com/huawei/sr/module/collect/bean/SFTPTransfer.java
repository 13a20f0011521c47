package com.huawei.sr.module.collect.bean;

import com.huawei.sr.module.communal.space.ConnClient;
import com.huawei.sr.utils.ConnectionCacheUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.client.subsystem.sftp.SftpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFTP transfer over the cached connection of one host (see ConnectionCacheUtil).
 */
public class SFTPTransfer {
    private static final Logger logger = LoggerFactory.getLogger(SFTPTransfer.class);

    private final String host;

    private final SftpClient sftpClient;

    public SFTPTransfer(String host, ConnClient connClient) {
        this.host = host;
        this.sftpClient = connClient.getSftpClient();
    }

    /**
     * Lists the entries of a remote directory, "." and ".." left out.
     *
     * @param remoteDir 远端目录
     * @return 目录项
     * @throws IOException 列举失败
     */
    public List<SftpClient.DirEntry> listFiles(String remoteDir) throws IOException {
        List<SftpClient.DirEntry> entries = new ArrayList<>();
        for (SftpClient.DirEntry entry : sftpClient.readDir(remoteDir)) {
            if (!".".equals(entry.getFilename()) && !"..".equals(entry.getFilename())) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Copies remoteDir/fileName to localPath through a temporary file, so a partial file never
     * appears under the final name.
     *
     * @return 是否成功
     */
    public boolean download(String remoteDir, String fileName, String localPath) {
        String remotePath = remoteDir.endsWith("/") ? remoteDir + fileName : remoteDir + "/" + fileName;
        File target = new File(localPath);
        File temp = new File(localPath + ".tmp");
        try (InputStream in = sftpClient.read(remotePath); OutputStream out = Files.newOutputStream(temp.toPath())) {
            in.transferTo(out);
        } catch (IOException e) {
            logger.error("download {} from {} failed: {}", remotePath, host, e.getMessage());
            temp.delete();
            return false;
        }
        if (!temp.renameTo(target)) {
            logger.error("rename {} failed", temp.getName());
            temp.delete();
            return false;
        }
        return true;
    }

    /**
     * Closes the connection of this host; the next request opens a new one.
     */
    public void logout() {
        ConnectionCacheUtil.sftpClientDestroy(host);
    }
}
