package com.taltador.android.utils;

public class Config {
	/** Can be used to turn off all logs */
	private static final int TALTADOR_LOG_LEVEL_NONE = 0;
	private static final int TALTADOR_LOG_LEVEL_ERROR = 1;
	private static final int TALTADOR_LOG_LEVEL_WARNING = 2;
	private static final int TALTADOR_LOG_LEVEL_INFO = 3;

	/** Can be set to any of the above values */
	private static final int TALTADOR_LOG_LEVEL = 0;

	/**
	 * Turning on/off logging messages for the entire app
	 */
	public static final boolean TALTADOR_INFO_LOGS_ENABLED = TALTADOR_LOG_LEVEL >= TALTADOR_LOG_LEVEL_INFO;
	public static final boolean TALTADOR_WARNING_LOGS_ENABLED = TALTADOR_LOG_LEVEL >= TALTADOR_LOG_LEVEL_WARNING;
	public static final boolean TALTADOR_ERROR_LOGS_ENABLED = TALTADOR_LOG_LEVEL >= TALTADOR_LOG_LEVEL_ERROR;

	private Config() {
	}
}
