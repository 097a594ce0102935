/*
 * Robolectric tests of the app from its launch, with the test servers started once per class. One
 * test checks that a fresh launch shows the sign-in choice. The others first set up accounts, a
 * friendship and a remark straight through the API, then sign in through the UI and check that the
 * main screen, its feed and the push connection follow. PhoneHost drives the screens: launch
 * starts the app, and front is read here as the activity showing after the one passed.
 */
package com.ralnevia.android;

import static com.ralnevia.android.host.PhoneHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;

import com.ralnevia.android.adapter.RemarkListAdapter;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.RemarkApi;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.host.PhoneHost;
import com.ralnevia.android.login.LoginActivity;
import com.ralnevia.android.login.LoginSelectActivity;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Md5Util;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app started from its launcher, as a new user and as a signed-in one. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void serversUp() throws Exception {
        // The servers live for the whole class, so accounts made by one test remain for the next;
        // each test here signs up under its own phone numbers.
        PhoneHost.startServers();
    }

    @AfterClass
    public static void serversDown() {
        PhoneHost.stopServers();
    }

    @Test
    public void aNewUserIsOfferedTheSignInChoice() throws Exception {
        Activity screen = PhoneHost.front(PhoneHost.launch());
        assertEquals(LoginSelectActivity.class, screen.getClass());
        // The log-in label is looked for in square brackets, the form in which this test matches
        // the button's text in visibleTexts.
        assertTrue(PhoneHost.visibleTexts(screen).contains("[" + screen.getString(R.string.action_log_in) + "]"));
    }

    @Test
    public void aSignedInUserSeesTheFeed() throws Exception {
        RemarkProtos.EnumResponse bob = signUp("bob", "13900139000");
        RemarkProtos.EnumResponse alice = signUp("alice", "13800138000");
        // The token of each sign-up is the message of its response; a client built with an
        // interceptor holding it makes every call as that user.
        RemarkApi bobApi = ApiClient.createWithInterceptor(new TokenInterceptor(bob.message)).getApi();
        RemarkApi aliceApi = ApiClient.createWithInterceptor(new TokenInterceptor(alice.message)).getApi();
        call(cb -> bobApi.sendFriendRequest(alice.user.id, "hi", cb));
        // the request reaches alice as a push; she accepts it from her list
        RemarkProtos.FriendRequestsList requests = new ProtoResponse<RemarkProtos.FriendRequestsList>(
                call(cb -> aliceApi.listFriendRequests(null, null, null, cb))).parseBody(RemarkProtos.FriendRequestsList.class);
        // The first listed request is the one just sent, since the new user has no other.
        call(cb -> aliceApi.acceptFriendRequest(requests.requests[0].requestid, cb));
        // The remark's message is what the feed assertion below expects to see.
        call(cb -> bobApi.postRemark("coffee", "first of the day", "bob-coffee", 0, null, 1, "0", null, null,
                System.currentTimeMillis() / 1000, cb));

        Activity select = PhoneHost.front(PhoneHost.launch());
        select.findViewById(R.id.button_log_in).performClick();
        Activity login = PhoneHost.front(select);
        assertEquals(LoginActivity.class, login.getClass());
        ((EditText) login.findViewById(R.id.email)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        ((Button) login.findViewById(R.id.button_login)).performClick();
        // Both orders of events are handled: if the login screen is still in front, the test waits
        // until it finishes, then reads the front again.
        Activity main = PhoneHost.front(login); // the phone asks for the phone state first; the user allows it
        if (main == login) { // a quick answer has shown the main screen already
            PhoneHost.waitFor(login::isFinishing);
            main = PhoneHost.front(login);
        }
        assertEquals(MainActivity.class, main.getClass());
        // the home page's feed holds bob's remark, as the server gave it to his friend
        RecyclerView feed = (RecyclerView) main.findViewById(R.id.remark_recycler);
        // the stored feed (empty, so a placeholder) may show before the server's answer
        PhoneHost.waitFor(() -> feed.getAdapter() != null && ((RemarkListAdapter) feed.getAdapter()).getRemarkAt(0) != null);
        // After the wait above, position 0 holds a remark from the server instead of the
        // placeholder.
        RemarkProtos.RemarkPB shown = (RemarkProtos.RemarkPB) ((RemarkListAdapter) feed.getAdapter()).getWrapper(0).getContent();
        assertEquals("first of the day", shown.message);
        assertEquals("bob", shown.actor.username);

        // and her app is connected to the push server, through the service that the app's start bound
        PhoneHost.waitFor(AppStartTest::pushConnected);
        // Asserted again, so a wait that ends without a connection fails the test here.
        assertTrue(pushConnected());
    }

    @Test
    public void aUserSignsInWithHerPhoneNumber() throws Exception {
        // An account with this phone number, made through FriendsTest's helper before the app
        // starts.
        FriendsTest.signUp("cora", "2015550162");
        Activity select = PhoneHost.front(PhoneHost.launch());
        select.findViewById(R.id.button_log_in).performClick();
        Activity login = PhoneHost.front(select);
        login.findViewById(R.id.button_with_phone).performClick();
        Activity phoneLogin = PhoneHost.front(login);
        // the password typed before the number
        ((EditText) phoneLogin.findViewById(R.id.phone_password)).setText("secret1");
        ((EditText) phoneLogin.findViewById(R.id.phone)).setText("2015550162");
        Button signIn = (Button) phoneLogin.findViewById(R.id.button_phone_login);
        // With both fields filled, in this order, the sign-in button must already be enabled.
        assertTrue(signIn.isEnabled());
        signIn.performClick();
        Activity main = PhoneHost.front(phoneLogin); // the phone asks for the phone state first; the user allows it
        if (main == phoneLogin) {
            PhoneHost.waitFor(phoneLogin::isFinishing);
            main = PhoneHost.front(phoneLogin);
        }
        assertEquals(MainActivity.class, main.getClass());
    }

    /**
     * A null message service, or a RemoteException from it, counts as not connected.
     */
    private static boolean pushConnected() {
        try {
            return RemarkApp.getMessageService() != null && RemarkApp.getMessageService().isConnected();
        } catch (android.os.RemoteException e) {
            return false;
        }
    }

    /**
     * Signs up with the MD5 of the shared password, verifies the phone, then returns the token
     * response; the sign-in screens are typed the plain password.
     */
    private static RemarkProtos.EnumResponse signUp(String name, String phone) throws Exception {
        RemarkApi api = ApiClient.create().getApi();
        call(cb -> api.signUp(name, Md5Util.md5("secret1"), System.currentTimeMillis() / 1000, cb));
        call(cb -> api.sendVerification("CN", phone, name, null, cb));
        // The code is read from the test backend's record for this phone.
        call(cb -> api.verifyPhone("CN", phone, PhoneHost.backend.lastVerificationCode(phone), cb));
        // createToken is called directly, not through call, and its body is parsed as an
        // EnumResponse.
        return new ProtoResponse<RemarkProtos.EnumResponse>(api.createToken(name, Md5Util.md5("secret1"), null, null, null))
                .parseBody(RemarkProtos.EnumResponse.class);
    }
}
