package com.huawei.sr.controller.permission.filter;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.controller.permission.WhiteList;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.sdk.util.LogUtils;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.ResponseUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;

/**
 * Request access filter controller.
 */
public class MonitorApiFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(MonitorApiFilter.class);

    // requests wait this long while the database is still launching
    private static final long WAIT_TIME = 15000L;

    /**
     * Sleeps the request thread for the full 15 seconds, once, without polling. A launch that
     * finishes sooner still costs the whole wait. On interrupt, the flag is restored and the
     * request carries on.
     */
    private static void waitingRequest() {
        try {
            Thread.sleep(WAIT_TIME);
        } catch (InterruptedException exception) {
            logger.error("Http Request waiting error", exception);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Pre action.
     *
     * @param arg filter config.
     */
    public void init(FilterConfig arg) {
    }

    /**
     * Request access filter.
     *
     * @param servletRequest  servletRequest.
     * @param servletResponse servletResponse.
     * @param filterChain     Filter.
     * @throws IOException      IOException.
     * @throws ServletException ServletException.
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
        throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        LogUtils.getRepeatLogger().info("A request wana access the url : {}, method: {} ",
            request.getServletPath(), request.getMethod());

        // check URL filter white list
        if (WhiteList.URL_FILTER_WHITE_LIST.contains(request.getServletPath())) {
            // access url allowed.
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // check if database is under repairing
        if (SystemStatus.isDatabaseRepairing()) {
            // return responsePmsStorageUnderRepair
            ResponseUtils.responsePmsStorageUnderRepair((HttpServletResponse) servletResponse, request, false);
            return;
        }

        // check if has detected available database in the environment
        if (!SystemStatus.getDatabaseDetectedStatus()) {
            // return response pms storage unavailable
            ResponseUtils.responsePmsStorageUnavailable((HttpServletResponse) servletResponse, request,false);
            return;
        }

        // The wait only happens while a launch may still succeed, meaning neither a load failure
        // nor a delete failure is recorded. If either failure flag is set, the request goes
        // straight to the error response.
        if (!SystemStatus.isDatabaseLoadedFailed() && !SystemStatus.isDatabaseDeleteFailed()
            && !SystemStatus.getDatabaseLaunchedStatus()) {
            // waiting until result returned
            waitingRequest();
        }
        // The launch status is read again after the wait. If it is still false, the launch failed
        // or took longer than 15 seconds, and the caller receives an error body instead of
        // reaching the controller.
        if (SystemStatus.getDatabaseLaunchedStatus()) {
            filterChain.doFilter(servletRequest, servletResponse);
        } else {
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            // The body is written straight to the output stream and no status code is set here, so
            // the error is carried in the JSON. Closing the writer also closes the response
            // stream.
            try (OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(),
                StandardCharsets.UTF_8); PrintWriter writer = new PrintWriter(osw, true)) {
                final MessageSource messageSource = AppContext.getBean(MessageSource.class);
                // The language of the preferred locale parsed from the header is used. A
                // multi-value header such as "en-US,en;q=0.9" therefore yields "en". A blank or
                // missing header falls back to "zh".
                String locale = request.getHeader("Accept-Language");
                locale = StringUtils.isNotBlank(locale) ? request.getLocale().getLanguage() : "zh";
                MonitorResponseBean bean = new MonitorResponseBean();
                // When a fault is detected, the reply is a database error with a suggestion.
                // Otherwise the request is reported as busy, and the suggestion keeps its default.
                if (SystemStatus.isFaultDetected()) {
                    bean.getResult().setCode(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR);
                    bean.getResult().setDescription(messageSource.getMessage("PMS_DATABASE_ERROR", null,
                        new Locale(locale)));
                    bean.getResult().setSuggestion(messageSource.getMessage("PMS_DATABASE_ERROR_SUGGESTION", null,
                        new Locale(locale)));
                } else {
                    bean.getResult().setCode(ErrorCodeConstant.SYSTEM_BUSY);
                    bean.getResult().setDescription(messageSource.getMessage("REQUEST_BUSY", null,
                        new Locale(locale)));
                }
                writer.write(JSON.toJSONString(bean));
                writer.flush();
            }
        }
    }

    /**
     * Post action.
     */
    public void destroy() {
    }
}
