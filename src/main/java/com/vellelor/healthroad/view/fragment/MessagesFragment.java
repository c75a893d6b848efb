/*
 * Shows a list of messages and opens a full-screen dialog with the text of the one the user taps.
 * The host must call setMessages before the view is created, because onCreateView calls setupList
 * right away. setupList builds the adapter and stores the Context that showMessageDialog later
 * uses. Tapping an unread message opens its dialog and reports its ID as seen. When the server
 * confirms, the host InfoActivity is asked to reload its notifications. The dialog shares its
 * layout and colouring rules with the events screen but shows the message body as plain text.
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
import com.vellelor.healthroad.adapter.MessageAdapter;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.datamodel.Message;
import com.vellelor.healthroad.api.datamodel.ResponseStatus;
import com.vellelor.healthroad.helper.StoragePaths;
import com.vellelor.healthroad.helper.UiUtils;
import com.vellelor.healthroad.view.activity.InfoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessagesFragment extends Fragment{
    private ArrayList<Message> messages;
    private RecyclerView recyclerView;
    private TextView emptyListView;
    /**
     * Assigned at the end of setupList and read by showMessageDialog, which can only run after a
     * list item has been tapped.
     */
    Context context;

    public MessagesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        emptyListView = rootView.findViewById(R.id.textViewEmptyList);
        recyclerView = rootView.findViewById(R.id.recycler_view_message);
        setupList();
        return rootView;
    }

    private void setupList() {
        // The empty-list message appears only when there are no messages and the device reports a
        // network connection; while offline it stays hidden.
        if (messages.isEmpty() && UiUtils.isNetworkConnected(getContext())) {
            emptyListView.setVisibility(View.VISIBLE);
        }
        MessageAdapter adapter = new MessageAdapter(getActivity(),
                messages, new MessageAdapter.OnMessageClickListener() {
            @Override
            public void onMessageClick(Message item) {
                // The dialog is opened before the seen-report is sent, so it reflects the read
                // flag as it was at tap time.
                showMessageDialog(item);
                if (!item.getIsRead()) {
                    // The seen endpoint takes a list of IDs, so the single tapped message is sent
                    // as a one-element list.
                    List<Long> messageIDList = new ArrayList<>();
                    messageIDList.add(item.getId());
                    ApiClient.createService(APIService.class)
                            .setIsSeenUserMessage(messageIDList)
                            .enqueue(new Callback<ResponseStatus>() {
                        @Override
                        public void onResponse(Call<ResponseStatus> call, Response<ResponseStatus> response) {
                            // An error status comes without a body.
                            if (response.body() == null) return;
                            Log.d("MessagesFragment", "onResponse: " + response.body().getStatus());
                            Log.d("MessagesFragment", "onResponse: " + response.body().getMessage());
                            // Notifications are reloaded only on an HTTP-successful reply whose
                            // status is true while the fragment is still attached. The cast
                            // assumes the host activity is InfoActivity.
                            if (response.isSuccessful() && response.body().getStatus() && getActivity() != null) {
                                ((InfoActivity)getActivity()).loadNotifications();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseStatus> call, Throwable t) {
                            // A failed request is only logged, so the message stays unread and
                            // will be reported again on its next tap.
                            Log.d("MessagesFragment", "onFailure: " + t.toString());
                        }
                    });
                }
            }
        });
        // A single vertical span makes the staggered grid behave as a plain vertical list.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        context = getContext();
    }

    private void showMessageDialog(Message item){
        final Dialog dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.layout_info_dialog);

        ImageView bannerImageView = dialog.findViewById(R.id.imageViewInfoDialog);

        // The banner file is the main banner's, in the banners directory.
        File bannersImages = new File(StoragePaths.getBannersDir(context) + File.separator
                + new PreferenceStore(context).getMainBannerFileName());
        // When the banner file cannot be loaded, Picasso shows the mainbg drawable instead.
        Picasso.with(context)
                .load(bannersImages)
                .error(R.drawable.mainbg)
                .into(bannerImageView);

        TextView contentTextView = dialog.findViewById(R.id.text_view_main_content);
        // The shared dialog layout is used for both events and messages; the body text view is
        // made visible here because messages show their text directly rather than in a web page.
        contentTextView.setVisibility(View.VISIBLE);
        contentTextView.setText(item.getBody());

        TextView titleTextView = dialog.findViewById(R.id.text_view_dialog_title);
        titleTextView.setText(item.getTitle());

        TextView timeTextView = dialog.findViewById(R.id.text_view_dialog_date);
        // The date goes through DateFormatter and then UiUtils.toPersianDigits before it is shown.
        timeTextView.setText(UiUtils.toPersianDigits(new DateFormatter(item.getDate()).format()));

        CollapsingToolbarLayout collapsingToolbarLayout = dialog.findViewById(R.id.collapsing_toolbar);


        CardView titleCardView = dialog.findViewById(R.id.card_view_layout_title);

        boolean isRead = item.getIsRead();
        // Read messages get the blue scrim and title card, and unread ones get the red pair.
        if (isRead){
            collapsingToolbarLayout.setContentScrimColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorBlueLayoutInfo));
            titleCardView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorBlueLayoutInfoDark));
        } else {
            collapsingToolbarLayout.setContentScrimColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorRedLayoutInfo));
            titleCardView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorRedLayoutInfoDark));
        }

        Toolbar toolbar = dialog.findViewById(R.id.toolbar_layout_info);
        // Each dialog is newly built, so the message toolbar content is added once per dialog.
        toolbar.addView(LayoutInflater.from(context).inflate(R.layout.layout_toolbar_message, null));

        ImageButton closeButton = dialog.findViewById(R.id.ic_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Outside touches do not close the dialog; only the close button does.
        dialog.setCanceledOnTouchOutside(false);
        // The window attributes are copied, set to MATCH_PARENT in both directions with the
        // DialogTheme2 animations, and applied after show() so the dialog covers the whole screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.windowAnimations = R.style.DialogTheme2;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Must be called before the view is created, because setupList dereferences this list.
     */
    public void setMessages(ArrayList<Message> messages) {
        this.messages = messages;
    }
}
