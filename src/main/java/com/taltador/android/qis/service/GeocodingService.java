/*
 * Declares one geocoding request made by coordinates, with no other lookups.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Outside;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * This service takes its base URL from GeocodingOutsideProxy (GEOCODING_URL), not the app's own server.
 */
@Outside(autoProxy = true, outsideProxy = GeocodingOutsideProxy.class)
public interface GeocodingService extends RESTfulClientProxy {

    /**
     * Both doubles fill a single latlng value separated by a comma, and sensor=false is fixed.
     * Unlike the app's own services, this template has no {token} placeholder.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/maps/api/geocode/json?latlng={latitude},{longitude}&sensor=false")
    AsyncOperation getFromLocation(@PathVariable("latitude") double latitude, @PathVariable("longitude") double longitude, AsyncCallback callback);

}
