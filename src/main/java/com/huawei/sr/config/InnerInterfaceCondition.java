/*
 * Spring condition that matches when dev or remote is among the explicitly active profiles,
 * compared without case, so beans guarded by it are registered only in those environments.
 */
package com.huawei.sr.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class InnerInterfaceCondition implements Condition {
    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        Environment environment = conditionContext.getEnvironment();
        String[] profiles = environment.getActiveProfiles();
        // With no active profile at all, as in a run that relies only on default profiles, the
        // condition is false.
        if (profiles == null || profiles.length == 0) {
            return false;
        }
        for (String profile : profiles) {
            // One matching profile is enough; for example, active profiles prod and Remote give
            // true.
            if (profile.equalsIgnoreCase("dev") || profile.equalsIgnoreCase("remote")) {
                return true;
            }
        }
        return false;
    }
}
