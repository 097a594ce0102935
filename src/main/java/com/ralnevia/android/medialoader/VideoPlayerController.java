/*
 * Fetches a video given as an http or https URL or an absolute file path and plays it, looping, in
 * a TextureView or a SurfaceView. A caller gets an instance from forUrl, may set listeners, then
 * calls a play method; that method records the view and a target size, registers the instance for
 * four local broadcast actions and submits a VideoPreloadTask to a shared thread pool. The task
 * either uses the local file or downloads or resumes the URL into MediaCache, corrects rotation
 * metadata and posts progress and start messages back through the instance's Handler, where
 * handleMessage drives the loading view and MediaPlayer. Other code pauses, resumes, releases or
 * unmutes players through the static send methods, and each instance acts only on a RemarkPB whose
 * video equals its url. A static map shared by all tasks lets only one task at a time download a
 * given url.
 */
package com.ralnevia.android.medialoader;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.webkit.URLUtil;

import com.ralnevia.android.MetaDataExtractor;
import com.ralnevia.android.NetworkType;
import com.ralnevia.android.ScreenUtils;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.FFmpegUtils;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.widget.VideoLoadingProgress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each instance serves one url; as a BroadcastReceiver it gets start, stop, destroy and volume
 * broadcasts, and as a Handler.Callback it gets worker messages on the thread whose Looper the
 * handler field was bound to when the instance was created.
 */
public class VideoPlayerController extends BroadcastReceiver implements Handler.Callback {

  private static final String TAG = VideoPlayerController.class.getSimpleName();

  /**
   * Action strings must be identical in the IntentFilter built by the play methods and in the
   * static send methods, or broadcasts will not reach the instance.
   */
  private static final String ACTION_STOP_PLAYBACK = "action_stop_playback";
  private static final String ACTION_START_PLAYBACK = "action_start_playback";
  private static final String ACTION_SURFACE_DESTROY = "action_surface_destroy";
  private static final String ACTION_VOLUME_CHANGE = "action_volume_change";
  private static final String EXTRA_PLAYBACK = "extra_playback";
  private static final String EXTRA_SURFACE_DESTROY = "extra_surface_destroy";

  /**
   * Message codes sent by VideoPreloadTask from a pool thread and handled in handleMessage.
   */
  private static final int MSG_DOWNLOAD_START = 0;
  private static final int MSG_DOWNLOAD_PROGRESS = 1;
  private static final int MSG_DOWNLOAD_COMPLETE = 2;
  private static final int MSG_START_PLAY = 3;

  /**
   * One pool for all controllers and preload calls, with as many threads as CPU cores; further
   * tasks wait in the queue.
   */
  private static final ExecutorService downloadExecutor =
      Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
  /**
   * A url is present while some task is downloading it; access goes through markDownloading and
   * unmarkDownloading, which synchronize on the map itself.
   */
  private static final HashMap<String, Boolean> downloadingUrls = new HashMap<>();

  private MediaPlayer.OnPreparedListener preparedListener;
  private SurfaceView surfaceView;
  private TextureView textureView;
  private String url;
  /**
   * Released and set to null after a player error or a surface destroy broadcast, so each later
   * use checks for null first.
   */
  private MediaPlayer mediaPlayer = new MediaPlayer();
  /**
   * Handler(Callback) binds to the creating thread's Looper, so forUrl must be called on a thread
   * that has one.
   */
  private Handler handler = new Handler(this);
  private VideoLoadingProgress loadingProgress;
  private Context context;
  private int screenWidth;
  private int videoHeight;
  /**
   * While true, the prepared callback starts playback at zero volume; checkViewOnScreen clears it,
   * and then the player is only prepared, not started.
   */
  private boolean muted = true;
  /**
   * Kept so onSurfaceDestroy can release the Surface built around the TextureView's
   * SurfaceTexture.
   */
  private Surface surface;

  private VideoPlayerController(String url) {
    this.url = url;
  }

  public VideoPlayerController setOnPreparedListener(
      MediaPlayer.OnPreparedListener preparedListener) {
    this.preparedListener = preparedListener;
    return this;
  }

