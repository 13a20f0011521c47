/*
 * Marks a method for token-bucket rate limiting. AccessLimitAspect reads limitNum at runtime
 * through reflection and uses it as permits per second.
 */
package com.huawei.sr.controller.ratelimit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface AccessLimit
{
    // 流控默认值为30
    public int limitNum() default 30;

}
