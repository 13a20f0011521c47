/*
 * Enforces that exactly one non-main controller runs the PMS, and acts only when this node is the
 * main controller. It first stops the local PMS if running, then asks each other controller's PMS
 * for its status over REST. If one is Running it does nothing. If several are, it stops all but
 * the first. If none are, it asks every other controller to start. For example, with none running
 * the start requests can leave three running; the next pass then stops two of them.
 */
package com.huawei.sr.module.monitor;

import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.monitor.jni.OMMInterfaceImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Module("monitor")
public class PMSMonitor {

    private static Logger logger = LoggerFactory.getLogger(PMSMonitor.class);

    @Autowired
    LocalPmsManager pmsManager;

    private OMMInterfaceImpl ommInterface = new OMMInterfaceImpl();


    public void monitorProcess() {
        // On non-main controllers the pass does nothing.
        if (ommInterface.isMainController()) {
            if (PmsStatus.Running == pmsManager.getStatus()) {
                // The main controller must not run its own PMS.
                pmsManager.stopPms();
            }
            Map<String, ControllerInfo> controllerInfoMap = getOtherControllerInfo();
            // Only Running counts; Unknown and Stopped controllers are treated alike here.
            int count = getSlavePmsRuningCnt(controllerInfoMap);

            if (1 == count) {
                return;
            } else if (count > 1) {
                stopRedundantSlavePms(controllerInfoMap);
            } else if (0 == count) {
                // Start requests go to every other controller, not just one; the count==1 rule is
                // reached on later passes.
                startSlavePms(controllerInfoMap);
            }
        }
    }

    private Map<String, ControllerInfo> getOtherControllerInfo() {
        Map<String, ControllerInfo> controllerInfoMap = new HashMap<String, ControllerInfo>();
        // Maps each controller name to its IP list; the local controller is removed so that only
        // peers remain.
        Map<String, List<String>> controllerMap = ommInterface.getControllerAndIps();

        String currentControllerName = ommInterface.getLocalControllerName();
        logger.debug("current controller:{}", currentControllerName);
        controllerMap.remove(currentControllerName);

        for (Map.Entry<String, List<String>> entry : controllerMap.entrySet()) {
            List<String> ips = entry.getValue();
            String controllerName = entry.getKey();

            ControllerInfo controllerInfo = new ControllerInfo();
            controllerInfo.setName(controllerName);
            // One REST status call per peer, using its first IP.
            controllerInfo.setStatus(getRemotePmsStatus(ips));
            controllerInfo.setIps(ips);
            controllerInfoMap.put(controllerName, controllerInfo);
        }
        return controllerInfoMap;
    }

    private PmsStatus getRemotePmsStatus(List<String> ips) {
        // A fresh RemotePmsManager is built for each call; no connection state is kept between
        // calls.
        RemotePmsManager remotemsManager = new RemotePmsManager(ips);
        return remotemsManager.getStatus();
    }

    private int getSlavePmsRuningCnt( Map<String, ControllerInfo> controllerInfoMap) {
        int  count = 0;
        for (Map.Entry<String, ControllerInfo> entry : controllerInfoMap.entrySet()) {
            if (PmsStatus.Running == entry.getValue().getStatus()) {
                count++;
            }
        }
        return count;
    }

    private boolean startSlavePms(Map<String, ControllerInfo> controllerInfoMap) {
        for (Map.Entry<String, ControllerInfo> entry : controllerInfoMap.entrySet()) {
            RemotePmsManager remotemsManager = new RemotePmsManager(entry.getValue().getIps());
            remotemsManager.startPms();
        }
        return true;
    }

    // keeps the first running slave pms and stops the other running ones
    private boolean stopRedundantSlavePms( Map<String, ControllerInfo> controllerInfoMap) {
        // True until the first Running entry is seen; that entry is skipped and the remaining
        // Running entries are stopped. "First" follows HashMap iteration order.
        boolean flag = true;
        for (Map.Entry<String, ControllerInfo> entry : controllerInfoMap.entrySet()) {
            if (PmsStatus.Running != entry.getValue().getStatus()) {
                continue;
            }
            if (flag) {
                flag = false;
                continue;
            }

            RemotePmsManager remotemsManager = new RemotePmsManager(entry.getValue().getIps());
            remotemsManager.stopPms();
        }
        return true;
    }
}
