/*
 * Signs a new user up through the launcher's screens: name and password, phone number, then the
 * SMS code. The code is typed, or filled in from an SMS delivered to the phone. One more test
 * checks that a boot broadcast reconnects a signed-in user's push after the broker restarts. Codes
 * come from PhoneHost.backend, and the push state is read from RemarkApp's message service.
 */
package com.ralnevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ralnevia.android.host.PhoneHost;
import com.ralnevia.android.signup.MatchFriendActivity;
import com.ralnevia.android.signup.SignupPhoneActivity;
import com.ralnevia.android.signup.SignupSmsActivity;
import com.ralnevia.android.signup.SignupUserInfoActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A new user signs up by phone from the launcher; the system's entries: the SMS with the code, a boot. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    @BeforeClass
    public static void serversUp() throws Exception {
        PhoneHost.startServers();
    }

    @AfterClass
    public static void serversDown() {
        PhoneHost.stopServers();
    }

    @Test
    public void aNewUserSignsUpByPhoneToTheFeed() throws Exception {
        Activity sms = toTheCodeScreen("carol", "2015550123");
        EditText code = (EditText) sms.findViewById(R.id.code_input);
        String sent = PhoneHost.backend.lastVerificationCode("2015550123");
        // A code that is surely wrong is typed first: "1111" if the sent code is "0000", otherwise
        // "0000" (a sent "4821" gets "0000").
        code.setText(sent.equals("0000") ? "1111" : "0000");
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(sms).contains(sms.getString(R.string.code_wrong_vcode)));
        assertTrue(PhoneHost.visibleTexts(sms).contains(sms.getString(R.string.code_wrong_vcode)));
        // Typing the right code alone moves on to the next screen; no button is pressed.
        code.setText(sent);

        Activity match = PhoneHost.next(sms);
        assertEquals(MatchFriendActivity.class, match.getClass());
        PhoneHost.tap(match, match.getString(R.string.action_continue));
        // the intro video plays to its end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Activity main = PhoneHost.next(match);
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(AccountUtils.isLoggedIn(main));
        // The signed-in name is kept in UserSession.
        assertEquals("carol", UserSession.username);
        PhoneHost.waitFor(SignupTest::pushConnected);
        assertTrue(pushConnected());
    }

    @Test
    public void theSmsWithTheCodeFillsItIn() throws Exception {
        Activity sms = toTheCodeScreen("dave", "2015550124");
        // The SMS body is the app's code marker string, ": ", and the code; receiving it alone
        // moves the screen on to matching friends.
        PhoneHost.receiveSms("10690000", sms.getString(R.string.vcode_sms_subtring) + ": "
                + PhoneHost.backend.lastVerificationCode("2015550124"));
        assertEquals(MatchFriendActivity.class, PhoneHost.next(sms).getClass());
    }

    @Test
    public void aBootConnectsASignedInUser() throws Exception {
        FriendsTest.signUp("erin", "2015550125");
        FriendsTest.signIn("erin");
        // the push server goes away and comes back while the phone is off; no time passes for the app's retry
        PhoneHost.broker.stop();
        // The app has to notice the loss before the broker is started again, otherwise the check
        // below would prove nothing.
        PhoneHost.waitFor(() -> !pushConnected());
        PhoneHost.startBroker();
        assertFalse(pushConnected());

        // Only the boot broadcast is left to bring the push connection back.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        PhoneHost.waitFor(SignupTest::pushConnected);
        assertTrue(pushConnected());
    }

    /** From the launcher through the user's name and password and the phone number, to the code screen. */
    private static Activity toTheCodeScreen(String name, String phoneNumber) throws Exception {
        // Each sign-up starts from the launcher's first screen.
        Activity select = PhoneHost.front(PhoneHost.launch());
        select.findViewById(R.id.button_sign_up).performClick();
        Activity info = PhoneHost.front(select);
        assertEquals(SignupUserInfoActivity.class, info.getClass());
        ((EditText) info.findViewById(R.id.screen1_edit_text_username)).setText(name);
        ((EditText) info.findViewById(R.id.screen1_edit_text_password)).setText("secret1");
        View checking = info.findViewById(R.id.signup_progress_bar);
        // The progress bar is visible while the username is being checked, so submitting waits
        // until it is hidden.
        PhoneHost.waitFor(() -> checking.getVisibility() != View.VISIBLE);
        info.findViewById(R.id.button_submit).performClick();
        Activity phone = PhoneHost.next(info);
        assertEquals(SignupPhoneActivity.class, phone.getClass());
        ((EditText) phone.findViewById(R.id.signup_phone_input)).setText(phoneNumber);
        phone.findViewById(R.id.signup_next).performClick();
        Activity sms = PhoneHost.next(phone);
        assertEquals(SignupSmsActivity.class, sms.getClass());
        return sms;
    }

    /**
     * A missing service or a RemoteException counts as not connected, the same check that signIn
     * polls.
     */
    private static boolean pushConnected() {
        try {
            return RemarkApp.getMessageService() != null && RemarkApp.getMessageService().isConnected();
        } catch (android.os.RemoteException e) {
            return false;
        }
    }
}
