/*
 * Base fragment that registers a local-broadcast receiver from attach to detach. Subclasses add
 * actions to the filter in configureFilter and handle matching intents in onBroadcastReceived.
 * Once the host activity is created, it reports the subclass's screen name to Analytics. It also
 * offers a snackbar helper tied to the fragment's own view.
 */
package com.ralnevia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevia.android.message.MessageCallback;

public abstract class BaseBroadcastFragment extends Fragment {
	private static final String logTag = BaseBroadcastFragment.class.getSimpleName();
	protected BroadcastReceiver receiver;
	protected IntentFilter filter;

	protected MessageCallback.Listener messageListener;

	public interface OnInteractionListener {
		void onInteraction(Uri uri, Bundle bundle, String data);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// configureFilter runs before registration, so a subclass must add all its actions inside
		// that call.
		filter = new IntentFilter();
		configureFilter(filter);

		// A new receiver replaces the field on each attach; the unregister call in onDetach() uses
		// whichever receiver is current.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onBroadcastReceived(context, intent);
			}
		};

		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Unregisters the receiver that the latest onAttach created.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sent after super, each time the activity-created callback runs, using the name the
		// subclass returns.
		Analytics.sendScreen(getScreenName());
	}

	public abstract String getScreenName();

	/**
	 * Called for every broadcast that matches the filter while the fragment is attached. The
	 * default does nothing.
	 */
	protected void onBroadcastReceived(Context context, Intent intent) {
		//override this
	}

	protected void configureFilter(IntentFilter intentFilter) {
		//override this
	}

	/**
	 * Returned as stored; nothing in this class assigns it.
	 */
	public MessageCallback.Listener getMessageListener(){
		return messageListener;
	}

	/**
	 * Empty hook, which subclasses may override.
	 */
	public void onPageSelected(int position) {

	}

	/**
	 * An actionRes of -1 shows a message-only snackbar. A null callback is swapped for a no-op
	 * listener, so the action button still shows and closes the snackbar when tapped.
	 */
	public void showSnackbar(int messageRes, int actionRes, final View.OnClickListener callback) {
		// The snackbar is skipped when getView() is null, so calls made before or after the fragment has
		// a view do nothing.
		if(getView() != null) {
			if(actionRes != -1) {
				Snackbar.make(getView(), messageRes, Snackbar.LENGTH_SHORT)
						.setActionTextColor(getResources().getColor(R.color.text_accent))
						.setAction(actionRes, callback == null ? new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						} : callback).show();
			} else {
				Snackbar.make(getView(), messageRes, Snackbar.LENGTH_SHORT).show();
			}

		}
	}
}
