package com.huawei.sr.module.collect.service;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.collect.bean.SFTPTransfer;
import com.huawei.sr.module.communal.space.ConnClient;
import com.huawei.sr.module.connection.ConnectUtils;
import com.huawei.sr.module.connection.TLV2CfgConnectionImpl;
import com.huawei.sr.utils.ConnectionCacheUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Hands out the array connections. Also built with new before the Spring context exists.
 */
@Component
public class ConnectionFactory {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionFactory.class);

    /**
     * The TLV connection bean, or a new one while there is no context.
     */
    public TLV2CfgConnectionImpl getTlv2CfgConnection() {
        ApplicationContext context = AppContext.getApplicationContext();
        return context == null ? new TLV2CfgConnectionImpl() : context.getBean(TLV2CfgConnectionImpl.class);
    }

    /**
     * SFTP connection to the first reachable ip of a node; null when none is reachable or login fails.
     *
     * @param controllerId 节点id
     * @param controllerMap 节点id到ip列表
     * @param port sftp端口
     * @return SFTP传输对象
     */
    public SFTPTransfer getSftpConn(String controllerId, Map<String, List<String>> controllerMap, int port) {
        List<String> ips = controllerMap.get(controllerId);
        if (CollectionUtils.isEmpty(ips)) {
            return null;
        }
        String ip = ConnectUtils.getAvailableIp(ips, port, ConnectUtils.SOCKET_TIMEOUT);
        if (ip == null) {
            logger.warn("no reachable ip of node {}", controllerId);
            return null;
        }
        ConnectionCacheUtil.sftpClientInit(ip, port);
        Optional<ConnClient> client = ConnectionCacheUtil.getSftpConnClientMap().getOrDefault(ip, Optional.empty());
        return client.map(connClient -> new SFTPTransfer(ip, connClient)).orElse(null);
    }

    /**
     * Closes every cached SFTP connection.
     */
    public void resetAllSftpClient() {
        new ArrayList<>(ConnectionCacheUtil.getSftpConnClientMap().keySet()).forEach(ConnectionCacheUtil::sftpClientDestroy);
    }
}
