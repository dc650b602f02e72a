package com.taltador.android.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;

/**
 * An AsyncQueryHandler lent out by TaltadorApplication.getAsyncQueryHandler. It must be created
 * on a thread with a Looper, and its results arrive on that thread.
 */
public class DBAsyncQueryHandler extends AsyncQueryHandler {

	public DBAsyncQueryHandler(ContentResolver cr) {
		super(cr);
	}
}
