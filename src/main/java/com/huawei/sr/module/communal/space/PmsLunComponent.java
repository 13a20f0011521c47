/*
 * Runs the PMS LUN lifecycle of create, change settings, query and delete, on top of the CCDB
 * record and the block device operator. A ReentrantLock serializes the changing operations.
 * pmsLunInfo is a cache shared with queryPmsLunInfo, so a running create can report its progress.
 * operateError carries a failed create to the next query, which reports it once. Creating finds
 * the pool's block device, records it in CCDB, formats and mounts it, loads all modules, publishes
 * a detection event and stores the final settings, rolling back on any error.
 */
package com.huawei.sr.module.communal.space;

import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.HotSwapUtils;
import com.huawei.framework.utils.ModuleConstant;
import com.huawei.sr.controller.bean.request.space.PmsLunRequest;
import com.huawei.sr.event.EventData;
import com.huawei.sr.event.PmsLunDeletedEvent;
import com.huawei.sr.event.PmsLunDetectedEvent;
import com.huawei.sr.event.ThresholdEvent;
import com.huawei.sr.exception.PMSLunOperateException;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.communal.space.bean.CcdbInfo;
import com.huawei.sr.module.communal.space.bean.InnerLunInfo;
import com.huawei.sr.module.communal.space.bean.PmsLunInfo;
import com.huawei.sr.module.communal.space.exception.PmsLunException;
import com.huawei.sr.module.communal.space.utils.CcdbUtil;
import com.huawei.sr.module.database.config.DBPath;
import com.huawei.sr.sdk.util.unit.MathUtil;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.MonitorToolUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

/**
 * PmsLun组件
 */
@Component
public class PmsLunComponent {
    private static final Logger logger = LoggerFactory.getLogger(PmsLunComponent.class);

    /**
     * Store duration reported when no LUN exists.
     */
    private static final int DEFAULT_DURATION = 1;

    /**
     * Bytes per GB (2^30); for example 53687091200 bytes divided by it gives 50.0.
     */
    private static final double GB = 1024.0 * 1024 * 1024;

    /**
     * 全局lun信息
     */
    private PmsLunInfo pmsLunInfo;

    /**
     * 错误状态
     */
    private volatile long operateError = 0;

    private final PmsLunTlvOperator operator;

    /**
     * 独占锁
     */
    private ReentrantLock lock = new ReentrantLock();

    private final CcdbOperator ccdbOperator;

    private final DBPath dbPath;

    @Autowired
    public PmsLunComponent(PmsLunTlvOperator operator, CcdbOperator ccdbOperator, DBPath dbPath) {
        this.operator = operator;
        this.ccdbOperator = ccdbOperator;
        this.dbPath = dbPath;
    }

