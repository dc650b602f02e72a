/*
 * Declares the shopping endpoints: address book, cart, delivery and pickup times, tax and
 * promotions, order creation and payment, coupons, stored cards and the default store. GET calls
 * bind values into URI {name} slots through @PathVariable, while POST and DELETE calls pass @Param
 * values. Every template has a {token} slot that no parameter binds. OrderService calls
 * paidOrderCIM when uploading stored orders, so that method's parameter list is tied to that call.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

public interface ShoppingService extends RESTfulClientProxy {

    // 地址簿接口
    @Endpoint(method = HttpMethod.GET, uri = "/books/list/{userId}?token={token}")
    AsyncOperation getListBookAddress(@PathVariable("userId") String userId,
            AsyncCallback callback);

    @Endpoint(method = HttpMethod.POST, uri = "/books/add?token={token}")
    AsyncOperation addBookAddress(@Param("userId") String userId,
            @Param("firstName") String firstName,
            @Param("lastName") String lastName, @Param("phone") String phone,
            @Param("address") String address, @Param("city") String city,
            @Param("state") String state, @Param("zipCode") String zipCode,
            AsyncCallback callback);

    /**
     * Takes the same fields as adding, but is keyed by the existing entry's addressId instead of
     * userId.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/books/update?token={token}")
    AsyncOperation updateBookAddress(@Param("addressId") String addressId,
            @Param("firstName") String firstName,
            @Param("lastName") String lastName, @Param("phone") String phone,
            @Param("address") String address, @Param("city") String city,
            @Param("state") String state, @Param("zipCode") String zipCode,
            AsyncCallback callback);

    @Endpoint(method = HttpMethod.DELETE, uri = "/books/delete?token={token}")
    AsyncOperation delBookAddress(@Param("addressId") String addressId,
            AsyncCallback callback);

    // 购物车接口
    @Endpoint(method = HttpMethod.GET, uri = "/products/car/list/m2?token={token}&versionType={versionType}")
    AsyncOperation getShoppingCarList(
            @PathVariable("versionType") int versionType, AsyncCallback callback);

    /**
     * Removes a cart item with a GET whose path carries carId.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/car/delete/{carId}?token={token}")
    AsyncOperation getDeleteShoppingCar(@PathVariable("carId") String carId,
            AsyncCallback callback);

    /**
     * POSTs only storeId to the add/first path.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/products/car/add/first?token={token}")
    AsyncOperation getAskCoverCart(@Param("storeId") String storeId,
            AsyncCallback callback);

    /**
     * carIds is one String, so several cart ids must already be joined by the caller in the form
     * the server expects.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/shopcar/delivery?token={token}&carIds={carIds}&userId={userId}")
    AsyncOperation getDeliverTime(@PathVariable("carIds") String carIds,
            @PathVariable("userId") String userId, AsyncCallback callback);

    /**
     * Reads the order tax; tip is a double and point an int, both written into the query text, and
     * favoriteId is a String slot.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/getOrderTax/m2?token={token}&codeType={codeType}&favoriteId={favoriteId}&type={type}&tip={tip}&point={point}")
    AsyncOperation getCouponPromoLoyaltyUse(
            @PathVariable("codeType") int codeType,
            @PathVariable("favoriteId") String favoriteId,
            @PathVariable("type") int type, @PathVariable("tip") double tip,
            @PathVariable("point") int point,  
            @PathVariable("addressId") String addressId, AsyncCallback callback);

    @Endpoint(method = HttpMethod.POST, uri = "/products/v2/order/add/m2?token={token}")
    AsyncOperation addOrder(@Param("carIds") String carIds,
            @Param("tableNumber") String tableNumber,
            @Param("pickupTimeSec") long pickupTimeSec,
            @Param("payType") int payType,
            @Param("firstName") String firstName, @Param("phone") String phone,
            @Param("type") int type, @Param("addressId") String addressId,
            @Param("syncInfo") boolean syncInfo,
            @Param("deliveryType") int deliveryType,
            @Param("favoriteId") String favoriteId,
            @Param("promotionId") String promotionId,
            @Param("tip") double tip, @Param("source") int source ,@Param("point") int point,
            @Param("instructionToDriver") String instructionToDriver, 
            AsyncCallback callback);

    /**
     * Prepays an existing order by orderId, sending favoriteId and tip again.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/products/order/prepay?token={token}")
    AsyncOperation payingOrderCIM(@Param("orderId") String orderId,
            @Param("favoriteId") String favoriteId, @Param("tip") double tip,
            AsyncCallback callback);
    
    /**
     * Checks a code against totalPrice and storeId, with totalPrice written into the query as a
     * double.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/promotioncode/check?token={token}&code={code}&totalPrice={totalPrice}&storeId={storeId}")
    AsyncOperation checkPromotioncode(
            @PathVariable("code") String code,
            @PathVariable("totalPrice") double totalPrice,
            @PathVariable("storeId") String storeId
            , AsyncCallback callback);

    /**
     * Saves cart ids and an order under favoriteName; type is a String here, whereas addOrder
     * takes type as an int.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/products/favorite/order/add/m2?token={token}")
    AsyncOperation saveAsUsual(@Param("carIds") String carIds,
            @Param("favoriteName") String favoriteName,
            @Param("orderId") String orderId, @Param("type") String type,
            AsyncCallback callback);

    /**
     * The fee depends on addressId, storeId and the double subTotal, all sent as query slots.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/getStoreDeliveryFee?token={token}&addressId={addressId}&storeId={storeId}&subTotal={subTotal}")
    AsyncOperation getStoreDeliveryFee(
            @PathVariable("addressId") String addressId,
            @PathVariable("storeId") String storeId,
            @PathVariable("subTotal") double subTotal, AsyncCallback callback);
    
    /**
     * allowAdvancedOrder and isContinue are int slots, so callers pass numbers rather than
     * booleans, and type is a String here.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/time/list?token={token}&storeId={storeId}&type={type}&source={source}&allowAdvancedOrder={allowAdvancedOrder}&isContinue={isContinue}")
    AsyncOperation getPickupTime(
            @PathVariable("storeId") String storeId,
            @PathVariable("type") String type,
            @PathVariable("source") int source,
            @PathVariable("allowAdvancedOrder") int allowAdvancedOrder,
            @PathVariable("isContinue") int isContinue, 
            AsyncCallback callback);
    
    /**
     * OrderService.postData calls this with OrderEntry getters in exactly this positional order,
     * so adding, removing or reordering parameters must be mirrored there.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/products/order/paid/m2?token={token}")
    AsyncOperation paidOrderCIM(@Param("orderId") String orderId,
            @Param("cardNum") String cardNum,
            @Param("transactionId") String transactionId,
            @Param("customerProfileId") String customerProfileId,
            @Param("customerPaymentProfileId") String customerPaymentProfileId,
            @Param("firstName") String firstName,
            @Param("lastName") String lastName,
            @Param("phone") String phone,
            @Param("address") String address,
            @Param("zipCode") String zipCode,
            @Param("city") String city,
            @Param("state") String state,
            @Param("billingId") String billingId,
            AsyncCallback callback);
    
    /**
     * online is a boolean written into the query text, and paging uses page and pageSize.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/coupons/list/my?token={token}&online={online}&storeId={storeId}&page={page}&pageSize={pageSize}")
    AsyncOperation loadCoupon(@PathVariable("online") boolean online, 
            @PathVariable("storeId") String storeId,
            @PathVariable("page") int page,@PathVariable("pageSize") int pageSize,
            AsyncCallback callback);
    
    /**
     * Shares its path with getCustomerProfileIdWithStoreId, which adds a storeId query slot.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/getCustomerProfileId?token={token}")
    AsyncOperation getCustomerProfileId(AsyncCallback callback);
    
    @Endpoint(method = HttpMethod.GET, uri = "/products/getCustomerProfileId?token={token}&storeId={storeId}")
    AsyncOperation getCustomerProfileIdWithStoreId(@PathVariable("storeId") String storeId, AsyncCallback callback);
    
    /**
     * Setting the default store uses GET, with storeId in the path, and getDefaultStore reads it
     * back from the v2 path.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/set/default/store/{storeId}?token={token}")
    AsyncOperation setDefaultStore(@PathVariable("storeId") String storeId, AsyncCallback callback);
    
    @Endpoint(method = HttpMethod.GET, uri = "/products/v2/get/default/store?token={token}")
    AsyncOperation getDefaultStore(AsyncCallback callback);
    
    /**
     * Lists stored cards, and the add, update and delete calls below work on them by billingId.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/billingId/card/list?token={token}")
    AsyncOperation getTrustCardList(AsyncCallback callback);
    
    /**
     * All values go into query slots of a GET URI, and cc appears here but not in editTrustCard,
     * which otherwise takes the same fields.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/billingId/add?token={token}&billingId={billingId}&cc={cc}&cvv={cvv}&name={name}&address1={address1}&city={city}&state={state}&zip={zip}&phone={phone}")
    AsyncOperation addTrustCard(@PathVariable("billingId") String billingId,
            @PathVariable("cc") String cc,
            @PathVariable("name") String name,
            @PathVariable("address1") String address1,
            @PathVariable("city") String city,
            @PathVariable("state") String state,
            @PathVariable("zip") String zip,
            @PathVariable("phone") String phone, AsyncCallback callback);
    
    /**
     * Updates the name and address fields of an existing billingId.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/billingId/update?token={token}&billingId={billingId}&name={name}&address1={address1}&city={city}&state={state}&zip={zip}&phone={phone}")
    AsyncOperation editTrustCard(@PathVariable("billingId") String billingId,
            @PathVariable("name") String name,
            @PathVariable("address1") String address1,
            @PathVariable("city") String city,
            @PathVariable("state") String state,
            @PathVariable("zip") String zip,
            @PathVariable("phone") String phone, AsyncCallback callback);
    
    /**
     * Deletes with a GET that carries billingId as a path segment.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/billingId/delete/{billingId}?token={token}")
    AsyncOperation deleteTrustCard(@PathVariable("billingId") String billingId, AsyncCallback callback);
    
    /**
     * Looks up by storeId, like getCustomerProfileIdWithStoreId, but under the billingId path.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/products/billingId/getCustId?token={token}&storeId={storeId}")
    AsyncOperation getCustId(@PathVariable("storeId") String storeId, AsyncCallback callback);
    
    /**
     * Uses the same endpoint and template as StoreLocatorService.getStoreDetail, so a change to
     * that server path affects both.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/stores/v2/detail?token={token}&storeId={storeId}")
    AsyncOperation getStoreDetail(@PathVariable("storeId") String storeId, AsyncCallback callback);
    
}
