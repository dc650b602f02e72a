/*
 * Declares coupon calls for listing, favoriting, using and viewing coupons, each bound to a URI
 * template by @Endpoint. @PathVariable arguments fill the matching {placeholders} in either the
 * path or the query string. @Param values stay out of the URI, and each call ends with an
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

public interface CouponService extends RESTfulClientProxy {
    /**
     * page and pageSize are written into the query, so myCouponList(2, 10, cb) yields
     * page=2&pageSize=10 after the token.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/coupons/list/my?token={token}&page={page}&pageSize={pageSize}")
    AsyncOperation myCouponList(@PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);

    @Endpoint(method = HttpMethod.POST, uri = "/coupons/addFav?token={token}")
    AsyncOperation addFav(@Param("couponId") String couponId, AsyncCallback callback);

    @Endpoint(method = HttpMethod.POST, uri = "/coupons/fav/use/{favoriteId}?token={token}")
    AsyncOperation useFav(@PathVariable("favoriteId") String favoriteId, @Param("status") String status, @Param("storeId") String storeId, AsyncCallback callback);


    @Endpoint(method = HttpMethod.POST, uri = "/coupons/unfav/use?token={token}")
    AsyncOperation useCoupon(@Param("couponId") String couponId, @Param("status") String status, @Param("storeId") String storeId, AsyncCallback callback);

    /**
     * Looks a coupon up by favoriteId, whereas couponDetail takes a couponId.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/coupons/fav/{favoriteId}?token={token}")
    AsyncOperation myCouponDetail(@PathVariable("favoriteId") String favoriteId, AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/coupons/detail/{couponId}?token={token}")
    AsyncOperation couponDetail(@PathVariable("couponId") String couponId, AsyncCallback callback);

    /**
     * storeId, latlng and zipCode all go into the query string alongside the paging values.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/coupons/list/all?token={token}&storeId={storeId}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}")
    AsyncOperation allCouponList(@PathVariable("storeId") String storeId, @PathVariable("latlng") String latlng,
                                 @PathVariable("zipCode") String zipCode,
                                 @PathVariable("page") int page,
                                 @PathVariable("pageSize") int pageSize, AsyncCallback callback);

}
