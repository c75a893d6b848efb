package com.vellelor.healthroad.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Response;

import com.squareup.picasso.Picasso;
import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.MyApplication;
import com.vellelor.healthroad.PreferenceStore;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.StickyService;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.Message;
import com.vellelor.healthroad.api.datamodel.NewsItem;
import com.vellelor.healthroad.api.datamodel.Trip;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.erv.FrequentlyQuestionActivity;
import com.vellelor.healthroad.helper.CustomTypefaceSpan;
import com.vellelor.healthroad.helper.StoragePaths;
import com.vellelor.healthroad.helper.UiUtils;
import com.vellelor.healthroad.pedometer.MainMapService;

import java.io.File;
import java.util.ArrayList;

/**
 * Base activity that places the child layout inside a drawer layout with a toolbar
 * and a navigation view.
 */
public class BaseRelativeActivity extends AppCompatActivity {

    private final static String TAG = "BaseRelativeActivity";

    private CoordinatorLayout containerLayout;
    public DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ImageView navigationHeaderImage;
    protected NavigationView navigationView;

    private TextView eventNotifCountView;
    private ImageButton eventButton;
    private int eventCount = 0;

    private TextView mailNotifCountView;
    private ImageButton mailButton;
    private int mailCount = 0;

    private TextView sponsorNotifCountView;
    private ImageButton sponsorButton;
    private int sponsorCount = 0;

