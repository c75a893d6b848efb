/*
 * Base class for the Robolectric tests, which run the app against a StubServer whose base URL is
 * kept in the "stepapp.server" system property. startServer starts that server at most once per
 * JVM, and later test classes reuse it through the static field and the property. Before each
 * test, the snackbar manager and the animation list are reset by reflection, because both outlive
 * a single test. After each test, the main looper is driven until the AsyncTask pool and the
 * OkHttp dispatcher of ApiClient are idle. The remaining helpers let subclasses poll for a
 * condition, settle network answers, find a shown share sheet and follow a started activity.
 */
package com.vellelor.healthroad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.bottomsheet.ShareSheet;
import com.vellelor.healthroad.bottomsheet.lib.BottomSheetLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import server.StubServer;

import static org.junit.Assert.fail;

/**
 * Base of the tests: the app in Robolectric against the stand-in server. The server starts once
 * on a free port unless the setting "stepapp.server" already points at one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.TextToastWithView.class)
public abstract class AppTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // The server is started only when no earlier class has started one and the property is not
        // already set; if the property comes from outside, server stays null.
        if (server == null && System.getProperty("stepapp.server") == null) {
            server = new StubServer("stubs/server/seed.json");
            // Port 0 lets the OS pick a free port, so the real base URL is read back from the
            // server afterwards and published for the app.
            server.start(0);
            System.setProperty("stepapp.server", server.getBase());
        }
    }

    /**
     * Each test starts the app afresh, so the support library's process-wide snackbar queue starts empty,
     * and so do NineOldAndroids' running animations, whose frame message went with the last test's looper.
     */
    @Before
    public void clearProcessWideQueues() throws Exception {
        // Setting the static singleton to null makes the next access build a fresh manager, so the
        // current test sees no snackbars queued by the last one. The support design library must
        // be on the classpath, or every test fails here.
        Field manager = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
    }

    /**
     * Lets the test's background tasks and network calls end with it, and runs the answers they
     * post: DatabaseHelper keeps its path in a static field, so one still running would point the
     * next test's database at this test's folder.
     */
    @After
    public void finishBackgroundWork() throws Exception {
        // The cast works because AsyncTask's shared pool is a ThreadPoolExecutor; its active count
        // and queue show whether any task is still running.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Dispatcher calls = calls();
        // Looper idleness is checked together with the other conditions, because a finished call
        // or task posts its answer to the main looper, and that answer must run before the next
        // test starts.
        waitUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && calls.runningCallsCount() == 0
                && Shadows.shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Runs the main looper until the condition holds, while network calls and tasks finish. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds of wall-clock time. The condition is tested first, so an
        // already true condition returns without touching the looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // idleFor moves the paused looper's clock forward 100 ms and runs what falls due, so
            // delayed posts also run. The 20 ms sleep gives real background threads time to
            // progress between checks.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Waits for the app's network calls to end, then runs the answers they posted. */
    protected static void settleCalls() throws Exception {
        Dispatcher calls = calls();
        waitUntil(() -> calls.runningCallsCount() == 0);
        // Once no call is running, idle runs the answers they posted without moving the clock.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dispatcher calls() throws Exception {
        // Reads ApiClient's static OkHttpClient by reflection, so every helper here watches the
        // same dispatcher that the app's calls go through.
        Field client = ApiClient.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        return ((OkHttpClient) client.get(null)).dispatcher();
    }

    /** The share sheet that the layout shows, or null when none shows. */
    protected static ShareSheet shownSheet(BottomSheetLayout layout) {
        // Only direct children are scanned, and the first ShareSheet found is returned.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof ShareSheet) return (ShareSheet) layout.getChildAt(i);
        return null;
    }

    /** The activity the given one started last, created and resumed as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity consumes the intent. The test fails when nothing was started (the
        // message then shows null) or when a different class was started.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            fail("expected " + type.getSimpleName() + " but got " + intent);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup takes the new activity through create, start, post-create, resume and visible.
        return controller.setup().get();
    }

    /**
     * Text toasts as Android builds them for an app targeting SDK 23 (below 30): with the
     * platform's transient_notification view, which the drawer's exit item styles.
     */
    @Implements(Toast.class)
    public static class TextToastWithView extends ShadowToast {
        /**
         * Replaces Toast.makeText for every test class, so ShadowToast still records the toast for
         * getTextOfLatestToast while the toast also carries an inflated view.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            // The platform layout is looked up by name through getIdentifier. If it is not found,
            // the id is 0 and inflation throws.
            View view = LayoutInflater.from(context).inflate(context.getResources()
                    .getIdentifier("transient_notification", "layout", "android"), null);
            ((TextView) view.findViewById(android.R.id.message)).setText(text);
            toast.setView(view);
            return toast;
        }
    }
}
