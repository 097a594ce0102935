/*
 * Drives the friends features end to end on a Robolectric phone against the servers PhoneHost
 * starts once per class. Users are created through the API by signUp, and only one user per test
 * signs in through the real screens with signIn. The other users act through api(user), which
 * sends each user's token. requestsTo and friendsOf read the server's state with a given user's
 * token, and most checks poll them through PhoneHost.waitFor until the phone's action has reached
 * the server.
 */
package com.ralnevia.android;

import static com.ralnevia.android.host.PhoneHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.RemarkApi;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.host.PhoneContacts;
import com.ralnevia.android.host.PhoneHost;
import com.ralnevia.android.host.PhoneNotifications;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Md5Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Friends: requests answered from the requests screen, a friend added from a profile link and removed; the
 * phone's contacts matched, added and invited, an invite through WeChat.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * The servers live for the whole class, so every test signs up its own names and phone
     * numbers.
     */
    @BeforeClass
    public static void serversUp() throws Exception {
        PhoneHost.startServers();
    }

    @AfterClass
    public static void serversDown() {
        PhoneHost.stopServers();
    }

    @Test
    public void requestsAreAnsweredAndAFriendRemoved() throws Exception {
        // Four accounts exist on the server, but only fiona signs in on the phone; the others act
        // through their tokens.
        RemarkProtos.EnumResponse fiona = signUp("fiona", "2015550141");
        RemarkProtos.EnumResponse gus = signUp("gus", "2015550142");
        RemarkProtos.EnumResponse hana = signUp("hana", "2015550143");
        RemarkProtos.EnumResponse ivan = signUp("ivan", "2015550144");
        Activity main = signIn("fiona");
        call(cb -> api(hana).sendFriendRequest(fiona.user.id, "hana here", cb));
        call(cb -> api(gus).sendFriendRequest(fiona.user.id, "gus here", cb));

        // the requests arrive as pushes; she opens them from gus's notification, ignores hana's and accepts gus's
        Activity requests = PhoneNotifications.tap(main, "gus");
        assertEquals(FriendRequestActivity.class, requests.getClass());
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(requests).contains("hana"));
        // Declining hana leaves one of the two requests; accepting gus then leaves none, and gus
        // becomes her only friend so far.
        row(requests, "hana").findViewById(R.id.list_row_item_friend_request_status_no).performClick();
        PhoneHost.waitFor(() -> requestsTo(fiona).length == 1);
        row(requests, "gus").findViewById(R.id.list_row_item_friend_request_status_yes).performClick();
        PhoneHost.waitFor(() -> requestsTo(fiona).length == 0);
        assertEquals("gus", friendsOf(fiona).get(0));
        // the person she accepted is kept on the phone under his own id, as her friend
        PhoneHost.waitFor(() -> storedFriend(gus.user.id));
        assertTrue(storedFriend(gus.user.id));

        // ivan becomes her second friend: she sends the request from his profile link and he
        // accepts it through his own token.
        Activity friends = befriendByLink(ivan);

        // a long press on gus removes him, on the server too
        PhoneHost.longPress(friends, "gus");
        PhoneHost.tap(friends, friends.getString(R.string.ignore_request_yes));
        PhoneHost.waitFor(() -> !friendsOf(fiona).contains("gus"));
        // With gus gone only ivan remains, which shows that the removal reached the server.
        assertEquals(List.of("ivan"), friendsOf(fiona));
    }

    @Test
    public void contactsAreMatchedAndInvited() throws Exception {
        RemarkProtos.EnumResponse jack = signUp("jack", "2015550151");
        RemarkProtos.EnumResponse kate = signUp("kate", "2015550152");
        RemarkProtos.EnumResponse lena = signUp("lena", "2015550153");
        // The contacts are stored in other formats than the registered numbers; kate's matches her
        // account, while Mia's number has no account yet.
        PhoneContacts.add("Kate Moss", "201-555-0152");
        PhoneContacts.add("Mia", "201 555 0154");
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // With the SIM country set to US, Mia's local number comes out as +12015550154 in the
        // invite asserted below.
        shadowOf(phone).setSimCountryIso("us");
        signIn("jack");
        // A friend is added first so that the friends screen is open.
        Activity friends = befriendByLink(lena);

        // the contacts row: after Allow his contacts are matched, kate is added, Mia invited by SMS
        PhoneHost.tap(friends, friends.getString(R.string.title_activity_contact_list));
        Activity contacts = PhoneHost.front(friends);
        assertEquals(ContactListActivity.class, contacts.getClass());
        PhoneHost.tap(contacts, contacts.getString(R.string.contacts_allow_link_phone));
        PhoneHost.front(contacts);
        // Mia appearing means the contacts were read and matched; the only add action belongs to
        // kate, and the invite action belongs to Mia.
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(contacts).contains("Mia"));
        PhoneHost.tap(contacts, contacts.getString(R.string.contact_action_add_friend));
        PhoneHost.waitFor(() -> requestsTo(kate).length == 1);
        // The request kate receives comes from jack's account.
        assertEquals(jack.user.id, requestsTo(kate)[0].requestPerson.id);
        PhoneHost.tap(contacts, contacts.getString(R.string.contact_action_invite));
        Intent sms = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Uri.encode turns the leading plus into %2B, so the data string must be built the same
        // way.
        assertEquals("smsto:" + Uri.encode("+12015550154"), sms.getDataString());
        assertEquals(contacts.getString(R.string.invite_sms_message, "jack"), sms.getStringExtra("sms_body"));

        // the WeChat row: without WeChat the store opens at WeChat; once he installed it, the invite goes to WeChat
        contacts.onBackPressed();
        PhoneHost.tap(friends, friends.getString(R.string.contacts_invite_wechat));
        assertEquals(Uri.parse("market://details?id=com.tencent.mm"), shadowOf(friends).getNextStartedActivity().getData());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // After the package is registered with the shadow package manager, the same tap starts
        // WeChat instead of the store.
        shadowOf(friends.getPackageManager()).installPackage(wechat);
        PhoneHost.tap(friends, friends.getString(R.string.contacts_invite_wechat));
        Intent toWeChat = shadowOf(friends).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The WeChat request is rebuilt from the intent's extras to read its title, thumbnail and
        // link.
        SendMessageToWX.Req invite = new SendMessageToWX.Req(toWeChat.getExtras());
        assertEquals(friends.getString(R.string.text_we_chat_invite_title, "jack"), invite.message.title);
        assertTrue(invite.message.thumbData.length > 0);
        String link = ((WXWebpageObject) invite.message.mediaObject).webpageUrl;
        // The invite link is fetched directly, and the page it serves must name the inviting user.
        try (InputStream page = new URL(link).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Join jack on Remark"));
        }

        // Mia signs up: she shows among his requests as a new friend, and he removes her from the list
        signUp("mia", "2015550154");
        Activity requests = PhoneNotifications.tap(friends, "Mia");
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(requests).contains("mia"));
        PhoneHost.longPress(requests, "mia");
        PhoneHost.tap(requests, requests.getString(R.string.ignore_request_yes));
        // The row disappears from the screen without waiting for the server.
        assertFalse(PhoneHost.visibleTexts(requests).contains("mia"));
    }

    /**
     * A profile link opened: its [Add friend] sends the user a request, and the notification of his acceptance opens
     * the friends screen.
     */
    private static Activity befriendByLink(RemarkProtos.EnumResponse user) throws Exception {
        // The deep link carries the username; the [Add friend] button stays disabled until the
        // profile has loaded.
        Activity profile = PhoneHost.open(Uri.parse("ralnevia://user/" + user.user.username));
        PhoneHost.waitFor(() -> profile.findViewById(R.id.friend_request_add).isEnabled());
        PhoneHost.tap(profile, profile.getString(R.string.friend_request_add));
        // Waiting for exactly one pending request lets requestsTo(user)[0] below be the request
        // that was just sent.
        PhoneHost.waitFor(() -> requestsTo(user).length == 1);
        call(cb -> api(user).acceptFriendRequest(requestsTo(user)[0].requestid, cb));
        // The notification of the acceptance is found by the friend's username and opens
        // FriendActivity.
        Activity friends = PhoneNotifications.tap(profile, user.user.username);
        assertEquals(FriendActivity.class, friends.getClass());
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(friends).contains(user.user.username));
        return friends;
    }

    /** From the launcher through the sign-in with name and password to the main screen, its pushes connected. */
    static Activity signIn(String name) throws Exception {
        Activity select = PhoneHost.front(PhoneHost.launch());
        select.findViewById(R.id.button_log_in).performClick();
        Activity login = PhoneHost.front(select);
        ((EditText) login.findViewById(R.id.email)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.button_login).performClick();
        Activity main = PhoneHost.front(login); // the phone asks for the phone state first; the user allows it
        if (main == login) { // a quick answer has shown the main screen already
            PhoneHost.waitFor(login::isFinishing);
            main = PhoneHost.front(login);
        }
        assertEquals(MainActivity.class, main.getClass());
        // Sign-in only counts as done once the message service is bound and connected; a
        // RemoteException counts as not connected.
        PhoneHost.waitFor(() -> {
            try {
                return RemarkApp.getMessageService() != null && RemarkApp.getMessageService().isConnected();
            } catch (android.os.RemoteException e) {
                return false;
            }
        });
        return main;
    }

    /** A user signed up with a verified phone, and the answer of his other phone's sign-in (its token). */
    static RemarkProtos.EnumResponse signUp(String name, String phone) throws Exception {
        RemarkApi api = ApiClient.create().getApi();
        // The password is sent as its MD5 hash, together with the current time in seconds.
        call(cb -> api.signUp(name, Md5Util.md5("secret1"), System.currentTimeMillis() / 1000, cb));
        call(cb -> api.sendVerification("US", phone, name, null, cb));
        // The code the backend last sent to this number is read back, so the phone is verified
        // without any SMS.
        call(cb -> api.verifyPhone("US", phone, PhoneHost.backend.lastVerificationCode(phone), cb));
        // createToken is called synchronously; the parsed response's message field holds the token
        // that api(user) sends.
        return new ProtoResponse<RemarkProtos.EnumResponse>(api.createToken(name, Md5Util.md5("secret1"), null, null, null))
                .parseBody(RemarkProtos.EnumResponse.class);
    }

    /** The first asks the second to be friends on his phone; the second accepts on hers. */
    static void befriend(RemarkProtos.EnumResponse first, RemarkProtos.EnumResponse second) throws Exception {
        call(cb -> api(first).sendFriendRequest(second.user.id, "hi", cb));
        // Index 0 assumes that the request just sent is the second user's first pending request.
        call(cb -> api(second).acceptFriendRequest(requestsTo(second)[0].requestid, cb));
    }

    /**
     * Every call gets a new client whose interceptor carries this user's token.
     */
    static RemarkApi api(RemarkProtos.EnumResponse user) {
        return ApiClient.createWithInterceptor(new TokenInterceptor(user.message)).getApi();
    }

    static RemarkProtos.FriendRequest[] requestsTo(RemarkProtos.EnumResponse user) {
        try {
            // InterruptedException is rethrown unchecked, so callers need not declare it.
            return new ProtoResponse<RemarkProtos.FriendRequestsList>(call(cb -> api(user).listFriendRequests(null, null, null, cb)))
                    .parseBody(RemarkProtos.FriendRequestsList.class).requests;
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The usernames keep the server's order, and checks such as get(0) and List.of("ivan") rely on
     * that order.
     */
    static List<String> friendsOf(RemarkProtos.EnumResponse user) {
        List<String> names = new ArrayList<>();
        try {
            for (RemarkProtos.Person friend : new ProtoResponse<RemarkProtos.UserList>(
                    call(cb -> api(user).listFriendsAsync(null, null, null, cb))).parseBody(RemarkProtos.UserList.class).persons) {
                names.add(friend.username);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    /** The row of the list on the screen that shows this text. */
    static View row(Activity activity, String text) {
        // Only the direct children of the request list count as rows; each one matches if any view
        // inside it shows the text.
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.friend_request_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        // The failure message lists the screen's visible texts, to show what was there instead.
        throw new AssertionError("no row \"" + text + "\" on " + PhoneHost.visibleTexts(activity));
    }

    private static boolean shows(View view, String text) {
        // A depth-first search in which a TextView matches only when its text equals the given
        // text exactly.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static boolean storedFriend(long id) {
        // A null cursor counts as not stored; try-with-resources skips closing a null resource.
        try (Cursor person = RuntimeEnvironment.getApplication().getContentResolver().query(RemarkContentProvider.PersonColumns.contentUri,
                null, "_id = ? and is_friend = 1", new String[]{String.valueOf(id)}, null)) {
            // Exactly one matching row is required, so any other count fails.
            return person != null && person.getCount() == 1;
        }
    }
}
