/*
 * Performs favorite, unfavorite, delete and report requests on a RemarkPB through the authorized
 * Retrofit API, plus a blocking refresh of the friend list. Each asynchronous request reports back
 * through the optional RemarkListener, and favorite and delete also update the local database
 * through RemarkDbHelper. Delete first asks for confirmation in a dialog and afterwards sends a
 * ModelBroadcaster delete event. The single shared instance holds one inProgress flag, read only
 * by favorite, so at most one favorite or unfavorite request runs at a time across all callers.
 */
package com.ralnevia.android.api;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.ralnevia.android.Analytics;
import com.ralnevia.android.R;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.nano.RemarkProtos.EnumResponse;
import com.ralnevia.android.nano.RemarkProtos.RemarkPB;
import com.ralnevia.android.nano.RemarkProtos.UserList;
import com.ralnevia.android.util.ImageCacheHelper;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.util.UiUtils;

import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Defines various operations that can be applied to a Remark.
 */
public class RemarkActions {
    private static final RemarkActions INSTANCE = new RemarkActions();
    /**
     * Set before a favorite request and cleared in its callbacks; while it is set, further
     * favorite calls return at once without sending analytics.
     */
    private boolean inProgress = false;

    private RemarkActions() {
    }

    public static RemarkActions getInstance() {
        return INSTANCE;
    }

