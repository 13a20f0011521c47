/*
 * Caches one SFTP connection per host in a shared concurrent map, where an empty Optional marks a
 * host with no usable client. sftpClientInit keeps an open client, closes a stale one through
 * sftpClientDestroy, and connects only while the host's slot is empty. Both methods change the map
 * under the same lock. getSftpConnClientMap hands callers the live map itself.
 */
package com.huawei.sr.utils;

import com.huawei.sr.module.communal.space.ConnClient;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connection Cache Util
 *
 */
public class ConnectionCacheUtil {
    /**
     * Keyed by host alone, so different ports on one host share a single slot.
     */
    private static Map<String, Optional<ConnClient>> sftpConnClientMap = new ConcurrentHashMap<>();

    private static final Object SFTP_LOCK = new Object();

    /**
     * Init sftp connect client
     *
     * @param host host ip
     * @param port port
     */
    public static void sftpClientInit(String host, int port) {
        // Seeds the empty marker before locking so the get(host) calls below always find an entry;
        // putIfAbsent leaves an existing client in place.
        sftpConnClientMap.putIfAbsent(host, Optional.empty());
        synchronized (SFTP_LOCK) {
            if (sftpConnClientMap.get(host).isPresent()) {
                if (sftpConnClientMap.get(host).get().getSftpClient().isOpen()) {
                    return;
                }
                // The client exists but its channel is closed, so it is closed and the slot is
                // reset to empty, letting the next block reconnect.
                sftpClientDestroy(host);
            }
        }

        synchronized (SFTP_LOCK) {
            // Rechecks because another thread may have connected between the two locked blocks.
            if (sftpConnClientMap.get(host).isPresent()) {
                return;
            }
            final long expireTime = 60000L;
            Optional<ConnClient> sftpConnClient = SftpUtils
                    .getSSHClientConn("ibc_os_hs", host, port,
                            MonitorToolUtils.getSshPrivateKey(), expireTime);
            // If the connection attempt yields an empty Optional, the slot stays empty and the
            // next init call tries again.
            sftpConnClientMap.put(host, sftpConnClient);
        }
    }

    /**
     * Destroy sftp connect client
     *
     * @param host host ip
     */
    public static void sftpClientDestroy(String host) {
        synchronized (SFTP_LOCK) {
            sftpConnClientMap.get(host)
                    .ifPresent(client -> client.close(SftpUtils.class.getName()));
            sftpConnClientMap.put(host, Optional.empty());
        }
    }

    /**
     * Get sftp connect client map
     *
     * @return sftpConnClientMap
     */

    public static Map<String, Optional<ConnClient>> getSftpConnClientMap() {
        return sftpConnClientMap;
    }

}
