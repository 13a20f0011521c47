/*
 * Servlet filter that decides which requests need a Shiro login and performs it, either from a
 * cookie token or, for internal requests, from a fixed key. preHandle sets CORS headers and
 * answers preflight requests, then the parent flow calls isAccessAllowed. Paths outside the
 * controller mappings, minus a whitelist, pass directly. Protected paths are logged in through
 * executeLogin, and a failure leads to onAccessDenied writing a JSON -401 body. A request counts
 * as internal when it arrives on a local port other than server.port, and the protected path list
 * is built once from the Spring handler mappings and then reused.
 */
package com.huawei.sr.controller.permission.shiro;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.controller.bean.response.PerfResponseBean;
import com.huawei.sr.controller.permission.WhiteList;
import com.huawei.sr.utils.HttpAccessUtils;
import com.huawei.sr.utils.ResponseUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * token filter
 *
 */
public class TokenFilter extends BasicHttpAuthenticationFilter {
    private static final Logger logger = LoggerFactory.getLogger(TokenFilter.class);

    /**
     * Principal and credential for every internal login; the realm's internal branch does not look
     * this value up.
     */
    private static final String INTERNAL_REQUEST_TOKEN_KEY = "INTERNAL_USE_INFO";

    /**
     * Filled lazily by getAllProtectedUrl. matchUrlPattern reads this field directly, so it must
     * be populated first, which isAccessAllowed ensures by calling getAllProtectedUrl before
     * matching.
     */
    private List<String> protectedUrls;

    private final AntPathMatcher matcher = new AntPathMatcher();

    @Override
    protected boolean isLoginAttempt(ServletRequest request, ServletResponse response) {
        // Internal requests count as login attempts without any cookie; other requests need a
        // non-blank cookie token.
        HttpServletRequest req = (HttpServletRequest) request;
        if (!isInternalRequest(req)) {
            return StringUtils.isNotBlank(HttpAccessUtils.getCookieToken(req));
        }
        return true;
    }

    @Override
    protected boolean executeLogin(ServletRequest request, ServletResponse response) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        if (isInternalRequest(httpServletRequest)) {
            // The internal flag makes the realm grant its fixed permit list instead of resolving
            // the token.
            IbaseToken token = new IbaseToken(INTERNAL_REQUEST_TOKEN_KEY, getIpAddress(httpServletRequest),
                    httpServletRequest.getServletPath(), true);
            getSubject(request, response).login(token);
            return true;
        }

