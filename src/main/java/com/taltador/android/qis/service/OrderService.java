/*
 * Uploads stored orders to the server. postData reads a batch from the database through OrderEntry
 * and sends each order of type 1 through the shared ShoppingService proxy's paidOrderCIM. The
 * asynchronous callback deletes that order's row once the server reports success, or resends the
 * order on a non-success response.
 */
package com.taltador.android.qis.service;

import com.taltador.android.qis.orderUtils.DatabaseHelper;
import com.taltador.android.qis.orderUtils.OrderEntry;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class OrderService {
    public static final String TAG = OrderService.class.getName();
    /**
     * Batch size handed to OrderEntry.getOrders together with maxId.
     */
    private static int limit = 500;
    /**
     * Created once when the class loads, and shared by every upload and every retry.
     */
    private static ShoppingService serviceService = RESTfulClient
            .getInstance().getClientProxy(ShoppingService.class);

    public static void postData(final DatabaseHelper dbHelper, String maxId) {
        List<OrderEntry> list = OrderEntry.getOrders(dbHelper, maxId, limit);
        if (list == null || list.isEmpty())
            return;
        // An exception thrown while starting a send leaves the loop, so the remaining orders of
        // the batch are not sent in this call; the exception is logged, not rethrown.
        try {
            for (OrderEntry o : list) {
                // Orders of any other type are neither sent nor deleted here.
                if (1 == o.getOrderType()) {
                    postData(dbHelper, o);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Http post", e);
        }
    }

    private static void postData(final DatabaseHelper dbHelper,
            final OrderEntry order) {
        postData(dbHelper, order, 0);
    }

    /**
     * retries counts earlier sends of this order, so with the check below an order is sent at most
     * 6 times: a failure at 0 resends with 1, and so on up to 5, after which a failure stops.
     */
    private static void postData(final DatabaseHelper dbHelper,
            final OrderEntry order, final int retries) {

        AsyncCallback callback = new AsyncCallback() {
            @Override
            public void success(Object data, Object pasrameter) {
                Response response = Response.parse(data);
                if (response.isSuccess()) {
                    int del = OrderEntry.delete(dbHelper, order.getId());
                    Logger.d(TAG, "Del=" + del);
                } else {
                    // A non-success response resends the same order, while it has been resent fewer than 5 times.
                    if (retries < 5) {
                        postData(dbHelper, order, retries + 1);
                    }
                }
            }

            @Override
            public void error(Exception cause, Object param) {

            }
        };

        serviceService.paidOrderCIM(order.getOrderId(), order.getCardNum(),
                order.getTransactionId(), order.getCustomerProfileId(),
                order.getCustomerPaymentProfileId(), order.getFirstName(),
                order.getLastName(), order.getPhone(), order.getAddress(),
                order.getZipCode(), order.getCity(), order.getState(),
                order.getBillingId(), callback);
    }
}
