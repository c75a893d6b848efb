/*
 * Exercises contact us, the FAQ, the navigation drawer and the screens reached only through the
 * manifest, each built with Robolectric and checked through its views, shadows and the test
 * server. Banner tests first write a real 40x20 PNG and its file name into the preferences, and
 * waitForBanner polls until a bitmap of exactly that size is shown, which tells it apart from a
 * default drawable. The contact list test installs FakeContacts as the contacts provider before
 * the activity is built, and readContacts waits for its progress dialog to close before the rows
 * are checked. The video tests drive ShadowVideoView callbacks by hand and watch the on-screen
 * time and the Timer threads.
 */
package com.vellelor.healthroad;

import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.vellelor.healthroad.erv.FrequentlyQuestionActivity;
import com.vellelor.healthroad.helper.StoragePaths;
import com.vellelor.healthroad.view.activity.AdverActivity;
import com.vellelor.healthroad.view.activity.ContactActivity;
import com.vellelor.healthroad.view.activity.ContactUsActivity;
import com.vellelor.healthroad.view.activity.InfoActivity;
import com.vellelor.healthroad.view.activity.LoginActivity;
import com.vellelor.healthroad.view.activity.MainActivity;
import com.vellelor.healthroad.view.activity.MapActivity;
import com.vellelor.healthroad.view.activity.ProfileActivity;
import com.vellelor.healthroad.view.activity.VideoPlayerActivity;
import com.vellelor.healthroad.view.fragment.MyMapFragmentTestWithService;
import com.vellelor.healthroad.view.fragment.VideoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact us, the FAQ, the drawer, and the screens only the manifest declares. */
public class ScreensTest extends AppTest {

