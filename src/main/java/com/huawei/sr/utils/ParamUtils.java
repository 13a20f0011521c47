package com.huawei.sr.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.sr.controller.bean.request.chart.Entities;
import com.huawei.sr.controller.bean.request.dashboard.MonitorPerRequest;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.module.export.beans.CustomeEntity;
import com.huawei.sr.module.export.beans.ReportContent;

import org.apache.commons.lang3.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks of request parameters, and of names and values placed into commands or file names.
 */
public final class ParamUtils {
    private static final Pattern ID_PATTERN = Pattern.compile("^[A-Za-z0-9_.:\\-]{1,128}$");

    private static final Pattern OBJECT_TYPE_PATTERN = Pattern.compile("^\\d{1,9}$");

    private static final Pattern NAME_PATTERN =
        Pattern.compile("^[A-Za-z0-9\\u4e00-\\u9fa5_\\-][A-Za-z0-9\\u4e00-\\u9fa5_.\\-]{0,63}$");

    private static final Pattern STRING_PATTERN = Pattern.compile("^[A-Za-z0-9_\\-]{1,128}$");

    private static final Pattern DEVICE_PATTERN = Pattern.compile("^(/dev/)?[A-Za-z0-9_\\-]+(/[A-Za-z0-9_\\-]+)*$");

    private static final Pattern IPV4_PATTERN =
        Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private static final Pattern IPV6_PATTERN = Pattern.compile("^[0-9A-Fa-f:.]{2,45}$");

    private static final int MAX_OBJECTS = 500;

    /** The dynamic TopN cache keeps 16 objects per list. */
    private static final int MAX_LIMIT = 16;

    private static final int MAX_ENTITIES = 50;

    private static final int MAX_REPORT_CONTENT = 50;

    private static final int MAX_CUSTOME_ENTITY = 500;

    private static final int MAX_DATA_LENGTH = 2000;

    private static final int MAX_EXPORT_COUNT = 100;

    private static final int MAX_STORE_DURATION = 3;

    private static final int MAX_MATCH_TIME = 100;

    /** Characters of series names that fit one legend row of an exported chart. */
    private static final int LEGEND_ROW_CHARS = 150;

    private static final List<String> LANGUAGES = Arrays.asList("zh", "en");

    private static final List<String> COMPUTE_MODES = Arrays.asList("avg", "max");

    private static final List<String> REPORT_TYPES = Arrays.asList("capacity", "performance");

    private ParamUtils() {
    }

    /**
     * Export file formats of a report task.
     */
    public enum Format {
        EXPORT_PDF("pdf"),
        EXPORT_HTML("html"),
        EXPORT_CSV("csv"),
        EXPORT_XML("xml"),
        EXPORT_EXCEL("excel");

        private final String formatName;

        Format(String formatName) {
            this.formatName = formatName;
        }

        public String getFormatName() {
            return formatName;
        }
    }

    public static void checkObjectType(String objectType) throws ParamErrorException {
        if (objectType == null || !OBJECT_TYPE_PATTERN.matcher(objectType).matches()) {
            throw new ParamErrorException("object type is incorrect");
        }
    }

    public static void checkId(String id) throws ParamErrorException {
        if (id == null || !ID_PATTERN.matcher(id).matches()) {
            throw new ParamErrorException("id is incorrect");
        }
    }

    public static void checkTaskId(String taskId) throws ParamErrorException {
        checkId(taskId);
    }

    /**
     * @param ids comma separated ids
     */
    public static void checkIds(String ids) throws ParamErrorException {
        if (StringUtils.isEmpty(ids)) {
            throw new ParamErrorException("ids is empty");
        }
        checkIds(ids.split(",", -1));
    }

    public static void checkIds(String[] ids) throws ParamErrorException {
        if (ids == null || ids.length == 0) {
            throw new ParamErrorException("ids is empty");
        }
        for (String id : ids) {
            checkId(id);
        }
    }

    public static void checkIndicators(Integer[] indicators) throws ParamErrorException {
        if (indicators == null || indicators.length == 0) {
            throw new ParamErrorException("indicators is empty");
        }
        for (Integer indicator : indicators) {
            if (indicator == null || indicator < 0) {
                throw new ParamErrorException("indicators is incorrect");
            }
        }
    }

    /**
     * @param value value to check
     * @param paramName name of the parameter, for the message
     */
    public static void checkString(String value, String paramName) throws ParamErrorException {
        if (value == null || !STRING_PATTERN.matcher(value).matches()) {
            throw new ParamErrorException(paramName + " is incorrect");
        }
    }

    public static boolean checkTimeRange(long beginTime, long endTime) {
        return beginTime > 0 && endTime > 0 && endTime >= beginTime;
    }

    /**
     * Begin time moved to within the longest retention (3 years) before the end time.
     */
    public static long checkBeginTime(long beginTime, long endTime) {
        return Math.max(beginTime, endTime - MAX_STORE_DURATION * TimeUtils.YEAR_LENGTH);
    }

