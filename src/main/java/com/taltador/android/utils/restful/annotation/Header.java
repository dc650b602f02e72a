/*
 * Marks a method parameter at runtime with an optional string value, which is empty when omitted.
 */
package com.taltador.android.utils.restful.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Header {

    public String value() default "";

}
