/*
 * Boots the Spring application, then brings up the PMS storage and modules through ordered
 * command-line runners. main picks the controller mode from the argument count, calls NoRoot when
 * supported, starts the temporary download service and then starts the context. The Order(1)
 * runner gives the context to AppContext and scans the module classes, so the Order(2) runner of
 * the active profile can look up beans and publish events. The prod runner, and the remote one
 * unless tempTest is yes, repeats startup every five seconds with no attempt limit: it deletes a
 * stale LUN, checks swap writes and pool health, mounts the LUN, repairs the database if flagged
 * and then loads all modules.
 */
package com.huawei.sr;

import com.alibaba.fastjson.parser.ParserConfig;
import com.huawei.framework.component.PackageScanner;
import com.huawei.framework.component.PackageScanner4Module;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.HotSwapUtils;
import com.huawei.sr.config.system.GlobalInfo;
import com.huawei.sr.event.EventData;
import com.huawei.sr.event.PmsLunDetectedEvent;
import com.huawei.sr.event.PmsLunMountedEvent;
import com.huawei.sr.module.collect.service.SwapCheckUtils;
import com.huawei.sr.module.communal.query.task.PmsLunMonitor;
import com.huawei.sr.module.communal.space.CcdbOperator;
import com.huawei.sr.module.communal.space.HasPmsLun;
import com.huawei.sr.module.communal.space.PmsLunTlvOperator;
import com.huawei.sr.module.communal.space.SpaceProtect;
import com.huawei.sr.module.communal.space.bean.CcdbInfo;
import com.huawei.sr.module.communal.space.exception.PmsLunException;
import com.huawei.sr.module.database.utils.DatabaseRepairComponent;
import com.huawei.sr.module.download.service.PerfFileDownloadTempService;
import com.huawei.sr.utils.NoRoot;
import com.huawei.thirdpart.ism.common.bean.HealthState;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.Banner;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.ResourceLoader;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.AlwaysRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

