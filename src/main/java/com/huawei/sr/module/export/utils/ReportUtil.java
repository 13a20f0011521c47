package com.huawei.sr.module.export.utils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.export.exportdata.I18nMrg;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * report export utility
 *
 */
public class ReportUtil {
    public static final String FONT_PATH = "/usr/share/fonts/cjkuni-ukai/ukai.ttc";
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportUtil.class);

    /**
     * get string value from param
     *
     * @param obj        param
     * @param defaultVal param default value
     * @param paramName  param name
     * @return string
     */
    public static String getJSONStrVal(JSONObject obj, String defaultVal, String paramName) {
        // A missing key or JSON null gives the default and logs an error. Other values go through
        // String.valueOf, so numbers become their text.
        try {
            Object object = obj.get(paramName);
            if (null == object) {
                LOGGER.error("param[" + paramName + "] not in JsonObject=" + obj.toString());
                return defaultVal;
            }
            return String.valueOf(object);
        } catch (JSONException e) {
            LOGGER.error("get string from json error :" + e);
            return defaultVal;
        }
    }

    /**
     * get string value from param
     *
     * @param obj       param
     * @param paramName paramName
     * @return string
     */
    public static String getJSONStrVal(JSONObject obj, String paramName) {
        // The default is null, so callers get null for missing keys.
        return getJSONStrVal(obj, null, paramName);
    }

    /**
     * get long value from param
     *
     * @param obj        param
     * @param defaultVal param default value
     * @param paramName  param name
     * @return long
     */
    public static long getJSONLongVal(JSONObject obj, long defaultVal, String paramName) {
        try {
            // A missing or null value, or a JSONException while converting, gives the default.
            Long value = obj.getLong(paramName);
            return value == null ? defaultVal : value;
        } catch (JSONException e) {
            return defaultVal;
        }
    }

    /**
     * get long value from param
     *
     * @param obj       obj
     * @param paramName paramName
     * @return long
     */
    public static long getJSONLongVal(JSONObject obj, String paramName) {
        return getJSONLongVal(obj, 0L, paramName);
    }


    /**
     * get boolean value form json obj by name
     *
     * @param obj       JSONObject obj
     * @param paramName key name
     * @return boolean value if the key exists and the value is boolean; false otherwise
     */
    public static boolean getJSONBoolVal(JSONObject obj, String paramName) {
        try {
            Boolean value = obj.getBoolean(paramName);
            // Null is treated as false.
            return value != null && value;
        } catch (JSONException e) {
            return Boolean.FALSE;
        }
    }

    /**
     * 检查路径是否存在，不存在则创建
     *
     * @param loc loc
     */
    public static void checkDirectory(String loc) {
        // An empty or null path is ignored. A mkdirs failure is only logged, so the directory may
        // still be absent afterwards.
        if (StringUtils.isEmpty(loc)) {
            return;
        }
        File file = new File(loc);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                LOGGER.warn("mkdir error");
            }
        }
    }

    /**
     * parse int value
     *
     * @param numStr     number string
     * @param defaultVal default value
     * @return int value
     */
    public static int parseInt(String numStr, int defaultVal) {
        // No trimming is done, so " 5" gives the default, as do null and malformed text.
        int result = defaultVal;

        try {
            result = Integer.parseInt(numStr);
        } catch (NumberFormatException e) {
            return result;
        }

        return result;
    }

    /**
     * parse int value
     *
     * @param numStr number
     * @return int
     */
    public static int parseInt(String numStr) {
        // Unlike the two-argument overload, surrounding whitespace is trimmed. Unparsable text
        // gives 0.
        int result = 0;
        try {
            result = Integer.parseInt(StringUtils.trim(numStr));
        } catch (NumberFormatException e) {
            return result;
        }

        return result;
    }


    /**
     * parse Long value
     *
     * @param numStr     number
     * @param defaultVal defaultVal
     * @return Long
     */
    public static long parseLong(String numStr, long defaultVal) {
        long result = defaultVal;
        try {
            result = Long.parseLong(numStr);
        } catch (NumberFormatException e) {
            return result;
        }
        return result;
    }


    /**
     * parse Long value
     *
     * @param numStr number
     * @return Long
     */
    public static long parseLong(String numStr) {
        // No trimming is done; null or malformed text gives 0.
        long result = 0L;
        try {
            result = Long.parseLong(numStr);
        } catch (NumberFormatException e) {
            return result;
        }

        return result;
    }

    /**
     * remove the temp files
     *
     * @param file file
     */
    public static void deleteFile(File file) {
        // Children are deleted before their directory, because a non-empty directory cannot be
        // deleted. Failures are logged and deletion carries on with the remaining entries.
        if (file.exists()) {
            File[] files = file.listFiles();
            boolean result = false;
            if (file.isFile()) {
                result = file.delete();
                if (!result) {
                    LOGGER.error("delete file error");
                }
            } else if (files != null) {
                if (file.isDirectory()) {
                    for (File f : files) {
                        /* 递归删除目录中的子目录下 */
                        deleteFile(f);
                    }
                    result = file.delete();
                    if (!result) {
                        LOGGER.error("delete file error");
                    }
                }
            }
        } else {
            LOGGER.error("file is not exist");
        }
    }

    /**
     * get international info by language
     *
     * @param keyName  key
     * @param language language
     * @return i18n info
     */
    public static String getI18nInfo(String keyName, String language) {
        I18nMrg i18nMrg = AppContext.getBean(I18nMrg.class);
        // Every language except "en" resolves to zh_CN.
        return i18nMrg.getString(keyName, ChartsUtil.getLocale(language));
    }

}
