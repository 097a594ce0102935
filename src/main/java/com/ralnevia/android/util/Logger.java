/*
 * Filters log calls by a process-wide level, then sends them to android.util.Log at the matching
 * priority. A message passes when its level's ordinal is at least the current one, so enum order
 * is severity order.
 */
package com.ralnevia.android.util;

import android.util.Log;

public class Logger {

	/**
	 * VERBOSE lets every message through; NONE, being last, blocks all messages from the public
	 * methods, as none of them logs at that level.
	 */
	private static LogLevel currentLevel = LogLevel.LOG_LEVEL_VERBOSE;

	public static void setLogLevel(LogLevel level) {
		currentLevel = level;
	}

	public static void verbose(String TAG, String text) {
		log(TAG, text, LogLevel.LOG_LEVEL_VERBOSE);
	}

	public static void debug(String TAG, String text) {
		log(TAG, text, LogLevel.LOG_LEVEL_DEBUG);
	}

	public static void warn(String TAG, String text) {
		log(TAG, text, LogLevel.LOG_LEVEL_WARN);
	}

	public static void error(String TAG, String text) {
		log(TAG, text, LogLevel.LOG_LEVEL_ERROR);
	}

	/** The short names some callers use: both log at debug level. */
	public static void log(String TAG, String text) {
		debug(TAG, text);
	}

	public static void d(String TAG, String text) {
		debug(TAG, text);
	}

	private static void log(String TAG, String text, LogLevel logLevel) {
		// With the level set to WARN (ordinal 3), debug (ordinal 1) is dropped and error (ordinal
		// 4) is printed.
		if (logLevel.ordinal() >= currentLevel.ordinal()) {
			printLog(TAG, text, logLevel);
		}
	}


	private static void printLog(String TAG, String text, LogLevel logLevel) {
		switch (logLevel) {
			case LOG_LEVEL_NONE:
			case LOG_LEVEL_VERBOSE:
				Log.v(TAG, text);
				break;
			case LOG_LEVEL_DEBUG:
				Log.d(TAG,text);
				break;
			case LOG_LEVEL_INFO:
				Log.i(TAG,text);
				break;
			case LOG_LEVEL_WARN:
				Log.w(TAG, text);
				break;
			case LOG_LEVEL_ERROR:
				Log.e(TAG, text);
				break;
			case LOG_LEVEL_ASSERT:
				Log.wtf(TAG, text);
				break;
		}
	}

	public enum LogLevel {
		LOG_LEVEL_VERBOSE,
		LOG_LEVEL_DEBUG,
		LOG_LEVEL_INFO,
		LOG_LEVEL_WARN,
		LOG_LEVEL_ERROR,
		LOG_LEVEL_ASSERT,
		LOG_LEVEL_NONE
	}

}
