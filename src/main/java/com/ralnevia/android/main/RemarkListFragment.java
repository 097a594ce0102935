/*
 * Shows a vertically paged list of remarks in one of four modes set by the factory methods: a
 * person's profile, a thing, the home feed, or a fixed list passed in. Data arrives two ways. A
 * CursorLoader over the local remark table fills the adapter through onLoadFinished. Network list
 * calls answer through success, which saves the page to the database and then appends older
 * remarks, rebuilds the home adapter directly, or restarts the loader so the saved rows are shown.
 * The field currentPosition is kept in step with the recycler and an adapter data observer, and
 * syncCurrentRemark uses it to broadcast the shown remark, mark it seen, start paging and prepare
 * neighbours; video playback, delete and report, screenshot reports and the doodle layer also act
 * on the item at that position. A chosen profile photo comes back through onActivityResult, is
 * normalized on a background task, uploaded, and then written to the profile over the API.
 */
package com.ralnevia.android.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.ralnevia.android.Analytics;
import com.ralnevia.android.AppConfig;
import com.ralnevia.android.Badge;
import com.ralnevia.android.BaseBroadcastFragment;
import com.ralnevia.android.MainActivity;
import com.ralnevia.android.PhotoUploadManager;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkActivity;
import com.ralnevia.android.RemarkContentProvider;
import com.ralnevia.android.ScreenshotMonitor;
import com.ralnevia.android.UserProfileActivity;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.adapter.RemarkListAdapter;
import com.ralnevia.android.adapter.RemarkViewHolder;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.LocalizedTokenInterceptor;
import com.ralnevia.android.api.ModelBroadcaster;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.RemarkActions;
import com.ralnevia.android.api.RemarkListenerAdapter;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.medialoader.VideoPlayerController;
import com.ralnevia.android.message.MessageManager;
import com.ralnevia.android.meta.ListItemWrapper;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.nano.RemarkProtos.Person;
import com.ralnevia.android.nano.RemarkProtos.RemarkList;
import com.ralnevia.android.nano.RemarkProtos.RemarkPB;
import com.ralnevia.android.nano.RemarkProtos.ThingPB;
import com.ralnevia.android.snap.EditPhotoActivity;
import com.ralnevia.android.util.BitmapUtils;
import com.ralnevia.android.util.FFmpegUtils;
import com.ralnevia.android.util.FileUtils;
import com.ralnevia.android.util.ImageCacheHelper;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.MediaUrlHelper;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.util.UiUtils;
import com.ralnevia.android.widget.RemarkEditModeLayout;
import com.ralnevia.android.widget.RemarkRecyclerView;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.android.ParcelableMessageNano;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the loader, refresh, upload, screenshot, edit-mode and list-request callbacks itself,
 * so each of them arrives here with no wrapper object. The Retrofit Callback is shared by every
 * list request, so success tells pages apart by the loadingOlder flag, not by which call was made.
 */
