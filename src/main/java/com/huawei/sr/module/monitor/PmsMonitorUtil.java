/*
 * Waits on an external process and reports its exit code, either as a success flag or raw. Both
 * methods block on the first byte of output, then on process exit.
 */
package com.huawei.sr.module.monitor;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PmsMonitorUtil {

    private static Logger logger = LoggerFactory.getLogger(PmsMonitorUtil.class);

    /**
     * Reads one byte of output, blocking until it arrives or the stream ends, then waits for the
     * process to exit.
     */
    public static boolean getExecuteResult(Process proc) {
        InputStream instream = proc.getInputStream();
        try {
            // The byte's value is ignored; the read only blocks until output appears or the stream
            // closes.
            if (0 != instream.read()) {
            }
            proc.waitFor();
        } catch (IOException e) {
            logger.error("read shell print error:", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            logger.error("wait shell exit error:", e);
        }
        // If waitFor did not complete, exitValue throws IllegalThreadStateException instead of
        // returning false.
        return 0 == proc.exitValue();
    }

    /**
     * Returns the raw exit code; same reading and waiting sequence as getExecuteResult.
     */
    public static int getPmsStatus(Process proc) {
        InputStream instream = proc.getInputStream();
        try {
            if (0 != instream.read()) {
            }
            proc.waitFor();
        } catch (IOException e) {
            logger.error("read shell print error:", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("wait shell exit error:", e);
        }

        return  proc.exitValue();
    }

}
