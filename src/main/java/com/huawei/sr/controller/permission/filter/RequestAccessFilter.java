package com.huawei.sr.controller.permission.filter;

import com.huawei.sr.controller.permission.shiro.TokenFilter;

import java.util.Collections;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.web.mgt.WebSecurityManager;
import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.apache.shiro.web.servlet.ProxiedFilterChain;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Request access filter: binds a Shiro subject to every request and runs TokenFilter, which asks for
 * a valid token on each mapped URL outside WhiteList.URL_PERMISSION_WHITE_LIST.
 */
public class RequestAccessFilter extends AbstractShiroFilter {
    private final TokenFilter tokenFilter = new TokenFilter();

    @Override
    public void init() {
        setSecurityManager(WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
            .getBean(WebSecurityManager.class));
        tokenFilter.processPathConfig("/**", null);
    }

    @Override
    protected FilterChain getExecutionChain(ServletRequest request, ServletResponse response, FilterChain origChain) {
        return new ProxiedFilterChain(origChain, Collections.singletonList(tokenFilter));
    }
}
