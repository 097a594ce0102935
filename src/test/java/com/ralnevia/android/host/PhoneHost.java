package com.ralnevia.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;
import com.ralnevia.server.BackendServer;
import com.ralnevia.server.MqttBroker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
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
    // the activities shown, in the order they came to the front; the last is in front, those covered are stopped
    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    private static final Set<ActivityController<? extends Activity>> covered = new HashSet<>();

    private PhoneHost() {
    }

    /** Starts the backend and the broker, wired as the real server is: the backend's pushes go out through the broker. */
    public static void startServers() throws IOException {
        backend = new BackendServer();
        backend.start();
        startBroker();
    }

    /** Starts the push server: a new broker, through which the backend's pushes go out. */
    public static void startBroker() throws IOException {
        broker = new MqttBroker(backend::userIdForToken, backend::remarkSeen);
        broker.start();
        backend.setPushSink(broker::deliver);
    }

    public static void stopServers() {
        if (broker != null) broker.stop();
        if (backend != null) backend.stop();
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds (a loaded machine is slow). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            destroyFinished();
            Thread.sleep(10);
        }
    }

    /**
     * As a phone does, the activities that finished are destroyed (their receivers unregistered...), and the one
     * they covered is restarted and resumed; so are those of an app process that ended (an earlier test's), which a
     * phone let go of with their process.
     */
    private static void destroyFinished() {
        List<ActivityController<? extends Activity>> finished = new ArrayList<>();
        for (Iterator<ActivityController<? extends Activity>> it = shown.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing() || controller.get().getApplication() != RuntimeEnvironment.getApplication()) {
                View decor = controller.get().getWindow().peekDecorView();
                if (controller.get().getApplication() != RuntimeEnvironment.getApplication() && decor != null
                        && decor.getViewRootImpl() != null) {
                    // the frame that its window waited for went with the ended process's looper
                    ReflectionHelpers.setField(decor.getViewRootImpl(), "mTraversalScheduled", false);
                }
                it.remove();
                finished.add(controller);
                if (!covered.contains(controller)) controller.pause();
            }
        }
        if (finished.isEmpty()) return;
        ActivityController<? extends Activity> front = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        for (ActivityController<? extends Activity> controller : finished) {
            // the result that a finished activity set goes back to the one beneath, which asked for it
            Intent result = shadowOf(controller.get()).getResultIntent();
            if (front != null && result != null) {
                shadowOf(front.get()).receiveResult(controller.get().getIntent(), shadowOf(controller.get()).getResultCode(), result);
            }
        }
        if (front != null && covered.remove(front)) front.restart().resume();
        for (ActivityController<? extends Activity> controller : finished) {
            if (!covered.remove(controller)) controller.stop();
            controller.destroy();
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

    /** Another app starts the intent: the phone resolves it through the installed manifests' filters, and that activity shows. */
    public static Activity start(Intent intent) {
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (target == null) throw new AssertionError("no activity takes " + intent);
        return front(show(new Intent(intent).setClassName(target.activityInfo.packageName, target.activityInfo.name)));
    }

    /** The activity now in front, after the one shown may have handed on to another (the user allowing what it asks). */
    public static Activity front(Activity shown) {
        Intent next = shadowOf(shown).getNextStartedActivity();
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            allow(shown, next);
            next = shadowOf(shown).getNextStartedActivity();
        }
        return next == null ? shown : front(show(next));
    }

    /** Waits until the activity shown hands on to another, then returns the one in front. */
    public static Activity next(Activity shown) throws InterruptedException {
        waitFor(() -> shadowOf(shown).peekNextStartedActivity() != null);
        return front(shown);
    }

    /** A link to the app is opened in another app: the system starts the activity whose filter takes it. */
    public static Activity open(Uri link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        return show(intent.setClassName(info.packageName, info.name));
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // the activity in front, finishing or not, is paused, and stopped once the new one shows over it
            ActivityController<? extends Activity> beneath = shown.isEmpty() ? null : shown.get(shown.size() - 1);
            boolean cover = beneath != null && !covered.contains(beneath)
                    && beneath.get().getApplication() == RuntimeEnvironment.getApplication();
            if (cover) beneath.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            if (cover) {
                beneath.stop();
                covered.add(beneath);
            }
            shown.add(controller);
            ShadowLooper.idleMainLooper();
            destroyFinished();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user taps "Allow" on the permission dialog that the activity opened with the request intent. */
    public static void allow(Activity activity, Intent request) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity.getApplication()).grantPermissions(names);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The user taps the view on the screen that shows this text (a button, a menu action, a row), in the dialog
     * open over the activity if there is one: the touch goes to the innermost view that takes clicks, or to the
     * list the row is in.
     */
    public static void tap(Activity activity, String text) {
        View view = shown(activity, text);
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The user holds a finger on the view that shows this text: the innermost view that takes long clicks gets it. */
    public static void longPress(Activity activity, String text) {
        View view = shown(activity, text);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        ShadowLooper.idleMainLooper();
    }

    private static View shown(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        View view = find(top, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on " + visibleTexts(activity));
        return view;
    }

    /** The view shown under the root that shows this text, or null. */
    public static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** An SMS reaches the phone: the telephony's SMS_RECEIVED broadcast with the message as a GSM deliver PDU. */
    public static void receiveSms(String from, String body) throws EncodeException {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(from.length());
        pdu.writeBytes(PhoneNumberUtils.networkPortionToCalledPartyBCD(from));
        pdu.write(0); // protocol identifier
        pdu.write(0); // GSM 7-bit alphabet
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x41, 0x21, 0, 0, 0}); // sent 2026-12-14 12:00:00 UTC
        pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(body)); // length in septets, then the text
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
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
