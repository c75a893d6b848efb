/*
 * Drives the account screens under Robolectric as a user would: typing into fields, clicking
 * buttons and following each started activity, then checking what the server holds through
 * APIService and what the device keeps through PreferenceStore and the local database. Each test
 * registers its own phone number, so accounts from different tests don't clash. Form checks are
 * read through the snackbar helper, which waits for old snackbars to disappear before a click so
 * each message belongs to that click. serverDown lets a test see how the screens handle an
 * unreachable server.
 */
package com.vellelor.healthroad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.UserIdRequest;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.api.service.BannerService;
import com.vellelor.healthroad.helper.StoragePaths;
import com.vellelor.healthroad.pedometer.MainMapService;
import com.vellelor.healthroad.view.activity.AuthActivity;
import com.vellelor.healthroad.view.activity.ForgetPasswordActivity;
import com.vellelor.healthroad.view.activity.LoginActivity;
import com.vellelor.healthroad.view.activity.MainActivity;
import com.vellelor.healthroad.view.activity.RegisterActivity;
import com.vellelor.healthroad.view.activity.SplashActivity;

import ir.smartlab.persiandatepicker.util.PersianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign-up, sign-in, password reset, the code screen and logout, as a user goes through them. */
public class AccountTest extends AppTest {

    @Test
    public void signUpWithCodeLeavesAUserTheServerReturns() throws Exception {
        long phone = 9120004001L;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.text_view_not_register).performClick();
        RegisterActivity register = next(login, RegisterActivity.class);
        // Opening the registration screen also starts BannerService; this checks the next started
        // service is that one.
        assertEquals(BannerService.class.getName(),
                Shadows.shadowOf(register).getNextStartedService().getComponent().getClassName());
        // The rules and guide texts are read only after dialogText has waited for them to load,
        // and only their openings are compared.
        assertTrue(dialogText(register, R.id.textViewRules).startsWith("قوانین استفاده از برنامه:"));
        assertTrue(dialogText(register, R.id.textViewHelpUsing).startsWith("راهنمای برنامه:"));

        // The number is typed with its leading 0; the bare 10 digits are refused, as the next test
        // shows.
        fillRegistration(register, "0" + phone, "60");
        register.findViewById(R.id.checkboxRules).performClick();
        register.findViewById(R.id.button_next_step).performClick();
        // The code screen opens only after the server answers, hence the wait.
        AuthActivity auth = nextWhenStarted(register, AuthActivity.class);

