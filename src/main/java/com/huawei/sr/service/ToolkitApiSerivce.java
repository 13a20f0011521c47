/*
 * Packs dated performance directories into one tar.gz archive on a worker thread, reports
 * progress, and streams the archive to an HTTP client, deleting it afterwards. The shared lock is
 * held by the packaging task and by a download, so the two exclude each other. The volatile status
 * records the stage: -1 packaging, 1 downloading, 2 failed, 0 idle. commandHistoryFilePackage
 * checks pool health and queues executeHistoryFilePackage. That method picks directories with
 * PerfFileTimeFilter and runs a shell script. queryPackageProgress turns lock and status into a
 * text state, and downloadHistoryPackage streams the archive and then removes it.
 */
package com.huawei.sr.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.exception.ToolkitServiceException;
import com.huawei.sr.module.communal.query.task.PmsLunMonitor;
import com.huawei.sr.module.communal.space.CcdbOperator;
import com.huawei.sr.module.communal.space.bean.CcdbInfo;
import com.huawei.sr.module.communal.space.bean.PmsLunInfo;
import com.huawei.sr.module.communal.space.exception.PmsLunException;
import com.huawei.sr.module.export.utils.FileUtil;
import com.huawei.sr.threadpool.AsyncThreadPool;
import com.huawei.sr.threadpool.StreamGobbler;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.thirdpart.ism.common.bean.HealthState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * toolkit package service
 */
@Component
public class ToolkitApiSerivce {
    /**
     * The archive name is passed to the packaging script, and the archive is looked up under this
     * name in the download directory to be deleted, checked and sent.
     */
    private static final String PACKAGED_FILE_NAME = "PMS_ToolKit_hisotry_files.tar.gz";

    /**
     * Read buffer of 1,048,576 bytes (1 MiB) used when streaming the archive.
     */
    private static final int DOWNLOAD_BUFFER = 1024 * 1024;

    /**
     * Held during packaging on the worker thread and during a download on the request thread.
     * isLocked reports true whichever thread holds it.
     */
    private ReentrantLock lock = new ReentrantLock();

    private static final Logger logger = LoggerFactory.getLogger(ToolkitApiSerivce.class);

    /**
     * Read by request threads while the worker writes it, hence volatile.
     */
    private volatile int status = 0;

    @Autowired
    private AsyncThreadPool pool;

    @Autowired
    private CcdbOperator ccdbOperator;

    /**
     * 执行文件打包
     *
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @throws ToolkitServiceException 工具箱接口异常
     */
    public void commandHistoryFilePackage(long startTime, long endTime) throws ToolkitServiceException {
        // isLocked is only a snapshot. If another task takes the lock before the queued one runs,
        // tryLock in executeHistoryFilePackage fails and the queued task does nothing.
        if (!lock.isLocked()) {
            try {
                CcdbInfo ccdbInfo = AppContext.getBean(CcdbOperator.class).get();
                PmsLunMonitor monitor = AppContext.getBean(PmsLunMonitor.class);
                HealthState poolStatus = monitor.getPoolStatus(String.valueOf(ccdbInfo.getStoragepoolId()), true);
                // Packaging starts only when the pool is exactly NORMAL, while download refuses
                // only FAULTED.
                if (HealthState.NORMAL != poolStatus) {
                    throw new ToolkitServiceException(ErrorCodeConstant.TOOLKIT_SERVICE_ERROR, "PMS_DATABASE_ERROR");
                }
                // Runs asynchronously, so packaging errors never reach this caller. They show up
                // only through status. A null executor throws NullPointerException here.
                Objects.requireNonNull(pool.getAsyncExecutor()).execute(() -> executeHistoryFilePackage(startTime, endTime));
            } catch (PmsLunException e) {
                // A PmsLunException is logged and the request returns normally without queuing any
                // packaging.
                logger.error(e.getMessage());
            }
        } else {
            logger.warn("[ToolKit] Packing task executing, skip request");
            throw new ToolkitServiceException(ErrorCodeConstant.TOOLKIT_SERVICE_ERROR,
                "HISTORY_FILE_UNDER_PACKAGING");
        }
    }

    /**
     * 执行打包逻辑
     *
     * @param startTime 开始时间
     * @param endTime 结束时间
     */
    public void executeHistoryFilePackage(long startTime, long endTime) {
        if (lock.tryLock()) {
            try {
                doPerfFileCompress(startTime, endTime);
            } finally {
                // Resets status to idle unless packaging failed. This keeps "failed" visible to
                // queryPackageProgress until the next packaging or download changes status.
                if (status != 2) {
                    status = 0;
                }
                lock.unlock();
            }
        }
    }