    /** A 40x20 main banner downloaded as MainActivity leaves it: its file name stored in the preferences. */
    private static void storeMainBanner() throws Exception {
        // The file is written where the banners directory points and named in the preferences, so
        // a screen finds it the same way it would find a downloaded banner.
        File dir = StoragePaths.getBannersDir(RuntimeEnvironment.getApplication());
        dir.mkdirs();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "banner-main.png"));
        new PreferenceStore(RuntimeEnvironment.getApplication()).setMainBannerFileName("banner-main.png");
    }

    private static void waitForBanner(final ImageView view) throws Exception {
        // Bitmap size is what is checked, because any resource drawable shown first would also be
        // a BitmapDrawable.
        waitUntil(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 40
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight() == 20);
    }

    private static int resId(ImageView view) {
        // Returns the resource id the drawable was inflated from, through its Robolectric shadow,
        // so tests can tell which icon or background is showing.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void contactUsSendsMessageUnderPhoneNumberAndReturnsHome() throws Exception {
        long phone = 9120008101L;
        // Registered on the server so the message is accepted under this phone number.
        ProfileTest.signIn(phone, "pass8101", true);
        storeMainBanner();
        final ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        waitForBanner((ImageView) contact.findViewById(R.id.imageViewContactUs));

        ((EditText) contact.findViewById(R.id.editTextContactUsMessage)).setText("The map is slow");
        // With a message but no subject, sending is refused by the screen before anything reaches
        // the server.
        assertEquals("لطفاً اطلاعات خواسته‌شده را پر کنید", ProfileTest.clickForSnackbar(contact, R.id.buttonContactUsSend));
        ((EditText) contact.findViewById(R.id.textViewContactUsSubject)).setText(" Map ");
        assertEquals("پیام شما با موفقیت ارسال شد", ProfileTest.clickForSnackbar(contact, R.id.buttonContactUsSend));
        // Right after the success message nothing has started yet. MainActivity starts later,
        // which the wait below catches.
        assertNull(shadowOf(contact).peekNextStartedActivity());
        List<JsonObject> received = server.getContactMessages();
        // The server keeps every contact message it got, and the last one is the one just sent.
        JsonObject sent = received.get(received.size() - 1);
        assertEquals(phone, sent.get("xUserId").getAsLong());
        // The padded subject arrives trimmed.
        assertEquals("Map", sent.get("xSubject").getAsString());
        assertEquals("The map is slow", sent.get("xMessage").getAsString());

        waitUntil(() -> shadowOf(contact).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
        assertTrue(contact.isFinishing());
    }

    @Test
    public void contactUsShowsServerRefusalAndStays() throws Exception {
        // Only the phone number is stored and no banner exists, so the background falls back to
        // the mainbg drawable and the server refuses the unknown user.
        new PreferenceStore(RuntimeEnvironment.getApplication()).setPhoneNumber(9120008109L);
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        final ImageView background = contact.findViewById(R.id.imageViewContactUs);
        waitUntil(() -> background.getDrawable() != null);
        assertEquals(R.drawable.mainbg, resId(background));
        ((EditText) contact.findViewById(R.id.textViewContactUsSubject)).setText("Map");
        ((EditText) contact.findViewById(R.id.editTextContactUsMessage)).setText("The map is slow");
        assertEquals("کاربر پیدا نشد", ProfileTest.clickForSnackbar(contact, R.id.buttonContactUsSend));
        // The loading indicator is hidden again after the refusal, and the screen neither moves on
        // nor finishes.
        assertEquals(View.INVISIBLE, contact.findViewById(R.id.avi).getVisibility());
        assertNull(shadowOf(contact).getNextStartedActivity());
        assertFalse(contact.isFinishing());
    }

    @Test
    public void faqOpensAndClosesAnswersWithTheIndicator() {
        FrequentlyQuestionActivity faq = Robolectric.buildActivity(FrequentlyQuestionActivity.class).setup().get();
        ViewGroup list = faq.findViewById(R.id.layout_faq_list);
        // Two FAQ entries are expected. The second is checked because opening it must leave the
        // first closed.
        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        TextView answer = second.findViewById(R.id.text_view_faq_answer);
        ImageView indicator = second.findViewById(R.id.indicator_faq).findViewById(R.id.image_view);
        assertEquals(faq.getString(R.string.faq_question_gps), ((TextView) second.findViewById(R.id.text_view_faq_question)).getText().toString());
        assertEquals(faq.getString(R.string.faq_answer_gps), answer.getText().toString());
        assertEquals(View.GONE, answer.getVisibility());
        assertEquals(R.drawable.ic_expand_more, resId(indicator));

        // Each header click toggles the answer between GONE and VISIBLE and swaps the indicator
        // between the expand-more and expand-less icons.
        second.findViewById(R.id.layout_faq_header).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals(R.drawable.ic_expand_less, resId(indicator));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.text_view_faq_answer).getVisibility());

        second.findViewById(R.id.layout_faq_header).performClick();
        assertEquals(View.GONE, answer.getVisibility());
        assertEquals(R.drawable.ic_expand_more, resId(indicator));
    }

    @Test
    public void drawerOpensFromToolbarShowsBannerAndOpensEachScreen() throws Exception {
        ProfileTest.signIn(9120008102L, "pass8102", false);
        storeMainBanner();
        FrequentlyQuestionActivity activity = Robolectric.buildActivity(FrequentlyQuestionActivity.class).setup().get();
        waitForBanner((ImageView) activity.findViewById(R.id.navigation_header_image));

        DrawerLayout drawer = activity.drawerLayout;
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The navigation button is found as the ImageButton among the toolbar's children. If there
        // were several, the last one would be clicked.
        View navigationButton = null;
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) navigationButton = toolbar.getChildAt(i);
        navigationButton.performClick();
        // Robolectric draws no frames: computeScroll is the drawer's part of each frame.
        waitUntil(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(Gravity.RIGHT); });
        View content = activity.findViewById(R.id.container_layout);
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        assertTrue(navigation.getWidth() > 0);
        // The drawer opens from the right and the content slides left by the full drawer width,
        // within one pixel.
        assertEquals(-navigation.getWidth(), content.getTranslationX(), 1f);

        int[] items = {R.id.navigation_view_main_page, R.id.navigation_view_info_activity, R.id.navigation_view_sponcer,
                R.id.navigation_view_profile, R.id.navigation_view_invite_friend, R.id.navigation_view_about_hamrah_gam,
                R.id.navigation_view_contact_us};
        Class<?>[] screens = {MainActivity.class, InfoActivity.class, AdverActivity.class, ProfileActivity.class,
                InfoActivity.class, FrequentlyQuestionActivity.class, ContactUsActivity.class};
        // Each menu item must start its screen. Invite friend opens InfoActivity with tab 0, and
        // the default of -1 makes a missing extra fail the check.
        for (int i = 0; i < items.length; i++) {
            navigation.getMenu().performIdentifierAction(items[i], 0);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (items[i] == R.id.navigation_view_invite_friend)
                assertEquals(0, started.getIntExtra(InfoActivity.EXTRA_TAB_INDEX, -1));
        }
        // After the menu actions the drawer closes fully and the content slides back to no offset.
        waitUntil(() -> { drawer.computeScroll(); return !drawer.isDrawerVisible(Gravity.RIGHT); });
        assertEquals(0f, content.getTranslationX(), 0f);

        // Exit starts LoginActivity with CLEAR_TOP, shows a toast, and clears the session: logged
        // out, phone -1, empty password, and this screen finishing.
        navigation.getMenu().performIdentifierAction(R.id.navigation_view_exit, 0);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("شما با موفقیت خارج شدید", ShadowToast.getTextOfLatestToast());
        PreferenceStore store = new PreferenceStore(activity);
        assertFalse(store.isLoggedIn());
        assertEquals(-1L, store.getPhoneNumber());
        assertEquals("", store.getPassword());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapActivityOpensWithOneMapFragmentAlsoWhenRecreated() {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.frame_layout_map) instanceof MyMapFragmentTestWithService);
        // Recreating must leave exactly one fragment, so the activity must not add a second map
        // fragment when it is restored.
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    /** The device's contacts: id, name, and how many numbers it has (its has-phone-number). */
    public static class FakeContacts extends ContentProvider {
        /**
         * Each row is id, display name and number count, all strings because query parses the
         * count. The array is static so a test can set it before the provider is created.
         */
        static Object[][] contacts = {};
        /**
         * Records the contact id of every phone query, in order, so tests can see which contacts
         * had their numbers read.
         */
        static final List<String> phoneQueries = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The contacts URI returns every row. The phone URI records the id from args[0] and
            // returns numbers built as "0912000" + id + index, one per counted number; any other
            // URI gets an empty cursor. For example, id "1" with count "2" gives 091200011 and
            // 091200012. The id test sits in the loop condition, so other contacts add no rows.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (Object[] contact : contacts) cursor.addRow(contact);
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                phoneQueries.add(args[0]);
                for (Object[] contact : contacts)
                    for (int i = 1; contact[0].equals(args[0]) && i <= Integer.parseInt((String) contact[2]); i++)
                        cursor.addRow(new Object[]{"0912000" + args[0] + i});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Holds the activity built by the latest readContacts call, for the test to inspect
     * afterwards.
     */
    private static ContactActivity contactActivity;

    /**
     * The data is set and the old query log cleared before the provider is registered under the
     * contacts authority and the activity built. The progress dialog must be showing at once, and
     * it is returned after it closes so its last message can be read.
     */
    private static ProgressDialog readContacts(Object[][] contacts) throws Exception {
        FakeContacts.contacts = contacts;
        FakeContacts.phoneQueries.clear();
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        contactActivity = Robolectric.buildActivity(ContactActivity.class).setup().get();
        final ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitUntil(() -> !dialog.isShowing());
        return dialog;
    }

    private static String message(ProgressDialog dialog) {
        // The message TextView is found as a sibling of the progress bar inside the dialog's
        // layout.
        View progress = dialog.findViewById(android.R.id.progress);
        return ((TextView) ((View) progress.getParent()).findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void contactActivityListsTheContactsWithNumbersItReads() throws Exception {
        // Four contacts, one with a count of "0": the dialog ends at 3/4, only ids 1, 2 and 4 are
        // queried for numbers, and the list has three rows.
        ProgressDialog dialog = readContacts(new Object[][]{{"1", "Ali Rezaei", "2"}, {"2", "Maryam Hosseini", "1"},
                {"3", "Office printer", "0"}, {"4", "Reza Karimi", "1"}});
        assertEquals("خواندن مخاطبین : 3/4", message(dialog));
        assertEquals(java.util.Arrays.asList("1", "2", "4"), FakeContacts.phoneQueries);
        RecyclerView list = contactActivity.findViewById(R.id.recycler_view_contact);
        assertEquals(3, list.getAdapter().getItemCount());
        // Numbers of one contact are joined with a newline, and the invite button is hidden on
        // each row.
        String[][] rows = {{"Ali Rezaei", "091200011\n091200012"}, {"Maryam Hosseini", "091200021"}, {"Reza Karimi", "091200041"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.text_view_contact_name)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.textViewRecyclerContactPhoneNumber)).getText().toString());
            assertEquals(View.GONE, row.findViewById(R.id.image_button_contact_invite).getVisibility());
        }

        // With no contacts the dialog keeps its first message and no phone query is made.
        dialog = readContacts(new Object[0][]);
        assertEquals("در حال دریافت لیست مخاطبین...", message(dialog));
        assertTrue(FakeContacts.phoneQueries.isEmpty());
    }

    @Test
    public void videoPlayerPlaysPausesSeeksAndSkips() throws Exception {
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
        VideoPlayerActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_video_player) instanceof VideoFragment);
        final VideoView video = activity.findViewById(R.id.video_view);
        ShadowVideoView player = shadowOf(video);
        // The player is pointed at up.mp4 in the app's files directory.
        assertEquals(new File(activity.getFilesDir(), "up.mp4").getPath(), player.getVideoPath());

        // The duration is in milliseconds: 125000 ms is 125 s, so it shows as 02:05, and the seek
        // bar's maximum is set to the same 125000.
        player.setDuration(125000);
        player.getOnPreparedListener().onPrepared(null);
        final TextView current = activity.findViewById(R.id.text_video_current_duration);
        assertEquals("02:05", ((TextView) activity.findViewById(R.id.text_video_duration)).getText().toString());
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        assertEquals(125000, seekBar.getMax());

        ImageView play = activity.findViewById(R.id.image_view_play);
        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.ic_pause_control, resId(play));
        // Forward moves 5000 ms from 0, shown as 00:05 once the timer refreshes the text.
        activity.findViewById(R.id.image_view_forward).performClick();
        assertEquals(5000, video.getCurrentPosition());
        waitUntil(() -> current.getText().toString().equals("00:05"));

        // A change marked as coming from the user seeks to 60000 ms. Rewind then goes back 5000 to
        // 55000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        assertEquals(60000, video.getCurrentPosition());
        waitUntil(() -> current.getText().toString().equals("01:00"));
        assertEquals(60000, seekBar.getProgress());
        activity.findViewById(R.id.image_view_rewind).performClick();
        assertEquals(55000, video.getCurrentPosition());
        // Setting progress from code does not seek: the position stays at 55000.
        seekBar.setProgress(90000);
        assertEquals(55000, video.getCurrentPosition());

        play.performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.ic_play_control, resId(play));
        // Destroying the activity leaves the video in the STOP state.
        controller.destroy();
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
    }

    @Test
    public void videoPreparedAgainKeepsOneTimer() throws Exception {
        // Threads that already existed are recorded first, so Timer threads from earlier tests are
        // not counted.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
        ShadowVideoView player = shadowOf((VideoView) controller.get().findViewById(R.id.video_view));
        player.getOnPreparedListener().onPrepared(null);
        player.getOnPreparedListener().onPrepared(null); // the surface came back from the background
        // java.util.Timer threads are named "Timer-" followed by a number. Exactly one new one
        // must exist after two prepare calls, so preparing again must not start a second timer.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).count() == 1);
        controller.destroy();
    }
}
