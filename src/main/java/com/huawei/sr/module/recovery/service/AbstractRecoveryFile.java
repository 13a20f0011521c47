/*
 * Shared base for recovery file sync. On construction, each instance parses controller info to
 * learn the local node ID and a map of remote controller IDs to IP lists. It exposes these with a
 * connection factory and a port read once from SshPortAssist. Subclasses open SFTP sessions
 * through buildSftp and implement downloadData to pull files over them.
 */
package com.huawei.sr.module.recovery.service;

import com.huawei.sr.module.collect.bean.SFTPTransfer;
import com.huawei.sr.module.collect.service.ConnectionFactory;
import com.huawei.sr.module.download.ClusterIpInfo;
import com.huawei.sr.utils.SshPortAssist;
import com.huawei.thirdpart.ism.util.parser.ControllerInfoParser;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class AbstractRecoveryFile {

    private ConnectionFactory connectionFactory = new ConnectionFactory();

    private int controllerSftpPort = SshPortAssist.getSshPort();

    private ClusterIpInfo clusterIpInfo = new ClusterIpInfo();

    private String localNodeId;

    {
        // 获取控制器信息
        ControllerInfoParser parse = new ControllerInfoParser();
        // The initializer runs after the field initializers above, so clusterIpInfo already exists
        // when the map is set. parseJson has to run before the local ID and remote node info are
        // read.
        parse.parseJson();
        localNodeId = parse.getLocalNodeId();
        Map<String, List<String>> ipMap = parse.getRemoteNodeInfo();
        clusterIpInfo.setControllerMap(ipMap);
    }

    /**
     * 获取连接工厂
     *
     * @return 连接工厂
     */
    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    /**
     * 获取控制器访问的sftpPort
     *
     * @return sftpPort
     */
    public int getControllerSftpPort() {
        return controllerSftpPort;
    }

    /**
     * 获取集群IP信息
     *
     * @return 集群IP信息
     */
    public ClusterIpInfo getClusterIpInfo() {
        return clusterIpInfo;
    }

    /**
     * 获取本地节点ID
     *
     * @return 本地节点ID
     */
    public String getLocalNodeId() {
        return localNodeId;
    }

    public Optional<SFTPTransfer> buildSftp(String controllerId, Map<String, List<String>> controllerMap, int port) {
        SFTPTransfer sftpTransfer = connectionFactory.getSftpConn(controllerId, controllerMap, port);
        // A null connection becomes an empty Optional, so callers can skip a controller that
        // cannot be reached.
        return sftpTransfer == null ? Optional.empty() : Optional.of(sftpTransfer);
    }
    /**
     * 下载Recovery 数据缓存文件
     */
    public abstract void downloadData(SFTPTransfer sftp, String controllerId);
}
