/*
 * Shows friend requests in a ListView and drives the accept, ignore, resend and delete actions for
 * each row. getView builds or reuses a FriendRequestHolder, sets control visibility from each
 * request's FriendRequestStatus, and tags the buttons with either the row position or the
 * requesting person so that one onClick can dispatch them. Accept and ignore call the API with a
 * RequestCallback, which on success updates the shared requests list, the local database and the
 * unread count, then redraws through notifyDataSetChanged. Long presses open a confirmation
 * dialog, handled one way for FRIEND_REQUEST_TYPE_REQUEST and FRIEND_REQUEST_TYPE_ACCEPT and
 * another way for all other types.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnevia.android.AccountUtils;
import com.ralnevia.android.FriendRequestInfo;
import com.ralnevia.android.FriendRequestStatus;
import com.ralnevia.android.FriendRequestType;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkIntentService;
import com.ralnevia.android.ShortcutHelper;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FriendRequestAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = FriendRequestAdapter.class.getSimpleName();
    private Context context;
    /**
     * The adapter's own list, filled from the constructor argument; removals here leave the
     * caller's list unchanged, though the FriendRequestInfo objects themselves are shared.
     */
    private ArrayList<FriendRequestInfo> requests = new ArrayList<>();

    public FriendRequestAdapter(final Context cxt, final List<FriendRequestInfo> arr) {
        super();
        this.context = cxt;
        this.requests.addAll(arr);
    }

    @Override
    public int getCount() {
        return requests.size();
    }

    @Override
    public Object getItem(final int position) {
        return requests.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are plain positions, so they do not stay with a request once an earlier row is
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        FriendRequestHolder holder;
        // New rows inflate the layout and cache their view lookups in a FriendRequestHolder kept
        // as the tag; recycled rows take the holder back from the tag, so everything below must be
        // set again for each position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.list_row_item_friend_request, null);
            holder =  new FriendRequestHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.list_row_item_person_row1);
            holder.messageView = (TextView) convertView.findViewById(R.id.list_row_item_person_row2);
            holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.list_row_item_person_avatar);
            holder.deleteButton = (Button) convertView.findViewById(R.id.list_row_item_friend_request_status_delete);
            holder.acceptButton = (ImageButton) convertView.findViewById(R.id.list_row_item_friend_request_status_yes);
            holder.rejectButton = (ImageButton) convertView.findViewById(R.id.list_row_item_friend_request_status_no);
            holder.statusView = (TextView) convertView.findViewById(R.id.list_row_item_friend_request_status_text);
            // On API levels up to GINGERBREAD_MR1 the accept and reject icons are set in code from
            // drawable resources.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                holder.acceptButton
                        .setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_white));
                holder.rejectButton
                        .setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cancel_white));
            }
            convertView.setTag(holder);
        }else{
            holder = (FriendRequestHolder) convertView.getTag();
        }
        FriendRequestStatus status = requests.get(position).getStatus();
        FriendRequestType type = requests.get(position).getType();
        // Each control's visibility comes from the status: the delete-id button follows
        // getAddVisibility, accept follows getAgreeVisibility, reject follows getIgnoreVisibility.
        holder.deleteButton.setVisibility(status.getAddVisibility());
        holder.acceptButton.setVisibility(status.getAgreeVisibility());
        holder.rejectButton.setVisibility(status.getIgnoreVisibility());
        holder.statusView.setVisibility(status.getConfirmTextVisibility());
        holder.statusView.setText(status.getConfirmTextResId());
        holder.deleteButton.setOnClickListener(this);
        // This button is tagged with the requesting Person, and its click sends that person a new
        // friend request; the accept and reject buttons carry the row position as an Integer
        // instead.
        holder.deleteButton.setTag(requests.get(position).getFriendRequest().requestPerson);
        holder.acceptButton.setOnClickListener(this);
        holder.acceptButton.setTag(position);
        holder.rejectButton.setOnClickListener(this);
        holder.rejectButton.setTag(position);
        holder.titleView.setText(requests.get(position).getFriendRequest().requestPerson.username);
        holder.messageView.setVisibility(View.VISIBLE);
        holder.messageView.setText(requests.get(position).getFriendRequest().message);
        holder.avatarView.setImageURI(
          Uri.parse(requests.get(position).getFriendRequest().requestPerson.profilePhoto));

        // A new long-click listener replaces the old one on every bind, so a recycled row never
        // keeps the previous position's handler.
        if (type != FriendRequestType.FRIEND_REQUEST_TYPE_REQUEST
          && type != FriendRequestType.FRIEND_REQUEST_TYPE_ACCEPT) {
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // position comes from this bind, but the request is read from the list when
                    // the long press happens.
                    final FriendRequestInfo request = requests.get(position);
                    new AlertDialog.Builder(context,
                      R.style.AppTheme_AppCompatAlertDialogTheme)
                      .setTitle(R.string.ignore_request_title)
                      .setMessage(R.string.delete_sent_request_message)
                      .setPositiveButton(R.string.ignore_request_yes, (dialogInterface, i) -> {
                          // The request is taken when the dialog opens, so a row removed while it
                          // is open does not shift it.
                          RemarkDbHelper.deleteNewFriend(context, request.getFriendRequest());
                          // Removing by object and then calling notifyDataSetChanged redraws the
                          // list without this row.
                          requests.remove(request);
                          notifyDataSetChanged();
                          dialogInterface.dismiss();
                      })
                      .setNegativeButton(R.string.ignore_request_no, (dialogInterface, i) -> {
                          dialogInterface.dismiss();
                      })
                      .show();
                    return true;
                }
            });
        } else {
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    final FriendRequestInfo request = requests.get(position);
                    new AlertDialog.Builder(context,
                      R.style.AppTheme_AppCompatAlertDialogTheme)
                      .setTitle(R.string.ignore_request_title)
                      .setMessage(R.string.delete_received_request_message)
                      .setPositiveButton(R.string.ignore_request_yes, (dialogInterface, i) -> {
                          // Accepted requests are only deleted locally. A request still in the
                          // list goes to ignoreRequest with deleteAction true, which asks the
                          // server and removes the row only after a successful reply. A request
                          // already gone from the list is left alone.
                          if (request.getStatus() ==
                            FriendRequestStatus.FRIEND_REQUEST_STATUS_ACCEPTED) {
                              RemarkDbHelper.deleteFriendRequestWrapper(context, request);
                              requests.remove(request);
                              notifyDataSetChanged();
                          }else if (requests.contains(request)) {
                              // The index is looked up again at confirm time because rows may have
                              // been removed while the dialog was open.
                              ignoreRequest(requests.indexOf(request), view, true);
                          }
                          dialogInterface.dismiss();
                      })
                      .setNegativeButton(R.string.ignore_request_no, (dialogInterface, i) -> {
                          dialogInterface.dismiss();
                      })
                      .show();
                    return true;
                }
            });
        }
        return convertView;
    }

    @Override
    public void onClick(final View view) {
        // Dispatches by view id, since each button's tag has a different type: Person for the
        // delete id, Integer position for accept and reject.
        switch (view.getId()) {
            case R.id.list_row_item_friend_request_status_delete:
                sendFriendRequest((RemarkProtos.Person) view.getTag(), view);
                break;
            case R.id.list_row_item_friend_request_status_yes:
                // The root view is passed so that result snackbars attach to the screen rather
                // than to the small button.
                acceptRequest((Integer) view.getTag(), view.getRootView());
                break;
            case R.id.list_row_item_friend_request_status_no:
                ignoreRequest((Integer) view.getTag(), view.getRootView(), false);
                break;
        }
    }

    private void sendFriendRequest(final RemarkProtos.Person person, final View view) {
        ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token)).
          getApi().sendFriendRequest(person.id, String.format(context.getString(R.string.send_greeting_message),
          UserSession.nickname), new Callback() {
            @Override
            public void success(Object o, Response response) {
                // SUCCESS and FRIENDSHIP_REQUEST_ALREADY_EXISTS both show the sent confirmation;
                // any other code shows nothing.
                switch (RemarkUtils.getResponseCode((Response) o)) {
                    case RemarkProtos.SUCCESS:
                    case RemarkProtos.FRIENDSHIP_REQUEST_ALREADY_EXISTS:
                        UiUtils.showSnackbar(view.getRootView()
                          .findViewById(android.R.id.content),
                          R.string.verify_request_sent, Snackbar.LENGTH_SHORT);
                        break;
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // A failure shows a long snackbar whose retry action calls sendFriendRequest again
                // with the same person and view, so each failure can lead to another attempt.
                Snackbar.make(view.getRootView(),
                  R.string.send_verify_request_failed, Snackbar.LENGTH_LONG)
                  .setAction(R.string.retry, (v)-> {
                    sendFriendRequest(person, view);
                }).show();
            }
        });
    }

    /**
     * Takes the token from AccountUtils and reads requestid at adapterPosition immediately, so the
     * position must still be valid at the moment of the call.
     */
    private void ignoreRequest(final Integer adapterPosition, final View view,
                               boolean deleteAction) {
        ApiClient.createWithInterceptor(new TokenInterceptor(AccountUtils.getToken
          (context))).getApi().deleteFriendRequest(requests.get(adapterPosition).getFriendRequest().requestid,
          new RequestCallback(FriendRequestStatus.FRIEND_REQUEST_STATUS_IGNORE, adapterPosition, view, deleteAction));
    }

    private void acceptRequest(final Integer adapterPosition, final View view) {
        ApiClient.createWithInterceptor(new TokenInterceptor(AccountUtils.getToken
          (context))).getApi().acceptFriendRequest(requests.get(adapterPosition).getFriendRequest().requestid,
          new RequestCallback(FriendRequestStatus.FRIEND_REQUEST_STATUS_AGREE, adapterPosition, view, false));
    }

    /**
     * Holds the target status and the request object captured at construction; the stored position
     * is only a starting value, because handleResponse looks the request up again by identity.
     */
    protected class RequestCallback implements Callback {
        private FriendRequestStatus status;
        private int position;
        private FriendRequestInfo request;
        private View view;
        private boolean deleteAction;

        public RequestCallback(FriendRequestStatus status,
                               int adapterPosition, final View view, boolean deleteAction) {
            this.status = status;
            this.position = adapterPosition;
            // Capturing the object lets the callback find its row even if earlier rows are removed
            // before the response arrives.
            this.request = requests.get(adapterPosition);
            this.view = view;
            this.deleteAction = deleteAction;
        }

        public void handleResponse(Response response, Response rawResponse) {
            switch (RemarkUtils.getResponseCode(response)) {
                case RemarkProtos.SUCCESS:
                // FRIENDSHIP_REQUEST_NOT_EXISTS is treated as success too.
                case RemarkProtos.FRIENDSHIP_REQUEST_NOT_EXISTS:
                    // If the request has left the list meanwhile, the success is ignored and the
                    // list is not redrawn.
                    position = requests.indexOf(request);
                    if (position < 0) {
                        break;
                    }
                    // With deleteAction the row and its local record are removed. Otherwise the
                    // row stays and takes the new status; for AGREE the person is first marked as
                    // a friend, then the friends list is updated and the notification whose id is
                    // the requestid is cancelled.
                    if (deleteAction) {
                        RemarkDbHelper.deleteFriendRequestWrapper(context, requests.get(position));
                        requests.remove(position);
                    }else {
                        if (status == FriendRequestStatus.FRIEND_REQUEST_STATUS_AGREE) {
                            requests.get(position).getFriendRequest().requestPerson.isFriend = true;
                        }
                        RemarkIntentService.updateFriendsList(context,
                            requests.get(position).getFriendRequest().requestPerson);
                        ShortcutHelper.cancelNotification(context,
                            (int) requests.get(position).getFriendRequest().requestid);
                        requests.get(position).setStatus(status);
                        RemarkDbHelper
                            .updateRequestStatus(context, requests.get(position).getFriendRequest(),
                                status);
                    }
                    // Runs after both branches, so the unread request count is rebroadcast after
                    // any successful change.
                    RemarkDbHelper.broadcastUnreadRequestCount(context);
                    notifyDataSetChanged();
                    break;
                default:
                    // Any other code shows an error snackbar on the view given at construction.
                    UiUtils.showErrorSnackbar(view, RemarkUtils.getResponseCode(response));
                    break;
            }
        }

        @Override
        public void success(Object o, Response response) {
            // The converted body and the raw response are passed separately; only the body is read
            // for the result code.
            handleResponse((Response) o, response);
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // As elsewhere, failures with no HTTP response show no message.
            if (retrofitError != null && retrofitError.getResponse() != null) {
                UiUtils.showHttpErrorSnackbar(this.view, retrofitError.getResponse().getStatus());
            }
        }
    }
}
