package com.taltador.android.qisstartup;

import android.app.Application;
import android.content.Intent;

import com.taltador.android.db.DBAsyncQueryHandler;
import com.taltador.android.image.ImageCache;
import com.taltador.utils.Pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base Application: holds the shared image cache, a background executor and a pool of
 * DBAsyncQueryHandlers.
 */
public abstract class TaltadorApplication extends Application {

	private static final int EXECUTOR_THREADS = 3;

	private ExecutorService executor;

	private final Pool<DBAsyncQueryHandler> queryHandlerPool = new Pool<DBAsyncQueryHandler>() {
		@Override
		protected DBAsyncQueryHandler newObject() {
			return new DBAsyncQueryHandler(getContentResolver());
		}
	};

	/**
	 * The intent that opens the app's main screen.
	 */
	public abstract Intent getMainApplicationIntent();

	public ImageCache getImageCache() {
		return ImageCache.from(this);
	}

	/**
	 * A fixed pool of background threads, created on first use.
	 */
	public synchronized ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(EXECUTOR_THREADS, new ThreadFactory() {
				private final AtomicInteger count = new AtomicInteger(1);

				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "TaltadorApplication #" + count.getAndIncrement());
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		return executor;
	}

	/**
	 * Lends a handler; a new one is built on the calling thread, which needs a Looper. Give it back
	 * with freeAsyncQueryHandler.
	 */
	public DBAsyncQueryHandler getAsyncQueryHandler() {
		return queryHandlerPool.obtain();
	}

	public void freeAsyncQueryHandler(DBAsyncQueryHandler asyncQueryHandler) {
		queryHandlerPool.free(asyncQueryHandler);
	}
}
