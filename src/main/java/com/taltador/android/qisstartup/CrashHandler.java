/*
 * Installed through getInstance().init, it replaces the process-wide default handler and keeps the
 * one it replaced. On a crash it builds the report text in memory, writes it to a timestamped file
 * and then calls the kept handler. A failure while saving is caught, so the kept handler still
 * runs.
 */
package com.taltador.android.qisstartup;

import android.content.Context;
import android.os.Build;

import com.taltador.android.utils.Logger;
import com.taltador.android.utils.SystemUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Uncaught-exception handler: writes a crash report (time, app version, device, stack trace) to
 * files/REPORT_PARAM/crash-<time>.log in the app's private storage, then hands the exception to
 * the previous handler, which ends the process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = CrashHandler.class.getSimpleName();

	/**
	 * Name of the report folder.
	 */
	public static String REPORT_PARAM = "error_log";

	private static CrashHandler instance;

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	private CrashHandler() {
	}

	public void init(Context context) {
		// The application context is kept rather than the caller's, so a passed activity is not
		// held by this handler.
		this.context = context.getApplicationContext();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init does not install it again, which would make it its own previous handler
		// and have it call itself.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			saveReport(thread, ex);
		} catch (Throwable t) {
			Logger.e(TAG, "Saving the crash report failed", t);
		}
		// Without a previous handler, nothing else is called after the report.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveReport(Thread thread, Throwable ex) throws Exception {
		Date now = new Date();
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		out.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(now));
		out.println("version=" + SystemUtils.getAppVersionName(context));
		out.println("device=" + Build.MANUFACTURER + " " + Build.MODEL + ", Android "
				+ Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
		out.println("thread=" + thread.getName());
		// The stack trace goes into the same in-memory text, after the header lines.
		ex.printStackTrace(out);
		out.flush();

		File dir = new File(context.getFilesDir(), REPORT_PARAM);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new Exception("Cannot create " + dir);
		}
		// Millisecond file names keep two crashes in the same second from overwriting each other.
		String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".log";
		FileWriter writer = new FileWriter(new File(dir, name));
		try {
			writer.write(text.toString());
		} finally {
			writer.close();
		}
		// Logged only when Logger.DEBUG_ENABLED is set; the file is written either way.
		Logger.e(TAG, "Uncaught exception, report saved as " + name, ex);
	}
}
