/*
 * Binds one row of a RecyclerView friend list and turns taps into navigation or actions. The
 * constructor looks up the views that the given row layout contains. setItem must be called before
 * any click, because onClick and onLongClick switch on item.type, which holds the same layout ids.
 * A tap on a person row opens that profile, the count row opens friend requests, and an invite row
 * starts the matching invite flow. A long press on a person row goes through confirmDelete to
 * deletePerson, which calls the server, removes the friend locally and broadcasts a list refresh.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnevia.android.Analytics;
import com.ralnevia.android.ExcludedPersonChecker;
import com.ralnevia.android.FriendRequestActivity;
import com.ralnevia.android.InviteHelper;
import com.ralnevia.android.MainActivity;
import com.ralnevia.android.R;
import com.ralnevia.android.UserProfileActivity;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.util.UiUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FriendListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Row data set by setItem; its type selects the click behavior, and for person rows its person
     * is used by the profile and delete actions.
     */
    private FriendListItem item;
    private SimpleDraweeView avatarView;
    private TextView titleView;
    private TextView subtitleView;

    public TextView getSubtitleView() {
        return subtitleView;
    }

    /**
     * type is a layout resource id, so each case looks up only the views that layout has; fields
     * for views a layout lacks stay null, e.g. avatarView and subtitleView on a divider row.
     */
    public FriendListViewHolder(View itemView, int type) {
        super(itemView);
        switch (type) {
            case R.layout.list_row_item_person:
                avatarView = (SimpleDraweeView) itemView
                        .findViewById(R.id.list_row_item_person_avatar);
                titleView = (TextView) itemView
                        .findViewById(R.id.list_row_item_person_row1);
                subtitleView = (TextView) itemView
                        .findViewById(R.id.list_row_item_person_row2);
                subtitleView.setVisibility(View.VISIBLE);
                break;
            case R.layout.list_row_item_invite_by_contacts:
                // On API levels up to GINGERBREAD_MR1 the leading icon is set in code from a
                // drawable resource; on newer levels the layout's own icon is left as is.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    ImageView leadingView = (ImageView) itemView
                            .findViewById(R.id.list_row_item_invite_by_contacts_leading);
                    leadingView.setImageDrawable(itemView.getResources()
                            .getDrawable(R.drawable.ic_contacts_white));
                }
                break;
            case R.layout.list_row_item_divider:
                titleView = (TextView) itemView.findViewById(R.id.list_row_item_divider_title);
                break;
            case R.layout.list_row_item_count:
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    ImageView leadingView = (ImageView) itemView
                            .findViewById(R.id.list_row_item_count_icon);
                    leadingView.setImageDrawable(leadingView
                            .getResources().getDrawable(R.drawable.ic_person_add_white));
                }
                // Only count rows set this field; every other row type leaves it null.
                badgeView = (TextView) itemView
                        .findViewById(R.id.list_row_item_count_number);
                break;
            case R.layout.list_row_item_invite_by_wechat:
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    ImageView leadingView = (ImageView) itemView
                            .findViewById(R.id.list_row_item_invite_by_wechat_leading);
                    leadingView.setImageDrawable(leadingView.getResources()
                            .getDrawable(R.drawable.ic_wechat_white_big));
                }
                break;
        }
        // Both listeners are registered for every row type, so each long press is handled by
        // onLongClick, whatever the row.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public void setItem(FriendListItem item) {this.item = item;}

    @Override
    public void onClick(View view) {
        // Divider rows have no case, so tapping them does nothing.
        switch (item.type) {
            case R.layout.list_row_item_count:
                FriendRequestActivity.start(view.getContext());
                break;
            case R.layout.list_row_item_person:
                UserProfileActivity.start(view.getContext(), item.person);
                break;
            case R.layout.list_row_item_invite_by_contacts:
                InviteHelper.create(view.getContext()).inviteFromContacts();
                break;
            case R.layout.list_row_item_invite_by_wechat:
                InviteHelper.create(view.getContext()).inviteViaWeChat();
                break;
        }
    }

    public SimpleDraweeView getAvatarView() {
        return avatarView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true for every type marks the long press as consumed, so no ordinary click
        // follows it.
        switch (item.type) {
            case R.layout.list_row_item_person:
                return confirmDelete(view.getContext());
            default:
                return true;
        }
    }

    /**
     * The dialog appears only when the person is not the signed-in user (UserSession.userId) and
     * ExcludedPersonChecker does not report them as excluded; in both cases the method returns
     * true.
     */
    private boolean confirmDelete(final Context context) {
        if (item.person.id != UserSession.userId &&
          !ExcludedPersonChecker.isExcludedPerson(item.person)) {
            AlertDialog dialog = new AlertDialog.Builder(context,
              R.style.AppTheme_AppCompatAlertDialogTheme)
              .setTitle(R.string.delete_friend_title)
              .setMessage(
                String.format(context.getString(R.string.delete_friend_message),
                  item.person.username))
              .setNegativeButton(R.string.ignore_request_no, (dialogInterface, which) -> {
                  dialogInterface.dismiss();
              }).setPositiveButton(R.string.ignore_request_yes, (dialogInterface, which) -> {
                  // Deletion starts only from the positive button; the negative button just closes
                  // the dialog.
                  deletePerson(context, item.person);
                  dialogInterface.dismiss();
              }).create();
            dialog.show();
        }
        return true;
    }

    /**
     * Sends the delete request with the session token and records the analytics delete event at
     * once, before the asynchronous response arrives.
     */
    private void deletePerson(final Context context, final RemarkProtos.Person person) {
        ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token))
          .getApi()
          .deleteFriend((int) person.id, new Callback() {
              @Override
              public void success(Object o, Response response) {
                  // Codes 0 and 19 both remove the friend from the local database and broadcast
                  // the friends-list update action; any other code shows an error dialog instead.
                  int responseCode = RemarkUtils.getResponseCode((Response) o);
                  if (responseCode == 0 || responseCode == 19) {

                      RemarkDbHelper.deleteFriend(context, person);
                      LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("com.ralnevia.android.local.broadcast.update.friends.list"));
                  } else {
                      MainActivity.showMessageDialog(context, R.string.error_dialog_title, R.string
                        .error_delete_friend, null);
                  }
              }

              @Override
              public void failure(RetrofitError retrofitError) {
                  // Failures with no HTTP response, such as network errors, show nothing;
                  // otherwise a snackbar for the status appears on the title view's root view.
                  if (retrofitError != null && retrofitError.getResponse() != null) {
                      UiUtils
                        .showHttpErrorSnackbar(titleView.getRootView(), retrofitError
                          .getResponse().getStatus());
                  }
              }
          });
        Analytics.sendEvent(Analytics.AnalyticsCategory.ANALYTICS_CATEGORY_PERSON, Analytics
                .AnalyticsAction.ANALYTICS_ACTION_DELETE);
    }

    private TextView badgeView;

    public TextView getBadgeView() {
        return badgeView;
    }
}
