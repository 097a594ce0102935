/*
 * Compose screen for a short text remark that can carry a photo, video, message and remark type
 * passed in by the launching intent. Tapping the input switches to a search mode: the app bar
 * grows, a search panel animates open from the centre, and text typed in the search field restarts
 * a contact search loader after a 500 ms pause, whose results fill the list. Picking a result
 * copies its text into the input and leaves search mode. The send button slides an upload button
 * into place and then hands a RemarkPostInfo to MainActivity. A second path posts through
 * ApiClient once an upload completes, with the response saved, broadcast and followed by a jump
 * home.
 */
package com.ralnevia.android.snap;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.ralnevia.android.AccountUtils;
import com.ralnevia.android.MainActivity;
import com.ralnevia.android.MainActivity2;
import com.ralnevia.android.PhotoUploadManager;
import com.ralnevia.android.R;
import com.ralnevia.android.UiHandler;
import com.ralnevia.android.ContactSearchLoader;
import com.ralnevia.android.adapter.SearchResultAdapter;
import com.ralnevia.android.adapter.SearchResultViewHolder;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ModelBroadcaster;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.meta.RemarkPostStatus;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.ImageCacheHelper;
import com.ralnevia.android.util.RemarkDbHelper;
import com.tencent.upload.task.UploadTask;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity is itself the listener for clicks, text changes, loader callbacks, upload progress
 * and cancellation, the Retrofit callback and the delayed search Runnable, so every one of these
 * callbacks runs on this one instance and shares its fields.
 */
