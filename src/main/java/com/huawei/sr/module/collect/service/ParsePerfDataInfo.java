/*
 * Holds the performance files waiting to be parsed. Both getters return the live containers rather
 * than copies, so callers fill and read them in place.
 */
package com.huawei.sr.module.collect.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 待解析的性能文件：IP节点文件列表，以及按文件时间分组的控制器文件(按时间升序)
 */
public class ParsePerfDataInfo {
    private final List<File> ipNodeFiles = new ArrayList<>();

    /**
     * A TreeMap keeps its keys sorted, so iterating visits controller file groups oldest time
     * first.
     */
    private final Map<Long, List<File>> controllerFiles = new TreeMap<>();

    public List<File> getIpNodeFiles() {
        return ipNodeFiles;
    }

    public Map<Long, List<File>> getControllerFiles() {
        return controllerFiles;
    }
}
