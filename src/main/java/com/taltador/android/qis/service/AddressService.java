/*
 * Declares the delivery-address calls as a RESTfulClientProxy interface whose annotations alone
 * describe each request. The @Endpoint gives the HTTP verb and a URI template, and @Param
 * arguments are kept out of the URI. Every call ends with an AsyncCallback argument and returns an
 * AsyncOperation. No argument binds the {token} placeholder that each template contains.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

public interface AddressService extends RESTfulClientProxy {
    @Endpoint(method = HttpMethod.GET, uri = "/address/list?token={token}")
    AsyncOperation getDeliveryAddressList(AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/address/getDefault?token={token}")
    AsyncOperation getDefaultAddress(AsyncCallback callback);


    /**
     * Sends the address fields plus isDefault; the first argument goes out under the key userId,
     * not an address id.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/address/add?token={token}")
    AsyncOperation addDeliveryAddress(@Param("userId") String mUserId,
                                      @Param("firstName") String mFirstName, @Param("lastName") String mLastName,
                                      @Param("phone") String mPhone, @Param("address") String mAddress,
                                      @Param("city") String city, @Param("state") String state,
                                      @Param("zipCode") String zipCode,
                                      @Param("isDefault") boolean setDefault, AsyncCallback callback);
    /**
     * The argument named mUserId is sent under the key addressId, so callers pass the id of the
     * address being edited; the remaining keys match addDeliveryAddress.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/address/update?token={token}")
    AsyncOperation updateDeliveryAddress(@Param("addressId") String mUserId,
                                      @Param("firstName") String mFirstName, @Param("lastName") String mLastName,
                                      @Param("phone") String mPhone, @Param("address") String mAddress,
                                      @Param("city") String city, @Param("state") String state,
                                      @Param("zipCode") String zipCode,
                                      @Param("isDefault") boolean setDefault, AsyncCallback callback);

    @Endpoint(method = HttpMethod.DELETE, uri = "/address/delete?token={token}")
    AsyncOperation delDeliveryAddress(@Param("addressId") String mUserId, AsyncCallback callback);

}
