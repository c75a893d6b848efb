/*
 * Stand-in for the unserved Pushe push-notification service: initialize only records the
 * call, as the notification SDK itself is not rebuilt.
 */
package co.ronash.pushe;

import android.content.Context;
import android.util.Log;

public final class Pushe {

    private static Context appContext;
    private static boolean showDialog;

    private Pushe() {
    }

    /** Records the app context and whether a dialog may be shown when the service is missing. */
    public static void initialize(Context context, boolean showDialog) {
        appContext = context.getApplicationContext();
        Pushe.showDialog = showDialog;
        Log.i("Pushe", "initialize: push service not bundled, showDialog=" + showDialog);
    }
}
