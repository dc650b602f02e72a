/*
 * Runtime-retained annotation for method parameters; its value is an optional string that is empty
 * when the annotation is written bare.
 */
package com.taltador.android.utils.restful.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 连接URL地址中直接写上参数, ?param1=value1&param2=value2
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {

    public String value() default "";

}
