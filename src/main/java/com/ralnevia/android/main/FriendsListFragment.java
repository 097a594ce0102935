/*
 * Shows the user's friends from the local person table through CursorLoader id 1, and refreshes
 * that table from the server. loadFriends fetches the list with the session token, saves the
 * persons and restarts the loader, which rebuilds FriendListAdapter. Other updates come three
 * ways. Local broadcasts registered in onAttach either restart the loader or push a fresh
 * unread-request count into the adapter. A FRIEND_REQUEST message is routed through RefreshHandler
 * to update that count. A FRIEND_REQUEST_ACCEPTED message asks RemarkIntentService to update the
 * friends list. The message listener and the handler reach the fragment only through weak
 * references.
 */
package com.ralnevia.android.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevia.android.BaseBroadcastFragment;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkContentProvider;
import com.ralnevia.android.RemarkIntentService;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.adapter.FriendListAdapter;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.message.MessageCallback;
import com.ralnevia.android.message.payload.MessagePayload;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;

import java.lang.ref.WeakReference;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FriendsListFragment extends BaseBroadcastFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = FriendsListFragment.class.getSimpleName();

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    private FriendListAdapter adapter;

    private OnInteractionListener listener;

    /**
     * Receives message payloads through the MessageCallback stub. Because it may be called off the
     * main thread, UI work is posted to the fragment's refreshHandler rather than done here.
     */
    protected static class RequestMessageListener extends MessageCallback.Stub {

        private final WeakReference<FriendsListFragment> fragment;

        public RequestMessageListener(WeakReference<FriendsListFragment> fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onMessage(MessagePayload payload) throws RemoteException {
            Logger.debug(TAG, "on message arrived " + payload.getRequest().requestid);
            if (fragment.get() != null && payload.getType() == RemarkProtos.FRIEND_REQUEST) {
                // The empty bundle carries nothing; the message only wakes RefreshHandler, which
                // rereads the count from the database.
                Message message = Message.obtain(fragment.get().refreshHandler);
                Bundle data = new Bundle();
                message.setData(data);
                message.sendToTarget();
            }
            if (fragment.get() != null && payload.getType() == RemarkProtos.FRIEND_REQUEST_ACCEPTED) {
                // An accepted request passes the new friend, toPerson, to RemarkIntentService to
                // update the stored friends list.
                RemarkIntentService.updateFriendsList(fragment.get().getActivity(), payload.getRequest().toPerson);
            }
        }

        @Override
        public String getName() throws RemoteException {
            return "request";
        }
    }


    /**
     * A friends-list update restarts loader 1 to re-query the database. An unread-count update
     * recounts requests and applies the count only once an adapter exists.
     */
    private BroadcastReceiver friendsListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.ralnevia.android.local.broadcast.update.friends.list")) {
                getActivity().getSupportLoaderManager().restartLoader(1, null, FriendsListFragment.this);
            } else if (action.equals("com.ralnevia.android.local.broadcast.update.unread.request.count")) {
                if (adapter != null) {
                    adapter.setUnreadCount(RemarkDbHelper.unreadRequestCount(context));
                }
            }
        }
    };

    public FriendsListFragment() {
    }

    public static FriendsListFragment newInstance() {
        FriendsListFragment fragment = new FriendsListFragment();
        return fragment;
    }

    /**
     * Handler's default constructor binds to the looper of the thread that creates the fragment,
     * normally the main thread, so handleMessage can touch the adapter.
     */
    RefreshHandler refreshHandler = new RefreshHandler(new WeakReference<>(this));

    protected static class RefreshHandler extends Handler {

        private final WeakReference<FriendsListFragment> fragment;

        public RefreshHandler(WeakReference<FriendsListFragment> fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (fragment.get() != null && fragment.get().adapter != null) {
                    fragment.get().adapter.setUnreadCount(RemarkDbHelper.unreadRequestCount(fragment.get().getContext()));
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_friends_list, container, false);
        // A new listener is built for each view creation, holding the fragment only weakly.
        messageListener = new RequestMessageListener(new WeakReference<FriendsListFragment>(this));
        recyclerView = (RecyclerView) rootView.findViewById(R.id.friends_recycler_view);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.friends_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.primary);
        swipeRefresh.setPadding(0, 0, 0, 0);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        // initLoader shows whatever is already stored right away, while loadFriends fetches fresh
        // data in parallel.
        getActivity().getSupportLoaderManager().initLoader(1, null, this);
        loadFriends();

        return rootView;
    }

    private void loadFriends() {
        // Reads UserSession.token at call time, so each refresh uses the current token.
        ApiClient remarkRestClient = ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token));
        remarkRestClient.getApi()
                .listFriendsAsync((Integer) null, (Integer) null, (Integer) null, (retrofit.Callback) new retrofit.Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        handleFriendList((Response) o, response);
                    }

                    public void handleFriendList(Response result, Response response) {
                        RemarkProtos.UserList list = new ProtoResponse<>(result).parseBody(RemarkProtos.UserList.class);
                        if (list != null) {
                            RemarkDbHelper.savePersons(FriendsListFragment.this.getActivity(), list.persons);
                        }
                        // The loader restart and the spinner stop happen only while the fragment
                        // is still attached to an activity.
                        if (FriendsListFragment.this.getActivity() != null) {
                            FriendsListFragment.this.getActivity().getSupportLoaderManager().restartLoader(1, null, FriendsListFragment.this);
                            swipeRefresh.setRefreshing(false);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();
                        swipeRefresh.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // The receiver is registered on attach and unregistered on detach, so it stays active
        // while the view is destroyed and recreated.
        IntentFilter intentFilter = new IntentFilter("com.ralnevia.android.local.broadcast.update.friends.list");
        intentFilter.addAction("com.ralnevia.android.local.broadcast.update.unread.request.count");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(friendsListReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(friendsListReceiver);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects only friends and excludes the user's own row. For example, userId 42 gives the
        // arguments {"1", "42"}, and the rows come back sorted by user_name.
        return new CursorLoader(getActivity(),
                RemarkContentProvider.PersonColumns.contentUri,
                RemarkContentProvider.PersonColumns.columns,
                "is_friend = ? and _id != ?",
                new String[]{String.valueOf("1"),
                        String.valueOf(UserSession.userId)},
                "user_name asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            // Copies the whole cursor into a person list for a new adapter; a null cursor keeps
            // the current list.
            adapter = new FriendListAdapter(getActivity(), RemarkDbHelper.personsFromCursor(data));
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the RecyclerView lets go of the adapter; the field keeps it, so unread-count
        // updates still reach that object.
        recyclerView.setAdapter(null);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh goes to the server, not just to the local loader.
        loadFriends();
    }

    @Override
    public String getScreenName() {
        return "Friends";
    }

}
