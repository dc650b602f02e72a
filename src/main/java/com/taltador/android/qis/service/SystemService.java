/*
 * Declares system-level REST calls: feedback reporting, a version check, brand parameters and two
 * game calls. Each call is bound to its @Endpoint template and answers through its trailing
 * AsyncCallback.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

public interface SystemService extends RESTfulClientProxy
{
  @Endpoint(method = HttpMethod.POST, uri = "/feedBack/report/{userId}?token={token}")
  public AsyncOperation reportFeedback(
      @PathVariable(value = "userId") String userId, 
      @Param("extInfo") String extInfo, 
      @Param("content") String content, 
      @Param("type") String type, 
      AsyncCallback callback);
  
  @Endpoint(method = HttpMethod.GET, uri = "/version/detect?token={token}&curVersion={curVersion}")
  public AsyncOperation checkUpVersion(@PathVariable(value = "curVersion") String curVersion, AsyncCallback callback);

  @Endpoint(method = HttpMethod.GET, uri = "/brands/param/list?token={token}")
  public AsyncOperation getBrandsParam(AsyncCallback callback);
  
  @Endpoint(method = HttpMethod.GET, uri = "/games/getRequestId?token={token}")
  public AsyncOperation getRequestId(AsyncCallback callback);
  
  /**
   * requestToken is a path segment, separate from the {token} query placeholder. Both channel and
   * requestToken go into the path of this POST.
   */
  @Endpoint(method = HttpMethod.POST, uri = "/games/addPoint/{channel}/{requestToken}?token={token}")
  public AsyncOperation addPoint(@PathVariable(value = "channel") String channel, @PathVariable(value = "requestToken") String requestToken, AsyncCallback callback);
}
