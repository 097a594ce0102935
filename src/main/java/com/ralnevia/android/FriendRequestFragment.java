/*
 * Shows one person's avatar and name with an add button. newInstance stores either a Person or a
 * username as arguments. onCreateView binds the Person right away, or, given only a username,
 * searches the API and binds the first result whose username matches ignoring case. onClick hands
 * the bound person to RemarkIntentService. The person field is the state these steps share: bind
 * sets it, and onClick does nothing while it is null.
 */
package com.ralnevia.android;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The profile of someone who is not a friend: their avatar and name, and a button that sends them
 * a friend request. A person known only by username (a profile link) is looked up first.
 */
public class FriendRequestFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_PERSON = "friend_request_arg_person";
    private static final String ARG_USERNAME = "friend_request_arg_username";

    /**
     * Null until bind runs; a failed or unmatched search leaves it null.
     */
    private RemarkProtos.Person person;
    private SimpleDraweeView avatarView;
    private TextView nameView;
    private Button addButton;

    /**
     * When both are given, the person wins over the username. With neither, nothing is bound and a
     * click does nothing.
     */
    public static FriendRequestFragment newInstance(RemarkProtos.Person person, String username) {
        FriendRequestFragment fragment = new FriendRequestFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PERSON, person);
        args.putString(ARG_USERNAME, username);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_request, container, false);
        avatarView = (SimpleDraweeView) view.findViewById(R.id.friend_request_avatar);
        nameView = (TextView) view.findViewById(R.id.friend_request_name);
        addButton = (Button) view.findViewById(R.id.friend_request_add);
        addButton.setOnClickListener(this);

        RemarkProtos.Person given = getArguments().getParcelable(ARG_PERSON);
        final String username = getArguments().getString(ARG_USERNAME);
        if (given != null) {
            bind(given);
        } else if (username != null) {
            nameView.setText(username);
            // Disabled until a match is bound, so no tap can reach onClick before person is set;
            // after a failed search it stays disabled.
            addButton.setEnabled(false);
            ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token)).getApi()
                    .searchFriends(username, new Callback<Response>() {
                        @Override
                        public void success(Response result, Response response) {
                            RemarkProtos.UserList list = new ProtoResponse<RemarkProtos.UserList>(result)
                                    .parseBody(RemarkProtos.UserList.class);
                            // The reply can arrive after the view is destroyed; a null getView()
                            // then keeps bind from touching the old views.
                            if (list == null || getView() == null) {
                                return;
                            }
                            for (RemarkProtos.Person found : list.persons) {
                                // Search may return near matches, and only the exact username
                                // counts, ignoring case: "alex" matches "Alex" but not "alexa".
                                if (username.equalsIgnoreCase(found.username)) {
                                    bind(found);
                                    break;
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                        }
                    });
        }
        return view;
    }

    private void bind(RemarkProtos.Person person) {
        this.person = person;
        // A fixed suffix is added to the stored photo URL before it is parsed.
        avatarView.setImageURI(Uri.parse(person.profilePhoto + "!150webp"));
        nameView.setText(RemarkUtils.getDisplayName(person));
        addButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (person != null) {
            RemarkIntentService.sendFriendRequest(getContext(), person);
            // Disabling and relabelling after one send keeps a second tap from sending a duplicate
            // request; nothing here enables the button again.
            addButton.setEnabled(false);
            addButton.setText(R.string.friend_request_sent);
        }
    }
}
