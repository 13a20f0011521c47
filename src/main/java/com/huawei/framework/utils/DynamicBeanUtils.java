package com.huawei.framework.utils;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ObjectUtils;

/**
 * Spring Bean Dynamic Loading Tools
 *
 */
public class DynamicBeanUtils {
    /**
     * registerBean
     */
    public static void registerBean(String beanName, BeanDefinition definition) {
        // A definition is given, so no class or properties are needed.
        registerBean(beanName, definition, null, null);
    }

    /**
     * registerBean
     */
    public static void registerBean(String beanName, Class<?> clazz) {
        registerBean(beanName, clazz, null);
    }

    /**
     * registerBean
     */
    public static void registerBean(String beanName, Class<?> clazz, Map<String, Object> propertyMap) {
        registerBean(beanName, null, clazz, propertyMap);
    }

    /**
     * Register Bean
     *
     * @param beanName  beanName
     * @param definition bean definition information, Support Annotations, Method Injection, Field Injection
     * @param clazz      Registration Classes, Only When Definition is Null, Only Support Field Injections
     * @param propertyMap Map<String, Object>
     */
    public static void registerBean(String beanName, BeanDefinition definition, Class<?> clazz, Map<String, Object> propertyMap) {
        ApplicationContext ctx = AppContext.getApplicationContext();
        // The context's bean factory must be a DefaultListableBeanFactory, or this cast throws.
        DefaultListableBeanFactory defaultListableBeanFactory = (DefaultListableBeanFactory) ctx.getAutowireCapableBeanFactory();

        // A non-null definition is never empty here, so this branch runs only for null. Then clazz
        // is required.
        if (ObjectUtils.isEmpty(definition)) {
            // Do not set definition, Convert a common Bean to definition
            BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(clazz);
            // Set Properties, If Added from Annotations have been there is no problem
            if (!MapUtils.isEmpty(propertyMap)) {
                for (Map.Entry<String, Object> entry : propertyMap.entrySet()) {
                    beanDefinitionBuilder.addPropertyValue(entry.getKey(), entry.getValue());
                }
            }
            defaultListableBeanFactory.registerBeanDefinition(beanName, beanDefinitionBuilder.getBeanDefinition());
        } else {
            // Use existing BeanDefinition & Utilize Annotation Assembly
            defaultListableBeanFactory.registerBeanDefinition(beanName, definition);
        }
    }

    /**
     * remove Bean
     *
     * @param beanName Bean Name
     * @param needRemove Whether to remove the definition, if set to true, the Bean will not be Registered on
     * getBeanOfType, getBeanOfName.
     */
    public static void removeBean(String beanName, boolean needRemove) {
        ApplicationContext ctx = AppContext.getApplicationContext();
        DefaultListableBeanFactory defaultListableBeanFactory = (DefaultListableBeanFactory) ctx.getAutowireCapableBeanFactory();
        // Destroys the cached instance first. With needRemove false the definition stays, so a
        // later getBean creates a new instance.
        defaultListableBeanFactory.destroySingleton(beanName);
        if (needRemove) {
            // Spring throws if no definition exists under this name.
            defaultListableBeanFactory.removeBeanDefinition(beanName);
        }
    }
}
