package com.taltador.android.utils.restful;

/**
 * If need intercept request to the url, please implement this interface
 */
public interface OutsideProxy {

	public String uri();
}
