/*
 * A Handler subclass with no members, behaving exactly as Handler.
 */
package com.ralnevia.android;

import android.os.Handler;

public class UiHandler extends Handler {
}
