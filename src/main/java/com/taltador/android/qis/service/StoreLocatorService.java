/*
 * Declares store search, detail and favourite endpoints. Search is paged and filtered through
 * query slots, while favourites are added by POST and removed by DELETE.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

public interface StoreLocatorService extends RESTfulClientProxy {

    /**
     * latlng, zipCode, type and keyword are all String slots, so a latitude-longitude pair arrives
     * as one preformatted String.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/stores/list?token={token}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}&type={type}&keyword={keyword}")
    AsyncOperation getStoreList(@PathVariable("latlng") String latlng,
            @PathVariable("zipCode") String zipCode,
            @PathVariable("page") int page, @PathVariable("pageSize") int pageSize,
            @PathVariable("type") String type, @PathVariable("keyword") String keyword,
            AsyncCallback callback);
    
    /**
     * Uses the same URI template as ShoppingService.getStoreDetail.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/stores/v2/detail?token={token}&storeId={storeId}")
    AsyncOperation getStoreDetail(@PathVariable("storeId") String storeId,
            AsyncCallback callback);
    
    /**
     * Adds a favourite, with storeId and userId as form parameters.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/stores/addFav?token={token}")
    AsyncOperation addFav(@Param("storeId") String storeId, @Param("userId")String userId, AsyncCallback callback);
    
    /**
     * Removal needs the favId, not the storeId, placed in the path.
     */
    @Endpoint(method = HttpMethod.DELETE, uri = "/stores/unFav/{favId}?token={token}")
    AsyncOperation deleteFav(@PathVariable("favId") String favId, AsyncCallback callback);
}
