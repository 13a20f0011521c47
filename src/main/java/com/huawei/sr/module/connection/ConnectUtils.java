/*
 * Finds which of several IP addresses accepts a TCP connection on a given port, and pulls a port
 * number out of a "Port <n>" text line. getAvailableIp turns each address into a ConnectTask and
 * runs them on a shared fixed pool of ten threads. It reads the results through a
 * CompletionService, so the first address to connect wins. getPortStr is a standalone parser that
 * shares no state with the connection code.
 */
package com.huawei.sr.module.connection;

import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.thirdpart.ism.connection.socks.utils.SocketUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectUtils {
    /**
     * socket连接超时时间
     */
    public static final int SOCKET_TIMEOUT = 500;

    private static final Logger logger = LoggerFactory.getLogger(ConnectUtils.class);

    // 共享线程池
    private static ExecutorService exs = Executors.newFixedThreadPool(10);

    /**
     * 连接任务
     */
    static class ConnectTask implements Callable<String> {
        private String ip;

        private int port;

        private int timeout;

        ConnectTask(String ip, int port, int timeout) {
            this.ip = ip;
            this.port = port;
            this.timeout = timeout;
        }

        @Override
        public String call() {
            // Try-with-resources closes the socket whether or not the connect succeeds, so the
            // returned IP only means the port was reachable; no open connection is handed back.
            try (Socket socket = new Socket()) {
                // The socket is bound through SocketUtils.bindSocketToInnerVrf before connecting,
                // so the probe goes out the same way that binding sets.
                SocketUtils.bindSocketToInnerVrf(socket);
                InetSocketAddress address = new InetSocketAddress(ip, port);
                socket.connect(address, timeout);
                if (socket.isConnected()) {
                    return ip;
                }
            } catch (IOException e) {
                logger.error("connect {}:{} failed,error info {}", ip, port, e.getMessage());
            } catch (Error e) {
                // An Error (not an Exception) is passed to RuntimeUtils.exitSystem instead of
                // being logged and turned into an empty result.
                RuntimeUtils.exitSystem(logger, e);
            }
            return "";
        }
    }

    /**
     * 获取对应端口可用的ip
     *
     * @param ips ip列表
     * @param port 端口
     * @param timeout 连接超时时间
     * @return ip
     */
    public static String getAvailableIp(List<String> ips, int port, int timeout) {
        // An empty or null list returns the loopback address rather than null; the null return
        // below only happens when the list is non-empty but no probe succeeds.
        if (CollectionUtils.isEmpty(ips)) {
            logger.error("the test ip list is null");
            return "127.0.0.1";
        }

        // for循环遍历获取结果
        CompletionService<String> executedService = new ExecutorCompletionService<>(exs);
        for (String ip : ips) {
            executedService.submit(new ConnectTask(ip, port, timeout));
        }
        // Results are taken in completion order, not list order, so the fastest successful address
        // is returned. For ["a","b"], if "b" connects first it is returned even when "a" would
        // also connect later. The loop runs once per submitted task, so it never blocks waiting
        // for a task that was never submitted.
        for (int i = 0; i < ips.size(); i++) {
            try {
                String ip = executedService.take().get();
                if (!StringUtils.isNotBlank(ip)) {
                    continue;
                }
                return ip;
            } catch (InterruptedException | ExecutionException e) {
                logger.error("Connect Failed, port: {}, error: {}", port, e.getMessage());
            }
        }
        return null;
    }

    /**
     * 获取端口
     *
     * @param lineStr 行内容
     * @return 端口
     */
    public static String getPortStr(String lineStr) {
        String portStr = null;

        // 端口的正则
        String patternStr = "^Port\\s+\\d+";
        // The trimmed line must be exactly "Port", whitespace, then digits. For example " Port 22"
        // matches, while "Port 22 ssh" and "port 22" do not and give null. A null line throws on
        // trim.
        boolean isMatch = Pattern.matches(patternStr, lineStr.trim());
        if (isMatch) {
            // 查询出现的第一个数字串
            Pattern pattern = Pattern.compile("\\d+");
            // The search runs on the untrimmed line, but leading whitespace holds no digits, so
            // the first digit run found is still the port. For " Port 22" this is "22".
            Matcher matcher = pattern.matcher(lineStr);
            if (matcher.find()) {
                portStr = matcher.group();
            }
        }

        return portStr;
    }
}
