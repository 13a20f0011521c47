/*
 * Keeps a process-wide static cache of export statistics keyed by the trailing 14 characters of a
 * file name. It also provides the helpers that derive that key and drop a cached entry.
 */
package com.huawei.sr.module.export.exportdata.exporter;

import com.huawei.sr.module.export.beans.StatData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** CombinedTaskUtil
 *
 */
public class CombinedTaskUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(CombinedTaskUtil.class);

    /** 文件名末尾日期时间部分的长度 */
    private static final int FILE_NAME_DATATIME_START = 14;

    /**
     * The outer key is the file-name suffix; each value maps integer keys to lists of StatData.
     */
    private static Map<String, Map<Integer, List<StatData>>> exportDataMap = new HashMap<>();

    /**
     * Only static members are used, so instantiation is blocked.
     */
    private CombinedTaskUtil() {}

    /**
     * 从文件名中取生成日期时间
     *
     * @param fileName fileName
     */
    public static String fetchDateTimeFromFileName(String fileName) {
        // Names of 14 characters or fewer are returned whole; a 20-character name yields
        // characters 6 to 19.
        if (fileName.length() <= FILE_NAME_DATATIME_START) {
            return fileName;
        } else {
            return fileName.substring(fileName.length() - FILE_NAME_DATATIME_START, fileName.length());
        }
    }

    /**
     * 清除文件生成对cache
     *
     * @param fileName fileName
     */
    public static void clearCacheForSearchData(String fileName) {
        // Same key derivation as fetchDateTimeFromFileName, so entries must be stored under that
        // suffix to be found here.
        String key;
        if (fileName.length() <= FILE_NAME_DATATIME_START) {
            key = fileName;
        } else {
            key = fileName.substring(fileName.length() - FILE_NAME_DATATIME_START, fileName.length());
        }
        Map<String, Map<Integer, List<StatData>>> exportDataCacheMap = CombinedTaskUtil.getExportDataMap();
        // MapUtils.isEmpty treats null as empty, so only a non-empty entry is removed and an empty
        // mapping is left in place.
        if (!MapUtils.isEmpty(exportDataCacheMap.get(key))) {
            exportDataCacheMap.remove(key);
        }
    }

    public static Map<String, Map<Integer, List<StatData>>> getExportDataMap() {
        return exportDataMap;
    }

    /**
     * Replaces the whole map, so references obtained earlier from getExportDataMap no longer see
     * later changes.
     */
    public static void setExportDataMap(Map<String, Map<Integer, List<StatData>>> exportDataMap) {
        CombinedTaskUtil.exportDataMap = exportDataMap;
    }
}
