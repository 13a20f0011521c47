/*
 * Packs a list of file paths into one zip archive at a given path, with entry names written as
 * UTF-8. zip opens the target file and an archive stream in try-with-resources, rejects an empty
 * list, then hands the stream to handleFiles, which adds one entry per non-empty path and finishes
 * the archive. Any exception is logged and reported as a false return rather than thrown.
 */
package com.huawei.sr.module.export.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zip压缩文件工具类
 *
 */
public final class ZipUtil {
    private static final Logger logger = LoggerFactory.getLogger(ZipUtil.class);

    private ZipUtil() {
    }

    /**
     * 压缩多个文件
     *
     * @param files       文件列表
     * @param zipFilePath 生成zip文件路径
     * @return res true：成功， false：失败
     */
    public static boolean zip(List<String> files, String zipFilePath) {
        // Stays false unless handleFiles returns without throwing, so any failure while copying
        // gives false.
        boolean suc = false;
        try (OutputStream outputStream = new FileOutputStream(zipFilePath);
                ArchiveOutputStream zaos = new ArchiveStreamFactory()
                    .createArchiveOutputStream(ArchiveStreamFactory.ZIP, outputStream)) {
            // 加载中文文件名, linux中会报错，使用ZipArchiveOutputStream.setEncoding("UTF-8");即可正常处理
            if (zaos instanceof ZipArchiveOutputStream) {
                ((ZipArchiveOutputStream) zaos).setEncoding("UTF-8");
            }
            // This check runs after the output file has been opened, so a null or empty list still
            // leaves a file created at zipFilePath.
            if (CollectionUtils.isEmpty(files)) {
                logger.error("compress file list is empty.");
                return false;
            } else {
                handleFiles(files, zaos);
                suc = true;
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return suc;
    }

    /**
     * Each entry is named by ReportTaskUtil.getFileName on the path, and its content is the file's
     * bytes. Null or empty paths are skipped. On a read or copy failure the error is logged and
     * rethrown, so the loop stops and zip returns false.
     */
    private static void handleFiles(List<String> files, ArchiveOutputStream zaos)
        throws IOException {
        for (String file : files) {
            if (StringUtils.isNotEmpty(file)) {
                ZipArchiveEntry zipArchiveEntry =
                    new ZipArchiveEntry(new File(file), ReportTaskUtil.getFileName(file));
                // The entry must be put before its bytes are copied and closed after them; the
                // next entry can only start once this one is closed.
                zaos.putArchiveEntry(zipArchiveEntry);
                try (InputStream is = new FileInputStream(file)) {
                    IOUtils.copy(is, zaos);
                    zaos.closeArchiveEntry();
                } catch (Exception e) {
                    logger.error("compress file {} error, {}", file, e.getMessage());
                    throw e;
                }
            }
        }
        // Reached only after every entry succeeded; it writes the archive's central directory
        // before the streams are closed.
        zaos.finish();
    }
}
