/*
 * Method annotation kept at runtime, so it can be read through reflection; it carries a string
 * array that is empty by default.
 */
package com.yh.zenrovo.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FileConverter {
    String[] value() default {};
}
