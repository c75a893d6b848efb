/*
 * Robolectric tests of the sponsors screen (AdverActivity), a sponsor's page (AdverHtmlActivity)
 * and the register dialog, run against a test server seeded with two sponsors. Helpers prepare
 * state through the real API. login registers and verifies a user, optionally posts a walk to give
 * a bonus, and stores the credentials. storeProfile runs UserService to copy the server profile
 * into the local database. Robolectric only records startService calls, so runService finds the
 * recorded intent and runs that service in-process, and every sponsors screen is followed by a
 * SponsorService run. Tests that stop the server or change its seed put it back in finally blocks.
 */
package com.vellelor.healthroad;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.Trip;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.api.service.SponsorService;
import com.vellelor.healthroad.api.service.UserService;
import com.vellelor.healthroad.model.TripData;
import com.vellelor.healthroad.view.activity.AdverActivity;
import com.vellelor.healthroad.view.activity.AdverHtmlActivity;
import com.vellelor.healthroad.view.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sponsors screen, a sponsor's page and registering for a sponsor, against the seed's two sponsors (Bonus 5 and 500). */
public class SponsorTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A direct client to the same test server, used to set up data and to check results without
     * going through the screens.
     */
    private final APIService api = ApiClient.createService(APIService.class);

    /** Registers a user on the server with the given bonus and signs the app in as that user. */
    private long login(long phone, double bonus) throws Exception {
        UserInfo user = new UserInfo();
        user.setId(phone);
        user.setNationalCode("0012345678");
        user.setFatherName("Ali");
        api.postUserToRegister(user).execute();
        // Verifying with the code the server issued turns "secret" into the password, which is the
        // value stored in the preferences below.
        api.verifyVerificationCode(phone, server.getCode(phone), "secret", "35.7,51.4").execute();
        // Bonus is only gained by posting a walk, so with 0 nothing is posted and the server keeps
        // the user's starting bonus.
        if (bonus > 0) api.sendWalkingHistoryToServer(new ArrayList<>(Collections.singletonList(trip(phone, bonus)))).execute();
        PreferenceStore prefs = new PreferenceStore(app);
        prefs.setPhoneNumber(phone);
        prefs.setPassword("secret");
        prefs.setLoggedIn(true);
        return phone;
    }

    private static Trip trip(long phone, double bonus) {
        Trip trip = new Trip();
        trip.setUserId(phone);
        // A walk ten minutes long that ends now.
        trip.setStartDate(new Date(System.currentTimeMillis() - 600000));
        trip.setEndDate(new Date());
        trip.setUpdateDate(new Date());
        trip.setDistance(1000);
        trip.setGainedBonus(bonus);
        trip.setStartGeo("35.7,51.4");
        trip.setEndGeo("35.71,51.41");
        trip.setUuid(UUID.randomUUID().toString());
        return trip;
    }

    /** Fetches the user's profile into the database through UserService, as after sign-in. */
    private UserInfo storeProfile(long phone) throws Exception {
        // The service is started explicitly here, and runService then runs it. The wait ends once
        // the stored profile carries this phone as its id.
        app.startService(new Intent(app, UserService.class));
        runService(UserService.class);
        waitUntil(() -> profile(phone).getId() == phone);
        return profile(phone);
    }

    private void saveProfile(UserInfo info) {
        // Overwrites the local profile only, which lets a test make the local copy differ from the
        // server's, such as a stale bonus.
        DatabaseHelper db = new DatabaseHelper(app);
        db.initDatabase();
        db.saveProfile(info);
        db.close();
    }

    private UserInfo profile(long phone) {
        DatabaseHelper db = new DatabaseHelper(app);
        db.initDatabase();
        UserInfo info = db.loadProfile(phone);
        db.close();
        return info;
    }

    /** Creates the service of this type that the app asked to start, as Android would. */
    private void runService(Class<? extends Service> type) {
        Intent intent;
        // Recorded starts of other services are taken off the queue and skipped on the way. If
        // none of them matches the type, the test fails.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                // startCommand passes flags 0 and start id 1, as for a first start.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** A walk the app stored while offline, not yet sent to the server. */
    private void storeUnsyncedWalk(float bonus) {
        // addWalkHistory takes no arguments and stores the walk from TripData's static fields.
        // Those fields are shared, so each call overwrites the previous walk's values.
        new TripData();
        TripData.startTime = System.currentTimeMillis() - 600000;
        TripData.endTime = System.currentTimeMillis();
        TripData.gainedBonus = bonus;
        TripData.startGeo = TripData.endGeo = "35.7,51.4";
        DatabaseHelper db = new DatabaseHelper(app);
        db.initDatabase();
        db.addWalkHistory();
        db.close();
    }

    /** The sponsors screen once SponsorService has stored the sponsors and the slider shows them. */
    private AdverActivity openSponsors() throws Exception {
        AdverActivity adver = Robolectric.buildActivity(AdverActivity.class).setup().get();
        runService(SponsorService.class);
        // The full layout is shown only after the service's data reaches the screen, so the test
        // waits for it.
        waitUntil(() -> adver.findViewById(R.id.layout_full).getVisibility() == View.VISIBLE);
        return adver;
    }

    private AdverActivity backToSponsors(AdverHtmlActivity page) throws Exception {
        // Going back from a page starts a new AdverActivity, and its SponsorService has to run
        // again before the slider appears.
        page.onBackPressed();
        AdverActivity adver = next(page, AdverActivity.class);
        runService(SponsorService.class);
        waitUntil(() -> adver.findViewById(R.id.layout_full).getVisibility() == View.VISIBLE);
        return adver;
    }

    private static ViewPager pager(AdverActivity adver) {
        // The slider widget holds its ViewPager as the first child; the cast fails if that
        // changes.
        return (ViewPager) ((ViewGroup) adver.findViewById(R.id.banner_slider_full)).getChildAt(0);
    }

    /** Slides to the sponsor at this position, taps the bottom note and returns the sponsor's page. */
    private AdverHtmlActivity openPage(AdverActivity adver, int position) {
        pager(adver).setCurrentItem(position);
        // Tapping the bottom note opens the page of the sponsor that is currently shown.
        adver.findViewById(R.id.imageViewBackgroundNotif).performClick();
        return next(adver, AdverHtmlActivity.class);
    }

    private static int resIdOf(View imageView) {
        // Returns the resource the image's drawable was built from, so the tests compare images by
        // resource id.
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sponsorsScreenSendsWalksThenShowsEachSponsorWithItsNote() throws Exception {
        long phone = login(9120007001L, 0);
        // A walk worth 10 is stored locally while the server bonus is 0. Opening the sponsors
        // screen must send it, which the wait on the server bonus checks.
        storeUnsyncedWalk(10);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_bon_hamrah).performClick();
        Intent toSponsors = shadowOf(main).getNextStartedActivity();
        assertEquals(AdverActivity.class.getName(), toSponsors.getComponent().getClassName());
        AdverActivity adver = openSponsors();

        waitUntil(() -> api.getUserByPhoneNumber(phone).execute().body().getBonus() == 10);
        ViewPager pager = pager(adver);
        assertEquals(2, pager.getAdapter().getCount());
        // The pages first show a placeholder image, so the test waits until both have loaded their
        // real image.
        waitUntil(() -> pager.getChildCount() == 2 && resIdOf(pager.getChildAt(0)) != R.drawable.ad_full_placeholder
                && resIdOf(pager.getChildAt(1)) != R.drawable.ad_full_placeholder);
        TextView note = adver.findViewById(R.id.text_view_adver_notif_full);
        // The note shows the current sponsor's value: 5 for the first sponsor, and 500 after
        // sliding to the second.
        assertEquals("5", note.getText().toString());
        assertEquals(View.VISIBLE, note.getVisibility());
        // This background is the one used while the user is not registered for the sponsor shown.
        assertEquals(R.drawable.back_adver_bottom, resIdOf(adver.findViewById(R.id.imageViewBackgroundNotif)));
        pager.setCurrentItem(1);
        assertEquals("500", note.getText().toString());

        adver.findViewById(R.id.imageViewBackgroundNotif).performClick();
        Intent toPage = shadowOf(adver).peekNextStartedActivity();
        // The page intent carries the second sponsor's URL, site and id, with the seed's relative
        // paths resolved against the server base.
        assertEquals(server.getBase() + "pages/sponsor-2.html", toPage.getStringExtra("col_sponsor_url"));
        assertEquals(server.getBase() + "pages/sponsor-2-site.html", toPage.getStringExtra("col_website"));
        assertEquals(2L, toPage.getLongExtra("col_id", -1));
    }

    @Test
    public void sponsorPageLoadsTheSponsorUrlAndOpensItsSite() throws Exception {
        login(9120007002L, 0);
        AdverHtmlActivity page = openPage(openSponsors(), 0);

        WebView webView = page.findViewById(R.id.web_view_adver_html);
        // The page loads the sponsor URL and shows the spinner until the chrome client reports
        // progress 100, then hides it and shows the web view.
        assertEquals(server.getBase() + "pages/sponsor-1.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.avi).getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.avi).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        TextView site = page.findViewById(R.id.button_support_site);
        assertEquals(server.getBase().replace("http://", "") + "pages/sponsor-1-site.html", site.getText().toString());
        site.performClick();
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(server.getBase() + "pages/sponsor-1-site.html"), browser.getData());
    }

    @Test
    public void registeringForAnAffordableSponsorMarksItRegistered() throws Exception {
        // A bonus of 10 covers the first sponsor's 5, so registering for it is allowed.
        long phone = login(9120007003L, 10);
        storeProfile(phone);
        AdverHtmlActivity page = openPage(openSponsors(), 0);
        TextView register = page.findViewById(R.id.button_completely_register);
        register.performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView nationalCode = dialog.findViewById(R.id.editTextNationalCode);
        TextView province = dialog.findViewById(R.id.editTextLivingProvince);
        TextView town = dialog.findViewById(R.id.editTextLivingTown);
        // The national code and father name are prefilled from the profile stored by storeProfile.
        assertEquals("0012345678", nationalCode.getText().toString());
        assertEquals("Ali", ((TextView) dialog.findViewById(R.id.editTextFatherName)).getText().toString());
        // The town field stays disabled until a province is picked, because the town list depends
        // on the province.
        assertFalse(town.isEnabled());
        pick(province, "اصفهان");
        assertTrue(town.isEnabled());
        pick(town, "کاشان");
        dialog.findViewById(R.id.buttonConfirm).performClick();

        waitUntil(() -> page.getString(R.string.shoma_dar_in_baste_sabte_name).equals(register.getText().toString()));
        waitUntil(() -> snackbarShows(dialog, page.getString(R.string.sabtenam_shoma_ba_movafaghiyat_anjam_shod)));
        UserInfo saved = api.getUserByPhoneNumber(phone).execute().body();
        // The server stores the ids of the picked names, not the names themselves: 2 for the
        // province and 202 for the town.
        assertEquals("2", saved.getProvinceId());
        assertEquals("202", saved.getCityId());
        // Registering must have started UserService again; otherwise runService fails. Running it
        // brings the new town id into the local profile.
        runService(UserService.class);
        waitUntil(() -> "202".equals(profile(phone).getCityId()));

        AdverActivity adver = backToSponsors(page);
        // Back on the screen, the sponsor uses the registered background and hides its note.
        assertEquals(R.drawable.back_adver_bottom_registered, resIdOf(adver.findViewById(R.id.imageViewBackgroundNotif)));
        assertEquals(View.INVISIBLE, adver.findViewById(R.id.text_view_adver_notif_full).getVisibility());
        AdverHtmlActivity again = openPage(adver, 0);
        TextView registered = again.findViewById(R.id.button_completely_register);
        assertEquals(again.getString(R.string.shoma_dar_in_baste_sabte_name), registered.getText().toString());
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Once registered, the register button opens no new dialog.
        registered.performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void keepingThePrefilledProvinceAndTownRegistersWithTheirIds() throws Exception {
        long phone = login(9120007008L, 10);
        UserInfo stored = storeProfile(phone);
        // The local profile holds names in the id fields. The dialog has to look them up to turn
        // them into ids.
        stored.setProvinceId("اصفهان");
        stored.setCityId("کاشان");
        saveProfile(stored);

        AdverHtmlActivity page = openPage(openSponsors(), 0);
        page.findViewById(R.id.button_completely_register).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each lookup is a server call, and the town lookup needs the province, so the calls
        // settle one after the other.
        settleCalls(); // the province lookup
        settleCalls(); // then the town's
        dialog.findViewById(R.id.buttonConfirm).performClick();

        waitUntil(() -> snackbarShows(dialog, page.getString(R.string.sabtenam_shoma_ba_movafaghiyat_anjam_shod)));
        UserInfo saved = api.getUserByPhoneNumber(phone).execute().body();
        assertEquals("2", saved.getProvinceId());
        assertEquals("202", saved.getCityId());
    }

    @Test
    public void registeringNeedsTheBonusAndEveryFieldAndShowsTheServersRefusal() throws Exception {
        long phone = login(9120007004L, 0);
        // The server bonus stays 0, but the local copy is made 10. This shows the screen checks
        // the local bonus while the server still refuses.
        UserInfo stale = storeProfile(phone);
        stale.setBonus(10.0);
        saveProfile(stale);

        // The second sponsor needs 500, more than the local 10, so a toast appears and no dialog
        // opens.
        AdverHtmlActivity page = openPage(openSponsors(), 1);
        page.findViewById(R.id.button_completely_register).performClick();
        assertEquals(page.getString(R.string.bon_hamrah_shoma_bataye_sabte_name_darin), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        page = openPage(backToSponsors(page), 0);
        TextView register = page.findViewById(R.id.button_completely_register);
        register.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View confirm = dialog.findViewById(R.id.buttonConfirm);
        confirm.performClick();
        // Confirming with empty fields shows the fill-in message and sends nothing: the server
        // profile still has no update date.
        waitUntil(() -> snackbarShows(dialog, app.getString(R.string.lotfan_etelaate_khasteshode_ra_por_konid)));
        assertNull(api.getUserByPhoneNumber(phone).execute().body().getUpdateDate());

        pick((TextView) dialog.findViewById(R.id.editTextLivingProvince), "تهران");
        pick((TextView) dialog.findViewById(R.id.editTextLivingTown), "تهران");
        confirm.performClick();
        // The server checks its own bonus of 0 and refuses; the dialog shows the server's message
        // as sent.
        waitUntil(() -> snackbarShows(dialog, "بن همراه شما برای این طرح کافی نیست"));
        assertTrue(confirm.isEnabled());
        // After the refusal, confirm can be tapped again and the register text is not switched to
        // registered.
        assertNotEquals(page.getString(R.string.shoma_dar_in_baste_sabte_name), register.getText().toString());
    }

    @Test
    public void offlineTheScreenAndPageShowWhatIsStored() throws Exception {
        storeProfile(login(9120007005L, 10));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // The network info is saved and set to null so the screen sees no connection. Nothing is
        // cached yet, so only the no-sponsor text shows.
        shadowOf(cm).setActiveNetworkInfo(null);
        AdverActivity empty = Robolectric.buildActivity(AdverActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.textViewNoSponsor).getVisibility());
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.relativeLayoutAdverNotif).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Going online once stores the sponsors locally, and the page intent is kept to rebuild
        // the page offline later.
        Intent toPage = openPage(openSponsors(), 0).getIntent();
        shadowOf(cm).setActiveNetworkInfo(null);
        AdverActivity adver = Robolectric.buildActivity(AdverActivity.class).setup().get();
        waitUntil(() -> adver.findViewById(R.id.layout_full).getVisibility() == View.VISIBLE);
        // Offline, the screen shows the stored sponsors without starting SponsorService, and
        // tapping the note only shows the no-internet toast.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, pager(adver).getAdapter().getCount());
        assertEquals("5", ((TextView) adver.findViewById(R.id.text_view_adver_notif_full)).getText().toString());
        adver.findViewById(R.id.imageViewBackgroundNotif).performClick();
        assertEquals(adver.getString(R.string.adame_dastresi_be_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(adver).getNextStartedActivity());

        AdverHtmlActivity page = Robolectric.buildActivity(AdverHtmlActivity.class, toPage).setup().get();
        // Offline, the page shows an alert and loads no URL. The register dialog still opens,
        // filled from the local profile.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf((WebView) page.findViewById(R.id.web_view_adver_html)).getLastLoadedUrl());
        page.findViewById(R.id.button_completely_register).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("0012345678", ((TextView) dialog.findViewById(R.id.editTextNationalCode)).getText().toString());
    }

    @Test
    public void aFailedSyncShowsTheConnectionErrorUntilRefreshed() throws Exception {
        long phone = login(9120007006L, 0);
        storeUnsyncedWalk(7);
        AdverActivity first = openWhileServerIsDown();
        // The first sync failed and no sponsors are stored, so the no-sponsor text shows next to
        // the connection error.
        assertEquals(View.VISIBLE, first.findViewById(R.id.textViewNoSponsor).getVisibility());
        refresh(first);
        waitUntil(() -> first.findViewById(R.id.layout_full).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, first.findViewById(R.id.textViewNoSponsor).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.relativeLayoutAdverNotif).getVisibility());
        // The walk of 7 is only sent by the refreshed run, once the server is back.
        waitUntil(() -> api.getUserByPhoneNumber(phone).execute().body().getBonus() == 7);

        storeUnsyncedWalk(3);
        AdverActivity second = openWhileServerIsDown();
        // The sponsors stored by the first run keep the layout visible even though the second sync
        // failed.
        assertEquals(View.VISIBLE, second.findViewById(R.id.layout_full).getVisibility());
        refresh(second);
        // The second walk adds 3 to the server's 7, which gives 10.
        waitUntil(() -> api.getUserByPhoneNumber(phone).execute().body().getBonus() == 10);
        waitUntil(() -> second.findViewById(R.id.avi).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void sponsorSentWithoutMd5LetsTheScreenShowTheSponsorsAgain() throws Exception {
        login(9120007007L, 0);
        // The server's seed object is changed in place, so the extra sponsor must be removed in
        // finally, or other tests would see three sponsors.
        JsonArray sponsors = WalkTest.<JsonObject>field(server, "seed").getAsJsonArray("sponsors");
        JsonObject third = new JsonParser().parse(sponsors.get(0).toString()).getAsJsonObject();
        third.addProperty("ID", 3);
        // not under files/, so the server sends it with no MD5
        third.addProperty("Url", "pages/sponsor-3.png");
        sponsors.add(third);
        try {
            openSponsors();
            // The first opening stores all three sponsors. The second shows that a sponsor sent
            // without an MD5 doesn't stop the screen from showing them again.
            assertEquals(3, pager(openSponsors()).getAdapter().getCount());
        } finally {
            sponsors.remove(third);
        }
    }

    /** Opens the sponsors screen while the server is unreachable and waits for the connection error. */
    private AdverActivity openWhileServerIsDown() throws Exception {
        int port = Integer.parseInt(server.getBase().replaceAll(".*:(\\d+)/$", "$1"));
        server.stop();
        try {
            AdverActivity adver = Robolectric.buildActivity(AdverActivity.class).setup().get();
            runService(SponsorService.class);
            waitUntil(() -> adver.findViewById(R.id.relativeLayoutConnectionError).getVisibility() == View.VISIBLE
                    && adver.findViewById(R.id.avi).getVisibility() == View.INVISIBLE);
            return adver;
        } finally {
            server.start(port);
        }
    }

    private void refresh(AdverActivity adver) throws Exception {
        adver.findViewById(R.id.imageButtonRefresh).performClick();
        // Refresh hides the error at once, before the new service start has been recorded.
        assertEquals(View.GONE, adver.findViewById(R.id.relativeLayoutConnectionError).getVisibility());
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        runService(SponsorService.class);
    }

    /** Taps a province or town field and picks the named entry from the list the server sends. */
    private void pick(TextView field, String name) throws Exception {
        field.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView list = picker.findViewById(R.id.recyclerViewCity);
        // Rows appear only after the server's list arrives, so the test waits until every item is
        // bound to a visible row.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textViewNameCity)).getText().toString().equals(name)) row.performClick();
        }
        // Picking a row must close the picker and copy the name into the field.
        assertFalse(picker.isShowing());
        assertEquals(name, field.getText().toString());
    }

    private static boolean snackbarShows(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText searches the dialog window's view tree and matches text that contains
        // the string, ignoring case.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
