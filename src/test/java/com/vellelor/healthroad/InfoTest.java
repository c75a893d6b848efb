/*
 * Robolectric tests of InfoActivity's four tabs (friends, events, messages and walk records)
 * against the shared StubServer, including the profile-picture flow. Each test signs in its own
 * phone number through the real API, so server-side data from other tests does not mix in. Local
 * state is written directly through DatabaseHelper and PreferenceStore. open builds the screen and
 * polls until it has either loaded or shown its error layout, and tabList and row then reach into
 * pager fragments and RecyclerView rows. answerErrorAfter temporarily replaces the server with one
 * that answers 500, while PhoneBook, FileUriImageView, crop and grantRequested play the contacts
 * provider, image decoding, uCrop and the user.
 */
package com.vellelor.healthroad;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.Trip;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.api.service.ImageProfileDownloadService;
import com.vellelor.healthroad.bottomsheet.lib.BottomSheetLayout;
import com.vellelor.healthroad.helper.PermissionHelper;
import com.vellelor.healthroad.helper.StoragePaths;
import com.vellelor.healthroad.helper.UiUtils;
import com.vellelor.healthroad.ipicker.PickerHolder;
import com.vellelor.healthroad.ipicker.TempActivity;
import com.vellelor.healthroad.model.Contact;
import com.vellelor.healthroad.model.TripData;
import com.vellelor.healthroad.view.activity.InfoActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.ByteString;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "My info" screen (InfoActivity) and its four tabs against the stand-in server. */
@Config(shadows = InfoTest.FileUriImageView.class)
public class InfoTest extends AppTest {

    /** FileProvider keeps the roots of the first app that asked; each test has its own app. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider caches its path roots in a static map keyed by authority. Without clearing
        // it, getUriForFile would resolve against the previous test's app directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * initDatabase must run before the callback uses the helper, and the helper is closed
     * afterwards. The close is not in a finally block, so a throwing callback leaves it open.
     */
    private static <T> T db(Function<DatabaseHelper, T> use) {
        DatabaseHelper db = new DatabaseHelper(app());
        db.initDatabase();
        T result = use.apply(db);
        db.close();
        return result;
    }

    private static void write(File file, byte[] data) throws Exception {
        // Overwrites any existing file, and try-with-resources closes the stream even when writing
        // fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static APIService api() {
        return ApiClient.createService(APIService.class);
    }

    /** Registers the number (joined 2020-08-02) with walks of 1 km and 0.5 bonus a day apart; signs it in here. */
    private static void signIn(long phone, int walks) throws Exception {
        // The phone number doubles as the user id for registration and every later call.
        UserInfo user = new UserInfo();
        user.setId(phone);
        // Registration must report success. Verification then uses the code the server recorded
        // for this number, a fixed password and a location string.
        assertTrue(api().postUserToRegister(user).execute().body().getStatus());
        api().verifyVerificationCode(phone, server.getCode(phone), "walk1234", "35.7,51.4").execute();
        ArrayList<Trip> trips = new ArrayList<>();
        long start = new Date(120, 7, 2, 8, 0).getTime(); // 2020-08-02 08:00
        for (int i = 0; i < walks; i++) {
            Trip trip = new Trip();
            trip.setUserId(phone);
            // Walk i starts i days before the first one (86400000 ms per day), so with 25 walks
            // they span 25 consecutive days, newest first.
            trip.setStartDate(new Date(start - i * 86400000L));
            // Each walk lasts 30 minutes (1800000 ms).
            trip.setEndDate(new Date(trip.getStartDate().getTime() + 1800000));
            trip.setDistance(1000);
            trip.setGainedBonus(0.5);
            trip.setUuid(UUID.randomUUID().toString());
            trips.add(trip);
        }
        // An empty list is never sent; with walks == 0 the user has no server history.
        if (walks > 0) assertTrue(api().sendWalkingHistoryToServer(trips).execute().body().getStatus());
        // The joining date is set only after the trips, then saved through putUser.
        user.setAddingDate(new Date(120, 7, 2, 10, 0));
        assertTrue(api().putUser(user).execute().body().getStatus());
        // These preferences make the app treat the device as signed in with this number and
        // password, so the last signIn call decides who is signed in.
        PreferenceStore prefs = new PreferenceStore(app());
        prefs.setPhoneNumber(phone);
        prefs.setPassword("walk1234");
        prefs.setLoggedIn(true);
    }

