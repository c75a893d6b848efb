/*
 * Builds the contact form in onCreate and loads the stored main banner behind it. On a click of
 * the send button it trims both fields and posts them, with the stored phone number as user id,
 * through an asynchronous Retrofit callback. The loading indicator is shown before the request and
 * hidden in each callback branch. A positive status also returns to MainActivity after one second
 * through onBackPressed. Every message to the user, including the server's own text, goes through
 * the shared right-aligned snackbar helper.
 */
package com.vellelor.healthroad.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.squareup.picasso.Picasso;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.PreferenceStore;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.ContactUsMessage;
import com.vellelor.healthroad.api.datamodel.ResponseStatus;
import com.vellelor.healthroad.helper.StoragePaths;
import com.vellelor.healthroad.helper.UiUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;

/**
 * Screen for sending a subject and message to the server under the stored phone number. It also
 * marks its own item as checked in the navigation drawer.
 */
public class ContactUsActivity extends BaseRelativeActivity implements View.OnClickListener {
    private CoordinatorLayout coordinatorLayout;
    private ImageView backgroundImage;
    private EditText subjectInput;
    private EditText messageInput;
    private Button sendButton;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Holds this activity, set in onCreate. The anonymous callbacks need a Context, and `this`
     * inside them would refer to the anonymous class.
     */
    private Context context;

    /**
     * Trimmed inputs of the last send attempt; they stay empty strings until the first click.
     */
    private String subject = "";
    private String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        context = this;
        // context must be assigned before initViews, which passes it to Picasso and
        // PreferenceStore.
        initViews();

    }

    private void initViews() {
        coordinatorLayout = findViewById(R.id.coordinatorContactUsRoot);
        backgroundImage = findViewById(R.id.imageViewContactUs);
        // The banner path is the banners directory joined with the file name kept in preferences.
        // If that file cannot be loaded, Picasso shows the mainbg drawable instead.
        Picasso.with(context).load(new File(StoragePaths.getBannersDir(context) + File.separator + new PreferenceStore(context).getMainBannerFileName())).error(R.drawable.mainbg).into(backgroundImage);
        subjectInput = findViewById(R.id.textViewContactUsSubject);
        messageInput = findViewById(R.id.editTextContactUsMessage);
        // setNestedScrollingEnabled exists on View only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            messageInput.setNestedScrollingEnabled(true);
        sendButton = findViewById(R.id.buttonContactUsSend);
        sendButton.setOnClickListener(this);
        loadingIndicator = findViewById(R.id.avi);

        // navigationView comes from BaseRelativeActivity; this marks the contact entry of its menu
        // as the current screen.
        navigationView.getMenu().findItem(R.id.navigation_view_contact_us).setChecked(true);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when none was open does it start MainActivity and
        // finish this screen, so this activity is not left on the back stack.
        if (!closeDrawerIfOpen())
        {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

    }

    @Override
    public void onClick(View view) {

        // Only the send button is registered with this listener; any other id falls through with
        // no effect.
        switch (view.getId()) {
            case R.id.buttonContactUsSend:
                sendContactMessage();
                break;


        }
    }

    private void sendContactMessage() {
        subject = subjectInput.getText().toString().trim();
        message = messageInput.getText().toString().trim();
        // Both trimmed fields must be non-empty. A field holding only spaces counts as empty and
        // shows the fill-in prompt without sending any request.
        if (subject.length() > 0 && message.length() > 0) {
            loadingIndicator.setVisibility(View.VISIBLE);
            ContactUsMessage contactMessage = new ContactUsMessage();
            // The user id sent is the phone number saved in PreferenceStore, not anything typed on
            // this screen.
            contactMessage.setUserId(new PreferenceStore(context).getPhoneNumber());
            contactMessage.setSubject(subject);
            contactMessage.setMessage(message);
            // enqueue runs the POST off the main thread, and Retrofit on Android delivers these
            // callbacks on the main thread, so views can be touched directly inside them.
            ApiClient.createService(APIService.class)
                    .postContactUsMessage(contactMessage)
                    .enqueue(new Callback<ResponseStatus>() {
                        @Override
                        public void onResponse(Call<ResponseStatus> call, Response<ResponseStatus> response) {
                            // isSuccessful covers HTTP 2xx codes; the body's status then tells
                            // whether the server accepted the message.
                            if (response.isSuccessful()) {
                                if (response.body().getStatus()) {
                                    showSnackbar(getString(R.string.payam_shoma_ba_movafaghiyat_ersal_shode));
                                    // The indicator stays visible for 1000 ms so the success
                                    // snackbar can be seen. Then onBackPressed runs the same
                                    // drawer-or-MainActivity logic as the back key.
                                    loadingIndicator.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingIndicator.setVisibility(View.INVISIBLE);
                                            onBackPressed();
                                        }
                                    }, 1000);
                                } else {
                                    // When the server rejects the message, its own message text is
                                    // shown.
                                    showSnackbar(response.body().getMessage());
                                    loadingIndicator.setVisibility(View.INVISIBLE);
                                }

                                Log.d("ContactUsActivity", "onResponse: post contact us succ ");
                            } else {
                                showSnackbar(getString(R.string.khata_dar_barghariye_ertebat));
                                loadingIndicator.setVisibility(View.INVISIBLE);
                                Log.d("ContactUsActivity", "onResponse: post contact us un succ");
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseStatus> call, Throwable throwable) {
                            Log.d("ContactUsActivity", "onFailure: post contact us fail");
                            loadingIndicator.setVisibility(View.INVISIBLE);
                            // After a transport failure, the network check picks the text: the
                            // generic connection error if the device is online, the internet error
                            // if it is not.
                            if (UiUtils.isNetworkConnected(context))
                                showSnackbar(getString(R.string.khata_dar_barghariye_ertebat));
                            else
                                showSnackbar(getString(R.string.khata_dar_barghariye_ertebat_ba_internet));
                        }
                    });
        } else showSnackbar(getString(R.string.lotfan_etelaate_khasteshode_ra_por_konid));


    }

    /**
     * Builds a long snackbar on the coordinator layout with the transparent primary background and
     * white, right-aligned text.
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
