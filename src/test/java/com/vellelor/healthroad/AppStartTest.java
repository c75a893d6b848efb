/*
 * Checks the real start path: the application object is MyApplication, the launcher intent points
 * at SplashActivity, and the splash, with its logo visible, hands over to LoginActivity.
 */
package com.vellelor.healthroad;

import android.content.Intent;
import android.view.View;

import com.vellelor.healthroad.view.activity.LoginActivity;
import com.vellelor.healthroad.view.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Starts the app as Android does: MyApplication, then the launcher SplashActivity. */
public class AppStartTest extends AppTest {

    @Test
    public void launcherShowsSplashThenSignIn() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.logo).getVisibility());

        // The splash moves on asynchronously, so the test waits until it has started an activity.
        waitUntil(() -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        LoginActivity login = next(splash, LoginActivity.class);
        // Prints the server address the run used, read from the stepapp.server system property.
        System.out.println("App started against " + System.getProperty("stepapp.server") + ": "
                + login.getClass().getSimpleName() + " is shown");
    }
}
