package com.huawei.framework.utils;

import com.huawei.sr.threadpool.StreamGobbler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RuntimeUtils Tools Class, Running Information Output
 *
 */
public class RuntimeUtils {
    /**
     * Two threads, so a command's error and output streams can be read at the same time. The pool
     * is shared by all callers.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(2);

    public static ExecutorService getExecutor() {
        return executor;
    }

    private static final Logger logger = LoggerFactory.getLogger(RuntimeUtils.class);

    private static final String BIN_SH = "/bin/sh";
    private static final String C_STRING = "-c";
    private static final String EXECUTE_SH = "sh /OSM/coffer_bin/pms/oam_pms.sh stop";

    /**
     * Read the standard output of a process
     *
     * @param proc Process
     * @return the last line of the output, or an empty string
     */
    public static String getOutputInfo(Process proc) {
        // Only the last line read is kept. With no output the result is an empty string.
        String outStr = "";
        InputStream in = proc.getInputStream();
        InputStreamReader isr = new InputStreamReader(in, StandardCharsets.UTF_8);
        BufferedReader bufReader = new BufferedReader(isr);

        try {
            String line;
            // Reads to end of stream, so this blocks until the process closes its output.
            while ((line = bufReader.readLine()) != null) {
                outStr = line;
            }
        } catch (IOException e) {
            logger.error("read string failed:{}", e.getMessage());
        } finally {
            try {
                // Closing the reader also closes the process's output stream.
                bufReader.close();
            } catch (IOException e) {
                logger.error("close reader:{}", e.getMessage());
            }
        }

        return outStr;
    }

    /**
     * Run a query command on product.ini through /bin/sh -c
     *
     * @param shellCmd fixed command of the caller
     * @return the trimmed last output line, or null when the command fails or prints nothing
     */
    public static String queryProductIni(String shellCmd) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] {BIN_SH, C_STRING, shellCmd});
            getExecutor().submit(new StreamGobbler(process.getErrorStream()));
            String output = getOutputInfo(process).trim();
            return process.waitFor() == 0 && !output.isEmpty() ? output : null;
        } catch (IOException | InterruptedException e) {
            logger.error("query product ini failed: {}", e.getMessage());
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Log the error and stop the service
     *
     * @param logger
     * @param e Error
     */
    public static void exitSystem(Logger logger, Error e) {
        logger.error(e.getMessage());
        exitCommand();
    }

    /**
     * Exit, Call Shell Script, & wait the command execution successfully
     */
    public static void exitCommand() {
        // Runs the fixed stop script through /bin/sh -c. Nothing from the caller enters the
        // command.
        String[] cmd = {BIN_SH, C_STRING, EXECUTE_SH};
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            Future<String> futureError;
            Future<String> futureInfo;
            // Get Output Information
            futureError = getExecutor().submit(new StreamGobbler(process.getErrorStream()));
            futureInfo = getExecutor().submit(new StreamGobbler(process.getInputStream()));
            process.waitFor();
            // Waits for the readers to finish after the process has exited.
            String output = futureInfo.get();
            String errorOutput = futureError.get();
            // Exit code 0 logs standard output, and any other code logs error output. The other
            // stream is not logged.
            if (process.exitValue() == 0) {
                logger.info("output info is {}", output);
            } else {
                logger.error("errorput info is {}", errorOutput);
            }
        } catch (IOException | InterruptedException | ExecutionException e) {
            // Failures are only logged. The finally block still destroys the process.
            logger.error("exit system failed is {}", e.getMessage());
            return;
        } finally {
            if (process != null) {
                // Runs on every path, including after a normal exit.
                process.destroy();
            }
        }
    }
}
