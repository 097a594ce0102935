/*
 * Shows a profile screen for a person or a thing. It shows a remark list fragment when the person
 * is a friend or the screen is for a thing, and otherwise a friend-request fragment. It is opened
 * by start, startForThing or an ACTION_VIEW link whose URI path gives a username; a logged-out
 * user opening a link is sent to login, with the URI saved in ShareState. Remark details arrive
 * through broadcastUpdate, whose local broadcast updateReceiver receives and bindRemark draws.
 * That receiver exists only when showProfile is true.
 */
package com.ralnevia.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.RemarkSnackBarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.ralnevia.android.api.RemarkActions;
import com.ralnevia.android.api.RemarkListener;
import com.ralnevia.android.login.LoginSelectActivity;
import com.ralnevia.android.main.RemarkListFragment;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.nano.RemarkProtos.Person;
import com.ralnevia.android.nano.RemarkProtos.RemarkPB;
import com.ralnevia.android.nano.RemarkProtos.ThingPB;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.widget.AvatarCountDownView;
import com.google.protobuf.nano.android.ParcelableMessageNano;

public class UserProfileActivity extends MainActivity2 implements View.OnClickListener,
        RemarkListener, BaseBroadcastFragment.OnInteractionListener {

    private static final String TAG = UserProfileActivity.class.getSimpleName();

    private Person person;
    private ThingPB thing;

    /**
     * True for a friend or a thing. It chooses the fragment, the button wiring and whether the
     * update receiver is registered, and onDestroy relies on the same value to unregister.
     */
    private boolean showProfile;

    private LinearLayout profileLayout;

    private TextView nameText;
    private TextView statusText;
    private TextView badgeText;
    private TextView timeText;
    private TextView messageText;

    private LinearLayout headerContainer;
    private TextView headerName;
    private AvatarCountDownView avatarView;
    private TextView headerTime;

    private CoordinatorLayout coordinator;
    private RemarkSnackBarLayout snackBar;

    /**
     * Last remark delivered through updateReceiver. It is null until the first broadcast, so the
     * reply and favorite buttons do nothing before then.
     */
    private RemarkPB remark;
    private FloatingActionButton fab;
    private ImageButton shareButton;
    private ImageButton replyButton;

    private ImageButton favButton;

    /**
     * Starts true, so the bindRemark(null) call in onCreate hides the remark overlay and keeps the
     * bars transparent.
     */
    private boolean isProfileHeader = true;

    private Toolbar toolbar;
    private View statusBarSpace;

    // 0 from user
    // 1 from thing
    private int activityType = 0;

    /**
     * Accepts only the update action. The remark and header flag come from the extras written by
     * broadcastUpdate, and the header flag defaults to false when missing.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.ralnevia.android.local.broadcast.update.current.profile.remark")) {
                remark = intent.getParcelableExtra("com.ralnevia.android.local.broadcast.update.current.remark.extra");
                isProfileHeader = intent.getBooleanExtra(
                        "com.ralnevia.android.local.broadcast.update.current.remark.is.profile.header.extra", false);
                bindRemark(remark);
            }
        }
    };

    /**
     * Quick reply panel over the coordinator, toggled for remarks by other users.
     */
    private QuickReplyView snackHelper;

    /**
     * RemarkListener callbacks. Each casts the object to RemarkPB, so only remarks may be passed;
     * onCreated redraws and copies the favorite state.
     */
    @Override
    public void onCreated(final ParcelableMessageNano object) {
        updateFavorite((RemarkPB) object);
    }

    @Override
    public void onDelete(final ParcelableMessageNano object) {
        showErrorSnackbar((RemarkPB) object);
    }

    @Override
    public void onUpdate(final ParcelableMessageNano object) {
        onRemarkUpdated((RemarkPB) object);
    }

    /**
     * Order matters. The login redirect check runs before super.onCreate, the intent then decides
     * activityType and the subject, and showProfile is computed before setupListeners and the
     * fragment choice read it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        checkLoginRedirect();

        super.onCreate(savedInstanceState);

        String username = null;

        if (getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_VIEW)) {

            // A logged-out user's link is saved in ShareState for
            // PendingIntentHandler.launchPendingView to replay, and the method returns before
            // building any views.
            if (!UserSession.loggedIn) {
                ShareState.getInstance().setHandleViewIntent(true);
                ShareState.getInstance().setBrowseViewUri(getIntent().getData());
                LoginSelectActivity.launch(this);
                finish();
                return;
            } else {
                activityType = 0;
            }

            // Every slash in the path is removed: /user42/ gives user42, and a path like /a/b
            // would give ab.
            username = getIntent().getData().getPath().replaceAll("/", "");

            if (username != null) {
                // The signed-in user's own username maps to the session person; other usernames
                // are looked up in the local database.
                if (UserSession.username.equals(username)) {
                    person = UserSession.person;
                } else {
                    person = RemarkDbHelper.getPersonByUsername(this, username);
                }
            }
        } else {
            // Non-link intents choose the subject type from the extra: 0 for a person (also the
            // default), 1 for a thing.
            activityType = getIntent().getIntExtra("activity_type_extra", 0);
        }

        if (activityType == 0) {
            // A person_extra, when present, replaces any person found from the link.
            if (getIntent().hasExtra("person_extra")) {
                person = getIntent().getParcelableExtra("person_extra");
            }
        } else if (activityType == 1) {
            thing = getIntent().getParcelableExtra("thing_extra");
        }

        // Example: a person with isFriend false and activityType 0 gives false, so only the
        // friend-request fragment is shown.
        showProfile = (person != null && person.isFriend == true) || activityType == 1;

        // A translucent status bar lets content draw under it on KitKat and later, which is why
        // the toolbar, spacer and profile layout are pushed down below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_user_profile);

        coordinator = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        snackBar = (RemarkSnackBarLayout) findViewById(R.id.remarkSnackBar);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        shareButton = (ImageButton) findViewById(R.id.quickShareBtn);
        replyButton = (ImageButton) findViewById(R.id.quickSnapBtn);
        favButton = (ImageButton) findViewById(R.id.favButton);
        findViewById(R.id.quickActionBtn).setVisibility(View.GONE);

        profileLayout = (LinearLayout) findViewById(R.id.profileLayout);
        nameText = (TextView) profileLayout.findViewById(R.id.remarkAuthorText);
        statusText = (TextView) profileLayout.findViewById(R.id.remarkStatusText);
        badgeText = (TextView) profileLayout.findViewById(R.id.remarkBadge);
        timeText = (TextView) profileLayout.findViewById(R.id.remarkTimeText);
        messageText = (TextView) profileLayout.findViewById(R.id.remarkMessageText);

        headerContainer = (LinearLayout) findViewById(R.id.remarkHeader);
        headerName = (TextView) findViewById(R.id.authorNameText);
        avatarView = (AvatarCountDownView) findViewById(R.id.authorAvatarView);
        headerTime = (TextView) findViewById(R.id.authorTimeText);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // keep the toolbar below the translucent status bar
            final CoordinatorLayout.LayoutParams params
                    = (CoordinatorLayout.LayoutParams) toolbar.getLayoutParams();

            params.topMargin = ScreenUtils.getStatusBarHeight(this);

            toolbar.setLayoutParams(params);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The spacer always gets the status bar's height but is made visible only where the status
        // bar is translucent.
        statusBarSpace = findViewById(R.id.statusBarSpace);
        final CoordinatorLayout.LayoutParams params
                = (CoordinatorLayout.LayoutParams) statusBarSpace.getLayoutParams();
        params.height = ScreenUtils.getStatusBarHeight(this);
        statusBarSpace.setLayoutParams(params);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarSpace.setVisibility(View.VISIBLE);
        }

        // Example: with an action bar height of 168 and a status bar height of 72, the profile
        // layout starts 240 below the top on KitKat and later, and 168 before.
        ViewGroup.MarginLayoutParams profileParams = (ViewGroup.MarginLayoutParams) profileLayout.getLayoutParams();

        profileParams.topMargin = ScreenUtils.getActionBarHeight(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            profileParams.topMargin += ScreenUtils.getStatusBarHeight(this);
        }

        profileLayout.setLayoutParams(profileParams);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Reads showProfile and the views found above, so it must run after both.
        setupListeners();

        // The tag given here is how onActivityResult finds the list fragment later.
        if (showProfile) {
            if (activityType == 0) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.contentContainer,
                                RemarkListFragment.newProfileInstance(person),
                                "tag_profile_fragment")
                        .commit();
            } else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.contentContainer,
                                RemarkListFragment.newThingInstance(thing),
                                "tag_profile_fragment")
                        .commit();
            }

            // With isProfileHeader still true, this hides the overlay views until a remark
            // broadcast arrives.
            bindRemark(null);
        } else {
            // Added without the tag, so activity results are not forwarded to it.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.contentContainer,
                            FriendRequestFragment.newInstance(person, username))
                    .commit();
        }

        enableHomeButton();

        // Created last; handleRemark relies on it for remarks by other users.
        snackHelper = new QuickReplyView(this, coordinator);
    }

    /**
     * Sends a logged-out user with a view link to login, storing the link in ShareState first.
     * finish() ends the activity only after onCreate returns, so onCreate continues past this
     * call.
     */
    private void checkLoginRedirect() {
        if (getIntent() != null) {
            final Intent intent = getIntent();
            if (intent.getAction() != null
                    && intent.getAction().equals(Intent.ACTION_VIEW)
                    && !AccountUtils.isLoggedIn(this)) {
                ShareState.getInstance().setHandleViewIntent(true);
                ShareState.getInstance().setBrowseViewUri(intent.getData());
                LoginSelectActivity.launch(this);
                finish();
            }
        }
    }

    /**
     * For the profile view, the snackbar is pinned bottom-centre with its own behaviour, the
     * reply, fab and favorite buttons route to onClick, and the update receiver is registered.
     * Otherwise the snackbar and profile layout are removed from the layout.
     */
    private void setupListeners() {
        if (showProfile) {
            final CoordinatorLayout.LayoutParams params
                    = (CoordinatorLayout.LayoutParams) snackBar.getLayoutParams();

            params.setBehavior(new RemarkSnackBarLayout.Behavior());
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            snackBar.setLayoutParams(params);

            replyButton.setOnClickListener(this);
            fab.setOnClickListener(this);
            favButton.setOnClickListener(this);

            // register broadcast receiver for updating remark
            LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                    new IntentFilter("com.ralnevia.android.local.broadcast.update.current.profile.remark"));
        } else {
            snackBar.setVisibility(View.GONE);
            profileLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Unregisters under the same showProfile test used to register, so the receiver is removed
     * exactly when it was added.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregister the broadcast receiver
        if (showProfile) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(updateReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_profile, menu);
        return true;
    }

    /**
     * Up navigation simply closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the screen for a person with activityType 0; a null context does nothing.
     */
    public static void start(final Context ctx, final Person person) {
        if (ctx != null) {
            final Intent intent = new Intent(ctx, UserProfileActivity.class);
            intent.putExtra("activity_type_extra", 0);
            intent.putExtra("person_extra", person);
            ctx.startActivity(intent);
        }
    }

    @Override
    public void onRequestStart() {

    }

    public void onRemarkUpdated(final RemarkPB remark) {

    }

    public void showErrorSnackbar(final RemarkPB remark) {
        showSnackbar(R.string.quick_reply_send_error,
                R.string.action_retry,
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                    }
                });
    }

    @Override
    public void onFailure() {

    }

    @Override
    public void onInteraction(final Uri uri, final Bundle args, final String fromClass) {

    }

    @Override
    public String getClassName() {
        return "UserProfileActivity";
    }

    /**
     * The reply button acts on the current remark. The favorite button calls the favorite action
     * only for the user's own remark, with this activity as the listener.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.quickSnapBtn:
                handleRemark(remark);
                break;
            case R.id.favButton:
                if (remark != null && UserSession.isCurrentUser(remark.actor)) {
                    RemarkActions.getInstance().favorite(this, remark, this, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Own remarks open the seen-by sheet, and other users' remarks toggle the quick reply panel. A
     * null remark does nothing.
     */
    private void handleRemark(final RemarkPB remark) {
        if (remark != null) {
            if (UserSession.isCurrentUser(remark.actor)) {
                showBottomSheet(remark);
            } else {
                snackHelper.toggleVisibility(remark);
            }
        }
    }

    /**
     * The sheet is shown before SeenByTask runs, and the task receives the sheet to fill.
     */
    private void showBottomSheet(final RemarkPB remark) {
        final BottomSheet bottomSheet
                = new BottomSheet.Builder(this)
                .title(R.string.remark_seen_by_title)
                .build();

        bottomSheet.show();

        new MainActivity.SeenByTask(bottomSheet, this)
                .execute(remark);
    }

    /**
     * Works in two modes. Header mode hides the overlay and makes the toolbar and spacer
     * transparent so the header image shows beneath the status bar. Otherwise the overlay shows on
     * solid bars, and for a non-null remark the profile row and header get the author, time and
     * text. The button set depends on whether the current user wrote the remark.
     */
    private void bindRemark(final RemarkPB remark) {
        if (isProfileHeader) {
            snackBar.setVisibility(View.INVISIBLE);
            profileLayout.setVisibility(View.INVISIBLE);
            headerContainer.setVisibility(View.INVISIBLE);
            favButton.setVisibility(View.INVISIBLE);

            // need to set transparent background
            // so that profile header image can be shown underneath the status bar
            toolbar.setBackgroundResource(android.R.color.transparent);
            // Alpha is zero in this ARGB value, so the spacer is fully transparent.
            statusBarSpace.setBackgroundColor(0x00000000);
        } else {
            snackBar.setVisibility(View.VISIBLE);
            profileLayout.setVisibility(View.VISIBLE);

            // need to set solid color background
            toolbar.setBackgroundResource(R.drawable.actionbar_bg_color_solid);
            statusBarSpace.setBackgroundColor(getResources()
                    .getColor(R.color.new_refresh_red_stop));

            if (remark != null) {
                // For the user's own remark, share is hidden, the reply button takes the
                // magnifying glass icon that leads to the seen-by sheet, and the favorite button
                // shows the current state.
                if (UserSession.isCurrentUser(remark.actor)) {
                    shareButton.setVisibility(View.INVISIBLE);
                    replyButton.setImageResource(R.drawable.ic_magnifying_glass);
                    favButton.setVisibility(View.VISIBLE);

                    if (remark.fav) {
                        favButton.setImageResource(R.drawable.ic_favorite);
                    } else {
                        favButton.setImageResource(R.drawable.ic_not_favorite);
                    }
                } else {
                    shareButton.setVisibility(View.VISIBLE);
                    replyButton.setImageResource(R.drawable.ic_action_favorite_bt);
                    favButton.setVisibility(View.GONE);
                }

                nameText.setText(RemarkUtils.getDisplayName(remark.actor));
                badgeText.setVisibility(View.GONE);
                statusText.setText(R.string.profile_status_caught);

                // Both time labels format remark.time the same way, as remark timestamps.
                TimeStamp timeStamp
                        = new TimeStamp.TimeStampBuilder(this)
                        .setSeconds(remark.time)
                        .setType(TimeStamp.TimeStampType.TIME_STAMP_TYPE_REMARK)
                        .build();

                String timeText = timeStamp.format();

                this.timeText.setText(timeText);
                messageText.setText(remark.message);

                headerContainer.setVisibility(View.VISIBLE);
                headerName.setText(RemarkUtils.getDisplayName(remark.actor));

                TimeStamp headerTimeStamp
                        = new TimeStamp.TimeStampBuilder(this)
                        .setSeconds(remark.time)
                        .setType(TimeStamp.TimeStampType.TIME_STAMP_TYPE_REMARK)
                        .build();

                String headerTimeText = headerTimeStamp.format();

                headerTime.setText(headerTimeText);
                // The suffix is appended as is to the author's photo URL.
                avatarView.setImageURI(
                        Uri.parse(remark.actor.profilePhoto + "!150webp"));
                avatarView.setRemarkPB(remark);
            }
        }
    }

    /**
     * Delivers only when ctx is a UserProfileActivity. sendBroadcastSync runs registered receivers
     * before returning, so bindRemark has finished by the time this returns. With no receiver
     * registered (showProfile false), nothing happens.
     */
    public static void broadcastUpdate(final Context ctx,
                                       final RemarkPB remark,
                                       final boolean isProfileHeader) {
        if (ctx instanceof UserProfileActivity) {
            final Intent intent = new Intent("com.ralnevia.android.local.broadcast.update.current.profile.remark");
            intent.putExtra("com.ralnevia.android.local.broadcast.update.current.remark.extra", remark);
            intent.putExtra("com.ralnevia.android.local.broadcast.update.current.remark.is.profile.header.extra", isProfileHeader);
            LocalBroadcastManager.getInstance(ctx).sendBroadcastSync(intent);
        }
    }

    /**
     * Opens the screen for a thing with activityType 1, adding a fade transition when started from
     * an activity.
     */
    public static void startForThing(final Context ctx, final ThingPB thing) {
        if (ctx != null) {
            final Intent intent = new Intent(ctx, UserProfileActivity.class);
            intent.putExtra("activity_type_extra", 1);
            intent.putExtra("thing_extra", thing);
            ctx.startActivity(intent);

            if (ctx instanceof Activity) {
                ((Activity) ctx).overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }
        }
    }

    /**
     * Redraws with the given remark, then copies its favorite flag to the stored remark. favId is
     * copied only when favorited, so unfavoriting leaves the old id in place.
     */
    public void updateFavorite(final RemarkProtos.RemarkPB remark) {
        bindRemark(remark);

        if (remark.fav) {
            this.remark.favId = remark.favId;
        }

        this.remark.fav = remark.fav;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Results are forwarded only to the tagged list fragment; the friend-request fragment never
     * receives them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (getSupportFragmentManager().findFragmentByTag("tag_profile_fragment") != null) {
            getSupportFragmentManager().findFragmentByTag("tag_profile_fragment")
                    .onActivityResult(requestCode, resultCode, data);
        }
    }
}