    /** A walk sent as raw JSON with the given start date (the app cannot read a bad one). */
    private static void postRawTrip(long phone, String startDate) throws Exception {
        // The JSON is assembled by hand with the server's field names. startDate is inserted
        // without escaping, so it must contain no quote characters.
        String json = "[{\"xUserID\":" + phone + ",\"xStartDate\":\"" + startDate + "\",\"xDistance\":1000,"
                + "\"xGainedBonus\":0.5,\"xUUID\":\"" + UUID.randomUUID() + "\"}]";
        // Uses its own OkHttpClient rather than ApiClient's, so this call is not counted by the
        // dispatcher that settleCalls watches. The response is closed to release the connection.
        new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("stepapp.server") + "api/walkinghistory")
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().close();
    }

    /** The profile as a sign-in on this device stored it: joined 2020-08-02, 5 km, bonus 3. */
    private static void storeProfile(long phone) {
        UserInfo user = new UserInfo();
        user.setId(phone);
        user.setAddingDate(new Date(120, 7, 2, 10, 0));
        user.setTotalWalkingDistance(5000L);
        user.setBonus(3.0);
        // db takes a Function, so the lambda returns null.
        db(db -> { db.saveProfile(user); return null; });
    }

    /** Stores a finished walk on this device as MainActivity does, not yet sent. */
    private static void walkOffline(long start, float meters) {
        // The TripData fields set below are static, so the walk is described through the class.
        // addWalkHistory is called with no arguments.
        new TripData();
        TripData.startTime = start;
        // Every offline walk lasts 20 minutes; a walk starting at 18:05 ends at 18:25.
        TripData.endTime = start + 20 * 60000;
        TripData.distance = meters;
        // Each offline walk gains a 0.25 bonus, which the assertions on totals depend on.
        TripData.gainedBonus = 0.25f;
        TripData.startGeo = "35.7,51.4";
        TripData.endGeo = "35.72,51.42";
        db(db -> { db.addWalkHistory(); return null; });
    }

    private static InfoActivity open(Intent intent) throws Exception {
        final InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        // Since && binds tighter than ||, loading means the pager has an adapter and the bonus no
        // longer shows the placeholder; otherwise the error layout being visible also ends the
        // wait.
        waitUntil(() -> pager(info).getAdapter() != null && !text(info, R.id.textViewBon).equals(info.getString(R.string.dot3))
                || info.findViewById(R.id.linearLayoutError).getVisibility() == View.VISIBLE);
        return info;
    }

    /** Runs the picture downloads asked for, as Android runs started services; returns how many. */
    private static int runDownloads() {
        int count = 0;
        // Drains the started-service queue, building every intent as ImageProfileDownloadService
        // whatever its component, and counts how many ran.
        for (Intent service; (service = shadowOf(app()).getNextStartedService()) != null; count++)
            Robolectric.buildService(ImageProfileDownloadService.class, service).create().startCommand(0, 1);
        return count;
    }

    private static ViewPager pager(InfoActivity info) {
        return info.findViewById(R.id.view_pager);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The list of a tab, after moving the pager there. */
    private static RecyclerView tabList(InfoActivity info, int tab, int listId) throws Exception {
        // Switches without smooth scrolling, so the fragment can be created without animation
        // frames.
        pager(info).setCurrentItem(tab, false);
        waitUntil(() -> findTab(info, tab) != null && findTab(info, tab).getView() != null);
        // Polls until the pager has both attached the fragment and created its view, because the
        // list lives inside that view.
        return findTab(info, tab).getView().findViewById(listId);
    }

    /** The row at the position, scrolled into view. */
    private static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        // A holder for the position exists only after the RecyclerView has laid out the scrolled
        // rows.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Fragment findTab(InfoActivity info, int tab) {
        // FragmentPagerAdapter tags its fragments as "android:switcher:<pager id>:<item id>", and
        // the tab index is used here as the item id.
        return info.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab);
    }

    @Test
    public void onlineOpenSendsLocalWalksThenShowsServerData() throws Exception {
        long phone = 9120006001L;
        // 25 server walks of 1 km with 0.5 bonus each, plus one local walk of 500 m with 0.25
        // bonus.
        signIn(phone, 25);
        walkOffline(System.currentTimeMillis() - 3600000, 500);

        final InfoActivity info = open(new Intent(app(), InfoActivity.class));

        // Opening with a network sends the local walk to the server and removes it from the
        // database.
        assertEquals(0, db(db -> db.loadWalkRecords(phone)).size());
        // After sending there are 26 walks on the server. With pages of 20 rows, page 2 holds the
        // remaining 6.
        assertEquals(6, api().getWalkingHistoryByPN(phone, 2).execute().body().size());
        // Without a tab extra, the screen opens on tab 3, the records.
        assertEquals(3, pager(info).getCurrentItem());
        assertEquals("1399/05/12", text(info, R.id.textViewAddingDate));
        // Total distance is 25 km + 0.5 km = 25.5.
        assertEquals("25.5", text(info, R.id.textViewTotalDistance));
        // Bonus is 25 × 0.5 + 0.25 = 12.75, shown with one decimal as 12.8.
        assertEquals("12.8", text(info, R.id.textViewBon));
        // After a successful fetch, the last update date is formatted from the current time.
        assertEquals(new DateFormatter(System.currentTimeMillis()).format(), text(info, R.id.textViewLastUpdateDate));
        // The first page of records holds 20 rows.
        assertEquals(20, tabList(info, 3, R.id.recycler_view_records).getAdapter().getItemCount());
    }

    @Test
    public void failedFetchShowsErrorLayoutWhoseRefreshRestarts() throws Exception {
        signIn(9120006002L, 1);
        postRawTrip(9120006002L, "someday"); // a walk the app cannot read sorts first: page 1 fails

        final InfoActivity info = open(tab(1));
        waitUntil(() -> info.findViewById(R.id.linearLayoutError).getVisibility() == View.VISIBLE);
        // A failed fetch never sets the pager adapter.
        assertNull(pager(info).getAdapter());

        // Refresh finishes this screen and starts a new InfoActivity with the same tab index.
        info.findViewById(R.id.imageButtonRefresh).performClick();
        waitUntil(info::isFinishing);
        Intent again = shadowOf(info).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(1, again.getIntExtra(InfoActivity.EXTRA_TAB_INDEX, -1));
    }

    @Test
    public void offlineOrWithTheServerDownOpenShowsLocalWalksAndStoredProfile() throws Exception {
        long phone = 9120006003L;
        signIn(phone, 0);
        storeProfile(phone);
        // Two local walks of 1500 m and 700 m, 2200 m together.
        walkOffline(new Date(120, 7, 2, 18, 5).getTime(), 1500);
        walkOffline(new Date(120, 7, 3, 7, 30).getTime(), 700);
        // The server is made unreachable through AccountTest.serverDown, and the finally block
        // brings it back even when an assertion fails.
        AccountTest.serverDown(true);
        try {
            final InfoActivity down = open(tab(3));
            // With the server down, the error layout shows and the loading indicator hides, yet
            // the records tab still lists the two local walks.
            waitUntil(() -> down.findViewById(R.id.linearLayoutError).getVisibility() == View.VISIBLE
                    && down.findViewById(R.id.avi).getVisibility() == View.INVISIBLE);
            assertEquals(2, tabList(down, 3, R.id.recycler_view_records).getAdapter().getItemCount());
        } finally {
            AccountTest.serverDown(false);
        }
        // A null active network makes the device offline, so the screen takes its no-network path
        // instead of calling the server.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        final InfoActivity info = open(tab(3));
        waitUntil(() -> info.findViewById(R.id.linearLayoutError).getVisibility() == View.VISIBLE
                && !text(info, R.id.textViewBon).equals(info.getString(R.string.dot3)));

        assertEquals("1399/05/12", text(info, R.id.textViewAddingDate));
        assertEquals("7.2", text(info, R.id.textViewTotalDistance)); // 5 km stored + 2.2 km not sent
        // The bonus is the stored 3 alone; the 0.25 bonuses of the two local walks are not added
        // to it.
        assertEquals("3", text(info, R.id.textViewBon));
        // Nothing was fetched, so the last update date keeps its placeholder.
        assertEquals(info.getString(R.string.dot3), text(info, R.id.textViewLastUpdateDate));
        RecyclerView records = tabList(info, 3, R.id.recycler_view_records);
        assertEquals(2, records.getAdapter().getItemCount());
        View row = row(records, 0);
        // Row 0 is the 1500 m walk that starts at 18:05; with the fixed 20-minute length it ends
        // at 18:25.
        assertEquals("1.5", text(row, R.id.text_view_distance_record));
        assertEquals("18:05", text(row, R.id.text_view_from_hour_record));
        assertEquals("18:25", text(row, R.id.text_view_till_hour_record));
        assertEquals("1399/05/12", text(row, R.id.text_view_date_record));
        // The offline open keeps both walks locally because they could not be sent.
        assertEquals(2, db(db -> db.loadWalkRecords(phone)).size());
    }

    private static Intent tab(int index) {
        return new Intent(app(), InfoActivity.class).putExtra(InfoActivity.EXTRA_TAB_INDEX, index);
    }

    /** A toolbar badge's count as shown, "" when hidden. */
    private static String badge(InfoActivity info, int id) {
        View badge = info.findViewById(id);
        // A badge that is missing or not visible reads as "", so the callers can compare strings
        // only.
        return badge == null || badge.getVisibility() != View.VISIBLE ? "" : ((TextView) badge).getText().toString();
    }

    private static int iconRes(View row, int id) {
        // The shadow records which drawable resource the icon was made from, so the red and green
        // mail icons can be told apart.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the first unread row: its icon, date, dialog and the badge's count; returns the dialog. */
    private static Dialog openFirst(InfoActivity info, int tab, int list, int icon, int item, int date,
                                    String dateText, int badge) throws Exception {
        // Waits until the badge shows the literal expected for two unread items, matching the two
        // rows asserted below.
        waitUntil(() -> badge(info, badge).equals("\u06f2"));
        RecyclerView rows = tabList(info, tab, list);
        assertEquals(2, rows.getAdapter().getItemCount());
        View row = row(rows, 0);
        assertEquals(dateText, text(row, date));
        // The unread icon is red; clicking the row switches it to green at once, before any server
        // answer.
        assertEquals(R.drawable.icon_mail_red, iconRes(row, icon));
        row.findViewById(item).performClick();
        assertEquals(R.drawable.icon_mail_green, iconRes(row, icon));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Drops the first 8 characters, the time and separator, so only the date part is compared.
        // The dialog's digits are converted by toEnglishDigits first.
        assertEquals(dateText.substring(8), UiUtils.toEnglishDigits(text(dialog.getWindow().getDecorView(), R.id.text_view_dialog_date)));
        // The badge then shows the literal for one unread item left.
        waitUntil(() -> badge(info, badge).equals("\u06f1"));
        return dialog;
    }

    @Test
    public void eventOpensItsPageAndIsMarkedRead() throws Exception {
        signIn(9120006010L, 0);
        InfoActivity info = open(tab(1));
        Dialog dialog = openFirst(info, 1, R.id.recycler_view_events, R.id.image_view_movie_event,
                R.id.layout_events_item, R.id.text_view_event_date, "08:00 - 1405/09/10", R.id.text_view_event_notif_count);
        WebView page = dialog.findViewById(R.id.webViewUserEvent);
        // The event dialog's WebView loads the event's page from the server.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("pages/event-1.html"));
    }

    @Test
    public void messageShowsItsBodyAndIsMarkedRead() throws Exception {
        signIn(9120006011L, 0);
        InfoActivity info = open(tab(2));
        Dialog dialog = openFirst(info, 2, R.id.recycler_view_message, R.id.image_view_message,
                R.id.layout_message_item, R.id.textViewMessageDate, "10:00 - 1405/09/11", R.id.text_view_mail_notif_count);
        assertEquals("خوش آمدید", text(dialog.getWindow().getDecorView(), R.id.text_view_dialog_title));
        assertEquals("به جمع پیاده‌روها خوش آمدید.", text(dialog.getWindow().getDecorView(), R.id.text_view_main_content));
    }

    /** Runs the step with a stand-in on the server's port that answers every call with HTTP 500 once the step is done. */
    private static void answerErrorAfter(Callable<?> step) throws Exception {
        // The same port is reused so the base URL the app already holds stays valid.
        int port = URI.create(server.getBase()).getPort();
        CountDownLatch stepDone = new CountDownLatch(1);
        // The StubServer is stopped to free the port for the failing server.
        server.stop();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every request blocks on the latch, so no answer arrives while the step runs. Afterwards
        // the answer is a 500 with no body (length -1).
        failing.createContext("/", exchange -> {
            try {
                stepDone.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            step.call();
            // The latch is released before settleCalls, so the blocked calls finish with 500 and
            // the app's handling of those answers runs on the main looper.
            stepDone.countDown();
            settleCalls();
        } finally {
            // Releases the latch again in case the step threw; counting down a latch already at
            // zero does nothing.
            stepDone.countDown();
            failing.stop(0);
            // The StubServer goes back on the same port for the rest of the test and for later
            // tests.
            server.start(port);
        }
    }

    @Test
    public void answersToAnErrorOrALeftScreenAreDropped() throws Exception {
        // 20 walks fill exactly the first page of records, so scrolling to row 19 asks for a
        // second page.
        signIn(9120006013L, 20);
        // Each entry holds the tab index, the list id and the clickable item id of that tab's
        // rows.
        int[][] tabs = {{1, R.id.recycler_view_events, R.id.layout_events_item},
                {2, R.id.recycler_view_message, R.id.layout_message_item}};
        for (int[] tab : tabs) {
            ActivityController<InfoActivity> screen = Robolectric.buildActivity(InfoActivity.class, tab(tab[0])).setup();
            RecyclerView rows = tabList(screen.get(), tab[0], tab[1]);
            // Lets the tab's initial loads finish, so the only call that meets the failing server
            // is the one made by the click.
            settleCalls();
            answerErrorAfter(() -> row(rows, 0).findViewById(tab[2]).performClick()); // marking read fails
            // The second row's mark-read call goes to the restored server, but the screen is
            // destroyed before its answer runs. The test passes as long as handling that late
            // answer does not throw.
            row(rows, 1).findViewById(tab[2]).performClick();
            screen.destroy(); // left before marking read is answered
            settleCalls();
        }
        ActivityController<InfoActivity> screen = Robolectric.buildActivity(InfoActivity.class, tab(3)).setup();
        RecyclerView records = tabList(screen.get(), 3, R.id.recycler_view_records);
        settleCalls();
        answerErrorAfter(() -> {
            records.scrollToPosition(19);
            // A visible load-more progress bar shows that the request for the next page is already
            // out and blocked at the latch.
            waitUntil(() -> screen.get().findViewById(R.id.progressBarLoadMore).getVisibility() == View.VISIBLE);
            screen.destroy(); // left while the next page loads
            return null;
        });
    }

    @Test
    public void toolbarBadgesCountUnreadAndOpenTheirTab() throws Exception {
        signIn(9120006012L, 0);
        final InfoActivity info = open(tab(3));
        // Both badges must show the two-unread literal before the buttons are tried.
        waitUntil(() -> badge(info, R.id.text_view_event_notif_count).equals("\u06f2")
                && badge(info, R.id.text_view_mail_notif_count).equals("\u06f2"));
        int[][] buttons = {{R.id.image_button_event, 1}, {R.id.image_button_mail, 2}};
        for (int[] button : buttons) {
            info.findViewById(button[0]).performClick();
            Intent started = shadowOf(info).getNextStartedActivity();
            assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
            // The started intent is opened as a new screen, and its pager must show the tab the
            // button asked for.
            assertEquals(button[1], pager(open(started)).getCurrentItem());
        }
    }

    @Test
    public void recordsPageOnScrollAndShowAFailedPage() throws Exception {
        long phone = 9120006020L;
        // 40 walks fill two pages. The unreadable raw walk sorts last, so it lands alone on page
        // 3.
        signIn(phone, 40);
        postRawTrip(phone, "0000-bad"); // unreadable, sorts last: page 3 fails
        final InfoActivity info = open(tab(3));
        final RecyclerView records = tabList(info, 3, R.id.recycler_view_records);
        assertEquals(20, records.getAdapter().getItemCount());
        records.scrollToPosition(19);
        // Scrolling to the last row of page 1 loads page 2, which brings the list to 40 rows.
        waitUntil(() -> records.getAdapter().getItemCount() == 40);
        View row = row(records, 20);
        assertEquals("1399/04/23", text(row, R.id.text_view_date_record)); // 2020-07-13, page 2's first
        // Every signIn walk starts at 08:00.
        assertEquals("08:00", text(row, R.id.text_view_from_hour_record));
        // No error snackbar yet, because pages 1 and 2 loaded.
        assertNull(info.findViewById(R.id.snackbar_text));
        records.scrollToPosition(39);
        // Scrolling to row 39 requests page 3, which fails; the snackbar shows the
        // connection-error string and the list stays at 40 rows.
        waitUntil(() -> info.findViewById(R.id.snackbar_text) != null);
        assertEquals(info.getString(R.string.khata_dar_barghariye_ertebat), text(info, R.id.snackbar_text));
        assertEquals(40, records.getAdapter().getItemCount());
    }

    /** The phone book: answers the phone-number query with contact id, name and number. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns this provider knows; any other column in the caller's projection gets
            // null.
            List<String> columns = Arrays.asList(ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER);
            // The cursor takes the caller's projection as its columns, in the order asked.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The fourth row repeats contact id 1 with the same number written differently. The
            // test expects three contacts, so the list collapses the repeat.
            for (String row : new String[]{"1|Zahra|+98 912 000 6031", "2|Bahar|0935 111 2244", "3|Ali|09351112233", "1|Zahra|0912-000-6031"}) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = columns.contains(projection[i]) ? row.split("\\|")[columns.indexOf(projection[i])] : null;
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * Only query is used; the other provider methods are inert.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void friendsTabListsMembersFirstAndInvitesOthers() throws Exception {
        // The friend signs in first with 3 walks of 1 km. The second signIn then overwrites the
        // preferences, so the test user is the one signed in.
        signIn(9120006031L, 3); // a friend who walked 3 km
        signIn(9120006030L, 0);
        Application app = app();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering the provider under the contacts authority sends the app's ContentResolver
        // queries for phone numbers to PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        ComponentName messenger = new ComponentName("org.example.messenger", "org.example.messenger.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messenger, send);

        InfoActivity records = open(tab(3));
        // Runs the picture download that opening the screen asked for.
        runDownloads();
        ((NavigationView) records.findViewById(R.id.navigationView)).getMenu()
                .performIdentifierAction(R.id.navigation_view_invite_friend, 0);
        InfoActivity info = open(shadowOf(records).getNextStartedActivity());
        assertEquals(0, pager(info).getCurrentItem());
        final RecyclerView list = tabList(info, 0, R.id.recycler_view_contacts);
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        // The member is listed first, then the non-members.
        String[] names = {"Zahra", "Ali", "Bahar"};
        for (int i = 0; i < 3; i++)
            assertEquals(names[i], text(row(list, i), R.id.text_view_contact_name));
        View zahra = row(list, 0);
        // The member's number appears with its country prefix replaced and its separators removed,
        // matching the friend's registered number.
        assertEquals("09120006031", text(zahra, R.id.textViewRecyclerContactPhoneNumber));
        // Members are marked by the blue row colour.
        assertEquals(info.getResources().getColor(R.color.colorBackgroundImageRowBlue),
                ((TextView) zahra.findViewById(R.id.text_view_contact_name)).getCurrentTextColor());
        zahra.performLongClick();
        // A long click on a member toasts the member's name and walked distance, 3 walks × 1 km =
        // 3.0.
        assertEquals(info.getString(R.string.contact_distance, "Zahra", "3.0"), ShadowToast.getTextOfLatestToast());
        // The three contacts are also stored in the database, the member first with its distance
        // as text.
        List<Contact> stored = db(DatabaseHelper::loadAllContacts);
        assertEquals(3, stored.size());
        assertTrue(stored.get(0).isMember());
        assertEquals("3.0", stored.get(0).getDistance());

        View ali = row(list, 1);
        ali.findViewById(R.id.image_button_contact_invite).performClick();
        BottomSheetLayout sheet = info.findViewById(R.id.bottom_sheet_layout);
        // The sheet appears only after the share image is written.
        waitUntil(() -> shownSheet(sheet) != null); // once the share image is written
        GridView targets = (GridView) shownSheet(sheet).getChildAt(1);
        assertEquals(1, targets.getAdapter().getCount());
        // Clicks position 0 with an adapter-built view, as a real tap on the single listed app
        // would.
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        Intent share = shadowOf(info).getNextStartedActivity();
        assertEquals(messenger, share.getComponent());
        assertEquals(info.getString(R.string.message_intent3), share.getStringExtra(Intent.EXTRA_TEXT));
        // The share carries the FileProvider URI of the share image under the app's authority.
        assertEquals(FileProvider.getUriForFile(app, "com.vellelor.healthroad.fileprovider", StoragePaths.getShareImageFile(app)),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        waitUntil(() -> StoragePaths.getShareImageFile(app).length() > 0);
        // After the invite is sent, the row's invite button shows a check icon.
        assertEquals(R.drawable.ic_check_circle, iconRes(row(list, 1), R.id.image_button_contact_invite));
    }

    /** PNG bytes of a square of one colour. */
    private static byte[] png(int color, int size) {
        // PNG is lossless and the quality argument does not apply to it, so decoding gives back
        // exactly this colour.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        // Hex MD5 of the bytes, in the same form as the app's stored and server-side md5 values.
        return ByteString.of(data).md5().hex();
    }

    /** A colour of the header's profile picture. */
    private static int headerColor(InfoActivity info) {
        Drawable picture = ((ImageView) info.findViewById(R.id.profile_picture)).getDrawable();
        // Samples pixel (20,20), so the picture must be at least 21 px square. 0 means no bitmap
        // is shown.
        return picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap().getPixel(20, 20) : 0;
    }

    /** Grants what the screen asked for, as the user does. */
    private static void grantRequested(InfoActivity info, int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(info).getLastRequestedPermission();
        // The request code tells which flow, storage or camera, asked for the permissions.
        assertEquals(requestCode, request.requestCode);
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission
        // is reported as granted.
        int[] granted = new int[request.requestedPermissions.length];
        info.onRequestPermissionsResult(requestCode, request.requestedPermissions, granted);
    }

    /** uCrop's part: checks the request, writes the square crop where asked and returns it. */
    private static void crop(TempActivity temp, Uri source, byte[] image) throws Exception {
        Intent crop = shadowOf(temp).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(source, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // X divided by Y must be exactly 1, a square aspect ratio.
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0) / crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // uCrop must write straight to the profile file.
        assertEquals(StoragePaths.getMyProfileFile(temp), new File(output.getPath()));
        // Writes the given bytes where uCrop would, then returns RESULT_OK with that URI;
        // TempActivity must finish after handling it.
        write(new File(output.getPath()), image);
        shadowOf(temp).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        assertTrue(temp.isFinishing());
    }

    /**
     * ImageView.setImageURI decodes through ImageDecoder from a file descriptor, which this host
     * cannot do; here the picture is read from the Uri's file instead.
     */
    @Implements(ImageView.class)
    public static class FileUriImageView extends ShadowView {
        @RealObject
        private ImageView image;

        @Implementation
        protected void setImageURI(Uri uri) {
            // A null URI clears the image; otherwise the file at the URI's path is decoded.
            image.setImageBitmap(uri == null ? null : BitmapFactory.decodeFile(uri.getPath()));
        }
    }

    @Test
    public void pickedPictureIsUploadedAndComesBackOnAFreshInstall() throws Exception {
        long phone = 9120006070L;
        signIn(phone, 0);
        Application app = app();
        PreferenceStore prefs = new PreferenceStore(app);
        final InfoActivity info = open(tab(3));
        // The screen starts one download because no picture exists locally yet.
        assertEquals(1, runDownloads()); // no picture here yet
        info.findViewById(R.id.profile_picture).performClick();
        // Tapping the picture shows a chooser dialog; the gallery button asks for storage
        // permission first.
        ShadowDialog.getLatestDialog().findViewById(R.id.image_button_gallery).performClick();
        grantRequested(info, PermissionHelper.requestCodeReadStorage);
        // Once permission is granted, the screen starts TempActivity, which owns the pick and crop
        // steps.
        TempActivity temp = next(info, TempActivity.class);
        Intent gallery = shadowOf(temp).getNextStartedActivityForResult().intent;
        // TempActivity starts a chooser whose EXTRA_INTENT carries the ACTION_PICK request.
        assertEquals(Intent.ACTION_PICK, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File chosen = new File(app.getCacheDir(), "chosen.png");
        // The picked image is a 200 px blue square, but the crop returns a 64 px red one. A red
        // header therefore proves that the cropped file, not the pick, is used.
        write(chosen, png(Color.BLUE, 200));
        shadowOf(temp).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        byte[] square = png(Color.RED, 64);
        crop(temp, Uri.fromFile(chosen), square);
        // The md5 is stored in preferences only after the upload, so the wait ends when the upload
        // is done.
        waitUntil(() -> md5(square).equals(prefs.getProfileImageMd5()));
        assertEquals(Color.RED, headerColor(info));
        UserInfo onServer = api().getUserByPhoneNumber(phone).execute().body();
        // The server's md5 for the user equals the uploaded bytes' md5.
        assertEquals(md5(square), onServer.getMd5());

        // a fresh install: no picture and no md5 kept
        assertTrue(StoragePaths.getMyProfileFile(app).delete());
        // With the file deleted and the md5 empty, opening the screen must download the picture
        // again and restore the same md5.
        prefs.setProfileImageMd5("");
        final InfoActivity again = open(tab(3));
        assertEquals(1, runDownloads());
        waitUntil(() -> headerColor(again) == Color.RED);
        assertEquals(md5(square), prefs.getProfileImageMd5());
    }

    @Test
    public void cameraPickAsksWithRationaleAndCropsTheCapture() throws Exception {
        signIn(9120006071L, 0);
        Application app = app();
        // With the rationale flag set for the camera, the app shows its own explanation dialog
        // before requesting.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        InfoActivity info = open(tab(3));
        runDownloads();
        info.findViewById(R.id.profile_picture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.image_button_camera).performClick();
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(info.getString(R.string.dialog_read_camera_message),
                text(rationale.getWindow().getDecorView(), R.id.text_view_dialog_message));
        rationale.findViewById(R.id.button_ok_dialog_read_write).performClick();
        // Confirming the rationale requests the storage and camera permissions together.
        assertArrayEquals(PermissionHelper.readStorageCameraPermissions, shadowOf(info).getLastRequestedPermission().requestedPermissions);
        grantRequested(info, PermissionHelper.requestCodeReadCamera);
        TempActivity temp = next(info, TempActivity.class);
        Intent camera = shadowOf(temp).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Null data: the camera wrote its shot to the EXTRA_OUTPUT URI, which must then become the
        // crop's input.
        shadowOf(temp).receiveResult(camera, Activity.RESULT_OK, null); // the shot went to EXTRA_OUTPUT
        byte[] square = png(Color.GREEN, 64);
        crop(temp, (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), square);
        waitUntil(() -> md5(square).equals(new PreferenceStore(app).getProfileImageMd5()));
        assertEquals(Color.GREEN, headerColor(info));
    }

    @Test
    public void pickSurvivesRecreationAndCropsACaptureAnsweredWithoutUri() throws Exception {
        signIn(9120006073L, 0);
        InfoActivity info = open(tab(3));
        runDownloads();
        shadowOf(app()).grantPermissions(PermissionHelper.readStorageCameraPermissions);
        info.findViewById(R.id.profile_picture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.image_button_camera).performClick();
        ActivityController<TempActivity> picking = Robolectric.buildActivity(TempActivity.class,
                shadowOf(info).getNextStartedActivity()).setup();
        Intent camera = shadowOf(picking.get()).getNextStartedActivityForResult().intent;
        // The record of started activities is cleared before recreating. A null below then shows
        // that the recreated TempActivity does not start the camera again.
        shadowOf(picking.get()).clearNextStartedActivities();
        TempActivity temp = picking.recreate().get(); // rotated while the camera is open
        assertNull(shadowOf(temp).getNextStartedActivityForResult());
        // An empty result intent with no data URI must still lead to cropping the EXTRA_OUTPUT
        // file.
        shadowOf(temp).receiveResult(camera, Activity.RESULT_OK, new Intent()); // an answer with no URI
        crop(temp, (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), png(Color.GREEN, 64));

        // With no picker held, TempActivity restored from a saved bundle has nothing to resume and
        // must finish at once.
        PickerHolder.getInstance().setPicker(null); // the process was killed while picking
        assertTrue(Robolectric.buildActivity(TempActivity.class).create(new Bundle()).get().isFinishing());
    }

    @Test
    public void pictureIsDownloadedOnlyWhenTheServersDiffers() throws Exception {
        long phone = 9120006072L;
        signIn(phone, 0);
        byte[] onServer = png(Color.GREEN, 64);
        // Uploads the green square straight through the API as the "image" part, together with the
        // phone number as a second part.
        RequestBody image = RequestBody.create(MediaType.parse("multipart/form-data"), onServer);
        assertTrue(api().uploadProfileImage(MultipartBody.Part.createFormData("image", "MyProfile", image),
                RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(phone))).execute().body().getStatus());
        Application app = app();
        StoragePaths.getImagesDir(app).mkdirs();
        // The local file is blue while its stored md5 is the server's green one. Matching md5s
        // skip the download, so the header stays blue.
        write(StoragePaths.getMyProfileFile(app), png(Color.BLUE, 64));
        PreferenceStore prefs = new PreferenceStore(app);
        // Marks this install's picture as already uploaded.
        prefs.setProfileImageUploaded(true); // this install's picture is on the server
        prefs.setProfileImageMd5(md5(onServer));
        InfoActivity same = open(tab(3));
        assertEquals(0, runDownloads());
        assertEquals(Color.BLUE, headerColor(same));

        // A stored md5 that no longer matches triggers one download. The green server picture
        // replaces the local one, and its md5 is stored.
        prefs.setProfileImageMd5("an older picture");
        final InfoActivity changed = open(tab(3));
        assertEquals(1, runDownloads());
        waitUntil(() -> headerColor(changed) == Color.GREEN);
        assertEquals(md5(onServer), prefs.getProfileImageMd5());
    }
}
