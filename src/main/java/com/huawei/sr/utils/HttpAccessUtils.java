/*
 * Reads cookie values from an HTTP request: any named cookie, or the session token. When passed a
 * null request, both readers use the request bound to the current thread through
 * RequestContextHolder. Called with null outside such a thread, they throw NullPointerException
 * from requireNonNull. The token reader looks for the session cookie first and reads the
 * USERSESSION header only when the request has no cookies at all.
 */
package com.huawei.sr.utils;

import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.Nullable;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Description: http对象访问工具类
 */
public class HttpAccessUtils {
    // ismclient 和 widget发送给SR的__DEVICE_ID__
    private static final String DEVICE_ID_KEY = "__DEVICE_ID__";

    // restful和浏览器cookie session中的token
    private static final String IBASE_SESSION_KEY = "session";

    /**
     * 获取请求头相应内容
     *
     * @param target 目标内容
     * @param httpServletRequest 请求内容
     * @return 请求头目标内容字符串
     */
    public static String getTargetStringFromCookie(String target, @Nullable HttpServletRequest httpServletRequest) {
        HttpServletRequest request;
        if (null == httpServletRequest) {
            RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
            request = ((ServletRequestAttributes) Objects.requireNonNull(requestAttributes)).getRequest();
        } else {
            request = httpServletRequest;
        }

        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return "";
        }
        for (Cookie cookie : cookies) {
            // The name match is case-sensitive and the first matching cookie wins. With no match
            // the result is the same empty string as with no cookies.
            if (cookie.getName().equals(target)) {
                return cookie.getValue();
            }
        }
        return "";
    }

    /**
     * 获取Token
     *
     * @return 当前请求中的Token，未找到时返回空字符串
     */
    public static String getCookieToken() {
        return getCookieToken(null);
    }

    /**
     * 获取Token
     *
     * @param httpServletRequest 请求内容，为空时使用当前请求
     * @return 请求中的Token，未找到时返回空字符串
     */
    public static String getCookieToken(@Nullable HttpServletRequest httpServletRequest) {
        HttpServletRequest request;
        if (null == httpServletRequest) {
            RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
            request = ((ServletRequestAttributes) Objects.requireNonNull(requestAttributes)).getRequest();
        } else {
            request = httpServletRequest;
        }

        Cookie[] cookies = request.getCookies();
        // The header is read only when there are no cookies. If cookies exist but none is named
        // session, the result is "" and the header is ignored.
        if (ArrayUtils.isEmpty(cookies)) {
            String omtaskToken = request.getHeader("USERSESSION");
            // A header value of "abc" gives "Internal:abc". A blank or missing header gives "".
            return StringUtils.isNotBlank(omtaskToken) ? "Internal:" + omtaskToken : "";
        }
        for (Cookie cookie : cookies) {
            // Unlike getTargetStringFromCookie, this name match ignores case, so "Session" also
            // matches.
            if (!StringUtils.equalsIgnoreCase(cookie.getName(), IBASE_SESSION_KEY)) {
                continue;
            }
            String[] sessions = StringUtils.split(cookie.getValue(), "=");
            if (sessions.length > 0) {
                // Takes the last part after splitting on "=". "a=b" gives "b" and "tok" gives
                // "tok". StringUtils.split drops empty parts, so "=x=" gives "x", and "" or "="
                // yields no parts and falls through to "".
                return sessions[sessions.length - 1];
            }
            // Only the first session cookie is looked at. Later cookies with the same name are
            // never checked.
            return "";
        }
        return "";
    }
}