    /**
     * createPmsLun
     * 1.查询存储池中的block设备
     * 2.将信息写入CCDB配置
     * 3.将block设备格式化并挂载
     * 4.加载全部模块并发布创建事件
     * 5.保存lun信息到CCDB
     * @param request request
     * @return return error code
     */
    public long createPmsLun(PmsLunRequest request) {
        long errorCode = 0L;
        // Reloaded once the lock is held so queryPmsLunInfo can return this object with live progress
        // while the lock is held. If a database is already detected or the lock is busy, nothing
        // happens and 0 is returned, just as on success.
        // 若已存在PMS空间，拒绝创建
        if (!SystemStatus.getDatabaseDetectedStatus() && lock.tryLock()) {
            // blockName stays null until the block device is found, and rollback does nothing for
            // a blank name, so failures before that point undo nothing.
            String blockName = null;
            try {
                pmsLunInfo = ccdbOperator.queryPmsLunInfo();
                // Progress then moves through 10, 30, 60, 90 and 100 as the steps finish, and
                // queryPmsLunInfo can show it while the lock is held.
                pmsLunInfo.setProgress(10);
                // 根据poolID 获取BlockDevice名称
                InnerLunInfo innerLunInfo = operator.queryBlockDeviceInfo(request.getPoolId());
                logger.info("[PMSLunComponent] Block device name in pool {} is {}",
                    request.getPoolId(), innerLunInfo.getBlockName());
                blockName = innerLunInfo.getBlockName();
                pmsLunInfo.setProgress(30);
                // 写入CCDB配置
                CcdbInfo ccdbInfo = ccdbOperator.get();
                // The pool id must be numeric; otherwise Integer.parseInt throws
                // NumberFormatException, which the generic catch turns into a rollback and an
                // inner error code.
                ccdbInfo.setStoragepoolId(Integer.parseInt(request.getPoolId()));
                ccdbInfo.setLunName(blockName);
                // A failed CCDB write stops creation before the disk is formatted.
                if (!ccdbOperator.set(ccdbInfo)) {
                    throw new PmsLunException("CCDB set failed");
                }
                // format
                operator.formatDisk(blockName);
                operator.mountDisk(blockName);
                pmsLunInfo.setProgress(60);
                // 加载全部模块
                HotSwapUtils.loadAllModule(true);
                pmsLunInfo.setProgress(90);
                // 更新内存中的lun信息
                pmsLunInfo.setSelected(true);
                pmsLunInfo.setPoolId(request.getPoolId());
                pmsLunInfo.setLunName(innerLunInfo.getBlockName());
                pmsLunInfo.setStoreDuration(request.getStoreDuration());
                pmsLunInfo.setRetentionSwitch(RetentionSwitch.ON.getValue());
                // 发布创建事件
                AppContext.publishEvent(new PmsLunDetectedEvent(new EventData(pmsLunInfo, System.currentTimeMillis())));
                // The pool is marked as holding a valid PMS LUN only after the modules are loaded
                // and the event is published; rollback clears this mark.
                operator.setPmsLunValid(request.getPoolId(), true);
                // 数据保存到CCDB
                updateStoredPmsLunInfo(pmsLunInfo);
                pmsLunInfo.setProgress(100);
            } catch (PmsLunException e) {
                logger.error("[PMS LUN] Create PMS Lun error, reason: {}", MonitorToolUtils.
                    getErrorStackInfoString(e));
                // operateError, set just after the rollback, makes the next queryPmsLunInfo call
                // throw once.
                rollbackCreatePmsLun(blockName, request.getPoolId());
                // 设置操作错误，后续查询接口返回错误信息
                operateError = 1L;
                Long code = e.getErrorCode();
                // A PmsLunException without its own code falls back to RETURN_SYSTEM_INNER_ERROR.
                errorCode = code == null ? ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR : code.longValue();
            } catch (Exception e) {
                logger.error("[PMS LUN] Create PMS Lun error, reason: {}", MonitorToolUtils.
                    getErrorStackInfoString(e));
                rollbackCreatePmsLun(blockName, request.getPoolId());
                // 设置操作错误，后续查询接口返回错误信息
                operateError = 1L;
                errorCode = ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR;
            } finally {
                // The cache is cleared on every outcome, so the next query reloads from CCDB,
                // which after a success holds the saved settings.
                pmsLunInfo = null;
                lock.unlock();
            }
        }
        return errorCode;
    }

    private void rollbackCreatePmsLun(String blockName, String poolId) {
        // Undoes the create. Modules are unloaded before the disk is unmounted, and the pool
        // binding is cleared before the CCDB record is marked absent. A PmsLunDeletedEvent with
        // null data then announces the removal. Any of the caught exceptions ends the rollback at
        // that step, and only its message is logged.
        try {
            if (StringUtils.isNotBlank(blockName)) {
                // 创建Pms Lun失败，回滚
                HotSwapUtils.removeAllModule();
                operator.umountDisk(blockName);
                // 首先完成解绑定
                operator.setPmsLunValid(poolId, false);
                ccdbOperator.delete();
                AppContext.publishEvent(new PmsLunDeletedEvent(new EventData(null, System.currentTimeMillis())));
            }
        } catch (IOException | ExecutionException | PmsLunException e1) {
            logger.error(e1.getMessage());
        }
    }

