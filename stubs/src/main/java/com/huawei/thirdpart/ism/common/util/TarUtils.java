// Replaces the storage array's SDK: unpacking of tar / tar.gz archives (commons-compress).
package com.huawei.thirdpart.ism.common.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Tar helpers.
 */
public final class TarUtils {
    private TarUtils() {
    }

    /**
     * Unpacks the archive (gzip or not) into destDir/&lt;archive name without extension&gt; and returns
     * that directory's path.
     */
    public static String extract(File tar, String destDir) throws IOException {
        String base = tar.getName().replaceAll("(\\.tar\\.gz|\\.tgz|\\.tar)$", "");
        Path target = new File(destDir, base).toPath().toAbsolutePath().normalize();
        Files.createDirectories(target);
        try (InputStream raw = new BufferedInputStream(Files.newInputStream(tar.toPath()))) {
            raw.mark(2);
            boolean gzip = raw.read() == 0x1f && raw.read() == 0x8b;
            raw.reset();
            try (TarArchiveInputStream in = new TarArchiveInputStream(gzip ? new GzipCompressorInputStream(raw) : raw)) {
                TarArchiveEntry entry;
                while ((entry = in.getNextTarEntry()) != null) {
                    Path out = target.resolve(entry.getName()).normalize();
                    if (!out.startsWith(target)) {
                        throw new IOException("entry outside target: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(out);
                    } else if (entry.isFile()) {
                        Files.createDirectories(out.getParent());
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        return target.toString();
    }
}
