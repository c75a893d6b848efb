/*
 * Stand-in for the unserved Pushe push-notification service: initialize only logs the call, as
 * the notification SDK itself is not rebuilt.
 */
package co.ronash.pushe;

import android.content.Context;
import android.util.Log;

public final class Pushe {

    private Pushe() {
    }

    /** Logs the call and whether a dialog may be shown when the service is missing. */
    public static void initialize(Context context, boolean showDialog) {
        // Registers nothing, unlike the Pushe SDK's push registration.
        Log.i("Pushe", "initialize: push service not bundled, showDialog=" + showDialog);
    }
}
