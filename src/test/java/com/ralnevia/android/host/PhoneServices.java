package com.ralnevia.android.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone host's service manager for the app's own services: as on a phone, a started or bound service of the
 * app is created once, in the app's process, after the caller's main-thread work; a start reaches its
 * onStartCommand and a bind hands its binder to the caller's connection. Other services go to Robolectric.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class PhoneServices extends ShadowContextImpl {
    /**
     * Keyed by class name, so there is one instance per service class until reset.
     */
    private static final Map<String, Service> running = new HashMap<>();
    /**
     * Shared by every start and counting from 1 after a reset, as startId values do.
     */
    private static int startId;

    @RealObject
    private Context context;

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName component = ownService(intent);
        if (component == null) return super.startService(intent);
        // Posted, so the service runs after the caller's current main-thread work. The flags are
        // always 0.
        new Handler(Looper.getMainLooper()).post(() -> service(component, intent).onStartCommand(intent, 0, ++startId));
        return component;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = ownService(intent);
        if (component == null) return super.bindService(intent, connection, flags);
        new Handler(Looper.getMainLooper()).post(() -> {
            IBinder binder = service(component, intent).onBind(intent);
            // Whatever onBind returns, null included, goes to the connection.
            connection.onServiceConnected(component, binder);
        });
        // The bind is accepted at once; the connection only hears of it when the posted task runs.
        return true;
    }

    @Resetter
    public static void reset() {
        running.clear();
        startId = 0;
    }

    private ComponentName ownService(Intent intent) {
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        // An intent that resolves to nothing, or to another package, is left to Robolectric.
        if (info == null || !context.getPackageName().equals(info.serviceInfo.packageName)) return null;
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    @SuppressWarnings("unchecked")
    private static Service service(ComponentName component, Intent intent) {
        // A later start or bind reuses the instance, so onCreate runs once per service.
        Service service = running.get(component.getClassName());
        if (service != null) return service;
        try {
            org.robolectric.android.controller.ServiceController<? extends Service> controller =
                    Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent);
            // known before onCreate, since creating it runs the main looper's queue
            running.put(component.getClassName(), controller.get());
            // create() runs onCreate on the same instance that was put in the map.
            return controller.create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
