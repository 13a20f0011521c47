/*
 * Writes localized JSON error bodies for three service conditions. It also checks PMS logical-disk
 * request parameters and derives the locale and client address from an HTTP request. Each response
 * builder sets the content type and opens a UTF-8 writer on the servlet output stream. It then
 * takes a language from Accept-Language and looks up a message key through the MessageSource bean
 * from AppContext. Finally it serializes a PerfResponseBean with an error part when oldApi is
 * true, or a MonitorResponseBean with a result part otherwise. The two parameter checks apply the
 * same rules to two request types and return 0 or a single error code.
 */
package com.huawei.sr.utils;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.bean.request.space.CLIRequest;
import com.huawei.sr.controller.bean.request.space.PmsLunRequest;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.controller.bean.response.PerfResponseBean;
import com.huawei.sr.module.communal.space.RetentionSwitch;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;

/**
 * ResponseUtils
 */
public class ResponseUtils {
    /**
     * Throws even when called through reflection, so the class is used only through its static
     * methods.
     */
    private ResponseUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * pmsStorage死机时候response给前端的response
     *
     * @param servletResponse servletResponse
     * @param request request
     * @param oldApi oldApi
     * @throws IOException IOException
     */
    public static void responsePmsStorageUnavailable(HttpServletResponse servletResponse, HttpServletRequest request,
        boolean oldApi) throws IOException {
        // The header is set before the output stream is opened, so it is in place before any body
        // bytes are written.
        servletResponse.setHeader("Content-Type", "application/json;charset=UTF-8");
        // Closing this writer also closes the servlet output stream, so nothing more can be
        // written to the response afterwards.
        try (OutputStreamWriter osw = new OutputStreamWriter(servletResponse.getOutputStream(), StandardCharsets.UTF_8);
            PrintWriter writer = new PrintWriter(osw, true)) {
            MessageSource messageSource = AppContext.getBean(MessageSource.class);
            String locale = request.getHeader("Accept-Language");
            // The language of the preferred locale parsed from the header is used. An absent or
            // blank header means zh.
            locale = StringUtils.isNotBlank(locale) ? request.getLocale().getLanguage() : "zh";
            if (oldApi) {
                PerfResponseBean bean = new PerfResponseBean();
                // The 503 value goes only into the JSON code. The HTTP status of the response is
                // not set here.
                bean.getError().setCode(HttpStatus.SERVICE_UNAVAILABLE.value());
                bean.getError().setDescription(
                    messageSource.getMessage("PMS_LUN_NOT_CREATE", null, new Locale(locale)));
                writer.write(JSON.toJSONString(bean));
            } else {
                MonitorResponseBean bean = new MonitorResponseBean();
                bean.getResult().setCode(HttpStatus.SERVICE_UNAVAILABLE.value());
                bean.getResult().setDescription(
                    messageSource.getMessage("PMS_LUN_NOT_CREATE", null, new Locale(locale)));
                writer.write(JSON.toJSONString(bean));
            }
            writer.flush();
        }
    }

    /**
     * pmsStorage维护时LUN统计查询response给前端的response
     *
     * @param servletResponse servletResponse
     * @param request request
     * @param oldApi oldApi
     * @throws IOException IOException
     */
    public static void responsePmsStorageUnderRepair(HttpServletResponse servletResponse, HttpServletRequest request,
        boolean oldApi) throws IOException {
        servletResponse.setHeader("Content-Type", "application/json;charset=UTF-8");
        try (OutputStreamWriter osw = new OutputStreamWriter(servletResponse.getOutputStream(), StandardCharsets.UTF_8);
            PrintWriter writer = new PrintWriter(osw, true)) {
            MessageSource messageSource = AppContext.getBean(MessageSource.class);
            String locale = request.getHeader("Accept-Language");
            // getLanguage keeps only the language of the preferred locale, so a request preferring
            // zh-CN resolves messages as zh.
            locale = StringUtils.isNotBlank(locale) ? request.getLocale().getLanguage() : "zh";
            if (oldApi) {
                PerfResponseBean bean = new PerfResponseBean();
                // Same body shapes as the unavailable response, but with the inner-error code and
                // the PMS_LUN_REPAIRING message.
                bean.getError().setCode(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR);
                bean.getError().setDescription(
                    messageSource.getMessage("PMS_LUN_REPAIRING", null, new Locale(locale)));
                writer.write(JSON.toJSONString(bean));
            } else {
                MonitorResponseBean bean = new MonitorResponseBean();
                bean.getResult().setCode(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR);
                bean.getResult().setDescription(
                    messageSource.getMessage("PMS_LUN_REPAIRING", null, new Locale(locale)));
                writer.write(JSON.toJSONString(bean));
            }
            writer.flush();
        }
    }

