/*
 * Drives the profile screen under Robolectric, starting each test from a user seeded by signIn,
 * which writes the login preferences and the local profile row the screen shows, and with onServer
 * also registers that user on the test server. Each test opens the screen, works its fields, the
 * birth date and gender dialogs, and the save button, and reads each save outcome from the
 * snackbar that clickForSnackbar waits for. storedProfile then reopens the local database to check
 * what a save wrote or left alone. The tests share the inherited server and waitUntil polling, so
 * each one uses its own phone number to keep its records apart.
 */
package com.vellelor.healthroad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.erv.FrequentlyQuestionActivity;
import com.vellelor.healthroad.view.activity.MainActivity;
import com.vellelor.healthroad.view.activity.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen: what it shows, its dialogs, and saving through PUT user. */
public class ProfileTest extends AppTest {

    /** A user born 1991-09-06 (1370/06/15), female, 60 kg, 165 cm, signed in as LoginActivity leaves it. */
    static UserInfo signIn(long phone, String password, boolean onServer) throws Exception {
        UserInfo user = new UserInfo();
        user.setId(phone);
        user.setName("Sara");
        user.setLastName("Ahmadi");
        user.setBirthDate(new GregorianCalendar(1991, Calendar.SEPTEMBER, 6).getTime());
        user.setGender(1);
        user.setWeight(60);
        user.setHeight(165);
        // With onServer the user is registered, verified with the code the test server issued for
        // this phone, then fetched back, so fields the server fills replace the ones built above.
        // Without it, adding date and password are set here because no server supplies them.
        if (onServer) {
            APIService api = ApiClient.createService(APIService.class);
            assertTrue(api.postUserToRegister(user).execute().body().getStatus());
            api.verifyVerificationCode(phone, server.getCode(phone), password, "35.7,51.4").execute();
            user = api.getUserByPhoneNumber(phone).execute().body();
        } else {
            user.setAddingDate(new java.util.Date());
            user.setPassword(password);
        }
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore store = new PreferenceStore(context);
        store.setPhoneNumber(phone);
        store.setPassword(password);
        store.setLoggedIn(true);
        DatabaseHelper helper = new DatabaseHelper(context);
        helper.initDatabase();
        // The id is set again after the fetch because the row is saved under it, and storedProfile
        // later looks the row up with loadProfile(phone).
        user.setId(phone);
        helper.saveProfile(user);
        helper.close();
        return user;
    }

    static UserInfo storedProfile(long phone) {
        // A fresh helper on every call, opened with initDatabase and closed after the read, so
        // each call returns what is on disk at that moment rather than an object held from
        // earlier.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        helper.initDatabase();
        UserInfo user = helper.loadProfile(phone);
        helper.close();
        return user;
    }

