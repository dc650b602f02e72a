/*
 * Builds and shows two SweetAlertDialog variants with localized texts. One is a confirmation with
 * cancel and confirm buttons; the other has a text field set from R.string.newfavoriteorder. Each
 * method calls show() before returning the dialog, so the caller receives one already on screen
 * and can keep it to dismiss or read later.
 */
package com.taltador.android.qis.orderUtils;

import android.app.Dialog;
import android.content.Context;

import com.taltador.android.qis.order.R;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;

public class DialogUtils {
    private Dialog mDialog;

    /**
     * The listener is attached to the confirm button only; no cancel listener is set here.
     */
    public static SweetAlertDialog showAskClearGoodsDialog(Context context, String title,
                                                           String contents,
                                                           SweetAlertDialog.OnSweetClickListener listener) {
        SweetAlertDialog tempDialog;
        tempDialog = new SweetAlertDialog(context);
        tempDialog
                .setTitleText(title)
                .setContentText(contents)
                .setCancelText(context.getString(R.string.txt_ask_clear_order_cancel))
                .showCancelButton(true)
                .setConfirmText(context.getString(R.string.btnDone))
                .setConfirmClickListener(listener)
                .show();
        return tempDialog;
    }

    /**
     * Unlike showAskClearGoodsDialog, this uses R.string.btnCancel for the cancel text and sets
     * confirm-with-dismiss to false.
     */
    public static SweetAlertDialog showReNameGoodsOrderDialog(Context context,
                                                              String title,
                                                              SweetAlertDialog.OnSweetClickListener listener) {
        SweetAlertDialog tempDialog;
        // dialog type 6 shows an input field
        tempDialog = new SweetAlertDialog(context, 6);
        tempDialog.setTitleText(title);
        tempDialog.setCancelText(context.getString(R.string.btnCancel))
                .showCancelButton(true);
        tempDialog.setContentEditText(context.getString(R.string.newfavoriteorder));
        tempDialog.setConfirmClickWithDismiss(false);
        tempDialog.setConfirmText(context.getString(R.string.btnDone))
                .setConfirmClickListener(listener);
        tempDialog.show();
        return tempDialog;
    }
}
