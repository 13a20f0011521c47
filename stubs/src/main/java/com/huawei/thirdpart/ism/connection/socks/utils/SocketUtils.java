// Replaces the storage array's SDK: binding of sockets to the inner network.
package com.huawei.thirdpart.ism.connection.socks.utils;

import java.net.Socket;

/**
 * Socket helpers.
 */
public final class SocketUtils {
    private SocketUtils() {
    }

    /**
     * The host has no separate inner VRF, so the socket keeps the default routing.
     */
    public static void bindSocketToInnerVrf(Socket socket) {
    }
}
