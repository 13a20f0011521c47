package com.huawei.sr.module.export.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * file utility: permissions, copies and path checks
 */
public final class FileUtil {
    private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

    private static final String DIR_MODE = "750";

    private static final String FILE_MODE = "640";

    /** Shell meta characters and line breaks that must not reach a command line. */
    private static final Pattern UNSAFE_CHARS = Pattern.compile("[;&|`$<>()!\\r\\n]");

    private static final PosixFilePermission[] PERMISSIONS = {
        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
        PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE,
        PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE
    };

    private FileUtil() {
    }

    /**
     * Directories get 750 and files 640, the whole tree below path.
     */
    public static boolean chmodFile(String path) {
        return chmodFile(path, null, true);
    }

    /**
     * @param path file or directory
     * @param mode octal mode such as "440"; null chooses 750 for directories and 640 for files
     * @param recursive also the tree below a directory
     * @return true when every change succeeded
     */
    public static boolean chmodFile(String path, String mode, boolean recursive) {
        Path root = Paths.get(path);
        if (!Files.exists(root)) {
            return false;
        }
        try (Stream<Path> paths = recursive ? Files.walk(root) : Stream.of(root)) {
            paths.forEach(p -> {
                try {
                    String m = mode != null ? mode : (Files.isDirectory(p) ? DIR_MODE : FILE_MODE);
                    Files.setPosixFilePermissions(p, toPermissions(m));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            return true;
        } catch (IOException | RuntimeException e) {
            logger.error("chmod {} failed: {}", path, e.getMessage());
            return false;
        }
    }

    private static Set<PosixFilePermission> toPermissions(String mode) {
        int bits = Integer.parseInt(mode, 8);
        Set<PosixFilePermission> result = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if ((bits & (1 << (PERMISSIONS.length - 1 - i))) != 0) {
                result.add(PERMISSIONS[i]);
            }
        }
        return result;
    }

    /**
     * @return true when the directory exists afterwards
     */
    public static boolean mkdirs(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void copyFile(File src, File dest) throws IOException {
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Gives a file put into the e-mail share directory that directory's group, readable by it.
     */
    public static boolean chownEmailFile(String path) {
        Path file = Paths.get(path);
        try {
            Path parent = file.toAbsolutePath().getParent();
            GroupPrincipal group = Files.readAttributes(parent, PosixFileAttributes.class).group();
            Files.getFileAttributeView(file, PosixFileAttributeView.class).setGroup(group);
            Files.setPosixFilePermissions(file, toPermissions(FILE_MODE));
            return true;
        } catch (IOException | RuntimeException e) {
            logger.error("chown {} failed: {}", path, e.getMessage());
            return false;
        }
    }

    /**
     * @param path path or command text that goes to a process
     * @return true when it holds no parent reference and no shell meta character (a backslash may escape a quote)
     */
    public static boolean verifyFilePath(String path) {
        return path != null && !path.contains("..") && !UNSAFE_CHARS.matcher(path).find();
    }
}