    public void favorite(final Context context, final RemarkPB remark, final RemarkListener<RemarkPB> listener, boolean isSync) {
        if (inProgress) {
            return;
        }
        // A request is made only for a remark whose actor is the current user and which is not a
        // doodle; any other case records analytics and stops.
        if (remark == null || remark.actor == null || !UserSession.isCurrentUser(remark.actor) || remark.isDoodle) {
            //favorite action is ignored, only the event is sent;
            Analytics.sendEvent(Analytics.AnalyticsCategory.ANALYTICS_CATEGORY_REMARK, Analytics.AnalyticsAction.ANALYTICS_ACTION_FAVORITE);
            return;
        }

        // Whole seconds, truncated: e.g. 12,345 ms becomes 12.
        long time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // The remark's current fav flag picks the direction; unfavoriting uses the favId stored
        // from the earlier favorite response.
        if (remark.fav) {
            //To unfavorite
            inProgress = true;
            ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token)).getApi().unfavoriteRemark(remark.favId, time, new Callback<Response>() {
                @Override
                public void success(Response response, Response rawResponse) {
                    // If the response is null or its body does not parse, no listener callback
                    // fires; only inProgress is cleared.
                    if (response != null) {
                        ProtoResponse<EnumResponse> eResp = new ProtoResponse<>(response);
                        EnumResponse enumResp = eResp.parseBody(EnumResponse.class);
                        if (enumResp != null) {
                            if (enumResp.code == RemarkProtos.SUCCESS) {
                                //success;
                                remark.fav = false;
                                // Both onUpdate and onCreated fire, so a RemarkListenerAdapter
                                // subclass gets handleCreate and then handleUpdate.
                                if (listener != null) {
                                    listener.onUpdate(remark);
                                    listener.onCreated(remark);
                                }

                                // fav was just set to false, so this path shows the unfavorite
                                // message.
                                if (remark.fav) {
                                    Toast.makeText(context, R.string.remark_favorite_message, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, R.string.remark_unfavorite_message, Toast.LENGTH_SHORT).show();
                                }
                                // Mirrors the change in the local database with no favId.
                                RemarkDbHelper.setFavorite(context, remark, false, null);
                            } else {
                                //failure;
                                if (listener != null) {
                                    listener.onFailure();
                                }
                            }
                        }
                    }
                    inProgress = false;
                }

                @Override
                public void failure(RetrofitError error) {
                    if (listener != null) {
                        listener.onFailure();
                    }
                    // Network or HTTP errors also reset the flag, so the next favorite call can go
                    // ahead.
                    inProgress = false;
                }
            });
        } else {
            //To favorite
            inProgress = true;
            String message = null;
            String picture = null;
            Integer type = null;
            String video = null;
            String timeStr = null;
            // Remark content is sent only when isSync is set; otherwise those arguments are all
            // null and only the id names the remark.
            if (isSync) {
                message = remark.message;
                picture = remark.picture;
                type = remark.type;
                video = remark.video;
                timeStr = String.valueOf(remark.time);
            }
            ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token)).getApi().favoriteRemark(remark.id, message, picture, type, video, timeStr, time, new Callback<Response>() {
                @Override
                public void success(Response response, Response rawResponse) {
                    ProtoResponse<EnumResponse> eResp = new ProtoResponse<>(response);
                    EnumResponse enumResp = eResp.parseBody(EnumResponse.class);
                    if (enumResp != null) {
                        if (enumResp.code == RemarkProtos.SUCCESS) {
                            remark.fav = true;
                            // The response message becomes favId, which a later unfavorite passes
                            // to unfavoriteRemark and which is also stored locally.
                            remark.favId = enumResp.message;
                            if (listener != null) {
                                listener.onUpdate(remark);
                                listener.onCreated(remark);
                            }

                            if (remark.fav) {
                                Toast.makeText(context, R.string.remark_favorite_message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, R.string.remark_unfavorite_message, Toast.LENGTH_SHORT).show();
                            }
                            RemarkDbHelper.setFavorite(context, remark, true, enumResp.message);
                        } else {
                            if (listener != null) {
                                remark.fav = false;
                                listener.onFailure();
                            }
                        }
                    }
                    // As in the unfavorite path, a null body leaves the listener without any
                    // callback.
                    inProgress = false;
                }

                @Override
                public void failure(RetrofitError error) {
                    if (listener != null) {
                        listener.onFailure();
                    }
                    inProgress = false;
                }
            });
        }

        // Recorded as soon as the request is queued, before its result, in both directions.
        Analytics.sendEvent(Analytics.AnalyticsCategory.ANALYTICS_CATEGORY_REMARK, Analytics.AnalyticsAction.ANALYTICS_ACTION_FAVORITE);
    }


    /**
     * Delete a {@link RemarkPB}.
     *
     * @param context  Android Context
     * @param remarkPB Remark to delete
     * @param listener Listener
     */
    public void delete(final Context context, final RemarkPB remarkPB, final RemarkListener<RemarkPB> listener) {
        // Only remarks whose actor id equals the signed-in user id can be deleted, and the request
        // goes out only after the positive button is pressed.
        if (remarkPB == null || remarkPB.actor.id != UserSession.userId) {
            return;
        }
        new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(R.string.delete_remark_confirm_title)
                .setMessage(R.string.delete_remark_confirm_message)
                .setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ApiClient remarkRestClient = ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token));

                        remarkRestClient.getApi().deleteRemark(remarkPB.id, null, null, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), new Callback<Response>() {
                            @Override
                            public void success(Response response, Response rawResponse) {
                                UiUtils.toggleLoadingDialog(context, false);

                                if (response != null) {
                                    // The local row is deleted only for a non-null response, but
                                    // the listener calls and the broadcast below run either way.
                                    RemarkDbHelper.deleteRemark(context, remarkPB);
                                }

                                // onDelete comes before onUpdate; with RemarkListenerAdapter that
                                // means handleDelete, then handleCreate.
                                if (listener != null) {
                                    listener.onDelete(remarkPB);
                                    listener.onUpdate(remarkPB);
                                }

                                // ModelListeners registered for RemarkPB receive this later
                                // through onDelete.
                                ModelBroadcaster.sendDelete(context, remarkPB);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                error.printStackTrace();
                                if (listener != null) {
                                    listener.onFailure();
                                }
                            }
                        });
                        // The dialog closes right away; the result arrives later in the callbacks.
                        dialog.dismiss();
                        Analytics.sendEvent(Analytics.AnalyticsCategory.ANALYTICS_CATEGORY_REMARK, Analytics.AnalyticsAction.ANALYTICS_ACTION_DELETE);
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).show();
    }

    /**
     * Report a {@link RemarkPB}.
     *
     * @param remarkPB Remark to report.
     * @param listener Listener
     */
    public void report(RemarkPB remarkPB, final RemarkListener<RemarkPB> listener) {
        // A null remark is ignored silently, and onRequestStart is not called for it.
        if (remarkPB != null) {
            if (listener != null) {
                // Called before the request is queued.
                listener.onRequestStart();
            }
            ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token)).getApi().flagInappropriate(String.valueOf(remarkPB.actor.id), remarkPB.id, null, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), new Callback<Response>() {
                @Override
                public void success(Response response, Response rawResponse) {
                    if (response != null) {
                        // Only a SUCCESS code reaches the listener, as onUpdate(null); any other
                        // code gives no callback at all.
                        int code = RemarkUtils.getResponseCode(response);
                        if (code == RemarkProtos.SUCCESS) {
                            if (listener != null) {
                                listener.onUpdate(null);
                            }
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            });
            // Recorded once the request is queued, whatever its outcome.
            Analytics.sendEvent(Analytics.AnalyticsCategory.ANALYTICS_CATEGORY_REMARK, Analytics.AnalyticsAction.ANALYTICS_ACTION_REPORT);
        }
    }

    public void fetchUsers(final Context context) {
        // listFriends returns a Response directly, so this call blocks the current thread and has
        // to run off the main thread; in Retrofit's synchronous form, failures are thrown as
        // RetrofitError.
        Response response = ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token)).getApi().listFriends(null, null, null);
        if (response != null) {
            ProtoResponse<UserList> protoResp = new ProtoResponse<>(response);
            final UserList userList = protoResp.parseBody(UserList.class);
            if (userList != null && userList.persons != null) {
                // Saves the whole returned list locally before evicting any avatars.
                RemarkDbHelper.savePersons(context, userList.persons);

                for (RemarkProtos.Person p : userList.persons) {
                    // Only http and https photo URLs are evicted, using the same suffixed URL that
                    // PersonListAdapter requests, so a changed photo is fetched again instead of
                    // served from the cache.
                    if (p.profilePhoto != null && (URLUtil.isHttpsUrl(p.profilePhoto) || URLUtil.isHttpUrl(p.profilePhoto))) {
                        ImageCacheHelper.evictFromCache(p.profilePhoto + "!150webp");
                    }
                }
            }
        }
    }
}
