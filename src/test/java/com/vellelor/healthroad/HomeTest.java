/*
 * Robolectric tests of MainActivity for a signed-in user, covering banner download, the distance
 * and bonus summary, the share flow, the welcome dialog and the back button. Each test builds the
 * activity, drives it through touches, collected AsyncTasks or manually started services, then
 * polls with waitUntil until views, files, preferences or started intents show the result. Helpers
 * such as app, phone, api, saveProfile, storeWalk, startedService, field, text and pass come from
 * SignedInTest. shareTarget registers fake share apps with the package manager so the share sheet
 * has something to list.
 */
package com.vellelor.healthroad;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.api.service.BannerService;
import com.vellelor.healthroad.bottomsheet.ShareSheet;
import com.vellelor.healthroad.bottomsheet.lib.BottomSheetLayout;
import com.vellelor.healthroad.helper.StoragePaths;
import com.vellelor.healthroad.view.activity.MainActivity;
import com.vellelor.healthroad.view.customView.JustifiedTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ss.com.bannerslider.views.BannerSlider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: banners, summary, share, the welcome dialog, back and exit. */
public class HomeTest extends SignedInTest {

    @Test
    public void downloadedBannersBecomeBackgroundHeaderAndSlides() throws Exception {
        // Building the activity without extras takes the normal start path, which starts
        // StickyService and, unlike the first start after registration, BannerService.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Relies on the slider's first child being its ViewPager.
        ViewPager slides = (ViewPager) ((BannerSlider) main.findViewById(R.id.banner_slider_up)).getChildAt(0);
        assertEquals("no banners yet: the placeholder", 1, slides.getAdapter().getCount());
        assertNotNull(startedService(StickyService.class));

        // Robolectric does not run started services by itself, so BannerService is built from the
        // intent MainActivity started and given one start command on the test thread.
        Robolectric.buildService(BannerService.class, startedService(BannerService.class)).create().startCommand(0, 1);
        // More than two pages means the downloads have been added after the placeholder. The last
        // two entries are then checked as the two banner files.
        waitUntil(() -> slides.getAdapter().getCount() > 2);
        File dir = StoragePaths.getBannersDir(app);
        List<Object> banners = field(main.findViewById(R.id.banner_slider_up), "banners");
        assertEquals(new File(dir, "banner-1.png").getPath(), field(banners.get(banners.size() - 2), "path"));
        assertEquals(new File(dir, "banner-2.png").getPath(), field(banners.get(banners.size() - 1), "path"));
        assertTrue(new File(dir, "banner-main.png").isFile());
        assertEquals("banner-main.png", new PreferenceStore(app).getMainBannerFileName());
        // The images load asynchronously, so the background and the drawer header are polled until
        // both show bitmaps decoded from files.
        waitUntil(() -> loadedFromFile(main.findViewById(R.id.image_view_background_up))
                && loadedFromFile(main.findViewById(R.id.navigation_header_image)));
    }

