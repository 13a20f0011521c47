/*
 * Runs a database repair through an external ldb command and manages a flag file on disk that
 * marks a pending repair. createRepairFlag writes the flag, and checkRepairFlag reports whether a
 * flag with the expected content exists and moves a mismatching one aside. executedDatabaseRepair
 * runs the repair on the path from the injected DBPath and raises the global repairing status in
 * SystemStatus while it runs. When it ends, whether it succeeded or failed, it clears that status
 * and deletes the flag.
 */
package com.huawei.sr.module.database.utils;

import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.database.config.DBPath;
import com.huawei.sr.threadpool.StreamGobbler;
import com.huawei.sr.utils.MonitorToolUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DatabaseRepairComponent {
    @Autowired
    private DBPath dbPath;

    /**
     * A file here with the content "Repair" marks a pending repair; checkRepairFlag reads it and
     * executedDatabaseRepair deletes it.
     */
    private static final String REPAIR_FLAG_FILE = "/OSM/data/omm/pms/data/repair.temp";

    /**
     * Destination for a flag file whose content does not match; any older file at this path is
     * deleted before the move.
     */
    private static final String REPAIR_FLAG_RENAME_FILE = "/OSM/data/omm/pms/data/repair_bak.temp";

    private static final Logger logger = LoggerFactory.getLogger(DatabaseRepairComponent.class);

    /**
     * 执行数据库修复命令

     */
    public void executedDatabaseRepair() {
        String dbName = dbPath.getConfiguredDbPath();
        try {
            logger.info("database repair begin!");
            SystemStatus.setDatabaseRepairing(true);
            // ./script/ldb repair --db=dbPath
            Process process = Runtime.getRuntime().exec("./script/ldb repair --db=" + dbName);
            // Both output streams are drained on the shared executor while the process runs, so
            // the child cannot stall on a full pipe buffer before waitFor returns.
            Future<String> futureError = RuntimeUtils.getExecutor().submit(new StreamGobbler(process.getErrorStream()));
            Future<String> futureInfo = RuntimeUtils.getExecutor().submit(new StreamGobbler(process.getInputStream()));
            process.waitFor();
            // Each get blocks until its gobbler has read its whole stream; the collected texts are
            // only logged, and the exit code is not checked.
            String info = futureInfo.get();
            String error = futureError.get();
            logger.info("database repair result : {}, error : {}", info, error);
        } catch (IOException | InterruptedException | ExecutionException e) {
            logger.error("error found when repair database: {}", MonitorToolUtils.getErrorStackInfoString(e));
        } finally {
            // Runs however the try block ends, so the repairing status is always cleared and the
            // flag removed; checkRepairFlag then returns false even after a failed repair.
            SystemStatus.setDatabaseRepairing(false);
            FileUtils.deleteQuietly(new File(REPAIR_FLAG_FILE));
        }
    }

    /**
     * 创建修复标识临时文件
     * @return 创建结果
     */
    public boolean createRepairFlag() {
        File tempFile = new File(REPAIR_FLAG_FILE);
        // An existing flag is left as it is and counts as success; only a failed write returns
        // false.
        if (!tempFile.exists()) {
            try {
                FileUtils.writeStringToFile(tempFile, "Repair", StandardCharsets.UTF_8);
            } catch (IOException e) {
                logger.error("write repair flag file failed, error: {} ", e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * 检查是否需要修复，返回修复标志
     * @return 修复标记
     */
    public boolean checkRepairFlag() {
        File tempFile = new File(REPAIR_FLAG_FILE);
        if (tempFile.exists()) {
            try {
                String content = FileUtils.readFileToString(tempFile, StandardCharsets.UTF_8);
                // Only an exact content match counts as a request; a file with any other text is
                // handled below.
                if (StringUtils.equals(content, "Repair")) {
                    return true;
                }
                logger.warn("Repair content is not same, content is : {}", content);
                // A mismatching flag is moved to the backup name, replacing any earlier backup
                // file.
                File renameFile = new File(REPAIR_FLAG_RENAME_FILE);
                FileUtils.deleteQuietly(renameFile);
                return tempFile.renameTo(renameFile);
            } catch (IOException e) {
                logger.error("read repair flag file failed, error: {} ", e.getMessage());
            }
        }
        return false;
    }

}
