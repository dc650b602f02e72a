/*
 * Runtime-readable type annotation holding an optional URI, a proxy class bounded by OutsideProxy
 * that defaults to OutsideProxy itself, and an autoProxy flag that is off unless set.
 */
package com.taltador.android.utils.restful.annotation;

import com.taltador.android.utils.restful.OutsideProxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Outside {

    /**
     * 这边可以留空
     * @return
     */
    public String uri() default "";

    public Class<? extends OutsideProxy> outsideProxy() default OutsideProxy.class;

    public boolean autoProxy() default false;

}
