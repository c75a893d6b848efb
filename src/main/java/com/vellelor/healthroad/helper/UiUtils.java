/*
 * Static UI helpers that convert digits between ASCII and Extended Arabic-Indic forms, apply the
 * app typefaces to toolbars and tabs, and format distances in kilometers. They also check the
 * network, and that check feeds a settings dialog and a snackbar that keeps reappearing.
 */
package com.vellelor.healthroad.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.vellelor.healthroad.MyApplication;
import com.vellelor.healthroad.R;

import java.util.Locale;

/**
 * Common UI Related Functionalities
 */
public class UiUtils {
    private static int sdkVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Replaces each ASCII digit with its Extended Arabic-Indic counterpart (U+06F0 to U+06F9) and
     * leaves every other character alone, so "12.5" keeps its dot; a null argument throws.
     */
    public static String toPersianDigits(String number) {
        return number.replace("0", "\u06f0")
                .replace("1", "\u06f1")
                .replace("2", "\u06f2")
                .replace("3", "\u06f3")
                .replace("4", "\u06f4")
                .replace("5", "\u06f5")
                .replace("6", "\u06f6")
                .replace("7", "\u06f7")
                .replace("8", "\u06f8")
                .replace("9", "\u06f9");
    }

    /**
     * Reverses toPersianDigits over the same ten code points; other digit forms pass through
     * unchanged.
     */
    public static String toEnglishDigits(String number) {
        return number.replace("\u06f0", "0")
                .replace("\u06f1", "1")
                .replace("\u06f2", "2")
                .replace("\u06f3", "3")
                .replace("\u06f4", "4")
                .replace("\u06f5", "5")
                .replace("\u06f6", "6")
                .replace("\u06f7", "7")
                .replace("\u06f8", "8")
                .replace("\u06f9", "9");
    }

    public static void setAppFont(Context context, TextView textView) {
        textView.setTypeface(MyApplication.getTypeface(context));
    }

    public static void setToolbarFont(Context context, Toolbar toolbar) {
        // Only direct TextView children get the bold typeface; text nested deeper in the toolbar
        // is not reached.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                ((TextView) toolbar.getChildAt(i)).setTypeface(MyApplication.getBoldTypeface(context));
            }
        }
    }

    public static void setTabLayoutFont(Context context, TabLayout tabLayout) {
        // Expects the TabLayout's first child to be a ViewGroup of tab views, each itself a
        // ViewGroup; any other structure makes the casts throw.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        for (int j = 0; j < vg.getChildCount(); j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            for (int i = 0; i < vgTab.getChildCount(); i++) {
                if (vgTab.getChildAt(i) instanceof TextView) {
                    ((TextView) vgTab.getChildAt(i)).setTypeface(MyApplication.getTypeface(context));
                    ((TextView) vgTab.getChildAt(i)).setTextSize(context.getResources().getDimension(R.dimen.font_size_medium));
                }
            }
        }
    }

    public static String formatKilometers(float distanceInMeters) {
        // Divides meters by 1000 and keeps one decimal; e.g. 1234 m gives "1.2". Locale.ENGLISH
        // keeps the dot and ASCII digits whatever the device locale is.
        return String.format(Locale.ENGLISH, "%.1f", distanceInMeters / 1000);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null and the method reports false.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    public static void showNoInternetDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The message and both button labels are literal strings rather than resources, while the
        // title comes from app_name.
        builder.setMessage("\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u06cc\u0627\u0641\u062a \u0646\u0634\u062f\u060c \u0622\u06cc\u0627 \u0645\u0627\u06cc\u0644 \u0628\u0647 \u06a9\u0646\u062a\u0631\u0644 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0634\u0628\u06a9\u0647 \u0647\u0633\u062a\u06cc\u062f\u061f");
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setCancelable(true);
        // A null listener still lets the button close the dialog on tap, doing nothing else.
        builder.setNegativeButton("\u062e\u06cc\u0631", null);
        builder.setPositiveButton("\u0628\u0644\u06cc", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system wireless settings through the given context.
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                context.startActivity(intent);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        // nothing to hide when no view has focus
        if (focused == null) {
            return;
        }
        imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    public static void showSnackbar(final View anchor, final Context context,
                                    final String message) {
        // LENGTH_INDEFINITE keeps the bar shown until it is dismissed, for example by tapping its
        // action.
        Snackbar snackbar = Snackbar.make(anchor, message, Snackbar.LENGTH_INDEFINITE);
        Snackbar.SnackbarLayout layout =
                (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        // snackbar_text and snackbar_action are the support library's own view ids inside the
        // Snackbar layout.
        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.RIGHT);
        textView.setTextColor(Color.WHITE);
        snackbar.setAction(context.getResources().getString(R.string.barresi), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the action dismisses this bar. If the network is still down, a new
                // identical bar replaces it, so the bar keeps reappearing until a connection
                // exists.
                if (!UiUtils.isNetworkConnected(context)) {
                    showSnackbar(anchor, context, message);
                }
            }
        });
        TextView btnTv = (TextView) layout.findViewById(R.id.snackbar_action);
        btnTv.setTypeface(MyApplication.getTypeface(context));
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }
}
