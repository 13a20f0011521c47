/*
 * Clears the PMS caches on every controller node except the local one by running two clear scripts
 * over SSH. clearOSFileCache reads the node-to-IP map from ControllerInfoParser and removes the
 * local node. It then starts one ProtectedExecutor per remaining node on a pool with one thread
 * per node, and collects the results through a CompletionService. Each executor picks a reachable
 * IP and runs the disk script and then the memory script. A node counts as done if either script
 * ran, and a warning is logged when fewer nodes succeed than exist.
 */
package com.huawei.sr.module.communal.space;

import com.huawei.sr.module.connection.ConnectUtils;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.sr.utils.SftpUtils;
import com.huawei.thirdpart.ism.util.parser.ControllerInfoParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the PMS cache clear scripts on the remote controller nodes over ssh.
 */
public class SpaceProtect {
    private SpaceProtect() {
    }

    private static final Logger logger = LoggerFactory.getLogger(SpaceProtect.class);

    /**
     * Two clear scripts, each run remotely on every node. disk_sh is run first.
     */
    private static String mem_sh = "sudo sh /OSM/script/oam_pms.sh clear";
    private static String disk_sh = "sudo sh /OSM/coffer_bin/pms/oam_pms.sh clear";

    /**
     * clear the file cache on every remote node
     */
    public static void clearOSFileCache() {
        final ControllerInfoParser parser = new ControllerInfoParser();
        parser.parseJson();
        // The map is copied so that removing the local node does not change the map the parser
        // returned.
        final Map<String, List<String>> remoteInfo = new HashMap<>(parser.getRemoteNodeInfo());
        remoteInfo.remove(parser.getLocalNodeId());
        if (remoteInfo.isEmpty()) {
            // With a single-node system nothing is left, and no thread pool is created.
            return;
        }
        // One thread per remote node, so all nodes are cleared concurrently rather than one after
        // another.
        final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(remoteInfo.size());
        final CompletionService<Boolean> completionService = new ExecutorCompletionService<Boolean>(fixedThreadPool);
        int index = 0;
        for (Map.Entry<String, List<String>> entry : remoteInfo.entrySet()) {
            final String nodeId = entry.getKey();
            final List<String> ips = entry.getValue();
            // index is used only to name the worker thread.
            final ProtectedExecutor protectedExecutor = new ProtectedExecutor(nodeId, ips, index++);
            completionService.submit(protectedExecutor);
        }
        final AtomicInteger executeTimes = new AtomicInteger();
        // Each of the remoteSize takes waits for the next finished task, so every node's result
        // is counted before the method returns. The ssh timeouts of each task bound the total
        // wait.
        IntStream.range(0, remoteInfo.size()).forEachOrdered(i -> {
            try {
                final Future<Boolean> future = completionService.take();
                if (future != null) {
                    final boolean isSuccess = future.get();
                    if (isSuccess) {
                        executeTimes.getAndIncrement();
                    }
                }
            } catch (InterruptedException | ExecutionException e) {
                // A task that throws or is interrupted is logged and not counted, so it shows up
                // in the shortfall warning below.
                logger.error("SpaceProtect Task executed error: {}", e.getMessage());
            }
        });
        // shutdown() accepts no new tasks; every task has already finished here.
        fixedThreadPool.shutdown();
        int remoteSize = remoteInfo.size();
        // For example, with 3 remote nodes and 2 successful tasks, 3 > 2 triggers the warning.
        if (remoteSize > executeTimes.get()) {
            logger.warn("SpaceProtect Task execute times is less than the amount of controller."
                    + "  Node num: {}, Task executed times: {}.  It may cause disk error and no measure to fix that", remoteSize, executeTimes.get());
        }
    }

    /**
     * Runs the clear scripts on one remote node.
     */
    static class ProtectedExecutor implements Callable<Boolean> {
        String nodeId;

        List<String> ips;

        int index;

        ProtectedExecutor(String nodeId, List<String> ips, int index) {
            this.index = index;
            this.ips = ips;
            this.nodeId = nodeId;
        }

        @Override
        public Boolean call() {
            // Worker threads are named SpaceProtect-0, SpaceProtect-1 and so on, in submission
            // order.
            Thread.currentThread().setName("SpaceProtect-" + index);
            final int sshPort = MonitorToolUtils.getSSHPort();
            // The candidate IPs are probed on the SSH port with 5000 as the timeout argument, and
            // the returned IP is used for both commands.
            final String ip = ConnectUtils.getAvailableIp(ips, sshPort, 5000);
            
            // Both scripts are always attempted, even if the first one fails.
            Boolean isSuccess1 = executedCommand(ip, sshPort, disk_sh);
            Boolean isSuccess2 = executedCommand(ip, sshPort, mem_sh);
            // The node counts as done if either script ran; for example, a disk-script failure
            // with a memory-script success still returns true.
            return isSuccess1 || isSuccess2;
        }

        /**
         * call ssh
         *
         * @param ip      target ip
         * @param sshPort ssh login port
         * @param cmd     command to execute
         * @return true if the command was executed
         */
        private boolean executedCommand(String ip, int sshPort, String cmd) {
            Optional<ConnClient> clientChannel = SftpUtils.getSSHSession("ibc_os_hs",
                    ip, sshPort, MonitorToolUtils.getSshPrivateKey());
            try {
                // excuteCommandViaSsh returns true only when there is no session, so negating it
                // makes this method return true when the command ran. An IOException gives false.
                return !excuteCommandViaSsh(ip, cmd, clientChannel);
            } catch (IOException e) {
                logger.error("[SpaceProtect] Node {} , ip {} , Executed shell command failed, reason: {} ",
                        nodeId, ip, e);
                return false;
            } finally {
                // The session is closed on every path, including the failure paths.
                SftpUtils.close(clientChannel);
            }
        }

        private boolean excuteCommandViaSsh(String ip, String cmd, Optional<ConnClient> clientChannel) throws IOException {
            if (clientChannel.isPresent()) {
                // stdout and stderr are captured into in-memory buffers, and all three resources
                // are closed when the block ends.
                try (ChannelExec channel = clientChannel.get().getSession().createExecChannel(cmd);
                    OutputStream stdOutStream = new ByteArrayOutputStream();
                    OutputStream stdErrStream = new ByteArrayOutputStream()) {
                    channel.setOut(stdOutStream);
                    channel.setErr(stdErrStream);
                    // The channel must open within 11 seconds, then the code waits up to one
                    // minute for it to close. clearOSFileCache waits for this to finish.
                    channel.open().verify(11, TimeUnit.SECONDS);
                    channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), TimeUnit.MINUTES.toMillis(1));
                    Integer status = channel.getExitStatus();
                    // The exit status is only logged, and only when the channel reported one; it
                    // does not affect the result.
                    if(status != null) {
                        logger.info("execute cmd {},status:{}",cmd,status.intValue());
                    }
                    // Only stdout is decoded and logged; the captured stderr is not read.
                    String result = new String(((ByteArrayOutputStream) stdOutStream).toByteArray(), StandardCharsets.UTF_8);
                    logger.info("[SpaceProtect] Node {} , ip {} , Executed shell command executed result: {} ",
                        nodeId, ip, result);
                }
            } else {
                logger.error("[SpaceProtect] Node {} , ip {} ,open client failed", nodeId, ip);
                // True here is the only "not executed" signal, which executedCommand turns into
                // false.
                return true;
            }
            return false;
        }

    }
}
