/*
 * Watches the storage that holds the performance data and reacts to faults. checkPoolStatus reads
 * the configured pool id from CCDB, asks getPoolStatus for the pool's health and compares it with
 * lastHealthState, so it acts only when the state changes. On a new fault it unloads all modules;
 * on recovery it unloads them, clears the fault flag and may exit the process.
 * fileSystemStatusCheck and pmsIOCheck run shell checks whose output is drained on the shared
 * executor, and the file system check exits the process only while lastHealthState is NORMAL.
 * lastHealthState is the one mutable field and is changed only by checkPoolStatus.
 */
package com.huawei.sr.module.communal.query.task;

import com.huawei.framework.context.ModuleName;
import com.huawei.framework.utils.HotSwapUtils;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.communal.space.CcdbOperator;
import com.huawei.sr.module.communal.space.PmsLunTlvOperator;
import com.huawei.sr.module.communal.space.bean.InnerLunInfo;
import com.huawei.sr.module.communal.space.bean.PmsLunInfo;
import com.huawei.sr.module.connection.TLV2CfgConnectionImpl;
import com.huawei.sr.threadpool.StreamGobbler;
import com.huawei.sr.utils.ParamUtils;
import com.huawei.thirdpart.ism.common.bean.HealthState;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Record;
import com.huawei.thirdpart.ism.tlv.util.TLVParamUtil;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 自愈模块，一旦发现存储故障，自动重启
 *
 */
@Component
public class PmsLunMonitor {
    private static final Logger logger = LoggerFactory.getLogger(PmsLunMonitor.class);
    /**用于判断最后一次自愈结果的HealthState*/
    private HealthState lastHealthState = HealthState.NORMAL;
    @Autowired
    private TLV2CfgConnectionImpl tlv2CfgConnection;
    @Autowired
    private PmsLunTlvOperator operator;
    @Autowired
    private CcdbOperator ccdbOperator;

    /**
     * 获取存储池状态
     *
     * @param poolId 存储池存储池id
     * @param isNegative 查询出现异常时是否判定为故障
     * @return 返回状态枚举
     */
    public HealthState getPoolStatus(String poolId, boolean isNegative) {
        // The pool counts as FAULTED when its record reports a FAULTED health status or a
        // used-capacity percentage of 100 or more (for example exactly 100), or else when the
        // inner LUN info says its health is not normal; each such fault also sets the global fault
        // flag. Any exception is logged and becomes FAULTED only when isNegative is true,
        // otherwise NORMAL.
        try {
            // 首先从PerfCfg查询存储池信息，包括了基本信息与监控数据
            Record record = tlv2CfgConnection.pmGet(
                    PerfStatObjectType.ObjectTypeEnum.STORAGEPOOL.getValue(), poolId);
            // A null record skips the pool-level check but still lets the inner LUN check run.
            if (null != record) {
                // 判定是否为故障
                Integer healthStatus = TLVParamUtil.getEnumValue(record, TLV.StoragePool.HEALTHSTATUS);
                Integer userPercent = TLVParamUtil.getIntValue(record, TLV.StoragePool.USERCONSUMEDCAPACITYPERCENTAGE);
                if (HealthState.FAULTED.getValue() == healthStatus || (userPercent >= 100)) {
                    logger.info("Detected Storage Status Fault, status: {}, percent: {}", healthStatus, userPercent);
                    SystemStatus.setFaultDetected(true);
                    return HealthState.FAULTED;
                }
            }
            // 再检查存储池内部LUN的健康状态
            InnerLunInfo innerLunInfo = operator.queryBlockDeviceInfo(poolId);
            // A null InnerLunInfo is treated as healthy.
            if (innerLunInfo != null && !innerLunInfo.getPmsLunHealthNormal()) {
                logger.info("Detected Inner Lun Status Fault");
                SystemStatus.setFaultDetected(true);
                return HealthState.FAULTED;
            }
        } catch (Exception e) {
            logger.error("[Self-healing] Error detected when check health status, msg: {}", e.getMessage());
            if (isNegative) {
                return HealthState.FAULTED;
            }
        }
        return HealthState.NORMAL;
    }