        // server.getCode gives the code the server holds for this number, so the test can type it
        // in.
        type(auth, R.id.edit_text_auth_code, server.getCode(phone));
        type(auth, R.id.edit_text_password, "secret");
        type(auth, R.id.edit_text_retype_password, "secret");
        auth.findViewById(R.id.button_enter).performClick();
        MainActivity main = nextWhenStarted(auth, MainActivity.class);
        // The welcome dialog is the latest dialog once MainActivity has started after sign-up.
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing() && welcome.findViewById(R.id.textWelcome) != null);

        UserInfo user = ApiClient.createService(APIService.class).getUserByPhoneNumber(phone).execute().body();
        assertEquals("secret", user.getPassword());
        assertEquals("Sara", user.getName());
        // Gender 1 comes from the second radio button chosen in fillRegistration.
        assertEquals(1, (int) user.getGender());
        // The date picked in fillRegistration, 1370/06/15, shows in the field and must come back
        // the same from the birth date the server stored, converted with PersianCalendar.
        assertEquals("1370/06/15", ((TextView) register.findViewById(R.id.edit_text_birth_day)).getText().toString());
        assertEquals("1370/06/15", new PersianCalendar(user.getBirthDate()).getPersianShortDate());
        PreferenceStore prefs = new PreferenceStore(main);
        assertTrue(prefs.isLoggedIn());
        assertEquals(phone, prefs.getPhoneNumber());
        // The last name is read from the local profile, so sign-up must have saved the profile on
        // the device.
        assertEquals("Ahmadi", storedProfile(phone).getLastName());
    }

    @Test
    public void registrationChecksTheFormAndShowsTheServersRefusal() throws Exception {
        long phone = 9120004002L;
        // Registering first makes this number taken, for the refusal checked at the end.
        registerUser(phone, "first");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View next = register.findViewById(R.id.button_next_step);
        // Each check is reached only when the ones before it pass: a non-numeric weight gives one
        // message, a weight of 0 the missing-fields one, and the number without its 0 the
        // wrong-number one.
        fillRegistration(register, "0" + phone, "sixty");
        assertEquals(register.getString(R.string.lotfan_ghad_vazn_khodra_dorost_vared_konid), snackbar(register, next));
        type(register, R.id.editTextWeight, "0");
        assertEquals(register.getString(R.string.lotfan_etelaate_khasteshode_ra_por_konid), snackbar(register, next));
        type(register, R.id.editTextWeight, "60");
        type(register, R.id.edit_text_phone_number, "9120004002");
        assertEquals(register.getString(R.string.wrong_phone_number), snackbar(register, next));

        // with the rules box unchecked the box is shaken and nothing is sent
        long newPhone = 9120004003L;
        type(register, R.id.edit_text_phone_number, "0" + newPhone);
        // Five seconds let the last snackbar disappear, so any new one would come from this click.
        idle(Duration.ofSeconds(5));
        next.performClick();
        // The button stays enabled and the spinner hidden, which shows no request was started.
        assertTrue(next.isEnabled());
        assertEquals(View.INVISIBLE, register.findViewById(R.id.avi).getVisibility());
        idle(Duration.ofSeconds(1));
        // No message follows either, and the server has no user for the new number.
        assertTrue(snackbars(register).isEmpty());
        assertNull(ApiClient.createService(APIService.class).getUserByPhoneNumber(newPhone).execute().body());

        // With the taken number back and the box ticked, the request reaches the server and its
        // refusal is shown; no next screen starts.
        type(register, R.id.edit_text_phone_number, "0" + phone);
        register.findViewById(R.id.checkboxRules).performClick();
        assertEquals("این شماره قبلا ثبت نام کرده است", snackbar(register, next));
        assertNull(Shadows.shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void signInWithTheRightPasswordOpensMain() throws Exception {
        long phone = 9120004010L;
        registerUser(phone, "walk1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The forget-password link is checked first; the sign-in that follows is done on the same
        // login screen.
        login.findViewById(R.id.textViewForgetPass).performClick();
        next(login, ForgetPasswordActivity.class);

        type(login, R.id.edit_text_phone_number, "0" + phone);
        type(login, R.id.edit_text_password, "walk1");
        login.findViewById(R.id.button_enter).performClick();
        nextWhenStarted(login, MainActivity.class);
        // Sign-in keeps the number and password in the preferences and the profile in the local
        // database.
        PreferenceStore prefs = new PreferenceStore(login);
        assertTrue(prefs.isLoggedIn());
        assertEquals(phone, prefs.getPhoneNumber());
        assertEquals("walk1", prefs.getPassword());
        assertEquals("Sara", storedProfile(phone).getName());
    }

    @Test
    public void signInChecksTheFormThenTellsWhatTheServerSaid() throws Exception {
        long phone = 9120004011L;
        registerUser(phone, "walk1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View enter = login.findViewById(R.id.button_enter);
        // With every field empty, the first check is for missing fields.
        assertEquals(login.getString(R.string.lotfan_etelaate_khasteshode_ra_por_konid), snackbar(login, enter));
        type(login, R.id.edit_text_password, "walk1");
        type(login, R.id.edit_text_phone_number, "9120004011");
        assertEquals(login.getString(R.string.wrong_phone_number), snackbar(login, enter));
        type(login, R.id.edit_text_phone_number, "0912000401x");
        assertEquals(login.getString(R.string.wrong_phone_number), snackbar(login, enter));
        // A well-formed number nobody registered gets the not-found message from the server; the
        // right number with a wrong password gets the wrong-password one.
        type(login, R.id.edit_text_phone_number, "09120004019");
        assertEquals(login.getString(R.string.shomare_hamrah_mojod_nemibashad), snackbar(login, enter));
        type(login, R.id.edit_text_phone_number, "0" + phone);
        type(login, R.id.edit_text_password, "walk2");
        assertEquals(login.getString(R.string.ramz_obor_eshtebah_ast), snackbar(login, enter));
        // With the server stopped the call fails and the connection-error message shows; the
        // finally block starts it again so later steps and tests have a server.
        serverDown(true);
        try {
            assertEquals(login.getString(R.string.khata_dar_barghariye_ertebat), snackbar(login, enter));
        } finally {
            serverDown(false);
        }
        // None of the failures opened another screen or stored a login.
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
        assertFalse(new PreferenceStore(login).isLoggedIn());
    }

    @Test
    public void passwordResetWithTheSmsCodeSetsTheNewPassword() throws Exception {
        long phone = 9120004020L;
        registerUser(phone, "old-one");
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(forget, R.id.editTextPhoneNumber, "0" + phone);
        // The send button's answer for a registered number, after which the code screen opens.
        assertEquals("کد تایید برای شما پیامک شد", snackbar(forget, forget.findViewById(R.id.buttonSend)));
        AuthActivity auth = nextWhenStarted(forget, AuthActivity.class);

        // Resending must replace the code, so the first one is kept to compare.
        String firstCode = server.getCode(phone);
        assertEquals("کد تایید برای شما پیامک شد", snackbar(auth, auth.findViewById(R.id.resending_confirm_code)));
        String code = server.getCode(phone);
        assertFalse(code.equals(firstCode));
        StringBuilder persian = new StringBuilder();
        // Each ASCII digit is moved to the matching Extended Arabic-Indic digit from U+06F0, so
        // '3' becomes U+06F3, and the code screen has to accept such digits.
        for (char c : code.toCharArray()) persian.append((char) ('\u06f0' + c - '0'));
        type(auth, R.id.edit_text_auth_code, persian.toString());
        type(auth, R.id.edit_text_password, "new-one");
        type(auth, R.id.edit_text_retype_password, "new-one");
        auth.findViewById(R.id.button_enter).performClick();
        nextWhenStarted(auth, MainActivity.class);
        // Unlike sign-up, a password reset shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        // The new password must be both on the server and in the preferences.
        assertEquals("new-one", ApiClient.createService(APIService.class).getUserByPhoneNumber(phone).execute().body().getPassword());
        assertEquals("new-one", new PreferenceStore(auth).getPassword());
        assertTrue(new PreferenceStore(auth).isLoggedIn());
    }

    @Test
    public void passwordResetChecksTheNumberAndShowsTheServersRefusal() throws Exception {
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        View send = forget.findViewById(R.id.buttonSend);
        assertEquals(forget.getString(R.string.lotfan_etelaate_khasteshode_ra_por_konid), snackbar(forget, send));
        type(forget, R.id.editTextPhoneNumber, "9120004020");
        assertEquals(forget.getString(R.string.wrong_phone_number), snackbar(forget, send));
        type(forget, R.id.editTextPhoneNumber, "0912000402a");
        assertEquals(forget.getString(R.string.wrong_phone_number), snackbar(forget, send));
        type(forget, R.id.editTextPhoneNumber, "09120004029");
        // A well-formed but unregistered number gets the server's refusal, and no code screen
        // follows even after waiting.
        assertEquals("این شماره ثبت نشده است", snackbar(forget, send));
        idle(Duration.ofSeconds(1));
        assertNull(Shadows.shadowOf(forget).getNextStartedActivity());
    }

    @Test
    public void codeScreenChecksItsFieldsAndRefusesAWrongCode() throws Exception {
        long phone = 9120004030L;
        registerUser(phone, "walk1");
        UserIdRequest request = new UserIdRequest();
        request.setUserId(phone);
        // Asking for a code first gives the server a current code for this number, so the wrong
        // code below is checked against a real one.
        ApiClient.createService(APIService.class).getVerificationCodeByPN(request).execute();
        // The code screen is opened directly, with the number as a long in the intent_phone_n
        // extra.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AuthActivity.class).putExtra("intent_phone_n", phone)).setup().get();
        View enter = auth.findViewById(R.id.button_enter);
        type(auth, R.id.edit_text_auth_code, "12345");
        // A code alone is not enough; empty password fields give the missing-fields message.
        assertEquals(auth.getString(R.string.lotfan_etelaate_khasteshode_ra_por_konid), snackbar(auth, enter));
        type(auth, R.id.edit_text_password, "abc");
        type(auth, R.id.edit_text_retype_password, "abc");
        // A three-letter password is refused as too short even though both fields match; with four
        // letters the mismatch check is reached.
        assertEquals(auth.getString(R.string.hadeaghal_ramze_obor_4), snackbar(auth, enter));
        type(auth, R.id.edit_text_password, "abcd");
        assertEquals(auth.getString(R.string.ramz_obor_ba_tekrare_an_yeksan_nist), snackbar(auth, enter));
        type(auth, R.id.edit_text_retype_password, "abcd");
        // The wrong code is picked to differ from the server's, whatever code the server made.
        String wrong = server.getCode(phone).equals("12345") ? "54321" : "12345";
        type(auth, R.id.edit_text_auth_code, wrong);
        assertEquals(auth.getString(R.string.code_tayid_varedshode_eshtebah_ast), snackbar(auth, enter));
        assertNull(Shadows.shadowOf(auth).getNextStartedActivity());
        assertFalse(new PreferenceStore(auth).isLoggedIn());
        // The refused attempt leaves the stored password as it was.
        assertEquals("walk1", ApiClient.createService(APIService.class).getUserByPhoneNumber(phone).execute().body().getPassword());
    }

    @Test
    public void logoutForgetsTheLoginAndTheNextStartShowsSignIn() throws Exception {
        long phone = 9120004040L;
        registerUser(phone, "walk1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_text_phone_number, "0" + phone);
        type(login, R.id.edit_text_password, "walk1");
        login.findViewById(R.id.button_enter).performClick();
        MainActivity main = nextWhenStarted(login, MainActivity.class);
        // A profile picture file is created so the test can show that logout deletes it.
        File picture = StoragePaths.getMyProfileFile(main);
        picture.getParentFile().mkdirs();
        assertTrue(picture.createNewFile());

        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navigation_view_exit, 0);
        assertEquals(main.getString(R.string.shoma_ba_movaffaghiyat_kharej_shodid), ShadowToast.getTextOfLatestToast());
        PreferenceStore prefs = new PreferenceStore(main);
        assertFalse(prefs.isLoggedIn());
        // Logout resets the phone number to -1 and the password to the empty string.
        assertEquals(-1, prefs.getPhoneNumber());
        assertEquals("", prefs.getPassword());
        assertFalse(picture.exists());
        List<String> stopped = new ArrayList<>();
        // Drains every stopped-service intent, since logout stops several services and only their
        // presence is checked.
        for (Intent i; (i = Shadows.shadowOf(main).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        assertTrue(stopped.contains(StickyService.class.getName()));
        assertTrue(stopped.contains(MainMapService.class.getName()));
        // Logout opens the sign-in screen and finishes the main screen.
        next(main, LoginActivity.class);
        assertTrue(main.isFinishing());

        // A fresh start after logout goes from the splash to sign-in, not to the main screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        nextWhenStarted(splash, LoginActivity.class);
    }

    // ---- helpers, also used by SplashTest ----

    /** Registers a user on the server as the app does: POST user, then the SMS code with a password. */
    static void registerUser(long phone, String password) throws Exception {
        // The id is the phone number; the name, last name and gender set here are what the sign-in
        // tests read back.
        UserInfo user = new UserInfo();
        user.setId(phone);
        user.setName("Sara");
        user.setLastName("Ahmadi");
        user.setWeight(60);
        user.setHeight(165);
        user.setGender(1);
        APIService api = ApiClient.createService(APIService.class);
        assertTrue(api.postUserToRegister(user).execute().body().getStatus());
        // Verifying the code with a password completes the account; the server answers with a
        // plain text body of true.
        assertEquals("true", api.verifyVerificationCode(phone, server.getCode(phone), password, "0,0").execute().body().string());
    }

    /** The profile stored in the app's local database. */
    static UserInfo storedProfile(long phone) {
        // A new helper on the application context reads the same database the app wrote, and is
        // closed after this one read.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.initDatabase();
        UserInfo info = db.loadProfile(phone);
        db.close();
        return info;
    }

    /** Stops the stand-in server, or starts it again on its port. */
    static void serverDown(boolean down) throws Exception {
        // Starting again on the port taken from getBase keeps that address valid for later calls.
        if (down) server.stop();
        else server.start(URI.create(server.getBase()).getPort());
    }

    static <T extends Activity> T nextWhenStarted(Activity from, Class<T> type) throws Exception {
        // The next activity starts only after an asynchronous reply, so this waits for it instead
        // of checking at once.
        waitUntil(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    static void idle(Duration time) {
        // Advances the main looper's clock, running the tasks posted for that time, such as
        // snackbar timeouts.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills every registration field with fixed values except the phone number and weight, which
     * tests vary to reach each form check.
     */
    private static void fillRegistration(RegisterActivity register, String phone, String weight) {
        type(register, R.id.edit_text_phone_number, phone);
        type(register, R.id.edit_text_first_name, "Sara");
        type(register, R.id.edit_text_last_name, "Ahmadi");
        type(register, R.id.editTextWeight, weight);
        type(register, R.id.editTextHeight, "165");
        register.findViewById(R.id.edit_text_birth_day).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        // The picker's first three children are taken as year, month and day, set here to 1370, 6
        // and 15.
        ViewGroup picker = date.findViewById(R.id.persianDatePicker);
        ((NumberPicker) picker.getChildAt(0)).setValue(1370);
        ((NumberPicker) picker.getChildAt(1)).setValue(6);
        ((NumberPicker) picker.getChildAt(2)).setValue(15);
        date.findViewById(R.id.button_confirm).performClick();
        // The second radio button of the sex dialog gives the gender 1 seen on the server.
        register.findViewById(R.id.edit_text_sex).performClick();
        Dialog sex = ShadowDialog.getLatestDialog();
        ((ViewGroup) sex.findViewById(R.id.radio_group_sex)).getChildAt(1).performClick();
        sex.findViewById(R.id.button_confirm).performClick();
    }

    /** Opens the rules or guide dialog by its link and gives the text it shows once loaded. */
    private static String dialogText(Activity activity, int link) throws Exception {
        activity.findViewById(link).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The content loads asynchronously; the spinner leaving the visible state marks the text
        // as ready.
        waitUntil(() -> dialog.findViewById(R.id.avi).getVisibility() != View.VISIBLE);
        String text = ((TextView) dialog.findViewById(R.id.textViewContent)).getText().toString();
        // Confirming closes the dialog, so the next link opens a fresh latest dialog.
        dialog.findViewById(R.id.buttonConfirm).performClick();
        return text;
    }

    /** Clicks after the old snackbars have gone and gives the text of the snackbar that follows. */
    static String snackbar(Activity activity, View button) throws Exception {
        // Five seconds of looper time let earlier snackbars time out, and the assertion proves the
        // screen is clear before the click.
        idle(Duration.ofSeconds(5));
        assertTrue(snackbars(activity).isEmpty());
        button.performClick();
        waitUntil(() -> !snackbars(activity).isEmpty());
        List<String> texts = snackbars(activity);
        // The last text is the newest, the one this click caused.
        return texts.get(texts.size() - 1);
    }

    /** Texts of the snackbars on the activity's screen, oldest first. */
    static List<String> snackbars(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Walks the view tree depth first, children in order, collecting the text of every
        // snackbar text view it meets.
        if (view.getId() == R.id.snackbar_text) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