    @Test
    public void summaryShowsUnsyncedWalksPlusProfileTotalAndBonus() throws Exception {
        // Fetches the registered profile from the server and stores it locally with a 2000 m total
        // and a 1.5 bonus.
        UserInfo profile = api().getUserByPhoneNumber(phone).execute().body();
        profile.setTotalWalkingDistance(2000L);
        profile.setBonus(1.5);
        saveProfile(profile);
        // Two walks of 450 m and 250 m are stored but not sent. The summary should show 2000 + 450
        // + 250 = 2700 m, which is 2.7 km.
        storeWalk(450, 1000);
        storeWalk(250, 2000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The label is the kilometre string, a space and the distance with one decimal; it is
        // polled because the summary fills in after start.
        waitUntil(() -> text(main, R.id.text_view_kilometre).equals(app.getString(R.string.dar_kilometer) + " 2.7"));
        assertEquals("1.5 " + app.getString(R.string.bon_hamrah), text(main, R.id.button_bon_hamrah));
    }

    @Test
    public void shareDrawsTheImageThenListsAppsAndSendsItThroughFileProvider() throws Exception {
        // Three share targets are registered. The Bluetooth one is in a com.android package, which
        // the sheet is expected to leave out.
        shareTarget("com.android.bluetooth", "Bluetooth");
        shareTarget("org.telegram.messenger", "Telegram");
        shareTarget("com.whatsapp", "WhatsApp");
        List<Runnable> background = new ArrayList<>();
        // AsyncTasks are collected into the list instead of run, so the test decides when the
        // share image is drawn.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File image = StoragePaths.getShareImageFile(app);
        BottomSheetLayout layout = main.findViewById(R.id.bottom_sheet_main_activity_layout);
        View share = main.findViewById(R.id.image_Button_share);
        // The click is delivered as a down and up touch pair at (1,1), so the button's touch
        // handling runs as well as any click listener.
        share.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        share.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        pass(100);
        // While the collected drawing task has not run, no sheet may appear.
        assertNull("no sheet before the image is drawn", shownSheet(layout));
        // Running the collected tasks on the test thread draws and writes the image. The sheet is
        // polled for afterwards because it appears only once the file exists.
        for (Runnable task : background) task.run();
        waitUntil(() -> shownSheet(layout) != null);
        assertTrue(image.length() > 0);

        // Child 1 of the sheet is taken as its app grid, which depends on the ShareSheet layout.
        GridView grid = (GridView) shownSheet(layout).getChildAt(1);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) labels.add(((ShareSheet.ShareItem) grid.getAdapter().getItem(i)).label);
        // Registration order was Bluetooth, Telegram, WhatsApp. Dropping the com.android one
        // leaves Telegram, WhatsApp, and reversing gives WhatsApp, Telegram.
        assertEquals("com.android apps left out, labels in reverse order", java.util.Arrays.asList("WhatsApp", "Telegram"), labels);

        // Position 1 is Telegram in the order checked above. Choosing it must close the sheet and
        // start the send intent.
        grid.performItemClick(null, 1, 1);
        assertNull(shownSheet(layout));
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("org.telegram.messenger", sent.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI of the app's FileProvider, and the read grant flag lets the
        // receiving app open it.
        assertEquals("com.vellelor.healthroad.fileprovider", stream.getAuthority());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the URI through the content resolver reaches the same file, so its size must
        // equal the written image.
        assertEquals(image.length(), app.getContentResolver().openFileDescriptor(stream, "r").getStatSize());
    }

    @Test
    public void shareImageThatCannotBeWrittenOpensNoShareSheet() throws Exception {
        shareTarget("com.whatsapp", "WhatsApp");
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A directory created at the image's path makes writing the image fail.
        assertTrue("a folder stands where the image goes", StoragePaths.getShareImageFile(app).mkdirs());
        View share = main.findViewById(R.id.image_Button_share);
        share.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        share.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        pass(100);
        for (Runnable task : background) task.run();
        // Allows time for any late sheet; none may appear after the failed write.
        pass(1000);
        assertNull(shownSheet(main.findViewById(R.id.bottom_sheet_main_activity_layout)));
    }

    @Test
    public void welcomeDialogAfterRegistrationShowsTheWelcomeText() throws Exception {
        // The "f_t_reg" extra marks the first start after registration.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("f_t_reg", true)).setup().get();
        // The first start after registration must not request banners, so no BannerService intent
        // is found.
        assertNull("no banner download on the first start", startedService(BannerService.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        JustifiedTextView welcome = dialog.findViewById(R.id.textWelcome);
        // Measures at exactly 100 px wide with an unspecified height, so the view picks its own
        // height for the wrapped text.
        welcome.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), 0);
        welcome.layout(0, 0, 100, welcome.getMeasuredHeight());
        // The bitmap is sized to the measured height. The shadow canvas records every drawText
        // call, including its paint.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, welcome.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
        welcome.draw(canvas);

        ShadowCanvas drawn = shadowOf(canvas);
        StringBuilder words = new StringBuilder();
        // The view draws text piece by piece. Joining the pieces with single spaces matches
        // welcome_text only when each draw call is one word and the words are single-spaced.
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            words.append(i == 0 ? "" : " ").append(drawn.getDrawnTextEvent(i).text);
        }
        assertEquals(app.getString(R.string.welcome_text), words.toString());
        // The first draw call's paint stands for all of them: primary colour, the app's typeface,
        // and 14 units scaled by screen density within 0.01.
        Paint paint = drawn.getDrawnTextEvent(0).paint;
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), paint.getColor());
        assertEquals(MyApplication.getTypeface(app), paint.getTypeface());
        assertEquals(14 * app.getResources().getDisplayMetrics().density, paint.getTextSize(), 0.01);
    }

    @Test
    public void backClosesDrawerWarnsDuringWalkOtherwiseAsksToExit() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.drawerLayout;
        // Opens the right-side drawer without animation, so it is open at once.
        drawer.openDrawer(Gravity.RIGHT, false);
        main.onBackPressed();
        // Robolectric draws no frames: computeScroll is the drawer's part of each frame.
        waitUntil(() -> { drawer.computeScroll(); return !drawer.isDrawerOpen(Gravity.RIGHT); });
        // A back press with the drawer open only closes the drawer and shows no exit dialog.
        assertNull(ShadowDialog.getLatestDialog());

        main.onBackPressed();
        // With the drawer closed, back shows an AlertDialog that asks whether to exit.
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.aya_mikhahid_az_barname_kharej_shavid),
                ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        // The negative button dismisses the dialog and leaves the activity running.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pass(100);
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());

        // Starting a walk changes what back does. The 2000 ms pass lets that switch happen, and
        // reset clears the recorded dialog so the null check below only sees dialogs shown
        // afterwards.
        main.findViewById(R.id.button_begin_walking).performClick();
        pass(2000);
        ShadowDialog.reset();
        main.onBackPressed();
        // During a walk, back shows a warning toast and neither finishes nor asks to exit.
        assertEquals(app.getString(R.string.back_message_fragment_map), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(main.isFinishing());
    }

    private void shareTarget(String packageName, String label) {
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // The MIME type is a fixed valid literal, so the checked exception is only rethrown to
            // satisfy the compiler.
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Whether the image view shows a bitmap Picasso decoded from a file, not its mainbg stand-in. */
    private static boolean loadedFromFile(ImageView view) {
        // A bitmap created from a stream has a non-null stream record in its shadow, which a
        // bitmap from a resource does not have.
        return view.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromStream() != null;
    }
}