@Deprecated
@SuppressWarnings("deprecation")
public class InputThingActivity extends MainActivity2 implements Handler.Callback,
        LoaderManager.LoaderCallbacks<List<SearchResultAdapter.SearchResult>>,
        TextWatcher, View.OnClickListener, UpCancellationSignal, UpProgressHandler,
        SearchResultAdapter.OnSearchItemClickListener, PhotoUploadManager.UploadListener,
        Runnable, Callback<Response> {


    private static final String TAG = InputThingActivity.class.getSimpleName();

    /**
     * Holds the pending delayed search posted by afterTextChanged, so that each new keystroke can
     * cancel the previous one before it runs.
     */
    private UiHandler searchHandler = new UiHandler();
    /**
     * Trimmed search text, or null when the search field is empty. onCreateLoader reads it when a
     * loader is built, and onItemClick reads it for view type 3.
     */
    private String query;

    /**
     * Passes this activity as both the progress handler and the cancellation signal, so progress
     * arrives in progress() and cancellation is decided by isCancelled().
     */
    private UploadOptions uploader = new UploadOptions(null, null, false, this, this);
    /**
     * Set in onDestroy and returned by isCancelled, so an upload still running reports itself as
     * cancelled once the screen is gone.
     */
    private boolean destroyed = false;

    private EditText inputField;
    private TextView titleText;

    private RecyclerView resultList;

    private Toolbar toolbar;
    private AppBarLayout appBar;

    private FloatingActionButton sendButton;
    private FloatingActionButton uploadButton;
    /**
     * Vertical distance in window pixels from the send button to the upload button, measured just
     * before the upload slide starts.
     */
    private int uploadIconOffset;
    /**
     * Anchored copy of the send button's layout params, built before it is pushed off screen and
     * put back when the button is released.
     */
    private CoordinatorLayout.LayoutParams savedSendParams;

    private LinearLayout searchPanel;
    private ImageButton closeButton;
    private EditText searchField;
    private ImageView clearButton;

    /**
     * App bar height used in search mode; the two fields below are half of it and half the screen
     * width, recomputed each time search opens.
     */
    private int expandedHeight;
    private int halfScreenWidth;
    private int halfExpandedHeight;

    /**
     * Photo and video files, message and remark type all come from the launching intent's extras.
     * Each stays null, or 0 for the type, when its extra is absent.
     */
    private File photoFile;
    private File videoFile;
    private String message;
    private int remarkType;


    @Override
    public void success(Response response, Response rawResponse) {
        // Retrofit success for the postRemark request made in submitWithKey; both arguments go to
        // handleResponse.
        handleResponse(response, rawResponse);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_thing);

        inputField = (EditText) findViewById(R.id.input);
        titleText = (TextView) findViewById(R.id.title);

        resultList = (RecyclerView) findViewById(R.id.result_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appBar = (AppBarLayout) findViewById(R.id.toolbar_container);

        sendButton = (FloatingActionButton) findViewById(R.id.button);
        uploadButton = (FloatingActionButton) findViewById(R.id.upload_button);

        searchPanel = (LinearLayout) findViewById(R.id.search_panel);
        closeButton = (ImageButton) findViewById(R.id.button_close);
        searchField = (EditText) findViewById(R.id.search_field);
        searchField.setHint(R.string.search_hint);
        clearButton = (ImageView) findViewById(R.id.button_clear);

        setSupportActionBar(toolbar);

        expandedHeight = getResources().getDimensionPixelSize(R.dimen.snap_panel_toolbar_expanded_height);

        inputField.setOnClickListener(this);
        // Keeps the send button's enabled state and icon in step with whether the input has text.
        // On API 10 and lower it uses separate drawables with zero padding.
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    sendButton.setEnabled(false);

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        sendButton.setImageResource(R.drawable.normal_send);
                        sendButton.setPadding(0, 0, 0, 0);
                    } else {
                        sendButton.setImageResource(R.drawable.ic_send_normal_new);

                    }
                } else {
                    sendButton.setEnabled(true);

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        sendButton.setImageResource(R.drawable.active_send);
                        sendButton.setPadding(0, 0, 0, 0);
                    } else {
                        sendButton.setImageResource(R.drawable.ic_send_orange_new);
                    }
                }
            }
        });
        // The input starts empty, so send starts disabled. The watcher above changes this only
        // when the text changes.
        sendButton.setEnabled(false);
        sendButton.setImageResource(R.drawable.ic_send_normal_new);
        sendButton.setOnClickListener(this);

        closeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        // Search field edits go to this activity's afterTextChanged, which debounces the contact
        // search. This is separate from the input field's own watcher.
        searchField.addTextChangedListener(this);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            sendButton.setImageResource(R.drawable.normal_send);
            sendButton.setPadding(0, 0, 0, 0);
        }

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        resultList.setLayoutManager(llm);

        // Each extra is read only when present and the intent is non-null, so missing extras leave
        // the matching field at its default.
        if (getIntent() != null && getIntent().hasExtra("save_edit_photo")) {
            photoFile = (File) getIntent().getSerializableExtra("save_edit_photo");
        }

        if (getIntent() != null && getIntent().hasExtra("save_edit_video")) {
            videoFile = (File) getIntent().getSerializableExtra("save_edit_video");
        }

        if (getIntent() != null && getIntent().hasExtra("save_edit_message")) {
            message = getIntent().getStringExtra("save_edit_message");
        }

        if (getIntent() != null && getIntent().hasExtra("save_edit_remark_type")) {
            remarkType = getIntent().getIntExtra("save_edit_remark_type", 0);
        }

        // Must run after the views are found; it starts the screen outside search mode.
        initSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_friend, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUploadError(final int errorCode, final String msg) {
        // Hides the loading indicator on an upload error; nothing else, such as a retry, is
        // offered here.
        setLoadingVisible(false);
    }

    @Override
    public void onStateChanged(UploadTask.UploadTaskState uploadTaskState) {

    }

    @Override
    public void onErrorCode(int errorCode) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Flag read by isCancelled so an upload in flight can stop after the screen is destroyed.
        destroyed = true;
    }

    @Override
    public void onClick(View v) {
        // Clicking the input opens search mode, and close leaves it. Clear empties the search
        // field, which fires afterTextChanged and so clears the query. Send starts the upload
        // slide.
        switch (v.getId()) {
            case R.id.button_close:
                setSearchMode(false);
                break;

            case R.id.input:
                setSearchMode(true);
                break;

            case R.id.button_clear:
                searchField.setText("");
                break;

            case R.id.button:
                animateToUpload();
                break;
        }
    }

    /**
     * Hides the keyboard, measures how far the upload button sits from the send button, and moves
     * the send button out of sight. It then slides the upload button up over 180 ms and calls
     * postRemark when the slide ends.
     */
    private void animateToUpload() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);

        ValueAnimator translator = ValueAnimator.ofFloat(0f, 1f);
        translator.setTarget(uploadButton);
        translator.setDuration(180L);
        translator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animation.getAnimatedFraction();
                updateUploadIconMargin(animation.getAnimatedFraction());
            }
        });
        translator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Posting waits for the slide to finish; a cancelled animation never posts.
                postRemark();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        int[] aPos = new int[2];
        sendButton.getLocationInWindow(aPos);
        int[] bPos = new int[2];
        uploadButton.getLocationInWindow(bPos);
        // Upload button top minus send button top. Adding this to the upload button's bottom
        // margin lifts it to the send button's height at the start of the slide.
        uploadIconOffset = bPos[1] - aPos[1];
        // Copies and anchors the send button's params, then pushes the button off screen, so only
        // the upload button shows during the slide.
        setSendButtonAnchored(true);

        // Made visible before start so the first animation frame is drawn at the send button's
        // position.
        uploadButton.setVisibility(View.VISIBLE);
        translator.start();
    }

    private void updateUploadIconMargin(float t) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) uploadButton.getLayoutParams();
        // The margin falls linearly from offset plus the standard half margin down to the half
        // margin alone. For example, with offset 300 and half margin 8 it is 308 at t=0, 158 at
        // t=0.5 and 8 at t=1.
        params.bottomMargin = (int) ((1 - t) * uploadIconOffset + getResources().getDimensionPixelSize(R.dimen.half_margin_standard));
        uploadButton.setLayoutParams(params);
    }

    /**
     * The retry action calls postRemark again, so a retry goes through
     * MainActivity.launchWithPostInfo rather than through submitWithKey.
     */
    private void showRetrySnackbar() {
        showSnackbar(R.string.post_failed,
                R.string.retry,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postRemark();
                    }
                });
    }

    private void postRemark() {
        // An empty input shows a snackbar whose retry action does nothing. Text is needed before
        // anything is handed off.
        if (!TextUtils.isEmpty(inputField.getText())) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);

            // A missing "save_edit_photo" or "save_edit_video" extra passes a null path.
            RemarkPostInfo info = new RemarkPostInfo(inputField.getText().toString(), photoFile != null ? photoFile.getAbsolutePath() : null, message, videoFile != null ? videoFile.getAbsolutePath() : null, null,
                remarkType, null, RemarkPostStatus.REMARK_POST_STATUS_POSTING, "chat", 0, null);
            // Passes the built post, with status POSTING, to MainActivity. This method makes no
            // network request itself.
            MainActivity.launchWithPostInfo(this, info, false);

        } else {

            showSnackbar(R.string.empty_post_body,
                    R.string.retry,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
        }
    }

    /**
     * Posts the remark straight to the API, with the uploaded path as the photo link and the
     * current time in whole seconds. The token interceptor adds the stored account token, and the
     * result comes back to success or failure on this activity.
     */
    private void submitWithKey(String photoLink) {
        ApiClient client = ApiClient.createWithInterceptor(new TokenInterceptor(AccountUtils.getToken(this)));
        client.getApi().postRemark(
                inputField.getText().toString(),
            message,
            photoLink,
            0,
            null,
            0,
            null,
            null,
            null,
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
        this);
    }

    /**
     * Switches the screen between compose and search. Opening search hides the compose views,
     * grows the app bar to the expanded height and animates the panel margins over 200 ms. Closing
     * search restores the views and the action bar height.
     */
    private void setSearchMode(boolean active) {
        if (active) {
            inputField.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            sendButton.hide();
            titleText.setVisibility(View.GONE);

            searchPanel.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.VISIBLE);

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            params.height = expandedHeight;
            appBar.setLayoutParams(params);

            // The halves are taken from the current display width and expanded height each time
            // search opens, so the panel starts as a point at the centre of the expanded bar.
            halfScreenWidth = getResources().getDisplayMetrics().widthPixels / 2;
            halfExpandedHeight = expandedHeight / 2;
            ValueAnimator translator = ValueAnimator.ofFloat(0f, 1f);
            translator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float t = animation.getAnimatedFraction();
                    updateSearchPanelMargins(t);
                }
            });
            translator.setTarget(searchPanel);
            translator.setDuration(200L);
            translator.start();

        } else {
            inputField.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            sendButton.show();
            titleText.setVisibility(View.VISIBLE);

            searchPanel.setVisibility(View.GONE);
            // INVISIBLE rather than GONE, so the list keeps its place in the layout while hidden.
            resultList.setVisibility(View.INVISIBLE);

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
            appBar.setLayoutParams(params);
        }
        // In search mode the send button is pushed off screen; leaving search mode applies the
        // saved anchored params.
        setSendButtonAnchored(active);
        // Opening search starts or reuses loader 0, and closing it only empties the list.
        setLoaderActive(active);
    }

    /**
     * The screen opens out of search mode: the panel and its results stay hidden until the input
     * is tapped.
     */
    private void initSearch() {
        searchPanel.setVisibility(View.GONE);
        resultList.setVisibility(View.INVISIBLE);
        // The clear button appears only once the search field holds text.
        clearButton.setVisibility(View.GONE);
    }

    private void setLoaderActive(boolean active) {
        // initLoader reuses an existing loader 0 with its old query. New queries reach the loader
        // only through restartLoader in run().
        if (active) getSupportLoaderManager().initLoader(0, null, this);
        else {
            resultList.setAdapter(null);
        }
    }

    private void setSendButtonAnchored(boolean anchor) {
        if (anchor) {
            // This is the button's live params object, so the leftMargin change below alters it in
            // place.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) sendButton.getLayoutParams();

            // The copy is taken before the push below, so it keeps the button's margins and size
            // from before it was moved.
            savedSendParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            savedSendParams.bottomMargin = params.bottomMargin;
            savedSendParams.leftMargin = params.leftMargin;
            savedSendParams.topMargin = params.topMargin;
            savedSendParams.rightMargin = params.rightMargin;
            savedSendParams.width = params.width;
            savedSendParams.height = params.height;

            // The saved copy is anchored to the bottom end of the app bar, which is where the
            // button goes when these params are applied again.
            savedSendParams.setAnchorId(R.id.toolbar_container);
            savedSendParams.anchorGravity = Gravity.END | Gravity.BOTTOM;
            // Push the button off screen while it stays laid out
            params.leftMargin = 99999;
            sendButton.setLayoutParams(params);

        } else {
            sendButton.setLayoutParams(savedSendParams);
        }
    }

    private void updateSearchPanelMargins(float t) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchPanel.getLayoutParams();
        // At t=0 the margins are half the expanded height and half the screen width, which
        // squeezes the panel to its centre; at t=1 they are 0. For example, with a width of 1080
        // and a height of 200 it is 50 vertical and 270 horizontal at t=0.5.
        params.bottomMargin = params.topMargin = (int) ((1 - t) * halfExpandedHeight);
        params.leftMargin = params.rightMargin = (int) ((1 - t) * halfScreenWidth);
        searchPanel.setLayoutParams(params);
    }

    @Override
    public void onItemClick(View v, int viewType) {
        // View type 3 copies the raw typed query, and a null query leaves the input empty. View
        // type 4 copies the title shown in the tapped row. Any other type only leaves search mode.
        if (viewType == 3) {
            inputField.setText(query);
        } else if (viewType == 4) {
            SearchResultViewHolder holder = (SearchResultViewHolder) v.getTag();
            inputField.setText(holder.getTitleView().getText());
        }
        // Puts the cursor at the end of whatever text is now in the input before the input is
        // shown again.
        inputField.setSelection(inputField.getText().length());
        setSearchMode(false);
    }

    @Override
    public Loader<List<SearchResultAdapter.SearchResult>> onCreateLoader(int id, Bundle args) {
        // Built with the query as it stands when the loader is created or restarted.
        return new ContactSearchLoader(this, query, 1);
    }

    @Override
    public void onLoadFinished(Loader<List<SearchResultAdapter.SearchResult>> loader, List<SearchResultAdapter.SearchResult> data) {
        // A null result clears the list rather than keeping stale rows.
        if (data != null) {
            SearchResultAdapter adapter = new SearchResultAdapter(data, this);
            resultList.setAdapter(adapter);

        } else {
            resultList.setAdapter(null);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<SearchResultAdapter.SearchResult>> loader) {
        resultList.setAdapter(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!TextUtils.isEmpty(s)) {
            clearButton.setVisibility(View.VISIBLE);
            query = s.toString().trim();
        } else {
            clearButton.setVisibility(View.GONE);
            query = null;
        }
        // Cancels any pending search, so only the last edit within 500 ms triggers a reload. For
        // example, typing "abc" quickly gives one restart, 500 ms after the "c".
        searchHandler.removeCallbacksAndMessages(null);
        searchHandler.postDelayed(this, 500);
    }

    @Override
    public void run() {
        // Restarting rather than initialising builds a new loader, which picks up the current
        // query.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    public void handleResponse(Response response, Response rawResponse) {
        // The loading indicator is hidden even when the response is null, in which case nothing
        // else happens.
        setLoadingVisible(false);
        if (response != null) {
            ProtoResponse<RemarkProtos.RemarkPB> protoResponse = new ProtoResponse<RemarkProtos.RemarkPB>(response);
            RemarkProtos.RemarkPB remarkPB = protoResponse.parseBody(RemarkProtos.RemarkPB.class);

            // A body that parses is saved locally, announced as a new remark and followed by a
            // jump home. A body that fails to parse offers a retry.
            if (remarkPB != null) {
                RemarkDbHelper.saveRemarks(this, new RemarkProtos.RemarkPB[] {remarkPB});
                ModelBroadcaster.sendCreate(this, remarkPB);
                MainActivity.launchHome(this);
            } else {
                showRetrySnackbar();
            }
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        showRetrySnackbar();
    }

    @Override
    public void complete(final String filePath, final ResponseInfo uploadResult, final JSONObject jsonObject) {
        // Caches the local photo under the uploaded path plus that suffix, then posts the remark
        // with the path as its photo link.
        ImageCacheHelper.cacheLocalFile(getResources(), filePath + "!1080webp", photoFile);
        submitWithKey(filePath);
    }

    @Override
    public void progress(final String filePath, final double percent) {
        // handler runs on the main looper, so the progress dialog is updated on the UI thread
        // whatever thread reports progress.
        Message msg = handler.obtainMessage();
        // The fraction becomes a whole percent, so 0.537 gives 53.
        msg.arg1 = (int) (percent * 100);
        msg.sendToTarget();
    }

    @Override
    public boolean isCancelled() {
        // Reports true once onDestroy has run.
        return destroyed;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Runs on the main thread because the handler is bound to the main looper.
        getLoadingDialog().setProgress(message.arg1);
        return false;
    }

    /**
     * Bound to the main looper with this activity as callback, so messages from progress() reach
     * handleMessage on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
}
