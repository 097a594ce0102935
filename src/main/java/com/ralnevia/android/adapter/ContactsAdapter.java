/*
 * Feeds a list view from a caller-supplied list of address book contacts; the adapter keeps that
 * list itself and changes entries in place. getView fills each row from the contact's
 * ContactStatus, which sets the action button's label, color and enabled state. Signed-up contacts
 * show the linked person's photo and name; other contacts show the raw name and number. Tapping a
 * row opens the linked person's profile. Tapping the button sends either an SMS invite or a friend
 * request, and a successful request moves that contact to SIGN_UP_NOT_FRIEND_BUT_SENT and redraws
 * the list.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnevia.android.InviteHelper;
import com.ralnevia.android.R;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.UserProfileActivity;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.signup.MatchFriendActivity;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists address book contacts, each with an action button depending on its state.
 */
public class ContactsAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = ContactsAdapter.class.getSimpleName();
    /**
     * The same list the caller passed in, not a copy, so inviteContact's state change is visible
     * to whoever owns it.
     */
    private List<Contact> contacts;
    /**
     * Used for resources, activity starts and invites, and to choose row text colors when it is a
     * MatchFriendActivity.
     */
    private Context hostContext;

    public ContactsAdapter(final List<Contact> contacts, final Context context) {
        this.contacts = contacts;
        this.hostContext = context;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable id, so the position serves as one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated and its holder built only when there is no recycled view; otherwise
        // the holder stored in the view's tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact, parent, false);
            ContactViewHolder holder = new ContactViewHolder();
            holder.actionButton = (Button) convertView.findViewById(R.id.button_contact_action);
            holder.actionContainer = convertView.findViewById(R.id.ll_contact_meta);
            holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.iv_contact_avatar);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_contact_name);
            holder.phoneText = (TextView) convertView.findViewById(R.id.tv_contact_phone);
            holder.phoneText.setVisibility(View.VISIBLE);

            // These colors are set only when the view is inflated, which is enough because the
            // context never changes for this adapter.
            if (hostContext instanceof MatchFriendActivity) {
                holder.nameText.setTextColor(hostContext.getResources().getColor(R.color.black));
                holder.phoneText.setTextColor(hostContext.getResources().getColor(R.color.medium_gray));
            }
            convertView.setTag(holder);
        }
        ContactViewHolder holder = (ContactViewHolder) convertView.getTag();
        // Label, color, tag and enabled state are reset on every bind, because a recycled row
        // still carries the previous contact's values.
        holder.actionButton.setText(contacts.get(position).state.getTextRes());
        holder.actionButton.setTextColor(hostContext.getResources().getColor(contacts.get(position).state.getTextColorRes()));
        // The button's tag carries the Contact, so the shared onClick can tell which row was
        // tapped.
        holder.actionButton.setTag(contacts.get(position));
        holder.actionButton.setOnClickListener(this);
        holder.actionButton.setEnabled(contacts.get(position).state.isEnabledByDefault());

        // The row's tag carries the linked person, which is null for contacts that are not signed
        // up; onClick checks for that before opening a profile.
        holder.actionContainer.setTag(contacts.get(position).person);
        holder.actionContainer.setOnClickListener(this);

        // All three signed-up states have a linked person. The phone line then shows the address
        // book name through the contact_phone_prefix format instead of a number.
        if (contacts.get(position).state == ContactStatus.SIGN_UP_FRIEND ||
                contacts.get(position).state == ContactStatus.SIGN_UP_NOT_FRIEND ||
                contacts.get(position).state == ContactStatus.SIGN_UP_NOT_FRIEND_BUT_SENT) {

            holder.avatarView.setImageURI(Uri.parse(contacts.get(position).person.profilePhoto));

            holder.nameText.setText(RemarkUtils.getDisplayName(contacts.get(position).person));
            holder.phoneText.setText(
                    String.format(hostContext.getString(R.string.contact_phone_prefix), contacts.get(position).displayName));
        } else {
            // The avatar is cleared explicitly so a recycled row does not keep the previous
            // contact's photo.
            holder.avatarView.setImageURI((Uri) null);
            holder.nameText.setText(contacts.get(position).displayName);
            holder.phoneText.setText(contacts.get(position).phoneNumber);
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The row area and the button share this one listener, so the view id decides which action
        // runs.
        switch (v.getId()) {
            case R.id.ll_contact_meta:
                RemarkProtos.Person person = (RemarkProtos.Person) v.getTag();
                if (person != null) {
                    UserProfileActivity.start(hostContext, person);
                }
                break;
            case R.id.button_contact_action:
                Contact contact = (Contact) v.getTag();
                handleContactAction(contact, v);
                break;
            default:
                break;
        }
    }

    private void handleContactAction(Contact contact, View view) {
        // Only the two states whose buttons start enabled do anything here. SIGN_UP_FRIEND and
        // SIGN_UP_NOT_FRIEND_BUT_SENT buttons are disabled by getView, so they fall to the default
        // branch.
        switch (contact.state) {
            case NOT_SIGN_UP:
                // The SMS goes to the country prefix joined directly to the local number.
                InviteHelper.create(hostContext).inviteBySms(contact.phonePrefix + contact.phoneNumber);
                break;
            case SIGN_UP_NOT_FRIEND:
                final RemarkProtos.Person person = contact.person;
                inviteContact(person, view);
                break;
            default:
                // do nothing
        }
    }

    private void inviteContact(final RemarkProtos.Person person, final View view) {
        // A new client carrying the current session token is built for each request, including
        // each retry.
        ApiClient remarkRestClient = ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token));
        // The request message is the message_content_add_friend string, formatted with the current
        // user's display name.
        remarkRestClient.getApi().sendFriendRequest(person.id,
                String.format(hostContext.getString(R.string.message_content_add_friend), RemarkUtils.getDisplayName(UserSession.person)),
                new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        // Only a non-null result counts as success; otherwise nothing is shown and
                        // the contact keeps its state.
                        if (result != null) {
                            // it means success
                            UiUtils.showSnackbar(view.getRootView().findViewById(android.R.id.content),
                                    R.string.contact_state_sent, Snackbar.LENGTH_SHORT);
                            // Only the first contact whose person has the same id is updated. The
                            // redraw then shows the waiting label with the button disabled, so the
                            // request cannot be sent twice from the list.
                            for (Contact contact : contacts) {
                                if (contact.person != null && contact.person.id == person.id) {
                                    contact.state =
                                            ContactStatus.SIGN_UP_NOT_FRIEND_BUT_SENT;
                                    notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The retry action calls inviteContact again with the same person and
                        // view, so a retry repeats the whole request and its snackbar feedback.
                        Snackbar.make(view.getRootView().findViewById(android.R.id.content), R.string.contact_state_send_failed, Snackbar.LENGTH_LONG)
                                .setAction(R.string.retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        inviteContact(person, view);
                                    }
                                }).show();
                    }
                });
    }

    /**
     * One address book entry. person is set only when the entry matches an app user, and state
     * drives both its row and its button action.
     */
    public static class Contact {
        public boolean checked;
        public long contactId;
        // phone number without country prefix
        public String phoneNumber;
        public long createdTime;
        public String displayName;
        // state of the contact that determine actions we could perform
        public ContactStatus state;
        public String phonePrefix;

        public RemarkProtos.Person person;

        public Contact(String displayName, String phoneNumber, long createdTime) {
            this.displayName = displayName;
            this.phoneNumber = phoneNumber;
            this.createdTime = createdTime;
        }

        public Contact() {

        }

        /**
         * Returns a new, empty, modifiable list on every call.
         */
        public static List<Contact> emptyList() {
            return new ArrayList<>(0);
        }

        @Override
        public boolean equals(Object o) {
            // Equality depends only on phoneNumber, so two entries with the same number but
            // different names are equal. The receiver's phoneNumber must be set, or this throws.
            return this.phoneNumber.equals(((Contact) o).phoneNumber);
        }
    }

    /**
     * Each state carries its button label, its color resource and whether the button starts
     * enabled. Only SIGN_UP_NOT_FRIEND and NOT_SIGN_UP are enabled, matching the two cases
     * handleContactAction acts on.
     */
    public enum ContactStatus {
        SIGN_UP_FRIEND(R.string.contact_action_chat, R.color.dark_gray, false),
        SIGN_UP_NOT_FRIEND(R.string.contact_action_add_friend, R.color.gray, true),
        NOT_SIGN_UP(R.string.contact_action_invite, R.color.light_gray, true),
        SIGN_UP_NOT_FRIEND_BUT_SENT(R.string.contact_action_waiting, R.color.dark_gray, false);

        private int textResId;
        private int textColorId;
        private boolean enableState;

        ContactStatus(int textRes, int textColor, boolean enableByDefault) {
            this.textResId = textRes;
            this.textColorId = textColor;
            this.enableState = enableByDefault;
        }

        public int getTextColorRes() {
            return textColorId;
        }

        public int getTextRes() {
            return textResId;
        }

        public boolean isEnabledByDefault() {
            return enableState;
        }
    }
}
