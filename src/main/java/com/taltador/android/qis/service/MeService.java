/*
 * Declares account-area calls: saved favorite orders, order history, copying favorites or past
 * orders into the cart, the SMS-authorization check, brand pictures and favorite stores. Several
 * of these endpoints are also declared in MenuService with the identical URI, so either interface
 * can issue them. @PathVariable and @Param keep the same roles as in the other services.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

public interface MeService extends RESTfulClientProxy {
    /**
     * carIds is a single String, so any list of cart ids is passed as one string the caller
     * builds; orderId is sent alongside under its own key.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/products/favorite/order/add?token={token}")
    public abstract AsyncOperation saveAsFavOrder(@Param("favoriteName") String favoriteName, @Param("type") String type, @Param("carIds") String carIds, @Param("orderId") String orderId, AsyncCallback callback);



    /**
     * addFromOrder below takes the same clearFirst flag and differs only in sending orderId
     * instead of favoriteId.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/products/car/addFromFavorite?token={token}")
    public abstract AsyncOperation addFromFavorite(@Param("favoriteId") String favoriteId, @Param("clearFirst") boolean clearFirst, AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/products/order/list?token={token}&page={page}&pageSize={pageSize}")
    public abstract AsyncOperation getOrderList(@PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);




    /**
     * Uses the plain order-detail path, while MenuService.getOrderDetailV2 calls the /v2/ variant.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/order/detail/{orderId}?token={token}")
    public abstract AsyncOperation getOrderDetail(@PathVariable("orderId") String orderId, AsyncCallback callback);

    @Endpoint(method = HttpMethod.POST, uri = "/products/car/addFromOrder?token={token}")
    public abstract AsyncOperation addFromOrder(@Param("orderId") String orderId, @Param("clearFirst") boolean clearFirst, AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/products/favorite/order/list?token={token}&page={page}&pageSize={pageSize}")
    public abstract AsyncOperation getFavoriteOrders(@PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);

    @Endpoint(method = HttpMethod.DELETE, uri = "/products/favorite/delete/{favoriteId}?token={token}")
    public abstract AsyncOperation delFavoriteOrder(@PathVariable("favoriteId") String favoriteId, AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/products/favorite/order/detail/{favoriteId}?token={token}")
    public abstract AsyncOperation getFavOrderDetail(@PathVariable("favoriteId") String favoriteId, AsyncCallback callback);

    /**
     * Same URI as MenuService.addToCartFirst, but here productId comes first and storeId second,
     * so argument order differs between the two interfaces.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/products/car/add/first/{productId}?token={token}")
    public abstract AsyncOperation addToCartFirst(@PathVariable("productId") String productId, @Param("storeId") String storeId, AsyncCallback callback);

    /**
     * phone is placed into the query string next to the token.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/users/needAuthorizeSms?token={token}&phone={phone}")
    public abstract AsyncOperation isNeedAuthorizeSms(@PathVariable("phone") String phone, AsyncCallback callback);

    /**
     * Reads /brands/picture/list, whereas MenuService.getDesktopPic, which has the same name,
     * reads /stores/picture/list.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/brands/picture/list?token={token}")
    public abstract AsyncOperation getDesktopPic(AsyncCallback callback);


    /**
     * Queries the /my store list with location and paging, without the type and keyword keys that
     * MoreService.allStoreList adds.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/stores/list/my?token={token}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}")
    AsyncOperation getFavoriteStores(@PathVariable("latlng") String latlng,
                                     @PathVariable("zipCode") String zipCode,
                                     @PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);

}
