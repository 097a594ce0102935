/*
 * Lists the device's phone contacts and marks which ones are app users and which are friends.
 * onCreate works out the SIM's calling code and the run mode, and onCreateView then either asks
 * for the contacts permission at once or shows the permission view with its allow button. Once
 * access is granted, loader 8 queries phone rows sorted by name and hands the cursor to
 * ContactQueryTask. On a worker thread, buildContactList removes duplicate contacts, uploads them
 * as JSON, merges the returned users and sorts by status. onPostExecute fills the list and
 * notifies the host activity. The showProgress and syncPending flags, set in onCreateView, decide
 * whether a loading dialog shows and whether contacts are saved.
 */
package com.ralnevia.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralnevia.android.adapter.ContactsAdapter;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.meta.APIContact;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.util.UiUtils;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContactListFragment extends BaseBroadcastFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	private static final String logTag = ContactListFragment.class.getSimpleName();

	private ContactsAdapter adapter;
	private ListView listView;
	private View permissionView;
	private View noContactsView;
	private Button inviteButton;
	private Button allowButton;
	private LinearLayout progressLayout;
	private String callingCode;

	/**
	 * The host activity, which onAttach requires to implement OnInteractionListener.
	 */
	private OnInteractionListener listener;
	/**
	 * 1 is the default mode. In mode 0, contacts with no matching app user are dropped, and the
	 * host is told to continue as soon as the view is built.
	 */
	private int runMode = 1;
	private boolean showProgress = false;

	/**
	 * True only on the paths that show the permission view; it makes onPostExecute save the
	 * contacts to the database.
	 */
	private boolean syncPending = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_contact_list, container, false);
		listView = (ListView) root.findViewById(R.id.list_view);
		permissionView = root.findViewById(R.id.layout_permission);
		noContactsView = root.findViewById(R.id.layout_no_contacts);
		allowButton = (Button) permissionView.findViewById(R.id.button_allow);
		progressLayout = (LinearLayout) permissionView.findViewById(R.id.layout_progress);
		inviteButton = (Button) noContactsView.findViewById(R.id.button_invite);

		// runMode was read from the arguments in onCreate, which runs before this.
		if (runMode == 1) {
			// A linked phone skips the allow button and shows a loading dialog while contacts
			// load.
			if (RemarkDbHelper.isPhoneLinked(getActivity())) {
				showProgress = true;
				requestContactsPermission();
			} else {
				allowButton.setText(R.string.contacts_allow_link_phone);
				syncPending = true;
				listView.setEmptyView(permissionView);
				listView.setAdapter(new ContactsAdapter(ContactsAdapter.Contact.emptyList(), getActivity()));
			}

		} else if (runMode == 0) {
			allowButton.setText(R.string.contacts_allow_signup);
			syncPending = true;
			listView.setEmptyView(permissionView);
			listView.setAdapter(new ContactsAdapter(ContactsAdapter.Contact.emptyList(), getActivity()));
			if (listener != null) {
				listener.onInteraction(null, null, "fragment_interaction_continue");
			}
		}

		allowButton.setOnClickListener(ContactListFragment.this);
		inviteButton.setOnClickListener(ContactListFragment.this);
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// Builds the calling code from the SIM country. For example, an ISO of "us" becomes "US",
		// then 1, then "+1". This prefix is attached to every contact.
		callingCode = "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(tm.getSimCountryIso().toUpperCase());
		// getArguments() must be non-null, so the fragment is expected to be built through
		// newInstance().
		runMode = getArguments().getInt("fragment_run_mode", 1);
	}

	@Override
	public String getScreenName() {
		return "ContactList";
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the host activity does not implement
		// OnInteractionListener.
		listener = (OnInteractionListener) getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * If access is already granted, the loader starts directly. Otherwise request code 0 is
	 * answered in onRequestPermissionsResult.
	 */
	private void requestContactsPermission() {
		if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {

			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.READ_CONTACTS)) {
				requestPermissions(
						new String[]{Manifest.permission.READ_CONTACTS},
						0);//callback at onRequestPermissionsResult()
			} else {
				requestPermissions(
						new String[]{Manifest.permission.READ_CONTACTS},
						0);
			}
		} else {
			getLoaderManager().initLoader(8, null, this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
		case 0: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Starts the same loader as the already-granted path and records the phone as
				// linked. A denied request leaves the screen unchanged.
				getLoaderManager().initLoader(8, null, this);
				RemarkDbHelper.setPhoneLinked(getActivity(), true);
			}
			return;
		}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// showProgress is only true on the linked-phone path. The dialog is closed in
		// onPostExecute or in the upload error handler.
		if (showProgress) {
			UiUtils.toggleLoadingDialog(getActivity(), true);
		}
		return new CursorLoader(getActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone._ID,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER
				},
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " asc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		new ContactQueryTask().execute(data);
	}

	/**
	 * Returns null for a null cursor. Otherwise it returns a deduplicated, status-sorted list, and
	 * it blocks on a network upload, so it must run off the main thread.
	 */
	private List<ContactsAdapter.Contact> buildContactList(Cursor data) {
		List<ContactsAdapter.Contact> contacts = null;
		if (data == null) {
			return contacts;
		}

		contacts = new ArrayList<ContactsAdapter.Contact>();
		List<APIContact> apiContacts = new ArrayList<APIContact>();

		if (data.moveToFirst()) {
			do {
				ContactsAdapter.Contact contact = new ContactsAdapter.Contact();
				contact.state = ContactsAdapter.ContactStatus.NOT_SIGN_UP;
				contact.displayName = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				// Spaces and hyphens are stripped, so "555 123-4567" becomes "5551234567". The
				// server's numbers are matched against this exact form.
				contact.phoneNumber = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[\\s-]", "");
				contact.createdTime = System.currentTimeMillis();
				contact.checked = true;
				contact.phonePrefix = callingCode;
				contact.contactId = data.getLong(data.getColumnIndexOrThrow(BaseColumns._ID));

				// Duplicates are judged by ContactsAdapter.Contact.equals. Entries are added to
				// the upload list in step with the contact list, so both hold the same people.
				if (!contacts.contains(contact)) {
					contacts.add(contact);
					apiContacts.add(new APIContact(contact.phoneNumber, contact.displayName));
				}
			} while (data.moveToNext());
		}

		String apiContactString = new Gson().toJson(apiContacts);
		Response response = null;

		try {
			response = ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token)).getApi().uploadContacts(apiContactString);
		} catch (final RetrofitError e) {
			e.printStackTrace();
			// This runs on the task's worker thread, so the dialog and the snackbar are handled on
			// the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (showProgress) {
						UiUtils.toggleLoadingDialog(getActivity(), false);
					}

					if (e.getResponse() != null) {
						UiUtils.showHttpErrorSnackbar(getView(), e.getResponse().getStatus());
					}
				}
			});
		}

		// If the upload failed, response stays null. Every contact then keeps NOT_SIGN_UP, and
		// even in mode 0 none are removed.
		if (response != null) {
			ProtoResponse<RemarkProtos.UserList> protoResponse = new ProtoResponse<>(response);
			RemarkProtos.UserList userList = protoResponse.parseBody(RemarkProtos.UserList.class);

			HashMap<String, RemarkProtos.Person> phoneNumberAppUserMap = new HashMap<>();

			if (userList != null && userList.persons != null) {
				for (RemarkProtos.Person user : userList.persons) {
					// Keyed by phone number, so a later person with the same number replaces an
					// earlier one.
					phoneNumberAppUserMap.put(user.phoneNumber, user);
				}
			}

			List<ContactsAdapter.Contact> removeList = new ArrayList<>();

			for (ContactsAdapter.Contact contact : contacts) {
				//if it has a registered user and phone numbers match
				if (phoneNumberAppUserMap.get(contact.phoneNumber) != null) {
					RemarkProtos.Person user = phoneNumberAppUserMap.get(contact.phoneNumber);
					if (contact.phoneNumber.equals(user.phoneNumber)) {
						if (user.isFriend) {
							contact.state = ContactsAdapter.ContactStatus.SIGN_UP_FRIEND;
						} else {
							contact.state = ContactsAdapter.ContactStatus.SIGN_UP_NOT_FRIEND;
						}
						contact.person = user;
					}
				} else {
					// Only mode 0 drops contacts that have no matching app user.
					if (runMode == 0) {
						removeList.add(contact);
					}
				}
			}

			if (runMode == 0) {
				contacts.removeAll(removeList);
			}
		}

		// Ascending order of ContactStatus declaration. Collections.sort is stable, so contacts
		// with the same status keep the cursor's name order.
		Collections.sort(contacts, new Comparator<ContactsAdapter.Contact>() {
			@Override
			public int compare(ContactsAdapter.Contact lhs, ContactsAdapter.Contact rhs) {
				return lhs.state.ordinal() - rhs.state.ordinal();
			}
		});
		return contacts;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter so the list holds no stale rows once the loader's cursor is released.
		listView.setAdapter(null);
	}

	/**
	 * Reads the cursor and does the upload on a worker thread, then updates the views on the main
	 * thread.
	 */
	protected class ContactQueryTask extends AsyncTask<Cursor, Void, List<ContactsAdapter.Contact>> {

		@Override
		protected List<ContactsAdapter.Contact> doInBackground(Cursor... params) {
			return buildContactList(params[0]);
		}

		@Override
		protected void onPostExecute(final List<ContactsAdapter.Contact> contacts) {
			super.onPostExecute(contacts);

			if (listener != null) {
				// Sent on every completion, whether or not any contacts were found.
				listener.onInteraction(null, null, "fragment_interaction_contacts");
			}

			// A null getActivity() means the fragment has been detached, so the list UI is skipped.
			// The background save below still runs.
			if (getActivity() != null) {
				if (contacts != null && contacts.size() > 0) {
					adapter = new ContactsAdapter(contacts, getActivity());
					listView.setAdapter(adapter);
				} else {
					Logger.debug(logTag, "empty list");
					// In mode 0 with no contacts, the no-contacts view with its invite button is
					// shown only if the package named by R.string.wechat_main_page is installed.
					// Otherwise the host gets "fragment_interaction_not_found".
					if (runMode == 0) {
						if (RemarkUtils.isPackageInstalled(getActivity(), getString(R.string.wechat_main_page))) {
							permissionView.setVisibility(View.GONE);
							listView.setEmptyView(noContactsView);
						} else {
							if (listener != null) {
								listener.onInteraction(null, null, "fragment_interaction_not_found");
							}
						}
					} else {
						listView.setEmptyView(null);
					}
					listView.setAdapter(new ContactsAdapter(ContactsAdapter.Contact.emptyList(), getActivity()));
				}
				if (showProgress) {
					UiUtils.toggleLoadingDialog(getActivity(), false);
				}
			}

			// syncPending is set only when the permission view was shown. The save runs on its own
			// thread and uses whatever getContext() returns at that moment.
			if (syncPending) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						RemarkDbHelper.saveContacts(getContext(), contacts);
					}
				}.start();
			}
		}
	}

	/**
	 * Stores the run mode under the key that onCreate reads, with a default of 1.
	 */
	public static Fragment newInstance(int fragmentRunMode) {
		Bundle args = new Bundle();
		args.putInt("fragment_run_mode", fragmentRunMode);
		Fragment fragment = new ContactListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_allow:
			// Swaps the button for the progress indicator and marks the phone as linked before
			// permission is requested. A later grant leads to the same loader path.
			progressLayout.setVisibility(View.VISIBLE);
			allowButton.setVisibility(View.INVISIBLE);
			RemarkDbHelper.setPhoneLinked(getActivity(), true);
			requestContactsPermission();
			break;
		case R.id.button_invite:
			InviteHelper.create(getActivity()).inviteViaWeChat();
			break;
		default:
			break;
		}
	}
}
