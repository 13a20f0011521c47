/*
 * Scans classes annotated with @Module and sorts them into the shared module map held by
 * AppContext, one HotSwapDefinition per module name, without registering any bean in the Spring
 * context. The base scanner calls isCandidateModules for each readable class, then
 * analyzeAnnotation for each class it accepts. The definitions collected here are registered
 * later, when HotSwapUtils loads the module.
 */
package com.huawei.framework.component;

import com.huawei.framework.annotation.Module;
import com.huawei.framework.bean.HotSwapDefinition;
import com.huawei.framework.context.ModuleEntry;
import com.huawei.framework.utils.AppContext;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.ClassMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.util.Assert;

/**
 * Scan Special Annotation Classes
 *
 */
public class PackageScanner4Module extends PackageScanner {
    private static final Logger logger = LoggerFactory.getLogger(PackageScanner4Module.class);

    public PackageScanner4Module(ApplicationContext context, ResourceLoader resourceLoader) {
        super(context, resourceLoader);
    }

    /**
     * Analyze Class of ModuleEntry interface
     *
     * @param reader
     * @param definition
     */
    @Override
    protected void analyzeAnnotation(MetadataReader reader, BeanDefinition definition) {
        // Classes that name the same module are merged into the one definition stored under that
        // name; the first such class creates it.
        Map<String, HotSwapDefinition> hotSwapModuleMap = AppContext.getHotSwapModuleMap();
        Assert.notNull(hotSwapModuleMap, "[Assertion failed] - hotSwapModuleMap is required; it must not be null");

        AnnotationMetadata annoMetadata = reader.getAnnotationMetadata();
        if (annoMetadata.hasAnnotation(Module.class.getName())) {
            ClassMetadata metadata = reader.getClassMetadata();
            Map<String, Object> map = annoMetadata.getAnnotationAttributes(Module.class.getName());
            String value = (String) Objects.requireNonNull(map).get("value");
            // A blank module name leaves the class out of every module.
            if (StringUtils.isNotBlank(value)) {
                HotSwapDefinition def = hotSwapModuleMap.get(value);
                if (null == def) {
                    def = new HotSwapDefinition(value);
                    hotSwapModuleMap.put(value, def);
                    logger.debug("create new HotSwapDefinition for module: {}", value);
                }

                // A @PropertySource class is recorded here in addition to being placed as the
                // entry or a relative class below.
                if (annoMetadata.hasAnnotation(PropertySource.class.getName())) {
                    def.getConfigClassAnnotationMap().put(metadata.getClassName(), annoMetadata);
                }
                // Only interfaces the class itself declares are checked, so a class that inherits
                // ModuleEntry from a superclass counts as a relative class; if several classes
                // declare it, the last one scanned becomes the entry.
                if (ArrayUtils.contains(metadata.getInterfaceNames(), ModuleEntry.class.getName())) {
                    def.setEntryClassName(metadata.getClassName());
                    def.setEntryDefinition(definition);
                    logger.debug("find the entry of module {}, className is: {}", value, metadata.getClassName());
                } else {
                    def.getRelativeClassMap().put(metadata.getClassName(), definition);
                    logger.debug("find a class for module {}, className is: {}", value, metadata.getClassName());
                }
            }
        }
    }

    /**
     * Left empty, so doScan registers nothing; registration waits until the module is loaded.
     */
    @Override
    public void registerBeanDefinition(BeanDefinition definition) {

    }

    /**
     * Whether to scan to Module Class Class
     *
     * @param reader
     * @return true if the class is annotated with Module
     */
    @Override
    protected boolean isCandidateModules(MetadataReader reader) {
        // Only a direct @Module annotation makes a class a candidate.
        AnnotationMetadata annoMetadata = reader.getAnnotationMetadata();
        return annoMetadata.hasAnnotation(Module.class.getName());
    }
}