    /** The text view of the snackbar shown last on the activity, or null. */
    static TextView snackbar(Activity activity) {
        // Walks the whole decor view tree depth first and keeps every snackbar text view in tree
        // order, so when two are present the one added later is returned.
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Clicks the view and returns the text of the snackbar that it brings up. */
    static String clickForSnackbar(final Activity activity, int id) throws Exception {
        // The current snackbar view is remembered so the wait ends only on a new view instance.
        // Comparing text instead would hang when a save repeats the previous message, as the blank
        // last name and zero height checks do one after the other.
        final TextView before = snackbar(activity);
        activity.findViewById(id).performClick();
        waitUntil(() -> snackbar(activity) != null && snackbar(activity) != before);
        return snackbar(activity).getText().toString();
    }

    private static void collect(View view, List<TextView> found) {
        // Matching is by the snackbar text id alone, so any view carrying that id counts, and it
        // must be a TextView for the cast.
        if (view.getId() == R.id.snackbar_text) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String save(ProfileActivity profile) throws Exception {
        return clickForSnackbar(profile, R.id.button_next_step);
    }

    @Test
    public void profileFromDrawerShowsStoredUserAndSavesChanges() throws Exception {
        long phone = 9120008001L;
        // Registered on the server because this test needs a save the server accepts.
        signIn(phone, "pass8001", true);
        FrequentlyQuestionActivity host = Robolectric.buildActivity(FrequentlyQuestionActivity.class).setup().get();
        ((NavigationView) host.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navigation_view_profile, 0);
        // The profile is reached through the drawer of another screen, so this also checks the
        // menu item starts ProfileActivity.
        final ProfileActivity profile = next(host, ProfileActivity.class);

        assertEquals("Sara", text(profile, R.id.edit_text_first_name));
        assertEquals("Ahmadi", text(profile, R.id.edit_text_last_name));
        // The birth date is shown in the Persian calendar as year/month/day with two-digit month
        // and day, not as the Gregorian date signIn stored.
        assertEquals("1370/06/15", text(profile, R.id.edit_text_birth_day));
        // Gender 1 is shown with this label. After the first radio button is picked below, the
        // other label appears and gender 0 is stored.
        assertEquals("زن", text(profile, R.id.edit_text_sex));
        assertEquals("60", text(profile, R.id.editTextWeight));
        assertEquals("165", text(profile, R.id.editTextHeight));

        profile.findViewById(R.id.edit_text_birth_day).performClick();
        Dialog dateDialog = ShadowDialog.getLatestDialog();
        // Children 0, 1 and 2 of the picker are year, month and day, as the confirmed text
        // "1365/01/20" shows.
        ViewGroup picker = dateDialog.findViewById(R.id.persianDatePicker);
        ((NumberPicker) picker.getChildAt(0)).setValue(1365);
        ((NumberPicker) picker.getChildAt(1)).setValue(1);
        ((NumberPicker) picker.getChildAt(2)).setValue(20);
        dateDialog.findViewById(R.id.button_confirm).performClick();
        assertEquals("1365/01/20", text(profile, R.id.edit_text_birth_day));

        profile.findViewById(R.id.edit_text_sex).performClick();
        Dialog sexDialog = ShadowDialog.getLatestDialog();
        ((RadioButton) ((ViewGroup) sexDialog.findViewById(R.id.radio_group_sex)).getChildAt(0)).setChecked(true);
        sexDialog.findViewById(R.id.button_confirm).performClick();
        assertEquals("مرد", text(profile, R.id.edit_text_sex));

        // The padded first name checks trimming: it comes back from storage as the bare name.
        type(profile, R.id.edit_text_first_name, " Reza ");
        type(profile, R.id.editTextWeight, "72");
        type(profile, R.id.editTextHeight, "180");
        // Only an accepted save shows this message, and it is followed by MainActivity starting
        // and the profile finishing.
        assertEquals("اطلاعات شما ثبت شد", save(profile));
        waitUntil(() -> shadowOf(profile).peekNextStartedActivity() != null);
        Intent home = shadowOf(profile).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(profile.isFinishing());

        UserInfo stored = storedProfile(phone);
        assertEquals("Reza", stored.getName());
        // The Persian date picked in the dialog is stored converted back to its Gregorian
        // equivalent.
        assertEquals(new GregorianCalendar(1986, Calendar.APRIL, 9).getTime(), stored.getBirthDate());
        assertEquals(0, (int) stored.getGender());
        assertEquals(72, (int) stored.getWeight());
        assertEquals(180, (int) stored.getHeight());
        // The password is not on the screen, yet it survives the save unchanged.
        assertEquals("pass8001", stored.getPassword());
        assertNotNull(stored.getUpdateDate());
    }

    @Test
    public void saveChecksNetworkNumbersAndFieldsAndShowsServerRefusal() throws Exception {
        long phone = 9120008002L;
        // Not registered on the server, so every check before the last one has to come from the
        // screen itself, and the final save is refused.
        signIn(phone, "pass8002", false);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        ConnectivityManager cm = (ConnectivityManager) profile.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the save opens an alert and leaves the button enabled. The
        // network is put back so the later saves reach the field checks.
        shadowOf(cm).setActiveNetworkInfo(null);
        profile.findViewById(R.id.button_next_step).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(profile.findViewById(R.id.button_next_step).isEnabled());
        shadowOf(cm).setActiveNetworkInfo(network);

        // The letter O makes the weight not a number, which gets the height-and-weight message
        // rather than the empty-field one.
        type(profile, R.id.editTextWeight, "7O");
        assertEquals("لطفاً قد و وزن خود را درست وارد کنید", save(profile));
        type(profile, R.id.editTextWeight, "70");
        // A last name of spaces only counts as empty.
        type(profile, R.id.edit_text_last_name, "  ");
        assertEquals("لطفاً اطلاعات خواسته‌شده را پر کنید", save(profile));
        type(profile, R.id.edit_text_last_name, "Ahmadi");
        // A height of zero gets the same empty-field message as a blank field. Only the
        // view-instance check in clickForSnackbar lets this repeated text register as a new
        // snackbar.
        type(profile, R.id.editTextHeight, "0");
        assertEquals("لطفاً اطلاعات خواسته‌شده را پر کنید", save(profile));
        type(profile, R.id.editTextHeight, "170");

        // The number is stored on the phone but unknown to the server: it refuses with its message.
        assertEquals("کاربر پیدا نشد", save(profile));
        assertFalse(profile.isFinishing());
        assertNull(shadowOf(profile).getNextStartedActivity());
        // The stored weight is still the seeded 60, not the 70 typed, so a refused save leaves the
        // local row untouched.
        assertEquals(60, (int) storedProfile(phone).getWeight());
    }

    @Test
    public void profileWithoutDatesKeepsThemEmptyAndAFailedReloadShowsTheError() throws Exception {
        long phone = 9120008003L;
        signIn(phone, "pass8003", true);
        // Even after registering with the server, neither the register-complete date nor the
        // update date is filled in locally.
        assertNull(storedProfile(phone).getRegisterCompleteDate());
        assertNull(storedProfile(phone).getUpdateDate());

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Making GET /api/user fail shows that saving goes through that request. The failure is
        // cleared in finally so a failed assertion cannot leak it into other tests.
        server.fail("GET /api/user");
        try {
            assertEquals(profile.getString(R.string.khata_dar_barghariye_ertebat), save(profile));
        } finally {
            server.fail(null);
        }
        // After the failure the button is enabled again and the screen stays open, so the user can
        // retry.
        assertTrue(profile.findViewById(R.id.button_next_step).isEnabled());
        assertFalse(profile.isFinishing());

        // The row is saved again with no birth date, and a freshly built screen must then show an
        // empty birth date field instead of failing.
        UserInfo unborn = storedProfile(phone);
        unborn.setBirthDate(null);
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        helper.initDatabase();
        helper.saveProfile(unborn);
        helper.close();
        assertEquals("", text(Robolectric.buildActivity(ProfileActivity.class).setup().get(), R.id.edit_text_birth_day));
    }
}
