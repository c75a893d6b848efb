/*
 * Shows a list of events and opens a full-screen dialog for the one the user taps. The host must
 * call setEvents before the view is created, because onCreateView calls setupList, which reads
 * that list and builds the adapter. setupList also stores the Context that showEventDialog later
 * uses. Tapping an unread event opens the dialog at once and then reports the event's ID to the
 * server. When the server reports success, the host activity, which must be an InfoActivity,
 * reloads its notifications. The dialog shows the shared main banner, the event's title and date,
 * and loads the event's URL in a WebView.
 */
package com.vellelor.healthroad.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.squareup.picasso.Picasso;
import com.vellelor.healthroad.DateFormatter;
import com.vellelor.healthroad.PreferenceStore;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.adapter.EventAdapter;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.datamodel.NewsItem;
import com.vellelor.healthroad.api.datamodel.ResponseStatus;
import com.vellelor.healthroad.helper.StoragePaths;
import com.vellelor.healthroad.helper.UiUtils;
import com.vellelor.healthroad.view.activity.InfoActivity;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EventsFragment extends Fragment {
    /**
     * Supplied by setEvents; setupList dereferences it, so it must not be null when the view is
     * created.
     */
    private ArrayList<NewsItem> events;
    private RecyclerView recyclerView;
    private TextView emptyListView;
    /**
     * Captured at the end of setupList and used by showEventDialog, which only runs after a tap on
     * a list that setupList has already built.
     */
    private Context context;

    public EventsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The layout is not attached to the container here; the fragment manager does that with
        // the returned root.
        View rootView = inflater.inflate(R.layout.fragment_events, container, false);
        emptyListView = rootView.findViewById(R.id.textViewEmptyList);
        recyclerView = rootView.findViewById(R.id.recycler_view_events);
        setupList();
        return rootView;
    }

    private void setupList() {
        // The empty-list message is shown only when the list is empty and the device reports a
        // network connection; an empty list while offline leaves it hidden.
        if (events.isEmpty() && UiUtils.isNetworkConnected(getContext())) {
            emptyListView.setVisibility(View.VISIBLE);
        }
        EventAdapter adapter = new EventAdapter(getActivity(),
                events, new EventAdapter.OnEventClickListener() {
            @Override
            public void onEventClick(NewsItem item) {
                // The dialog opens before the network call, so it uses the item's read flag as it
                // was at tap time and shows the unread colours.
                showEventDialog(item);
                if (!item.getIsRead()) {
                    // The API takes a list of IDs, so the single tapped event is wrapped in a
                    // one-element list.
                    List<Long> eventIDList = new ArrayList<>();
                    eventIDList.add(item.getId());
                    ApiClient.createService(APIService.class)
                            .setIsSeenUserEvent(eventIDList)
                            .enqueue(new Callback<ResponseStatus>() {
                        @Override
                        public void onResponse(Call<ResponseStatus> call, Response<ResponseStatus> response) {
                            // An error status comes without a body.
                            if (response.body() == null) return;
                            Log.d("EventsFragment", "onResponse: " + response.body().getStatus());
                            Log.d("EventsFragment", "onResponse: " + response.body().getMessage());
                            // A reply counts as success only if it is HTTP-successful, its body
                            // status is true, and the fragment is still attached. The cast then
                            // requires the host to be InfoActivity.
                            if (response.isSuccessful() && response.body().getStatus() && getActivity() != null) {
                                ((InfoActivity)getActivity()).loadNotifications();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseStatus> call, Throwable t) {
                            // A transport failure is only logged; the user sees nothing, and the
                            // event is reported again on the next tap because its read flag has
                            // not changed.
                            Log.d("EventsFragment", "onFailure: " + t.toString());
                        }
                    });
                }
            }
        });
        // One vertical span gives a plain vertical list.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        context = getContext();
    }

    private void showEventDialog(NewsItem item){
        // A new Dialog is built on every tap, so the toolbar view added below never ends up in the
        // same toolbar twice.
        final Dialog dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.layout_info_dialog);

        ImageView bannerImageView = dialog.findViewById(R.id.imageViewInfoDialog);

        // The banner file is the main banner's, looked up in the banners directory.
        File bannersImages = new File(StoragePaths.getBannersDir(context) + File.separator
                + new PreferenceStore(context).getMainBannerFileName());
        // Picasso loads the banner from the file. If the file cannot be loaded, for example
        // because no banner has been saved yet, the mainbg drawable is shown instead.
        Picasso.with(context)
                .load(bannersImages)
                .error(R.drawable.mainbg)
                .into(bannerImageView);

        final WebView contentWebView = dialog.findViewById(R.id.webViewUserEvent);
        final AVLoadingIndicatorView avi = dialog.findViewById(R.id.avi);
        // The loading indicator stays visible until the WebChromeClient reports progress 100.
        avi.setVisibility(View.VISIBLE);

        TextView titleTextView = dialog.findViewById(R.id.text_view_dialog_title);
        titleTextView.setText(item.getTitle());

        TextView timeTextView = dialog.findViewById(R.id.text_view_dialog_date);
        // The item's date is formatted by DateFormatter and then passed through
        // UiUtils.toPersianDigits before display.
        timeTextView.setText(UiUtils.toPersianDigits(new DateFormatter(item.getDate()).format()));

        CollapsingToolbarLayout collapsingToolbarLayout = dialog.findViewById(R.id.collapsing_toolbar);


        CardView titleCardView = dialog.findViewById(R.id.card_view_layout_title);

        boolean isRead = item.getIsRead();
        // Read events get the blue scrim and title card, and unread ones get the red pair. Both
        // the collapsing toolbar and the card are coloured so they match.
        if (isRead){
            collapsingToolbarLayout.setContentScrimColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorBlueLayoutInfo));
            titleCardView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorBlueLayoutInfoDark));
        } else {
            collapsingToolbarLayout.setContentScrimColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorRedLayoutInfo));
            titleCardView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorRedLayoutInfoDark));
        }


        Toolbar toolbar = dialog.findViewById(R.id.toolbar_layout_info);
        // The event-specific toolbar content is inflated with no parent and appended to the
        // dialog's toolbar.
        toolbar.addView(LayoutInflater.from(context).inflate(R.layout.layout_toolbar_event, null));

        ImageButton closeButton = dialog.findViewById(R.id.ic_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WebSettings webSettings = contentWebView.getSettings();
        // This client is replaced by the one set a few lines below; a WebView keeps only the last
        // client given to it.
        contentWebView.setWebViewClient(new WebViewClient());
        contentWebView.clearCache(true);
        // An initial scale of 1, together with overview mode and a wide viewport, makes the page
        // start zoomed out to fit its full width in the view.
        contentWebView.setInitialScale(1);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        contentWebView.setScrollbarFadingEnabled(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAppCacheEnabled(false);
        // Pinch-zoom is enabled, but the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        contentWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView itself load every link the page navigates to,
                // so links stay inside the dialog.
                return false;
            }
        });

        contentWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("EventsFragment", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );
                // Returning true marks each console message as handled after it has been written
                // to the log.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // swap the loading indicator for the page once it has fully loaded
                if(newProgress == 100) {
                    avi.setVisibility(View.INVISIBLE);
                    contentWebView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }
        });

        contentWebView.loadUrl(item.getUrl());


        // Only the close button ends the dialog; touches outside it are ignored.
        dialog.setCanceledOnTouchOutside(false);
        // The window attributes are copied, then widened to MATCH_PARENT in both directions, and
        // applied after show() so that the dialog fills the screen with the DialogTheme2
        // animations.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.windowAnimations = R.style.DialogTheme2;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Must be called before the fragment's view is created, because setupList reads this list
     * immediately.
     */
    public void setEvents(ArrayList<NewsItem> events) {
        this.events = events;
    }
}
