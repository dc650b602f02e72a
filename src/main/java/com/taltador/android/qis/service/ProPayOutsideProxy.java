/*
 * Supplies CheckOutActivity.PROPAY_URI as the base URI for the interface whose @Outside annotation
 * names this class.
 */
package com.taltador.android.qis.service;

import com.taltador.android.qis.CheckOutActivity;
import com.taltador.android.utils.restful.OutsideProxy;

public class ProPayOutsideProxy implements OutsideProxy {

    @Override
    public String uri() {
        return CheckOutActivity.PROPAY_URI;
    }

}
