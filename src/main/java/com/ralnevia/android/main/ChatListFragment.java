/*
 * Lists chats from the local store through loader id 2 (ChatLoader) in the host activity's
 * LoaderManager. Each finished load builds a new ChatAdapter. Server chat lists arriving through
 * the Retrofit Callback methods are saved with RemarkDbHelper.saveChats and then reloaded.
 * Pull-to-refresh and the unread-count local broadcast also reload from the database. The refresh
 * spinner stops when a load finishes, a result is handled or a request fails. The host activity
 * must implement OnInteractionListener.
 */
package com.ralnevia.android.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevia.android.BaseBroadcastFragment;
import com.ralnevia.android.R;
import com.ralnevia.android.adapter.ChatAdapter;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.message.MessageContentProvider;
import com.ralnevia.android.meta.Chat;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatListFragment extends BaseBroadcastFragment implements LoaderManager.LoaderCallbacks<List<Chat>>, SwipeRefreshLayout.OnRefreshListener, Callback {

    private static final String TAG = ChatListFragment.class.getSimpleName();

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    private ChatAdapter adapter;

    private OnInteractionListener listener;


    public ChatListFragment() {
    }

    public static ChatListFragment newInstance() {
        ChatListFragment fragment = new ChatListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_list, container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        swipeRefresh.setColorSchemeResources(R.color.primary);
        swipeRefresh.setOnRefreshListener(this);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        // loadChats starts loader 2; checkLatestMessage then calls loadChats again, which finds
        // the loader present and restarts it.
        loadChats();


        checkLatestMessage();

        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast when the host activity does not implement OnInteractionListener.
            listener = (OnInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void success(Object o, Response response) {
        // Retrofit hands the body over as Object; the cast to Response requires the API method to
        // return a raw Response.
        handleChatList((Response) o, response);
    }

    public void handleChatList(Response result, Response response) {
        // A null result skips both the save and the reload, but the spinner is still stopped.
        if (result != null) {
            RemarkProtos.ChatList chatList = new ProtoResponse<>(result).parseBody(RemarkProtos.ChatList.class);
            if (chatList != null) {
                RemarkDbHelper.saveChats(getActivity(), chatList.chats);
            }
            loadChats();
        }
        swipeRefresh.setRefreshing(false);
    }

    public void loadChats() {
        // Does nothing when detached, since the loader belongs to the activity.
        if (getActivity() != null) {
            // initLoader on an existing loader only hands back its last data, so an existing
            // loader is restarted to force a fresh query.
            if (getActivity().getSupportLoaderManager().getLoader(2) != null) {
                getActivity().getSupportLoaderManager().restartLoader(2, null, this);
            } else {
                getActivity().getSupportLoaderManager().initLoader(2, null, this);
            }

        }
    }

    @Override
    public void failure(RetrofitError error) {
        error.printStackTrace();
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        checkLatestMessage();
    }

    private void checkLatestMessage() {
        Cursor cursor = null;
        try {
            // Appending "limit 1" to the sort order returns only the newest chat by chat_time; the
            // finally block closes the cursor even if the query throws.
            cursor = getActivity().getContentResolver().query(MessageContentProvider.ChatsContract.contentUri,
                    new String[]{"chat_id", "chat_time"},
                    null, null, "chat_time desc limit 1");
            if (cursor != null && cursor.moveToFirst()) {
                String chatId = cursor.getString(cursor.getColumnIndexOrThrow("chat_id"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reloads whether or not any chat row was found.
        loadChats();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // adapter stays null until the first load finishes, hence the check.
            adapter.unregister();
        }
    }

    @Override
    public String getScreenName() {
        return "Chat";
    }

    @Override
    protected void configureFilter(IntentFilter intentFilter) {
        super.configureFilter(intentFilter);
        // Adds the unread-count action to the filter that BaseBroadcastFragment uses, so
        // onBroadcastReceived sees it and reloads the list.
        intentFilter.addAction("com.ralnevia.android.local.broadcast.update.unread.message.count");
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        super.onBroadcastReceived(context, intent);
        switch (intent.getAction()) {
            case "com.ralnevia.android.local.broadcast.update.unread.message.count":
                loadChats();
                break;
            default:

        }
    }

    @Override
    public Loader<List<Chat>> onCreateLoader(int id, Bundle args) {
        // Returns a ChatLoader for any id; only id 2 is requested here.
        return new ChatLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Chat>> loader, List<Chat> data) {
        Logger.debug(TAG, "on load finished");
        swipeRefresh.setRefreshing(false);
        // A new adapter replaces the old one on every load instead of updating it in place.
        adapter = new ChatAdapter(data, getActivity());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<List<Chat>> loader) {
        // Drops the adapter when the loader resets, so the list shows no data from a loader that
        // is gone.
        adapter = null;
        recyclerView.setAdapter(adapter);
    }
}
