package com.ralnevia.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnevia.server.BackendServer;
import com.ralnevia.server.MqttBroker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The phone the app runs on under Robolectric, with the machines it talks to: the backend stand-in (API, uploads,
 * SNTP) and the MQTT broker stand-in, up before the app's process starts.
 */
public final class PhoneHost {
    public static BackendServer backend;
    public static MqttBroker broker;

    private PhoneHost() {
    }

    /** Starts the backend and the broker, wired as the real server is: the backend's pushes go out through the broker. */
    public static void startServers() throws IOException {
        backend = new BackendServer();
        backend.start();
        broker = new MqttBroker(backend::userIdForToken, backend::remarkSeen);
        broker.start();
        backend.setPushSink(broker::deliver);
    }

    public static void stopServers() {
        if (broker != null) broker.stop();
        if (backend != null) backend.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Makes an asynchronous RemarkApi call and waits for its answer, as another phone would. */
    public static Response call(Consumer<Callback<Response>> request) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        request.accept(new Callback<Response>() {
            @Override
            public void success(Response response, Response raw) {
                answer.set(response);
            }

            @Override
            public void failure(RetrofitError error) {
                answer.set(error);
            }
        });
        waitFor(() -> answer.get() != null);
        if (answer.get() instanceof RetrofitError) throw (RetrofitError) answer.get();
        return (Response) answer.get();
    }

    /** Taps the app's icon: the launcher activity that the manifest names, started and shown. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        return show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The activity now in front, after the one shown may have handed on to another (the user allowing what it asks). */
    public static Activity front(Activity shown) {
        Intent next = shadowOf(shown).getNextStartedActivity();
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            allow(shown);
            next = shadowOf(shown).getNextStartedActivity();
        }
        return next == null ? shown : front(show(next));
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user taps "Allow" on the permission dialog that the activity opened. */
    public static void allow(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
    }

    /** The texts a user sees on the screen, buttons marked as [text], in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            texts.add(view instanceof android.widget.Button ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the screen as the phone shows it (Robolectric's native graphics) into a PNG file. */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
