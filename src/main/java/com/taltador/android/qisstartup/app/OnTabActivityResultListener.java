/*
 * Receives a tab's activity result as request code, result code and data intent.
 */
package com.taltador.android.qisstartup.app;

import android.content.Intent;

public interface OnTabActivityResultListener {
	public void onTabActivityResult(int requestCode, int resultCode,
			Intent data);
}
