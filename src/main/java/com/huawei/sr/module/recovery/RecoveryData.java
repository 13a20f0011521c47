/*
 * Module entry registered under the name recovery: at module init it runs the recovery data step,
 * and at destroy it clears that step's cache.
 */
package com.huawei.sr.module.recovery;

import com.huawei.framework.annotation.Module;
import com.huawei.framework.context.ModuleEntry;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.recovery.templatemethod.RecoveryDataStep;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 备份演示恢复数据
 *
 */
@Module("recovery")
public class RecoveryData implements ModuleEntry {
    @Autowired
    RecoveryDataStep recoveryDataStep;

    @Override
    public void moduleInit() {
        // The step runs only when the database is detected but not yet launched.
        if (!SystemStatus.getDatabaseLaunchedStatus() && SystemStatus.getDatabaseDetectedStatus()) {
            recoveryDataStep.step();
        }
    }

    @Override
    public void moduleDestroy() {
        recoveryDataStep.destroyCache();
    }
}