    public static boolean checkObjects(List<MonitorPerRequest> objects) {
        return checkObjects(objects, MAX_OBJECTS);
    }

    public static boolean checkObjects(List<MonitorPerRequest> objects, int max) {
        return objects == null || objects.size() <= max;
    }

    public static boolean checkLimit(int limit) {
        return limit > 0 && limit <= MAX_LIMIT;
    }

    public static boolean checkName(String name) {
        return name != null && NAME_PATTERN.matcher(name).matches();
    }

    public static boolean checkEntities(List<Entities> entities) {
        return entities == null || entities.size() <= MAX_ENTITIES;
    }

    public static boolean checkStoreDuration(Integer storeDuration) {
        return storeDuration != null && storeDuration >= 1 && storeDuration <= MAX_STORE_DURATION;
    }

    public static boolean checkMatchTime(int matchTime) {
        return matchTime >= 0 && matchTime <= MAX_MATCH_TIME;
    }

    public static boolean checkIndicator(Integer indicator, Double limitValue, Double recoverValue) {
        return indicator != null && indicator >= 0 && limitValue != null && limitValue >= 0
            && recoverValue != null && recoverValue >= 0;
    }

    public static boolean checkExportFormat(String format) {
        return Arrays.stream(Format.values()).anyMatch(f -> f.getFormatName().equalsIgnoreCase(format));
    }

    public static boolean checkLanguageFormat(String language) {
        return LANGUAGES.contains(language);
    }

    public static boolean checkMaxRetainedNum(int retentionNumber) {
        return retentionNumber > 0 && retentionNumber <= MAX_EXPORT_COUNT;
    }

    public static boolean checkExportCount(int exportCount) {
        return exportCount >= 0 && exportCount <= MAX_EXPORT_COUNT;
    }

    /**
     * A task needs its contents (stored tasks and runs read them). Each content needs a known report
     * type, a numeric object type, a known or no compute mode (stored tasks read back an unset one as
     * "") and a limit within range.
     */
    public static boolean checkContentParam(List<ReportContent> contents) {
        if (contents == null) {
            return false;
        }
        for (ReportContent content : contents) {
            if (content == null || !REPORT_TYPES.contains(content.getReportType())
                || content.getObjectType() == null || !OBJECT_TYPE_PATTERN.matcher(content.getObjectType()).matches()
                || (StringUtils.isNotEmpty(content.getComputeMode()) && !COMPUTE_MODES.contains(content.getComputeMode()))
                || content.getLimit() < 0 || content.getLimit() > MAX_LIMIT) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkReportContent(List<ReportContent> contents) {
        return contents == null || contents.size() <= MAX_REPORT_CONTENT;
    }

    public static boolean checkCustomeEntity(List<CustomeEntity> entities) {
        return entities != null && entities.size() <= MAX_CUSTOME_ENTITY;
    }

    public static boolean checkDataLength(String data) {
        return data == null || data.length() <= MAX_DATA_LENGTH;
    }

    /**
     * A block device name, as put into a mount command.
     */
    public static boolean checkBlockName(String block) {
        return block != null && DEVICE_PATTERN.matcher(block).matches();
    }

    /**
     * The swap device name read from a file; trailing line breaks are allowed.
     */
    public static boolean checkSwapDeviceName(String swapDevice) {
        return swapDevice != null && DEVICE_PATTERN.matcher(StringUtils.stripEnd(swapDevice, "\r\n")).matches();
    }

    /**
     * An IPv4 or IPv6 literal (never resolved through DNS).
     */
    public static boolean checkValidIp(String ip) {
        if (ip == null) {
            return false;
        }
        if (IPV4_PATTERN.matcher(ip).matches()) {
            return true;
        }
        if (!ip.contains(":") || !IPV6_PATTERN.matcher(ip).matches()) {
            return false;
        }
        try {
            java.net.InetAddress.getByName(ip);
            return true;
        } catch (java.net.UnknownHostException e) {
            return false;
        }
    }

    /**
     * A group name read from the device may end in a character cut in half; that part is dropped.
     */
    public static String checkChineseLength(String name) {
        return name == null ? null : StringUtils.stripEnd(name, "\uFFFD");
    }

    /**
     * Legend rows beyond the first that the series names of a chart need.
     */
    public static int getExcept150Nums(JSONArray series) {
        if (series == null) {
            return 0;
        }
        int rows = 1;
        int used = 0;
        for (int i = 0; i < series.size(); i++) {
            JSONObject serie = series.getJSONObject(i);
            int len = exportCategoryAxis(serie == null ? null : serie.getString("name")).length() + 1;
            if (used > 0 && used + len > LEGEND_ROW_CHARS) {
                rows++;
                used = 0;
            }
            used += len;
        }
        return rows - 1;
    }

    /**
     * Series name for a chart legend: never null, at most one legend row long.
     */
    public static String exportCategoryAxis(String name) {
        if (name == null) {
            return "";
        }
        return name.length() > LEGEND_ROW_CHARS ? name.substring(0, LEGEND_ROW_CHARS - 3) + "..." : name;
    }
}
