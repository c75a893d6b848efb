/*
 * Shows and edits the signed-in user's profile. onCreate takes the user id, which is the phone
 * number saved at login, loads the local UserInfo and fills the form. Sex and birth date are
 * chosen in dialogs that write into their fields. On submit the fields are checked and a UserInfo
 * is sent with updateUser. On a true status the user is fetched again from the server and saved
 * locally before returning to MainActivity. nextButton is disabled while submitting and re-enabled
 * on every failure path.
 */
package com.vellelor.healthroad.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import retrofit2.Response;

import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.DateFormatter;
import com.vellelor.healthroad.PreferenceStore;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.api.calls.UserCalls;
import com.vellelor.healthroad.api.datamodel.ResponseStatus;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.helper.UiUtils;
import com.wang.avi.AVLoadingIndicatorView;

import ir.smartlab.persiandatepicker.PersianDatePicker;

import java.util.Date;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    private Context context;

    private ImageView profileImage;
    private EditText firstNameField, lastNameField, birthDayField, sexField, weightField, heightField;
    private Button nextButton;
    /**
     * birthDay and sex hold the field text for validation. The Date actually sent is birthDate,
     * which is set only from the stored profile or the date dialog.
     */
    private String firstName, lastName, birthDay, sex;
    private Date birthDate;
    private int weight, height;
    private PreferenceStore session;
    private AVLoadingIndicatorView loadingIndicator;
    private LinearLayout focusLayout;
    /**
     * Phone number saved at login, used both as the server id and as the key of the local profile.
     */
    private long userId;
    UserCalls profileApi;
    UserInfo userModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        context = this;
        userId = new PreferenceStore(context).getPhoneNumber();
        initViews();
        profileApi = new UserCalls(context);
        DatabaseHelper helper = new DatabaseHelper(context);
        helper.initDatabase();
        // Loads the profile stored under the phone number at login; fillFields reads it straight
        // away.
        userModel = helper.loadProfile(userId);
        helper.close();
        fillFields();
    }

    private void fillFields() {
        firstNameField.setText(userModel.getName());
        lastNameField.setText(userModel.getLastName());
        birthDate = userModel.getBirthDate();
        // A missing birth date shows an empty field, which fails the required-field check on
        // submit until a date is picked.
        birthDayField.setText(birthDate == null ? "" : new DateFormatter(birthDate).format());
        // Gender 0 shows "مرد" and any other value "زن"; submitProfile maps the text back the same
        // way, so the value survives a round trip.
        sexField.setText(userModel.getGender() == 0 ? "مرد" : "زن");
        weightField.setText(String.valueOf(userModel.getWeight()));
        heightField.setText(String.valueOf(userModel.getHeight()));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, and MainActivity is then started explicitly,
        // so Back and a successful save both land there.
        super.onBackPressed();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void initViews() {
        profileImage = (ImageView) findViewById(R.id.image_view_profile);
        firstNameField = (EditText) findViewById(R.id.edit_text_first_name);
        lastNameField = (EditText) findViewById(R.id.edit_text_last_name);
        nextButton = (Button) findViewById(R.id.button_next_step);
        nextButton.setOnClickListener(this);
        birthDayField = (EditText) findViewById(R.id.edit_text_birth_day);
        sexField = (EditText) findViewById(R.id.edit_text_sex);
        // Tapping the sex or birth-day field opens a picker dialog instead of relying on typing.
        sexField.setOnClickListener(this);
        birthDayField.setOnClickListener(this);
        session = new PreferenceStore(context);
        weightField = (EditText) findViewById(R.id.editTextWeight);
        heightField = (EditText) findViewById(R.id.editTextHeight);

        focusLayout = (LinearLayout) findViewById(R.id.linearLayout_focus);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avi);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_text_birth_day:
                showBirthDayDialog();
                break;
            case R.id.edit_text_sex:
                showSexDialog();
                break;
            case R.id.button_next_step:
                // Disabled against double submission; every break below and every failure callback
                // re-enables it.
                nextButton.setEnabled(false);
                // Connectivity is checked before any field is read, so an offline tap only shows
                // the dialog.
                if (!UiUtils.isNetworkConnected(context)) {
                    UiUtils.showNoInternetDialog(context);
                    nextButton.setEnabled(true);
                    break;
                }
                firstName = firstNameField.getText().toString().trim();
                lastName = lastNameField.getText().toString().trim();
                try {
                    // Math.abs turns "-70" into 70. Empty or non-numeric text throws and shows the
                    // height/weight message rather than the fill-in message. "0" parses and is
                    // caught by the zero check below.
                    weight = Math.abs(Integer.valueOf(weightField.getText().toString().trim()));
                    height = Math.abs(Integer.valueOf(heightField.getText().toString().trim()));
                } catch (NumberFormatException e) {
                    showSnackbar(getResources().getString(R.string.lotfan_ghad_vazn_khodra_dorost_vared_konid));
                    nextButton.setEnabled(true);
                    break;
                }
                birthDay = birthDayField.getText().toString();
                sex = sexField.getText().toString();
                // Birth day and sex are only checked for non-empty text; weight and height must be
                // non-zero.
                if (firstName.length() == 0 || lastName.length() == 0 || birthDay.length() == 0 || sex.length() == 0 || weight == 0 || height == 0) {
                    showSnackbar(getResources().getString(R.string.lotfan_etelaate_khasteshode_ra_por_konid));
                    nextButton.setEnabled(true);
                    break;
                }

                submitProfile();
                break;
        }
    }

    private void submitProfile() {
        loadingIndicator.setVisibility(View.VISIBLE);
        UserInfo userInfo = new UserInfo();
        userInfo.setId(userId);
        userInfo.setName(firstName);
        userInfo.setLastName(lastName);
        userInfo.setBirthDate(birthDate);
        // Only the exact text "مرد" gives 0; any other text gives 1.
        userInfo.setGender(sex.equals("مرد") ? 0 : 1);
        userInfo.setWeight(weight);
        userInfo.setHeight(height);
        // The form has no password field, so the one stored at login is sent with the update.
        userInfo.setPassword(session.getPassword());
        // UpdateCallback.onSuccess receives the Response even for non-2xx replies, so isSuccessful
        // is checked inside it.
        profileApi.updateUser(userInfo, new UserCalls.UpdateCallback() {
            @Override
            public void onSuccess(Response<ResponseStatus> response) {
                if (response.isSuccessful()) {
                    Log.d("ProfileActivity", "onResponse: put user is successful");
                    final ResponseStatus responseStatus = response.body();
                    // A true status triggers a re-fetch; a false one shows the server's message
                    // and lets the user retry.
                    if (responseStatus.getStatus()) {
                        // Reload the saved user from the server and store it locally
                        profileApi.fetchUser(userId, new UserCalls.UserCallback() {
                            @Override
                            public void onSuccess(Response<UserInfo> response) {
                                // The fetched user is saved with its id forced to userId so it
                                // overwrites the same local profile that onCreate loads.
                                DatabaseHelper helper = new DatabaseHelper(context);
                                helper.initDatabase();
                                UserInfo fetchedUserInfo = response.body();
                                fetchedUserInfo.setId(userId);
                                helper.saveProfile(fetchedUserInfo);
                                helper.close();
                                // Shows the message from the update response, not from the fetch.
                                showSnackbar(responseStatus.getMessage());
                                // After 500 ms the indicator is hidden and onBackPressed finishes
                                // and opens MainActivity.
                                loadingIndicator.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingIndicator.setVisibility(View.INVISIBLE);
                                        onBackPressed();
                                    }
                                }, 500);
                            }

                            @Override
                            public void onFailure() {
                                showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
                                loadingIndicator.setVisibility(View.INVISIBLE);
                                nextButton.setEnabled(true);
                            }
                        });
                    } else {
                        showSnackbar(responseStatus.getMessage());
                        nextButton.setEnabled(true);
                        loadingIndicator.setVisibility(View.INVISIBLE);
                    }
                } else {
                    Log.d("ProfileActivity", "onResponse: put user is unSuccessful");
                    showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
                    loadingIndicator.setVisibility(View.INVISIBLE);
                    nextButton.setEnabled(true);
                }
            }

            @Override
            public void onFailure() {
                showSnackbar(context.getString(R.string.khata_dar_barghariye_ertebat));
                nextButton.setEnabled(true);
                loadingIndicator.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The dialog is dismissed first. If no radio button is checked (id -1), the field keeps its
     * text, and the chosen button's label is copied as is for the mapping in submitProfile.
     */
    private void showSexDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_choose_sex_dialog);
        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radio_group_sex);
        Button button = (Button) dialog.findViewById(R.id.button_confirm);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (radioGroup.getCheckedRadioButtonId() != -1) {
                    Log.d("ProfileActivity", "onClick: " + radioGroup.getCheckedRadioButtonId());
                    RadioButton radioButton = (RadioButton) dialog.findViewById(radioGroup.getCheckedRadioButtonId());
                    sexField.setText(radioButton.getText().toString());
                }
            }
        });
        dialog.show();
    }

    /**
     * Stores the picked Date in birthDate for submission and shows the picker's Persian short date
     * in the field, a different format path from DateFormatter in fillFields.
     */
    private void showBirthDayDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_number_picker_dialog);
        final PersianDatePicker datePicker = (PersianDatePicker) dialog.findViewById(R.id.persianDatePicker);
        Button button = (Button) dialog.findViewById(R.id.button_confirm);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                birthDate = datePicker.getDisplayDate();
                birthDayField.setText(datePicker.getDisplayPersianDate().getPersianShortDate());
            }
        });
        dialog.show();
    }

    /**
     * Only logs the new value.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Log.d("ProfileActivity", "onValueChange: " + newVal);
    }

    /**
     * Moves focus off the first-name field on every resume, like LoginActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        firstNameField.clearFocus();
        focusLayout.requestFocus();
    }

    /**
     * Takes a ready string instead of a resource id, so server messages can be shown, and anchors
     * the snackbar to the activity_profile root view.
     */
    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_profile), message, Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryTransparent));
        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.RIGHT);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
