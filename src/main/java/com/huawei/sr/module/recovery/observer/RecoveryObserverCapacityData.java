/*
 * Writes capacity results to disk: update walks the map and stores each value as the whole content
 * of a UTF-8 file named after its controller id, giving one file per controller in a fixed
 * directory.
 */
package com.huawei.sr.module.recovery.observer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * recovery兼容命令观察者实现类 本类负责更新容量
 *
 */
@Component
public class RecoveryObserverCapacityData extends AbstractRecoveryObserver {
    private static final Logger logger = LoggerFactory.getLogger(RecoveryObserverCapacityData.class);

    @Override
    public void update(Map<String, String> allCapMap) {
        for (Map.Entry<String, String> entry : allCapMap.entrySet()) {
            writeFile(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 更新容量文件
     *
     * @param controllerId 设备id
     * @param valueInfo 容量结果
     */
    private void writeFile(String controllerId, String valueInfo) {
        try {
            File file = new File("/OSM/data/omm/pms/recoveryCap/" + File.separator + controllerId);
            // Replaces any earlier content of the file; Commons IO creates missing parent
            // directories.
            FileUtils.writeStringToFile(file, valueInfo, StandardCharsets.UTF_8);
        } catch (IOException ioException) {
            // A failed write is logged and the loop moves on to the next controller.
            logger.error("write recovery capacity failed." + ioException.getMessage());
        }
    }
}