    /**
     * 系统繁忙的response给前端的response
     *
     * @param servletResponse servletResponse
     * @param request request
     * @param oldApi oldApi
     * @throws IOException IOException
     */
    public static void responseSystemBusy(HttpServletResponse servletResponse, HttpServletRequest request,
        boolean oldApi) throws IOException {
        servletResponse.setHeader("Content-Type", "application/json;charset=UTF-8");
        try (OutputStreamWriter osw = new OutputStreamWriter(servletResponse.getOutputStream(), StandardCharsets.UTF_8);
            PrintWriter writer = new PrintWriter(osw, true)) {
            MessageSource messageSource = AppContext.getBean(MessageSource.class);
            String locale = request.getHeader("Accept-Language");
            locale = StringUtils.isNotBlank(locale) ? request.getLocale().getLanguage() : "zh";
            if (oldApi) {
                PerfResponseBean bean = new PerfResponseBean();
                // Busy responses carry ErrorCodeConstant.SYSTEM_BUSY and the REQUEST_BUSY message.
                // oldApi again picks between the two body shapes.
                bean.getError().setCode(ErrorCodeConstant.SYSTEM_BUSY);
                bean.getError().setDescription(
                    messageSource.getMessage("REQUEST_BUSY", null, new Locale(locale)));
                writer.write(JSON.toJSONString(bean));
            } else {
                MonitorResponseBean bean = new MonitorResponseBean();
                bean.getResult().setCode(ErrorCodeConstant.SYSTEM_BUSY);
                bean.getResult().setDescription(
                    messageSource.getMessage("REQUEST_BUSY", null, new Locale(locale)));
                writer.write(JSON.toJSONString(bean));
            }
            writer.flush();
        }
    }

    /**
     * PMS逻辑盘参数合法性检查
     *
     * @param request request
     * @return long
     */
    public static long checkPmsLunParam(PmsLunRequest request) {
        long errerCode = 0;
        // A null field is not checked, so it passes. A duration is valid from 1 to 3, and the
        // switch must equal ON or OFF. Both failures set the same code: duration 4 with a valid
        // switch returns 65540, and null for both returns 0.
        if (request.getStoreDuration() != null
            && (request.getStoreDuration().intValue() <= 0 || request.getStoreDuration().intValue() > 3)) {
            errerCode = 65540;
        }
        if (request.getRetentionSwitch() != null
            && request.getRetentionSwitch().intValue() != RetentionSwitch.ON.getValue()
            && request.getRetentionSwitch().intValue() != RetentionSwitch.OFF.getValue()) {
            errerCode = 65540;
        }
        return errerCode;
    }

    /**
     * CliPMS逻辑盘参数合法性检查
     *
     * @param request request
     * @return long
     */
    public static long checkPmsLunParamForCLi(CLIRequest request) {
        // Same rules as checkPmsLunParam, read from the CLI request's storage duration and
        // retention switch.
        long errerCode = 0;
        if (request.getStorageDuration() != null
            && (request.getStorageDuration().intValue() <= 0 || request.getStorageDuration().intValue() > 3)) {
            errerCode = 65540;
        }
        if (request.getRetentionSwitch() != null
            && request.getRetentionSwitch().intValue() != RetentionSwitch.ON.getValue()
            && request.getRetentionSwitch().intValue() != RetentionSwitch.OFF.getValue()) {
            errerCode = 65540;
        }
        return errerCode;
    }

    /**
     * getLocaleFrom Request
     *
     * @param request request
     * @return Locale
     */
    public static Locale getLocaleFromRequest(HttpServletRequest request) {
        String locale = request.getHeader("Accept-Language");
        // The response builders above fall back to zh, but a missing or blank header here yields
        // en.
        return StringUtils.isNotBlank(locale) ? request.getLocale() : new Locale("en");
    }

    /**
     * Client address: the last entry of the x-forwarded-for header when a proxy on this host set it,
     * else the remote address.
     *
     * @param request request
     * @return client ip
     */
    public static String getRemoteClientIp(HttpServletRequest request) {
        String ip = request.getHeader("x-forwarded-for");
        // The header is used only when it is non-empty, is not unknown, and the remote address
        // equals the local address. In every other case the remote address is taken.
        if (StringUtils.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)
                || !request.getRemoteAddr().equals(request.getLocalAddr())) {
            ip = request.getRemoteAddr();
        }
        // Keeps the text after the last comma, trimmed, so a value of a, b yields b. With no
        // comma, lastIndexOf is -1 and the whole value is kept.
        return ip.substring(ip.lastIndexOf(',') + 1).trim();
    }
}