    public long updatePmsLunConfig(PmsLunRequest request) {
        try {
            // Unlike createPmsLun this waits for the lock, so it runs after any create in progress
            // has finished.
            lock.lock();
            // ObjectUtils.isEmpty is true for null, so a null cache is loaded from CCDB even when
            // the database check below returns early.
            if (ObjectUtils.isEmpty(pmsLunInfo)) {
                pmsLunInfo = ccdbOperator.queryPmsLunInfo();
            }
            // Without a detected database nothing changes and 0 is returned.
            if (!SystemStatus.getDatabaseDetectedStatus()) {
                return 0L;
            }
            // 0. 更新内存信息
            if (null != request.getStoreDuration()) {
                pmsLunInfo.setStoreDuration(request.getStoreDuration());
            }
            // Only non-null request fields change the cache; a request with neither field still
            // writes the cache back to CCDB.
            if (null != request.getRetentionSwitch()) {
                // 检测开关状态，根据开关状态对接数据和控制讯帧采集动作
                int retentionSwitch = request.getRetentionSwitch();
                pmsLunInfo.setRetentionSwitch(request.getRetentionSwitch());

                // ON loads the collection module; OFF unloads it and publishes a ThresholdEvent
                // carrying "ResumeAll"; any other value is only stored.
                if (retentionSwitch == RetentionSwitch.ON.getValue()) {
                    // 热插拔控制讯帧采集
                    HotSwapUtils.loadModule(ModuleConstant.getCollectionSwitchEffectMode());
                } else if (retentionSwitch == RetentionSwitch.OFF.getValue()) {
                    HotSwapUtils.removeModule(ModuleConstant.getCollectionSwitchEffectMode());
                    // 发布ThresholdEvent，全部恢复
                    AppContext.publishEvent(new ThresholdEvent(
                        new EventData("ResumeAll", System.currentTimeMillis())));
                }
            }
            // Always returns 0, because the result of the CCDB write is not checked.
            return updateStoredPmsLunInfo(pmsLunInfo);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 查询存储空间信息
     * 1.上次创建操作失败时，抛出错误并清除错误状态
     * 2.内存中无有效信息时，从CCDB中重新获取
     *
     * @throws PMSLunOperateException 上次创建操作失败时
     */
    public PmsLunInfo queryPmsLunInfo() throws PMSLunOperateException {
        // 若状态处于失败，返回失败类型
        if (operateError > 0) {
            // The error is cleared before throwing, so a failed create is reported by exactly one
            // query.
            operateError = 0;
            throw new PMSLunOperateException(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR,
                "PMS_LUN_CREATE_ERROR");
        }
        // 内存中无信息，或信息无效且无操作进行中时，从CCDB中拿
        PmsLunInfo cached = pmsLunInfo;
        // A cached entry for an absent LUN is refreshed only while no operation holds the lock, so
        // a create in progress keeps showing its own object and progress.
        if (cached == null || (!cached.isExist() && !lock.isLocked())) {
            pmsLunInfo = cached = ccdbOperator.queryPmsLunInfo();
            // An absent LUN gets DEFAULT_DURATION, 1, as its store duration.
            if (!cached.isExist()) {
                cached.setStoreDuration(DEFAULT_DURATION);
            }
        }
        // Size and free space of the file system that holds the database, in GB (0 while it is absent).
        // One read of the field: createPmsLun clears it when it ends, which may be meanwhile.
        PmsLunInfo info = this.pmsLunInfo;
        // Only a selected LUN gets capacity figures; any other info is returned as read.
        if (info != null && info.isSelected()) {
            File store = new File(dbPath.getConfiguredDbPath());
            info.setLunCapacity(MathUtil.downScaleToDouble(store.getTotalSpace() / GB));
            info.setAvailableLunCapacity(MathUtil.downScaleToDouble(store.getUsableSpace() / GB));
        }

        return info;
    }

    /**
     * 删除pms lun时观察是否开启
     * 如果开启，删除空间
     */
    public long deletePmsLun(PmsLunRequest request) {
        try {
            // Waits for the lock like updatePmsLunConfig. The cache is dropped first, so the next
            // query reloads from CCDB whatever the outcome.
            lock.lock();
            long errorCode = 0L;
            pmsLunInfo = null;
            // 若开启删除数据空间开关，则删除空间
            if (request.isDeletePerformaceData() && SystemStatus.getDatabaseDetectedStatus()) {
                // Space is freed only when the request asks for it and a database is detected;
                // otherwise only the cache is cleared and 0 is returned.
                try {
                    // 将lun信息设置为无效
                    CcdbInfo ccdbInfo = ccdbOperator.get();
                    // The CCDB record is marked absent before the operator deletes the space, and
                    // the result of set is not checked. Any exception from these steps returns
                    // RETURN_SYSTEM_INNER_ERROR.
                    ccdbInfo.setHasPmsLun(HasPmsLun.NOT_EXIST.getValue());
                    ccdbOperator.set(ccdbInfo);
                    operator.deletePmsLun(ccdbOperator, true, 3);
                } catch (Exception e) {
                    errorCode = ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR;
                    logger.error("[PmsLun] Delete Pms Space error : {}", MonitorToolUtils.getErrorStackInfoString(e));
                }
            }
            return errorCode;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 将内存中的PmsLunInfo数据写入CCDB
     *
     * @param info lun信息
     * @return 错误码
     */
    private long updateStoredPmsLunInfo(PmsLunInfo info) {
        // Always 0; the result of CcdbOperator.set is not checked.
        long errorCode = 0L;
        // Converts the cached info back into a CCDB record and writes it with a PUT through set.
        ccdbOperator.set(CcdbUtil.transPmsLunInfo2CcdbInfo(info));
        return errorCode;
    }
}
