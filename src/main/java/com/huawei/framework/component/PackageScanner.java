package com.huawei.framework.component;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.annotation.AnnotationScopeMetadataResolver;
import org.springframework.context.annotation.ScannedGenericBeanDefinition;
import org.springframework.context.annotation.ScopeMetadata;
import org.springframework.context.annotation.ScopeMetadataResolver;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;

/**
 * Module Resolve Class
 *
 */
public abstract class PackageScanner {
    private ScopeMetadataResolver scopeMetadataResolver = new AnnotationScopeMetadataResolver();

    /**
     * Register the related Components and related Beans
     */
    private ApplicationContext context;

    /**
     * Scan resource of Resources
     */
    private ResourceLoader loader;

    PackageScanner(ApplicationContext context, ResourceLoader resourceLoader) {
        this.context = context;
        this.loader = resourceLoader;
    }

    /**
     * Implement Extended Scanning Package, Scanning Annotations
     *
     * @param basePackages
     * @throws IOException
     */
    public void doScan(String... basePackages) throws IOException {
        // Each entry goes straight to the resource pattern resolver. It must be a location pattern
        // with a prefix and wildcard, not a dotted package name.
        for (String basePackage : basePackages) {
            Set<BeanDefinition> candidates = scanCandidateModules(basePackage, loader);
            for (BeanDefinition candidate : candidates) {
                ScopeMetadata scopeMetadata = scopeMetadataResolver.resolveScopeMetadata(candidate);
                candidate.setScope(scopeMetadata.getScopeName());
                if (candidate instanceof AnnotatedBeanDefinition) {
                    AnnotationConfigUtils.processCommonDefinitionAnnotations((AnnotatedBeanDefinition) candidate);
                }
                // Skipped when the context already defines a bean named after the class. A class
                // that is scanned twice, or is already known to the context, is passed on only
                // once. Throws if no context was given.
                if (!Objects.requireNonNull(context).containsBeanDefinition(candidate.getBeanClassName())) {
                    registerBeanDefinition(candidate);
                }
            }
        }
    }

    /**
     * Implementation method Scanning Packages
     *
     * @param packagePath resource pattern to scan
     * @param resourceLoader
     * @return Set of BeanDefinition
     *
     */
    private Set<BeanDefinition> scanCandidateModules(String packagePath, ResourceLoader resourceLoader) throws IOException {
        // Insertion order keeps candidates in the order the resolver returned the resources.
        Set<BeanDefinition> candidates = new LinkedHashSet<>();
        // A new factory per call, so read metadata is not cached across scans.
        MetadataReaderFactory metadataReaderFactory = new CachingMetadataReaderFactory(resourceLoader);
        Resource[] resources = ResourcePatternUtils.getResourcePatternResolver(resourceLoader).getResources(packagePath);
        for (Resource resource : resources) {
            // Unreadable resources are skipped without logging.
            if (resource.isReadable()) {
                MetadataReader reader = metadataReaderFactory.getMetadataReader(resource);

                // Keep only the classes accepted as module candidates
                if (isCandidateModules(reader)) {
                    ScannedGenericBeanDefinition definition = new ScannedGenericBeanDefinition(reader);
                    definition.setResource(resource);
                    definition.setSource(resource);
                    candidates.add(definition);

                    // Other Annotations need to be analyzed
                    analyzeAnnotation(reader, definition);
                }
            }
        }

        return candidates;
    }

    /**
     * Register a bean definition
     *
     * @param definition
     */
    protected abstract void registerBeanDefinition(BeanDefinition definition);

    /**
     * Annotation of Parsing Annotations
     *
     * @param reader
     * @param definition
     */
    protected abstract void analyzeAnnotation(MetadataReader reader, BeanDefinition definition);

    /**
     * Whether it is a Module Configuration Class, Only Configuration Classes can be considered (Resolved) Classes
     *
     * @param reader
     * @return true if the class is a module candidate
     */
    protected abstract boolean isCandidateModules(MetadataReader reader);
}
