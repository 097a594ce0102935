/*
 * Plays a full-screen intro video on a SurfaceView and then sends the user to the home screen. The
 * surface lifecycle drives the whole flow. surfaceCreated makes the window full screen, opens a
 * video asset for the current language and starts asynchronous preparation, and onPrepared starts
 * playback. When playback ends or the user taps the video, the view is hidden, which destroys the
 * surface. surfaceDestroyed then restores the window flags, releases the player, launches home and
 * finishes the host activity. The host context must implement OnInteractionListener, or attaching
 * fails.
 */
package com.ralnevia.android.signup;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ralnevia.android.BaseBroadcastFragment;
import com.ralnevia.android.MainActivity;
import com.ralnevia.android.R;
import com.ralnevia.android.ScreenUtils;

import java.io.IOException;
import java.util.Locale;

/**
 * A simple {@link BaseBroadcastFragment} subclass.
 * Use the {@link IntroVideoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class IntroVideoFragment extends BaseBroadcastFragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, View.OnClickListener {
    /**
     * Created lazily in surfaceCreated, then released and set to null in surfaceDestroyed, so each
     * new surface gets a fresh player.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Host activity cast in onAttach and cleared in onDetach.
     */
    private OnInteractionListener listener;
    private SurfaceView surfaceView;

    public IntroVideoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment IntroVideoFragment.
     */
    public static IntroVideoFragment newInstance() {
        return new IntroVideoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_intro_video, container, false);
        surfaceView = (SurfaceView) root.findViewById(R.id.surface_view_intro_video);
        surfaceView.setOnClickListener(this);
        surfaceView.getHolder().addCallback(this);

        return root;
    }

    @Override
    public String getScreenName() {
        return "intro_video";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException if the host does not implement the listener, so a wrong host
        // fails at attach time rather than later.
        if (context instanceof OnInteractionListener) {
            listener = (OnInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A player left over from an earlier surface is reused; surfaceDestroyed normally nulls
        // it, so this usually creates one.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Translucent navigation and hide-navigation layout are applied only on KitKat and later,
        // and only when the device has no hardware keys, so the layout extends under the on-screen
        // navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (ScreenUtils.hasNoHardwareKeys(getActivity())) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        }

        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Keeps the display awake while the surface exists, so a long video is not cut off by the
        // screen timeout.
        holder.setKeepScreenOn(true);

        AssetFileDescriptor afd = null;
        try {
            // The asset name comes from the default locale's language code; for example, "de"
            // gives intro/intro_de.mp4. A missing asset throws IOException and falls back to
            // intro_en.mp4. If both fail, afd stays null, nothing plays and the surface stays up
            // until tapped.
            afd = getContext().getAssets().openFd("intro/intro_" + Locale.getDefault().getLanguage() + ".mp4");
        } catch (IOException e) {
            e.printStackTrace();
            try {
                afd = getContext().getAssets().openFd("intro/intro_en.mp4");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        if (afd != null) {
            try {
                // Offset and length are needed because openFd returns a descriptor into the APK,
                // where the asset is only one region of a larger file.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mediaPlayer.setDisplay(holder);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                // Returns at once; onPrepared starts playback when the player is ready, so the
                // main thread is not blocked while the file loads.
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
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (ScreenUtils.hasNoHardwareKeys(getActivity())) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                // Reads the current visibility flags and clears only the hide-navigation bit,
                // leaving every other flag as it was.
                getActivity().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView()
                        .getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION));
            }
        }

        // Releasing frees the player's native resources; setting the field to null lets the next
        // surfaceCreated build a new player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Runs on every surface destruction, not only when playback ends, so any loss of the
        // surface leaves the intro for home and closes this activity.
        MainActivity.launchHome(getActivity());
        getActivity().finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Hiding the SurfaceView destroys its surface, which triggers surfaceDestroyed and the
        // move to home.
        surfaceView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.surface_view_intro_video:
                // A tap skips the rest of the video by taking the same path as completion.
                surfaceView.setVisibility(View.GONE);
                break;
        }
    }
}