  public VideoPlayerController setLoadingProgress(VideoLoadingProgress progress) {
    this.loadingProgress = progress;
    return this;
  }

  /**
   * Plays the video in the given texture view once it is loaded.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) public void playInTextureView(
      TextureView textureView) {
    // Only http, https or a path starting with the file separator gets through; anything else
    // returns before the receiver is registered or any task is submitted.
    if (url == null ||
        (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url) && !url.startsWith(File.separator))) {
      Logger.debug(TAG, "empty or invalid url");
      return;
    }
    this.textureView = textureView;
    // check view on screen
    checkViewOnScreen(textureView);

    // init params
    prepareWithContext(this.textureView.getContext());
  }

  /**
   * A view placed left of the screen edge, e.g. at x = -1080 on a 1080-pixel screen, gets a
   * negative x and sets muted to false.
   */
  private void checkViewOnScreen(View view) {
    if (view != null) {
      int[] location = new int[2];
      view.getLocationOnScreen(location);
      if (location[0] < 0) {
        muted = false;
        Logger.debug(TAG, location[0] + " " + location[1]);
      }
    }
  }

  private void prepareWithContext(Context context) {
    this.context = context;
    screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    if (ScreenUtils.hasNoHardwareKeys(context)) {
      // Devices without hardware keys get a 9:16 portrait height from the width, e.g. 1080 * 16 /
      // 9 = 1920; others use the full display height.
      videoHeight = (int) (screenWidth * (double) (16.0f / 9.0f));
    } else {
      videoHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    IntentFilter filter = new IntentFilter(ACTION_STOP_PLAYBACK);
    filter.addAction(ACTION_START_PLAYBACK);
    filter.addAction(ACTION_SURFACE_DESTROY);
    filter.addAction(ACTION_VOLUME_CHANGE);
    // After registration this instance keeps receiving the four actions until onSurfaceDestroy
    // unregisters it.
    LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    // Passing the handler and isPreload false makes the task report progress and post
    // MSG_START_PLAY when the file is ready.
    downloadExecutor.submit(new VideoPreloadTask(handler, context, url, false));
  }

  /**
   * Does the same preparation as prepareWithContext inline, but keeps a SurfaceView, which
   * playFromMessage uses only below API 14.
   */
  public void playInSurfaceView(SurfaceView surfaceView) {
    if (url == null ||
        (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url) && !url.startsWith(File.separator))) {
      return;
    } else {
      this.surfaceView = surfaceView;

      //check view on screen
      checkViewOnScreen(this.surfaceView);

      //init params
      context = this.surfaceView.getContext();
      screenWidth = context.getResources().getDisplayMetrics().widthPixels;
      if (ScreenUtils.hasNoHardwareKeys(context)) {
        videoHeight = (int) (screenWidth * (double) (16.0f / 9.0f));
      } else {
        videoHeight = context.getResources().getDisplayMetrics().heightPixels;
      }

      IntentFilter filter = new IntentFilter(ACTION_STOP_PLAYBACK);
      filter.addAction(ACTION_START_PLAYBACK);
      filter.addAction(ACTION_SURFACE_DESTROY);
      filter.addAction(ACTION_VOLUME_CHANGE);
      LocalBroadcastManager.getInstance(this.surfaceView.getContext()).registerReceiver(this, filter);
      downloadExecutor.submit(new VideoPreloadTask(handler, context, url, false));
    }
  }

  /**
   * sendBroadcastSync runs the matching receivers before returning, so the player is already
   * released when the caller goes on; null arguments send nothing.
   */
  public static void sendSurfaceDestroy(Context context, RemarkProtos.RemarkPB remarkPB) {
    if (context != null && remarkPB != null) {
      Intent intent = new Intent(ACTION_SURFACE_DESTROY);
      intent.putExtra(EXTRA_SURFACE_DESTROY, remarkPB);
      LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }
  }

  public static void sendStopPlayback(Context context, RemarkProtos.RemarkPB remarkPB) {
    if (context != null && remarkPB != null) {
      Intent intent = new Intent(ACTION_STOP_PLAYBACK);
      intent.putExtra(EXTRA_PLAYBACK, remarkPB);
      LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }
  }

