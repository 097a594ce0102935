/*
 * Drives the add-friend search screen: a submitted text shows progress, starts a friend search
 * authenticated with the session token and sends an analytics event, and the presenter itself
 * receives the asynchronous result. The first person of a non-empty result goes to the view, and
 * any other outcome shows a localized error. Once onAction has set the cancelled flag, later
 * callbacks change nothing on the view.
 */
package com.ralnevia.android;

import android.content.Context;

import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.nano.RemarkProtos;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddFriendPresenter implements TextActionListener, Callback<Response> {

    private AddFriendView view;
    private Context context;
    /**
     * Set once and never cleared, so after a cancel every later search result on this instance is
     * dropped, including the progress hide.
     */
    private boolean cancelled = false;

    public AddFriendPresenter(AddFriendView view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void onActionText(String text) {
        view.showProgress();
        ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token)).getApi().searchFriends(text, this);
        Analytics.sendEvent(Analytics.AnalyticsCategory.ANALYTICS_CATEGORY_SEARCH, Analytics.AnalyticsAction.ANALYTICS_ACTION_CREATE);
    }

    @Override
    public void onAction() {
        cancelled = true;
    }

    @Override
    public void success(Response response, Response rawResponse) {
        if(cancelled){
            return;
        }
        RemarkProtos.UserList userList = null;
        if(response != null){
            ProtoResponse<RemarkProtos.UserList> result = new ProtoResponse<RemarkProtos.UserList>(response);
            userList = result.parseBody(RemarkProtos.UserList.class);
            if(userList != null && userList.persons != null && userList.persons.length > 0){
                view.onPersonFound(userList.persons[0]);
            }else{
                showErrorMessage();
            }
        }else{
            showErrorMessage();
        }
        view.hideProgress();
    }

    @Override
    public void failure(RetrofitError error) {
        if(cancelled){
            return;
        }
        view.hideProgress();
        showErrorMessage();
    }

    private void showErrorMessage() {
        view.showError(context.getString(R.string.add_friend_error));
    }
}