public class RemarkListFragment extends BaseBroadcastFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnLongClickListener, UpCancellationSignal, UpProgressHandler,
        PhotoUploadManager.UploadListener, ScreenshotMonitor.ScreenshotListener,
        RemarkEditModeLayout.EditModeListener, SwipyRefreshLayout.OnRefreshListener, Callback<Response> {
    private static final String logTag = RemarkListFragment.class.getSimpleName();

    /**
     * Replaced, not updated, on each full load; each new instance gets adapterObserver registered,
     * and onDetach unregisters the instance held at that time.
     */
    private RemarkListAdapter adapter;
    private Person person;
    private ThingPB thing;
    private RemarkRecyclerView recyclerView;
    private InputMethodManager inputMethodManager;
    /**
     * Set from the arguments in onCreate: 0 person profile, 1 thing, 2 home feed, 3 fixed remark
     * list. It picks the loader query, the refresh setup, the request sent and how each result is
     * applied.
     */
    private int fragmentType = 0;
    private OnInteractionListener callbacks;
    /**
     * Last page index reported by onPageSelected; onResume reads it so the home feed watches for
     * screenshots only while the pager is on page 0.
     */
    private int pagerPosition;
    /**
     * Index of the shown item in the adapter, counting the header item that profile and thing
     * modes put at index 0; copied from the recycler in syncCurrentRemark and moved by
     * adapterObserver, resetToTop and advanceToNext.
     */
    private int currentPosition;
    /**
     * Edit layer of the holder that showEditMode last opened; it is kept after being hidden, so
     * isEditing and dispatchEditTouch go on reading the same layer.
     */
    private RemarkEditModeLayout editModeLayout;
    /**
     * True only while the last onPageSelected call found this fragment on its visible page;
     * onStart restarts playback only then.
     */
    private boolean isPageVisible = false;
    private SwipyRefreshLayout refreshLayout;
    /**
     * Chooses between paging, which sends the id of the last item, and a full reload.
     * syncCurrentRemark sets it, onRefresh and refreshFeed clear it, and loadRemarks and success
     * read it.
     */
    private boolean loadingOlder = false;
    /**
     * Paging id sent with profile and home requests; null on a full reload or when the last
     * adapter item is not a remark.
     */
    private String lastRemarkId = null;
    /**
     * WebP file written by PhotoSaveTask and then read by the upload, the preview, the local cache
     * and the retry path, so it must be set before uploadProfilePhoto runs.
     */
    private File photoFile;
    /**
     * Passes this fragment as both progress handler and cancellation signal; used only on the
     * PHOTO_SERVICE_TYPE_QINIU upload path.
     */
    private UploadOptions uploader = new UploadOptions(null, null, false, this, this);
    /**
     * Only set in mode 3; advanceToNext indexes it with currentPosition and bounds it by its size.
     */
    private ArrayList<RemarkPB> remarks;

    /**
     * Home mode carries no model: the feed comes from the whole local table and from the home list
     * request.
     */
    public static RemarkListFragment newHomeInstance() {
        RemarkListFragment fragment = new RemarkListFragment();
        Bundle args = new Bundle();
        args.putInt("fragment_type_extra", 2);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Profile mode; onCreate also sends a person view event and, for the signed-in user, sets the
     * self badge state.
     */
    public static RemarkListFragment newProfileInstance(Person person) {
        RemarkListFragment fragment = new RemarkListFragment();
        Bundle args = new Bundle();
        args.putParcelable("profile_fragment_arg_person", person);
        args.putInt("fragment_type_extra", 0);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Thing mode; its refresh gesture is disabled and its single list request sends no paging id.
     */
    public static RemarkListFragment newThingInstance(ThingPB thing) {
        RemarkListFragment fragment = new RemarkListFragment();
        Bundle args = new Bundle();
        args.putParcelable("profile_fragment_arg_thing", thing);
        args.putInt("fragment_type_extra", 1);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Mode 3 shows exactly these remarks, with no loader query and no network request, and the
     * recycler is made to bypass touch.
     */
    public static RemarkListFragment newRemarksInstance(ArrayList<RemarkPB> remarks) {
        RemarkListFragment fragment = new RemarkListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("profile_fragment_arg_remarks", remarks);
        args.putInt("fragment_type_extra", 3);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads the mode and its model before any view exists, because onCreateView, the loader and
     * the first request all depend on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            fragmentType = getArguments().getInt("fragment_type_extra", 0);
            switch (fragmentType) {
                case 0:
                    person = getArguments().getParcelable("profile_fragment_arg_person");

                    // Opening one's own profile stores BADGE_ME as true in the local badge state.
                    if (UserSession.isCurrentUser(person)) {
                        RemarkDbHelper.saveBadgeState(getContext(), Badge.BADGE_ME, true);
                    }

                    Analytics.sendEvent(Analytics.AnalyticsCategory.ANALYTICS_CATEGORY_PERSON, Analytics.AnalyticsAction.ANALYTICS_ACTION_VIEW);

                    break;
                case 1:
                    thing = getArguments().getParcelable("profile_fragment_arg_thing");
                    break;
                case 3:
                    remarks = getArguments().getParcelableArrayList("profile_fragment_arg_remarks");
                    break;
                default:
                    break;
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Sizes the root to the full screen, finds the views, sets up refresh for the mode, then
     * starts the loader and the first request; both must come after the views exist, because their
     * results fill the recycler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = R.layout.remark_frame_with_recycler;

        View layoutView = inflater.inflate(layout, container, false);
        DisplayMetrics metrics = new DisplayMetrics();
        ViewGroup.LayoutParams params = layoutView.getLayoutParams();
        // Starts from the app display size, which can leave out the navigation bar, then on API 17
        // and up replaces it with the real display size so each page covers the whole screen.
        params.width = getResources().getDisplayMetrics().widthPixels;
        params.height = getResources().getDisplayMetrics().heightPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            params.width = metrics.widthPixels;
            params.height = metrics.heightPixels;
        }

        layoutView.setLayoutParams(params);

        // Taken from the application context; used to hide the keyboard when the list or the pager
        // moves away from the top item.
        inputMethodManager = (InputMethodManager) getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        refreshLayout = (SwipyRefreshLayout) layoutView.findViewById(R.id.remark_swipe_layout);
        // Only a pull from the top refreshes; older pages load from scrolling in
        // syncCurrentRemark, not from this layout.
        refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);

        recyclerView = (RemarkRecyclerView) layoutView.findViewById(R.id.remark_recycler);

        // Must run after both findViewById calls, since it configures refreshLayout and
        // recyclerView.
        configureRefreshForMode();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Syncing on SETTLING updates broadcasts, paging and preloads while the list is
                // still moving to its target item; idle and dragging states are ignored.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    syncCurrentRemark();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // The loader shows stored rows first and the request then refreshes them; mode 3 fills the
        // adapter inside initLoader, and loadRemarks sends nothing for it.
        initLoader();
        loadRemarks();

        return layoutView;
    }

    /**
     * Runs each time the shown item may have changed. It reads the position from the recycler,
     * then in order updates the panel state, starts paging when near the end, broadcasts the shown
     * remark and marks it seen, and finally handles the items on both sides.
     */
    private void syncCurrentRemark() {
        if (recyclerView != null) {
            Logger.debug(logTag, "update remark to activity " + recyclerView.getCurrentPosition());

            currentPosition = recyclerView.getCurrentPosition();
            // Only positions 0 and 1 change the panel state, which covers reaching or leaving the
            // top.
            if (adapter != null && (currentPosition == 0 || currentPosition == 1)) {
                adapter.onPanelStateChanged(currentPosition);
            }

            // Paging starts when getUpScroll is true and the position is exactly three items from
            // the end; with 20 items it fires at position 17.
            if (recyclerView.getUpScroll() && adapter != null && currentPosition == adapter.getItemCount() - 3) {
                //load older posts
                loadingOlder = true;
                loadRemarks();
            }

            // At index 0, home treats the item as a remark when it is one; every other mode
            // broadcasts a null remark with the flag set, and in profile and thing modes that
            // index holds the header item.
            if (currentPosition == 0) {
                if (fragmentType == 2) {
                    if (adapter != null && adapter.getWrapper(currentPosition) != null) {
                        if (adapter.getWrapper(currentPosition).getContent() instanceof RemarkPB) {
                            RemarkPB remark = (RemarkPB) adapter.getWrapper(currentPosition).getContent();
                            MainActivity.broadcastRemarkUpdate(getActivity(), remark);

                            if (getContext() != null) {
                                MessageManager.getInstance(getContext()).publishSeen(remark);
                            }
                        }
                    }
                } else {
                    MainActivity.broadcastProfileRemark(getActivity(), null, true);
                    UserProfileActivity.broadcastUpdate(getActivity(), null, true);
                }
            } else {
                // Away from the top item, the keyboard is hidden whenever the input method reports
                // itself active.
                if (inputMethodManager != null && recyclerView != null) {
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                    }
                }

                if (adapter != null && adapter.getWrapper(currentPosition) != null) {

                    ParcelableMessageNano remarkObject = adapter.getWrapper(currentPosition).getContent();
                    if (remarkObject != null && remarkObject instanceof RemarkPB) {
                        RemarkPB remark = (RemarkPB) remarkObject;

                        // Home sends one update to the main activity; other modes send to both the
                        // main activity and the profile screen, as either may host this fragment.
                        if (fragmentType == 2) {
                            MainActivity.broadcastRemarkUpdate(getActivity(), remark);
                        } else {
                            MainActivity.broadcastProfileRemark(getActivity(), remark, false);
                            UserProfileActivity.broadcastUpdate(getActivity(), remark, false);
                        }

                        if (getContext() != null) {
                            MessageManager.getInstance(getContext()).publishSeen(remark);
                        }
                    }
                }
            }

            // The item after the current one has its large image evicted from the image cache and,
            // when it is a video remark, its video preloaded.
            if (adapter != null && adapter.getWrapper(currentPosition + 1) != null) {

                MessageNano nextObject = adapter.getWrapper(currentPosition + 1).getContent();
                if (nextObject != null && nextObject instanceof RemarkPB && getContext() != null) {
                    RemarkPB nextNextRemark = (RemarkPB) nextObject;
                    ImageCacheHelper.evictFromCache(nextNextRemark.picture + "!1080webp");

                    if (nextNextRemark.type == RemarkProtos.REMARK_VIDEO) {
                        VideoPlayerController.preload(getContext(), nextNextRemark.video);
                    }
                }
            }

            // The item before the current one has its large image evicted as well; nothing is
            // preloaded for it.
            if (adapter != null && adapter.getWrapper(currentPosition - 1) != null) {

                MessageNano previousObject = adapter.getWrapper(currentPosition - 1).getContent();
                if (previousObject != null && previousObject instanceof RemarkPB && getContext() != null) {
                    RemarkPB previousRemark = (RemarkPB) previousObject;
                    ImageCacheHelper.evictFromCache(previousRemark.picture + "!1080webp");
                }
            }
        }
    }

    /**
     * Profile and home get pull-to-refresh handled by onRefresh, thing mode disables refresh, and
     * mode 3 makes the list ignore touch so it only moves through advanceToNext.
     */
    private void configureRefreshForMode() {
        switch (fragmentType) {
            case 0:
            case 2:
                refreshLayout.setColorSchemeResources(R.color.colorPrimary);
                refreshLayout.setOnRefreshListener(this);

                if (fragmentType == 0) {
                    // Only the profile gets this background; home keeps the layout's own.
                    recyclerView.setBackgroundResource(R.color.profile_fragment_background);
                }
                break;
            case 1:
                refreshLayout.setEnabled(false);
                break;
            case 3:
                recyclerView.setClickable(false);
                recyclerView.setLongClickable(false);
                recyclerView.setFocusable(false);
                recyclerView.setFocusableInTouchMode(false);
                recyclerView.setByPassAllTouchEvent(true);
                break;
            default:
                break;
        }
    }


    /**
     * Restarts rather than inits, so a new query runs each time; success relies on this to show
     * rows it has just saved. The loader manager is the activity's, so ids 4, 5 and 3 keep the
     * profile, thing and home queries apart from each other.
     */
    private void initLoader() {
        if (getActivity() != null) {
            int id = 3;
            switch (fragmentType) {
                case 0:
                    id = 4;
                    break;
                case 1:
                    id = 5;
                    break;
                case 2:
                    id = 3;
                    break;
                case 3:
                    // Mode 3 needs no query: id -1 marks that the adapter was just filled here
                    // from the argument list.
                    id = -1;
                    populateAdapter(ListItemWrapper.wrapRemarkList(remarks));
                    break;
                default:
                    break;
            }

            if (id != -1) {
                getActivity().getSupportLoaderManager().restartLoader(id, null, this);
            }
        }
    }

    /**
     * Sends the list request for the mode; the reply comes back to success or failure on this
     * fragment. Profile and home pass lastRemarkId as the paging id; thing mode sends none.
     */
    private void loadRemarks() {
        if (fragmentType == 0 || fragmentType == 2) {
            if (loadingOlder) {
                // If the adapter is missing or empty while paging, lastRemarkId keeps the value it
                // held before.
                if (adapter != null && adapter.getItemCount() > 0) {
                    ParcelableMessageNano lastObject = adapter.getWrapper(adapter.getItemCount() - 1).getContent();
                    if (lastObject instanceof RemarkPB) {
                        lastRemarkId = ((RemarkPB) lastObject).id;
                    } else {
                        lastRemarkId = null;
                    }
                }
            } else {
                lastRemarkId = null;
            }

            // Home uses the localized token interceptor; person and thing requests use the plain
            // token interceptor.
            if (fragmentType == 2) {
                ApiClient.createWithInterceptor(new LocalizedTokenInterceptor(UserSession.token))
                        .getApi().listHomeRemarks(null, lastRemarkId, this);
            } else {
                // The signed-in user's own profile uses the self list; any other person uses the
                // user list keyed by that person's id.
                if (person.id == UserSession.userId) {
                    ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token))
                            .getApi().listSelfRemarks((Integer) null, lastRemarkId, this);
                } else {
                    ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token))
                            .getApi().listUserRemarks(person.id, null, lastRemarkId, this);
                }
            }
        } else if (fragmentType == 1) {
            // No paging id is sent, so every thing reply goes through the full-reload branch of
            // success and restarts the loader.
            ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token))
                    .getApi().listThingRemarks(thing.id, null, null, 0, this);
        }
    }

    /**
     * Builds the item list for the mode and replaces the adapter; called from the loader callbacks
     * and, for mode 3, from initLoader. Profile and thing lists start with a header item, while
     * the home list drops live-people items whose actor is missing or not a friend and then puts
     * unsent posts on top.
     */
    private void populateAdapter(List<ListItemWrapper> remarks) {
        List<ListItemWrapper> items = new ArrayList<>();

        switch (fragmentType) {
            case 0:
                items.add(ListItemWrapper.ofPerson(person));
                refreshLayout.setRefreshing(false);
                break;
            case 1:
                items.add(ListItemWrapper.ofThing(thing));
                break;
            case 2:
                int remarkSize = remarks.size();
                for (int i = 0; i < remarkSize; i++) {
                    ListItemWrapper wrapper = remarks.get(i);

                    // Only items with the live-people layout are checked; the size is read again
                    // after each removal so the loop bound follows the shorter list.
                    if (wrapper.getViewType() == R.layout.remark_list_live_people_item) {
                        RemarkPB remark = (RemarkPB) wrapper.getContent();

                        Person actor = remark.actor;
                        if (actor == null || !actor.isFriend) {
                            remarks.remove(i);
                            remarkSize = remarks.size();
                            // the next item has moved into this index
                            i--;
                        }
                    }
                }

                // Unsent posts are read again on every load and placed before every fetched
                // remark, so any that are still waiting start the feed.
                remarks.addAll(0, ListItemWrapper.loadUnsentPosts(getContext()));
                refreshLayout.setRefreshing(false);

                break;
            case 3:
                refreshLayout.setEnabled(false);
                break;
            default:
                break;
        }

        if (remarks != null) {
            items.addAll(remarks);
        }

        if (getActivity() != null) {
            adapter = null;

            if (fragmentType == 2) {
                adapter = new RemarkListAdapter(getActivity(), items, fragmentType);
            } else {
                adapter = new RemarkListAdapter(getActivity(), items, fragmentType);
            }

            // Registered on each new adapter so its later inserts and removals keep
            // currentPosition in step.
            adapter.registerAdapterDataObserver(adapterObserver);

            recyclerView.setAdapter(adapter);

            // Only home syncs at once, so its new top item is broadcast and marked seen without
            // waiting for a scroll.
            if (fragmentType == 2) {
                syncCurrentRemark();
            }
        }
    }

    /**
     * The host must implement OnInteractionListener; any other host fails here, at attach time.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (OnInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Unregisters the observer and the adapter's listeners so later adapter changes no longer
     * reach a detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
        if (adapter != null && adapterObserver != null) {
            adapter.unregisterAdapterDataObserver(adapterObserver);
            adapter.unregisterListeners();
        }

        Logger.debug(logTag, "onDetach");
    }

    /**
     * Profile and mode 3 watch for screenshots whenever resumed, home only while its pager page is
     * 0; thing mode never does. For home, onPageSelected turns the watch on and off as the pager
     * moves.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.debug(logTag, "onResume");
        if ((fragmentType == 2 && pagerPosition == 0)
                || fragmentType == 0 || fragmentType == 3) {
            ScreenshotMonitor.startMonitoring(getContext(), this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the watch whichever method started it.
        ScreenshotMonitor.stopMonitoring();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restarts the shown remark's playback only if the page was visible when last selected.
        if (adapter != null && getContext() != null && isPageVisible) {
            RemarkPB remark = adapter.getRemarkAt(currentPosition);
            VideoPlayerController.sendStartPlayback(getContext(), remark);
        }
    }

    /**
     * When the screen goes away, the adapter's photo URIs are handed to the image prefetcher and
     * the shown remark's playback is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (adapter != null) {
            ImageCacheHelper.prefetchImages(adapter.getPhotoUris());

            RemarkPB remark = adapter.getRemarkAt(currentPosition);
            if (remark != null && getContext() != null) {
                VideoPlayerController.sendStopPlayback(getContext(), remark);
            }
        }
    }

    /**
     * Keeps currentPosition valid as the adapter changes. Any removal moves the position back by
     * one whatever range was removed, clamped at 0: at position 5 it becomes 4, at 0 it stays 0.
     * Each change ends with a sync.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            Logger.debug(logTag, "onItemRangeRemoved " + positionStart + " " + itemCount);

            currentPosition--;
            if (currentPosition < 0) {
                currentPosition = 0;
            }

            if (recyclerView != null) {
                recyclerView.setCurrentPosition(currentPosition);
            }

            syncCurrentRemark();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            // Inserts are tracked only for home inside MainActivity, and only when they start at
            // index 0; inserts further down, as when paging appends, leave the position alone.
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                if (fragmentType == 2) {
                    Logger.debug(logTag, "onItemRangeInserted " + positionStart + " " + itemCount + " " + currentPosition);

                    if (positionStart == 0) {
                        currentPosition = 0;

                        recyclerView.setCurrentPosition(currentPosition);
                        syncCurrentRemark();
                    }
                }
            }
        }
    };

    /**
     * Receives the host pager's page index. Home counts as visible on page 0, and the profile on
     * page 4 once it has left its header item; visibility starts or stops playback of the shown
     * remark.
     */
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        Logger.debug(logTag, "on fragment selected " + position);

        pagerPosition = position;
        if (fragmentType == 2 && position != 0) {
            // Leaving the home page hides the keyboard.
            inputMethodManager.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
        }

        // When another page is selected, the adapter's photos are handed to the prefetcher.
        if ((fragmentType == 0 && position != 4)
                || (fragmentType == 2 && position != 0)) {
            if (adapter != null) {
                ImageCacheHelper.prefetchImages(adapter.getPhotoUris());
            }
        }

        if (fragmentType == 2) {
            if (position == 0) {
                ScreenshotMonitor.startMonitoring(getContext(), this);
                Logger.debug(logTag, "screenshot detector");
            } else {
                ScreenshotMonitor.stopMonitoring();
                Logger.debug(logTag, "remove screenshot detector");
            }
        }

        // A profile on page 4 still at its header item, position 0, counts as not visible, so no
        // playback starts there.
        if ((position == 0 && fragmentType == 2)
                || (position == 4 && fragmentType == 0 && currentPosition != 0)) {
            isPageVisible = true;
            if (adapter != null) {
                RemarkPB remark = adapter.getRemarkAt(currentPosition);
                if (remark != null) {
                    VideoPlayerController.sendStartPlayback(getContext(), remark);
                }
            }
        } else {
            // Playback of the shown remark stops before the flag is cleared.
            if (adapter != null) {
                RemarkPB remark = adapter.getRemarkAt(currentPosition);
                if (remark != null) {
                    VideoPlayerController.sendStopPlayback(getContext(), remark);
                }
            }

            isPageVisible = false;
        }
    }

    /**
     * Handles every list reply. The page is pruned and saved in the local table first, then
     * applied: paging appends to the adapter, a full home reload builds a new adapter from the
     * reply plus unsent posts, and any other full reload restarts the loader so the saved rows
     * come back through onLoadFinished. Every reply ends with a new-feed broadcast carrying false.
     */
    @Override
    public void success(Response response, Response rawResponse) {
        if (response != null) {
            // With a null list, saving is skipped and a home full reload leaves the adapter as it
            // was.
            RemarkList remarkList = new ProtoResponse<RemarkList>(response).parseBody(RemarkList.class);

            if (getActivity() != null && remarkList != null) {
                RemarkDbHelper.pruneRemarks(getActivity(), remarkList.remarks);
                RemarkDbHelper.saveRemarks(getActivity(), remarkList.remarks);
            }

            // Paging applies only to home and profile, and an empty page appends nothing.
            // loadingOlder is not cleared here; only onRefresh and refreshFeed clear it.
            if ((fragmentType == 2 || fragmentType == 0) && loadingOlder) {
                if (adapter != null && remarkList != null && remarkList.remarks != null && remarkList.remarks.length > 0) {
                    adapter.addRemarks(remarkList.remarks);
                }
            } else {
                refreshLayout.setRefreshing(false);

                if (fragmentType == 2) {
                    if (getContext() != null && remarkList != null && remarkList.remarks != null) {
                        List<ListItemWrapper> items = ListItemWrapper.wrapRemarkArray(remarkList.remarks);
                        items.addAll(0, ListItemWrapper.loadUnsentPosts(getActivity()));

                        // The stored feed is older than this page: a load of it still under way
                        // must not replace the page when it ends.
                        getActivity().getSupportLoaderManager().destroyLoader(3);
                        adapter = null;
                        // Follows populateAdapter's home path, except that live-people items are
                        // not filtered out here.
                        adapter = new RemarkListAdapter(getContext(), items, fragmentType);
                        adapter.registerAdapterDataObserver(adapterObserver);
                        recyclerView.setAdapter(adapter);

                        syncCurrentRemark();
                    }
                } else {
                    // Reloads from the saved table, so the loader's query and sort, not the
                    // reply's order, decide what is shown.
                    initLoader();
                }
            }
        }

        MainActivity.broadcastNewFeed(getContext(), false);
    }

    /**
     * Only the spinner stops; the adapter, loadingOlder and lastRemarkId stay as they were.
     */
    @Override
    public void failure(RetrofitError error) {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Opens the view's context menu, whose choice comes back to onContextItemSelected; returning
     * true consumes the long press.
     */
    @Override
    public boolean onLongClick(View v) {
        v.showContextMenu();
        return true;
    }

    /**
     * Both actions use the remark at currentPosition at the time of the choice, and results are
     * reported by a snackbar broadcast to the hosting activity. The item is then passed to the
     * superclass, whose result is returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.remark_delete:
                if (adapter.getRemarkAt(currentPosition) != null) {
                    RemarkActions.getInstance().delete(getActivity(), adapter.getRemarkAt(currentPosition), new RemarkListenerAdapter() {
                        @Override
                        public void handleCreate(RemarkPB remark) {
                            super.handleCreate(remark);

                            if (getActivity() != null) {
                                if (getActivity() instanceof MainActivity) {
                                    MainActivity.sendSnackbarBroadcast(getActivity(), R.string.message_remark_delete_success, -1, null);
                                } else {
                                    UserProfileActivity.sendSnackbarBroadcast(getActivity(), R.string.message_remark_delete_success, -1, null);
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            super.onFailure();
                            if (getActivity() != null && getActivity() instanceof MainActivity) {
                                MainActivity.sendSnackbarBroadcast(getActivity(), R.string.message_remark_delete_failed,
                                        R.string.message_retry, null);
                            } else if (getActivity() instanceof UserProfileActivity) {
                                UserProfileActivity.sendSnackbarBroadcast(getActivity(), R.string.message_remark_delete_failed,
                                        R.string.message_retry, null);
                            }
                        }
                    });
                }

                break;
            case R.id.remark_report:
                if (adapter.getRemarkAt(currentPosition) != null) {
                    // Only a successful report is announced.
                    RemarkActions.getInstance().report(adapter.getRemarkAt(currentPosition), new RemarkListenerAdapter() {
                        @Override
                        public void handleCreate(RemarkPB remark) {
                            super.handleCreate(remark);

                            if (getActivity() != null) {
                                if (getActivity() instanceof MainActivity) {
                                    MainActivity.sendSnackbarBroadcast(getActivity(), R.string.message_remark_report_success, -1, null);
                                } else if (getActivity() instanceof UserProfileActivity) {
                                    UserProfileActivity.sendSnackbarBroadcast(getActivity(), R.string.message_remark_report_success, -1, null);
                                }
                            }
                        }
                    });
                }

                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Request code 0 returns the chosen photo as a File extra. Saving runs off the main thread in
     * PhotoSaveTask, which starts the upload when it is done; other codes and results other than
     * OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(logTag, "on activity result");

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    File file = (File) data.getSerializableExtra("select_photo_photo");

                    new PhotoSaveTask().execute(file);

                    break;
            }
        }
    }

    /**
     * Cancellation signal for the options in uploader; returning false means an upload started
     * with them is never cancelled from here.
     */
    @Override
    public boolean isCancelled() {
        return false;
    }

    /**
     * Progress is only logged, with its key and value.
     */
    @Override
    public void progress(String key, double percent) {
        Logger.debug(logTag, key + " " + percent);
    }

    @Override
    public void onErrorCode(int errorCode) {

    }

    @Override
    public void onUploadError(int errorCode, String msg) {

    }

    @Override
    public void onStateChanged(com.tencent.upload.task.UploadTask.UploadTaskState state) {

    }

    /**
     * Upload result for photoFile. On success the file is cached under the uploaded path with the
     * small-size suffix and the profile is updated with that path and the configured service type;
     * on failure a retry snackbar is shown.
     */
    @Override
    public void complete(String cosPath, ResponseInfo info, JSONObject response) {
        if (info != null && info.isOK()) {
            MediaUrlHelper.cacheFileWithHost(getContext(), cosPath, info,
                    "!150webp", photoFile.getAbsolutePath());

            updateProfilePhoto(cosPath, AppConfig.photoServiceType, null);
        } else {
            showPhotoUploadRetry();
        }
    }

    /**
     * The query follows the mode, not the id: profile rows by author id whose ids match the glob,
     * which keeps only ids with at least one digit; thing rows by thing id; every other mode reads
     * all rows. All of them leave out rows whose remark_expired is -1 and sort newest first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (fragmentType == 0) {
            return new CursorLoader(getActivity(), RemarkContentProvider.RemarkColumns.contentUri,
                    RemarkContentProvider.RemarkColumns.columns,
                    "remark_author_id = ? and remark_expired != ? and remark_id glob ?",
                    new String[]{String.valueOf(person.id), String.valueOf(-1), "*[0-9]*"},
                    "remark_time desc");
        } else if (fragmentType == 1) {
            return new CursorLoader(getActivity(), RemarkContentProvider.RemarkColumns.contentUri,
                    RemarkContentProvider.RemarkColumns.columns,
                    "remark_thing_id = ? and remark_expired != ?",
                    new String[]{String.valueOf(thing.id), String.valueOf(-1)},
                    "remark_time desc");
        } else {
            return new CursorLoader(getActivity(), RemarkContentProvider.RemarkColumns.contentUri,
                    RemarkContentProvider.RemarkColumns.columns,
                    "remark_expired != ?",
                    new String[]{String.valueOf(-1)}, "remark_time desc");
        }
    }

    /**
     * Every finished load, first or repeated, rebuilds the adapter from the cursor rows.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        populateAdapter(ListItemWrapper.wrapRemarkList(RemarkDbHelper.remarksFromCursor(getActivity(), cursor)));
    }

    /**
     * On reset the adapter is rebuilt from an empty list: only the header in profile and thing
     * modes, only unsent posts in home.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        populateAdapter(ListItemWrapper.emptyList());
    }

    /**
     * Reports the remark shown when the screenshot was taken; the uri and path are only logged.
     */
    @Override
    public void onScreenshot(Uri uri, String path) {
        Logger.debug(logTag, "onScreenshotTaken " + uri.toString() + " " + path);
        ScreenshotMonitor.sendScreenshotRemark(getContext(), adapter.getRemarkAt(currentPosition));
    }

    /**
     * A pull always asks for the newest page, never an older one.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
        loadingOlder = false;
        loadRemarks();
    }

    /**
     * Opens the doodle layer on the holder at currentPosition and makes this fragment its
     * listener; nothing happens if no holder is found there.
     */
    public void showEditMode() {
        if (adapter != null && adapter.getHolders() != null) {
            RemarkViewHolder holder = adapter.getHolders().get(currentPosition);
            if (holder != null) {
                editModeLayout = holder.getEditModeLayout();
                editModeLayout.setEditEventListener(this);
                editModeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tells the host that no doodle was made by passing nulls, then hides the layer on the current
     * holder. Each host type is checked on its own.
     */
    @Override
    public void onEditDiscard() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onPhotoCaptured((Bitmap) null, null);
        }

        if (getActivity() instanceof RemarkActivity) {
            ((RemarkActivity) getActivity()).returnFromDoodle(null, null);
        }

        RemarkViewHolder holder = adapter.getHolders().get(currentPosition);
        if (holder != null) {
            holder.getEditModeLayout().setVisibility(View.GONE);
        }
    }

    /**
     * Captures the current item view and the brush-and-text layer as two bitmaps and hands them to
     * the host activity. For a video remark the cover image is shown only around the capture and
     * hidden again after it; the edit layer is hidden only after the bitmaps are handed over.
     */
    @Override
    public void onEditSave() {
        RemarkViewHolder holder = adapter.getHolders().get(currentPosition);
        RemarkPB remark = adapter.getRemarkAt(currentPosition);
        int type = 0;
        if (remark != null) {
            type = remark.type;
        }

        if (holder != null && getActivity() instanceof MainActivity) {
            if (type == RemarkProtos.REMARK_VIDEO) {
                holder.getCoverImage().setVisibility(View.VISIBLE);
            }

            // The controls are hidden before the item view and brush layers are read, so the
            // captured bitmaps do not include them.
            holder.getEditModeLayout().hideControls();
            ((MainActivity) getActivity()).onPhotoCaptured(holder.getItemView().getDrawingCache(),
                    holder.getEditModeLayout().getBrushAndTextDrawingCache());
            holder.getEditModeLayout().setVisibility(View.GONE);

            if (type == RemarkProtos.REMARK_VIDEO) {
                holder.getCoverImage().setVisibility(View.GONE);
            }
        }

        if (holder != null && getActivity() instanceof RemarkActivity) {
            if (type == RemarkProtos.REMARK_VIDEO) {
                holder.getCoverImage().setVisibility(View.VISIBLE);
            }

            holder.getCoverImage().setVisibility(View.VISIBLE);
            holder.getEditModeLayout().hideControls();
            ((RemarkActivity) getActivity()).returnFromDoodle(holder.getItemView().getDrawingCache(),
                    holder.getEditModeLayout().getBrushAndTextDrawingCache());
            holder.getEditModeLayout().setVisibility(View.GONE);

            if (type == RemarkProtos.REMARK_VIDEO) {
                holder.getCoverImage().setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view holder of the item now shown, or null while none is bound.
     */
    public RemarkViewHolder getCurrentHolder() {
        return adapter != null ? adapter.getHolders().get(currentPosition) : null;
    }

    /**
     * Whether the doodle layer of the current item is showing.
     */
    public boolean isEditing() {
        return editModeLayout != null && editModeLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Forwards a touch to the open edit layer and reports it handled even when there is no layer,
     * so the caller treats it as consumed.
     */
    public boolean dispatchEditTouch(MotionEvent event) {
        if (editModeLayout != null) {
            editModeLayout.dispatchTouchEvent(event);
        }

        return true;
    }

    /**
     * Hides the layer without telling the host, unlike onEditDiscard; editModeLayout is kept, so
     * isEditing then reports false.
     */
    public void hideEditLayer() {
        if (editModeLayout != null) {
            editModeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Decodes the chosen photo, applies its EXIF rotation, crops it to a square, scales it to the
     * remark image width and writes it as WebP to photoFile. Upload starts in onPostExecute, unless
     * decoding failed and null was returned.
     */
    protected class PhotoSaveTask extends AsyncTask<File, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(File... params) {
            // The first decode is sampled toward the remark image width on both sides.
            Bitmap saveBitmap = BitmapUtils.decodeSampledFile(params[0].getAbsolutePath(),
                    getResources().getInteger(R.integer.remark_image_width),
                    getResources().getInteger(R.integer.remark_image_width));

            Bitmap rotationBitmap = null;
            try {
                ExifInterface exifInterface = new ExifInterface(params[0].getAbsolutePath());
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // Rotation works on a second, full-size decode of the same file; once that
                // succeeds, saveBitmap is only freed and not used again.
                rotationBitmap = EditPhotoActivity.rotateBitmap(BitmapFactory.decodeFile(params[0].getAbsolutePath()), orientation);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // With no rotated bitmap, as after an EXIF read error, the task returns null and
            // writes no file.
            if (rotationBitmap != null) {
                // Each step frees its input only when it produced a new bitmap, since a helper may
                // return the same object it was given.
                if (rotationBitmap != saveBitmap) {
                    saveBitmap.recycle();
                }

                Bitmap squareBitmap = BitmapUtils.cropToSquare(rotationBitmap);
                if (squareBitmap != rotationBitmap) {
                    rotationBitmap.recycle();
                }

                // Scales the square to remark_image_width on each side; the false flag turns
                // filtering off.
                Bitmap remarkPhotoBitmap = Bitmap.createScaledBitmap(squareBitmap,
                        getResources().getInteger(R.integer.remark_image_width),
                        getResources().getInteger(R.integer.remark_image_width), false);
                if (remarkPhotoBitmap != squareBitmap) {
                    squareBitmap.recycle();
                }

                // finalBitmap, not the scaled square, is the bitmap that is written and returned.
                Bitmap finalBitmap = BitmapUtils.cropSquareForContext(getActivity(), remarkPhotoBitmap);

                // Assigned on the background thread; the main thread reads it only from
                // onPostExecute onward.
                photoFile = FileUtils.createImageFile(getActivity(), true);

                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(photoFile);
                    // API 14 and up compress to WebP at quality 90 through Bitmap; older levels
                    // write the file through the FFmpeg helper.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        finalBitmap.compress(Bitmap.CompressFormat.WEBP, 90, out);
                    } else {
                        FFmpegUtils.saveBitmapAsWebP(finalBitmap, photoFile.getAbsolutePath());
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return finalBitmap;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // A photo that could not be decoded wrote no file, so there is nothing to upload.
            if (bitmap != null) {
                uploadProfilePhoto();
            }
        }
    }

    /**
     * Offers a retry that uploads the same photoFile again, and sets the adapter's profile photo
     * back to the session's photo, replacing the preview that uploadProfilePhoto set.
     */
    private void showPhotoUploadRetry() {
        showSnackbar(R.string.message_profile_photo_upload_failed, R.string.message_upload_retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadProfilePhoto();
            }
        });

        if (adapter != null) {
            adapter.setProfilePhoto(UserSession.person.profilePhoto);
        }
    }

    /**
     * Starts the upload with the configured service, passing this fragment as the upload listener,
     * then shows the local file at once as a data URL preview, before any result arrives.
     */
    private void uploadProfilePhoto() {
        if (AppConfig.photoServiceType == PhotoUploadManager.ServiceType.PHOTO_SERVICE_TYPE_QINIU) {
            PhotoUploadManager.startUploadWithOptions(getActivity(), photoFile.getAbsolutePath(),
                    PhotoUploadManager.PhotoType.PHOTO_TYPE_PROFILE, this, uploader);
        } else {
            PhotoUploadManager.startUpload(getActivity(), photoFile.getAbsolutePath(),
                    PhotoUploadManager.PhotoType.PHOTO_TYPE_PROFILE, this);
        }

        if (adapter != null) {
            adapter.setProfilePhoto(toBase64DataUrl(photoFile));
        }
    }

    /**
     * Saves the uploaded photo path to the profile through the API, sending the current time in
     * seconds. The session photo changes and is cached only after a SUCCESS code. fullUrl is used
     * only for PHOTO_SERVICE_TYPE_TENCENT, and complete passes null for it.
     */
    private void updateProfilePhoto(final String profilePhoto, final PhotoUploadManager.ServiceType photoServiceType,
                                    final String fullUrl) {
        // Read now: the reply may come after the fragment has left its activity.
        final Resources resources = getResources();
        ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token))
                .getApi().updateProfile(null, profilePhoto, null, null,
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), new Callback<Response>() {
                    @Override
                    public void success(Response response, Response rawResponse) {
                        // A response code other than SUCCESS counts as failure even when the HTTP
                        // call succeeded.
                        if (response == null || RemarkUtils.getResponseCode(response) != RemarkProtos.SUCCESS) {
                            showPhotoUploadRetry();
                        } else {
                            String cachePath = null;

                            switch (photoServiceType) {
                                case PHOTO_SERVICE_TYPE_QINIU:
                                    // Turns the stored path into a full URL by prefixing the CDN
                                    // host string resource.
                                    cachePath = resources.getString(R.string.remark_photo_cdn_host) + profilePhoto;
                                    break;
                                case PHOTO_SERVICE_TYPE_TENCENT:
                                    cachePath = fullUrl;
                                    break;
                            }

                            if (cachePath != null) {
                                // The old photo's entry is evicted from the Fresco pipeline before
                                // the session changes, because the key is built from the old
                                // UserSession.profilePhoto.
                                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().evictFromCache(Uri.parse(UserSession.profilePhoto + "!150webp"));
                                Person me = UserSession.person;

                                // The shared session person is changed in place, then saved and
                                // the session reloaded, so the stored copy and the session agree
                                // before the update broadcast.
                                me.profilePhoto = cachePath;
                                UserSession.profilePhoto = cachePath;

                                // Seeds the image cache entry for the new URL from the local file.
                                ImageCacheHelper.cacheLocalFile(resources, cachePath + "!150webp", photoFile);
                                // Saving and broadcasting need a context; once the fragment is
                                // detached they are skipped, although the session fields above
                                // have already changed.
                                if (getContext() != null) {
                                    RemarkDbHelper.savePersons(getContext().getApplicationContext(), new Person[]{me});

                                    UserSession.load(getContext());
                                    ModelBroadcaster.sendUpdate(getContext(), UserSession.person);
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Only HTTP errors that carry a response show a snackbar; errors without
                        // one are silent.
                        if (error != null && error.getResponse() != null) {
                            UiUtils.showHttpErrorSnackbar(getView(), error.getResponse().getStatus());
                        }
                    }
                });
    }

    /**
     * Reads the whole file into memory and returns it as a WebP data URL, or null when the read
     * falls short or fails. The buffer is sized by available() and one read must fill it: a
     * 40000-byte file needs read to return 40000.
     */
    public static String toBase64DataUrl(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] yourByteArray = new byte[in.available()];
            if (in.read(yourByteArray) == yourByteArray.length) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    return "data:image/webp;base64," + Base64.encodeToString(yourByteArray, Base64.DEFAULT);
                } else {
                    return "data:image/webp;base64," + Base64.encodeToString(yourByteArray, Base64.DEFAULT);
                }
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Analytics screen name by mode; thing mode falls through to the profile name.
     */
    @Override
    public String getScreenName() {
        if (fragmentType == 2) {
            return "Home";
        } else if (fragmentType == 0) {
            return "Profile";
        } else if (fragmentType == 3) {
            return "Remark";
        }

        return "Profile";
    }

    /**
     * Moves the recorded position to the first item and syncs as if the list had been scrolled
     * there; before the view exists it does nothing.
     */
    public void resetToTop() {
        if (recyclerView != null) {
            currentPosition = 0;

            recyclerView.setCurrentPosition(currentPosition);
            syncCurrentRemark();
        }
    }

    /**
     * Mode 3 only: moves one remark forward if one is left, tells a RemarkActivity host which
     * remark now shows, and returns whether it moved. With 3 remarks it advances from positions 0
     * and 1 and returns false at 2.
     */
    public boolean advanceToNext() {
        if (fragmentType == 3 && remarks != null
                && currentPosition < (remarks.size() - 1)) {

            // The position is raised before scrolling, so the scroll and showRemark both use the
            // new index.
            recyclerView.scrollToPosition(++currentPosition);

            if (getActivity() != null && getActivity() instanceof RemarkActivity) {
                ((RemarkActivity) getActivity()).showRemark(remarks.get(currentPosition));
            }

            return true;
        }

        return false;
    }

    /**
     * Adds the auto-refresh action to the filter the base class registers, so onBroadcastReceived
     * receives it.
     */
    @Override
    protected void configureFilter(IntentFilter intentFilter) {
        super.configureFilter(intentFilter);

        intentFilter.addAction("com.ralnevia.android.local.auto.refresh.new.feed");
    }

    /**
     * The superclass sees every action first; only the auto-refresh action is handled here.
     */
    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        super.onBroadcastReceived(context, intent);

        if (intent != null) {
            switch (intent.getAction()) {
                case "com.ralnevia.android.local.auto.refresh.new.feed":
                    refreshFeed();
                    break;
            }
        }
    }

    /**
     * Works like a pull-to-refresh but shows the spinner itself, since no gesture started it;
     * success or failure clears it whenever a request is sent.
     */
    private void refreshFeed() {
        loadingOlder = false;
        refreshLayout.setRefreshing(true);

        loadRemarks();
    }
}
