/*
 * Spring component that binds each hook of the step template to an injected recovery bean. Each
 * read hook calls that bean's readFile, and each destroy hook calls its destroy, so step and
 * destroyCache fill and clear all four caches in the template's order.
 */
package com.huawei.sr.module.recovery.templatemethod;

import com.huawei.sr.module.recovery.service.impl.RecoveryCapacityFile;
import com.huawei.sr.module.recovery.service.impl.RecoveryDashBordFile;
import com.huawei.sr.module.recovery.service.impl.RecoveryPerformanceFile;
import com.huawei.sr.module.recovery.service.impl.RecoveryTopNDataFile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 读取缓存文件步骤
 *
 */
@Component
public class RecoveryDataStep extends AbRecoveryDataStep {
    /**
     * Field-injected, so these beans are null unless the class is created by Spring.
     */
    @Autowired
    RecoveryCapacityFile capacityFile;

    @Autowired
    RecoveryPerformanceFile recoveryPerformanceFile;

    @Autowired
    RecoveryDashBordFile recoveryDashBordFile;

    @Autowired
    RecoveryTopNDataFile recoveryTopNDataFile;

    @Override
    void readRecoveryCapacityInfo() {
        capacityFile.readFile();
    }

    @Override
    void readRecoveryTopNInfo() {
        // Rebuilds the TopN maps from new, discarding any cache left by an earlier run.
        recoveryTopNDataFile.readFile();
    }

    @Override
    void readRecoverySystemInfo() {
        recoveryPerformanceFile.readFile();
    }

    @Override
    void readRecoveryDashBoardInfo() {
        recoveryDashBordFile.readFile();
    }

    @Override
    void capacityCacheDestroy() {
        capacityFile.destroy();
    }

    @Override
    void systemDestroy() {
        recoveryPerformanceFile.destroy();
    }

    @Override
    void topNDataDestroy() {
        // After this, the TopN getters return empty lists until readRecoveryTopNInfo runs again.
        recoveryTopNDataFile.destroy();
    }

    @Override
    void dashBoardDestroy() {
        recoveryDashBordFile.destroy();
    }
}
