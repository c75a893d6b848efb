/*
 * Runs the sign-up screen: it wires the form views, starts the banner service when a network is
 * present, and lets the user pick sex and a Persian-calendar birth date through small dialogs that
 * write into form fields. Pressing the next button copies the form into fields, validates them,
 * and only then sends a UserInfo to the register endpoint through Retrofit. While that request is
 * in flight the next button and login link are disabled. A true status opens AuthActivity with the
 * parsed phone number, while a rejection or error re-enables the form. Two links open a dialog
 * that loads either guide or rules text from one endpoint.
 */
package com.vellelor.healthroad.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.ResponseStatus;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.api.service.BannerService;
import com.vellelor.healthroad.helper.UiUtils;
import com.wang.avi.AVLoadingIndicatorView;

import ir.smartlab.persiandatepicker.PersianDatePicker;

import java.util.Date;

/**
 * The activity is its own click listener for the form controls and picks the action by view id.
 * The number picker callback it also implements only logs.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener, NumberPicker.OnValueChangeListener {
    private CoordinatorLayout coordinatorLayout;
    private Button nextButton;
    private EditText phoneNumberEdit, firstNameEdit, lastNameEdit, weightEdit, heightEdit;
    private EditText birthDayEdit, sexEdit;
    private LinearLayout focusLayout;
    private TextView rulesTextView, helpTextView;
    private CheckBox rulesCheckBox;
    private TextView loginTextView;
    private boolean isSubmitEnabled = false;
    /**
     * Built anew on each submit and read again inside the success callback for the id passed to
     * AuthActivity.
     */
    private UserInfo registrationRequest;
    private Context context;

    /**
     * Snapshot of the form taken in onClick right before validation. submitRegistration reads
     * these rather than the views.
     */
    private String phoneNumber, firstName, lastName, birthDay, sex;
    /**
     * Set only when the birthday dialog is confirmed, and this is the value sent to the server,
     * while birthDay holds only the displayed text.
     */
    private Date birthDate;
    /**
     * Parsed from the text fields through Math.abs, so an entry of -70 is stored as 70.
     */
    private int weight, height;
    private boolean isSubmitting = false;
    private AVLoadingIndicatorView loadingIndicator;

    /**
     * initViews must run before startBannerIfOnline, since the offline branch passes
     * coordinatorLayout, which initViews assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        context = this;
        initViews();
        startBannerIfOnline();
    }

    /**
     * Starts BannerService only when UiUtils reports a connection. When offline, it shows a notice
     * and does not start the service here.
     */
    private void startBannerIfOnline() {
        if (UiUtils.isNetworkConnected(context)) {
            startService(new Intent(context, BannerService.class));
        } else {
            UiUtils.showSnackbar(coordinatorLayout, context, getString(R.string.adam_dastresi_be_internet));
        }
    }

    private void initViews() {
        findViewById(R.id.form_background_image).requestFocus();
        coordinatorLayout = findViewById(R.id.activity_register);
        nextButton = findViewById(R.id.button_next_step);
        nextButton.setOnClickListener(this);
        loginTextView = findViewById(R.id.textViewLogin);
        // The underline is added by OR-ing the flag into the existing paint flags, so flags
        // already set on the text stay intact. The rules and help links get the same treatment.
        loginTextView.setPaintFlags(loginTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        loginTextView.setOnClickListener(this);
        birthDayEdit = findViewById(R.id.edit_text_birth_day);
        sexEdit = findViewById(R.id.edit_text_sex);
        sexEdit.setOnClickListener(this);
        birthDayEdit.setOnClickListener(this);
        phoneNumberEdit = findViewById(R.id.edit_text_phone_number);
        phoneNumberEdit.setOnClickListener(this);
        firstNameEdit = findViewById(R.id.edit_text_first_name);
        lastNameEdit = findViewById(R.id.edit_text_last_name);
        focusLayout = findViewById(R.id.linearLayout_focus);
        weightEdit = findViewById(R.id.editTextWeight);
        heightEdit = findViewById(R.id.editTextHeight);
        rulesTextView = findViewById(R.id.textViewRules);
        rulesTextView.setPaintFlags(rulesTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        rulesTextView.setOnClickListener(this);
        helpTextView = findViewById(R.id.textViewHelpUsing);
        helpTextView.setPaintFlags(helpTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        helpTextView.setOnClickListener(this);
        rulesCheckBox = findViewById(R.id.checkboxRules);
        loadingIndicator = findViewById(R.id.avi);
    }

    /**
     * Plays a YoYo animation on the view for length milliseconds. It is used to shake the rules
     * checkbox when the user submits without accepting.
     */
    private void playAnimation(Techniques techniques, View view, int length) {
        YoYo.with(techniques).duration(length).playOn(view);
    }

    /**
     * Only the listeners set in initViews reach here. The phone field is registered as well but
     * has no case, so it falls through to default.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textViewLogin:
                // NO_ANIMATION switches screens without a transition, and finish() removes this
                // form once the login screen is started.
                startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case R.id.edit_text_birth_day:
                showBirthDayDialog();
                break;
            case R.id.edit_text_sex:
                showSexDialog();
                break;
            case R.id.button_next_step:
                phoneNumber = phoneNumberEdit.getText().toString().trim();
                firstName = firstNameEdit.getText().toString().trim();
                lastName = lastNameEdit.getText().toString().trim();
                birthDay = birthDayEdit.getText().toString();
                sex = sexEdit.getText().toString();
                // An empty or non-numeric weight or height throws here. For example, an empty
                // weight gives a NumberFormatException, and the break in the catch leaves the
                // switch before the other fields are checked.
                try {
                    weight = Math.abs(Integer.valueOf(weightEdit.getText().toString().trim()));
                    height = Math.abs(Integer.valueOf(heightEdit.getText().toString().trim()));
                } catch (NumberFormatException exception) {
                    showSnackbar(getResources().getString(R.string.lotfan_ghad_vazn_khodra_dorost_vared_konid));
                    break;
                }
                // Zero is rejected after abs, so a weight of 0 fails here, while -5 passes as 5.
                if (phoneNumber.length() == 0 || firstName.length() <= 0 || lastName.length() <= 0 || birthDay.length() == 0 || sex.length() == 0 || weight == 0 || height == 0) {
                    showSnackbar(getResources().getString(R.string.lotfan_etelaate_khasteshode_ra_por_konid));
                } else {
                    // Requires exactly 11 characters. Whether they are digits is only checked
                    // later, when submitRegistration parses the number.
                    if (phoneNumber.length() != 11) {
                        showSnackbar(getResources().getString(R.string.wrong_phone_number));
                        phoneNumberEdit.requestFocus();
                        break;
                    }
                    // The else-if is the exact negation of the if, so it acts as a plain else: an
                    // unchecked box shakes for 200 ms and nothing is sent.
                    if (rulesCheckBox.isChecked()) {
                        submitRegistration();
                    } else if (!rulesCheckBox.isChecked()) {
                        playAnimation(Techniques.Shake, rulesCheckBox, 200);
                    }
                }
                break;
            case R.id.textViewRules:
                showGuideDialog(false);
                break;
            case R.id.textViewHelpUsing:
                showGuideDialog(true);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the dialog with its loader visible and fills the text when the call returns. true asks
     * for the guide key, false for the rules key. Touches outside do not close it; only the
     * confirm button does.
     */
    private void showGuideDialog(boolean getGuide) {
        final Dialog dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.layout_dialog_guide_rules);
        dialog.setCanceledOnTouchOutside(false);
        final TextView guideText = dialog.findViewById(R.id.textViewContent);
        Button confirmButton = dialog.findViewById(R.id.buttonConfirm);
        final AVLoadingIndicatorView guideLoader = dialog.findViewById(R.id.avi);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Both branches hide the loader on success, HTTP error and network failure alike, so the
        // spinner stops once either callback runs.
        if (getGuide) {
            ApiClient.createService(APIService.class).getApplicationGuideOrRule("ApplicationGuide").enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.isSuccessful()) {
                        Log.d("RegisterActivity", "onResponse: get guide succ");
                        guideText.setText(response.body());
                        guideLoader.setVisibility(View.INVISIBLE);
                    } else {
                        Log.d("RegisterActivity", "onResponse: get guid un succ");
                        guideText.setText(getString(R.string.khata_dar_barghariye_ertebat));
                        guideLoader.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Log.d("RegisterActivity", "onFailure: get guid error : " + t.toString());
                    guideText.setText(getString(R.string.khata_dar_barghariye_ertebat_ba_internet));
                    guideLoader.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            ApiClient.createService(APIService.class).getApplicationGuideOrRule("TermsAndRules").enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.isSuccessful()) {
                        Log.d("RegisterActivity", "onResponse: get guide succ");
                        guideText.setText(response.body());
                    } else {
                        Log.d("RegisterActivity", "onResponse: get guid un succ");
                        guideText.setText(getString(R.string.khata_dar_barghariye_ertebat));
                    }
                    guideLoader.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Log.d("RegisterActivity", "onFailure: get guid error : " + t.toString());
                    guideText.setText(getString(R.string.khata_dar_barghariye_ertebat_ba_internet));
                    guideLoader.setVisibility(View.INVISIBLE);
                }
            });
        }
        // show() runs right after enqueue, so the dialog opens before the text arrives, and the
        // callbacks fill it in whenever the reply comes.
        dialog.show();
    }

    /**
     * Converts the phone text to a long id, locks the form, builds a UserInfo from the snapshot
     * fields and posts it. The callbacks decide whether to move on or unlock.
     */
    private void submitRegistration() {
        long id = 0;
        try {
            // Only digits survive this parse, so an 11-character input such as 0912abc4567 passes
            // the length check but is rejected here. A leading zero is dropped: 09121234567
            // becomes 9121234567.
            id = Long.parseLong(phoneNumber.trim());
        } catch (NumberFormatException exception) {
            showSnackbar(getResources().getString(R.string.wrong_phone_number));
            return;
        }
        loadingIndicator.setVisibility(View.VISIBLE);
        // Disabling both controls blocks a second submit or a jump to login while the request
        // runs. Every path except a true status re-enables them.
        nextButton.setEnabled(false);
        loginTextView.setEnabled(false);
        registrationRequest = new UserInfo();
        registrationRequest.setId(id);
        registrationRequest.setName(firstName);
        registrationRequest.setLastName(lastName);
        registrationRequest.setWeight(weight);
        registrationRequest.setHeight(height);
        // 0 for male, 1 for any other choice
        registrationRequest.setGender(sex.equals("مرد") ? 0 : 1);
        // birthDate comes from the last confirmed birthday dialog, not from the text that was
        // checked in onClick.
        registrationRequest.setBirthDate(birthDate);
        ApiClient.createService(APIService.class).postUserToRegister(registrationRequest).enqueue(new Callback<ResponseStatus>() {
            @Override
            public void onResponse(Call<ResponseStatus> call, Response<ResponseStatus> response) {
                if (response.isSuccessful()) {
                    // A successful HTTP reply can still be a rejection. The body status decides,
                    // and when it is false the body message is shown.
                    if (response.body().getStatus()) {
                        Log.d("RegisterActivity", "onResponse: post user is successful");
                        // Waits 500 ms, then opens AuthActivity with the long id under
                        // intent_phone_n and true under from_w_a. The return after this skips the
                        // unlock below.
                        loadingIndicator.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(context, AuthActivity.class).putExtra("intent_phone_n", registrationRequest.getId()).putExtra("from_w_a", true));
                                finish();
                            }
                        }, 500);
                        // The form stays disabled while the next screen opens.
                        return;
                    } else {
                        showSnackbar(response.body().getMessage());
                    }
                } else {
                    Log.d("RegisterActivity", "onResponse: post user is Unsuccessful");
                    showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
                }
                // Runs for every onResponse outcome but success, so the form becomes usable again
                // after a rejection or an HTTP error.
                loadingIndicator.setVisibility(View.INVISIBLE);
                nextButton.setEnabled(true);
                loginTextView.setEnabled(true);
            }

            @Override
            public void onFailure(Call<ResponseStatus> call, Throwable t) {
                // On a transport failure the generic error always shows. The no-internet dialog is
                // added only when UiUtils also reports no connection.
                showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
                if (!UiUtils.isNetworkConnected(context)) {
                    UiUtils.showNoInternetDialog(context);
                }
                Log.d("RegisterActivity", "onFailure: fail  : " + t.toString());
                loadingIndicator.setVisibility(View.INVISIBLE);
                nextButton.setEnabled(true);
                loginTextView.setEnabled(true);
            }
        });
    }


    /**
     * The confirm button closes the dialog first, then copies the chosen radio button's label into
     * sexEdit. With nothing chosen (-1), the field keeps its old text.
     */
    private void showSexDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_choose_sex_dialog);
        final RadioGroup sexGroup = dialog.findViewById(R.id.radio_group_sex);
        Button confirmButton = dialog.findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (sexGroup.getCheckedRadioButtonId() != -1) {
                    Log.d("RegisterActivity", "onClick: " + sexGroup.getCheckedRadioButtonId());
                    // The label written here is later compared with a fixed string in
                    // submitRegistration to set the gender. Layout labels and that string must
                    // therefore match.
                    sexEdit.setText(((RadioButton) dialog.findViewById(sexGroup.getCheckedRadioButtonId())).getText().toString());
                }
            }
        });
        dialog.show();
    }


    /**
     * On confirm, stores the picked date as a Date in birthDate and writes its Persian short form
     * into birthDayEdit. Closing the dialog another way changes neither.
     */
    private void showBirthDayDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_number_picker_dialog);
        final PersianDatePicker datePicker = dialog.findViewById(R.id.persianDatePicker);
        Button confirmButton = dialog.findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                birthDate = datePicker.getDisplayDate();
                birthDayEdit.setText(datePicker.getDisplayPersianDate().getPersianShortDate());
            }
        });
        dialog.show();
    }


    /**
     * Logs the new value and changes no state.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Log.d("RegisterActivity", "onValueChange: " + newVal);
    }

    @Override
    protected void onResume() {
        super.onResume();
        phoneNumberEdit.clearFocus();
        focusLayout.requestFocus();
    }

    /**
     * Builds a long snackbar on coordinatorLayout with the transparent primary background and
     * white, right-aligned text. Callers pass either a string resource or the server's message.
     */
    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        // The cast relies on the support library's snackbar view being a SnackbarLayout, and
        // snackbar_text is that library's id for the message view.
        Snackbar.SnackbarLayout snackbarView = (Snackbar.SnackbarLayout) snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryTransparent));
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.RIGHT);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
