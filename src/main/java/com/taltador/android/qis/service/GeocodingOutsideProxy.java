/*
 * Gives the geocoding service address from ServerConfig as the URI that OutsideProxy callers
 * request.
 */
package com.taltador.android.qis.service;

import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.utils.restful.OutsideProxy;

public class GeocodingOutsideProxy implements OutsideProxy {

    @Override
    public String uri() {
        return ServerConfig.GEOCODING_URL;
    }
}
