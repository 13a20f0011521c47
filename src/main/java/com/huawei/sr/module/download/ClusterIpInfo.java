/*
 * Holds two maps from node id to that node's IP list, one for controllers and one for IP nodes. A
 * periodic refresher swaps in whole new maps through the setters while download runs read them on
 * other threads. The volatile fields make each swap visible to those readers.
 */
package com.huawei.sr.module.download;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterIpInfo {
    private volatile Map<String, List<String>> controllerMap = new ConcurrentHashMap<>();

    private volatile Map<String, List<String>> ipNodeMap = new ConcurrentHashMap<>();

    public Map<String, List<String>> getControllerMap() {
        return controllerMap;
    }

    public void setControllerMap(Map<String, List<String>> controllerMap) {
        this.controllerMap = controllerMap;
    }

    public Map<String, List<String>> getIpNodeMap() {
        return ipNodeMap;
    }

    public void setIpNodeMap(Map<String, List<String>> ipNodeMap) {
        this.ipNodeMap = ipNodeMap;
    }

    /**
     * Counts the entries of both maps; the download pool is sized from this.
     */
    public int getNodeSize() {
        return controllerMap.size() + ipNodeMap.size();
    }
}
