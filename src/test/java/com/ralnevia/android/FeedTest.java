/*
 * Runs the app end to end under Robolectric against one backend and broker shared by every test in
 * the class, so each test signs up its own users. Remarks and files are created directly through
 * the API and Qiniu, as another phone would. The signed-in app is then driven with taps, swipes
 * and links, polling with PhoneHost.waitFor. Pictures are checked by drawing a view into a bitmap
 * and sampling the colours of a JPEG that is red above and blue below. The shown and item helpers
 * give those polls values that are safe to compare while the list is still loading.
 */
package com.ralnevia.android;

import static com.ralnevia.android.FriendsTest.api;
import static com.ralnevia.android.FriendsTest.befriend;
import static com.ralnevia.android.FriendsTest.signIn;
import static com.ralnevia.android.FriendsTest.signUp;
import static com.ralnevia.android.host.PhoneHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.ralnevia.android.adapter.RemarkListAdapter;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.RemarkApi;
import com.ralnevia.android.host.PhoneHost;
import com.ralnevia.android.host.PhoneNotifications;
import com.ralnevia.android.host.PhoneTouch;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.snap.SelectPhotoActivity;
import com.ralnevia.android.widget.RemarkRecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** The home feed, a remark's actions, profiles and favourites, with the pictures drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {

    /**
     * Runs once for the class, so all tests share the servers and whatever state accumulates in
     * them.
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
    public void theFeedRefreshesPagesAndDrawsItsPictures() throws Exception {
        // The poster is not signed in on the app under test; all of his uploads and posts go
        // through the API.
        RemarkProtos.EnumResponse otto = signUp("otto", "2015550171");
        befriend(otto, signUp("pia", "2015550172"));
        String picture = upload(otto, "otto-red-blue", redAndBlue());
        String movie;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("intro/intro_en.mp4")) {
            movie = upload(otto, "otto-movie", in.readAllBytes());
        }
        // his photos with a video among them, more than a screen of photos after it
        for (int i = 0; i < 21; i++) {
            post(otto, picture, null, "remark " + i);
            // The video is posted right after remark 10, so newest first the feed reads remark 21
            // at position 0, remarks 20 to 11 at positions 1 to 10, the video at 11, and remarks
            // 10 to 0 at 12 to 22.
            if (i == 10) post(otto, picture, movie, "a video");
        }
        // Sign-in happens before remark 21 exists, so that remark can appear only through the
        // pull-to-refresh below.
        Activity main = signIn("pia");
        RemarkRecyclerView feed = (RemarkRecyclerView) main.findViewById(R.id.remark_recycler);

        // otto posts again; pia pulls the feed down: newest first, red above and blue below
        post(otto, picture, null, "remark 21");
        PhoneTouch.swipe(main, feed, 300);
        // The remark must be in the adapter and its row laid out; item returns null until the row
        // is on screen.
        PhoneHost.waitFor(() -> "remark 21".equals(shown(feed, 0).message) && item(feed, 0) != null);
        // The picture arrives asynchronously after the row is bound, so it is polled before the
        // assertion.
        PhoneHost.waitFor(() -> showsRedAndBlue(item(feed, 0)));
        assertTrue(showsRedAndBlue(item(feed, 0)));
        // she opens the settings from the chats page and comes back: the feed still shows it, with no pull
        main.findViewById(R.id.third_tab_icon).performClick();
        main.findViewById(R.id.main_settings).performClick();
        Activity settings = PhoneHost.front(main);
        settings.onBackPressed();
        // PhoneHost.waitFor destroys finished activities and resumes the one they covered, which
        // brings the main activity back to the front.
        PhoneHost.waitFor(settings::isDestroyed);
        main.findViewById(R.id.first_tab_icon).performClick();
        // No swipe is made here, so the feed must have kept its refreshed content through the
        // pause and resume.
        assertEquals("remark 21", shown(feed, 0).message);

        // she swipes down to the video: it plays once downloaded
        assertEquals("a video", shown(feed, 11).message);
        for (int i = 1; i <= 11; i++) {
            // Each swipe of 100 upward moves the list down; eleven of them bring position 11 into
            // view.
            PhoneTouch.swipe(main, feed, -100);
        }
        PhoneHost.waitFor(() -> item(feed, 11) != null);
        View cover = item(feed, 11).findViewById(R.id.image);
        PhoneHost.waitFor(() -> {
            // The main clock is advanced inside the poll because the player's progress runs on
            // posted, delayed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The cover image is hidden once the video plays over it, so INVISIBLE is taken as the
            // sign of playback.
            return cover.getVisibility() == View.INVISIBLE;
        });
        assertEquals(View.INVISIBLE, cover.getVisibility());

        // she swipes on towards the end of the page: the older ones follow
        for (int i = 12; i <= 17; i++) {
            PhoneTouch.swipe(main, feed, -100);
        }
        // 23 is the whole feed: 21 remarks from the loop, the video, and remark 21. Reaching it
        // means the older page was fetched.
        PhoneHost.waitFor(() -> feed.getAdapter().getItemCount() == 23);
        assertEquals("remark 0", shown(feed, 22).message);
    }

    @Test
    public void aRemarkIsReportedFavouritedSeenAndDeleted() throws Exception {
        RemarkProtos.EnumResponse quinn = signUp("quinn", "2015550173");
        RemarkProtos.EnumResponse rosa = signUp("rosa", "2015550174");
        befriend(quinn, rosa);
        String picture = upload(quinn, "quinn-red-blue", redAndBlue());
        String his = post(quinn, picture, null, "quinn's");
        String own = post(rosa, picture, null, "rosa's");
        // Marking rosa's remark as seen by quinn on the server is what makes quinn appear in her
        // seen-by dialog later.
        PhoneHost.backend.remarkSeen(quinn.user.id, own); // quinn's phone showed it and told the server

        // rosa reports quinn's remark in her feed: a long press, [Report]
        Activity main = signIn("rosa");
        RemarkRecyclerView feed = (RemarkRecyclerView) main.findViewById(R.id.remark_recycler);
        PhoneTouch.swipe(main, feed, 300);
        PhoneHost.waitFor(() -> his.equals(shown(feed, 0).id) && item(feed, 0) != null);
        PhoneTouch.longPress(item(feed, 0));
        PhoneHost.tap(main, main.getString(R.string.report_label));
        PhoneHost.waitFor(() -> !PhoneHost.backend.flags().isEmpty());
        // startsWith lets the flag carry further fields after the reporter, the remark and its
        // author.
        assertTrue(PhoneHost.backend.flags().get(0).startsWith(rosa.user.id + " flags " + his + " of " + quinn.user.id));

        // her own profile, from a link: her remark favourited, and who saw it
        Activity profile = PhoneHost.open(Uri.parse("ralnevia://user/rosa"));
        RemarkRecyclerView list = (RemarkRecyclerView) profile.findViewById(R.id.remark_recycler);
        // Position 0 of a profile list is its header, so the first remark sits at position 1.
        PhoneHost.waitFor(() -> own.equals(shown(list, 1).id));
        // This scrolls the remark fully into view; findViewById then takes the first favourite
        // button in the hierarchy, which belongs to that remark.
        PhoneTouch.swipe(profile, list, -100);
        profile.findViewById(R.id.favButton).performClick();
        PhoneHost.waitFor(() -> profile.getString(R.string.remark_favorite_message).equals(ShadowToast.getTextOfLatestToast()));
        // The server's list is checked as well as the toast, so that a favourite which only shows
        // locally fails the test.
        assertEquals(own, remarks(cb -> api(rosa).listFavorites(null, null, cb))[0].id);
        profile.findViewById(R.id.quickSnapBtn).performClick();
        PhoneHost.waitFor(() -> PhoneTouch.dialogTexts().contains("quinn"));
        assertTrue(PhoneTouch.dialogTexts().contains("quinn"));
        ShadowDialog.getLatestDialog().onBackPressed();

        // she deletes it: a long press, [Edit], the confirmation's [Continue]
        PhoneTouch.longPress(item(list, 1));
        PhoneHost.tap(profile, profile.getString(R.string.remark_edit_label));
        PhoneHost.tap(profile, profile.getString(R.string.action_continue));
        // Deletion is confirmed through the API, since the list on screen may still hold the row.
        PhoneHost.waitFor(() -> remarks(cb -> api(rosa).listSelfRemarks(null, null, cb)).length == 0);
        assertEquals(0, remarks(cb -> api(rosa).listSelfRemarks(null, null, cb)).length);

        // her favourites, from the button on her profile's header, still show it
        PhoneTouch.swipe(profile, list, 100);
        item(list, 0).findViewById(R.id.favorite).performClick();
        Activity favorites = PhoneHost.front(profile);
        assertEquals(FavoriteActivity.class, favorites.getClass());
        GridView grid = (GridView) favorites.findViewById(R.id.favorite_grid);
        // The grid cell's tag is the RemarkPB it shows, which the following assertion reads to
        // identify the remark.
        PhoneHost.waitFor(() -> grid.getChildCount() > 0 && showsRedAndBlue(grid.getChildAt(0)));
        assertEquals(own, ((RemarkProtos.RemarkPB) grid.getChildAt(0).getTag()).id);
        assertTrue(showsRedAndBlue(grid.getChildAt(0)));
    }

    @Test
    public void profilesOfAFriendAStrangerAndNobody() throws Exception {
        RemarkProtos.EnumResponse sam = signUp("sam", "2015550175");
        signUp("tia", "2015550176");
        String his = post(sam, upload(sam, "sam-red-blue", redAndBlue()), null, "sam's");
        signIn("tia");

        // a name nobody has offers nothing to add; sam, not yet a friend, is offered [Add friend]
        Activity nobody = PhoneHost.open(Uri.parse("ralnevia://user/nobody"));
        Activity stranger = PhoneHost.open(Uri.parse("ralnevia://user/sam"));
        // The add button becomes enabled only once the profile has loaded and shown that the two
        // are not friends.
        PhoneHost.waitFor(() -> stranger.findViewById(R.id.friend_request_add).isEnabled());
        PhoneHost.tap(stranger, stranger.getString(R.string.friend_request_add));
        PhoneHost.waitFor(() -> FriendsTest.requestsTo(sam).length == 1);
        assertEquals("tia", FriendsTest.requestsTo(sam)[0].requestPerson.username);

        // he accepts; from the friends list that his acceptance opens, his profile shows his remark
        call(cb -> api(sam).acceptFriendRequest(FriendsTest.requestsTo(sam)[0].requestid, cb));
        Activity friends = PhoneNotifications.tap(stranger, "sam");
        PhoneHost.waitFor(() -> PhoneHost.visibleTexts(friends).contains("sam"));
        PhoneHost.tap(friends, "sam");
        Activity profile = PhoneHost.front(friends);
        assertEquals(UserProfileActivity.class, profile.getClass());
        RemarkRecyclerView list = (RemarkRecyclerView) profile.findViewById(R.id.remark_recycler);
        // The friend's remark has to load on the profile before its row can be scrolled to.
        PhoneHost.waitFor(() -> his.equals(shown(list, 1).id));
        PhoneTouch.swipe(profile, list, -100);
        assertTrue(PhoneHost.visibleTexts(profile).contains("sam's"));
        PhoneHost.waitFor(() -> showsRedAndBlue(item(list, 1)));
        assertTrue(showsRedAndBlue(item(list, 1)));

        assertFalse(nobody.findViewById(R.id.friend_request_add).isEnabled());
    }

    @Test
    public void aDamagedGalleryPhotoLeavesTheProfilePhoto() throws Exception {
        signUp("tess", "2015550177");
        Activity main = signIn("tess");
        // the newest photo in the phone's gallery is damaged: its file is empty
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "damaged.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // Inserting the row makes the provider assign a file path; the path is then read back from
        // the DATA column.
        Uri photo = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor file = main.getContentResolver().query(photo, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            file.moveToFirst();
            File damaged = new File(file.getString(0));
            damaged.getParentFile().mkdirs();
            // An empty file is created at that path, so the gallery lists a photo whose bytes
            // cannot be decoded.
            damaged.createNewFile();
        }

        // on her profile she taps her photo and picks that one
        Activity profile = PhoneHost.open(Uri.parse("ralnevia://user/tess"));
        RemarkRecyclerView list = (RemarkRecyclerView) profile.findViewById(R.id.remark_recycler);
        PhoneHost.waitFor(() -> item(list, 0) != null);
        item(list, 0).findViewById(R.id.avatar).performClick();
        Activity picker = PhoneHost.front(profile);
        GridView grid = (GridView) picker.findViewById(R.id.select_photo_grid);
        PhoneHost.waitFor(() -> grid.getChildCount() > 1);
        assertEquals(SelectPhotoActivity.class, picker.getClass());
        // Child 1 is tapped because the grid must hold more than one child first; the polled
        // condition guarantees that child exists.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        PhoneHost.waitFor(picker::isDestroyed);
        assertTrue(picker.isDestroyed());
        // The two seconds of wall clock are spent in waitFor, which keeps idling the looper and so
        // gives the decode and its failure time to run.
        long decoded = System.currentTimeMillis() + 2000;
        PhoneHost.waitFor(() -> System.currentTimeMillis() > decoded);
        // The profile must still be open once the bad photo has been handled.
        assertFalse(profile.isFinishing());
    }

    @Test
    public void aLongProfileShowsEachRemarkAtItsOwnSize() throws Exception {
        RemarkProtos.EnumResponse uma = signUp("uma", "2015550178");
        String picture = upload(uma, "uma-red-blue", redAndBlue());
        for (int i = 0; i < 6; i++) {
            post(uma, picture, null, "uma's " + i);
        }
        signIn("uma");

        // she scrolls down her profile: only the first remark is shown taller and narrowed, the others at the list's size
        Activity profile = PhoneHost.open(Uri.parse("ralnevia://user/uma"));
        RemarkRecyclerView list = (RemarkRecyclerView) profile.findViewById(R.id.remark_recycler);
        // Seven items: the header and the six remarks.
        PhoneHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7);
        Set<Integer> seen = new HashSet<>();
        // Half-screen swipes continue until the last remark, at position 6, has been checked,
        // capped at fourteen swipes; the final assertion fails if the cap is reached first.
        for (int swipe = 0; swipe < 14 && !seen.contains(6); swipe++) {
            PhoneTouch.swipe(profile, list, -list.getHeight() / 2);
            for (int i = 0; i < list.getChildCount(); i++) {
                View item = list.getChildAt(i);
                int position = list.getChildAdapterPosition(item);
                // The header and the first remark are skipped, since only the first remark is
                // drawn taller and narrowed.
                if (position < 2) continue;
                seen.add(position);
                assertEquals("scale at " + position, 1f, item.getScaleX(), 0f);
                assertTrue("height at " + position, item.getHeight() <= list.getHeight());
            }
        }
        assertTrue(seen.contains(6));
    }

    /** The remark shown at this position of the list, or an empty one. */
    private static RemarkProtos.RemarkPB shown(RemarkRecyclerView list, int position) {
        RemarkListAdapter adapter = (RemarkListAdapter) list.getAdapter();
        // An empty RemarkPB is returned instead of null, so polls can call equals on its id or
        // message while the adapter is missing or short; those fields do not equal the expected
        // strings.
        boolean remark = adapter != null && adapter.getRemarkAt(position) != null;
        return remark ? adapter.getRemarkAt(position) : new RemarkProtos.RemarkPB();
    }

    private static View item(RemarkRecyclerView list, int position) {
        // The layout manager returns null for positions that are not laid out, which is why
        // callers poll until the row appears.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The view shows the red-and-blue picture, once it came and the drawee's fade (started by a frame) has run. */
    private static boolean showsRedAndBlue(View view) {
        // The first draw produces the frame that starts the drawee's fade; the 400 ms idle lets
        // the fade finish before the frame that is sampled.
        draw(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Bitmap shown = draw(view);
        // Samples are taken in the middle column at a quarter and three-quarters of the height,
        // well inside each colour band. The margins of 200 and 50 allow for JPEG colour error.
        int top = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4);
        int bottom = shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 3 / 4);
        return Color.red(top) > 200 && Color.blue(top) < 50 && Color.blue(bottom) > 200 && Color.red(bottom) < 50;
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A photo as a phone's camera gives it: a JPEG, red above and blue below. */
    private static byte[] redAndBlue() {
        Bitmap bitmap = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        // Clipping to rows 80 to 160 repaints only the lower half of the 90 by 160 bitmap blue.
        canvas.clipRect(0, 80, 90, 160);
        canvas.drawColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    /** The user's other phone uploads a file as the app does: a sign from the backend, then Qiniu's form upload. */
    private static String upload(RemarkProtos.EnumResponse user, String key, byte[] data) throws Exception {
        // The backend's sign authorises the form upload; the key given becomes the file's name on
        // storage.
        RemarkProtos.Sign sign = new ProtoResponse<RemarkProtos.Sign>(api(user).fetchQnRemark()).parseBody(RemarkProtos.Sign.class);
        AtomicBoolean done = new AtomicBoolean();
        // The upload zone points at the app's own upload host, so the file reaches the backend
        // instead of the public service.
        new UploadManager(new Configuration.Builder().zone(new Zone(new ServiceAddress(Remark.getInstance().getUploadHost()), null)).build())
                .put(data, key, sign.sign, (k, info, response) -> done.set(info.isOK()), null);
        // If the upload fails, done stays false, so the wait runs for its full thirty seconds and
        // the assertion then fails.
        PhoneHost.waitFor(done::get);
        assertTrue(done.get());
        return key;
    }

    /** A remark posted to the feed, a photo or (with a video) a video; its id. */
    private static String post(RemarkProtos.EnumResponse user, String picture, String video, String message) throws Exception {
        // A null video posts a photo remark with type 0; a video gives type 1 together with the
        // video key. The post time is sent in whole seconds.
        return new ProtoResponse<RemarkProtos.RemarkPB>(call(cb -> api(user).postRemark(null, message, picture,
                video == null ? 0 : 1, video, 1, null, null, null, System.currentTimeMillis() / 1000, cb)))
                .parseBody(RemarkProtos.RemarkPB.class).id;
    }

    /**
     * Lists remarks from a list request such as favourites or own remarks, returning the parsed
     * array.
     */
    private static RemarkProtos.RemarkPB[] remarks(java.util.function.Consumer<retrofit.Callback<retrofit.client.Response>> request) {
        try {
            return new ProtoResponse<RemarkProtos.RemarkList>(call(request)).parseBody(RemarkProtos.RemarkList.class).remarks;
        } catch (InterruptedException e) {
            // The interruption is rethrown unchecked so this can be called inside waitFor's
            // BooleanSupplier lambdas, which cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