        String authorization = HttpAccessUtils.getCookieToken(httpServletRequest);
        IbaseToken token = new IbaseToken(authorization, this.getIpAddress(httpServletRequest),
                httpServletRequest.getServletPath());
        // A realm rejection surfaces here as an AuthenticationException, which isAccessAllowed
        // catches; reaching the return means the login succeeded.
        this.getSubject(request, response).login(token);
        return true;
    }

    @Override
    protected boolean isAccessAllowed(ServletRequest servletRequest, ServletResponse servletResponse, Object mappedValue)
            throws UnauthorizedException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String servletPath = request.getServletPath();
        List<String> allProtectedUrl = getAllProtectedUrl();
        // Tries an exact match first, then an Ant-style pattern match; for example, the mapping
        // "/tasks/{id}" matches "/tasks/7".
        if (allProtectedUrl.contains(servletPath) || matchUrlPattern(servletPath)) {
            if (isLoginAttempt(servletRequest, servletResponse)) {
                try {
                    return executeLogin(servletRequest, servletResponse);
                } catch (Exception e) {
                    // Any login exception becomes a denial, which sends the request to
                    // onAccessDenied.
                    logger.error("[Shiro] Login failed, reason: {} ", e.getMessage());
                    return false;
                }
            }
            // A protected path with no token is denied without a login attempt.
            return false;
        }
        // Paths that neither equal nor match a protected mapping pass without any login.
        return true;
    }

    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws IOException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        MessageSource messageSource = AppContext.getBean(MessageSource.class);
        String locale = httpServletRequest.getHeader("Accept-Language");
        // A non-blank Accept-Language header selects the request locale's language; when the
        // header is missing or blank, the message falls back to "zh".
        locale = StringUtils.isNotBlank(locale) ? httpServletRequest.getLocale().getLanguage() : "zh";
        httpServletResponse.setHeader("Content-Type", "application/json;charset=UTF-8");
        try (OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
             PrintWriter writer = new PrintWriter(osw, true)) {
            // Performance-data paths get a PerfResponseBean and all others a MonitorResponseBean,
            // both with code -401 and the localized PERMISSION_DENNY message.
            if (httpServletRequest.getServletPath().contains("/performance_data")) {
                PerfResponseBean bean = new PerfResponseBean(null, -401L,
                        messageSource.getMessage("PERMISSION_DENNY", null, new Locale(locale)));
                writer.write(JSON.toJSONString(bean));
                writer.flush();
            } else {
                MonitorResponseBean bean = new MonitorResponseBean(null, -401L,
                        messageSource.getMessage("PERMISSION_DENNY", null, new Locale(locale)));
                writer.write(JSON.toJSONString(bean));
                writer.flush();
            }
        }
        // Returning false stops the filter chain, so the JSON written above is the whole response
        // body.
        return false;
    }

    @Override
    protected boolean preHandle(ServletRequest request, ServletResponse response) throws Exception {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        // Echoes the caller's Origin and requested headers back rather than using a fixed list.
        httpServletResponse.setHeader("Access-control-Allow-Origin", httpServletRequest.getHeader("Origin"));
        httpServletResponse.setHeader("Access-Control-Allow-Methods", "GET,POST,OPTIONS,PUT,DELETE");
        httpServletResponse.setHeader("Access-Control-Allow-Headers",
                httpServletRequest.getHeader("Access-Control-Request-Headers"));
        // Preflight OPTIONS requests are answered with 200 here and never reach authentication,
        // because returning false ends the chain.
        if (httpServletRequest.getMethod().equals(RequestMethod.OPTIONS.name())) {
            httpServletResponse.setStatus(HttpStatus.OK.value());
            return false;
        }
        return super.preHandle(request, response);
    }

    private List<String> getAllProtectedUrl() {
        // The list is rebuilt whenever the cached one is empty, so when no mappings remain after
        // filtering, it is rebuilt on every request.
        if (CollectionUtils.isEmpty(protectedUrls)) {
            RequestMappingHandlerMapping mapping = AppContext.getBean(RequestMappingHandlerMapping.class);
            Map<RequestMappingInfo, HandlerMethod> map = mapping.getHandlerMethods();
            List<String> urls = new ArrayList<>();
            for (Map.Entry<RequestMappingInfo, HandlerMethod> m : map.entrySet()) {
                RequestMappingInfo info = m.getKey();
                PatternsRequestCondition p = info.getPatternsCondition();
                // Whitelisted patterns are removed by exact string equality with the mapping
                // pattern.
                p.getPatterns().stream().filter(url -> !WhiteList.URL_PERMISSION_WHITE_LIST.contains(url))
                        .forEach(urls::add);
            }
            protectedUrls = urls;
        }
        return this.protectedUrls;
    }

    private boolean matchUrlPattern(String url) {
        boolean match = false;
        for (String protectedUrl : protectedUrls) {
            // The || short-circuits, so once a match is found the matcher is no longer called for
            // the remaining patterns.
            match = match || matcher.match(protectedUrl, url);
        }
        return match;
    }

    private boolean isInternalRequest(HttpServletRequest request) {
        // A blank or missing server.port makes every request external; otherwise any other local
        // port marks the request internal. A non-numeric value makes parseInt throw
        // NumberFormatException.
        String nginxPort = AppContext.getApplicationContext().getEnvironment().getProperty("server.port");
        if (StringUtils.isNotBlank(nginxPort)) {
            return request.getLocalPort() != Integer.parseInt(nginxPort);
        }
        return false;
    }

    public String getIpAddress(HttpServletRequest request) {
        // This address becomes the token's host, which the realm length-checks and compares with
        // the address recorded for the token.
        return ResponseUtils.getRemoteClientIp(request);
    }
}
