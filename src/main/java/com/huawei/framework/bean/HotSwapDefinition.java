/*
 * Holds the state of one hot-swappable module, found by its @Module value: the entry class that
 * implements ModuleEntry, the module's other annotated classes, and their bean definitions.
 * PackageScanner4Module fills it during the scan. HotSwapUtils reads it to register, start,
 * destroy and remove the module's beans, switching the loaded flag and keeping the started entry
 * instance between those calls.
 */
package com.huawei.framework.bean;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.core.type.AnnotationMetadata;

/**
 * Define HotSwap Modules
 *
 */
public class HotSwapDefinition {
    private String moduleName;
    private String entryClassName;
    /**
     * Bean definitions of the module's non-entry classes, keyed by class name, which HotSwapUtils
     * also uses as the bean name.
     */
    private Map<String, BeanDefinition> relativeClassMap = new HashMap<>();
    private BeanDefinition entryDefinition;
    /**
     * Entry bean created on load; removal calls moduleDestroy on this same instance.
     */
    private Object beanInstance;
    private boolean loaded;
    private Map<String, AnnotationMetadata> configClassAnnotationMap = new HashMap<>();

    public HotSwapDefinition(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getEntryClassName() {
        return entryClassName;
    }

    public void setEntryClassName(String entryClassName) {
        this.entryClassName = entryClassName;
    }

    public Object getBeanInstance() {
        return beanInstance;
    }

    public void setBeanInstance(Object beanInstance) {
        this.beanInstance = beanInstance;
    }

    public BeanDefinition getEntryDefinition() {
        return entryDefinition;
    }

    public void setEntryDefinition(BeanDefinition entryDefinition) {
        this.entryDefinition = entryDefinition;
    }

    public Map<String, BeanDefinition> getRelativeClassMap() {
        return relativeClassMap;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * PropertySource Configuration Configure Information for all Configs in this Modules
     *
     * @return map of class name to annotation metadata
     */
    public Map<String, AnnotationMetadata> getConfigClassAnnotationMap() {
        return configClassAnnotationMap;
    }
}
