/*
 * Declares the ordering calls: adding, updating and changing the quantity of cart lines; listing
 * menu products and categories; promotions; favorite and usual orders; order details; product
 * customization; and the user's menu store. Several method names are overloaded on the same URI,
 * and the wider overload only sends extra @Param keys. Java picks between them by argument count.
 * @PathVariable arguments fill the {placeholders} in the path or query, @Param values stay out of
 * the URI, and every call ends with an AsyncCallback argument.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

public interface MenuService extends RESTfulClientProxy {

    /**
     * Identifies the product by its id in the path and sends quantity, additionIds, instruction
     * and clearFirst.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/products/car/add/{productId}?token={token}")
    public abstract AsyncOperation addtocart(@PathVariable("productId") String productId,
                                             @Param("quantity") int quantity, @Param("additionIds") String addionIds,
                                             @Param("instruction") String instruction,
                                             @Param("clearFirst") boolean clearFirst, AsyncCallback callback);

    /**
     * Same URI as the six-argument version above; passing a seventh argument selects this
     * overload, whose only difference is the extra additionIdNums string.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/products/car/add/{productId}?token={token}")
    public abstract AsyncOperation addtocart(@PathVariable("productId") String productId,
                                             @Param("quantity") int quantity, @Param("additionIds") String addionIds,
                                             @Param("instruction") String instruction,
                                             @Param("clearFirst") boolean clearFirst,
                                             @Param("additionIdNums") String additionIdNums,AsyncCallback callback);

    /**
     * storeId comes first here and productId second, the reverse of the MeService method with the
     * same URI.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/products/car/add/first/{productId}?token={token}")
    public abstract AsyncOperation addToCartFirst(@Param("storeId") String storeId, @PathVariable("productId") String productId, AsyncCallback callback);

    /**
     * Updates the cart line named by carId in the path; unlike addtocart, there is no clearFirst
     * flag.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/products/car/update/{carId}?token={token}")
    public abstract AsyncOperation updateCart(@PathVariable("carId") String carId,
                                              @Param("quantity") int quantity, @Param("additionIds") String addionIds,
                                              @Param("instruction") String instruction,
                                              AsyncCallback callback);

    /**
     * Extends the shorter update with additionIdNums and additionJsonData, where the JSON arrives
     * already serialized as a String.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/products/car/update/{carId}?token={token}")
    public abstract AsyncOperation updateCart(@PathVariable("carId") String carId,
                                              @Param("quantity") int quantity, @Param("additionIds") String addionIds,
                                              @Param("instruction") String instruction,
                                              @Param("additionIdNums") String additionIdNums,
                                              @Param("additionJsonData") String additionJsonData,
                                              AsyncCallback callback);


    /**
     * Every filter is a query placeholder, so all nine values (token, storeId, categoryId, name,
     * categoryTimeId, orderBy, source, page and pageSize) are written into the URI; source, page
     * and pageSize are ints.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/v2/list?token={token}&storeId={storeId}&categoryId={categoryId}&name={name}&categoryTimeId={categoryTimeId}&orderBy={orderBy}&source={source}&page={page}&pageSize={pageSize}")
    public abstract AsyncOperation getGroupMenuList(@PathVariable("storeId") String storeId,
                                                    @PathVariable("categoryId") String categoryId,
                                                    @PathVariable("name") String name,
                                                    @PathVariable("categoryTimeId") String categoryTimeId,
                                                    @PathVariable("orderBy") String orderBy,
                                                    @PathVariable("source") int source,
                                                    @PathVariable("page") int page,
                                                    @PathVariable("pageSize") int pageSize,
                                                    AsyncCallback callback);

    /**
     * source is the same int query key that getGroupMenuList sends, here paired only with storeId.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/category/list?token={token}&storeId={storeId}&source={source}")
    public abstract AsyncOperation getCategoryList(@PathVariable("storeId") String storeId, @PathVariable("source") int source, AsyncCallback callback);


    /**
     * storeId is the only value written into the query besides the token.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/category/time/list?token={token}&storeId={storeId}")
    public abstract AsyncOperation getCategoryTimes(@PathVariable("storeId") String storeId, AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/stores/picture/list?token={token}")
    public abstract AsyncOperation getDesktopPic(AsyncCallback callback);

    @Endpoint(method = HttpMethod.POST, uri = "/products/promotionlist?token={token}")
    public abstract AsyncOperation getPromotionList(@Param("promotionId") String promotionId, @Param("storeId") String storeId, @Param("storeProductId") long storeProductId, AsyncCallback callback);

    /**
     * Same URI as MeService.getFavoriteOrders, with the same paging keys.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/favorite/order/list?token={token}&page={page}&pageSize={pageSize}")
    public abstract AsyncOperation getFavoriteOrder(@PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);


    @Endpoint(method = HttpMethod.POST, uri = "/products/favorite/order/add?token={token}")
    public abstract AsyncOperation saveAsFavOrder(@Param("favoriteName") String favoriteName, @Param("type") String type, @Param("carIds") String carIds, @Param("orderId") String orderId, AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/products/favorite/order/detail/{favoriteId}?token={token}")
    public abstract AsyncOperation getFavoriteOrderDetails(@PathVariable("favoriteId") String favoriteId, AsyncCallback callback);

    /**
     * Uses the /v2/ order-detail path with orderId as a path segment.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/order/detail/v2/{orderId}?token={token}")
    public abstract AsyncOperation getOrderDetailV2(@PathVariable("orderId") String orderId, AsyncCallback callback);

    @Endpoint(method = HttpMethod.POST, uri = "/products/car/addFromOrder?token={token}")
    public abstract AsyncOperation addFromOrder(@Param("orderId") String orderId, @Param("clearFirst") boolean clearFirst, AsyncCallback callback);

    /**
     * DELETE with usualId in the path; nothing else is sent.
     */
    @Endpoint(method = HttpMethod.DELETE, uri = "/products/usual/delete/{usualId}?token={token}")
    public abstract AsyncOperation detelMyUsual(@PathVariable("usualId") String usualId, AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/products/order/list?token={token}&page={page}&pageSize={pageSize}")
    public abstract AsyncOperation getOrderList(@PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/products/detail/{productId}/m2?token={token}")
    public abstract AsyncOperation getOrderMenuDetail(@PathVariable("productId") String productId, AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/products/car/detail/{carId}/m2?token={token}")
    public abstract AsyncOperation getOrderCarDetail(@PathVariable("carId") String carId, AsyncCallback callback);


    /**
     * Sends the quantity change as a GET with both values in the query; for example, carId 7 and
     * quantity 3 give &carId=7&quantity=3 after the token.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/car/update/quantity?token={token}&carId={carId}&quantity={quantity}")
    public abstract AsyncOperation modifyQuantity(@PathVariable("carId") String carId,
                                                  @PathVariable("quantity") int quantity, AsyncCallback calback);

    /**
     * Paged like the order list, with page and pageSize in the query.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/usual/list?token={token}&page={page}&pageSize={pageSize}")
    public abstract AsyncOperation getUsualList(@PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/products/usual/detail/{usualId}?token={token}")
    public abstract AsyncOperation getUsualDetails(@PathVariable("usualId") String usualId, AsyncCallback callback);

    /**
     * Follows the addFromOrder pattern, with usualId in place of orderId and the same clearFirst
     * flag.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/products/car/addFromUsual?token={token}")
    public abstract AsyncOperation addFromUsual(@Param("usualId") String usualId, @Param("clearFirst") boolean clearFirst, AsyncCallback callback);


    /**
     * Needs both storeId and productId in the query.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/customize?token={token}&storeId={storeId}&productId={productId}")
    public abstract AsyncOperation getPizzaCustomize(@PathVariable("storeId") String storeId, @PathVariable("productId") String productId, AsyncCallback calback);


    @Endpoint(method = HttpMethod.POST, uri = "/menus/updateStoreId/{userId}/{storeId}?token={token}")
    public abstract AsyncOperation updateMenuStore(@PathVariable("userId") String userId, @PathVariable("storeId") String storeId, AsyncCallback callback);


    /**
     * Uses the same /menus/ scheme as updateMenuStore, with only userId in the path.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/menus/getStoreId/{userId}?token={token}")
    public abstract AsyncOperation getMenuStore(@PathVariable("userId") String userId, AsyncCallback callback);


    @Endpoint(method = HttpMethod.POST, uri = "/products/car/add/general?token={token}")
    public abstract AsyncOperation addToCartGeneral(@Param("quantity") int quantity, @Param("storeId") String storeId, @Param("productId") String productId,
                                                     @Param("additionJsonData") String additionJsonData,
                                                     @Param("instruction") String instruction,
                                                     @Param("clearFirst") boolean clearFirst,
                                                     AsyncCallback callback);




}
