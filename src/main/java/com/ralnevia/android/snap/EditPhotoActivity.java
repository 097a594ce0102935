/*
 * Shows a captured or shared photo or short video full screen so the user can add a caption, brush
 * strokes and emojis before passing it on. onCreate first checks the storage read permission,
 * which may import media shared from another app, and initViews then wires the widgets, loads a
 * screen-sized preview in ThumbnailTask and starts looping video playback on a TextureView or
 * SurfaceView. editMode records one active tool at a time: setEditMode switches the other tools
 * off before turning the chosen one on, or turns a tool off when it is chosen again. The confirm
 * button asks for write permission, and saveAndShare then snapshots the canvas frame's drawing
 * cache, builds a RemarkPostInfo and opens the next screen according to cameraMode. ShareState
 * carries bitmaps, drawing paths and share data between screens and across activity recreation.
 */
package com.ralnevia.android.snap;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevia.android.ChatActivity;
import com.ralnevia.android.MainActivity;
import com.ralnevia.android.MainActivity2;
import com.ralnevia.android.R;
import com.ralnevia.android.ScreenUtils;
import com.ralnevia.android.ImageCompressor;
import com.ralnevia.android.AccountUtils;
import com.ralnevia.android.ShareState;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.filter.FilterType;
import com.ralnevia.android.login.LoginSelectActivity;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.meta.RemarkPostStatus;
import com.ralnevia.android.util.BitmapUtils;
import com.ralnevia.android.util.FFmpegUtils;
import com.ralnevia.android.util.FileUtils;
import com.ralnevia.android.util.KeyboardVisibilityHelper;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.widget.BrushView;
import com.ralnevia.android.widget.ColorHueBar;
import com.ralnevia.android.widget.ColorIndicatorView;
import com.ralnevia.android.widget.EmojiGridView;
import com.ralnevia.android.widget.EmojiView;
import com.ralnevia.android.widget.RemarkEditText;
import com.ralnevia.android.widget.ScaleImageView;
import com.ralnevia.android.widget.UserWizardView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class EditPhotoActivity extends MainActivity2 implements SurfaceHolder.Callback, View.OnClickListener, View.OnLongClickListener, ViewTreeObserver.OnGlobalLayoutListener, TextView.OnEditorActionListener, BrushView.BrushListener, EmojiGridView.OnEmojiSelectedListener {
  private static final String TAG = EditPhotoActivity.class.getSimpleName();

  /**
   * Values for mediaType; they are also sent as the "extra_edit_media_type" intent extra and
   * passed on in RemarkPostInfo.
   */
  private static final int MEDIA_TYPE_PHOTO = 0;
  private static final int MEDIA_TYPE_VIDEO = 1;

  /**
   * One icon per filter step; cycleFilter wraps filterIndex over this array's length of four.
   */
  private static final int[] FILTER_ICONS = new int[] {R.drawable.filter_icon_1, R.drawable.filter_icon_2, R.drawable.filter_icon_3, R.drawable.filter_icon_4};

  /**
   * The tool the user is working with; EDIT_MODE_NONE is the only mode in which a tap on the
   * canvas frame opens the caption editor.
   */
  protected enum EditMode {
    EDIT_MODE_NONE,
    EDIT_MODE_TEXT,
    EDIT_MODE_BRUSH,
    EDIT_MODE_EMOJI
  }

  private EditMode editMode;

  /**
   * What a text overlay reports to the editor: a touch outside its text, and a single tap on it.
   */
  public interface EditPhotoCallback {
    void onOutsideTouch();

    void onSingleTap();
  }

  private RelativeLayout captionLayout;
  private RemarkEditText captionEdit;
  private View rootView;
  private ScaleImageView photoView;
  private GPUImageView gpuImageView;
  private ImageView previewImage;
  private ImageButton filterButton;
  private ImageButton textButton;
  private ImageButton brushButton;
  private ImageButton emojiButton;
  private FloatingActionButton confirmButton;
  private ImageButton backButton;
  private BrushView brushView;
  private EmojiView emojiView;
  private EmojiGridView emojiGrid;

  private LinearLayout editControls;
  private ImageButton brushUndoButton;
  private ColorIndicatorView colorIndicator;
  private ColorHueBar colorHueBar;

  private SurfaceView surfaceView;
  private TextureView textureView;

  private int filterIndex;

  /**
   * Filtered captures keyed by filterIndex, so a filter that was already rendered is shown again
   * without another GPU capture.
   */
  private SparseArray<Bitmap> filterCache = new SparseArray<>();

  private File photoFile;

  private int mediaType = MEDIA_TYPE_PHOTO;

  /**
   * Caption text restored from the saved instance state; initViews puts it back into captionEdit
   * when it is non-empty.
   */
  private String savedText;

  // share your remark with
  private String mediaChannel = "none";

  private InputMethodManager inputMethodManager;

  private MediaPlayer mediaPlayer = new MediaPlayer();
  /**
   * Screen size used to size the preview bitmap and the video views; on devices without hardware
   * keys initViews fills it with the real display size, including the navigation bar.
   */
  private DisplayMetrics screenMetrics;

  private File mediaFile;
  /**
   * Holds the screen-sized preview for both media types; for a video, saveAndShare sends it as the
   * remark image.
   */
  private Bitmap videoThumbnail;
  private FrameLayout canvasArea;

  // camera starting mode passed by the caller
  private int cameraMode;
  private FrameLayout bottomBar;
  /**
   * Display size used by the keyboard listener to compute how far the bottom bar must be lifted.
   */
  private DisplayMetrics windowMetrics;

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
    Logger.debug(TAG, "surface created");
    // Only the SurfaceView path registers this callback (below Android 4.0), so playback starts as
    // soon as the surface exists.
    startVideoPreview(surfaceHolder, null);
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    // Stops and releases the player once the surface it draws on is gone.
    releaseMediaPlayer();
  }

  /**
   * Brush listener callback: while the brush view reports busy, the edit controls, caption and hue
   * bar are hidden so they stay out of the way of the stroke, unless undoMode is set.
   */
  @Override
  public void onBusyChanged(boolean undoMode) {
    if (editControls != null) {
      if (!undoMode) {
        editControls.setVisibility(View.INVISIBLE);
        captionLayout.setVisibility(View.INVISIBLE);
        colorHueBar.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onIdleChanged(boolean undoMode) {
    // Shows the controls and caption again when the brush view goes idle; the hue bar stays hidden
    // until the color indicator is tapped again.
    if (editControls != null) {
      if (!undoMode) {
        editControls.setVisibility(View.VISIBLE);
        captionLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
    // In text mode, setEditMode(EDIT_MODE_TEXT) toggles text mode off, which drops focus and hides
    // an empty caption; returning false leaves the TextView's own action handling in place.
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      // clear cursor and focus
      setEditMode(EditMode.EDIT_MODE_TEXT);
      captionEdit.clearFocus();
    }

    return false;
  }

  @Override
  public void onGlobalLayout() {
    // the keyboard is hidden when the visible frame reaches the screen bottom
    Rect rect = new Rect();
    // Registered only while text mode is on (after a delay in setTextMode), so a frame whose
    // bottom equals the screen height means the keyboard was closed and text mode is left.
    rootView.getWindowVisibleDisplayFrame(rect);
    if (rect.bottom == getResources().getDisplayMetrics().heightPixels) {
      setEditMode(EditMode.EDIT_MODE_NONE); 
    }
  }

  @Override
  public void onEmojiSelected(Drawable item) {
    Logger.debug(TAG, "onEmojiClick");
    // Passing false hides the emoji grid, and the non-null drawable is placed on the emoji layer,
    // which also resets editMode to EDIT_MODE_NONE.
    setEmojiMode(false, item);
  }


  @Override
  protected void onCreate(Bundle instanceState) {
    super.onCreate(instanceState);

    // Runs before the state and extras are read; if the read permission is already granted, a
    // shared item is copied in here and may set mediaFile and mediaType, or finish the activity.
    checkStoragePermissions();

    if (instanceState != null) {
      mediaType = instanceState.getInt("edit_photo_activity_instance_state_save_edit_type");
      mediaFile = (File) instanceState.getSerializable("edit_photo_activity_instance_state_save_edit_file");
      savedText = instanceState.getString("edit_photo_activity_instance_state_save_edit_text");
      cameraMode = instanceState.getInt("edit_photo_activity_instance_state_save_edit_camera_mode");
      Logger.debug(TAG, "from save instance state");
    }

    // cameraMode is read from the intent on every creation, after any restored value, so the
    // intent value (default 0) is the one kept.
    cameraMode = getIntent().getIntExtra("camera_starting_mode_extra", 0);
    mediaChannel = getIntent().getStringExtra("extra_edit_media_channel");
    Logger.debug(TAG, "remark channel is " + mediaChannel);

    // mediaType from the intent replaces a restored or share-derived value only when the extra is
    // present.
    if (getIntent() != null && getIntent().hasExtra("extra_edit_media_type")) {
      mediaType = getIntent().getIntExtra("extra_edit_media_type", MEDIA_TYPE_PHOTO);
    }

    initViews(instanceState);

  }

  private void initViews(Bundle instanceState) {
    setContentView(R.layout.activity_edit_photo);

    // Called again from onRequestPermissionsResult after a late read grant, so it rebuilds the
    // whole view tree and its listeners from scratch.
    inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

    rootView = findViewById(R.id.edit_photo_root);
    photoView = (ScaleImageView) findViewById(R.id.edit_photo_image);
    gpuImageView = (GPUImageView) findViewById(R.id.edit_photo_gpu_image_view);
    previewImage = (ImageView) findViewById(R.id.edit_photo_preview_image);
    surfaceView = (SurfaceView)findViewById(R.id.edit_photo_surface);
    textureView = (TextureView) findViewById(R.id.edit_photo_textureview);
    filterButton = (ImageButton) findViewById(R.id.edit_photo_filter);
    textButton = (ImageButton) findViewById(R.id.edit_photo_text);
    brushButton = (ImageButton) findViewById(R.id.edit_photo_brush);
    emojiButton = (ImageButton) findViewById(R.id.edit_photo_emoji);
    captionEdit = (RemarkEditText) findViewById(R.id.edit_photo_caption);
    brushView = (BrushView) findViewById(R.id.edit_photo_brush_area);
    emojiView = (EmojiView) findViewById(R.id.edit_photo_emoji_area);
    emojiGrid = (EmojiGridView) findViewById(R.id.edit_emoji_grid);
    backButton = (ImageButton) findViewById(R.id.back);
    captionLayout = (RelativeLayout) findViewById(R.id.edit_photo_caption_layout);

    editControls = (LinearLayout) findViewById(R.id.edit_controls_group);
    brushUndoButton = (ImageButton) findViewById(R.id.brush_undo_button);
    colorHueBar = (ColorHueBar) findViewById(R.id.brush_color_hue);
    colorIndicator = (ColorIndicatorView) findViewById(R.id.brush_color_indicator);

    canvasArea = (FrameLayout) findViewById(R.id.edit_photo_canvas_frame);
    // The canvas frame's drawing cache is what saveAndShare captures as the finished image, so it
    // is enabled at high quality up front.
    canvasArea.setDrawingCacheEnabled(true);
    canvasArea.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    windowMetrics = getResources().getDisplayMetrics();

    bottomBar = (FrameLayout) findViewById(R.id.edit_activity_bottom_layout_holder);
    // With an on-screen navigation bar the bottom bar is lifted above it, and windowMetrics is
    // switched to the real display height so the keyboard margin below is measured from the
    // physical bottom.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      if (ScreenUtils.hasNoHardwareKeys(this)) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams();
        layoutParams.bottomMargin += ScreenUtils.getNavigationBarHeight(this);
        bottomBar.setLayoutParams(layoutParams);

        getWindowManager().getDefaultDisplay().getRealMetrics(windowMetrics);
      }
    }

    KeyboardVisibilityHelper.addKeyboardListener(bottomBar, new KeyboardVisibilityHelper.KeyboardCallback() {
      @Override public void onKeyboardShown(View mainView, Rect windowVisibleRect) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams();
        // The margin equals the part of the screen below the visible frame; for example a 2340 px
        // display with the visible frame ending at 1500 gives 840 px, so the bar sits just above
        // the keyboard. The check avoids a relayout when nothing changed.
        if (layoutParams.bottomMargin != windowMetrics.heightPixels - windowVisibleRect.bottom) {
          layoutParams.bottomMargin = windowMetrics.heightPixels - windowVisibleRect.bottom;
          bottomBar.setLayoutParams(layoutParams);
        }
      }

      @Override public void onKeyboardHidden(View mainView, Rect windowVisibleRect) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams();
        // Math.abs keeps the margin non-negative when the visible frame reaches past the height in
        // windowMetrics.
        if (layoutParams.bottomMargin != Math.abs(windowMetrics.heightPixels - windowVisibleRect.bottom)) {
          layoutParams.bottomMargin = Math.abs(windowMetrics.heightPixels - windowVisibleRect.bottom);
          bottomBar.setLayoutParams(layoutParams);
        }

      }
    });

    brushView.setBrushListener(this);

    confirmButton = (FloatingActionButton) findViewById(R.id.confirm_edit);
    confirmButton.setOnClickListener(this);
    // cameraMode 0 leads to the send screen in saveAndShare, so the confirm button shows a forward
    // arrow instead of its default icon.
    if (cameraMode == 0) {
      confirmButton.setImageResource(R.drawable.ic_arrow_forward);
    }

    backButton.setOnClickListener(this);
    emojiGrid.setEmojiCallback(this);

    filterButton.setOnClickListener(this);
    textButton.setOnClickListener(this);
    brushButton.setOnClickListener(this);
    emojiButton.setOnClickListener(this);
    brushUndoButton.setOnClickListener(this);
    // A tap on undo removes one stroke, and a long press clears all strokes in onLongClick.
    brushUndoButton.setOnLongClickListener(this);

    // Every hue change goes to both the indicator and the brush, so the color shown is the one the
    // next stroke uses.
    colorHueBar.setOnColorChangedListener(new ColorHueBar.OnColorChangedListener() {
      @Override
      public void onColorChanged(int color) {
        colorIndicator.setColor(color);
        brushView.setColor(color);
      }
    });
    colorIndicator.setOnClickListener(this);

    // The brush stays disabled until brush mode is turned on, but starts with the indicator's
    // current color.
    brushView.setEnabled(false);
    brushView.setColor(colorIndicator.getColor());

    screenMetrics = getResources().getDisplayMetrics();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      if (ScreenUtils.hasNoHardwareKeys(this)) {
        getWindowManager().getDefaultDisplay().getRealMetrics(screenMetrics);
      }
    }

    if (getIntent() != null && getIntent().hasExtra("extra_edit_media_name")) {
      // An explicit media extra replaces a file restored from state or copied from a share.
      mediaFile = (File) getIntent().getSerializableExtra("extra_edit_media_name");
    }

    // check if instanceState has the drawing objects
    if (instanceState != null && instanceState.getBoolean("edid_photo_activity_instance_state_save_has_path_paint", false)) {
      if (ShareState.getInstance().getDrawPaints() != null && ShareState.getInstance().getDrawPaths() != null) {
        brushView.addPaints(ShareState.getInstance().getDrawPaints());
        brushView.addPaths(ShareState.getInstance().getDrawPaths());

        brushView.setVisibility(View.VISIBLE);
        brushView.postInvalidate();
      }
    } else {
      // On a fresh start any drawing or share data left in ShareState is cleared.
      ShareState.getInstance().clear();
    }

    if (savedText != null && savedText.length() > 0) {
      captionEdit.setVisibility(View.VISIBLE);
      captionEdit.setText(savedText);
    }

    setupMediaView();

    // The preview is decoded off the main thread; without a media file nothing is loaded and the
    // canvas stays empty.
    if (mediaFile != null) {
      new ThumbnailTask().execute(null, null, null);
    }

    editMode = EditMode.EDIT_MODE_NONE;
    filterIndex = 0;

    captionEdit.setOnEditorActionListener(this);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayShowTitleEnabled(false);

      if (mediaType == MEDIA_TYPE_PHOTO) {
        getSupportActionBar().setTitle(R.string.title_share_to);
      } else {
        getSupportActionBar().setTitle(R.string.edit_remark_button_copy);
      }
    }

    // A single tap on the photo opens (or toggles) the caption editor; returning false lets the
    // image view handle the tap as well.
    photoView.setOnSingleTapUpListener(new ScaleImageView.OnSingleTapUpListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent motionEvent) {
        setEditMode(EditMode.EDIT_MODE_TEXT);
        return false;
      }
    });

    updateCanvasClickable();

    // First-time users get a full-screen hint laid over the activity content about adding a
    // caption.
    if (UserSession.isFirstLanding) {
      UserWizardView userWizardView = new UserWizardView(this);
      userWizardView.setAnchorVisibility(View.GONE);
      userWizardView.setTextRule(RelativeLayout.CENTER_IN_PARENT, 0);
      userWizardView.setText(R.string.edit_photo_wizard_content);
      userWizardView.setWizardKey("wizard_add_caption");

      ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
      contentView.addView(userWizardView);
    }
  }

  /**
   * setOnClickListener also makes the frame clickable again; in any other mode the frame stops
   * taking clicks so taps reach the active tool.
   */
  private void updateCanvasClickable() {
    if (editMode == EditMode.EDIT_MODE_NONE) {
      canvasArea.setOnClickListener(this);
    } else {
      canvasArea.setClickable(false);
    }
  }

  private void releaseMediaPlayer() {
    // A playing player is stopped before release.
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }

      mediaPlayer.release();
    }
  }

  private void startVideoPreview(SurfaceHolder surfaceHolder, SurfaceTexture surfaceTexture) {
    // onStop releases and nulls the player, so a new one is made here when the surface comes back.
    if (mediaPlayer == null) {
      mediaPlayer = new MediaPlayer();
    }

    // From Android 4.0 on the preview renders into the TextureView's SurfaceTexture; older
    // versions push buffers to the SurfaceView holder sized to the screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      mediaPlayer.setSurface(new Surface(surfaceTexture));
    } else {
      surfaceHolder.setFixedSize(screenMetrics.widthPixels, screenMetrics.heightPixels);
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
      mediaPlayer.setDisplay(surfaceHolder);
    }

    try {
      mediaPlayer.setDataSource(mediaFile.getAbsolutePath());
      // prepareAsync keeps preparation off the main thread; playback starts in the prepared
      // callback and loops until the player is released.
      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
          // loop the video preview
          mediaPlayer.setLooping(true);
          mediaPlayer.start();
        }
      });
      mediaPlayer.prepareAsync();
    } catch (IOException e) {
      e.printStackTrace();
    }

    FFmpegUtils.printMetadata(mediaFile.getAbsolutePath());
  }

  private void checkReadPermission() {
    // Request code 2 is answered in onRequestPermissionsResult, which imports the share and
    // rebuilds the views on grant or closes the activity on denial. Both rationale branches send
    // the same request, and below Jelly Bean no request is made.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.READ_EXTERNAL_STORAGE)) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
              2);
        }
      } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
              2);
        }
      }
    } else {
      // Permission already granted: the shared item is imported right away, before onCreate reads
      // the state and extras.
      handleShareIntent();
    }
  }

  private void checkWritePermission() {
    // Request code 0; a grant in onRequestPermissionsResult resumes with saveAndShare, while a
    // denial leaves the user on this screen.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            0);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            0);
      }
    } else {
      saveAndShare();
    }
  }

  private void saveAndShare() {
    Bitmap bitmap;

    // prepareForSave hides the caption and the video views, so the drawing cache holds only the
    // photo, emoji and brush layers; the caption travels as text in the post info.
    if (mediaType == MEDIA_TYPE_PHOTO) {
      prepareForSave();

      bitmap = canvasArea.getDrawingCache();
    } else {
      prepareForSave();
      // For a video the sent image is the preview thumbnail, and the drawing cache is kept
      // separately as the doodle overlay: one copy goes to ShareState and the other, with the
      // video path, to ImageCompressor.
      bitmap = videoThumbnail;

      // handle brush view as thumbnail doodle
      Bitmap doodleBitmap = canvasArea.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
      ShareState.getInstance().setVideoDoodleBitmap(doodleBitmap.copy(Bitmap.Config.ARGB_8888, true));
      ImageCompressor.getInstance(this).compress(mediaFile.getAbsolutePath(), doodleBitmap,
          true, null);
    }

    // A null bitmap, as for a video whose thumbnail has not finished loading, sends nothing, but
    // the editing UI is still restored below.
    if (bitmap != null) {
      // store bitmap for sending
      Bitmap sendBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
      ShareState.getInstance().setRemarkBitmap(sendBitmap);

      String remarkId = null;
      RemarkPostInfo postInfo = new RemarkPostInfo(
          remarkId,
          null,
          captionEdit.getText().toString(),
          mediaType == MEDIA_TYPE_VIDEO ? mediaFile.getAbsolutePath() : null,
          null,
          mediaType,
          null,
          RemarkPostStatus.REMARK_POST_STATUS_FAILED,
          "chat", 0, null);
      postInfo.setChannel(mediaChannel);

      // cameraMode picks the destination: 1 returns to an existing ChatActivity (CLEAR_TOP with
      // SINGLE_TOP) and closes this screen, 2 hands the post to MainActivity, and any other value
      // opens SendToActivity.
      if (cameraMode == 1) {
        postInfo.setFrom("chat");

        Intent intent = new Intent(this, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.ralnevia.android.main.activity.remark.post.info_extra", postInfo);
        startActivity(intent);

        finish();
      } else if (cameraMode == 2) {
        postInfo.setFrom("chat");
        MainActivity.launchWithPostInfo(this, postInfo, true);
      } else {
        postInfo.setFrom("snap");

        SendToActivity.launch(this, postInfo);
      }
    }

    restoreAfterSave();
  }

  /**
   * Undoes prepareForSave: the caption shows again when text mode is on or it has text, and a
   * video gets back the preview view that matches the API level.
   */
  private void restoreAfterSave() {
    captionLayout.setVisibility(View.VISIBLE);
    if (editMode == EditMode.EDIT_MODE_TEXT || !TextUtils.isEmpty(captionEdit.getText())) {
      captionEdit.setVisibility(View.VISIBLE);
    } else {
      captionEdit.setVisibility(View.INVISIBLE);
    }

    if (mediaType == MEDIA_TYPE_VIDEO) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        textureView.setVisibility(View.VISIBLE);
      } else {
        surfaceView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void prepareForSave() {
    // hide the caption layout and the edit text
    captionLayout.setVisibility(View.GONE);
    captionEdit.setVisibility(View.GONE);

    // Raises the emoji layer and then the brush layer, so strokes end up on top of the emojis and
    // both above the media.
    emojiView.bringToFront();
    brushView.bringToFront();

    if (mediaType == MEDIA_TYPE_VIDEO) {

      if (surfaceView != null) {
        surfaceView.setVisibility(View.GONE);
      }

      if (textureView != null) {
        textureView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 0: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          saveAndShare();
        }
      } break;
      case 2: {
        // Case 2 is the read request from checkReadPermission; after a late grant the share is
        // imported and the views are built again with no saved state.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // refresh the activity
          handleShareIntent();
          initViews(null);
        } else {
          // close this edit activity
          finish();
        }
      } break;
      default:
        break;
    }
  }

  private void checkStoragePermissions() {
    checkReadPermission();
  }

  private void handleShareIntent() {
    // Acts only on ACTION_SEND intents; any other launch keeps the media passed in the extras.
    if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SEND)) {
      // Handle the share data
      if (AccountUtils.isLoggedIn(this)) {
        // get the files from share
        Uri shareDataUri;
        String dataMimeType;
        if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
          shareDataUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
          Logger.debug(TAG, shareDataUri.toString() + " " + getIntent().getType());
          Logger.debug(TAG, shareDataUri.getScheme() + " " + shareDataUri.getHost() + " " + shareDataUri.getPath());

          dataMimeType = getContentResolver().getType(shareDataUri);
          Logger.debug(TAG, dataMimeType);

          // copy file to local storage
          mediaFile = FileUtils.copyToLocalFile(this, shareDataUri);

          if (dataMimeType != null && dataMimeType.matches("^video/.*$")) {
            // handle video
            mediaType = MEDIA_TYPE_VIDEO;
            long duration = FFmpegUtils.getVideoDuration(mediaFile.getAbsolutePath());
            Logger.debug(TAG, "accept video sharing, duration " + duration);

            // Durations are truncated to whole seconds before the 10 second limit, so 10999 ms
            // gives 10 and is accepted while 11000 ms gives 11 and closes the screen.
            if (TimeUnit.MILLISECONDS.toSeconds(duration) > 10L) {
              Toast.makeText(getApplicationContext(), R.string.remark_video_duration_exceeded, Toast.LENGTH_SHORT).show();
              finish();
            }
          } else {
            mediaType = MEDIA_TYPE_PHOTO;
          }

          // handle the share state
          ShareState.getInstance().setHandleShareIntent(false);
          ShareState.getInstance().setShareDataUri((Uri) null);

        } else {
          // cannot retrieve from share data
          // raise a toast and exit
          Toast.makeText(getApplicationContext(), R.string.remark_share_data_corrupted, Toast.LENGTH_SHORT).show();
          finish();
        }
      } else {
        // set the share handler state to true
        // we will handle the share intent again
        ShareState.getInstance().setHandleShareIntent(true);
        ShareState.getInstance().setShareDataUri((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));

        // redirect to login option select screen
        Intent loginIntent = new Intent(this, LoginSelectActivity.class);
        startActivity(loginIntent);
        finish();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // When photoFile is set, it is decoded again at full size into the photo view on each resume.
    if (photoFile != null) {
      photoView.setImageBitmap(BitmapFactory.decodeFile(photoFile.getAbsolutePath()));
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The player is released and nulled on stop; startVideoPreview creates a new one when a
    // surface becomes available again.
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_edit_photo, menu);
    return true;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putSerializable("edit_photo_activity_instance_state_save_edit_file", mediaFile);
    outState.putInt("edit_photo_activity_instance_state_save_edit_type", mediaType);
    // The caption is saved as plain text; onCreate reads it back into savedText for initViews.
    outState.putString("edit_photo_activity_instance_state_save_edit_text", captionEdit.getText().toString());
    outState.putBoolean("edid_photo_activity_instance_state_save_has_path_paint", true);
    outState.putInt("edit_photo_activity_instance_state_save_edit_camera_mode", cameraMode);

    // save drawing state
    ShareState.getInstance().setDrawPaints(brushView.getPaintList());
    ShareState.getInstance().setDrawPaths(brushView.getPathList());

    Logger.debug(TAG, "onSaveInstanceState");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean ret;
    // The home button first leaves brush mode, like the back key, and only otherwise closes the
    // editor.
    if (item.getItemId() == android.R.id.home) {
      if (editMode == EditMode.EDIT_MODE_BRUSH) {
        setEditMode(EditMode.EDIT_MODE_NONE);
      } else {
        finish();
      }
      ret = true;
    } else {
      ret = super.onOptionsItemSelected(item);
    }

    return ret;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    return super.dispatchKeyEvent(event);
  }

  /**
   * Starts the editor for a photo file; cameraMode picks where saveAndShare sends the result (1
   * chat, 2 main screen, otherwise the send screen). Nothing happens if no activity resolves the
   * intent.
   */
  public static void startPhotoEdit(Context context, File mediaFile, int cameraMode, final String remarkChannel) {
    Intent editPhotoIntent = new Intent(context, EditPhotoActivity.class);
    editPhotoIntent.putExtra("extra_edit_media_name", mediaFile);
    editPhotoIntent.putExtra("extra_edit_media_type", MEDIA_TYPE_PHOTO);
    editPhotoIntent.putExtra("extra_edit_media_channel", remarkChannel);
    editPhotoIntent.putExtra("camera_starting_mode_extra", cameraMode);
    if (editPhotoIntent.resolveActivity(context.getPackageManager()) != null) {
        context.startActivity(editPhotoIntent);
    }
  }

  /**
   * Same as startPhotoEdit but marks the media as video, which switches the editor to looping
   * playback and hides the filter button.
   */
  public static void startVideoEdit(Context context, File mediaFile, int cameraMode, final String remarkChannel) {
    Intent editVideoIntent = new Intent(context, EditPhotoActivity.class);
    editVideoIntent.putExtra("extra_edit_media_name", mediaFile);
    editVideoIntent.putExtra("extra_edit_media_type", MEDIA_TYPE_VIDEO);
    editVideoIntent.putExtra("extra_edit_media_channel", remarkChannel);
    editVideoIntent.putExtra("camera_starting_mode_extra", cameraMode);

    if (editVideoIntent.resolveActivity(context.getPackageManager()) != null) {
        context.startActivity(editVideoIntent);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      // Canvas taps only arrive while editMode is EDIT_MODE_NONE, because updateCanvasClickable
      // turns the frame's clicks off in every other mode.
      case R.id.edit_photo_canvas_frame:
        Logger.debug(TAG, "onClick edit area");
        setEditMode(EditMode.EDIT_MODE_TEXT);
        break;
      case R.id.edit_photo_filter:
        cycleFilter();
        break;
      case R.id.edit_photo_text:
        setEditMode(EditMode.EDIT_MODE_TEXT);
        break;
      case R.id.edit_photo_brush:
        setEditMode(EditMode.EDIT_MODE_BRUSH);
        break;
      case R.id.edit_photo_emoji:
        setEditMode(EditMode.EDIT_MODE_EMOJI);
        break;
      case R.id.confirm_edit:
        // Saving needs external storage write access, so the permission check runs first and calls
        // saveAndShare when it is granted.
        checkWritePermission();
        break;
      case R.id.back:
        onBackPressed();
        break;
      case R.id.brush_undo_button:
        brushView.undo();
        break;
      case R.id.brush_color_indicator:
        toggleColorHueBar();
        break;
      default:
        break;
    }
  }

  private void toggleColorHueBar() {
    // Only swaps between VISIBLE and GONE; an INVISIBLE bar is left unchanged.
    if (colorHueBar != null) {
      if (colorHueBar.getVisibility() == View.VISIBLE) {
        colorHueBar.setVisibility(View.GONE);
      } else if (colorHueBar.getVisibility() == View.GONE) {
        colorHueBar.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public boolean onLongClick(View view) {

    switch (view.getId()) {
      case R.id.brush_undo_button:
        // Long press on undo wipes all strokes; returning false leaves the long press unconsumed.
        brushView.clear();
        break;
      default:
        break;
    }

    return false;
  }

  private void setEditMode(EditMode mode) {
    // Choosing the active mode again turns that tool off and returns to EDIT_MODE_NONE; for
    // example tapping the brush button while in brush mode calls setBrushMode(false).
    if (editMode == mode) {
      switch (mode) {
        case EDIT_MODE_TEXT:
          setTextMode(false);
          break;
        case EDIT_MODE_EMOJI:
          setEmojiMode(false, null);
          break;
        case EDIT_MODE_BRUSH:
          setBrushMode(false);
          break;
        default:
          break;
      }

      editMode = EditMode.EDIT_MODE_NONE;
      updateCanvasClickable();
    } else {
      // Switching to a new mode first turns off the other tools so their panels and touch handling
      // do not overlap, then turns on the chosen one.
      switch (mode) {
        case EDIT_MODE_TEXT:
          setBrushMode(false);
          setEmojiMode(false, null);
          setTextMode(true);
          break;
        case EDIT_MODE_EMOJI:
          setTextMode(false);
          setBrushMode(false);
          setEmojiMode(true, null);
          break;
        case EDIT_MODE_BRUSH:
          setTextMode(false);
          setEmojiMode(false, null);
          setBrushMode(true);
          break;
        case EDIT_MODE_NONE:
          // EDIT_MODE_NONE turns off brush and text and also drops the keyboard layout listener,
          // so a later layout pass cannot switch modes again.
          setBrushMode(false);
          setTextMode(false);

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          } else {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          }
          break;

        default:
          break;
      }

      editMode = mode;

      updateCanvasClickable();
    }
  }

  private void setEmojiMode(boolean isOn, Drawable emoji) {
    if (isOn) {
      // While the grid is open the photo cannot be panned or zoomed, and the caption layout gets a
      // translucent overlay behind the grid.
      emojiGrid.setVisibility(View.VISIBLE);
      photoView.setIsMoveEnable(false);
      photoView.setIsScaleEnable(false);
      captionLayout.setBackgroundResource(R.color.default_transparent_overlay);
    } else {
      photoView.setIsMoveEnable(true);
      photoView.setIsScaleEnable(true);
      emojiGrid.setVisibility(View.GONE);
      captionLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    emojiButton.setSelected(isOn);

    // prepare for new emoji
    if (emoji != null) {
      emojiView.setVisibility(View.VISIBLE);
      emojiView.addEmoji(emoji);
      // Placing an emoji ends emoji mode directly, without going through setEditMode, so
      // updateCanvasClickable is called here.
      editMode = EditMode.EDIT_MODE_NONE;
      updateCanvasClickable();
    }
  }

  private void setBrushMode(boolean isOn) {
    // Brush mode locks photo pan and zoom so the user's touches draw strokes, and disables the
    // caption so it cannot take focus mid-stroke.
    if (isOn) {
      editControls.setVisibility(View.VISIBLE);
      photoView.setIsMoveEnable(false);
      photoView.setIsScaleEnable(false);
      brushView.setVisibility(View.VISIBLE);
      captionEdit.setEnabled(false);
      brushView.setEnabled(true);
    } else {
      // Leaving brush mode only disables the brush view; it stays visible, so strokes already
      // drawn remain on the canvas.
      editControls.setVisibility(View.INVISIBLE);
      photoView.setIsMoveEnable(true);
      photoView.setIsScaleEnable(true);
      brushView.setEnabled(false);
    }

    brushButton.setSelected(isOn);
  }

  private void setTextMode(boolean isOn) {
    if (isOn) {
      // store current state
      Matrix saveMatrix = new Matrix(photoView.getSaveMatrix());
      float saveScale = photoView.getSaveScale();

      captionEdit.setVisibility(View.VISIBLE);
      captionEdit.setEnabled(true);
      if (mediaType == MEDIA_TYPE_VIDEO) {
        captionEdit.bringToFront();
      }
      captionEdit.requestFocus();
      inputMethodManager.showSoftInput(captionEdit, InputMethodManager.SHOW_IMPLICIT);

      photoView.setIsScaleEnable(false);
      photoView.setIsMoveEnable(false);
      // restore matrix and scale
      photoView.restoreState(saveMatrix, saveScale);

      // set a delay, add global listener to check keyboard layout changes
      rootView.postDelayed(new Runnable() {
        @Override
        public void run() {
          rootView.getViewTreeObserver().addOnGlobalLayoutListener(EditPhotoActivity.this);
        }
      }, 300);

    } else {
      photoView.setIsScaleEnable(true);
      photoView.setIsMoveEnable(true);
      captionEdit.clearFocus();
      captionEdit.setEnabled(false);

      // The layout listener is removed with the API-specific method so keyboard changes no longer
      // affect the mode once text mode is off.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      } else {
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }

      // An empty caption is hidden; one with text stays visible as part of the picture.
      if (TextUtils.isEmpty(captionEdit.getText())) {
        captionEdit.setVisibility(View.INVISIBLE);
      }
    }

    textButton.setSelected(isOn);
  }

  private void cycleFilter() {
    // The index wraps over the four icons, so index 3 steps to 4 and resets to 0.
    filterIndex++;
    if (filterIndex >= FILTER_ICONS.length) {
      filterIndex = 0;
    }

    filterButton.setImageDrawable(getResources().getDrawable(FILTER_ICONS[filterIndex]));

    // cancel(false) lets a running capture finish but drops its result, so only the newest filter
    // is shown.
    if (filterTask != null) {
      filterTask.cancel(false);
    }

    // A task is started only when FilterType has an entry for the index.
    if (filterIndex < FilterType.values().length) {
      filterTask = new FilterTask(FilterType.values()[filterIndex]);
      filterTask.execute(null, null, null);
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Each touch-down anywhere in the window hides a keyboard that was shown implicitly, as
    // setTextMode shows it.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      inputMethodManager.hideSoftInputFromWindow(captionEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Touches no child consumed are also fed to the brush view before the default handling.
    brushView.onTouchEvent(event);
    return super.onTouchEvent(event);
  }

  /**
   * Builds a preview exactly the size of the screen in the background and shows it on the main
   * thread; the result is also kept in videoThumbnail for saveAndShare.
   */
  protected class ThumbnailTask extends AsyncTask<Void, Void, Bitmap>
  {
    @Override
    protected Bitmap doInBackground(Void... voids) {
      return loadPreviewBitmap(voids);
    }

    protected Bitmap loadPreviewBitmap(Void... voids) {
      Bitmap bitmap;
      Bitmap compressBitmap;
      if (mediaType == MEDIA_TYPE_PHOTO) {
        // Photos are decoded with subsampling near the screen size; videos use a full-screen
        // thumbnail taken from the file.
        bitmap = BitmapUtils.decodeSampledFile(mediaFile.getAbsolutePath(), screenMetrics.widthPixels, screenMetrics.heightPixels);
      } else {
        bitmap = ThumbnailUtils.
            createVideoThumbnail(mediaFile.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
      }

      Bitmap resultBitmap = null;
      if (bitmap != null) {
        // double check image orientation because MediaStore does not provide reliable
        // data about image orientation
        compressBitmap = bitmap;

        // Only landscape photos have their EXIF orientation checked; if reading EXIF fails the
        // code assumes 6, which is ExifInterface.ORIENTATION_ROTATE_90, and a missing tag gives 0,
        // which rotateBitmap leaves unchanged.
        if (bitmap.getWidth() > bitmap.getHeight() && mediaType == MEDIA_TYPE_PHOTO) {
          int orientation = 6;
          try {
            ExifInterface exif;
            exif = new ExifInterface(mediaFile.getAbsolutePath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
          } catch (IOException e) {
            e.printStackTrace();
          }
          compressBitmap = rotateBitmap(bitmap, orientation);
        }

        // rotateBitmap returns null when it runs out of memory, and the task then returns null and
        // nothing is shown.
        if (compressBitmap != null) {
          if (bitmap != compressBitmap) {
            // recycle the old bitmap
            bitmap.recycle();
          }

          // crop the bitmap
          // compute the ratio
          Bitmap croppedBitmap;

          // Both ratios are height over width; for example with a 1080x2160 screen displayRatio is
          // 2.0, so a 3000x4000 photo (1.333) takes the horizontal crop and a 1080x2400 frame
          // (2.222) the vertical one.
          float ratio = ((float) compressBitmap.getHeight()) / ((float) compressBitmap.getWidth());
          float displayRatio = ((float) screenMetrics.heightPixels) / screenMetrics.widthPixels;
          Logger.debug(TAG, "ratio " + ratio + " " + displayRatio);

          switch (Float.compare(ratio, displayRatio)) {
            case 0:
              // do nothing for the same ratio
              resultBitmap = compressBitmap;
              break;
            case -1:
              // ratio < displayRatio, fill height
              croppedBitmap = cropCenterHorizontal(compressBitmap, displayRatio);
              if (croppedBitmap != compressBitmap) {
                compressBitmap.recycle();
              }
              resultBitmap = croppedBitmap;
              break;
            case 1:
            default:
              // ratio > displayRatio, fill width
              croppedBitmap = cropCenterVertical(compressBitmap, displayRatio);
              if (croppedBitmap != compressBitmap) {
                compressBitmap.recycle();
              }
              resultBitmap = croppedBitmap;
              break;
          }

          if (resultBitmap != null) {
            // scale the bitmap to the screen size
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(resultBitmap, screenMetrics.widthPixels, screenMetrics.heightPixels, false);
            if (scaledBitmap != resultBitmap) {
              // recyle the old bitmap
              resultBitmap.recycle();
            }

            resultBitmap = scaledBitmap;
          }
        }
      }

      return resultBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      showPreviewBitmap(bitmap);
    }

    protected void showPreviewBitmap(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      if (bitmap != null) {
        // Kept for both media types; only photos are shown in the image view, as a video plays in
        // its own view.
        videoThumbnail = bitmap;
        if (mediaType == MEDIA_TYPE_PHOTO) {
          // force to show in fit view mode
          FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) photoView.getLayoutParams();
          layoutParams.width = screenMetrics.widthPixels;
          layoutParams.height = screenMetrics.heightPixels;
          photoView.setLayoutParams(layoutParams);

          photoView.setImageBitmap(videoThumbnail);
        }
      }
    }
  }

  /**
   * Turns an EXIF orientation value into a transform matrix; values with no case, such as normal
   * or undefined, return the input bitmap untouched.
   */
  public static Bitmap rotateBitmap(Bitmap photo, int orientation) {
    Bitmap bitmap = photo;
    /* Build the matrix for the given EXIF orientation */
    Matrix rotate = new Matrix();
    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        rotate.setRotate(90);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        rotate.setRotate(180);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        // Like ROTATE_90 and ROTATE_180, this case is a plain rotation without mirroring.
        rotate.setRotate(-90);
        break;
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        rotate.setScale(-1,1);
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        rotate.setRotate(180);
        rotate.postScale(-1,1);
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        rotate.setRotate(-90);
        rotate.postScale(-1,1);
        break;
      case ExifInterface.ORIENTATION_TRANSPOSE:
        rotate.setRotate(90);
        rotate.postScale(-1,1);
        break;
      default:
        return photo;
    }

    /*
     * The decoded bitmap has orientation info in Exif data.
     * Rotate and translate the bitmap accordingly.
     */
    try {
      // The source is recycled only when a new bitmap was created; on OutOfMemoryError the method
      // returns null and the caller's bitmap is not recycled here.
      Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotate, true);
      if (rotatedBitmap != bitmap) {
        bitmap.recycle();
      }
      bitmap = rotatedBitmap;
    }
    catch(OutOfMemoryError ex) {
      ex.printStackTrace();
      return null;
    }
    return bitmap;
  }

  private void setupMediaView() {
    // Photos hide both video views; the filter button is hidden for both media types, and for
    // video it is also disabled.
    if (mediaType == MEDIA_TYPE_PHOTO) {
      surfaceView.setVisibility(View.GONE);
      textureView.setVisibility(View.GONE);

      filterButton.setVisibility(View.GONE);
    } else {
      // disable the filter button
      filterButton.setEnabled(false);
      filterButton.setVisibility(View.GONE);

      // show the video preview
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        textureView.setVisibility(View.VISIBLE);

        // adjust texuture view size
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textureView.getLayoutParams();
        layoutParams.width = screenMetrics.widthPixels;
        layoutParams.height = screenMetrics.heightPixels;
        textureView.setLayoutParams(layoutParams);

        // Playback starts once the SurfaceTexture exists; returning true from the destroyed
        // callback lets the TextureView release the texture after the player is released.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
          @Override
          public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            startVideoPreview(null, surfaceTexture);
          }

          @Override
          public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

          }

          @Override
          public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // release the media player
            releaseMediaPlayer();
            return true;
          }

          @Override
          public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

          }
        });
      } else {
        // Init surface on older than android 4.0
        surfaceView.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        layoutParams.width = screenMetrics.widthPixels;
        layoutParams.height = screenMetrics.heightPixels;
        surfaceView.setLayoutParams(layoutParams);

        // On older versions this activity is the SurfaceHolder callback, so surfaceCreated starts
        // playback and surfaceDestroyed releases the player.
        surfaceView.getHolder().addCallback(this);
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.requestFocus();
        surfaceView.bringToFront();
      }
    }
  }

  /**
   * Keeps the full width and cuts the top and bottom evenly to reach displayRatio; a 1080x2400
   * bitmap with ratio 2.0 keeps height 1080 * 2 = 2160 starting at row (2400 - 2160) / 2 = 120.
   */
  private Bitmap cropCenterVertical(Bitmap bitmap, float displayRatio) {
    int width = bitmap.getWidth();
    int height = (int) (width*displayRatio);
    int startHeight = (bitmap.getHeight() - height)/2;

    // crop the bitmap
    Bitmap cropedBitmap = Bitmap.createBitmap(bitmap, 0, startHeight, width, height);

    return cropedBitmap;
  }

  /**
   * Keeps the full height and cuts the left and right evenly; a 3000x4000 bitmap with ratio 2.0
   * keeps width 4000 / 2 = 2000 starting at column (3000 - 2000) / 2 = 500.
   */
  private Bitmap cropCenterHorizontal(Bitmap bitmap, float displayRatio) {
    int height = bitmap.getHeight();
    int width = (int) (height/displayRatio);
    int startWidth = (bitmap.getWidth() - width)/2;
    Bitmap cropedBitmap = Bitmap.createBitmap(bitmap, startWidth, 0, width, height);

    return cropedBitmap;
  }

  /**
   * The last filter task started, kept so cycleFilter can cancel it before starting the next one.
   */
  private AsyncTask filterTask;

  protected class FilterTask extends AsyncTask<Void, Void, Bitmap> {

    private FilterType filterType;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // The filter is set on the GPU view on the main thread before the background capture reads
      // the rendered result.
      gpuImageView.setFilter(filterType.getFilter());
    }

    public FilterTask(FilterType type) {
      this.filterType = type;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
      return applyFilter(voids);
    }

    protected Bitmap applyFilter(Void... voids) {
      Bitmap bitmap = null;
      // The cache key is the activity's filterIndex as read when the task runs; a miss blocks on
      // gpuImageView.capture() and stores any non-null result.
      if (filterCache.get(filterIndex) != null) {
        bitmap = filterCache.get(filterIndex);
      } else {
        try {
          bitmap = gpuImageView.capture();
          if (bitmap != null) {
            filterCache.put(filterIndex, bitmap);
          }
        } catch (InterruptedException e) {
          // An interrupted capture yields null, and showFilteredBitmap then keeps the current
          // image.
          e.printStackTrace();
        }
      }

      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      showFilteredBitmap(bitmap);
    }

    protected void showFilteredBitmap(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      if (bitmap != null) {
        photoView.setImageBitmap(bitmap);
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Back first leaves brush mode, so the user does not close the editor while drawing.
    if (editMode == EditMode.EDIT_MODE_BRUSH) {
      setEditMode(EditMode.EDIT_MODE_NONE);
    } else {
      super.onBackPressed();
    }
  }
}
