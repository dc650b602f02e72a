/*
 * Parameter annotation retained at runtime, holding an optional string value that is empty by
 * default.
 */
package com.taltador.android.utils.restful.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * "/v1/clients/{clientId}/{assessmentId}
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface PathVariable {

    public String value() default "";

}
