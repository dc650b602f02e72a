/*
 * Declares the message-count endpoints, both keyed by a macAddress path segment.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

public interface PushService extends RESTfulClientProxy {

    /**
     * Reads the count with GET; nothing besides the MAC address is sent.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/users/msgCount/{macAddress}?token={token}")
    AsyncOperation getMsgCount(@PathVariable("macAddress") String macAddress, AsyncCallback callback);
    
    /**
     * Although the method is named clear, the server path is initMsgCount, and the call posts a
     * type form parameter alongside the path's MAC address.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/users/initMsgCount/{macAddress}?token={token}")
    AsyncOperation clearMsgCount(@PathVariable("macAddress") String macAddress, @Param("type") String type , AsyncCallback callback);
    
}