    private void doPerfFileCompress(long startTime, long endTime) {
        status = -1;
        File targetFile = new File(AppContext.getEnvProperties("pms.download.path"), PACKAGED_FILE_NAME);
        // Removes any earlier archive first, so a failed or empty run leaves nothing old to
        // download.
        FileUtils.deleteQuietly(targetFile);
        File downloadDir = new File(AppContext.getEnvProperties("pms.download.path"));
        if (downloadDir.exists()) {
            // listFiles returns null on an I/O error, and that case is handled by
            // executeFileCompress.
            File[] files = downloadDir.listFiles(new PerfFileTimeFilter(startTime, endTime));
            try {
                executeFileCompress(files);
            } catch (ToolkitServiceException e) {
                // Only a ToolkitServiceException marks failure. The other paths, such as no
                // matching directories or a rejected path list, end as idle.
                status = 2;
            }
        }
    }

    private void executeFileCompress(File[] files) throws ToolkitServiceException {
        // With no matching entries no script runs and no archive is created, so a later download
        // reports that nothing was ever packaged.
        if (files == null || files.length <= 0) {
            return;
        }
        try {
            Runtime runtime = Runtime.getRuntime();
            // All names are joined with spaces into one argument, and verifyFilePath must accept
            // the whole string before the script is run.
            String dirs = StringUtils.join(getExportDirs(files), " ");
            if (FileUtil.verifyFilePath(dirs)) {
                Process process = runtime.exec(new String[]{"sh", "./script/pms_files.sh", PACKAGED_FILE_NAME, dirs});
                // Both output streams are drained on separate threads so the process cannot stall
                // on a full pipe while this thread waits.
                Future<String> futureError = RuntimeUtils.getExecutor().submit(new StreamGobbler(process.getErrorStream()));
                Future<String> futureInfo = RuntimeUtils.getExecutor().submit(new StreamGobbler(process.getInputStream()));
                // The script gets at most one hour. After that it is destroyed and packaging
                // counts as failed.
                boolean finish = process.waitFor(1, TimeUnit.HOURS);
                if (!finish) {
                    logger.warn("[Smartkit] Packaging performance files timeout");
                    process.destroy();
                    throw new ToolkitServiceException(ErrorCodeConstant.TOOLKIT_SERVICE_ERROR, "COMPRESS_FAILED");
                }
                String info = futureInfo.get();
                String error = futureError.get();
                if (StringUtils.isNotBlank(info)) {
                    logger.info("[PerfFile Export] Tool exported perf files, info: {},", info);
                }
                // Success is judged by stderr alone: any non-blank error output fails packaging.
                if (StringUtils.isNotBlank(error)) {
                    logger.info("[PerfFile Export] Tool exported perf files, error: {},", error);
                    throw new ToolkitServiceException(ErrorCodeConstant.TOOLKIT_SERVICE_ERROR, "COMPRESS_FAILED");
                }
            } else {
                logger.error("dirs contain error char");
            }
        } catch (IOException | ExecutionException e) {
            logger.info("execute shell error : {}", e.getMessage());
            throw new ToolkitServiceException(ErrorCodeConstant.TOOLKIT_SERVICE_ERROR, "COMPRESS_FAILED");
        } catch (InterruptedException e) {
            // An interrupt restores the flag and returns without throwing, so status is not set to
            // failed and becomes idle.
            Thread.currentThread().interrupt();
        }
    }

    private List<String> getExportDirs(File[] files) {
        List<String> list = new ArrayList<>();
        for (File dir : files) {
            // Only names are passed on, not full paths.
            list.add(dir.getName());
        }
        return list;
    }

    /**
     * 查询文件打包进度
     *
     * @return JSONObject
     */
    public JSONObject queryPackageProgress() {
        JSONObject jsonObject = new JSONObject();
        PmsLunInfo pmsLunInfo = ccdbOperator.queryPmsLunInfo();
        File downloadDir = new File(AppContext.getEnvProperties("pms.download.path"));
        // Reports "none" when the LUN info says it does not exist, the download directory is
        // missing, or it has no subdirectories.
        if (pmsLunInfo.isExist() && downloadDir.exists()) {
            File[] files = downloadDir.listFiles(File::isDirectory);
            if (ArrayUtils.isEmpty(files)) {
                jsonObject.put("status", "none");
                return jsonObject;
            }
            PmsLunMonitor monitor = AppContext.getBean(PmsLunMonitor.class);
            HealthState poolStatus = monitor.getPoolStatus(pmsLunInfo.getPoolId(), true);
            if (HealthState.FAULTED == poolStatus) {
                jsonObject.put("status", "fault");
                return jsonObject;
            }
            // The lock can be held while status is still 0, for instance just after
            // executeHistoryFilePackage locks and before status is set to -1. The default branch
            // then reports "--".
            if (lock.isLocked() || status == 2) {
                String result;
                switch (status) {
                    case 1:
                        result = "downloading";
                        break;
                    case -1:
                        result = "packaging";
                        break;
                    case 2:
                        result = "failed";
                        break;
                    default:
                        result = "--";
                }
                jsonObject.put("status", result);
                return jsonObject;
            }
            jsonObject.put("status", "--");
            return jsonObject;
        }
        jsonObject.put("status", "none");
        return jsonObject;
    }