@SpringBootApplication
public class EmbeddedSrApplication {
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedSrApplication.class);
    /**
     * Set once in main before the context starts and read only by isSwapExceedThreshold, which
     * skips the swap check while this is false.
     */
    private static boolean isSingleControl = false;
    /**
     * Back-off between startup attempts in milliseconds: 5 * 1000 = 5000, so a failed attempt is
     * retried five seconds later.
     */
    private static final long SELF_REVOCER_WAIT = 5 * 1000L;

    /**
     * The temp download service for performance files.
     */
    public static PerfFileDownloadTempService perfFileDownloadTempService = new PerfFileDownloadTempService();

    /**
     * Main entry of the system
     *
     * @param args arguments
     */
    public static void main(String[] args) {
        // Any argument, whatever its value, selects single-controller mode; for example, running
        // with one argument "x" sets isSingleControl.
        if (args.length >= 1) {
            logger.info("PMS running on single controller mode!");
            isSingleControl = true;
        }
        if (NoRoot.isSupportNoneRoot()) {
            NoRoot.dataProcUserGetRight();
        }
        perfFileDownloadTempService.initTempDownload();
        logger.info("Program running on os platform: {} ", System.getProperty("os.arch"));
        // Spring runs the runners below inside run on this thread, in Order sequence, so a startup
        // attempt that keeps failing keeps run from returning.
        new SpringApplicationBuilder(EmbeddedSrApplication.class).bannerMode(Banner.Mode.OFF).run(args);
    }

    /**
     * Code scan.
     *
     * @param context        the context
     * @param resourceLoader the resource loader
     * @return the runner
     */
    @Bean
    @Order(1)
    public CommandLineRunner codeScan(ConfigurableApplicationContext context, ResourceLoader resourceLoader) {
        // Order(1) makes this run before every Order(2) runner, and those reach beans and events
        // through AppContext after it has been given the context here.
        return args -> {
            // initialize applicationContext
            AppContext.setApplicationContext(context);
            PackageScanner scanner = new PackageScanner4Module(context, resourceLoader);
            scanner.doScan("classpath*:com/huawei/sr/module/**/*.class");
        };
    }

    /**
     * Each of the three Order(2) runners is created only when its profile is active, and this log
     * line runs when the bean is created, before any runner executes.
     */
    @Profile("dev")
    @Bean
    @Order(2)
    public CommandLineRunner hotSwapRunnerDev() {
        logger.info("enter dev module init");
        return args -> {
            // Publishes the detected and mounted events directly instead of probing storage,
            // passing null as the first EventData argument, then loads only the DB module.
            AppContext.publishEvent(new PmsLunDetectedEvent(new EventData(null, System.currentTimeMillis())));
            AppContext.publishEvent(new PmsLunMountedEvent(true));
            HotSwapUtils.loadModule("DB", "warning");
        };
    }

    @Profile("remote")
    @Bean
    @Order(2)
    public CommandLineRunner hotSwapRunnerRemote() {
        logger.info("enter remote module init");
        return args -> {
            // The comparison ignores case, so Yes or YES also pick the test path, while an unset
            // property (null) falls through to the normal startup.
            String env = AppContext.getApplicationContext().getEnvironment().getProperty("tempTest");
            if (StringUtils.equalsIgnoreCase(env, "yes")) {
                AppContext.publishEvent(new PmsLunDetectedEvent(new EventData(null, System.currentTimeMillis())));
                AppContext.publishEvent(new PmsLunMountedEvent(true));
                HotSwapUtils.loadAllModule(true);
            } else {
                // Same sequence as the prod runner.
                SpaceProtect.clearOSFileCache();
                startPmsApplication();
            }
        };
    }

    @Profile("prod")
    @Bean
    @Order(2)
    public CommandLineRunner hotSwapRunnerProd() {
        return args -> {
            SpaceProtect.clearOSFileCache();
            startPmsApplication();
        };
    }

    /**
     * Runs each startup attempt inside the retry template. Any exception from the callback brings
     * another attempt five seconds later, and AlwaysRetryPolicy sets no limit, so the template
     * returns only after an attempt finishes without throwing. Beans and CCDB info are fetched
     * again on every attempt.
     */
    private void startPmsApplication() {
        RetryTemplate template = getRetryTemplate();
        try {
            template.execute(context -> {
                PmsLunTlvOperator operator = AppContext.getBean(PmsLunTlvOperator.class);
                CcdbInfo ccdbInfo = AppContext.getBean(CcdbOperator.class).get();

                // Runs on every attempt before the launch decision below, and that decision still
                // uses the ccdbInfo read before any deletion.
                checkPmsStorageRollback(ccdbInfo, operator);

                // isSwapExceedThreshold is called only when the LUN exists, because && stops at
                // the first false test. If either test fails, the temporary download is stopped
                // and its directory cleared instead of launching.
                if (ccdbInfo.getHasPmsLun() == HasPmsLun.EXIST.getValue()
                        && !isSwapExceedThreshold()) {
                    launchSystemReporter(operator, ccdbInfo);
                } else {
                    // ofNullable guards the public static field, which can be reassigned; when it
                    // is null nothing is done.
                    Optional.ofNullable(perfFileDownloadTempService)
                            .ifPresent(PerfFileDownloadTempService::stopTempDownloadAndClearTempDir);
                }
                return "success";
            });
        } catch (Exception e) {
            // Logs only the message, and no further startup attempt is made from here.
            logger.error(e.getMessage());
        }
    }

    private RetryTemplate getRetryTemplate() {
        // 设置重试机制
        RetryTemplate template = new RetryTemplate();
        template.setRetryPolicy(new AlwaysRetryPolicy());
        // 设置 重试间隔
        FixedBackOffPolicy fixedBackOffPolicy = new FixedBackOffPolicy();
        fixedBackOffPolicy.setBackOffPeriod(SELF_REVOCER_WAIT);
        template.setBackOffPolicy(fixedBackOffPolicy);
        return template;
    }

    /**
     * Brings up the PMS LUN. It requires the storage pool to be NORMAL, mounts the LUN named in
     * CCDB, repairs the database if flagged, then loads all modules. Any exception leaves the
     * method, so the retry template restarts the whole attempt five seconds later.
     */
    private void launchSystemReporter(PmsLunTlvOperator operator, CcdbInfo ccdbInfo)
            throws ExecutionException, IOException, PmsLunException {
        try {
            PmsLunMonitor monitor = AppContext.getBean(PmsLunMonitor.class);
            // The pool id is passed as a string; for example, an id of 3 becomes "3".
            HealthState poolStatus = monitor.getPoolStatus(String.valueOf(ccdbInfo.getStoragepoolId()), true);
            // Set before the health check, so this setting is applied even when the attempt fails
            // below.
            ParserConfig.getGlobalInstance().setSafeMode(true);
            // Any state other than NORMAL becomes an IOException, so the catch below logs it and
            // the attempt is retried.
            if (HealthState.NORMAL != poolStatus) {
                throw new IOException("Healthy Status fault");
            }

            String blockName = ccdbInfo.getLunName();
            DatabaseRepairComponent component = AppContext.getBean(DatabaseRepairComponent.class);

            // The mount comes first, and the repair check and module load run only if it returns
            // without throwing.
            operator.mountDisk(blockName);
            if (component.checkRepairFlag()) {
                // 检测到修复flag，执行修复
                component.executedDatabaseRepair();
            }
            // A retention switch of 1 passes true; any other value, such as 0 or 2, passes false.
            HotSwapUtils.loadAllModule(ccdbInfo.getRetentionSwitch() == 1);
        } catch (IOException e) {
            logger.error("Handle PMS Lun failed when starting application, "
                    + "most services are not available," + "{}", e.getMessage());
            // Rethrown after logging so the retry template sees the failure and makes another
            // attempt.
            throw e;
        }
    }

    /**
     * Returns false in multi-controller mode without reading swap statistics. In single-controller
     * mode it first refreshes device info on this thread, so the swap writes in KB are compared
     * against the current device type rather than the result of the last scheduled query.
     */
    private boolean isSwapExceedThreshold() {
        if (!isSingleControl) {
            logger.info("PMS runing on multi controller mode!");
            return false;
        }
        long totalSwapWrites = SwapCheckUtils.getSwapTotalWriteByKB();
        logger.info("total Swap Writes is {}", totalSwapWrites);
        GlobalInfo info = AppContext.getBean(GlobalInfo.class);
        info.queryDeviceInfo();
        String devType = info.getDevType();
        boolean isSwapExceedThreshold = SwapCheckUtils.isExceedMaxSwapWrites(devType, totalSwapWrites);
        if (isSwapExceedThreshold) {
            logger.error("swap writes exceeds max threshold,  most services are not available");
        }
        return isSwapExceedThreshold;
    }

    /**
     * Deletes the PMS LUN when CCDB marks it as not existing but still holds a non-blank LUN name.
     * A null or blank name, or any other existence value, leaves storage untouched.
     */
    private void checkPmsStorageRollback(CcdbInfo ccdbInfo, PmsLunTlvOperator operator) {
        if (ccdbInfo.getHasPmsLun() == HasPmsLun.NOT_EXIST.getValue()
                && StringUtils.isNotBlank(ccdbInfo.getLunName())) {
            CcdbOperator ccdbOperator = AppContext.getBean(CcdbOperator.class);
            operator.deletePmsLun(ccdbOperator, false, 10);
        }
    }
}
