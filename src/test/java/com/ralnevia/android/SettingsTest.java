/*
 * Walks through the settings reached from the chats tab for one user signed in through the real
 * screens, with PhoneHost starting the servers once for the class. Each setting is checked on the
 * server side through PhoneHost.backend: the privacy value and the feedback it stored. The about
 * screen is checked by its action-bar title, and sign-out by the screen it opens and the
 * logged-out account.
 */
package com.ralnevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.ralnevia.android.host.PhoneHost;
import com.ralnevia.android.login.LoginSelectActivity;
import com.ralnevia.android.nano.RemarkProtos;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The settings from the chats page: a privacy setting, feedback, the about page, signing out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void serversUp() throws Exception {
        PhoneHost.startServers();
    }

    @AfterClass
    public static void serversDown() {
        PhoneHost.stopServers();
    }

    @Test
    public void privacyFeedbackAboutAndSignOut() throws Exception {
        RemarkProtos.EnumResponse nora = FriendsTest.signUp("nora", "2015550161");
        Activity main = FriendsTest.signIn("nora");
        // The third tab shows the settings button on the main screen.
        main.findViewById(R.id.third_tab_icon).performClick();
        main.findViewById(R.id.main_settings).performClick();
        Activity settings = PhoneHost.front(main);
        assertEquals(SettingsGeneralActivity.class, settings.getClass());

        // others may find her by her follows now: the server has it
        PhoneHost.tap(settings, settings.getString(R.string.pref_title_follow_policy));
        PhoneHost.tap(settings, settings.getString(R.string.privacy_policy_on));
        PhoneHost.waitFor(() -> PhoneHost.backend.privacySettings(nora.user.id) == 1);
        assertEquals(1, PhoneHost.backend.privacySettings(nora.user.id));

        // feedback: an empty one is refused, a written one reaches the server
        PhoneHost.tap(settings, settings.getString(R.string.pref_title_about_remark));
        Activity about = PhoneHost.front(settings);
        PhoneHost.tap(about, about.getString(R.string.pref_title_feedback));
        Activity feedback = PhoneHost.front(about);
        // Sending an empty text shows the feedback_empty message and keeps the screen open.
        PhoneHost.tap(feedback, feedback.getString(R.string.feedback_send));
        assertTrue(PhoneHost.visibleTexts(feedback).contains(feedback.getString(R.string.feedback_empty)));
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("More stickers, please");
        PhoneHost.tap(feedback, feedback.getString(R.string.feedback_send));
        // A sent feedback closes the screen; the backend stores it as "username: text".
        PhoneHost.waitFor(feedback::isFinishing);
        assertEquals(List.of("nora: More stickers, please"), PhoneHost.backend.feedback());

        // the about page, as the server serves it
        PhoneHost.tap(about, about.getString(R.string.pref_title_about_us));
        AppCompatActivity page = (AppCompatActivity) PhoneHost.front(about);
        // The title arrives from the server, so it is polled before it is asserted.
        PhoneHost.waitFor(() -> "About Remark".contentEquals(page.getSupportActionBar().getTitle()));
        assertEquals("About Remark", page.getSupportActionBar().getTitle());

        // signing out leads back to the sign-in choice
        PhoneHost.tap(settings, settings.getString(R.string.logout));
        PhoneHost.tap(settings, settings.getString(R.string.logout_force_acknowledge));
        Activity select = PhoneHost.next(settings);
        assertEquals(LoginSelectActivity.class, select.getClass());
        assertFalse(AccountUtils.isLoggedIn(select));
    }
}
