/*
 * Combines work and outcome callbacks in one type, adding no members.
 */
package com.taltador.android.utils.thread;

public interface SimpleAsyncAction extends AsyncAction, AsyncCallback {

}
