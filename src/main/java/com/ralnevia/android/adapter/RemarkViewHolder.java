/*
 * One holder serves three row layouts, chosen by view type: a remark card that plays video into a
 * TextureView (a SurfaceView below API 14), a profile header whose text field edits the user's
 * nickname, and an empty-list placeholder that loops a bundled background video. Card playback
 * starts when the surface becomes available while the row is on screen. It stops by telling
 * VideoPlayerController that the surface is gone. Both paths read remarkWrapper, so it must be set
 * before a surface appears. A nickname edit goes from the IME Done action or a send click through
 * submitNickname to the server, and the Retrofit callback here updates the wrapper, UserSession,
 * the local database and a background service.
 */
package com.ralnevia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ClipDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnevia.android.FavoriteActivity;
import com.ralnevia.android.MainActivity;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkActivity;
import com.ralnevia.android.RemarkIntentService;
import com.ralnevia.android.ScreenUtils;
import com.ralnevia.android.UserProfileActivity;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.meta.ListItemWrapper;
import com.ralnevia.android.meta.RemarkPostStatus;
import com.ralnevia.android.medialoader.VideoPlayerController;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.snap.SelectPhotoActivity;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.widget.RemarkEditModeLayout;
import com.ralnevia.android.widget.VideoLoadingProgress;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RemarkViewHolder extends RecyclerView.ViewHolder implements TextWatcher, View.OnClickListener, View.OnCreateContextMenuListener, View.OnFocusChangeListener, View.OnKeyListener, View.OnLongClickListener, TextView.OnEditorActionListener, Callback {
    private static final String TAG = RemarkViewHolder.class.getSimpleName();

    /**
     * Kept because the focus listener and onCommentResponse use the row view after construction.
     */
    private View itemView;
    private SimpleDraweeView coverImage;
    private VideoLoadingProgress loadingProgress;
    private TextureView textureView;
    private SurfaceView surfaceView;
    private SimpleDraweeView avatarView;
    private ImageView clipImageView;
    private EditText commentInput;
    private TextView nameView;
    private TextView timeView;
    private ImageView badgeView;
    private SimpleDraweeView photoView;
    private ImageButton favoriteButton;


    private FrameLayout frameLayout;
    private TextView titleView;
    private Button actionButton;
    private RemarkEditModeLayout editModeLayout;

    // 每个viewholder绑定不同的对象
    private ListItemWrapper remarkWrapper;

    /**
     * Checked by both card surface callbacks: while true, a newly available surface does not start
     * playback, and loading is left to whoever calls loadMedia.
     */
    private boolean shouldLoadVideo = false;

    /**
     * Retrofit callback for updateProfile in submitNickname. The body is cast to Response, so the
     * API call must be declared with a Response result or this cast fails.
     */
    @Override
    public void success(Object result, Response response) {
        onCommentResponse((Response) result, response);
    }

    public RemarkViewHolder(View itemView, int viewType) {
        super(itemView);

        this.itemView = itemView;
        // Lets a bitmap snapshot of the row be taken from the drawing cache.
        itemView.setDrawingCacheEnabled(true);

        // The view type is the layout resource id, so each branch looks up only the views that
        // layout holds; fields for the other layouts stay null, and their getters return null.
        if (viewType == R.layout.remark_list_live_people_item) {
            coverImage = (SimpleDraweeView) itemView.findViewById(R.id.image);
            loadingProgress = (VideoLoadingProgress) itemView.findViewById(R.id.progress);


            // releaseMedia and loadMedia branch on the same API check, so they use whichever of
            // the two views was set here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                textureView = (TextureView) itemView.findViewById(R.id.texture_view);
                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        Rect rect = new Rect();
                        textureView.getGlobalVisibleRect(rect);

                        // Skips playback when the row's global top is more than one surface height
                        // from the screen top; e.g. a 1920 px surface with rect.top = 2000 is
                        // skipped, while rect.top = 0 loads.
                        if (Math.abs(rect.top) > height) {
                            Logger.debug(TAG, "surface texture not visible");
                        } else if (!shouldLoadVideo) {
                            loadMedia();
                        }

                        Logger.debug(TAG, "on available " + width + " " + height + " " + rect.flattenToString());
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                        Logger.debug(TAG, "on changed " + width + " " + height);
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        Logger.debug(TAG, "surface texture destroyed");
                        releaseMedia();

                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                    }
                });
            } else {
                surfaceView = (SurfaceView) itemView.findViewById(R.id.surface_view);
                surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        Rect rect = new Rect();
                        surfaceView.getGlobalVisibleRect(rect);

                        // Same off-screen test as the texture path, but measured against the
                        // display height rather than the surface height.
                        if (Math.abs(rect.top) > surfaceView.getContext().getResources().getDisplayMetrics().heightPixels) {
                            Logger.debug(TAG, "surface texture not visible");
                            return;
                        }

                        if (!shouldLoadVideo) {
                            loadMedia();
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        releaseMedia();
                    }
                });
            }

            // edit mode
            frameLayout = (FrameLayout) itemView.findViewById(R.id.header);
            titleView = (TextView) itemView.findViewById(R.id.header_title);
            actionButton = (Button) itemView.findViewById(R.id.action);
            editModeLayout = (RemarkEditModeLayout) itemView.findViewById(R.id.edit_mode_layout);
        } else if (viewType == R.layout.remark_main_person_info_header) {

            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            clipImageView = (ImageView) itemView.findViewById(R.id.clip_image);
            commentInput = (EditText) itemView.findViewById(R.id.comment_input);
            nameView = (TextView) itemView.findViewById(R.id.name_view);
            timeView = (TextView) itemView.findViewById(R.id.time_view);
            badgeView = (ImageView) itemView.findViewById(R.id.favicon);
            photoView = (SimpleDraweeView) itemView.findViewById(R.id.photo);
            favoriteButton = (ImageButton) itemView.findViewById(R.id.favorite);

            // 个人头像点击切换
            avatarView.setOnClickListener(this);
            commentInput.setOnKeyListener(this);
            commentInput.setOnClickListener(this);
            commentInput.setOnEditorActionListener(this);
            commentInput.setOnFocusChangeListener(this);
            commentInput.addTextChangedListener(this);
            // 收藏点击
            favoriteButton.setOnClickListener(this);

            ((ClipDrawable) clipImageView.getDrawable()).setLevel(2666);

            this.itemView = itemView;
        } else if (viewType == R.layout.view_list_empty) {
            TextView prompt = (TextView) itemView.findViewById(R.id.prompt);

            // Parallel arrays: one index picks a format string and the code point inserted into
            // it, so the code point array must be at least as long as the string array.
            String[] items = prompt.getContext().getResources().getStringArray(R.array.prompt_items);
            int[] codePoints = prompt.getContext().getResources().getIntArray(R.array.prompt_code_points);

            Random rand = new Random();
            // Each holder makes its own Random, so two empty views may show different prompts;
            // nextInt throws if prompt_items is empty.
            int index = rand.nextInt(items.length);
            prompt.setText(String.format(items[index], new String(Character.toChars(codePoints[index]))));

            // On KitKat and later with no hardware keys, the bottom margin grows by 48 dp
            // converted to pixels, e.g. 144 px at density 3.0; the float result is truncated to
            // int by the compound assignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ScreenUtils.hasNoHardwareKeys(prompt.getContext())) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) prompt.getLayoutParams();
                layoutParams.bottomMargin += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, prompt.getContext().getResources().getDisplayMetrics());
                prompt.setLayoutParams(layoutParams);
            }

            final SurfaceView surfaceView = (SurfaceView) itemView.findViewById(R.id.background_surface);
            surfaceView.setVisibility(View.VISIBLE);
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                // One player per surface: it is built in surfaceCreated and released in
                // surfaceDestroyed, so a recreated surface gets a fresh player.
                private MediaPlayer mediaPlayer;

                @Override
                public void surfaceCreated(final SurfaceHolder holder) {
                    // Stops a second surfaceCreated without an intervening destroy from building a
                    // second player.
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                        try {
                            AssetFileDescriptor afd = surfaceView.getContext().getAssets().openFd("BlankBackgroundVideo_4.m4v");
                            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                            mediaPlayer.setDisplay(holder);
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.setLooping(true);
                                    mp.start();
                                }
                            });
                            // prepareAsync returns at once and looping playback starts in
                            // onPrepared; after an IOException the player stays unprepared until
                            // the surface is destroyed and it is released.
                            mediaPlayer.prepareAsync();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Stops only while playing, then releases the player and clears the field so
                    // the next surfaceCreated builds a new one.
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
            });
        }

        // 设置ContextMenu
        itemView.setLongClickable(true);
        itemView.setOnLongClickListener(this);
        itemView.setOnCreateContextMenuListener(this);


        // Each row is sized to the whole display; inside MainActivity on KitKat and later,
        // getRealMetrics is used instead.
        int width = itemView.getResources().getDisplayMetrics().widthPixels;
        int height = itemView.getResources().getDisplayMetrics().heightPixels;
        // Must be non-null, so the item view has to be inflated with a parent so that it carries
        // layout params.
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;

        if (itemView.getContext() instanceof MainActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // includes window decorations (statusbar bar/menu bar)
            ((Activity) itemView.getContext()).getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

            layoutParams.width = displayMetrics.widthPixels;
            layoutParams.height = displayMetrics.heightPixels;
        }

        itemView.setLayoutParams(layoutParams);
    }

    public SimpleDraweeView getCoverImage() {
        return coverImage;
    }

    public SimpleDraweeView getAvatarView() {
        return avatarView;
    }

    public EditText getCommentInput() {
        return commentInput;
    }

    public TextView getNameView() {
        return nameView;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public ListItemWrapper getRemarkWrapper() {
        return remarkWrapper;
    }

    public void setRemarkWrapper(ListItemWrapper remarkWrapper) {
        this.remarkWrapper = remarkWrapper;
    }

    @Override
    public void onClick(final View v) {
        // Card clicks read the wrapper as a RemarkPB, and the header's avatar click reads it as a
        // Person; each branch assumes the content type its layout is bound with.
        switch (v.getId()) {
            // 来自Card中的话题标签的跳转
            case R.id.theme: {
                UserProfileActivity.startForThing(v.getContext(), ((RemarkProtos.RemarkPB) remarkWrapper.getContent()).thing);
                break;
            }

            // 来自Card中的用户的跳转
            case R.id.nick_name: {
                RemarkProtos.Person person = ((RemarkProtos.RemarkPB) remarkWrapper.getContent()).actor;
                if (person != null) {
                    // Tapping the signed-in user's own name on a card does nothing.
                    if (!UserSession.isCurrentUser(person)) {
                        // 跳转个人信息页
                        UserProfileActivity.start(v.getContext(), person);
                    }
                }

                break;
            }

            // 来自profile的收藏跳转
            case R.id.favorite: {
                FavoriteActivity.start(v.getContext());
                break;
            }

            case R.id.comment_input: {
                // The field becomes focusable in touch mode only when tapped, and the soft
                // keyboard is then requested for it.
                v.setFocusableInTouchMode(true);
                v.setFocusable(true);
                v.requestFocus();
                InputMethodManager im = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);

                break;
            }

            // 个人头像点击
            case R.id.avatar: {
                // Acts only on a Person item shown in an Activity, and only when that person is
                // the signed-in user; photo selection starts with request code 0 and type extra 0,
                // and its result returns to that Activity.
                if (v.getContext() instanceof Activity && remarkWrapper.getContent() instanceof RemarkProtos.Person) {
                    RemarkProtos.Person person = (RemarkProtos.Person) remarkWrapper.getContent();
                    // 只有当前用户的userId和person中的id相等的时候才能切换头像
                    if (UserSession.userId != null && person.id == UserSession.userId) {
                        final Intent intent = new Intent(v.getContext(), SelectPhotoActivity.class);
                        intent.putExtra("select_photo_type", 0);
                        ActivityCompat.startActivityForResult((Activity) v.getContext(), intent, 0, null);
                    }
                }
                break;
            }

            // Hides the keyboard and drops focus before submitting, the same steps as the IME Done
            // path.
            case R.id.send: {
                // 隐藏键盘
                commentInput.clearFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);

                submitNickname();
                break;
            }
        }
    }

    /**
     * Submits the nickname edit. Empty text or text equal to the current nickname sends nothing;
     * empty text is reverted to the stored nickname when one exists. The request sends the trimmed
     * text and the current time in seconds, with the other profile fields null.
     */
    private void submitNickname() {
        // The comparison uses the untrimmed text while the request sends trimmed text; e.g. "Ann "
        // against the stored "Ann" differs, so it is sent, and the server receives "Ann".
        // UserSession.nickname must be non-null here.
        if (TextUtils.isEmpty(commentInput.getText()) || (UserSession.nickname.equals(commentInput.getText().toString()))) {
            if (TextUtils.isEmpty(commentInput.getText()) && !TextUtils.isEmpty(UserSession.nickname)) {
                // 不允许将nickname改为空，恢复原有的nickname
                commentInput.setText(UserSession.nickname);
            }
            return;
        }
        // The result arrives in success or failure on this holder.
        ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token)).getApi().updateProfile(commentInput.getText().toString().trim(), null, null, null, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), RemarkViewHolder.this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits; other actions return false so the editor handles them
        // normally.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // 隐藏键盘
            InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            v.clearFocus();

            submitNickname();

            return true;
        }
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back clears focus, which through onFocusChange detaches the row's click listener;
        // returning false lets the back key continue on its way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            v.clearFocus();
        }

        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.comment_input:
                // While the field has focus, the whole row is clickable and routed to onClick, so
                // a tap on the row is consumed instead of passing through; losing focus removes
                // both.
                if (hasFocus) {
                    itemView.setClickable(true);
                    itemView.setOnClickListener(RemarkViewHolder.this);
                } else {
                    itemView.setOnClickListener(null);
                    itemView.setClickable(false);
                }
                break;
        }
    }

    public void onCommentResponse(Response result, Response response) {
        // A missing body leaves everything unchanged.
        if (result == null) {
            return;
        }

        int code = RemarkUtils.getResponseCode(result);
        // On success, the nickname comes from the input text, untrimmed, and usernamePinyin from
        // the parsed EnumResponse's user. The session person is saved to the database before
        // UserSession.load runs, and then the intent service is told about the change.
        if (code == RemarkProtos.SUCCESS) {
            UserProfileActivity.sendSnackbarBroadcast(itemView.getContext(), R.string.message_username_change_success, Snackbar.LENGTH_SHORT, null);

            ((RemarkProtos.Person) remarkWrapper.getContent()).nickname = commentInput.getText().toString(); //更新原本Person里保存的昵称

            // The parsed response must carry a non-null user, or reading usernamePinyin throws.
            RemarkProtos.Person p = new ProtoResponse<RemarkProtos.EnumResponse>(result).parseBody(RemarkProtos.EnumResponse.class).user;
            UserSession.person.usernamePinyin = p.usernamePinyin;
            UserSession.person.nickname = commentInput.getText().toString();
            RemarkDbHelper.savePersons(itemView.getContext(), new RemarkProtos.Person[]{UserSession.person});

            // 更新UserSession数据
            UserSession.load(itemView.getContext());

            RemarkIntentService.updatePerson(itemView.getContext(), UserSession.person);
        }
    }

    @Override
    public void failure(RetrofitError error) {
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /*
    * 以下是关于ContextMenu的代码逻辑
    * */
    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so no further long-click handling runs.
        v.showContextMenu();
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only a remark-card row holding a RemarkPB gets a menu; header and empty rows get none.
        if (remarkWrapper == null || !(remarkWrapper.getContent() instanceof RemarkProtos.RemarkPB) || getItemViewType() != R.layout.remark_list_live_people_item) {
            return;
        }

        // A remark with post info that is not in the success state gets no menu at all.
        if (remarkWrapper.remarkPostInfo != null && remarkWrapper.remarkPostInfo.getStatus() != RemarkPostStatus.REMARK_POST_STATUS_SUCCESS) {
            return;
        }

        RemarkProtos.RemarkPB remark = (RemarkProtos.RemarkPB) remarkWrapper.getContent();

        if (UserSession.isCurrentUser(remark.actor)) {
            // 只有自己的才能显示相关的编辑controls
            if (!(v.getContext() instanceof RemarkActivity)) {
                // The user's own remarks get an edit entry, except inside RemarkActivity; order
                // values 100 and 101 put it above report.
                menu.add(Menu.NONE, R.id.remark_delete, 100, R.string.remark_edit_label);
            }
        }

        // 所有人都可以举报
        menu.add(Menu.NONE, R.id.remark_report, 101, R.string.report_label);
    }

    public View getItemView() {
        return itemView;
    }

    public ImageButton getFavoriteButton() {
        return favoriteButton;
    }

    public TextView getTimeView() {
        return timeView;
    }

    public ImageView getBadgeView() {
        return badgeView;
    }

    public SimpleDraweeView getPhotoView() {
        return photoView;
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public Button getActionButton() {
        return actionButton;
    }

    public RemarkEditModeLayout getEditModeLayout() {
        return editModeLayout;
    }

    public ImageView getClipImageView() {
        return clipImageView;
    }

    // Edit mode and the video's still preview, for a screen that shows one remark at a time.

    public boolean isInEditMode() {
        // False for the header and empty layouts, which have no edit mode layout.
        return editModeLayout != null && editModeLayout.getVisibility() == View.VISIBLE;
    }

    public void exitEditMode() {
        // This method and the dispatcher below assume a card row; editModeLayout is null in the
        // other layouts.
        editModeLayout.setVisibility(View.GONE);
    }

    public boolean dispatchEditModeTouchEvent(MotionEvent event) {
        return editModeLayout.dispatchTouchEvent(event);
    }

    /**
     * Whether a video remark still shows its still cover over the video.
     */
    public boolean isPreviewShowing() {
        // Each check short-circuits, so rows without a cover or wrapper, and non-video remarks,
        // return false.
        return coverImage != null && coverImage.getVisibility() == View.VISIBLE
                && remarkWrapper != null && remarkWrapper.getContent() instanceof RemarkProtos.RemarkPB
                && ((RemarkProtos.RemarkPB) remarkWrapper.getContent()).type == RemarkProtos.REMARK_VIDEO;
    }

    public View getPreviewView() {
        return coverImage;
    }

    public void hidePreview() {
        // INVISIBLE rather than GONE keeps the cover's space in the layout.
        coverImage.setVisibility(View.INVISIBLE);
    }

    // TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public boolean isShouldLoadVideo() {
        return shouldLoadVideo;
    }

    public void setShouldLoadVideo(boolean shouldLoadVideoWhenSettling) {
        this.shouldLoadVideo = shouldLoadVideoWhenSettling;
    }

    /**
     * Picks the view that the constructor set for this API level. It does nothing when the wrapper
     * has no content, and it needs remarkWrapper to be set.
     */
    public void releaseMedia() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (remarkWrapper.getContent() != null) {
                RemarkProtos.RemarkPB remarkPB = (RemarkProtos.RemarkPB) remarkWrapper.getContent();
                VideoPlayerController.sendSurfaceDestroy(textureView.getContext(), remarkPB);
            }
        } else {
            if (remarkWrapper.getContent() != null) {
                RemarkProtos.RemarkPB remarkPB = (RemarkProtos.RemarkPB) remarkWrapper.getContent();
                VideoPlayerController.sendSurfaceDestroy(surfaceView.getContext(), remarkPB);
            }
        }
    }

    public void loadMedia() {
        // The cover is shown first, so the still sits over the video until the player is prepared.
        coverImage.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (remarkWrapper.getContent() != null) {
                RemarkProtos.RemarkPB remarkPB = (RemarkProtos.RemarkPB) remarkWrapper.getContent();
                if (remarkPB.type == RemarkProtos.REMARK_VIDEO) {
                    VideoPlayerController.forUrl(remarkPB.video).setLoadingProgress(loadingProgress).setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // 300 ms after prepare, the cover either switches to the post's doodle
                            // bitmap on a transparent background or hides so the video shows; the
                            // wrapper is read when the runnable runs.
                            coverImage.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (remarkWrapper.remarkPostInfo != null && remarkWrapper.remarkPostInfo.getVideoDoodleBitmap() != null) {
                                        coverImage.setBackgroundColor(0);
                                        coverImage.setImageBitmap(remarkWrapper.remarkPostInfo.getVideoDoodleBitmap());
                                    } else {
                                        coverImage.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }, 300);
                        }
                    }).playInTextureView(textureView);
                }
            }
        } else {
            if (remarkWrapper.getContent() != null) {
                RemarkProtos.RemarkPB remarkPB = (RemarkProtos.RemarkPB) remarkWrapper.getContent();
                // Same flow as the texture path, but playback goes into the SurfaceView, with the
                // same delayed cover swap once prepared.
                VideoPlayerController.forUrl(remarkPB.video).setLoadingProgress(loadingProgress).setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        coverImage.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (remarkWrapper.remarkPostInfo != null && remarkWrapper.remarkPostInfo.getVideoDoodleBitmap() != null) {
                                    coverImage.setBackgroundColor(0);
                                    coverImage.setImageBitmap(remarkWrapper.remarkPostInfo.getVideoDoodleBitmap());
                                } else {
                                    coverImage.setVisibility(View.INVISIBLE);
                                }
                            }
                        }, 300);
                    }
                }).playInSurfaceView(surfaceView);
            }
        }
    }
}