    private ActionBarDrawerToggle drawerToggle;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
    }

    @Override
    public void setContentView(int layoutResID) {
        Log.d(TAG, "setContentView: ");
        // context is assigned here, not in onCreate. loadNotifications, getUserProfile,
        // getTotalDistance and the exit item all use it, so they need setContentView to have run
        // first.
        context = this;
        initViews();
        loadNotifications();

        FrameLayout activityContainer = (FrameLayout) drawerLayout.findViewById(R.id.activity_content);
        getLayoutInflater().inflate(layoutResID, activityContainer, true);
        super.setContentView(drawerLayout);

        // initToolbar has already set the toolbar as the action bar; setting it again would replace
        // the navigation listener that opens the right-hand drawer. The empty title stops the
        // activity label from showing.
        if (shouldShowToolbar()) {
            setTitle("");
        } else {
            toolbar.setVisibility(View.GONE);
        }

        // Runs last because it looks the header image up through the activity, which only finds
        // drawer views after super.setContentView(drawerLayout).
        loadHeaderImage();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
    }

    /**
     * Sends two independent requests, one for events and one for mails. Each request counts the
     * unread items in its response and passes the count to its setter, which rebuilds the menu
     * badges. An unsuccessful response or a failed call leaves the previous count as it was. The
     * sponsor count is set to 0 right away on every call.
     */
    public void loadNotifications() {

        // events
        long phoneNumber = new PreferenceStore(context).getPhoneNumber();
        ApiClient.createService(APIService.class).getUserEventByPn(phoneNumber)
                .enqueue(new retrofit2.Callback<ArrayList<NewsItem>>() {
                    @Override
                    public void onResponse(retrofit2.Call<ArrayList<NewsItem>> call, Response<ArrayList<NewsItem>> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG,
                                    "onResponse: getUserMessage to set notif is succ");
                            ArrayList<NewsItem> events = response.body();

                            // The counter is reset before counting so a repeated call does not add
                            // to the previous total. An empty list yields 0, which hides the
                            // badge.
                            unreadEventCount = 0;
                            for (int index = 0; index < events.size(); index++) {
                                if (!events.get(index).getIsRead()) {
                                    unreadEventCount++;
                                }
                            }

                            setEventNotifCount(unreadEventCount);
                        } else {
                            Log.d(TAG, "onResponse: getUserMessage to set notif is un succ");
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ArrayList<NewsItem>> call, Throwable t) {
                    }
                });


        // mails
        ApiClient.createService(APIService.class).getUserMessageByPn(phoneNumber)
                .enqueue(new retrofit2.Callback<ArrayList<Message>>() {
                    @Override
                    public void onResponse(retrofit2.Call<ArrayList<Message>> call, Response<ArrayList<Message>> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG,
                                    "onResponse: getUserMessage to set notif is succ");
                            ArrayList<Message> messages = response.body();

                            // Same reset as for events, so each call reports only the unread mails
                            // of its own response.
                            unreadMessageCount = 0;
                            for (int index = 0; index < messages.size(); index++) {
                                if (!messages.get(index).getIsRead()) {
                                    unreadMessageCount++;
                                }
                            }

                            setMailNotifCount(unreadMessageCount);
                        } else {
                            Log.d(TAG, "onResponse: getUserMessage to set notif is un succ");
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ArrayList<Message>> call, Throwable t) {
                    }
                });

        // sponsors
        setSponsorNotifCount(0);
    }

    public UserInfo getUserProfile() {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.initDatabase();
        PreferenceStore preferenceStore = new PreferenceStore(context);
        UserInfo userInfo = databaseHelper.loadProfile(preferenceStore.getPhoneNumber());
        databaseHelper.close();
        return userInfo;
    }

    /**
     * Sums the distance of every unsynced walk and adds the profile's total walking distance, with
     * a null total counted as 0. Example: unsynced walks of 120 and 80 plus a profile total of 1000
     * give 1200. The sum is kept as a long and only turned into a float on return.
     */
    public float getTotalDistance() {
        long total = 0;
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.initDatabase();
        long phonenumber = new PreferenceStore(context).getPhoneNumber();
        UserInfo userInfo = databaseHelper.loadProfile(phonenumber);
        ArrayList<Trip> walks = databaseHelper.loadUnsyncedWalks(phonenumber);
        // The walks are already in the list, so the database can be closed before summing.
        databaseHelper.close();
        if (walks.size() > 0) {
            for (int index = 0; index < walks.size(); index++) {
                total += walks.get(index).getDistance();
            }
        }
        // userInfo is used without a check, so a profile must be stored for the current phone
        // number.
        Long profileWalk = userInfo.getTotalWalkingDistance();
        if (profileWalk == null) {
            profileWalk = 0L;
        }
        return total + profileWalk;
    }

    /**
     * Close the drawer if it is open and return true. Return false otherwise.
     */
    public boolean closeDrawerIfOpen() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            return true;
        } else {
            return false;
        }
    }

    private void initViews() {
        initDrawer();
        initToolbar();
        initNavigation();
    }

    private void initDrawer() {
        // Inflated with no parent because this layout itself becomes the activity's content view
        // in setContentView.
        drawerLayout = (DrawerLayout) getLayoutInflater()
                .inflate(R.layout.activity_relative_base, null);

        // close the drawer before switching the contents
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
            drawerLayout.closeDrawer(Gravity.RIGHT);

        containerLayout = (CoordinatorLayout) drawerLayout.findViewById(R.id.container_layout);
        toolbar = (Toolbar) drawerLayout.findViewById(R.id.toolbar);
        navigationView = (NavigationView) drawerLayout.findViewById(R.id.navigationView);

        // set the drawer width inflated to 0.75 screen width.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // 0.75 of the screen width in pixels, for example 1080 px gives 810 px. The width is
        // written into the layout params before the view is laid out.
        navigationView.getLayoutParams().width = (int) (width * 0.75);
    }

    public void loadHeaderImage() {
        navigationHeaderImage = (ImageView) findViewById(R.id.navigation_header_image);
        // The header image is the main banner's file inside the banners directory.
        Picasso.with(context)
                .load(new File(StoragePaths.getBannersDir(context) + File.separator + new PreferenceStore(context).getMainBannerFileName()))
                .error(R.drawable.mainbg)
                .into(navigationHeaderImage);
    }

    /**
     * Overidde this method if the child activity doesen't want to display a toolbar
     */
    protected boolean shouldShowToolbar() {
        return true;
    }

    /**
     * The 200 ms delay is counted from the moment this is posted, after the next activity has been
     * started. The Handler is created on the thread that calls this method, the main thread for
     * the menu listener.
     */
    private void closeDrawerDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                drawerLayout.closeDrawers();
            }
        }, 200);
    }

    private void initNavigation() {

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.navigation_view_main_page:
                        BaseRelativeActivity.this.startActivity(new Intent(BaseRelativeActivity.this, MainActivity.class));
                        closeDrawerDelayed();
                        break;
                    case R.id.navigation_view_info_activity:
                        BaseRelativeActivity.this.startActivity(new Intent(BaseRelativeActivity.this, InfoActivity.class));
                        closeDrawerDelayed();
                        break;
                    case R.id.navigation_view_sponcer:
                        BaseRelativeActivity.this.startActivity(new Intent(BaseRelativeActivity.this, AdverActivity.class));
                        closeDrawerDelayed();
                        break;
                    case R.id.navigation_view_profile:
                        BaseRelativeActivity.this.startActivity(new Intent(BaseRelativeActivity.this, ProfileActivity.class));
                        closeDrawerDelayed();
                        break;
                    case R.id.navigation_view_about_hamrah_gam:
                        BaseRelativeActivity.this.startActivity(new Intent(BaseRelativeActivity.this, FrequentlyQuestionActivity.class));
                        closeDrawerDelayed();
                        break;
                    case R.id.navigation_view_contact_us:
                        BaseRelativeActivity.this.startActivity(new Intent(BaseRelativeActivity.this, ContactUsActivity.class));
                        closeDrawerDelayed();
                        break;
                    case R.id.navigation_view_invite_friend:
                        BaseRelativeActivity.this.startActivity(new Intent(BaseRelativeActivity.this, InfoActivity.class).putExtra(InfoActivity.EXTRA_TAB_INDEX, 0));
                        closeDrawerDelayed();
                        break;
                    // Logging out stores phone number -1, an empty password and logged-in false.
                    // It then shows a toast, deletes the stored profile file, stops both services,
                    // opens the login screen and finishes this activity.
                    case R.id.navigation_view_exit: {

                        // clear data
                        PreferenceStore preferenceStore = new PreferenceStore(context);
                        preferenceStore.setPhoneNumber(-1L);
                        preferenceStore.setPassword("");
                        preferenceStore.setLoggedIn(false);

                        Toast toast = Toast.makeText(context,
                                getResources().getString(R.string.shoma_ba_movaffaghiyat_kharej_shodid),
                                Toast.LENGTH_LONG);
                        View view = toast.getView();
                        view.setPadding(20, view.getPaddingTop(), 20, view.getPaddingBottom());
                        view.setBackgroundResource(R.drawable.bg_toast_primary);
                        TextView text = (TextView) view.findViewById(android.R.id.message);
                        text.setTextColor(ContextCompat.getColor(context, R.color.white));
                        text.setTextSize(11);
                        text.setTypeface(MyApplication.getTypeface(context));
                        toast.show();

                        if (StoragePaths.getMyProfileFile(context).exists())
                            StoragePaths.getMyProfileFile(context).delete();

                        Intent stickyIntent = new Intent(BaseRelativeActivity.this, StickyService.class);
                        stopService(stickyIntent);
                        Intent mapIntent = new Intent(BaseRelativeActivity.this, MainMapService.class);
                        stopService(mapIntent);

                        // With FLAG_ACTIVITY_CLEAR_TOP, if LoginActivity is already in the task,
                        // the activities above it are removed.
                        BaseRelativeActivity.this.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        BaseRelativeActivity.this.finish();
                        closeDrawerDelayed();

                        break;
                    }
                }


                // Returns true for every item, including ids the switch does not list.
                return true;
            }
        });

        // Applies the menu typeface to top-level items and to the items of their submenus. The
        // loop only goes one level deep.
        final Menu menu = navigationView.getMenu();
        for (int index = 0; index < menu.size(); index++) {
            final MenuItem menuItem = menu.getItem(index);
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int indexSub = 0; indexSub < subMenu.size(); indexSub++) {
                    applyTypeface(subMenu.getItem(indexSub));
                }
            }

            applyTypeface(menuItem);
        }
    }

    private void applyTypeface(MenuItem menuItem) {
        // The span covers the whole title; an empty title gets a zero-length span.
        SpannableString s = new SpannableString(menuItem.getTitle());
        s.setSpan(new CustomTypefaceSpan(this, "", MyApplication.getMenuTypeface(this)), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(s);
    }

    /**
     * Sets up the toolbar as the action bar and the drawer toggle that slides
     * the content along with the drawer.
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);



        // set the font of the toolbar
        UiUtils.setToolbarFont(BaseRelativeActivity.this, toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0) {
            @SuppressLint("NewApi")
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // Shifts the content left by the drawer width times the slide offset. It moves
                // left because the drawer sits on the right edge (Gravity.RIGHT). Example: a
                // drawer 810 px wide at offset 0.5 moves the content -405 px.
                float moveFactor = (navigationView.getWidth() * slideOffset);

                // Below API 11, a zero-length TranslateAnimation with fillAfter holds the shifted
                // position instead of setTranslationX.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    containerLayout.setTranslationX(-moveFactor);
                else {
                    TranslateAnimation anim = new TranslateAnimation(0, -moveFactor, 0, 0);
                    anim.setDuration(0);
                    anim.setFillAfter(true);
                    containerLayout.startAnimation(anim);
                }
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);

        // The navigation button acts on the right-hand drawer, the same Gravity.RIGHT side used
        // everywhere else in this class.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                else
                    drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        drawerToggle.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This runs again after every invalidateOptionsMenu from the set*NotifCount methods, so
        // each badge is rebuilt from the stored count. A count of 0 hides the badge; any other
        // count is shown in Persian digits with the app font.
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);

        MenuItem eventsItem = menu.findItem(R.id.events);
        MenuItemCompat.setActionView(eventsItem, R.layout.layout_events_update_count);
        RelativeLayout eventNotifCountContainer = (RelativeLayout) MenuItemCompat.getActionView(eventsItem);
        eventNotifCountView = (TextView) eventNotifCountContainer.findViewById(R.id.text_view_event_notif_count);
        if (eventCount == 0) {
            eventNotifCountView.setVisibility(View.GONE);
        } else {
            eventNotifCountView.setText(UiUtils.toPersianDigits(String.valueOf(eventCount)));
            UiUtils.setAppFont(this, eventNotifCountView);
        }
        eventButton = (ImageButton) eventNotifCountContainer.findViewById(R.id.image_button_event);
        // Clicks on the custom action view arrive here. Keep the tab index here equal to the one
        // in onOptionsItemSelected: 1 for events, 2 for mails.
        eventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(BaseRelativeActivity.this, InfoActivity.class);
                i.putExtra(InfoActivity.EXTRA_TAB_INDEX, 1);
                startActivity(i);
            }
        });

        MenuItem mailsItem = menu.findItem(R.id.mails);
        MenuItemCompat.setActionView(mailsItem, R.layout.layout_mails_update_count);
        RelativeLayout mailNotifCountContainer = (RelativeLayout) MenuItemCompat.getActionView(mailsItem);
        mailNotifCountView = (TextView) mailNotifCountContainer.findViewById(R.id.text_view_mail_notif_count);
        if (mailCount == 0) {
            mailNotifCountView.setVisibility(View.GONE);
        } else {
            mailNotifCountView.setText(UiUtils.toPersianDigits(String.valueOf(mailCount)));
            UiUtils.setAppFont(this, mailNotifCountView);
        }
        mailButton = (ImageButton) mailNotifCountContainer.findViewById(R.id.image_button_mail);
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(BaseRelativeActivity.this, InfoActivity.class);
                i.putExtra(InfoActivity.EXTRA_TAB_INDEX, 2);
                startActivity(i);
            }
        });

        MenuItem sponsorsItem = menu.findItem(R.id.sponsors);
        MenuItemCompat.setActionView(sponsorsItem, R.layout.layout_sponsors_update_count);
        RelativeLayout sponsorNotifCountContainer = (RelativeLayout) MenuItemCompat.getActionView(sponsorsItem);
        sponsorNotifCountView = (TextView) sponsorNotifCountContainer.findViewById(R.id.text_view_sponsor_notif_count);
        if (sponsorCount == 0) {
            sponsorNotifCountView.setVisibility(View.GONE);
        } else {
            sponsorNotifCountView.setText(UiUtils.toPersianDigits(String.valueOf(sponsorCount)));
            UiUtils.setAppFont(this, sponsorNotifCountView);
        }
        sponsorButton = (ImageButton) sponsorNotifCountContainer.findViewById(R.id.image_button_sponsor);
        sponsorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(BaseRelativeActivity.this, AdverActivity.class);
                startActivity(i);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first. If it handles the item, the toolbar actions below
        // are skipped.
        boolean result = drawerToggle.onOptionsItemSelected(item);
        if (!result) {
            switch (item.getItemId()) {
                case R.id.events:
                    Intent eventsIntent = new Intent(this, InfoActivity.class);
                    eventsIntent.putExtra(InfoActivity.EXTRA_TAB_INDEX, 1);
                    startActivity(eventsIntent);
                    break;
                case R.id.mails:
                    Intent i = new Intent(this, InfoActivity.class);
                    i.putExtra(InfoActivity.EXTRA_TAB_INDEX, 2);
                    startActivity(i);
                    break;
                case R.id.sponsors:
                    startActivity(new Intent(this, AdverActivity.class));
                    break;
            }

            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Stores the count and invalidates the menu so onCreateOptionsMenu redraws the badge.
     */
    public void setEventNotifCount(int eventCount) {
        this.eventCount = eventCount;
        invalidateOptionsMenu();
    }

    public void setMailNotifCount(int mailCount) {
        this.mailCount = mailCount;
        invalidateOptionsMenu();
    }

    public void setSponsorNotifCount(int sponsorCount) {
        this.sponsorCount = sponsorCount;
        invalidateOptionsMenu();
    }

    /**
     * Hold the last unread totals written by the network callbacks in loadNotifications.
     */
    int unreadMessageCount = 0;
    int unreadEventCount = 0;
}
