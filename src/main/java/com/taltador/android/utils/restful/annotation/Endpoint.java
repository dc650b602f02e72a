/*
 * Runtime-retained method annotation describing an HTTP endpoint: a required URI, an HTTP method
 * defaulting to POST, a parser defaulting to JSON, and a HandlerMethod from hanlerUri defaulting
 * to Pretreatment.
 */
package com.taltador.android.utils.restful.annotation;

import com.taltador.android.utils.restful.HandlerMethod;
import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.HttpParser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Endpoint(uri = "/oauth/token", method = HttpMethod.POST)
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Endpoint {

    public String uri();

    public HttpMethod method() default HttpMethod.POST;

    public HttpParser parser() default HttpParser.JSON;

    public HandlerMethod hanlerUri() default HandlerMethod.Pretreatment;

}