  public static void sendStartPlayback(Context context, RemarkProtos.RemarkPB remarkPB) {
    if (context != null && remarkPB != null) {
      Intent intent = new Intent(ACTION_START_PLAYBACK);
      intent.putExtra(EXTRA_PLAYBACK, remarkPB);
      LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }
  }

  /**
   * Carries no RemarkPB, so every registered controller sets its player to full volume; the
   * broadcast is delivered asynchronously.
   */
  public static void sendVolumeChange(Context context) {
    Intent intent = new Intent(ACTION_VOLUME_CHANGE);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static VideoPlayerController forUrl(String url) {
    return new VideoPlayerController(url);
  }

  /**
   * Caches only when the telephony network type counts as 3G or 4G or Wi-Fi is connected; each
   * task has no handler and isPreload true, so it fills the cache without reporting or starting
   * playback.
   */
  public static void preload(Context context, String... urls) {
    if (context != null) {
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (NetworkType.isThreeG(tm.getNetworkType()) || NetworkType.isFourG(tm.getNetworkType())
          || NetworkType.isWifiConnected(context)) {
        // if network is open, cache all given urls
        for (String url : urls) {
          Logger.debug(TAG, "preload " + url);
          downloadExecutor.submit(new VideoPreloadTask(null, context, url, true));
        }
      }
    }
  }

  /**
   * Runs on the handler's thread, so views and MediaPlayer are touched there; it returns true for
   * every code, including unknown ones.
   */
  @Override public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case MSG_DOWNLOAD_START:
        Logger.debug(TAG, "download start");
        if (loadingProgress != null) {
          loadingProgress.setVisibility(View.VISIBLE);
        }
        break;

      case MSG_DOWNLOAD_PROGRESS:
        // msg.obj is the boxed fraction downloaded / total, e.g. 0.25 after 512000 of 2048000
        // bytes.
        Logger.debug(TAG, "download progress " + (double) msg.obj);
        if (loadingProgress != null) {
          loadingProgress.setProgress((double) msg.obj);
        }
        break;

      case MSG_DOWNLOAD_COMPLETE:
        Logger.debug(TAG, "download complete");
        if (loadingProgress != null) {
          loadingProgress.setVisibility(View.INVISIBLE);
        }
        break;

      case MSG_START_PLAY:
        playFromMessage(msg);
        break;

      default:
        break;
    }
    return true;
  }

  private void playFromMessage(Message msg) {
    // On API 14 and above only the texture path is used, which needs textureView to be set; the
    // SurfaceView path serves older devices.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (msg != null && msg.obj instanceof Media) {
        playFileOnTexture(((Media) msg.obj).getVideoFile());
      }
    } else {
      if (mediaPlayer != null && surfaceView != null && msg != null && msg.obj instanceof Media) {
        // Sizes the surface buffer to the width and height computed when play was called; push
        // buffers is the surface type older platforms need for video.
        surfaceView.getHolder().setFixedSize(screenWidth, videoHeight);
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mediaPlayer.setDisplay(surfaceView.getHolder());
        try {
          // The Media's file is either the local path or the MediaCache file, read through a file
          // Uri; an IOException goes to handlePlayerError before any listener is set.
          mediaPlayer.setDataSource(context, Uri.fromFile(((Media) msg.obj).getVideoFile()));
          mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
              Logger.debug(TAG, "surface view prepared");
              // Looping keeps the clip repeating until a stop or destroy broadcast arrives.
              mp.setLooping(true);
              if (muted) {
                mp.setVolume(0.f, 0.f);
                mp.start();
              }
              if (preparedListener != null) {
                preparedListener.onPrepared(mp);
              }
            }
          });
          // Releasing and nulling the player makes later broadcasts and messages skip it.
          mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
              if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
              }
              handlePlayerError();
              return false;
            }
          });
          // Preparation runs asynchronously; the result arrives in onPrepared or onError on the
          // player's callback thread.
          mediaPlayer.prepareAsync();
        } catch (IOException e) {
          e.printStackTrace();
          handlePlayerError();
        }
      }
    }
  }

  /**
   * Skips when the player is null, no TextureView is set or the player is already playing; the
   * TextureView's SurfaceTexture must exist by the time MSG_START_PLAY is handled.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) private void playFileOnTexture(
      final File video) {
    // if player is active do nothing
    if (mediaPlayer != null && textureView != null && !mediaPlayer.isPlaying()) {
      // Stored in a field so onSurfaceDestroy can release it after the player.
      surface = new Surface(textureView.getSurfaceTexture());

      mediaPlayer.setSurface(surface);
      try {
        mediaPlayer.setDataSource(context, Uri.fromFile(video));
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override public void onPrepared(MediaPlayer mp) {
            Logger.debug(TAG, "texture view prepared " + (float) mp.getVideoHeight() / mp.getVideoWidth());
            mp.setLooping(true);
            if (muted) {
              mp.setVolume(0.f, 0.f);
              mp.start();
            }
            if (preparedListener != null) {
              preparedListener.onPrepared(mp);
            }
          }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
          @Override public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mediaPlayer != null) {
              mediaPlayer.release();
              mediaPlayer = null;
            }
            handlePlayerError();
            // Returning true tells MediaPlayer the error was handled, so it does not go on to a
            // completion callback.
            return true;
          }
        });
        mediaPlayer.prepareAsync();
      } catch (IOException e) {
        e.printStackTrace();
        handlePlayerError();
      }
    }
  }

  /**
   * Called by both playback paths after a setDataSource IOException or a MediaPlayer error.
   */
  private void handlePlayerError() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Switches on the action string; only the four registered actions reach here.
    switch (intent.getAction()) {
      case ACTION_START_PLAYBACK:
        onStartPlayback(intent);
        break;

      case ACTION_STOP_PLAYBACK:
        onStopPlayback(intent);
        break;

      case ACTION_SURFACE_DESTROY:
        onSurfaceDestroy(intent);
        break;

      case ACTION_VOLUME_CHANGE:
        // Applies to any registered controller, whatever its url, as long as its player has not
        // been released.
        if (mediaPlayer != null) {
          mediaPlayer.setVolume(1.f, 1.f);
          Logger.debug(TAG, "media player set volume");
        }
        break;

      default:
        break;
    }
  }

  /**
   * Resumes a prepared, paused player at zero volume when the RemarkPB is a video remark whose
   * video equals this url; a released player is only logged.
   */
  private void onStartPlayback(Intent intent) {
    if (intent != null) {
      RemarkProtos.RemarkPB remarkPB = intent.getParcelableExtra(EXTRA_PLAYBACK);
      if (remarkPB != null && remarkPB.type == RemarkProtos.REMARK_VIDEO && remarkPB.video
          .equals(url)) {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
          mediaPlayer.setVolume(0, 0);
          mediaPlayer.start();
        } else {
          Logger.debug(TAG, "create media player");
        }
      }
    }
  }

  /**
   * Uses pause rather than stop, so a later start broadcast can call start again without a new
   * prepare.
   */
  private void onStopPlayback(Intent intent) {
    if (intent != null) {
      RemarkProtos.RemarkPB remarkPB = intent.getParcelableExtra(EXTRA_PLAYBACK);
      if (remarkPB != null && remarkPB.type == RemarkProtos.REMARK_VIDEO && remarkPB.video
          .equals(url)) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
          mediaPlayer.pause();
        }
      }
    }
  }

  /**
   * Releases the player first and then its output Surface, then unregisters, after which this
   * instance gets no more broadcasts.
   */
  private void onSurfaceDestroy(
      Intent intent) {
    RemarkProtos.RemarkPB remarkPB = intent.getParcelableExtra(EXTRA_SURFACE_DESTROY);
    if (remarkPB != null && remarkPB.type == RemarkProtos.REMARK_VIDEO && remarkPB.video
        .equals(url)) {
      if (mediaPlayer != null) {
        if (mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        if (surface != null) {
          surface.release();
        }
      }
      // Uses the context saved by the play method, so play must have been called before this
      // broadcast can arrive.
      LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
  }

  /**
   * Runs on downloadExecutor; handler is null for preload tasks, which only fill the cache.
   */
  protected static class VideoPreloadTask implements Runnable {

    private final Handler handler;
    private final Context context;
    private final String url;
    private final boolean isPreload;

    public VideoPreloadTask(Handler handler, Context context, String url, boolean isPreload) {
      this.handler = handler;
      this.context = context;
      this.url = url;
      this.isPreload = isPreload;
      Logger.debug(TAG, "preload " + isPreload);
    }

    @Override public void run() {
      // 1. if is video file, play it
      if (url != null && url.startsWith(File.separator)) {
        // check metadata
        File externalPath = new File(url);
        fixVideoRotation(externalPath);

        Message message = handler.obtainMessage(MSG_START_PLAY);
        message.obj = Media.fromFile(externalPath);
        message.sendToTarget();
      } else if (!markDownloading(url)) {
        Logger.debug(TAG, "task in download map, not continue");
      } else {
        try {
          // 2. if current url in cached or preloaded
          // if it hasn't download complete yet, resume download
          if (MediaCache.getInstance(context).isCached(url)) {
            if (!MediaCache.getInstance(context).isDownloadComplete(url)) {
              resumeDownload();
            }
          } else {
            downloadVideo();
          }
        } finally {
          // Unmarking in finally frees the url even when a download throws; playCachedVideo runs
          // afterward and posts only if the cache holds the url.
          unmarkDownloading(url);
        }
        playCachedVideo();
      }
    }

    /**
     * Check and insert happen under one lock, so of two tasks for the same url the first gets true
     * and the second false until unmarkDownloading.
     */
    private static boolean markDownloading(String url) {
      synchronized (downloadingUrls) {
        if (downloadingUrls.get(url) != null) {
          return false;
        }
        downloadingUrls.put(url, true);
        return true;
      }
    }

    private static void unmarkDownloading(String url) {
      synchronized (downloadingUrls) {
        downloadingUrls.remove(url);
      }
    }

    private void playCachedVideo() {
      // Preload tasks stop here; playback tasks fix rotation on the cached file before posting it.
      if (!isPreload && MediaCache.getInstance(context).isCached(url)) {
        File videoFile = MediaCache.getInstance(context).getCacheFile(url);
        fixVideoRotation(videoFile);
        Message message = handler.obtainMessage(MSG_START_PLAY);
        message.obj = Media.fromFile(videoFile);
        message.sendToTarget();
      }
    }

    private void downloadVideo() {
      InputStream inputStream = null;
      try {
        URL startUrl = new URL(url);
        // The url is marked incomplete before the request and only marked complete after
        // putToCache and isCached both succeed.
        MediaCache.getInstance(context).updateDownloadState(url, false);
        Logger.debug(TAG, "request complete video " + url);
        HttpURLConnection conn = (HttpURLConnection) startUrl.openConnection();
        conn.connect();
        final int responseCode = conn.getResponseCode();
        // Only a 200 response is read; other codes are logged and nothing is cached.
        if (responseCode == 200) {
          inputStream = conn.getInputStream();
          // The whole body is buffered in memory and handed to MediaCache in one call after the
          // stream ends.
          ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
          byte[] buffer = new byte[1024];
          double downloaded = 0;
          int count = 0;
          int totalByte = conn.getContentLength();
          // preload tasks have no handler to report progress to
          if (handler != null) {
            handler.obtainMessage(MSG_DOWNLOAD_START).sendToTarget();
          }
          while ((count = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, count);
            downloaded += count;
            if (handler != null) {
              handler.obtainMessage(MSG_DOWNLOAD_PROGRESS, downloaded / totalByte).sendToTarget();
            }
          }
          if (handler != null) {
            handler.obtainMessage(MSG_DOWNLOAD_COMPLETE).sendToTarget();
          }
          MediaCache.getInstance(context).putToCache(url, outputStream.toByteArray());
          if (MediaCache.getInstance(context).isCached(url)) {
            MediaCache.getInstance(context).updateDownloadState(url, true);
          }
        } else {
          Logger.debug(TAG, "http request error " + conn.getResponseCode());
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    /**
     * Asks for the bytes after those already on disk, e.g. a 300000-byte cache file gives
     * "bytes=300000-".
     */
    private void resumeDownload() {
      FileOutputStream outputStream = null;
      InputStream inputStream = null;
      try {
        URL startUrl = new URL(url);
        File cacheFile = MediaCache.getInstance(context).getCacheFile(url);
        Logger.debug(TAG, "request range video " + cacheFile.length());
        HttpURLConnection conn = (HttpURLConnection) startUrl.openConnection();
        conn.setRequestProperty("Range", "bytes=" + cacheFile.length() + "-");
        conn.connect();
        final int responseCode = conn.getResponseCode();
        // Other response codes return without marking the download complete, so a later task tries
        // the resume again.
        if (responseCode != HttpURLConnection.HTTP_PARTIAL && responseCode != HttpURLConnection.HTTP_OK) {
          Logger.debug(TAG, "http range request error " + responseCode);
          return;
        }
        // A 206 body extends the partial cache file, so it is opened in append mode; a 200 body
        // (the server ignored the range) is the whole file and replaces it.
        outputStream = new FileOutputStream(cacheFile, responseCode == HttpURLConnection.HTTP_PARTIAL);
        inputStream = conn.getInputStream();
        byte[] buffer = new byte[1024];
        // count is a double so the running total and the fraction stay in floating point; it is
        // cast back to int for write.
        double count;
        double downloaded = cacheFile.length();
        // Total is bytes on disk plus the length of this response, e.g. 300000 + 700000 = 1000000,
        // so progress starts near 0.3 instead of 0.
        long totalByte = cacheFile.length() + conn.getContentLength();
        // preload tasks have no handler to report progress to
        if (handler != null) {
          handler.obtainMessage(MSG_DOWNLOAD_START).sendToTarget();
        }
        while ((count = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, (int) count);
          downloaded += count;
          if (handler != null) {
            handler.obtainMessage(MSG_DOWNLOAD_PROGRESS, downloaded / totalByte).sendToTarget();
          }
        }
        if (handler != null) {
          handler.obtainMessage(MSG_DOWNLOAD_COMPLETE).sendToTarget();
        }
        // Reached only when the stream ended without an IOException.
        MediaCache.getInstance(context).updateDownloadState(url, true);
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (outputStream != null) {
          try {
            outputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    /**
     * Reads rotation, width and height from the file, using MediaMetadataRetriever on API 17 and
     * above, and FFmpegUtils with MetaDataExtractor below.
     */
    private void fixVideoRotation(File video) {
      // check metadata
      if (video != null) {
        FFmpegUtils.printMetadataAsync(video.getAbsolutePath());
        String deg = "";
        String width = "";
        String height = "";
        boolean isLandscape = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
          metaDataRetriever.setDataSource(context, Uri.fromFile(video));
          deg = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
          width = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
          height = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
          try {
            // A non-numeric width or height leaves isLandscape false, so no rotation is written.
            isLandscape = Integer.parseInt(width) > Integer.parseInt(height);
            Logger.debug(TAG, "width and height " + Integer.parseInt(width) + " " + height);
          } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
          }
        } else {
          deg = FFmpegUtils.getVideoRotation(video.getAbsolutePath());
          MetaDataExtractor metaDataExtractor = MetaDataExtractor.create();
          metaDataExtractor.load(video.getAbsolutePath());
          width = metaDataExtractor.get(MetaDataExtractor.MetaKey.META_KEY_VIDEO_WIDTH);
          height = metaDataExtractor.get(MetaDataExtractor.MetaKey.META_KEY_VIDEO_HEIGHT);
          try {
            isLandscape = Integer.parseInt(width) > Integer.parseInt(height);
          } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
          }
        }
        Logger.debug(TAG, "rotation " + deg);
        // fix the video has no orientation metadata and is landscape
        if (deg != null) {
          try {
            int degree = Integer.parseInt(deg);
            if (degree != 90 && degree != 270 && isLandscape) {
              FFmpegUtils.setVideoRotation(context, video.getAbsolutePath(), "90");
            }
          } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
          }
        }
      }
    }
  }
}
