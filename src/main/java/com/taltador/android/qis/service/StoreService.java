/*
 * Declares the store calls of a REST client as annotated interface methods. Each @Endpoint gives
 * an HTTP verb and a URI template, and each {name} placeholder except {token} has a @PathVariable
 * argument with the same name; no method takes a {token} argument. Arguments marked @Param carry
 * named values that do not appear in the template. Every method takes an AsyncCallback as its last
 * argument and returns an AsyncOperation, so the reply comes back through the callback rather than
 * as a return value.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

public interface StoreService extends RESTfulClientProxy
{
  /**
   * Of the store list calls, only this one takes a type filter. The template always puts both
   * latlng and zipCode in the query string, along with the keyword and the int paging values.
   */
  @Endpoint(method = HttpMethod.GET, uri = "/stores/list?token={token}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}&type={type}&keyword={keyword}")
  public AsyncOperation allStoreList(
      @PathVariable(value = "latlng") String latlng,
      @PathVariable(value = "zipCode") String zipCode,
      @PathVariable(value = "page") int page,
      @PathVariable(value = "pageSize") int pageSize,
      @PathVariable(value = "type") String type,
      @PathVariable(value = "keyword") String keyword,
      AsyncCallback callback);
  
  /**
   * userId here fills a path segment, so the request goes to /stores/list/{userId}. Unlike
   * allStoreList, it has no type or keyword filter.
   */
  @Endpoint(method = HttpMethod.GET, uri = "/stores/list/{userId}?token={token}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}")
  public AsyncOperation myStoreList(
      @PathVariable(value = "userId") String userId,
      @PathVariable(value = "latlng") String latlng,
      @PathVariable(value = "zipCode") String zipCode,
      @PathVariable(value = "page") int page,
      @PathVariable(value = "pageSize") int pageSize,
      AsyncCallback callback);
  
  /**
   * Takes the same arguments as allStoreList except type, in the same order, but hits the guideFav
   * path.
   */
  @Endpoint(method = HttpMethod.GET, uri = "/stores/list/guideFav?token={token}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}&keyword={keyword}")
  public AsyncOperation allGuideStoreFavList(
      @PathVariable(value = "latlng") String latlng,
      @PathVariable(value = "zipCode") String zipCode,
      @PathVariable(value = "page") int page,
      @PathVariable(value = "pageSize") int pageSize,
      @PathVariable(value = "keyword") String keyword,
      AsyncCallback callback);
  
  /**
   * Has the same path and query names as allCouponStoreList, but keyword is the first argument
   * here and the last there. Moving a call from one method to the other without reordering its
   * arguments sends the keyword as latlng.
   */
  @Endpoint(method = HttpMethod.GET, uri = "/stores/list/coupon?token={token}&keyword={keyword}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}")
  public AsyncOperation couponStoreList(
      @PathVariable(value = "keyword") String keyword,
      @PathVariable(value = "latlng") String latlng,
      @PathVariable(value = "zipCode") String zipCode,
      @PathVariable(value = "page") int page,
      @PathVariable(value = "pageSize") int pageSize,
      AsyncCallback callback);
  
  /**
   * Sits under /tablet/card rather than /stores, with cardId as a path segment. Apart from that,
   * its query placeholders and argument order match couponDetailStoreList.
   */
  @Endpoint(method = HttpMethod.GET, uri = "/tablet/card/store/list/{cardId}?token={token}&keyword={keyword}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}")
  public AsyncOperation cardDetailStoreList(
			@PathVariable(value = "cardId") String cardId, 
			@PathVariable(value = "keyword") String keyword, 
			@PathVariable(value = "latlng") String latlng, 
			@PathVariable(value = "zipCode") String zipCode, 
			@PathVariable(value = "page") int page, 
			@PathVariable(value = "pageSize") int pageSize, AsyncCallback callback);
  
	/**
	 * Reaches the same endpoint as couponStoreList, with keyword moved to the end of the argument
	 * list.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/list/coupon?token={token}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}&keyword={keyword}")
	public AsyncOperation allCouponStoreList(
			@PathVariable(value = "latlng") String latlng, 
			@PathVariable(value = "zipCode") String zipCode, 
			@PathVariable(value = "page") int page, 
			@PathVariable(value = "pageSize") int pageSize, 
			@PathVariable(value = "keyword") String keyword, AsyncCallback callback);

	/**
	 * couponId selects the coupon in the path. The remaining arguments follow the same order as
	 * couponStoreList.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/list/coupon/{couponId}?token={token}&keyword={keyword}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}")
  public AsyncOperation couponDetailStoreList(@PathVariable(value = "couponId") String couponId, @PathVariable(value = "keyword") String keyword, @PathVariable(value = "latlng") String latlng, @PathVariable(value = "zipCode") String zipCode, @PathVariable(value = "page") int page, @PathVariable(value = "pageSize") int pageSize, AsyncCallback callback);
  
  /**
   * Uses the v2 detail path, and userId goes in the query string here. In myStoreList, userId is a
   * path segment instead.
   */
  @Endpoint(method = HttpMethod.GET, uri = "/stores/v2/detail/{storeId}?token={token}&userId={userId}")
  public AsyncOperation storeDetail(
      @PathVariable(value = "storeId") String storeId, 
      @PathVariable(value = "userId") String userId, 
      AsyncCallback callback);
  
  /**
   * Takes no page or pageSize, unlike flavorList and recipeList, which otherwise share its storeId
   * path shape.
   */
  @Endpoint(method = HttpMethod.GET, uri = "/stores/service/list/{storeId}?token={token}")
  public AsyncOperation getServiceList(@PathVariable(value = "storeId") String storeId, AsyncCallback callback);
  
  /**
   * Has the same shape as recipeList (storeId in the path, then int paging), so the two differ
   * only in their path.
   */
  @Endpoint(method = HttpMethod.GET, uri = "/stores/flavor/list/{storeId}?token={token}&page={page}&pageSize={pageSize}")
  public AsyncOperation flavorList(
      @PathVariable(value = "storeId") String storeId, 
      @PathVariable(value = "page") int page, 
      @PathVariable(value = "pageSize") int pageSize, 
      AsyncCallback callback);
  
  @Endpoint(method = HttpMethod.GET, uri = "/stores/recipe/list/{storeId}?token={token}&page={page}&pageSize={pageSize}")
  public AsyncOperation recipeList(
      @PathVariable(value = "storeId") String storeId, 
      @PathVariable(value = "page") int page, 
      @PathVariable(value = "pageSize") int pageSize, 
      AsyncCallback callback);
  
  /**
   * Looks up a recipe by recipeId alone, with no storeId.
   */
  @Endpoint(method = HttpMethod.GET, uri = "/stores/recipe/{recipeId}?token={token}")
  public AsyncOperation recipeDetail(@PathVariable(value = "recipeId") String recipeId, AsyncCallback callback);
  
  @Endpoint(method = HttpMethod.POST, uri = "/stores/addFav?token={token}")
  public AsyncOperation addFav(@Param("storeId") String storeId, @Param("userId") String userId, AsyncCallback callback);
  
  @Endpoint(method = HttpMethod.POST, uri = "/stores/recipe/facebook/{recipeId}/{userId}?token={token}")
  public AsyncOperation updateRecipeShare(@PathVariable(value = "recipeId") String recipeId, @PathVariable(value = "userId") String userId, AsyncCallback callback);
  
  @Endpoint(method = HttpMethod.DELETE, uri = "/stores/fav/{favoriteId}?token={token}")
  public AsyncOperation deleteFav(@PathVariable(value = "favoriteId") String favoriteId, AsyncCallback callback);
  
  /**
   * Goes to a /users path even though it is declared among the store calls, with userId as a path
   * segment and int paging.
   */
  @Endpoint(method = HttpMethod.GET, uri = "/users/recipe/list/{userId}?token={token}&page={page}&pageSize={pageSize}")
  public AsyncOperation myRecipeList(
      @PathVariable(value = "userId") String userId, 
      @PathVariable(value = "page") int page, 
      @PathVariable(value = "pageSize") int pageSize, 
      AsyncCallback callback);
  
  @Endpoint(method = HttpMethod.POST, uri = "/stores/addRecipe?token={token}")
  public AsyncOperation addRecipe(@Param("storeId") String storeId, @Param("userId") String userId, @Param("title") String title, @Param("content") String content, AsyncCallback callback);
  
  /**
   * Several stores go in one storeIds String. isAuth is also a String rather than a boolean, so
   * the caller supplies its text form.
   */
  @Endpoint(method = HttpMethod.POST, uri = "/stores/addFav/stores?token={token}")
  public AsyncOperation addMoreFav(@Param("storeIds") String storeIds, @Param("isAuth") String isAuth, AsyncCallback callback);
  
  @Endpoint(method = HttpMethod.POST, uri = "/stores/auth/list?token={token}")
  public AsyncOperation getSmsAuthStores(@Param("latlng") String latlng, AsyncCallback callback);
  
  /**
   * Takes the store ids as one String, as addMoreFav does.
   */
  @Endpoint(method = HttpMethod.POST, uri = "/stores/updateAuth/stores?token={token}")
  public AsyncOperation updateSmsAuthStores(@Param("addStoreIds") String addStoreIds, AsyncCallback callback);
  
  /**
   * isMenu is sent as a String query value, and this list takes no paging arguments.
   */
  @Endpoint(method = HttpMethod.GET, uri = "/stores/list/chooseHome?token={token}&latlng={latlng}&isMenu={isMenu}")
  public AsyncOperation selectHomeStoreList(@PathVariable(value = "latlng") String latlng, @PathVariable(value = "isMenu") String isMenu, AsyncCallback callback);
  
  /**
   * Sits under /rewards and filters by keyword with paging, but takes no latlng or zipCode.
   */
  @Endpoint(method = HttpMethod.GET, uri = "/rewards/store/list?token={token}&keyword={keyword}&page={page}&pageSize={pageSize}")
  public AsyncOperation rewardStores(
      @PathVariable(value = "keyword") String keyword,
      @PathVariable(value = "page") int page, 
      @PathVariable(value = "pageSize") int pageSize, 
      AsyncCallback callback);
}
