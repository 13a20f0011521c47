/*
 * Drives the PMS LUN block device on the local controller. It mounts, force-mounts, formats and
 * unmounts the device by running a shell script under sudo, and it reads or sets the pool's PMS
 * LUN state through a configuration REST interface on 127.0.0.1. Each script run is judged by its
 * stdout and exit code, and each successful mount, format or unmount publishes a
 * PmsLunMountedEvent. Deletion chains these steps in a fixed order inside a RetryTemplate:
 * unmount, clear remote caches through SpaceProtect, mark the pool's LUN invalid over REST, then
 * delete the ccdbOperator record. A random sector list is built once per class load and passed to
 * every mount.
 */
package com.huawei.sr.module.communal.space;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.HotSwapUtils;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.event.EventData;
import com.huawei.sr.event.PmsLunDeletedEvent;
import com.huawei.sr.event.PmsLunMountedEvent;
import com.huawei.sr.module.communal.query.task.PmsLunMonitor;
import com.huawei.sr.module.communal.space.bean.CcdbInfo;
import com.huawei.sr.module.communal.space.bean.InnerLunInfo;
import com.huawei.sr.module.communal.space.bean.PmsLunValidEntity;
import com.huawei.sr.module.communal.space.exception.PmsLunException;
import com.huawei.sr.threadpool.StreamGobbler;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.sr.utils.ParamUtils;
import com.huawei.thirdpart.ism.common.bean.HealthState;
import com.huawei.thirdpart.ism.rest.util.RestTemplateUtils;
import com.huawei.thirdpart.ism.util.parser.ControllerInfoParser;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class PmsLunTlvOperator {
    private static final Logger logger = LoggerFactory.getLogger(PmsLunTlvOperator.class);

    /**
     * SECTOR_COUNT values are drawn, each below MAX_SECTOR, which is an exclusive bound of 50 *
     * 1024 = 51200.
     */
    private static final int SECTOR_COUNT = 1000;
    private static final int MAX_SECTOR = 50 * 1024;

    /**
     * Filled by String.format and run through Runtime.exec(String), which splits on whitespace, so
     * it suits only arguments without spaces. For example, umount gives "sudo
     * /OSM/script/pmslun.sh umount <block>".
     */
    private static final String SHELL_SH_COMMAND = "sudo %s %s %s";

    private static final String SHELL_FILE = "/OSM/script/pmslun.sh";

    /**
     * The first %s is the config port. The second is a path suffix: "/" + poolId for GET and empty
     * for every other method.
     */
    private static final String CFG_PMS_LUN_API = "http://127.0.0.1:%s/deviceManager/rest/xxxx/storagepoolpms%s";

    private String chmodProcessName = "chmod";

    /**
     * Computed once when the class loads, so every mount and forced mount in one process passes
     * the same list.
     */
    private static String sectorListStr = genRandomSector();

    /**
     * generate random sector by {@link SecureRandom}
     *
     * @return sector with format string
     */
    public static String genRandomSector() {
        try {
            final SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            final int[] sectorArray = new int[SECTOR_COUNT];
            for (int i = 0; i < SECTOR_COUNT; i++) {
                // Each draw is nextInt(51200), so values run from 0 to 51199; they are joined with
                // single spaces into one string.
                sectorArray[i] = secureRandom.nextInt(MAX_SECTOR);
            }
            return StringUtils.join(sectorArray, ' ');
        } catch (NoSuchAlgorithmException e1) {
            // If the SHA1PRNG algorithm is unavailable, the error is only logged and an empty
            // string is returned, and the mount commands then pass that as their sector argument.
            logger.error(e1.getMessage());
            return "";
        }
    }

    /**
     * using {@link RetryTemplate} control delete action
     *
     * @param ccdbOperator            Ccdb operator
     * @param triggerSelfHealing      self-healing flag
     * @param recoveryTriggerAttempts attempt times
     */
    @Async
    public void deletePmsLun(CcdbOperator ccdbOperator, boolean triggerSelfHealing, int recoveryTriggerAttempts) {
        // The policy allows recoveryTriggerAttempts attempts in total, with a fixed 3 s pause
        // between them.
        final RetryTemplate template = getRetryTemplate(recoveryTriggerAttempts);
        try {
            // The callback is rerun for each attempt. SimpleRetryPolicy's default retries any
            // Exception, so an ExecutionException from umountDisk or a PmsLunException from the
            // REST call also leads to another attempt.
            template.execute(retryContext -> {
                try {
                    HotSwapUtils.removeAllModule();
                    // Each attempt also sleeps 3 s here. With 3 attempts that all fail, the
                    // minimum time before recovery is 3 × 3 s plus 2 × 3 s of back-off, which is
                    // 15 s.
                    Thread.sleep(3000L);
                    // unmount Pms Lun block
                    final CcdbInfo ccdbInfo = ccdbOperator.get();
                    umountDisk(ccdbInfo.getLunName());
                    SpaceProtect.clearOSFileCache();
                    setPmsLunValid(String.valueOf(ccdbInfo.getStoragepoolId()), false);
                    ccdbOperator.delete();
                    // The success event carries null data, while the failure path below carries
                    // "failed".
                    AppContext.publishEvent(new PmsLunDeletedEvent(new EventData(null, System.currentTimeMillis())));
                    return "success";
                } catch (IOException exception) {
                    logger.error("[PMSLunComponent] delete pms lun failed, reason: {} ",
                            MonitorToolUtils.getErrorStackInfoString(exception));
                    // A failure event is published for each failed attempt, but only when the
                    // failure is an IOException. Other exceptions retry without any event.
                    AppContext.publishEvent(new PmsLunDeletedEvent(new EventData("failed", System.currentTimeMillis())));
                    throw new PmsLunException("DELETE_PMSLUN_FAILED");
                }
            }, retryContext -> {
                // Runs once, after all attempts have failed. With self-healing enabled it calls
                // RuntimeUtils.exitCommand, which the log message describes as a reboot; otherwise
                // it only returns "failed".
                if (triggerSelfHealing) {
                    logger.warn("[PMSLunComponent] delete pms lun failed {} times, execute Reboot for self-healing",
                            recoveryTriggerAttempts);
                    RuntimeUtils.exitCommand();
                }
                return "failed";
            });
        } catch (Exception e) {
            // Because a recovery callback is supplied, exhausted retries end in it rather than
            // throwing. This catch logs whatever else escapes, because an @Async void method has
            // no caller to receive it.
            logger.error(e.getMessage());
        }
    }

    /**
     * Description: PmsLun mount Disk
     */
    public void mountDisk(String block) throws IOException, ExecutionException, PmsLunException {
        // If checkBlockName rejects the name, nothing is executed and no event is published; the
        // same holds for the other disk methods.
        if (ParamUtils.checkBlockName(block)) {
            // The array form passes the space-separated sector list as a single argument, which
            // the string form used by format and umount would split apart.
            Process process = Runtime.getRuntime()
                    .exec(new String[]{"sudo", SHELL_FILE, "mount", block, sectorListStr});
            recordProcessExecute(process, block);
            // Published only if recordProcessExecute returns without throwing, including when the
            // fallback forced mount succeeded.
            AppContext.publishEvent(new PmsLunMountedEvent(true));
        }
    }

    /**
     * Tries a plain mount first. On failure it checks pool health and either gives up or falls
     * back to mountDiskWithFsck, whose failure throws an IOException.
     */
    private void recordProcessExecute(Process process, String block)
            throws PmsLunException, ExecutionException, IOException {
        // first try
        boolean result = getMountStatus(process, "mount");
        if (!result) {
            // A faulted pool throws at once without the forced mount. Otherwise this check can
            // take up to 50 s before the fallback runs.
            if (isStoagePoolFault()) {
                throw new IOException("PMS LUN mount error");
            }
            Process processRetry = Runtime.getRuntime()
                    .exec(new String[]{"sudo", SHELL_FILE, "mountDiskWithFsck", block, sectorListStr});
            recordProcessExecuteInfo(processRetry, "mount");
        }
    }

    private boolean isStoagePoolFault() throws PmsLunException {
        final PmsLunMonitor pmsLunMonitor = AppContext.getBean(PmsLunMonitor.class);
        final CcdbInfo ccdbInfo = AppContext.getBean(CcdbOperator.class).get();
        // The pool is checked up to 5 times, with a 10 s sleep after each non-faulted check.
        // FAULTED returns true at once; any other state on all five checks returns false.
        int tryTime = 5;
        do { // wait storagepool ready and check status
            final HealthState healthState = pmsLunMonitor.getPoolStatus(String.valueOf(ccdbInfo.getStoragepoolId()),
                    false);
            if (healthState == HealthState.FAULTED) {
                return true;
            }
            try {
                Thread.sleep(10 * 1000L);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop carries on to its next check.
                logger.error(e.getMessage());
            }
        } while (--tryTime > 0);
        return false;
    }

    /**
     * Description: PmsLun format Disk
     */
    public void formatDisk(String block) throws ExecutionException, IOException {
        if (ParamUtils.checkBlockName(block)) {
            Process process = Runtime.getRuntime()
                    .exec(String.format(Locale.ROOT, SHELL_SH_COMMAND, SHELL_FILE, "format", block));
            recordProcessExecuteInfo(process, "format");
            // A successful format publishes the event with false, the same value as unmount.
            AppContext.publishEvent(new PmsLunMountedEvent(false));
        }
    }

    /**
     * Description: PmsLun forcible mount Disk(PMS LUN contains error data)
     */
    public void mountDiskWithFsck(String block) throws IOException, ExecutionException, PmsLunException {
        if (ParamUtils.checkBlockName(block)) {
            Process process = Runtime.getRuntime()
                    .exec(new String[]{"sudo", SHELL_FILE, "mountDiskWithFsck", block, sectorListStr});
            // Unlike mountDisk, this runs the forced mount directly and has no first attempt or
            // pool check; a failure throws from recordProcessExecuteInfo.
            recordProcessExecuteInfo(process, "mount");
            AppContext.publishEvent(new PmsLunMountedEvent(true));
        }
    }

    /**
     * Description: PmsLun uninstall Disk
     *
     * @param block block
     * @throws IOException        exception
     * @throws ExecutionException exception
     */
    public void umountDisk(String block) throws IOException, ExecutionException {
        if (ParamUtils.checkBlockName(block)) {
            Process process = Runtime.getRuntime()
                    .exec(String.format(Locale.ROOT, SHELL_SH_COMMAND, SHELL_FILE, "umount", block));
            recordProcessExecuteInfo(process, "umount");
            AppContext.publishEvent(new PmsLunMountedEvent(false));
        }
    }

    /**
     * Uses the same success test as recordProcessExecuteInfo but returns false instead of
     * throwing, so recordProcessExecute can decide whether to fall back.
     */
    private boolean getMountStatus(Process process, String operate) throws ExecutionException {
        try {
            // Both stream readers are submitted before waitFor, so output is consumed while the
            // process runs. get() then returns each full text.
            Future<String> error = RuntimeUtils.getExecutor().submit(new StreamGobbler(process.getErrorStream()));
            Future<String> input = RuntimeUtils.getExecutor().submit(new StreamGobbler(process.getInputStream()));
            process.waitFor();
            String inputStr = input.get();
            String errorStr = error.get();
            logger.info("bash execute result : {}", inputStr);
            if (StringUtils.containsIgnoreCase(inputStr, "Error")) {
                logger.error("PMS Lun {} error, reason : {}", operate, errorStr);
                return false;
            }
            // A non-zero exit counts as failure only if stderr has text. For example, exit 1 with
            // empty stderr and no "error" on stdout is treated as success.
            if ((process.exitValue() != 0 && StringUtils.isNotBlank(errorStr))) {
                logger.error("PMS Lun {} error, reason : {}", operate, errorStr);
                return false;
            }
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the method falls through to return true.
            Thread.currentThread().interrupt();
        }
        return true;
    }

    private void recordProcessExecuteInfo(Process process, String processName) throws IOException, ExecutionException {
        try {
            Future<String> error = RuntimeUtils.getExecutor().submit(new StreamGobbler(process.getErrorStream()));
            Future<String> input = RuntimeUtils.getExecutor().submit(new StreamGobbler(process.getInputStream()));
            process.waitFor();
            String inputStr = input.get();
            String errorStr = error.get();
            logger.info("bash execute result : {}", inputStr);
            // the script reports failures by echoing "Error"
            if (StringUtils.containsIgnoreCase(inputStr, "Error")) {
                logger.error("PMS Lun {} error, reason : {}", processName, errorStr);
                throw new IOException("PMS LUN " + processName + " error");
            }
            // As in getMountStatus, a non-zero exit with blank stderr does not throw. An interrupt
            // during waitFor also returns normally.
            if ((process.exitValue() != 0 && StringUtils.isNotBlank(errorStr))) {
                logger.error("PMS Lun {} error, reason : {}", processName, errorStr);
                throw new IOException("PMS LUN " + processName + " error");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * query block Info
     *
     * @param poolId poolId of Pool
     * @return InnerLunInfo data taken from the REST response
     * @throws PmsLunException rest template exception
     */
    public InnerLunInfo queryBlockDeviceInfo(String poolId) throws PmsLunException {
        // Issues a GET to the storagepoolpms resource with "/" + poolId appended, and maps the
        // response's "data" object to InnerLunInfo.
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        final RestTemplate vrfTempate = RestTemplateUtils.getDefaultTemplate();
        return (InnerLunInfo) connectCfgInterface(vrfTempate, headers, poolId, HttpMethod.GET, InnerLunInfo.class);
    }

    /**
     * set the pms lun valid flag of a pool
     *
     * @param poolId      poolId of Pool
     * @param validStatus true means valid, false means not
     * @throws PmsLunException rest template exception
     */
    public void setPmsLunValid(String poolId, boolean validStatus) throws PmsLunException {
        final PmsLunValidEntity entity = new PmsLunValidEntity();
        entity.setId(poolId);
        // The flag is sent as 1 for true and 0 for false. No response data is mapped; an error
        // code in the reply throws PmsLunException.
        entity.setIsPmsLunValid(validStatus ? 1 : 0);
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        final RestTemplate vrfTempate = RestTemplateUtils.getDefaultTemplate();
        connectCfgInterface(vrfTempate, headers, entity, HttpMethod.PUT, null);
        logger.info("[Pms Storage] Pool {} pmslunValid set to {}", poolId, validStatus);
    }

    private RetryTemplate getRetryTemplate(int maxAttemps) {
        final RetryTemplate template = new RetryTemplate();
        final SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy();
        retryPolicy.setMaxAttempts(maxAttemps);
        template.setRetryPolicy(retryPolicy);
        final FixedBackOffPolicy fixedBackOffPolicy = new FixedBackOffPolicy();
        fixedBackOffPolicy.setBackOffPeriod(3000L); // retry interval of three seconds
        template.setBackOffPolicy(fixedBackOffPolicy);
        return template;
    }

    /**
     * Returns the response's "data" converted to classZ, or null when classZ is null. A non-zero
     * error code in the reply becomes a PmsLunException.
     */
    private <T, R> Object connectCfgInterface(RestTemplate template, HttpHeaders requestHeaders, T entity,
            HttpMethod method, Class<R> classZ)
            throws PmsLunException {
        final ControllerInfoParser parser = new ControllerInfoParser();
        parser.parseJson();
        final List<String> mainIps = parser.getMasterIps();
        if (CollectionUtils.isEmpty(mainIps)) {
            throw new PmsLunException("[PMS] find main CTRL failed");
        }
        final Object requestEntity;
        final String uri;
        final ResponseEntity<String> resultEntity;

        if (HttpMethod.GET == method) {
            // For GET the entity is not sent as a body; its toString() becomes the last path
            // segment, e.g. poolId "3" gives ".../storagepoolpms/3".
            requestEntity = new HttpEntity<>(requestHeaders);
            uri = String.format(Locale.ROOT, CFG_PMS_LUN_API, MonitorToolUtils.getDefaultCfgPort(),
                    "/" + entity.toString());
        } else {
            // For any other method the entity is serialized as the JSON body, and the URI has no
            // suffix.
            requestEntity = new HttpEntity<>(entity, requestHeaders);
            uri = String.format(Locale.ROOT, CFG_PMS_LUN_API, MonitorToolUtils.getDefaultCfgPort(), "");
        }
        resultEntity = template.exchange(uri, method, (HttpEntity<?>) requestEntity, String.class);
        final JSONObject json = JSON.parseObject(resultEntity.getBody());
        final Optional<JSONObject> error = Optional.ofNullable(json.getJSONObject("error"));
        if (error.isPresent()) {
            final long errorCode = error.get().getLongValue("code");
            // A missing "error" object or a code of 0 both count as success.
            if (errorCode != 0L) {
                final String description = json.getJSONObject("error").getString("description");
                logger.error("Execute PMS Storage Operation failed, method : {}", method.name());
                throw new PmsLunException(errorCode, description);
            }
        }
        if (Optional.ofNullable(classZ).isPresent()) {
            return json.getObject("data", classZ);
        }
        return null;
    }
}