    /**
     * 打包文件下载
     *
     * @param response HttpServletResponse
     * @throws ToolkitServiceException 工具箱接口异常
     */
    public void downloadHistoryPackage(HttpServletResponse response) throws ToolkitServiceException {
        try {
            CcdbInfo ccdbInfo = AppContext.getBean(CcdbOperator.class).get();
            PmsLunMonitor monitor = AppContext.getBean(PmsLunMonitor.class);
            HealthState poolStatus = monitor.getPoolStatus(String.valueOf(ccdbInfo.getStoragepoolId()), true);
            if (HealthState.FAULTED == poolStatus) {
                throw new ToolkitServiceException(ErrorCodeConstant.TOOLKIT_SERVICE_ERROR, "PMS_DATABASE_ERROR");
            }
        } catch (PmsLunException e) {
            // A PmsLunException is logged and the download still goes ahead.
            logger.error("PMS Lun error error: {}", e.getMessage());
        }
        // tryLock fails while packaging or another download runs, and both cases are reported as
        // under packaging.
        if (lock.tryLock()) {
            try {
                status = 1;
                File targetFile = new File(AppContext.getEnvProperties("pms.download.path"), PACKAGED_FILE_NAME);
                if (!targetFile.exists()) {
                    throw new ToolkitServiceException(ErrorCodeConstant.TOOLKIT_SERVICE_ERROR,
                        "HISTORY_FILE_NEVER_PACKAGED");
                }
                executeFileTransform(response, targetFile);
                // The archive is deleted after sending, even if the transfer logged an error, so
                // each archive can be downloaded once.
                FileUtils.deleteQuietly(targetFile);
            } finally {
                // Also clears a failed status of 2, so after a download attempt progress no longer
                // shows "failed".
                status = 0;
                lock.unlock();
            }
        } else {
            throw new ToolkitServiceException(ErrorCodeConstant.TOOLKIT_SERVICE_ERROR,
                "HISTORY_FILE_UNDER_PACKAGING");
        }
    }

    private void executeFileTransform(HttpServletResponse response, File file) {
        response.setCharacterEncoding("utf-8");
        response.setHeader("Content-type", "application/octet-stream");
        response.setHeader("Content-Disposition", "attachment;filename=" + file.getName());
        try (InputStream is = new BufferedInputStream(new FileInputStream(file));
            OutputStream outputStream = response.getOutputStream()) {
            byte[] buffer = new byte[DOWNLOAD_BUFFER];
            int len;
            while ((len = is.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                // Flushes each chunk of up to 1 MiB to the client as soon as it is read.
                outputStream.flush();
            }
        } catch (IOException e) {
            // Transfer errors are logged, not rethrown, so the caller carries on and deletes the
            // file.
            logger.error("[ToolKit] Error detected when tranform packaged file: {}", e.getMessage());
        }
    }

    /**
     * PerfFile Filter
     */
    class PerfFileTimeFilter implements FileFilter {
        private String startTime;

        private String endTime;

        PerfFileTimeFilter(long startTime, long endTime) {
            // Each bound becomes an ISO local date string in the system zone, so the time of day
            // is ignored.
            Instant insStart = Instant.ofEpochMilli(startTime);
            Instant insEnd = Instant.ofEpochMilli(endTime);
            this.startTime = insStart.atZone(ZoneId.systemDefault()).toLocalDate().toString();
            this.endTime = insEnd.atZone(ZoneId.systemDefault()).toLocalDate().toString();
        }

        /**
         * 实现过滤逻辑
         *
         * @param dir 文件路径
         * @return boolean
         */
        @Override
        public boolean accept(File dir) {
            String name = dir.getName();
            // Names are compared as strings, inclusive at both ends. A name made of the end date
            // plus any suffix sorts after that date and is rejected. Plain files are judged the
            // same way as directories.
            return StringUtils.compare(this.startTime, name) <= 0
                && StringUtils.compare(name, this.endTime) <= 0;
        }
    }

    /**
     * Exposes the shared lock, so other components can see or take part in the packaging and
     * download exclusion.
     */
    public ReentrantLock getLock() {
        return lock;
    }
}
