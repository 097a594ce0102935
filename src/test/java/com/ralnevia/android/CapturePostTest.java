/*
 * Drives the capture screens with synthetic touch events and checks the results on the server
 * through a friend's API. Photos and videos taken with the main screen's shutter are doodled,
 * captioned or stickered in EditPhotoActivity, confirmed to SendToActivity and posted. The test
 * then downloads the served picture or video and samples its pixels. Shared images, videos and
 * text arrive as ACTION_SEND intents. touch and finger dispatch MotionEvents through the activity
 * and run the main looper after each one, and feed polls the server until the remarks arrive.
 */
package com.ralnevia.android;

import static com.ralnevia.android.FriendsTest.api;
import static com.ralnevia.android.FriendsTest.befriend;
import static com.ralnevia.android.FriendsTest.signIn;
import static com.ralnevia.android.FriendsTest.signUp;
import static com.ralnevia.android.host.PhoneHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.RemarkApi;
import com.ralnevia.android.host.PhoneCamera;
import com.ralnevia.android.host.PhoneGallery;
import com.ralnevia.android.host.PhoneHost;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.snap.EditPhotoActivity;
import com.ralnevia.android.snap.SendToActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/** Capture and post: a photo or a video from the camera page, edited and sent; shares from other apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CapturePostTest {

    @BeforeClass
    public static void serversUp() throws Exception {
        // The servers are shared by all tests of the class; each test uses its own users and phone
        // numbers.
        PhoneHost.startServers();
    }

    @AfterClass
    public static void serversDown() {
        PhoneHost.stopServers();
    }

    @Test
    public void aPhotoTakenAndEditedReachesTheFeedAndAFriend() throws Exception {
        // Returns the second user's API, through which the feed is read as the friend sees it.
        RemarkApi friend = friends("gina", "13800138101", "hal", "13800138102");
        Activity main = signIn("gina");
        View shutter = main.findViewById(R.id.main_tab_shutterview);
        touch(main, shutter, 0.5f, 0.5f);
        PhoneHost.front(main); // the camera asks for the camera and the microphone; the user allows them
        // The first tap raised the permission prompt, answered through front above; this second
        // tap takes the photo.
        touch(main, shutter, 0.5f, 0.5f);
        Activity editor = PhoneHost.next(main);
        assertEquals(EditPhotoActivity.class, editor.getClass());

        doodle(editor);
        touch(editor, editor.findViewById(R.id.edit_photo_text), 0.5f, 0.5f);
        ((EditText) editor.findViewById(R.id.edit_photo_caption)).setText("morning sky");
        touch(editor, editor.findViewById(R.id.edit_photo_emoji), 0.5f, 0.5f);
        // The first cell of the sticker grid; the centre-pixel check below expects it to be
        // emoji_smile.
        touch(editor, ((ViewGroup) editor.findViewById(R.id.edit_emoji_grid)).getChildAt(0), 0.5f, 0.5f);
        Activity sendTo = confirm(editor);
        // Chooses the recipient labelled with the home string.
        PhoneHost.tap(sendTo, sendTo.getString(R.string.home));
        // The friend's row, found by its username text.
        touch(sendTo, find(sendTo.getWindow().getDecorView(), "hal"), 0.5f, 0.5f);
        send(sendTo);

        RemarkProtos.RemarkPB remark = feed(friend, 1)[0];
        assertEquals("morning sky", remark.message);
        Bitmap picture;
        try (InputStream in = new URL(remark.picture).openStream()) {
            picture = BitmapFactory.decodeStream(in);
        }
        int width = picture.getWidth(), height = picture.getHeight();
        // Sample points, for a 1000-pixel-high picture: y 900 lies below the stroke and should
        // show the camera's scene, y 300 lies on the stroke drawn at 0.3 of the brush area's
        // height, and y 500 is where the sticker's centre is expected.
        assertTrue(near(picture.getPixel(width / 2, height * 9 / 10), PhoneCamera.SCENE));
        assertTrue(near(picture.getPixel(width / 2, height * 3 / 10), Color.RED));
        Bitmap sticker = BitmapFactory.decodeResource(editor.getResources(), R.drawable.emoji_smile);
        assertTrue(near(picture.getPixel(width / 2, height / 2), sticker.getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2)));
    }

    @Test
    public void aVideoRecordedAndDoodledReachesTheFeed() throws Exception {
        RemarkApi friend = friends("ivy", "13800138103", "jon", "13800138104");
        Activity left = signIn("ivy");
        // she leaves the app with the back key and comes back to it
        left.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        left.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Launched again after leaving with the back key; the main screen is read from the front.
        Activity main = PhoneHost.front(PhoneHost.launch());
        View shutter = main.findViewById(R.id.main_tab_shutterview);
        touch(main, shutter, 0.5f, 0.5f);
        PhoneHost.front(main);

        // the shutter held for three seconds records
        int[] at = new int[2];
        shutter.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        finger(main, down, MotionEvent.ACTION_DOWN, at[0] + shutter.getWidth() / 2f, at[1] + shutter.getHeight() / 2f);
        // Advancing the main looper's clock by the long-press timeout lets the pending long-press
        // callback run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        long held = System.currentTimeMillis() + 3000;
        // Three seconds of real time then pass before the finger lifts; the shared down time keeps
        // the UP in the same gesture.
        PhoneHost.waitFor(() -> System.currentTimeMillis() > held);
        finger(main, down, MotionEvent.ACTION_UP, at[0] + shutter.getWidth() / 2f, at[1] + shutter.getHeight() / 2f);
        Activity editor = PhoneHost.next(main);
        assertEquals(EditPhotoActivity.class, editor.getClass());

        doodle(editor);
        Activity sendTo = confirm(editor);
        PhoneHost.tap(sendTo, sendTo.getString(R.string.home));
        send(sendTo);

        RemarkProtos.RemarkPB remark = feed(friend, 1)[0];
        File video = new File(editor.getCacheDir(), "served.mp4");
        try (InputStream in = new URL(remark.video).openStream()) {
            Files.copy(in, video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video.getPath());
        long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // Duration in milliseconds: the range accepts half a second less than the three-second
        // hold, and up to three seconds more.
        assertTrue("lasts " + duration, duration > 2500 && duration < 6000);
        // getFrameAtTime takes microseconds, so duration times 500 is the midpoint: a 3200 ms
        // video gives 1,600,000 µs, 1.6 s in.
        Bitmap frame = retriever.getFrameAtTime(duration * 500, MediaMetadataRetriever.OPTION_CLOSEST);
        int red = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                if (near(frame.getPixel(x, y), Color.RED)) red++;
            }
        }
        // The doodle must leave more than 200 near-red pixels in that frame.
        assertTrue("red pixels " + red, red > 200);
    }

    @Test
    public void sharesFromOtherAppsArePostedOrSentToAFriend() throws Exception {
        RemarkApi friend = friends("kim", "13800138105", "lee", "13800138106");
        signIn("kim");
        // An image shared from another app, as ACTION_SEND with the picture's uri as the stream;
        // it opens the editor directly.
        Activity editor = PhoneHost.start(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, PhoneGallery.picture()));
        assertEquals(EditPhotoActivity.class, editor.getClass());
        Activity sendTo = confirm(editor);
        // back from the recipients, the caption can be written again
        sendTo.onBackPressed();
        // The caption layout is checked only once SendToActivity has been destroyed.
        PhoneHost.waitFor(sendTo::isDestroyed);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.edit_photo_caption_layout).getVisibility());
        sendTo = confirm(editor);
        // with nobody chosen, send does nothing
        touch(sendTo, sendTo.findViewById(R.id.send_to_send), 0.5f, 0.5f);
        // No started activity means the send tap with no recipient did nothing.
        assertNull(shadowOf(sendTo).peekNextStartedActivity());
        PhoneHost.tap(sendTo, sendTo.getString(R.string.home));
        send(sendTo);
        assertEquals(RemarkProtos.REMARK_IMAGE, feed(friend, 1)[0].type);

        editor = PhoneHost.start(new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, PhoneGallery.video(2)));
        sendTo = confirm(editor);
        PhoneHost.tap(sendTo, sendTo.getString(R.string.home));
        send(sendTo);
        // The feed now holds two remarks, newest first, so index 0 is the shared video.
        assertEquals(RemarkProtos.REMARK_VIDEO, feed(friend, 2)[0].type);

        Activity share = PhoneHost.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "lunch at noon?"));
        // A text share opens a user picker instead of the editor; tapping the friend opens a chat
        // that must show the shared text.
        assertEquals(ShareToUserActivity.class, share.getClass());
        View row = find(share.getWindow().getDecorView(), "lee");
        touch(share, row, 0.5f, 0.5f);
        Activity chat = PhoneHost.next(share);
        assertEquals(ChatActivity.class, chat.getClass());
        assertTrue(PhoneHost.visibleTexts(chat).contains("lunch at noon?"));
    }

    /** A stroke across the picture in the red at the top of the hue bar. */
    private static void doodle(Activity editor) {
        // Opens the brush, then the colour indicator, then taps the hue bar at 1% of its height.
        touch(editor, editor.findViewById(R.id.edit_photo_brush), 0.5f, 0.5f);
        touch(editor, editor.findViewById(R.id.brush_color_indicator), 0.5f, 0.5f);
        touch(editor, editor.findViewById(R.id.brush_color_hue), 0.5f, 0.01f);
        // One stroke at 30% of the brush area's height, from 20% through 50% to 80% of its width.
        touch(editor, editor.findViewById(R.id.edit_photo_brush_area), 0.2f, 0.3f, 0.5f, 0.3f, 0.8f, 0.3f);
    }

    /** Confirms the edit, again while the editor still loads its picture (a tap then does nothing), to the recipients. */
    private static Activity confirm(Activity editor) throws InterruptedException {
        Activity next = editor;
        // Taps confirm until another activity is in front or 20 s of real time pass; a tap while
        // the picture loads does nothing, so one tap may not be enough.
        for (long end = System.currentTimeMillis() + 20000; next == editor && System.currentTimeMillis() < end; ) {
            touch(editor, editor.findViewById(R.id.confirm_edit), 0.5f, 0.5f);
            next = PhoneHost.front(editor); // the editor asks to write the storage; the user allows it
        }
        // A timeout leaves the editor in front and fails here.
        assertEquals(SendToActivity.class, next.getClass());
        return next;
    }

    private static void send(Activity sendTo) throws InterruptedException {
        touch(sendTo, sendTo.findViewById(R.id.send_to_send), 0.5f, 0.5f);
        // Sending returns to the main screen.
        assertEquals(MainActivity.class, PhoneHost.next(sendTo).getClass());
    }

    /** The friend's feed on the server once it holds that many remarks, the newest first. */
    private static RemarkProtos.RemarkPB[] feed(RemarkApi friend, int count) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; ; ) {
            RemarkProtos.RemarkPB[] feed = new ProtoResponse<RemarkProtos.RemarkList>(call(cb -> friend.listHomeRemarks(10, null, cb)))
                    .parseBody(RemarkProtos.RemarkList.class).remarks;
            // Returns once the count is reached or 60 s have passed; the exact assert then fails
            // on too few and on too many remarks alike.
            if (feed.length >= count || System.currentTimeMillis() > end) {
                assertEquals(count, feed.length);
                return feed;
            }
            // Polls about every 200 ms of real time.
            long pause = System.currentTimeMillis() + 200;
            PhoneHost.waitFor(() -> System.currentTimeMillis() > pause);
        }
    }

    private static boolean near(int color, int expected) {
        // Each channel must differ by less than 48: (230, 20, 20) is near red, with gaps of 25, 20
        // and 20, while (200, 0, 0) is not, since its red gap is 55.
        return Math.abs(Color.red(color) - Color.red(expected)) < 48 && Math.abs(Color.green(color) - Color.green(expected)) < 48
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 48;
    }

    /** Two users who are friends; the friend's phone (its API) is returned. */
    private static RemarkApi friends(String name, String phone, String friendName, String friendPhone) throws Exception {
        RemarkProtos.EnumResponse user = signUp(name, phone);
        RemarkProtos.EnumResponse friend = signUp(friendName, friendPhone);
        befriend(friend, user);
        return api(friend);
    }

    private static View find(View view, String text) {
        // Depth-first in child order, returning the first match or null; contentEquals compares
        // the String with any CharSequence the TextView holds, styled or not.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A finger on the screen: down at the first point of the view (fractions of its size), through the others, up at the last. */
    private static void touch(Activity activity, View view, float... points) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // points holds x,y fractions of the view's size in pairs: the first pair goes down, later
        // pairs move, and at least one pair is needed.
        for (int i = 0; i < points.length; i += 2) {
            finger(activity, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    at[0] + points[i] * view.getWidth(), at[1] + points[i + 1] * view.getHeight());
        }
        finger(activity, down, MotionEvent.ACTION_UP, at[0] + points[points.length - 2] * view.getWidth(),
                at[1] + points[points.length - 1] * view.getHeight());
        // Gives the looper 100 ms of time after the lift, so the click handling it posted runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void finger(Activity activity, long down, int action, float x, float y) {
        // Every event of one gesture shares the down time; each event is recycled after dispatch,
        // then the main looper runs the work the touch posted.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