    /**
     * 检查存储空间状态，故障时卸载全部模块，故障恢复后按需重启本进程
     *
     */
    public void checkPoolStatus() {
        // Returns without touching lastHealthState when no LUN info or no pool id is configured,
        // so the next call still compares with the last real reading.
        PmsLunInfo pmsLunInfo = ccdbOperator.queryPmsLunInfo();
        if(null == pmsLunInfo){
            return;
        }
        String poolId = pmsLunInfo.getPoolId();
        if (StringUtils.isBlank(poolId)) {
            return;
        }

        // Passing false makes a failed query read as NORMAL, so a query error alone never starts
        // the fault path.
        HealthState currentHealthStatus = getPoolStatus(poolId, false);
        // Only transitions act, and a steady FAULTED or steady NORMAL reading does nothing. On
        // NORMAL to FAULTED the modules are unloaded only if a database has been detected.
        if (currentHealthStatus == HealthState.FAULTED && lastHealthState == HealthState.NORMAL){
            logger.error("pms lun or storage pool's status is fault.");
            if(SystemStatus.getDatabaseDetectedStatus()){
                HotSwapUtils.removeAllModule();
            }
        }else if (currentHealthStatus == HealthState.NORMAL && lastHealthState == HealthState.FAULTED) {
            logger.error("pms lun or storage pool's status is normal.");
            // On FAULTED to NORMAL the modules are unloaded and the fault flag is cleared before
            // the restart decision. The process exits only when a database is detected and the DB
            // module is not loaded at that point.
            HotSwapUtils.removeAllModule();
            SystemStatus.setFaultDetected(false);
            if(SystemStatus.getDatabaseDetectedStatus()) {
                // DB模块未加载时重启本进程
                if(!HotSwapUtils.isModuleLoaded(ModuleName.DB.getValue())){
                    logger.warn("Storage pool fault recover, restart pms program");
                    RuntimeUtils.exitCommand();
                }
            }
        }

        // Recorded after acting so the next call sees this reading as the previous state;
        // fileSystemStatusCheck also reads it.
        lastHealthState = currentHealthStatus;
    }

    /**
     * 文件系统监控
     */
    public void fileSystemStatusCheck(){
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec("sh ./script/pms_function.sh fscheck");
            // Both streams are read on the executor while waitFor blocks, so a full output pipe
            // does not stall the script; get then waits for each reader's full text.
            Future<String> futureError = RuntimeUtils.getExecutor().submit(new StreamGobbler(
                    process.getErrorStream()));
            Future<String> futureInfo = RuntimeUtils.getExecutor().submit(new StreamGobbler(
                    process.getInputStream()));
            process.waitFor();
            String info = futureInfo.get();
            String error = futureError.get();
            // Output is logged as a warning only when stderr is empty and stdout has text.
            if (StringUtils.isBlank(error) && StringUtils.isNotBlank(info)){
                logger.warn("[IO Warning] High await detected, info: {}", info);
            }
            // 脚本返回1表示文件系统异常
            if(process.exitValue() == 1 && lastHealthState == HealthState.NORMAL){
                // Exit code 1 ends the process only while the pool was last seen NORMAL, so a file
                // system error during a known pool fault does not cause an exit.
                logger.error("[Self-healing] PMS FileSystem error detected, trigger program reboot");
                RuntimeUtils.exitCommand();
            }
        } catch (IOException | ExecutionException e) {
            logger.info("execute shell error : {}", e.getMessage());
        } catch (InterruptedException e1){
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * pms LUN 的IO监控
     */
    public void pmsIOCheck() {
        // A null LUN yields an empty name, which skips the check.
        String lunName = Optional.ofNullable(SystemStatus.getPmsLun())
            .map(PmsLunInfo::getLunName)
            .orElse("");
        // The name goes into the shell command only if it is non-blank and passes
        // ParamUtils.checkBlockName; Runtime.exec splits the command string on whitespace.
        if (StringUtils.isNotBlank(lunName) && ParamUtils.checkBlockName(lunName)) {
            try {
                Runtime runtime = Runtime.getRuntime();
                Process process = runtime.exec("sh ./script/pms_function.sh iostat " + lunName);
                Future<String> futureError = RuntimeUtils.getExecutor().submit(new StreamGobbler(
                        process.getErrorStream()));
                Future<String> futureInfo = RuntimeUtils.getExecutor().submit(new StreamGobbler(
                        process.getInputStream()));
                // Same drain-then-wait pattern as fileSystemStatusCheck, but the exit code is
                // ignored and only a high-await report is logged.
                process.waitFor();
                String info = futureInfo.get();
                String error = futureError.get();
                if (StringUtils.isBlank(error) && StringUtils.isNotBlank(info)) {
                    logger.warn("[IO Warning] High await detected, info: {}", info);
                }
            } catch (IOException | ExecutionException e) {
                logger.info("execute shell error : {}", e.getMessage());
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Exposes the last recorded pool state to other code.
     */
    public HealthState getLastHealthState() {
        return lastHealthState;
    }
}
