/*
 * Wraps the "remark" shared preferences file with typed get and put calls for long and boolean
 * values. One instance is kept, but the editor and preferences sit in static fields, so any
 * construction, including one through the public constructor, replaces what every instance reads
 * and writes.
 */
package com.ralnevia.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class RemarkPreferences {

	private static RemarkPreferences instance;
	
	private static SharedPreferences.Editor editor;
	private static SharedPreferences preferences;

	public static RemarkPreferences getInstance(Context context) {
		// The first context passed is the one used; later contexts are ignored.
		if (instance == null) instance = new RemarkPreferences(context);
		return instance;
	}

	private static SharedPreferences.Editor getEditor() {
		return editor;
	}

	private static void setEditor(SharedPreferences.Editor editor) {
		RemarkPreferences.editor = editor;
	}

	private static void setPreferences(SharedPreferences preferences) {
		RemarkPreferences.preferences = preferences;
	}

	public RemarkPreferences(Context context) {
		setEditor(context.getSharedPreferences("remark", Context.MODE_PRIVATE).edit());
		setPreferences(context.getSharedPreferences("remark", Context.MODE_PRIVATE));
	}

	public void putLong(String key, long value) {
		// The one editor is reused for every put; apply() updates memory at once and writes to
		// disk in the background, so a following getLong sees the value.
		getEditor().putLong(key, value).apply();
	}

	public void putBoolean(String key, boolean value) {
		getEditor().putBoolean(key, value).apply();
	}

	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}
}
