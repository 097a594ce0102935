package com.ralnevia.android;

import static com.ralnevia.android.host.PhoneHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.RemarkApi;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.host.FriendPhone;
import com.ralnevia.android.host.PhoneHost;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Md5Util;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Alice chats with her friend bob, whose phone is on the push server too. */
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
    public void aliceChatsWithBob() throws Exception {
        RemarkProtos.EnumResponse bob = signUp("bob", "13900139001");
        RemarkProtos.EnumResponse alice = signUp("alice", "13800138001");
        befriend(bob, alice);
        FriendPhone bobPhone = new FriendPhone(bob.user.id, bob.message);
        Activity main = signIn("alice");
        main.findViewById(R.id.third_tab_icon).performClick();
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(main).contains(main.getString(R.string.chat_list_empty)));

        bobPhone.say(alice.user.id, 0, "lunch?");
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(main).contains("lunch?"));
        assertTrue(PhoneHost.visibleTexts(main).contains("bob"));
        PhoneHost.tap(main, "lunch?");
        Activity chat = PhoneHost.front(main);
        assertEquals(ChatActivity.class, chat.getClass());

        // two texts within one second (the phone's clock is the real one)
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        send(chat, "yes");
        Thread.sleep(100);
        send(chat, "at noon");
        assertNotNull(bobPhone.push(p -> text(p, "yes")));
        assertNotNull(bobPhone.push(p -> text(p, "at noon")));

        bobPhone.say(alice.user.id, 0, "see you");
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(chat).contains("see you"));
        assertTrue(PhoneHost.visibleTexts(chat).contains("see you"));

        // opened again, the chat shows her two texts as sent
        chat.onBackPressed();
        PhoneHost.waitFor(chat::isDestroyed);
        PhoneHost.waitFor(() -> !PhoneHost.visibleTexts(main).contains("1"));
        assertFalse("no unread count: " + PhoneHost.visibleTexts(main), PhoneHost.visibleTexts(main).contains("1"));
        PhoneHost.tap(main, "bob");
        Activity again = PhoneHost.front(main);
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(again).contains("at noon"));
        assertSent(again, "yes");
        assertSent(again, "at noon");
        bobPhone.off();
    }

    private static void assertSent(Activity chat, String text) {
        View shown = PhoneHost.find(chat.getWindow().getDecorView(), text);
        assertNotNull(text + " on " + PhoneHost.visibleTexts(chat), shown);
        assertEquals(1f, shown.getAlpha(), 0f);
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_input)).setText(text);
        chat.findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean text(JsonObject push, String text) {
        return push.get("type").getAsInt() == 10 && text.equals(push.getAsJsonObject("message").get("message").getAsString());
    }

    private static Activity signIn(String name) throws Exception {
        Activity select = PhoneHost.front(PhoneHost.launch());
        select.findViewById(R.id.button_log_in).performClick();
        Activity login = PhoneHost.front(select);
        ((EditText) login.findViewById(R.id.email)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.button_login).performClick();
        PhoneHost.front(login);
        PhoneHost.waitFor(login::isFinishing);
        Activity main = PhoneHost.front(login);
        assertEquals(MainActivity.class, main.getClass());
        return main;
    }

    private static void befriend(RemarkProtos.EnumResponse from, RemarkProtos.EnumResponse to) throws Exception {
        RemarkApi fromApi = ApiClient.createWithInterceptor(new TokenInterceptor(from.message)).getApi();
        RemarkApi toApi = ApiClient.createWithInterceptor(new TokenInterceptor(to.message)).getApi();
        call(cb -> fromApi.sendFriendRequest(to.user.id, "hi", cb));
        RemarkProtos.FriendRequestsList requests = new ProtoResponse<RemarkProtos.FriendRequestsList>(
                call(cb -> toApi.listFriendRequests(null, null, null, cb))).parseBody(RemarkProtos.FriendRequestsList.class);
        call(cb -> toApi.acceptFriendRequest(requests.requests[0].requestid, cb));
    }

    private static RemarkProtos.EnumResponse signUp(String name, String phone) throws Exception {
        RemarkApi api = ApiClient.create().getApi();
        call(cb -> api.signUp(name, Md5Util.md5("secret1"), System.currentTimeMillis() / 1000, cb));
        call(cb -> api.sendVerification("CN", phone, name, null, cb));
        call(cb -> api.verifyPhone("CN", phone, PhoneHost.backend.lastVerificationCode(phone), cb));
        return new ProtoResponse<RemarkProtos.EnumResponse>(api.createToken(name, Md5Util.md5("secret1"), null, null, null))
                .parseBody(RemarkProtos.EnumResponse.class);
    }
}
