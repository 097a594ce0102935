/*
 * Shows feedback to the user: a table turns server response codes into string resources that feed
 * snackbars and alert dialogs, and one static field holds the loading dialog between show and
 * hide. Other helpers set a toolbar layout field by reflection and pick the background setter by
 * API level.
 */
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

import com.ralnevia.android.R;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.widget.LoadingDialog;

import retrofit.client.Response;

public class UiUtils {
	private static final String TAG = UiUtils.class.getSimpleName();

	private static LoadingDialog loadingDialog;

	// response code -> error message string resource
	static SparseIntArray errorMessages = new SparseIntArray();
	static {
		// Codes not put here read back as 0 from SparseIntArray.get.
		errorMessages.put(RemarkProtos.ALREADY_ACTIVED, R.string.code_already_actived);
		errorMessages.put(RemarkProtos.FAILED, R.string.code_failed);
		errorMessages.put(RemarkProtos.FRIENDS_ALREADY, R.string.code_friends_already);
		errorMessages.put(RemarkProtos.FRIENDSHIP_REQUEST_ALREADY_EXISTS, R.string.code_friendship_request_already_exists);
		errorMessages.put(RemarkProtos.FRIENDSHIP_REQUEST_NOT_EXISTS, R.string.code_friendship_request_not_exists);
		errorMessages.put(RemarkProtos.INVALID_PARAMS, R.string.code_invalid_params);
		errorMessages.put(RemarkProtos.IS_THIS_PHONE_NUMBER_YOURS, R.string.code_is_this_phone_number_yours);
		errorMessages.put(RemarkProtos.LOGIN_FAILED, R.string.code_login_failed);
		errorMessages.put(RemarkProtos.LOGIN_REQUIRED, R.string.code_login_required);
		errorMessages.put(RemarkProtos.MESSAGE_SEND_FAILED, R.string.code_message_send_failed);
		errorMessages.put(RemarkProtos.NO_PROFILE_PICTURE, R.string.code_no_profile_picture);
		errorMessages.put(RemarkProtos.PASSWORD_NOT_MATCH, R.string.code_password_not_match);
		errorMessages.put(RemarkProtos.PERMISSION_DENIED, R.string.code_permission_denied);
		errorMessages.put(RemarkProtos.PHONE_NUMBER_ALREADY_EXISTS, R.string.code_phone_number_already_exists);
		errorMessages.put(RemarkProtos.PLEASE_WAIT_A_MINUTE, R.string.code_please_wait_a_minute);
		errorMessages.put(RemarkProtos.SUCCESS, R.string.code_success);
		errorMessages.put(RemarkProtos.USER_ALREADY_EXISTS, R.string.code_user_already_exists);
		errorMessages.put(RemarkProtos.USER_NOT_EXISTS, R.string.code_user_not_exists);
		errorMessages.put(RemarkProtos.VCODE_EXPIRED, R.string.code_vcode_expired);
		errorMessages.put(RemarkProtos.WRONG_VCODE, R.string.code_wrong_vcode);
		errorMessages.put(RemarkProtos.UNKNOWN, R.string.code_unknown);
	}

	public static int getErrorStringRes(Response response) {
		// Returns the mapped string resource, or 0 when the code is not in the table.
		int responseCode = RemarkUtils.getResponseCode(response);
		return errorMessages.get(responseCode);
	}

	public static void setToolbarRefreshEnabled(CollapsingToolbarLayout collapsingToolbarLayout, boolean refreshToolbarEnable) {
		Field field;
		try {
			// Looks up a boolean field by its declared name and sets it on the given layout; a
			// missing or inaccessible field is printed and leaves the layout unchanged.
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
			// A show while the dialog is visible does nothing, so a single hide dismisses however
			// many shows came before it.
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
		// Anchors on the content view found under view when there is one, else on view itself; the
		// message comes from the code table.
		showSnackbar(view.findViewById(android.R.id.content) != null ? view.findViewById(android.R.id.content) : view, errorMessages.get(code), R.string.action_ok);
	}

	public static void showErrorDialog(Context context, Response response) {
		if (context == null) return;
		// The code must be in the table, as its mapped resource goes straight to getString.
		int code = RemarkUtils.getResponseCode(response);
		String errorMessage = context.getString(errorMessages.get(code));
		showAlertDialog(context, errorMessage);
	}

	private static void showAlertDialog(Context context, String errorMessage) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_notice_title)
				.setMessage(errorMessage)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setCancelable(true)
				.create();
		dialog.show();
		// The button is recolored after show, because AlertDialog creates its buttons only when
		// shown; before that getButton returns null.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.primary));
	}

	public static String getErrorMessage(Context context, int code) {
		// A null context gives null; otherwise the code must be in the table.
		return context != null ? context.getResources().getString(errorMessages.get(code)) : null;
	}

	public static void showSnackbar(View anchor, int hintResId, int actionResId) {
		if (anchor != null) {
			Snackbar snackbar = Snackbar.make(anchor, hintResId, Snackbar.LENGTH_SHORT).setActionTextColor(anchor.getContext().getResources().getColor(R.color.text_accent));
			// -1 means no action; with the empty listener, tapping the action only dismisses the
			// snackbar.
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
			// Only 400 to 415 and 500 to 505 get a snackbar: 404 shows the request error, 503 the
			// server error, and 302 or 429 show nothing.
			if (400 <= code && code <= 415) {
				UiUtils.showSnackbar(anchor, R.string.alert_request_error, R.string.action_ok);
			} else if (500 <= code && code <= 505) {
				UiUtils.showSnackbar(anchor, R.string.alert_server_error, R.string.action_ok);
			}
		}
	}

	public static void setBackgroundCompat(View view, Drawable d) {
		// View.setBackground exists from API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(d);
		} else {
			view.setBackgroundDrawable(d);
		}
	}
}
