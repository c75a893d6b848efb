/*
 * Signs a user in by phone number and password. onClick checks the two fields, then looks the user
 * up on the server by the parsed phone number with a Retrofit call. It compares the typed password
 * with the one in the returned UserInfo. On a match it stores phone number, password and a
 * logged-in flag in PreferenceStore, saves the profile to the local database on a background
 * thread, and then opens MainActivity and finishes. The enter button and both link texts stay
 * disabled while a request runs and are re-enabled on every exit path.
 */
package com.vellelor.healthroad.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.PreferenceStore;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.helper.UiUtils;
import com.wang.avi.AVLoadingIndicatorView;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private AVLoadingIndicatorView loadingIndicator;
    private Context context;
    private EditText phoneNumberField, passwordField;
    private Button enterButton;
    private TextView notRegisterText, forgetPasswordText;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Typed password, kept in a field because the asynchronous response callback reads it to
     * compare with the server's copy.
     */
    private String password;
    private LinearLayout focusLayout;
    private APIService apiService;
    /**
     * Numeric form of the phone text; it is the lookup key for the request, the stored phone
     * number in preferences and the id of the local profile.
     */
    private long phoneNumber;
    /**
     * Raw text of the phone field as read on the last tap of the enter button.
     */
    private String phoneText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Kept as a field because inside the anonymous callbacks and the AsyncTask "this" means
        // the inner object, not the activity.
        context = this;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moving focus to the focus layout on every resume means the phone field never starts
        // focused when the screen comes back.
        phoneNumberField.clearFocus();
        focusLayout.requestFocus();
    }

    private void initViews() {
        // Same focus handling as onResume, done once while the views are first set up.
        findViewById(R.id.form_background_image).requestFocus();
        focusLayout = (LinearLayout) findViewById(R.id.linearLayout_focus);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_login);
        phoneNumberField = (EditText) findViewById(R.id.edit_text_phone_number);
        passwordField = (EditText) findViewById(R.id.edit_text_password);

        enterButton = (Button) findViewById(R.id.button_enter);
        enterButton.setOnClickListener(this);

        notRegisterText = (TextView) findViewById(R.id.text_view_not_register);
        // OR-ing in the underline flag adds underlining and keeps the text view's existing paint
        // flags.
        notRegisterText.setPaintFlags(notRegisterText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        notRegisterText.setOnClickListener(this);

        forgetPasswordText = (TextView) findViewById(R.id.textViewForgetPass);
        forgetPasswordText.setPaintFlags(forgetPasswordText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgetPasswordText.setOnClickListener(this);

        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avi);

        phoneNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs on every edit, so typing, pasting or deleting back to exactly 11 characters all
            // move focus.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Jump to the password once a full 11-digit number is typed
                if (s.length() == 11)
                    passwordField.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_enter:
                // All three controls are disabled so a second tap cannot start another lookup
                // while this one runs; every early break below must re-enable all three.
                UiUtils.hideKeyboard(LoginActivity.this);
                enterButton.setEnabled(false);
                notRegisterText.setEnabled(false);
                forgetPasswordText.setEnabled(false);
                phoneText = phoneNumberField.getText().toString();
                password = passwordField.getText().toString();
                // Emptiness is checked first, so an empty phone field gets the fill-in message
                // rather than the wrong-number message.
                if (phoneText.length() == 0 || password.length() == 0) {
                    enterButton.setEnabled(true);
                    notRegisterText.setEnabled(true);
                    forgetPasswordText.setEnabled(true);
                    showSnackbar(R.string.lotfan_etelaate_khasteshode_ra_por_konid);
                    break;
                }
                // Length is measured on the untrimmed text, while the parse below trims it.
                if (phoneText.length() != 11) {
                    enterButton.setEnabled(true);
                    notRegisterText.setEnabled(true);
                    forgetPasswordText.setEnabled(true);
                    showSnackbar(R.string.wrong_phone_number);
                    phoneNumberField.requestFocus();
                    break;
                }
                try {
                    // Parsing to a long drops leading zeros, e.g. "09121234567" becomes
                    // 9121234567, and that number is what gets sent and stored. Letters or other
                    // non-digit characters throw NumberFormatException and are handled below.
                    this.phoneNumber = Long.parseLong(this.phoneText.trim());
                } catch (NumberFormatException e) {
                    showSnackbar(R.string.wrong_phone_number);
                    enterButton.setEnabled(true);
                    notRegisterText.setEnabled(true);
                    forgetPasswordText.setEnabled(true);
                    break;
                }
                Log.d("LoginActivity", "onClick: phoneNumber : " + this.phoneNumber);
                loadingIndicator.setVisibility(View.VISIBLE);
                // A fresh service instance is built on each tap; no request state is shared
                // between taps.
                apiService = ApiClient.createService(APIService.class);
                Call<UserInfo> callUserByPhoneNumber = apiService.getUserByPhoneNumber(phoneNumber);
                // enqueue returns at once. Retrofit on Android delivers onResponse and onFailure
                // on the main thread, which is why they can touch views directly.
                callUserByPhoneNumber.enqueue(new Callback<UserInfo>() {
                    @Override
                    public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                        // Controls are re-enabled at the top of every response, so on success they
                        // are active again during the background save and the 500 ms delay.
                        enterButton.setEnabled(true);
                        notRegisterText.setEnabled(true);
                        forgetPasswordText.setEnabled(true);
                        if (response.isSuccessful()) {
                            final UserInfo userInfo = response.body();
                            // A successful response with no body is reported as an unknown phone
                            // number.
                            if (userInfo != null) {
                                // The typed password is the receiver, so a null password from the
                                // server simply fails the comparison.
                                if (password.equals(userInfo.getPassword())) {
                                    PreferenceStore sp = new PreferenceStore(context);
                                    sp.setPhoneNumber(phoneNumber);
                                    sp.setPassword(password);
                                    sp.setLoggedIn(true);
                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            // Database work runs in doInBackground, off the main
                                            // thread. It follows the same init, save, close order
                                            // used in ProfileActivity.
                                            DatabaseHelper helper = new DatabaseHelper(context);
                                            helper.initDatabase();
                                            // The profile is keyed by the phone number, and
                                            // ProfileActivity later loads it with the phone number
                                            // from PreferenceStore.
                                            userInfo.setId(phoneNumber);
                                            helper.saveProfile(userInfo);
                                            helper.close();
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            super.onPostExecute(aVoid);
                                            // onPostExecute runs on the main thread. The indicator
                                            // stays visible for 500 ms before navigating, and
                                            // finish removes the login screen from the back stack.
                                            loadingIndicator.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadingIndicator.setVisibility(View.INVISIBLE);
                                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                                    finish();
                                                }
                                            }, 500);
                                        }
                                    }.execute();
                                } else {
                                    showSnackbar(R.string.ramz_obor_eshtebah_ast);
                                    passwordField.requestFocus();
                                    loadingIndicator.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                loadingIndicator.setVisibility(View.INVISIBLE);
                                showSnackbar(R.string.shomare_hamrah_mojod_nemibashad);
                            }
                        } else {
                            // A non-2xx reply gets the same message as a network failure; only the
                            // log tells them apart.
                            showSnackbar(R.string.khata_dar_barghariye_ertebat);
                            Log.d("LoginActivity", "onResponse: not successful");
                            loadingIndicator.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Call<UserInfo> call, Throwable t) {
                        enterButton.setEnabled(true);
                        notRegisterText.setEnabled(true);
                        forgetPasswordText.setEnabled(true);
                        loadingIndicator.setVisibility(View.INVISIBLE);
                        showSnackbar(R.string.khata_dar_barghariye_ertebat);
                        Log.d("LoginActivity", "onFailure: fail : " + t.toString());
                        // The snackbar is always shown. The no-internet dialog is shown in
                        // addition only when the device reports no connection.
                        if (!UiUtils.isNetworkConnected(context))
                            UiUtils.showNoInternetDialog(context);
                    }
                });
                break;
            case R.id.text_view_not_register:
                // Navigation skips the transition animation. The login screen is not finished, so
                // Back returns here.
                startActivity(new Intent(context, RegisterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                break;
            case R.id.textViewForgetPass:
                startActivity(new Intent(context, ForgetPasswordActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                break;
        }
    }

    /**
     * Takes a string resource id. It recolours the snackbar background and makes the text white
     * and right-aligned by casting to the support library's SnackbarLayout and looking up its
     * snackbar_text view.
     */
    private void showSnackbar(int message) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, getResources().getString(message), Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryTransparent));
        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.RIGHT);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
