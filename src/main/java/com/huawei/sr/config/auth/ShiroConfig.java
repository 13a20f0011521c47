package com.huawei.sr.config.auth;

import com.huawei.sr.controller.permission.shiro.ShiroRealm;

import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Shiro security manager (used by RequestAccessFilter) and the @RequiresPermissions checks.
 * Also turns on Spring caching for the statistic file tags of PerfApiService.
 */
@Configuration
@EnableCaching
public class ShiroConfig {
    @Bean
    public DefaultWebSecurityManager securityManager(ShiroRealm shiroRealm) {
        return new DefaultWebSecurityManager(shiroRealm);
    }

    /**
     * Applied by Spring Boot's own auto-proxy creator (class proxies, spring.aop.proxy-target-class);
     * a second DefaultAdvisorAutoProxyCreator would apply every advisor (this, caching) twice.
     *
     * @return the advisor
     */
    @Bean
    public AuthorizationAttributeSourceAdvisor authorizationAttributeSourceAdvisor() {
        return new AuthorizationAttributeSourceAdvisor();
    }
}
