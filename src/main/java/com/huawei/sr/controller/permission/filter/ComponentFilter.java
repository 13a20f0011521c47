package com.huawei.sr.controller.permission.filter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the http request filters.
 */
@Configuration
public class ComponentFilter {
    /**
     * Add http request filter.
     *
     * @return {@link FilterRegistrationBean}
     */
    @Bean
    public FilterRegistrationBean<RequestAccessFilter> httpAccessFilter() {
        FilterRegistrationBean<RequestAccessFilter> filterRegistrationBean = new FilterRegistrationBean<>();
        filterRegistrationBean.setFilter(new RequestAccessFilter());
        filterRegistrationBean.addUrlPatterns("/*");
        filterRegistrationBean.setOrder(1);
        return filterRegistrationBean;
    }

    /**
     * Add http request filter to monitor api
     *
     * @return {@link FilterRegistrationBean}
     */
    @Bean
    public FilterRegistrationBean<MonitorApiFilter> monitorApiAccessFilter() {
        FilterRegistrationBean<MonitorApiFilter> filterRegistrationBean = new FilterRegistrationBean<>();
        filterRegistrationBean.setFilter(new MonitorApiFilter());
        // Paths in the filter white list pass straight through. Other /pms paths are rejected or
        // held up to 15 seconds, depending on the database status flags.
        filterRegistrationBean.addUrlPatterns("/pms/*");
        filterRegistrationBean.setOrder(2);
        return filterRegistrationBean;
    }

    /**
     * Add http request filter to perf api
     *
     * @return {@link FilterRegistrationBean}
     */
    @Bean
    public FilterRegistrationBean<PerfApiFilter> perfApiAccessFilter() {
        FilterRegistrationBean<PerfApiFilter> filterRegistrationBean = new FilterRegistrationBean<>();
        filterRegistrationBean.setFilter(new PerfApiFilter());
        // PerfApiFilter rejects for undetected storage only on paths containing /performance_data.
        // The three file paths are blocked only while the database is repairing.
        filterRegistrationBean.addUrlPatterns("/realtime_performance_statistic_file"
            , "/history_performance_statistic_file"
            , "/export_performance_statistic_file"
            , "/performance_data");
        filterRegistrationBean.setOrder(2);
        return filterRegistrationBean;
    }
}
