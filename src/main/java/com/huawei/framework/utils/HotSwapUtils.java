/*
 * Loads and unloads modules described by the HotSwapDefinition map that the module scan fills.
 * Loading registers a module's relative bean definitions, then registers and creates its entry
 * bean and calls moduleInit on it. Removal calls moduleDestroy on that stored instance and removes
 * the entry and relative beans with their definitions. The loaded flag makes a repeated load or
 * removal a no-op, and loadAllModule and removeAllModule follow a fixed module order.
 */
package com.huawei.framework.utils;

import com.huawei.framework.bean.HotSwapDefinition;
import com.huawei.framework.context.ModuleName;
import com.huawei.framework.event.SystemStartModeEvent;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.utils.MonitorToolUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;

/**
 * Tools for Plug-in Modules to Load Dynamically, Unloading
 *
 */
public class HotSwapUtils {
    private static final Logger logger = LoggerFactory.getLogger(HotSwapUtils.class);

    /**
     * Load Plug-in Modules
     *
     * @param modules Module Name
     */
    public static void loadModule(String... modules) {
        ApplicationContext context = AppContext.getApplicationContext();
        Assert.notNull(context, "[Assertion failed] - applicationContext is required; it must not be null");
        Map<String, HotSwapDefinition> hotSwapModuleMap = AppContext.getHotSwapModuleMap();
        Assert.notNull(hotSwapModuleMap, "[Assertion failed] - hotSwapModuleMap is required; it must not be null");

        for (String module : modules) {
            // The definition is used without a null check, so each name must already be a module
            // found by the scan.
            HotSwapDefinition def = hotSwapModuleMap.get(module);
            if (!def.isLoaded()) {
                // Relative beans are registered first, so they are defined when the entry bean is
                // created; names already defined are skipped, which lets a retry after a failed
                // start pass over the beans still registered.
                def.getRelativeClassMap().entrySet()
                        .stream()
                        .filter(entry -> !context.containsBeanDefinition(entry.getKey()))
                        .forEachOrdered(entry -> DynamicBeanUtils.registerBean(entry.getKey(), entry.getValue()));
                // A failure while starting the entry is logged and not rethrown, so the remaining
                // modules still load and this one stays marked as not loaded.
                try {
                    loadBeans(context, module, def);
                } catch (Exception e) {
                    logger.error("[HotSwap Status] Module {} loaded failed,  reason: {}", module,
                            MonitorToolUtils.getErrorStackInfoString(e));
                }
            } else {
                logger.info("[HotSwap Status] module already loaded, skip process: {} ", module);
            }
        }
    }

    /**
     * Create an Object by Type, and invoke its moduleInit method
     *
     * @param context
     * @param module Module Name
     * @param def HotSwapDefinition
     */
    private static void loadBeans(ApplicationContext context, String module, HotSwapDefinition def) {
        if (StringUtils.isNotBlank(def.getEntryClassName())) {
            DynamicBeanUtils.registerBean(def.getEntryClassName(), def.getEntryDefinition());
            Object entryBean = context.getBean(def.getEntryClassName());
            def.setBeanInstance(entryBean);
            // moduleInit is found by name and called reflectively on the created instance, which
            // is kept so removal destroys the same object.
            Method method = ReflectionUtils.findMethod(entryBean.getClass(), "moduleInit");
            ReflectionUtils.invokeMethod(Objects.requireNonNull(method), entryBean);
            logger.info("[HotSwap Status] new module loaded: {} ", module);
        }
        // A module without an entry class is still marked loaded once its relative beans are
        // registered.
        def.setLoaded(true);
    }

    /**
     * Destroy a Module, Call moduleDestroy method
     *
     * @param modules Module
     */
    public static void removeModule(String... modules) {
        Map<String, HotSwapDefinition> hotSwapModuleMap = AppContext.getHotSwapModuleMap();
        Assert.notNull(hotSwapModuleMap, "[Assertion failed] - hotSwapModuleMap is required; it must not be null");

        for (String module : modules) {
            HotSwapDefinition def = hotSwapModuleMap.get(module);
            if (def.isLoaded()) {
                if (StringUtils.isNotBlank(def.getEntryClassName())) {
                    Object entryBean = def.getBeanInstance();
                    Method method = ReflectionUtils.findMethod(entryBean.getClass(), "moduleDestroy");
                    ReflectionUtils.invokeMethod(Objects.requireNonNull(method), entryBean);
                    // Destroys the singleton and removes its definition, so a later load registers
                    // it afresh.
                    DynamicBeanUtils.removeBean(def.getEntryClassName(), true);
                    def.setBeanInstance(null);
                }

                // Remove the beans of the module's other classes
                for (String className : def.getRelativeClassMap().keySet()) {
                    // Each relative class is removed by its class name, the same name loadModule
                    // used to register it.
                    DynamicBeanUtils.removeBean(className, true);
                }
                logger.info("[HotSwap Status] module removed: {} ", module);
                def.setLoaded(false);
            }
        }
    }

    /**
     * Query if a Module has Loaded
     *
     * @param module
     * @return boolean
     */
    public static boolean isModuleLoaded(String module) {
        Map<String, HotSwapDefinition> hotSwapModuleMap = AppContext.getHotSwapModuleMap();
        Assert.notNull(hotSwapModuleMap, "[Assertion failed] - hotSwapModuleMap is required; it must not be null");

        HotSwapDefinition def = hotSwapModuleMap.get(module);
        return AppContext.getApplicationContext().containsBean(def.getEntryClassName()) && def.isLoaded();
    }

    /**
     * Load All Modules
     */
    public static void loadAllModule(boolean isNormal) {
        // Is the DB Partition Mounted
        if (!SystemStatus.isDatabaseMounted()) {
            logger.warn("[HotSwap] Pms Database Lun has not be mounted, services cannot start");
            return;
        }
        // The event is published with the source "Normal" whether or not isNormal is set, before
        // any module loads.
        AppContext.publishEvent(new SystemStartModeEvent("Normal"));
        if (isNormal) {
            loadModule(ModuleName.DOWNLOAD.getValue());
        }
        // DB always loads; the normal-mode modules load after it only when the database reports
        // launched, and download loads first only in a normal start.
        loadModule(ModuleName.DB.getValue());
        if (SystemStatus.getDatabaseLaunchedStatus()) {
            loadModule(ModuleConstant.NORMAL_MODE);
        } else {
            logger.error("[HotSwapComponent] Database Launched Faied.");
        }
    }

    public static void removeAllModule() {
        // Removal takes DB last, after the modules that load after it.
        removeModule(ModuleName.DOWNLOAD.getValue());
        removeModule(ModuleConstant.NORMAL_MODE);
        removeModule(ModuleName.DB.getValue());
    }
}
