package com.huawei.sr.controller.permission.filter;

import com.huawei.sr.controller.permission.WhiteList;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.utils.ResponseUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request access filter controller.
 */
public class PerfApiFilter implements Filter {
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
        // The repair state blocks every perf path. An undetected database blocks only paths
        // containing the performance-data text, so the file endpoints still pass. Unlike
        // MonitorApiFilter, this filter has no white list and never waits for the launch.
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // check if database is under repairing
        if (SystemStatus.isDatabaseRepairing()) {
            // return responsePmsStorageUnderRepair
            ResponseUtils.responsePmsStorageUnderRepair((HttpServletResponse) servletResponse, request, true);
        } else if (!SystemStatus.getDatabaseDetectedStatus()
            && request.getServletPath().contains(WhiteList.PERF_PERMISSION_URL)) {
            // return response pms storage unavailable
            ResponseUtils.responsePmsStorageUnavailable((HttpServletResponse) servletResponse, request, true);
        } else {
            // access url allowed.
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    /**
     * Post action.
     */
    public void destroy() {
    }
}
