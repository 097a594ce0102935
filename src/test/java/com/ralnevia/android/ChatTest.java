/*
 * Chat flows between the user signed in on the emulated phone and a friend whose phone is a
 * FriendPhone on the push server. The friend's messages are sent with say and show on the chats
 * tab or in the open chat. What the app sends is checked by waiting on the FriendPhone for a push
 * that matches a predicate. Screens are driven by taps and a synthetic swipe, and unread counts
 * are read from the row view that holds a user's name.
 */
package com.ralnevia.android;

import static com.ralnevia.android.FriendsTest.api;
import static com.ralnevia.android.FriendsTest.befriend;
import static com.ralnevia.android.FriendsTest.signIn;
import static com.ralnevia.android.FriendsTest.signUp;
import static com.ralnevia.android.host.PhoneHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralnevia.android.host.FriendPhone;
import com.ralnevia.android.host.PhoneHost;
import com.ralnevia.android.host.PhoneMediaStore;
import com.ralnevia.android.nano.RemarkProtos;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A user chats with a friend, whose phone is on the push server too (FriendPhone). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @BeforeClass
    public static void serversUp() throws Exception {
        PhoneHost.startServers();
    }

    @AfterClass
    public static void serversDown() {
        PhoneHost.stopServers();
    }

    @Test
    public void textsReachAFriendAndHisAnswerShows() throws Exception {
        RemarkProtos.EnumResponse bob = signUp("bob", "13900139001");
        RemarkProtos.EnumResponse alice = signUp("alice", "13800138001");
        befriend(bob, alice);
        // The friend's side: a push connection made with the friend's id and token.
        FriendPhone bobPhone = new FriendPhone(bob.user.id, bob.message);
        Activity main = signIn("alice");
        // The third tab, where the friend's texts are looked for next.
        main.findViewById(R.id.third_tab_icon).performClick();

        bobPhone.say(alice.user.id, 0, "lunch?");
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(main).contains("lunch?"));
        assertTrue(PhoneHost.visibleTexts(main).contains("bob"));
        PhoneHost.tap(main, "lunch?");
        Activity chat = PhoneHost.front(main);
        assertEquals(ChatActivity.class, chat.getClass());

        // two texts within one second (the phone's clock is the real one)
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        // The sleep above reaches the next whole second, so both sends fall in one second: at
        // 12.350 s it sleeps 650 ms, and the texts go at about 13.0 and 13.1 s.
        send(chat, "yes");
        Thread.sleep(100);
        send(chat, "at noon");
        // A non-null result means a matching push reached the friend.
        assertNotNull(bobPhone.push(p -> text(p, "yes")));
        assertNotNull(bobPhone.push(p -> text(p, "at noon")));

        bobPhone.say(alice.user.id, 0, "see you");
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(chat).contains("see you"));
        assertTrue(PhoneHost.visibleTexts(chat).contains("see you"));

        // opened again, the chat shows her two texts as sent
        chat.onBackPressed();
        PhoneHost.waitFor(chat::isDestroyed);
        // his answer was read in the open chat: his row counts nothing unread
        PhoneHost.waitFor(() -> !unreadShown(main, "bob"));
        // Texts read in the open chat leave no unread count on the friend's row.
        assertFalse(unreadShown(main, "bob"));
        // back on the chats page, his next two texts show on his row, counted unread, and later pushes still come
        bobPhone.say(alice.user.id, 0, "bring cake");
        Thread.sleep(10);
        bobPhone.say(alice.user.id, 0, "and forks");
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(main).contains("and forks") && unreadShown(main, "bob"));
        // Two texts that arrive while the chats page is showing count 2 on the row, and a third
        // raises the count to 3.
        assertEquals("2", unread(main, "bob").getText().toString());
        bobPhone.say(alice.user.id, 0, "and plates");
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(main).contains("and plates"));
        assertEquals("3", unread(main, "bob").getText().toString());
        PhoneHost.tap(main, "bob");
        Activity again = PhoneHost.front(main);
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(again).contains("at noon"));
        // Reopened from the row, the chat must show both of the user's earlier texts at full
        // opacity.
        assertSent(again, "yes");
        assertSent(again, "at noon");
        // Disconnects the friend's phone before the test ends.
        bobPhone.off();
    }

    @Test
    public void aFriendsRemarkGetsASmileAndADoodleReply() throws Exception {
        RemarkProtos.EnumResponse gus = signUp("gus", "13900139002");
        RemarkProtos.EnumResponse fay = signUp("fay", "13800138002");
        befriend(gus, fay);
        FriendPhone gusPhone = new FriendPhone(gus.user.id, gus.message);
        Activity main = signIn("fay");
        main.findViewById(R.id.third_tab_icon).performClick();
        // gus sends her a remark: his phone posts it to their chat
        call(cb -> api(gus).postRemark("park", "the park", "gus-park", 0, null, 0, String.valueOf(fay.user.id), null, null,
                System.currentTimeMillis() / 1000, cb));
        // The row's hint for one unread remark, formatted with the sender's name and a count of 1.
        String sent = String.format(main.getString(R.string.hint_unread_message), "gus", 1);
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(main).contains(sent));
        PhoneHost.tap(main, sent);
        Activity remark = PhoneHost.front(main);
        assertEquals(RemarkActivity.class, remark.getClass());

        remark.findViewById(R.id.fab_smile).performClick();
        // A smile tap must reach the friend as a push of type 13.
        assertNotNull(gusPhone.push(p -> p.get("type").getAsInt() == 13));

        remark.findViewById(R.id.fab_doodle_material).performClick();
        // Drawn in raw activity pixels, after the doodle tool is opened.
        swipe(remark, 100, 300, 200, 400);
        remark.findViewById(R.id.fab_confirm).performClick();
        Activity chat = PhoneHost.next(remark);
        assertEquals(ChatActivity.class, chat.getClass());
        JsonObject reply = gusPhone.push(p -> p.get("type").getAsInt() == 10
                && p.getAsJsonObject("message").get("type").getAsInt() == RemarkProtos.MESSAGE_TYPE_REMARK);
        assertNotNull(reply);
        // The reply's remark must carry a non-empty picture url.
        assertTrue(reply.getAsJsonObject("message").getAsJsonObject("remark").get("picture").getAsString().length() > 0);
        // a screenshot of the reply chat tells him, the remark that finished watching no more
        PhoneMediaStore.screenshot(chat);
        // The notice is formatted with the name of the user who took the screenshot.
        String notice = String.format(chat.getString(R.string.message_screenshot_taken), "fay");
        assertNotNull(gusPhone.push(p -> text(p, notice)));
        gusPhone.off();
    }

    @Test
    public void aScreenshotOfTheOpenChatTellsTheFriend() throws Exception {
        RemarkProtos.EnumResponse joe = signUp("joe", "13900139003");
        RemarkProtos.EnumResponse ivy = signUp("ivy", "13800138003");
        befriend(joe, ivy);
        FriendPhone joePhone = new FriendPhone(joe.user.id, joe.message);
        Activity main = signIn("ivy");
        main.findViewById(R.id.third_tab_icon).performClick();
        joePhone.say(ivy.user.id, 0, "a secret");
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(main).contains("a secret"));
        PhoneHost.tap(main, "a secret");
        Activity chat = PhoneHost.front(main);
        assertEquals(ChatActivity.class, chat.getClass());

        // A screenshot while the chat is open; the friend must get the same notice.
        PhoneMediaStore.screenshot(chat);
        String notice = String.format(chat.getString(R.string.message_screenshot_taken), "ivy");
        assertNotNull(joePhone.push(p -> text(p, notice)));
        joePhone.off();
    }

    /** A finger drawn across the screen, as the phone dispatches it to the activity. */
    private static void swipe(Activity activity, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        // Ten moves follow, 10 ms apart in event time, on a straight line: from (100, 300) to
        // (200, 400), step 3 is at (130, 330) at down plus 30 ms.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, toY, 0));
        // The looper runs once, after the whole gesture, not between its events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean unreadShown(Activity main, String name) {
        return unread(main, name).getVisibility() == View.VISIBLE;
    }

    private static TextView unread(Activity main, String name) {
        // From the name's TextView, the loop climbs parents up to the first clickable view, taken
        // as the row, and returns that row's unread count view.
        View row = PhoneHost.find(main.getWindow().getDecorView(), name);
        while (!row.isClickable()) row = (View) row.getParent();
        return row.findViewById(R.id.unread_count_view);
    }

    private static void assertSent(Activity chat, String text) {
        View shown = PhoneHost.find(chat.getWindow().getDecorView(), text);
        assertNotNull(text + " on " + PhoneHost.visibleTexts(chat), shown);
        // Full opacity is what this test takes as sent.
        assertEquals(1f, shown.getAlpha(), 0f);
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_input)).setText(text);
        chat.findViewById(R.id.action_button).performClick();
        // Runs the looper so the work that the send posted finishes before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean text(JsonObject push, String text) {
        // A push counts as the text when its type is 10 and its message's message field equals the
        // text.
        return push.get("type").getAsInt() == 10 && text.equals(push.getAsJsonObject("message").get("message").getAsString());
    }
}
