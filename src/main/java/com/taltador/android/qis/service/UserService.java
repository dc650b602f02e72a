/*
 * Declares user-account REST calls as annotated methods: login, registration, logout, profile and
 * password changes, and several user-scoped lists. Each {name} placeholder except {token} has a
 * matching @PathVariable argument, and @Param values are named fields outside the template. Each
 * reply comes back through the trailing AsyncCallback, and the returned AsyncOperation stands for
 * the pending call.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

public interface UserService extends RESTfulClientProxy
{
  @Endpoint(method = HttpMethod.POST, uri = "/users/login?token={token}")
  public AsyncOperation login(
      @Param("email") String email, 
      @Param("password") String password, 
      @Param("extInfo") String extInfo, 
      @Param("machineType") String machineType, 
      @Param("macAddress") String macAddress, 
      AsyncCallback callback);
  
  /**
   * The whole payload is passed as one String argument, so the caller builds that text before the
   * call.
   */
  @Endpoint(method = HttpMethod.POST, uri = "/users/hbc/add?token={token}")
  public AsyncOperation addHBC(
      @Param("hbcJsonData") String hbcJsonData, 
      AsyncCallback callback);
  
  @Endpoint(method = HttpMethod.POST, uri = "/users/register?token={token}")
  public AsyncOperation signUp(
      @Param("userId") String userId, 
      @Param("email") String email, 
      @Param("password") String password, 
      @Param("zipCode") String zipCode, 
      @Param("machineType") String machineType, 
      @Param("type") String type, 
      @Param("extInfo") String extInfo, 
      @Param("macAddress") String macAddress, 
      AsyncCallback callback);
  
  /**
   * Logout is keyed by logId in the path, not by userId.
   */
  @Endpoint(method = HttpMethod.POST, uri = "/users/logout/{logId}?token={token}")
  public AsyncOperation logout(@PathVariable(value = "logId") String logId, AsyncCallback callback);
  
//  Mac address.
  @Endpoint(method = HttpMethod.GET, uri = "/users/detail?token={token}&macAddress={macAddress}")
  public AsyncOperation loadUser(@PathVariable(value = "macAddress") String macAddress, AsyncCallback callback);
  
  /**
   * modifyUser and modifyFBUser post to the same URI. modifyFBUser sends only userId, zipCode and
   * phone, and leaves out the name, gender and birthDate fields.
   */
  @Endpoint(method = HttpMethod.POST, uri = "/users/modifyInfo?token={token}")
  public AsyncOperation modifyUser(
      @Param("userId") String userId, 
      @Param("firstName") String firstName, 
      @Param("lastName") String lastName, 
      @Param("zipCode") String zipCode, 
      @Param("phone") String phone, 
      @Param("gender") String gender, 
      @Param("birthDate") String birthDate, 
      AsyncCallback callback);
  
  @Endpoint(method = HttpMethod.POST, uri = "/users/modifyInfo?token={token}")
  public AsyncOperation modifyFBUser(
      @Param("userId") String userId, 
      @Param("zipCode") String zipCode, 
      @Param("phone") String phone, 
      AsyncCallback callback);
  
  @Endpoint(method = HttpMethod.POST, uri = "/users/modifyPassword?token={token}")
  public AsyncOperation changePassword(
      @Param("userId") String userId, 
      @Param("oldPassword") String oldPassword, 
      @Param("newPassword") String newPassword, 
      AsyncCallback callback);
  
  @Endpoint(method = HttpMethod.PUT, uri = "/users/sendEmail?token={token}")
  public AsyncOperation forgotPassword(@Param("email") String email, AsyncCallback callback);
  
  /**
   * Sits under /products, and versionType is an int query value.
   */
  @Endpoint(method = HttpMethod.GET, uri = "/products/car/list?token={token}&versionType={versionType}")
  public AsyncOperation getShoppingCarList(@PathVariable(value = "versionType") int versionType, AsyncCallback callback);
  
  @Endpoint(method = HttpMethod.GET, uri = "/users/hbc/list?token={token}")
  public AsyncOperation getHbcList(AsyncCallback callback);
  
  /**
   * A POST whose only argument is the callback, so the request fills no placeholder but {token}.
   */
  @Endpoint(method = HttpMethod.POST, uri = "/users/hbc/guide/status?token={token}")
  public AsyncOperation skipHbc(AsyncCallback callback);
  
  /**
   * A GET that puts all four values in the query string, including email and phone.
   */
  @Endpoint(method = HttpMethod.GET, uri = "/users/authorizeSms?token={token}&accept={accept}&email={email}&phone={phone}&source={source}")
  public AsyncOperation setAuth(@PathVariable(value = "accept") String accept, @PathVariable(value = "email") String email, @PathVariable(value = "phone") String phone, @PathVariable(value = "source") String source, AsyncCallback callback);
  
  /**
   * Takes no arguments besides the callback.
   */
  @Endpoint(method = HttpMethod.GET, uri = "/users/cometo/auth?token={token}")
  public AsyncOperation getAuthUrl(AsyncCallback callback);
}
