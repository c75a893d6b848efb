/*
 * Shows a sponsor's page in an embedded WebView and lets the user sign up for that sponsor event.
 * Intent extras supply the page URL, the sponsor's own site, the bonus the event requires and the
 * event id. onCreate reads the stored phone number as the user id, then reads the extras, binds
 * the views, and loads both the page and the local profile, in that order. The register button
 * opens a dialog prefilled from that profile. Its province and town fields open a picker backed by
 * Retrofit calls that set provinceId and cityId, which the dialog's confirm handler sends.
 * Confirming first updates the user's basic data, then registers the user to the event, and on
 * success starts UserService.
 */
package com.vellelor.healthroad.view.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.vellelor.healthroad.R;
import com.vellelor.healthroad.adapter.CityAdapter;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.calls.UserCalls;
import com.vellelor.healthroad.api.datamodel.City;
import com.vellelor.healthroad.api.datamodel.ResponseStatus;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.api.datamodel.UserUpdateRequest;
import com.vellelor.healthroad.api.service.UserService;
import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.PreferenceStore;
import com.vellelor.healthroad.helper.UiUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public class AdverHtmlActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The activity itself, kept so dialogs, adapters, API helpers and the database helper all get
     * the same context.
     */
    private Context context;
    private WebView webView;
    private UserInfo userInfo;
    private Button supportSiteButton;
    private Button registerButton;
    private AVLoadingIndicatorView loadingIndicator;
    private AVLoadingIndicatorView dialogLoadingIndicator;
    /**
     * Both fields are assigned only in showRegisterDialog, and the picker callbacks write to them.
     * The pickers open only from clicks on these two fields, so the dialog always exists by then.
     */
    private EditText provinceEdit;
    private EditText townEdit;
    private UserCalls registerApi;

    /**
     * Ids chosen in the location picker or matched from the prefilled profile names, 0 until set.
     * The confirm handler sends them unchanged in the update request.
     */
    private long provinceId;
    private long cityId;
    private String nationalCode;
    private String townName;
    private String provinceName;
    private String fatherName;
    /**
     * The phone number from PreferenceStore, used as the user id for the local profile lookup and
     * for both server requests.
     */
    private long userId;
    private boolean isFirstLoad = true;
    private boolean isLoading = false;
    private String siteUrl = "";
    private boolean isUserRegistered = false;
    /**
     * The bonus the event requires, -1 when the extra is absent. showRegisterDialog compares it
     * with the profile's bonus.
     */
    private Double bonus;
    /**
     * Sponsor event id sent to registerToSponsorEvent, -1 when the extra is absent.
     */
    private long eventId;
    private String sponsorUrl = " ";
    private boolean isRegistered = false;
    /**
     * Root layout of the latest register dialog. It is the only anchor showSnackbar uses, so
     * snackbars show inside that dialog.
     */
    private RelativeLayout dialogLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adver_html);
        context = this;
        // Read before initialize, because setupWebView loads the local profile by this id.
        userId = new PreferenceStore(context).getPhoneNumber();
        initialize();
    }

    /**
     * The order matters. bindViews needs isUserRegistered and siteUrl from the extras, and
     * setupWebView needs webView and loadingIndicator, which bindViews finds.
     */
    private void initialize() {
        readIntentExtras();
        bindViews();
        setupWebView();
    }

    /**
     * Every key uses the col_ prefix. The primitive reads fall back to false, -1 and -1 when a key
     * is missing.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        sponsorUrl = intent.getStringExtra("col_sponsor_url");
        isUserRegistered=intent.getBooleanExtra("col_is_user_register",false);
        siteUrl = intent.getStringExtra("col_website");
        Log.d("AdverHtmlActivity", "getIntentInfo: siteUrl : "+siteUrl);
        bonus = intent.getDoubleExtra("col_bonus",-1);
        eventId = intent.getLongExtra("col_id", -1);
    }

    /**
     * An already registered user gets the registered label and no click listener, so tapping does
     * nothing. Otherwise the button opens the register dialog through onClick.
     */
    private void bindViews() {
        registerButton=(Button)findViewById(R.id.button_completely_register);
        if (isUserRegistered){
            registerButton.setText(getString(R.string.shoma_dar_in_baste_sabte_name));
        }else {
            registerButton.setOnClickListener(this);
        }

        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avi);
        supportSiteButton = (Button) findViewById(R.id.button_support_site);
        supportSiteButton.setText(siteUrl.replace("http://","").replace("https://",""));
        supportSiteButton.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.web_view_adver_html);
        registerApi = new UserCalls(context);
    }

    /**
     * Without a network connection it shows the no-internet dialog and loads no page.
     */
    private void setupWebView() {
        // The stored profile is loaded online and offline, as the register dialog reads its bonus.
        if (!UiUtils.isNetworkConnected(context)) {
            UiUtils.showNoInternetDialog(context);
        } else {
            // The indicator stays visible until onProgressChanged reports 100.
            loadingIndicator.setVisibility(View.VISIBLE);
            WebSettings settings = webView.getSettings();

            webView.setWebViewClient(new WebViewClient());

            // Clearing the cache, including disk files, together with the app cache being disabled
            // below, makes each visit fetch the page fresh.
            webView.clearCache(true);
            // A 1 percent initial scale, together with the wide viewport and overview mode, lets
            // the page open zoomed out to fit the screen width.
            webView.setInitialScale(1);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);

            webView.setScrollbarFadingEnabled(false);
            settings.setLoadsImagesAutomatically(true);
            settings.setLoadWithOverviewMode(true);
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setAppCacheEnabled(false);

            // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);

            // This client replaces the one set above. Returning false keeps every link the page
            // follows inside this WebView instead of handing it to another app.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                public void onReceivedTitle(WebView view, String title) {
                }

                // Page console output goes to logcat with its line and source. Returning true
                // marks each message as handled.
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    Log.d("AdverHtmlActivity", cm.message() + " -- From line "
                            + cm.lineNumber() + " of "
                            + cm.sourceId());
                    return true;
                }

                // Progress runs from 0 to 100. Only at 100 does the indicator hide and the page
                // become visible.
                public void onProgressChanged(WebView view, int progress) {

                    if (progress == 100) {
                        loadingIndicator.setVisibility(View.INVISIBLE);
                        webView.setVisibility(View.VISIBLE);

                    }
                }
            });

            // The embedded page comes from sponsorUrl. siteUrl is used only by the external
            // browser button.
            webView.loadUrl(sponsorUrl);
        }

            // The helper is closed right after the single profile read. userInfo is then the
            // in-memory copy the register dialog reads.
            DatabaseHelper helper=new DatabaseHelper(context);
            helper.initDatabase();
            userInfo=helper.loadProfile(userId);
            helper.close();

    }

    /**
     * Back starts AdverActivity and finishes this screen, so the WebView's own history is never
     * walked back.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(AdverHtmlActivity.this, AdverActivity.class));
        finish();
    }

    /**
     * One listener serves the activity's buttons and the register dialog's province and town
     * fields, told apart by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_support_site:
                openSiteInBrowser();
                break;

            case R.id.button_completely_register:

                //Open dialog
                showRegisterDialog();
                break;

            case R.id.editTextLivingTown:
                showLocationPicker(false);
                break;

            case R.id.editTextLivingProvince:
                showLocationPicker(true);
                break;
        }
    }

    /**
     * Opens a one-column list dialog. Province mode lists all provinces. Town mode lists the
     * cities of the current provinceId. Picking a province stores its id, shows its name, and
     * enables and clears the town field, so a town name from another province does not stay shown.
     * Picking a town stores cityId and its name. The indicator is hidden only on a successful
     * response, so after a failed call it stays visible over an empty list.
     */
    private void showLocationPicker(boolean isProvince) {
        Dialog locationDialog = new Dialog(context, R.style.Dialog);
        locationDialog.setContentView(R.layout.layout_dialog_city_recycler);
        locationDialog.setCanceledOnTouchOutside(false);
        // Overwritten on each picker, so the callbacks hide the indicator of the most recent
        // picker dialog.
        dialogLoadingIndicator = (AVLoadingIndicatorView) locationDialog.findViewById(R.id.avi2);
        TextView titleTextView = (TextView) locationDialog.findViewById(R.id.textViewTitre);
        RecyclerView recyclerView = (RecyclerView) locationDialog.findViewById(R.id.recyclerViewCity);
        // A staggered grid with one vertical span works as a plain vertical list.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        if (isProvince) {

            titleTextView.setText(getString(R.string.list_ostan));

            // ApiClient creates a new service for each request, and the result arrives
            // asynchronously on the callback.
            APIService apiService = ApiClient.createService(APIService.class);
            Call<ArrayList<City>> call = apiService.getProvinces(0);
            call.enqueue(new Callback<ArrayList<City>>() {
                @Override
                public void onResponse(Call<ArrayList<City>> call, Response<ArrayList<City>> response) {
                    if (response.isSuccessful()) {
                        ArrayList<City> list = response.body();
                        dialogLoadingIndicator.setVisibility(View.INVISIBLE);
                        CityAdapter adapter = new CityAdapter(context, list, new CityAdapter.OnCitySelectedListener() {
                            @Override
                            public void onCitySelected(long id, String name) {

                                locationDialog.dismiss();
                                provinceId = id;
                                provinceEdit.setText(name);
                                townEdit.setEnabled(true);
                                townEdit.setText("");
                            }
                        });
                        recyclerView.setAdapter(adapter);
                        Log.d("AdverHtmlActivity", "onResponse: get province : succ");
                    } else {
                        Log.d("AdverHtmlActivity", "onResponse: get province : unsucc ");
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<City>> call, Throwable t) {
                    Log.d("AdverHtmlActivity", "onFailure: get province error : " + t.toString());
                }
            });

        } else {

            titleTextView.setText(getString(R.string.list_shahra));

            APIService apiService = ApiClient.createService(APIService.class);
            // Uses provinceId as it stands when the picker opens. The town field stays disabled
            // until a province name is present, so a province has usually been chosen or matched
            // by then.
            Call<ArrayList<City>> call = apiService.getCitiesByProvinceId(1, provinceId);
            call.enqueue(new Callback<ArrayList<City>>() {
                @Override
                public void onResponse(Call<ArrayList<City>> call, Response<ArrayList<City>> response) {
                    if (response.isSuccessful()) {
                        Log.d("AdverHtmlActivity", "onResponse: get Cities is succ");
                        dialogLoadingIndicator.setVisibility(View.INVISIBLE);
                        ArrayList<City> list = response.body();
                        CityAdapter adapter = new CityAdapter(context,
                                list,
                                new CityAdapter.OnCitySelectedListener() {
                                    @Override
                                    public void onCitySelected(long id, String name) {
                                        locationDialog.dismiss();
                                        cityId = id;
                                        townEdit.setText(name);
                                    }
                                });
                        recyclerView.setAdapter(adapter);
                    } else {
                        Log.d("AdverHtmlActivity", "onResponse: get Cities is unsucc");
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<City>> call, Throwable t) {
                    Log.d("AdverHtmlActivity", "onFailure: get cities is failed : " + t.toString());
                }
            });

        }
        // Shown at once, before the list arrives. The indicator covers the wait.
        locationDialog.show();
    }


    private void openSiteInBrowser() {
        try {
            if (!siteUrl.startsWith("http://") && !siteUrl.startsWith("https://"))
                siteUrl = "http://" + siteUrl;
            Log.d("AdverHtmlActivity", "setupWebSite: siteUrl : " + siteUrl);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl));
            startActivity(browserIntent);
        } catch (ActivityNotFoundException exception) {
            Log.d("AdverHtmlActivity", "setupWebSite: error : " + exception.toString());
        }
    }

    /**
     * Each call builds a new dialog and rebinds townEdit, provinceEdit and dialogLayout, so the
     * pickers and snackbars always target the newest dialog.
     */
    private void showRegisterDialog() {
        Dialog completelyRegisterDialog = new Dialog(context, R.style.Dialog);
        completelyRegisterDialog.setContentView(R.layout.layout_dialog_completely_register);

        completelyRegisterDialog.setCanceledOnTouchOutside(false);

        EditText nationalCodeEdit = (EditText) completelyRegisterDialog.findViewById(R.id.editTextNationalCode);
        townEdit = (EditText) completelyRegisterDialog.findViewById(R.id.editTextLivingTown);
        townEdit.setOnClickListener(this);
        provinceEdit = (EditText) completelyRegisterDialog.findViewById(R.id.editTextLivingProvince);
        provinceEdit.setOnClickListener(this);
        EditText fatherNameEdit = (EditText) completelyRegisterDialog.findViewById(R.id.editTextFatherName);

        dialogLayout = (RelativeLayout) completelyRegisterDialog.findViewById(R.id.relativeLayoutDialogReg);
        final AVLoadingIndicatorView dialogIndicator = (AVLoadingIndicatorView) completelyRegisterDialog.findViewById(R.id.avi2);

        //Get user info
        if (userInfo != null) {
            // The profile values fill the fields immediately. The ids behind them are resolved
            // asynchronously below.
            nationalCodeEdit.setText(userInfo.getNationalCode());
            fatherNameEdit.setText(userInfo.getFatherName());
            townEdit.setText(userInfo.getCityId());
            provinceEdit.setText(userInfo.getProvinceId());

            APIService apiService = ApiClient.createService(APIService.class);
            Call<ArrayList<City>> call = apiService.getProvinces(0);
            call.enqueue(new Callback<ArrayList<City>>() {
                @Override
                public void onResponse(Call<ArrayList<City>> call, Response<ArrayList<City>> response) {
                    if (response.isSuccessful()) {
                        ArrayList<City> list = response.body();
                        for (int i = 0; i < list.size(); i++) {
                            City city = list.get(i);
                            // The province text is matched against the names in the province list.
                            // provinceId is set only on an exact match, and the first match wins.
                            // With no match or a failed call it keeps its previous value, 0 by
                            // default. The prefilled town is then matched in that province's
                            // cities the same way, so keeping it keeps its cityId.
                            if (provinceEdit.getText().toString().equals(city.getName())) {
                                provinceId = city.getId();
                                // A second request runs only for the matched province and looks
                                // for the prefilled town name among its cities.
                                ApiClient.createService(APIService.class).getCitiesByProvinceId(1, provinceId).enqueue(new Callback<ArrayList<City>>() {
                                    @Override
                                    public void onResponse(Call<ArrayList<City>> call, Response<ArrayList<City>> response) {
                                        if (response.isSuccessful())
                                            for (City town : response.body())
                                                if (townEdit.getText().toString().equals(town.getName())) {
                                                    cityId = town.getId();
                                                    break;
                                                }
                                    }

                                    @Override
                                    public void onFailure(Call<ArrayList<City>> call, Throwable t) {

                                    }
                                });
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<City>> call, Throwable t) {

                }
            });

        }

        // Checked right after prefilling, before any lookup returns. An empty province keeps the
        // town field disabled until the picker sets a province and re-enables it.
        if (provinceEdit.getText().length() <= 0) {
            townEdit.setEnabled(false);
        }

        final Button confirmButton = (Button) completelyRegisterDialog.findViewById(R.id.buttonConfirm);

        // The user's bonus is below what this plan requires
        if (userInfo.getBonus() < bonus) {
            Toast.makeText(context, getString(R.string.bon_hamrah_shoma_bataye_sabte_name_darin), Toast.LENGTH_SHORT).show();
            // The re-enable runs 3000 ms later on the UI thread through the button's own message
            // queue.
            confirmButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    confirmButton.setEnabled(true);
                }
            }, 3000);

        } else {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling first stops repeated taps from sending duplicate requests. Every
                    // failure path below turns the button back on.
                    confirmButton.setEnabled(false);
                    nationalCode = nationalCodeEdit.getText().toString();
                    fatherName = fatherNameEdit.getText().toString();
                    townName = townEdit.getText().toString();
                    provinceName = provinceEdit.getText().toString();

                    // All four text fields are required. For example, an empty father name shows
                    // the snackbar, re-enables the button and sends nothing. The ids are not
                    // checked here.
                    if (nationalCode.equals("") || townName.equals("") || provinceName.equals("") || fatherName.equals("")) {
                        showSnackbar(getResources().getString(R.string.lotfan_etelaate_khasteshode_ra_por_konid));

                        confirmButton.setEnabled(true);
                        return;
                    }

                    dialogIndicator.setVisibility(View.VISIBLE);

                    // The request carries the ids, not the typed names. The names serve only the
                    // emptiness check above.
                    UserUpdateRequest updateRequest = new UserUpdateRequest();
                    updateRequest.setId(userId);
                    updateRequest.setNationalCode(nationalCode);
                    updateRequest.setFatherName(fatherName);
                    updateRequest.setCityId(cityId);
                    updateRequest.setProvinceId(provinceId);

                    // Two steps run in sequence. Registration to the event starts only after the
                    // profile update returns a true status, so a stored update can still be
                    // followed by a failed registration.
                    registerApi.updateUserBasic(updateRequest, new UserCalls.UpdateCallback() {
                        @Override
                        public void onSuccess(Response<ResponseStatus> response) {
                            if (response.isSuccessful()) {
                                Log.d("AdverHtmlActivity", "onResponse: put user is successful");
                                // A true status in the body means the server accepted the update.
                                // False carries a message that is shown to the user.
                                if (response.body().getStatus()) {

                                    //register user
                                    APIService apiService = ApiClient.createService(APIService.class);
                                    Call<ResponseStatus> call = apiService.registerToSponsorEvent(userId, eventId);
                                    call.enqueue(new Callback<ResponseStatus>() {
                                        @Override
                                        public void onResponse(Call<ResponseStatus> call, Response<ResponseStatus> response) {
                                            if (response.isSuccessful()) {
                                                Log.d("AdverHtmlActivity", "onResponse: register is succ ");
                                                if (response.body().getStatus()) {
                                                    showSnackbar(getString(R.string.sabtenam_shoma_ba_movafaghiyat_anjam_shod));
                                                    // After a successful registration, UserService is
                                                    // started with a plain intent.
                                                    startUserService();
                                                    // The dialog closes 500 ms later, so the success
                                                    // snackbar anchored inside it shows briefly first.
                                                    dialogIndicator.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            completelyRegisterDialog.dismiss();
                                                            dialogIndicator.setVisibility(View.INVISIBLE);
                                                            isRegistered = true;
                                                        }
                                                    }, 500);
                                                    // The main button takes the registered label and
                                                    // stops taking clicks, so the dialog cannot be
                                                    // reopened from it.
                                                    registerButton.setText(getString(R.string.shoma_dar_in_baste_sabte_name));
                                                    registerButton.setClickable(false);
                                                } else {
                                                    // The server refused the registration. Its message
                                                    // is shown and the user may retry.
                                                    showSnackbar(response.body().getMessage());
                                                    dialogIndicator.setVisibility(View.INVISIBLE);
                                                    confirmButton.setEnabled(true);
                                                }
                                            } else {
                                                Log.d("AdverHtmlActivity", "onResponse: register is not succ");
                                                showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
                                                dialogIndicator.setVisibility(View.INVISIBLE);
                                                confirmButton.setEnabled(true);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseStatus> call, Throwable t) {
                                            confirmButton.setEnabled(true);
                                            dialogIndicator.setVisibility(View.INVISIBLE);
                                            showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
                                        }
                                    });

                                } else {
                                    // The profile update was refused. The server's message is
                                    // shown and no registration is attempted.
                                    showSnackbar(response.body().getMessage());
                                    dialogIndicator.setVisibility(View.INVISIBLE);
                                    confirmButton.setEnabled(true);
                                }

                            } else {
                                Log.d("AdverHtmlActivity", "onResponse: put user is unSuccessful");
                                showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
                                dialogIndicator.setVisibility(View.INVISIBLE);
                                confirmButton.setEnabled(true);
                            }
                        }

                        @Override
                        public void onFailure() {
                            confirmButton.setEnabled(true);
                            showSnackbar(getResources().getString(R.string.khata_dar_barghariye_ertebat));
                            dialogIndicator.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
            completelyRegisterDialog.show();
        }
    }

    /**
     * Called only after a successful event registration.
     */
    private void startUserService(){
        Intent intent = new Intent(context, UserService.class);
        startService(intent);
    }

    /**
     * Builds a long snackbar on dialogLayout, with right-aligned white text on the translucent
     * primary colour. It relies on showRegisterDialog having set dialogLayout first.
     */
    private void showSnackbar(String message) {
        Snackbar snackBar = Snackbar.make(dialogLayout, message, Snackbar.LENGTH_LONG);
        // The snackbar's view is cast to the design library's SnackbarLayout so its background and
        // text view can be restyled before showing.
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackBar.getView();
        layout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryTransparent));
        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.RIGHT);
        textView.setTextColor(Color.WHITE);
        snackBar.show();
    }


}
