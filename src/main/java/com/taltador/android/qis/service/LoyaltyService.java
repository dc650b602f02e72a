/*
 * Declares loyalty-card calls for the card detail, a paged card log and the user's QR code, each
 * resolved through its @Endpoint template.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

public interface LoyaltyService extends RESTfulClientProxy {
    /**
     * The card is identified by favoriteId in the path.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/loyalty/userCardDetail/{favoriteId}?token={token}")
    AsyncOperation getUserCardDetail(@PathVariable("favoriteId") String favoriteId, AsyncCallback callback);

    /**
     * page, pageSize and the integer type all go into the query; for example, type 1 gives type=1.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/loyalty/cardLog?token={token}&page={page}&pageSize={pageSize}&type={type}")
    AsyncOperation getUserCardLog(@PathVariable("page") int page, @PathVariable("pageSize") int pageSize, @PathVariable("type") int type, AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/loyalty/userQrcode?token={token}")
    AsyncOperation getUserQrcode(AsyncCallback callback);

}
