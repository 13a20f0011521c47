/*
 * Runs the periodic performance-file download for this module. On init it stops any temporary
 * downloader, then schedules a download run every 5 seconds and a check of the inner-IP config
 * file every 20 seconds. Both tasks share one ClusterIpInfo, which the config check repopulates
 * from ControllerInfoParser whenever the file's modification time changes. Destroy cancels both
 * scheduled tasks and tears down the SFTP client of PerfApiService.
 */
package com.huawei.sr.module.download;

import com.huawei.framework.annotation.Module;
import com.huawei.framework.context.ModuleEntry;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.EmbeddedSrApplication;
import com.huawei.sr.module.download.service.PerfFileDownloadService;
import com.huawei.sr.module.download.service.PerfFileDownloadTempService;
import com.huawei.sr.service.PerfApiService;
import com.huawei.thirdpart.ism.util.parser.ControllerInfoParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Module("download")
public class PerfFileDownloadEntry implements ModuleEntry {
    private static final Logger logger = LoggerFactory.getLogger(PerfFileDownloadEntry.class);
    @Autowired
    @Qualifier("SR-SchedulePool")
    private ThreadPoolTaskScheduler pool;

    @Autowired
    private PerfFileDownloadService service;

    private List<Future<?>> list = new ArrayList<>();

    /**
     * Starts at 0, so the first check whose file exists re-parses the config once even though the
     * constructor already did.
     */
    private long fileUpdateTime = 0;
    private ClusterIpInfo clusterIpInfo = new ClusterIpInfo();

    PerfFileDownloadEntry() {
        refreshControllerNodeInfo();
    }

    private void refreshControllerData() {
        File file = new File("/OSM/conf/innerIpInformation.conf");
        // A missing file keeps the maps from the last parse, and an unchanged timestamp skips the
        // parse entirely.
        if (!file.exists() || fileUpdateTime == file.lastModified()) {
            return;
        }
        fileUpdateTime = file.lastModified();
        refreshControllerNodeInfo();
        logger.info("Controller Config change detected, refresh controller info");
    }

    /**
     * Sets new map objects instead of editing the old ones, so a download run that already read
     * the old maps keeps working on a consistent pair.
     */
    private void refreshControllerNodeInfo() {
        ControllerInfoParser parse = new ControllerInfoParser();
        parse.parseJson();
        Map<String, List<String>> ipMap = parse.getRemoteNodeInfo();
        Map<String, List<String>> ipNodeMap = parse.getIpNodeInfo();
        clusterIpInfo.setControllerMap(ipMap);
        clusterIpInfo.setIpNodeMap(ipNodeMap);
    }

    @Override
    public void moduleInit() {
        PerfFileDownloadTempService tempService = EmbeddedSrApplication.perfFileDownloadTempService;
        if (null != tempService) {
            tempService.stopTempDownload();
        }

        // Cleared after stopping, so the static field no longer refers to the stopped temporary
        // service.
        EmbeddedSrApplication.perfFileDownloadTempService = null;

        // Periods are in milliseconds, and both futures are kept so moduleDestroy can cancel them.
        list.add(pool.scheduleAtFixedRate(() -> service.executeDownload(clusterIpInfo), 5000));
        list.add(pool.scheduleAtFixedRate(this::refreshControllerData, 20000));
    }

    @Override
    public void moduleDestroy() {
        // cancel(true) also interrupts a run that is in progress.
        list.forEach(future -> future.cancel(true));
        PerfApiService service = AppContext.getBean(PerfApiService.class);
        service.sftpClientDestroy();
    }

    public ClusterIpInfo getClusterIpInfo() {
        return clusterIpInfo;
    }
}
