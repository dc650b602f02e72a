/*
 * Declares payment-method calls on the /ProtectPay/Payers paths. Each request carries the caller's
 * Authorization header value and addresses payers and payment methods by path segments, and any
 * payload is sent as a ready JSON string through @JsonBody.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HandlerMethod;
import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Header;
import com.taltador.android.utils.restful.annotation.JsonBody;
import com.taltador.android.utils.restful.annotation.Outside;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * outsideProxy names ProPayOutsideProxy, whose uri() supplies CheckOutActivity.PROPAY_URI; unlike
 * the other service interfaces here, none of these templates has a {token} slot.
 */
@Outside(autoProxy=true, outsideProxy=ProPayOutsideProxy.class)
public interface ProPayService extends RESTfulClientProxy {

    /**
     * Every method passes HandlerMethod.Pretreatment2 as hanlerUri, so a change to response
     * handling for one of them means checking all five.
     */
    @Endpoint(method = HttpMethod.GET, hanlerUri = HandlerMethod.Pretreatment2, uri = "/ProtectPay/Payers/{payerId}/PaymentMethods/")
    AsyncOperation getPaymentMethods(@Header("Authorization") String base64Auth, @PathVariable("payerId") String payerId,  AsyncCallback callback);

    /**
     * Creation uses NormalPUT on the listing path, while editing below uses POST on a path that
     * adds paymentMethodId.
     */
    @Endpoint(method = HttpMethod.NormalPUT, hanlerUri = HandlerMethod.Pretreatment2, uri = "/ProtectPay/Payers/{payerId}/PaymentMethods/")
    AsyncOperation createrPaymentMethod(@Header("Authorization") String base64Auth, @PathVariable("payerId") String payerId, @JsonBody("body") String json, AsyncCallback callback);

    @Endpoint(method = HttpMethod.POST, hanlerUri = HandlerMethod.Pretreatment2, uri = "/ProtectPay/Payers/{payerId}/PaymentMethods/{paymentMethodId}/")
    AsyncOperation editPaymentMethod(@Header("Authorization") String base64Auth, @PathVariable("payerId") String payerId, @PathVariable("paymentMethodId") String paymentMethodId, @JsonBody("body") String json, AsyncCallback callback);

    /**
     * Deletion needs no body, only payerId and paymentMethodId in the path.
     */
    @Endpoint(method = HttpMethod.NormalDELETE, hanlerUri = HandlerMethod.Pretreatment2, uri = "/ProtectPay/Payers/{payerId}/PaymentMethods/{paymentMethodId}/")
    AsyncOperation deletePaymentMethod(@Header("Authorization") String base64Auth, @PathVariable("payerId") String payerId, @PathVariable("paymentMethodId") String paymentMethodId, AsyncCallback callback);

    /**
     * Processing goes to a ProcessedTransactions subpath under the payer's PaymentMethods, with
     * NormalPUT and the JSON body.
     */
    @Endpoint(method = HttpMethod.NormalPUT, hanlerUri = HandlerMethod.Pretreatment2, uri = "/ProtectPay/Payers/{payerId}/PaymentMethods/ProcessedTransactions/")
    AsyncOperation processPaymentMethod(@Header("Authorization") String base64Auth, @PathVariable("payerId") String payerId, @JsonBody("body") String json, AsyncCallback callback);
    
}
