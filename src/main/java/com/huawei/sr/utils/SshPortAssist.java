/*
 * Finds the SSH daemon port by running a helper script under sudo and keeps the result in static
 * fields between calls. The script gets the last recorded config update time and is read as one
 * line of two space-separated tokens, port then time. When it returns that line, both cached
 * values are refreshed. A missing script, a nonzero exit, null output, a different token count or
 * a parse error leaves the cached port, initially 22, as the result.
 */
package com.huawei.sr.utils;

import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.threadpool.StreamGobbler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * cli SshPortAssist
 *
 */
public class SshPortAssist {
    private static final String SHELL_FILE = "/OSM/script/pms_get_sshd_port.sh";

    private static final Logger LOGGER = LoggerFactory.getLogger(SshPortAssist.class);

    private static final int RETURN_NUM = 2;

    /**
     * Sent back to the script on every call; starts at 0 and is replaced by the second token of
     * each well-formed reply.
     */
    private static long sshdConfigUpdateTime = 0;

    /**
     * default ssh port
     */
    private static int port = 22;

    /**
     * Get ssh port
     *
     * @return ssh port
     */
    public static int getSshPort() {
        Process processQueryPort = null;

        try {
            if (!new File(SHELL_FILE).exists()) {
                LOGGER.warn("port config file: {} not exist", SHELL_FILE);
                return port;
            }
            // If file exists, the shell script is executed
            processQueryPort = Runtime.getRuntime()
                    .exec(new String[] {
                            "sudo",
                            SHELL_FILE,
                            String.valueOf(sshdConfigUpdateTime) });

            // Standard output and standard error are drained at the same time on the shared
            // executor, so the script cannot stall on a full pipe before waitFor returns.
            Future<String> futureInfo = RuntimeUtils.getExecutor().submit(
                    new StreamGobbler(processQueryPort.getInputStream()));
            Future<String> futureError = RuntimeUtils.getExecutor().submit(
                    new StreamGobbler(processQueryPort.getErrorStream()));
            processQueryPort.waitFor();
            String outputError = futureError.get();
            String output = futureInfo.get();
            // Any error will disrupt the next step of processing, so return
            // the default value
            if (processQueryPort.exitValue() != 0) {
                LOGGER.warn("Error:{}", outputError);
                return port;
            }
            if (output == null) {
                LOGGER.warn("query port info failed");
                return port;
            }
            // Removes line breaks so an output such as "2222 1234\n" splits into exactly two
            // tokens.
            output = output.replaceAll("\r", "");
            output = output.replaceAll("\n", "");

            String[] outputs = output.split(" ");
            // Any other token count, such as a single value, leaves both cached fields unchanged.
            if (outputs.length == RETURN_NUM) {
                // A non-numeric token throws NumberFormatException, which is caught below; if only
                // the time token is bad, the port has already been updated.
                int tmpPort = Integer.parseInt(outputs[0]);

                // Determine whether to modify this port and update this
                // interval
                if (port != tmpPort) {
                    LOGGER.info("update port info form {} to {}", port, tmpPort);
                    port = tmpPort;
                }
                sshdConfigUpdateTime = Long.parseLong(outputs[1]);
            }
        } catch (IOException | ExecutionException | InterruptedException | NumberFormatException exception) {
            LOGGER.error("Error", exception);
        } finally {
            // Runs on every path, including the early returns, so the child process is always
            // destroyed.
            if (processQueryPort != null) {
                processQueryPort.destroy();
            }
        }
        return port;
    }
}
