/*
 * Reads a whole input stream as UTF-8 text when called. As a Callable it can be submitted to an
 * executor, whose Future then yields the text. The stream is read to its end but not closed here.
 */
package com.huawei.sr.threadpool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将输入流内容读取为UTF-8字符串
 *
 */
public class StreamGobbler implements Callable<String> {
    private static final Logger logger = LoggerFactory.getLogger(StreamGobbler.class);
    private InputStream is;

    public StreamGobbler(InputStream is) {
        this.is = is;
    }

    @Override
    public String call() {
        String resultStr = null;
        try {
            resultStr = IOUtils.toString(is, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        // Null when reading failed, because the IOException is only logged.
        return resultStr;
    }
}
