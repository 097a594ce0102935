/*
 * Makes paged user-list requests through a RemarkApi built for each call with the current session
 * token. The raw response is turned into a parsed UserList and handed to a ResultCallback. When
 * parsing yields null, the caller gets onFailure, the same as for a network error.
 */
package com.ralnevia.android.api;

import android.content.Context;

import com.ralnevia.android.UserSession;
import com.ralnevia.android.nano.RemarkProtos;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The paged user lists, followers and a remark's viewers, asked of RemarkApi with the session
 * token and handed to a {@link ResultCallback} parsed.
 */
public class RemarkRequests {

    /**
     * One shared instance; the class keeps no fields of its own besides it.
     */
    private static final RemarkRequests instance = new RemarkRequests();

    public static RemarkRequests getInstance() {
        return instance;
    }

    /**
     * The context is not used, and offset is passed to the API as the start of the page.
     */
    public void getFollowers(Context context, ResultCallback<RemarkProtos.UserList> callback, int offset) {
        api().listFollowers(offset, userList(callback));
    }

    public void getSeenByUsers(Context context, RemarkProtos.RemarkPB remark,
                               ResultCallback<RemarkProtos.UserList> callback, int offset) {
        api().listSeenBy(remark.id, offset, userList(callback));
    }

    private static RemarkApi api() {
        // Built on each call, so a changed UserSession.token is picked up by the next request.
        return ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token)).getApi();
    }

    private static Callback<Response> userList(final ResultCallback<RemarkProtos.UserList> callback) {
        return new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                RemarkProtos.UserList list = new ProtoResponse<RemarkProtos.UserList>(result)
                        .parseBody(RemarkProtos.UserList.class);
                if (list != null) {
                    callback.onSuccess(list);
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.onFailure();
            }
        };
    }
}
