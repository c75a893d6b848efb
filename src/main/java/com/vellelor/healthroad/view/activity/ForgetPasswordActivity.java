/*
 * Takes an 11-character phone number, parses it to a long and asks the server to send a
 * verification code for it. On a positive status it opens AuthActivity with that number after half
 * a second and finishes. The send button and both link texts are disabled while a request is
 * pending. They are re-enabled on each validation error and in both callbacks, so the button
 * cannot start a second request in the meantime. The two underlined links leave for
 * RegisterActivity or LoginActivity and finish this screen.
 */
package com.vellelor.healthroad.view.activity;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.vellelor.healthroad.R;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.ResponseStatus;
import com.vellelor.healthroad.api.datamodel.UserIdRequest;
import com.vellelor.healthroad.helper.UiUtils;
import com.wang.avi.AVLoadingIndicatorView;

public class ForgetPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private CoordinatorLayout coordinatorLayout;
    private EditText phoneNumberInput;
    private Button sendButton;
    /**
     * Underlined in initViews so they look like links; both share this activity's click handler.
     */
    private TextView notRegisterText, loginText;
    private AVLoadingIndicatorView loadingIndicator;
    private Context context;

    /**
     * Set only after parsing succeeds. It is read later by the delayed runnable that starts
     * AuthActivity.
     */
    private long phoneNumber;
    private String phoneNumberText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        context = this;
        init();
    }


    private void init() {
        initViews();


    }

    private void initViews() {
        coordinatorLayout = findViewById(R.id.activityForgetPassword);
        phoneNumberInput = findViewById(R.id.editTextPhoneNumber);
        loadingIndicator = findViewById(R.id.avi);
        sendButton = findViewById(R.id.buttonSend);
        sendButton.setOnClickListener(this);
        notRegisterText = findViewById(R.id.textViewNotRegister);
        // OR-ing in UNDERLINE_TEXT_FLAG adds the underline while keeping the paint flags already
        // set.
        notRegisterText.setPaintFlags(notRegisterText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        notRegisterText.setOnClickListener(this);
        loginText = findViewById(R.id.textViewLogin);
        loginText.setPaintFlags(loginText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        loginText.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSend:
                // The three clickable views are disabled before validation. Every early break
                // below re-enables them; otherwise the screen would stay locked.
                UiUtils.hideKeyboard(this);
                sendButton.setEnabled(false);
                notRegisterText.setEnabled(false);
                loginText.setEnabled(false);
                phoneNumberText = phoneNumberInput.getText().toString();
                // Length is checked on the untrimmed text. An empty entry shows the fill-in
                // prompt. Any length other than 11, for example a 10-character entry, shows the
                // wrong-number message and refocuses the field.
                if (phoneNumberText.length() == 0) {
                    sendButton.setEnabled(true);
                    notRegisterText.setEnabled(true);
                    loginText.setEnabled(true);
                    showSnackbar(getString(R.string.lotfan_etelaate_khasteshode_ra_por_konid));
                    break;
                } else if (phoneNumberText.length() != 11) {
                    sendButton.setEnabled(true);
                    notRegisterText.setEnabled(true);
                    loginText.setEnabled(true);
                    showSnackbar(getString(R.string.wrong_phone_number));
                    phoneNumberInput.requestFocus();
                    break;
                }
                // Input of the right length that is not a number, such as one containing letters,
                // lands in the catch and re-enables the views. As a long, a leading zero is not
                // kept.
                try {
                    phoneNumber = Long.parseLong(phoneNumberText.trim());
                } catch (NumberFormatException e) {
                    showSnackbar(getString(R.string.wrong_phone_number));
                    sendButton.setEnabled(true);
                    notRegisterText.setEnabled(true);
                    loginText.setEnabled(true);
                    break;

                }
                Log.d("ForgetPasswordActivity", "onClick: phoneNumber : " + phoneNumber);
                loadingIndicator.setVisibility(View.VISIBLE);
                // The request carries the parsed number as user id.
                UserIdRequest userIdRequest = new UserIdRequest();
                userIdRequest.setUserId(phoneNumber);
                ApiClient.createService(APIService.class)
                        .getVerificationCodeByPN(userIdRequest)
                        .enqueue(new Callback<ResponseStatus>() {
                            @Override
                            public void onResponse(Call<ResponseStatus> call, Response<ResponseStatus> response) {
                                if (response.isSuccessful()) {
                                    // A positive status schedules AuthActivity 500 ms later, with
                                    // the number under "intent_phone_n" and "from_w_a" set to
                                    // false. The server's message below is shown whether the
                                    // status is positive or not.
                                    if (response.body().getStatus()) {
                                        Log.d("ForgetPasswordActivity", "onResponse: post user is successful");
                                        loadingIndicator.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                startActivity(new Intent(context, AuthActivity.class)
                                                        .putExtra("intent_phone_n", phoneNumber)
                                                        .putExtra("from_w_a", false));
                                                finish();

                                            }
                                        }, 500);


                                    }
                                    showSnackbar(response.body().getMessage());
                                } else {
                                    Log.d("ForgetPasswordActivity", "onResponse: post user is Unsuccessful");
                                    showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
                                }

                                // Runs after every response, successful or not, so the indicator
                                // is hidden and the views become usable again.
                                loadingIndicator.setVisibility(View.INVISIBLE);
                                sendButton.setEnabled(true);
                                loginText.setEnabled(true);
                                notRegisterText.setEnabled(true);
                            }

                            @Override
                            public void onFailure(Call<ResponseStatus> call, Throwable throwable) {
                                showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
                                // The no-internet dialog appears on top of the generic snackbar
                                // only when the device reports no connection.
                                if (!UiUtils.isNetworkConnected(context)) UiUtils.showNoInternetDialog(context);
                                Log.d("ForgetPasswordActivity", "onFailure: fail  : " + throwable.toString());
                                loadingIndicator.setVisibility(View.INVISIBLE);
                                sendButton.setEnabled(true);
                                loginText.setEnabled(true);
                                notRegisterText.setEnabled(true);
                            }
                        });


                break;
            case R.id.textViewNotRegister:
                // NO_ANIMATION switches screens without a transition. This screen finishes, so
                // back does not return to it.
                startActivity(new Intent(context, RegisterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                finish();
                break;
            case R.id.textViewLogin:
                // CLEAR_TOP brings an existing LoginActivity in the task forward by removing the
                // activities above it.
                startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
        }

    }

    /**
     * Same styling as the contact screen's helper: long duration, transparent primary background,
     * white right-aligned text.
     */
    private void showSnackbar(String string) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, string, Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryTransparent));
        TextView tv = layout.findViewById(R.id.snackbar_text);
        tv.setGravity(Gravity.RIGHT);
        tv.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
