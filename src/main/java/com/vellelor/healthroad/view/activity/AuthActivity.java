/*
 * Drives an account verification screen where the user enters a code sent for a phone number and a
 * password twice. Inputs are checked on the device before any remote call is made. The phone
 * number and a flag arrive as intent extras. onClick then runs either a resend request or a chain
 * of two asynchronous Retrofit calls: verify the code, then fetch the user's profile. A successful
 * chain stores the credentials and the logged-in flag in PreferenceStore, saves the profile
 * through DatabaseHelper and opens MainActivity, with results shown through showSnackbar.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.vellelor.healthroad.R;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.ResponseStatus;
import com.vellelor.healthroad.api.datamodel.UserIdRequest;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.PreferenceStore;
import com.vellelor.healthroad.helper.UiUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;

import okhttp3.ResponseBody;

public class AuthActivity extends AppCompatActivity implements View.OnClickListener {
	private EditText authCodeInput;
	private EditText passwordInput;
	private EditText retypePasswordInput;
	private TextView resendCodeTextView;
	private String authCode;
	private String password;
	private String retypedPassword;
	private LinearLayout focusLayout;
	private Button enterButton;
	/**
	 * Read from the "intent_phone_n" extra; it stays -1 when that extra is absent.
	 */
	private long phoneNumber;
	private AVLoadingIndicatorView loadingIndicator;
	/**
	 * Read from "from_w_a" and passed on to MainActivity as "f_t_reg" after a successful
	 * verification.
	 */
	private boolean fromRegistration;
	/**
	 * Holds this activity so the anonymous callbacks and showSnackbar can use it as a Context.
	 */
	private Context context;
	private CoordinatorLayout coordinatorLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_auth);
		// Set before any click can occur, since every callback and showSnackbar reads it.
		context = this;
		
		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Moving focus to the layout keeps the code field from grabbing focus, and so the
		// keyboard, on each resume.
		authCodeInput.clearFocus();
		focusLayout.requestFocus();
	}

	/**
	 * Setup views and any other variable needed
	 */
	private void initialize() {
		readIntentExtras();
		bindViews();
	}

	/**
	 * Read Parameters passed to activity
	 */
	private void readIntentExtras() {
		fromRegistration = getIntent().getBooleanExtra("from_w_a", false);
		phoneNumber = getIntent().getLongExtra("intent_phone_n", -1);
	}

	/**
	 * Assign views to variables
	 */
	private void bindViews() {
		focusLayout = (LinearLayout) findViewById(R.id.linearLayout_focus);

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_auth);

		authCodeInput = (EditText) findViewById(R.id.edit_text_auth_code);
		resendCodeTextView = (TextView) findViewById(R.id.resending_confirm_code);
		// Adds the underline flag to the existing paint flags so the text reads as a link.
		resendCodeTextView.setPaintFlags(resendCodeTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		resendCodeTextView.setOnClickListener(this);
		passwordInput = (EditText) findViewById(R.id.edit_text_password);
		retypePasswordInput = (EditText) findViewById(R.id.edit_text_retype_password);
		loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avi);
		enterButton = (Button) findViewById(R.id.button_enter);
		enterButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.resending_confirm_code:
				// Disabled until one of the callbacks runs, so repeated taps cannot queue
				// duplicate resend requests while one is in flight.
				resendCodeTextView.setEnabled(false);
				loadingIndicator.setVisibility(View.VISIBLE);
				UserIdRequest userIdRequest = new UserIdRequest();
				userIdRequest.setUserId(phoneNumber);
				ApiClient.createService(APIService.class).getVerificationCodeByPN(userIdRequest).enqueue(new Callback<ResponseStatus>() {
					@Override
					public void onResponse(Call<ResponseStatus> call, Response<ResponseStatus> response) {
						resendCodeTextView.setEnabled(true);
						loadingIndicator.setVisibility(View.INVISIBLE);
						if (response.isSuccessful()) {
							ResponseStatus responseStatus = response.body();
                            // Concatenating with "" turns a null message into the text "null"
                            // instead of passing null to the Snackbar.
                            showSnackbar(responseStatus.getMessage() + "");
						} else {
                            showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
							Log.d("AuthActivity", "onResponse: not successful");
						}
					}

					@Override
					public void onFailure(Call<ResponseStatus> call, Throwable t) {
						resendCodeTextView.setEnabled(true);
						loadingIndicator.setVisibility(View.INVISIBLE);
                        showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
						Log.d("AuthActivity", "onFailure: fail");
						// Connectivity is checked only after a failure, to add the no-internet
						// dialog when that is the likely cause.
						if (!UiUtils.isNetworkConnected(context)) {
							UiUtils.showNoInternetDialog(context);
						}
					}
				});
				break;
			case R.id.button_enter:
				// Disabled at the start of handling; each branch that reports a result re-enables
				// it, so a second tap cannot start another request meanwhile.
				enterButton.setEnabled(false);
				// Trimmed before the digits are normalized; a code of only spaces becomes empty
				// and fails the check below.
				authCode = UiUtils.toEnglishDigits(authCodeInput.getText().toString().trim());
				password = passwordInput.getText().toString().trim();
				retypedPassword = retypePasswordInput.getText().toString().trim();

				// Checks run in order: all three fields are non-empty, the password has at least 4
				// characters, then both passwords match. For example, "abc" typed twice fails the
				// length check and never reaches the comparison.
				if (authCode.length() != 0 && password.length() != 0 && retypedPassword.length() != 0) {
					if (password.length() >= 4) {
						if (password.equals(retypedPassword)) {

							loadingIndicator.setVisibility(View.VISIBLE);
							// The phone number, normalized code and password go to
							// verifyVerificationCode, and the reply body is read as raw text
							// rather than as a model.
							ApiClient.createService(APIService.class).verifyVerificationCode(phoneNumber, authCode, password, "38.38478,74.6353").enqueue(new Callback<ResponseBody>() {
								@Override
								public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
									if (response.isSuccessful()) {

										try {
											// string() reads the whole body once and may throw
											// IOException, hence the surrounding try.
											String isValid = response.body().string(); // "true" if code is valid

											// Only the exact text "true" counts as valid; "True"
											// or "true" followed by a newline is treated as a
											// wrong code.
											if (isValid.equals("true")) {
												// Credentials and the logged-in flag are stored
												// before the profile fetch, so they remain stored
												// even if that fetch fails.
												PreferenceStore preferenceStore = new PreferenceStore(context);
												preferenceStore.setPhoneNumber(phoneNumber);
												preferenceStore.setPassword(password);
												preferenceStore.setLoggedIn(true);
												// Get user
												ApiClient.createService(APIService.class).getUserByPhoneNumber(phoneNumber).enqueue(new Callback<UserInfo>() {
													@Override
													public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
														if (response.isSuccessful()) {
															// Navigation is posted with a 1500 ms delay, while
															// the profile is saved synchronously below in this
															// same callback. The save therefore finishes before
															// run() can execute.
															loadingIndicator.postDelayed(new Runnable() {
																@Override
																public void run() {
																	loadingIndicator.setVisibility(View.INVISIBLE);
																	enterButton.setEnabled(true);
																	// FLAG_ACTIVITY_CLEAR_TOP together with finish()
																	// takes this screen off the back stack, so Back does
																	// not return to it.
																	startActivity(new Intent(AuthActivity.this, MainActivity.class)
																		.putExtra("f_t_reg", fromRegistration)
																		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
																	finish();
																}
															}, 1500);
															UserInfo userInfo = response.body();
															DatabaseHelper databaseHelper = new DatabaseHelper(context);
															databaseHelper.initDatabase();
															// The phone number overwrites the profile's id
															// before saving, so the stored profile is keyed by
															// it.
															userInfo.setId(phoneNumber);
															// saveProfile is called between initDatabase and
															// close, so the helper is opened and released within
															// this callback.
															databaseHelper.saveProfile(userInfo);
															databaseHelper.close();
														} else {
															loadingIndicator.setVisibility(View.INVISIBLE);
															enterButton.setEnabled(true);
															showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
														}
													}

													@Override
													public void onFailure(Call<UserInfo> call, Throwable t) {
														loadingIndicator.setVisibility(View.INVISIBLE);
														enterButton.setEnabled(true);
														showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
													}
												});
											} else {
												loadingIndicator.setVisibility(View.INVISIBLE);
												enterButton.setEnabled(true);
												// A separate message from the network-error one: the
												// server answered, but it did not confirm the code.
												showSnackbar(getResources().getString(R.string.code_tayid_varedshode_eshtebah_ast));
											}

										} catch (IOException e) {
											e.printStackTrace();
										}
									} else {
										loadingIndicator.setVisibility(View.INVISIBLE);
										enterButton.setEnabled(true);
                                        showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
										Log.d("AuthActivity", "onResponse: not successful");
									}
								}

								@Override
								public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
									loadingIndicator.setVisibility(View.INVISIBLE);
									enterButton.setEnabled(true);
									Log.d("AuthActivity", "onFailure: fail");
									if (!UiUtils.isNetworkConnected(context)) {
										UiUtils.showNoInternetDialog(context);
									}
								}
							});
                        } else {
							enterButton.setEnabled(true);
                            showSnackbar(getResources().getString(R.string.ramz_obor_ba_tekrare_an_yeksan_nist));
							// Focus moves to the retype field so the user can correct the mismatch
							// directly.
							retypePasswordInput.requestFocus();
						}
                    } else {
                        showSnackbar(getResources().getString(R.string.hadeaghal_ramze_obor_4));
						enterButton.setEnabled(true);
					}
                } else {
					enterButton.setEnabled(true);
                    showSnackbar(getResources().getString(R.string.lotfan_etelaate_khasteshode_ra_por_konid));
				}

				break;
		}
	}

	/**
	 * Builds a long-duration Snackbar anchored to the CoordinatorLayout and tints its background
	 * with colorPrimaryTransparent. It then styles the support library's own snackbar_text view
	 * with white, right-aligned text.
	 */
	private void showSnackbar(String message) {
		Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
		Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
		snackbarLayout.setBackgroundColor(
				ContextCompat.getColor(context, R.color.colorPrimaryTransparent));
		TextView textView = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
		textView.setGravity(Gravity.RIGHT);
		textView.setTextColor(Color.WHITE);
		snackbar.show();
	}
}
