/*
 * Gives product screens a server-side pre-check before adding to the cart. checkAddToCart calls
 * addToCartFirst with the product and store ids and, on a success response, runs the subclass's
 * doAfterChecked. A failure response does not block the add: it shows the server's message in a
 * dialog whose confirm button still runs doAfterChecked, while No adds nothing.
 */
package com.taltador.android.qis.me;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.service.MeService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

/**
 * Base activity that checks with the server before a product is added to the cart
 */
public abstract class CommonAddToCartActivity extends AppActivity{
    
    protected MeService meService = RESTfulClient.getInstance().getClientProxy(MeService.class);
    
    protected void checkAddToCart(String productId, String storeId){
        showWaitingProgress();
        
        addOperation(meService.addToCartFirst(productId, storeId, new AsyncCallback() {
            
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // A result flagged as a login from another phone stops here, with neither the
                // dialog nor doAfterChecked.
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {   
                    
                    Response rs = Response.parse(result);
                    
                    if (rs.isSuccess()) {
                        doAfterChecked();
                    } else {
                        new SweetAlertDialog(CommonAddToCartActivity.this).setContentText(rs.getRespDesc()).setCancelText("No")
                        .showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                doAfterChecked();
                            }
                        }).show();
                        
                    }    
                }
            }
            
            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                // A network error only toasts, so doAfterChecked does not run in this branch.
                App.toastNetworkError();
            }
        }));
    }

    /**
     * Subclasses put the actual add-to-cart step here. It runs either after a passing check or
     * after the user confirms the server's warning.
     */
    protected abstract void doAfterChecked();
}
