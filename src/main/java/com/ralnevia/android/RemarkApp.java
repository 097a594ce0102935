/*
 * Sets up the process: it switches to the activated user's database, loads config and session, and
 * initializes the image pipeline, analytics, crash reporting and the contacts observer before
 * starting and binding MessageService. onServiceConnected stores the service's interface in a
 * static field that getMessageService returns, then starts client id sync and connects
 * MessageManager. A disconnect rebinds and schedules the push service. Memory callbacks clear
 * Fresco's memory caches and, when the UI is hidden, destroy the ModelBroadcaster.
 */
package com.ralnevia.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.flurry.android.FlurryAgent;
import com.ralnevia.android.api.ModelBroadcaster;
import com.ralnevia.android.message.MessageManager;
import com.ralnevia.android.message.MessageService;
import com.ralnevia.android.message.RemarkMessageInterface;
import com.ralnevia.android.mqtt.MqttClientIdSync;
import com.ralnevia.android.util.ImageCacheHelper;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;

import io.fabric.sdk.android.Fabric;

/**
 * Application class for Remark; starts and binds the message service.
 */
public class RemarkApp extends Application implements ServiceConnection {
    private static final String TAG = RemarkApp.class.getSimpleName();
    /**
     * Null until the first onServiceConnected. A disconnect does not clear it, so it holds the old
     * interface until the next connection replaces it.
     */
    private static RemarkMessageInterface messageService;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load
        // on platforms without native multidex.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the session is loaded, so the providers switch to the activated user's
        // database on every process start.
        RemarkDbHelper.switchToActivatedUserDatabase(this);

        SignatureLogger.setup(this);
        AppConfig.init(this);
        UserSession.loadUser(this);

        // Init image pipeline
        ImageCacheHelper.initImagePipeline(this);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        Analytics.init(this);

        Fabric.with(this, new Crashlytics());
        ContactsObserver.init(this);

        // The service is started as well as bound, so it keeps running after the binding goes
        // away.
        startService(new Intent(this, MessageService.class));
        bindService(new Intent(this, MessageService.class), this, BIND_AUTO_CREATE);
        startService(new Intent(getApplicationContext(), Remark24IntentService.class));

        ActivityTracker lifeCycleCallbacks = new ActivityTracker();
        // The tracker is registered only from API 14, where activity lifecycle callbacks exist; it
        // only logs stopped activities.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.registerActivityLifecycleCallbacks(lifeCycleCallbacks);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Fresco.getImagePipeline()
                .clearMemoryCaches();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            switch (level) {
                // UI_HIDDEN means no UI of the app is visible: image memory caches are cleared and
                // ModelBroadcaster is destroyed, while the other levels are only logged.
                case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                    Logger.debug(TAG, "trim ui hidden");
                    Fresco.getImagePipeline()
                            .clearMemoryCaches();
                    ModelBroadcaster.getInstance(this).destroy();
                    break;
                case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                    Logger.debug(TAG, "trim background");
                    break;
                case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                    Logger.debug(TAG, "trim complete");
                    break;
                case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                    Logger.debug(TAG, "trim moderate");
                    break;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                switch (level) {
                    case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                        break;
                    case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                        break;
                    case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                        break;
                }
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Logger.debug(TAG, "service connected");
        // asInterface wraps the binder so later calls go through the AIDL interface. Client id
        // sync starts and MessageManager connects only once the service is available.
        messageService = RemarkMessageInterface.Stub.asInterface(iBinder);
        MqttClientIdSync.start(this);
        MessageManager.getInstance(this).connect();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Logger.debug(TAG, "service disconnected");
        // Rebinding with BIND_AUTO_CREATE brings the service back once it can be recreated, and a
        // start of the push service is also scheduled.
        bindService(new Intent(this, MessageService.class), this, BIND_AUTO_CREATE);

        RemarkUtils.scheduleStartPushService(this);
    }

    public static RemarkMessageInterface getMessageService() {
        return messageService;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            Logger.debug(TAG, "onActivityStopped " + activity.toString());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

}
