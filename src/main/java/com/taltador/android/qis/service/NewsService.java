/*
 * Declares the bulletin endpoints as an annotated interface extending RESTfulClientProxy:
 * @Endpoint gives each HTTP method and URI template, @PathVariable parameters fill the matching
 * {name} slots, and each call returns an AsyncOperation while the result arrives through its
 * AsyncCallback.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

public interface NewsService extends RESTfulClientProxy {

    @Endpoint(method = HttpMethod.GET, uri = "/bulletins/list?token={token}&page={page}&pageSize={pageSize}&login={login}")
    AsyncOperation getBulletinList(@PathVariable("page") int page,
            @PathVariable("pageSize") int pageSize,
            @PathVariable("login") String login, AsyncCallback callback);
    
    /**
     * bulletinId fills a path segment rather than a query value.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/bulletins/detail/{bulletinId}?token={token}")
    AsyncOperation getBulletinDetails(@PathVariable("bulletinId") String bulletinId, AsyncCallback callback);
}
