package com.huawei.framework.utils;

import com.huawei.framework.bean.HotSwapDefinition;
import com.huawei.sr.utils.LicenseUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.core.env.Profiles;

/**
 * Static holder of the Spring context and of the hot-swap module map
 *
 */
public class AppContext {
    private static final Map<String, HotSwapDefinition> HOT_SWAP_MODULE_MAP = new ConcurrentHashMap<>();

    private static ApplicationContext applicationContext;

    public static void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    public static void publishEvent(ApplicationEvent event) {
        applicationContext.publishEvent(event);
    }

    /**
     * The modules found by PackageScanner4Module, by module name
     *
     * @return the shared module map
     */
    public static Map<String, HotSwapDefinition> getHotSwapModuleMap() {
        return HOT_SWAP_MODULE_MAP;
    }

    public static String getEnvProperties(String key) {
        return applicationContext.getEnvironment().getProperty(key);
    }

    /**
     * Local debug runs the daily tasks every minute: true in the dev and remote profiles
     *
     * @return whether the program runs for debugging
     */
    public static boolean isLocalDebug() {
        return applicationContext.getEnvironment().acceptsProfiles(Profiles.of("dev", "remote"));
    }

    /**
     * A NAS device is one whose licence carries a NAS feature
     *
     * @return whether the NAS indicators apply
     */
    public static boolean isNasDevice() {
        return LicenseUtil.isSupportNasFeature();
    }
}
