package com.ralnevia.android;

import com.ralnevia.android.widget.ShutterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The bus between the shutters (the main tab bar's middle tab, the camera controls' shutter) and
 * the cameras that record. A long press on a registered shutter asks every registered camera to
 * start recording; once one reports that recording started, the pressed shutter sweeps for up to
 * ten seconds, and when the finger lifts or the sweep ends the cameras are asked to stop and send.
 * A tap on the tab bar's shutter while its tab is already selected asks them for a picture.
 * Views and cameras are held weakly, so registering never keeps a screen alive; a camera whose
 * screen goes unregisters, so only live cameras get the calls.
 */
public class CameraCallbacks {

    public interface RecordCallback {
        void onRecordStart();

        void onRecordStop(boolean shouldSendRemark);

        void onTakePictureRequested();
    }

    public interface RecordFinishListener {
        void onRecordFinished();
    }

    public interface CountDownListener {
        void onCountDownStarted();

        void onCountDownTick(long millisLeft);

        void onCountDownFinished();
    }

    public interface TabListener {
        void onTabReselected();
    }

    /**
     * One bus per process, so shutters and cameras of different screens meet here.
     */
    private static final CameraCallbacks instance = new CameraCallbacks();

    /**
     * Weak references, so a screen that goes without unregistering can still be collected; alive()
     * prunes cleared entries.
     */
    private final List<WeakReference<ShutterView>> shutters = new ArrayList<>();
    private final List<WeakReference<RecordCallback>> recordCallbacks = new ArrayList<>();
    /**
     * The touch handler whose long press is waiting for a camera to report recording; it is null
     * once that sweep has started.
     */
    private ShutterTouchHandler pressedShutter;

    private final TabListener tabListener = new TabListener() {
        @Override
        public void onTabReselected() {
            // Every live camera is asked for a picture.
            for (RecordCallback callback : callbacks()) {
                callback.onTakePictureRequested();
            }
        }
    };

    public static CameraCallbacks getInstance() {
        return instance;
    }

    /**
     * Turns the shutter's long press into recording; its clicks stay with the view's own listener.
     */
    public void register(ShutterView shutterView) {
        // Registering the same view twice would attach a second touch handler and fire every
        // callback twice.
        for (ShutterView registered : alive(shutters)) {
            if (registered == shutterView) {
                return;
            }
        }
        shutters.add(new WeakReference<>(shutterView));
        final ShutterTouchHandler touchHandler = ShutterTouchHandler.create().attach(shutterView);
        touchHandler.setListener(new ShutterTouchHandler.ShutterListener() {
            @Override
            public void onLongPress() {
                // Remembered so that notifyRecordStart sweeps this shutter and not another one.
                pressedShutter = touchHandler;
                for (RecordCallback callback : callbacks()) {
                    callback.onRecordStart();
                }
            }

            @Override
            public void onSweepComplete() {
                for (RecordCallback callback : callbacks()) {
                    // true: the cameras stop and send what was recorded.
                    callback.onRecordStop(true);
                }
            }
        });
    }

    public void register(RecordCallback callback) {
        // Compared by identity, so each callback object is held once.
        for (RecordCallback registered : callbacks()) {
            if (registered == callback) {
                return;
            }
        }
        recordCallbacks.add(new WeakReference<>(callback));
    }

    /**
     * The camera's screen went: it gets no more calls.
     */
    public void unregister(RecordCallback callback) {
        // Walked backwards so a removal doesn't skip the next entry; every copy of the callback
        // goes.
        for (int i = recordCallbacks.size() - 1; i >= 0; i--) {
            if (recordCallbacks.get(i).get() == callback) {
                recordCallbacks.remove(i);
            }
        }
    }

    /**
     * A camera started recording: the shutter that was long-pressed starts its sweep.
     */
    public void notifyRecordStart() {
        // Only the first camera to report starts the sweep; later reports find null and do
        // nothing.
        if (pressedShutter != null) {
            pressedShutter.start();
            pressedShutter = null;
        }
    }

    /**
     * The camera opened in the mode that its shutters serve: they show their selected look.
     */
    public void onCameraModeSelected() {
        for (ShutterView shutterView : alive(shutters)) {
            shutterView.setCurrentTabSelected(true);
        }
    }

    public TabListener getListener() {
        return tabListener;
    }

    private List<RecordCallback> callbacks() {
        return alive(recordCallbacks);
    }

    /**
     * The referents still alive; cleared references are dropped from the list.
     */
    private static <T> List<T> alive(List<WeakReference<T>> references) {
        List<T> result = new ArrayList<>();
        // Backwards, so removals keep the indices ahead valid; inserting at 0 keeps the result in
        // registration order.
        for (int i = references.size() - 1; i >= 0; i--) {
            T referent = references.get(i).get();
            if (referent == null) {
                references.remove(i);
            } else {
                result.add(0, referent);
            }
        }
        return result;
    }
}
