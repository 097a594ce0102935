package com.ralnevia.android.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.SparseIntArray;
import android.view.View;

import java.lang.reflect.Field;

import com.ralnevia.android.widget.LoadingDialog;

import retrofit.client.Response;

public class UiUtils {
	private static final String TAG = UiUtils.class.getSimpleName();

	private static LoadingDialog loadingDialog;

	// response code -> error message string resource
	static SparseIntArray errorMessages = new SparseIntArray();
	static {
		errorMessages.put(12, 2131230834);
		errorMessages.put(254, 2131230835);
		errorMessages.put(18, 2131230836);
		errorMessages.put(14, 2131230837);
		errorMessages.put(15, 2131230838);
		errorMessages.put(17, 2131230839);
		errorMessages.put(4, 2131230840);
		errorMessages.put(10, 2131230841);
		errorMessages.put(11, 2131230842);
		errorMessages.put(2, 2131230843);
		errorMessages.put(8, 2131230844);
		errorMessages.put(7, 2131230845);
		errorMessages.put(16, 2131230846);
		errorMessages.put(1, 2131230847);
		errorMessages.put(9, 2131230848);
		errorMessages.put(0, 2131230849);
		errorMessages.put(6, 2131230851);
		errorMessages.put(5, 2131230852);
		errorMessages.put(13, 2131230853);
		errorMessages.put(3, 2131230854);
		errorMessages.put(255, 2131230850);
	}

	public static int getErrorStringRes(Response response) {
		int responseCode = RemarkUtils.getResponseCode(response);
		return errorMessages.get(responseCode);
	}

	public static void setToolbarRefreshEnabled(CollapsingToolbarLayout collapsingToolbarLayout, boolean refreshToolbarEnable) {
		Field field;
		try {
			// The private field is found by name; if absent the error is printed and the call does
			// nothing.
			field = CollapsingToolbarLayout.class.getDeclaredField("a");
			field.setAccessible(true);
			field.setBoolean(collapsingToolbarLayout, refreshToolbarEnable);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public static void toggleLoadingDialog(Context context, boolean toggle) {
		// One dialog is kept across calls and is bound to the context of the call that
		// shows it.
		if (toggle) {
			if (loadingDialog == null || !loadingDialog.isShowing()) {
				loadingDialog = new LoadingDialog(context);
				loadingDialog.show();
			}
		} else {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// The dialog is released on every hide, so a later show builds a new one
			// with a fresh context.
			loadingDialog = null;
		}
	}

	public static void showErrorSnackbar(View view, int code) {
		// Prefers the content view as anchor when the given view contains one.
		showSnackbar(view.findViewById(android.R.id.content) != null ? view.findViewById(android.R.id.content) : view, errorMessages.get(code), 2131230800);
	}

	public static void showErrorDialog(Context context, Response response) {
		if (context == null) return;
		int code = RemarkUtils.getResponseCode(response);
		String errorMessage = context.getString(errorMessages.get(code));
		showAlertDialog(context, errorMessage);
	}

	private static void showAlertDialog(Context context, String errorMessage) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(2131230872)
				.setMessage(errorMessage)
				.setPositiveButton(2131230874, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setCancelable(true)
				.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(2131623949));
	}

	public static String getErrorMessage(Context context, int code) {
		return context != null ? context.getResources().getString(errorMessages.get(code)) : null;
	}

	public static void showSnackbar(View anchor, int hintResId, int actionResId) {
		if (anchor != null) {
			// Duration -1 is the short length.
			Snackbar snackbar = Snackbar.make(anchor, hintResId, -1).setActionTextColor(anchor.getContext().getResources().getColor(2131624039));
			// An action id of -1 shows no action; other ids add an action whose click does nothing
			// beyond the default dismiss.
			if (actionResId != -1) {
				snackbar.setAction(actionResId, new View.OnClickListener() {
					@Override
					public void onClick(View view) {

					}
				});
			}
			snackbar.show();
		}
	}

	public static void showHttpErrorSnackbar(View anchor, int code) {
		if (anchor != null) {
			// Only 400–415 and 500–505 show a snackbar; other codes show nothing.
			if (400 <= code && code <= 415) {
				UiUtils.showSnackbar(anchor, 2131230963, 2131230800);
			} else if (500 <= code && code <= 505) {
				UiUtils.showSnackbar(anchor, 2131230805, 2131230800);
			}
		}
	}

	public static void setBackgroundCompat(View view, Drawable d) {
		// setBackground exists from Jelly Bean; older versions use the deprecated call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(d);
		} else {
			view.setBackgroundDrawable(d);
		}
	}
}
