/*
 * Shows a user's trip history and loads older pages as the list is scrolled. The host passes the
 * first page through setRecords before the view is built. setupList hands that page to the adapter
 * and attaches an EndlessScroller whose onLoadMore callback calls loadRecords. Each load requests
 * the next page number for the stored phone number and appends any non-empty result to the
 * adapter. A progress bar is shown for the duration of the load, and errors appear as
 * right-aligned snackbars.
 */
package com.vellelor.healthroad.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Response;

import com.vellelor.healthroad.PreferenceStore;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.adapter.RecordAdapter;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.datamodel.Trip;
import com.vellelor.healthroad.callback.Callback;
import com.vellelor.healthroad.callback.EndlessScroller;
import com.vellelor.healthroad.helper.UiUtils;

import java.util.ArrayList;

public class RecordsFragment extends Fragment {
    /**
     * Starts empty so that setupList works even if setRecords is never called; the list given to
     * setRecords replaces it.
     */
    private ArrayList<Trip> records = new ArrayList<>();
    private RecordAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyListView;
    private ProgressBar loadMoreProgress;
    private LinearLayout rootLayout;
    /**
     * The number of the last page requested. It is reset to 1 in setupList and advanced before
     * each request.
     */
    private int page;

    public RecordsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_records, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view_records);
        rootLayout = rootView.findViewById(R.id.linearLayoutFragmentRecordRoot);
        loadMoreProgress = rootView.findViewById(R.id.progressBarLoadMore);
        emptyListView = rootView.findViewById(R.id.textViewEmptyList);
        setupList();
        return rootView;
    }

    private void setupList() {
        // The empty-list message is shown only when there are no trips and the device reports a
        // network connection.
        if (records.isEmpty() && UiUtils.isNetworkConnected(getContext())) {
            emptyListView.setVisibility(View.VISIBLE);
        }
        // The third argument reverses the layout, so adapter position 0 is drawn at the bottom of
        // the list.
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        llm.setAutoMeasureEnabled(false);
        llm.setStackFromEnd(false);
        recyclerView.setLayoutManager(llm);

        adapter = new RecordAdapter(getActivity());
        adapter.addRecords(records);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(adapter);

        page = 1;
        EndlessScroller scroller = new EndlessScroller();
        scroller.attach(recyclerView, new Callback() {
            @Override
            public void onLoadMore() {
                Log.d("RecordsFragment", "onLoadMore: called");
                // More pages are fetched only when the list given to setRecords holds at least 20
                // trips. For example, with 25 trips each onLoadMore shows the spinner and loads a
                // page, but with 12 trips nothing is requested. Later pages go only to the
                // adapter, so this count does not change as pages are added.
                if (records.size() > 19) {
                    loadMoreProgress.setVisibility(View.VISIBLE);
                    loadRecords();
                }
            }
        });
    }

    public void setRecords(ArrayList<Trip> records) {
        this.records = records;
    }

    /**
     * The pre-increment means the first call requests page 2 and the next one page 3. The page
     * number advances whether or not the request succeeds.
     */
    private void loadRecords() {
        ApiClient.createService(APIService.class)
                .getWalkingHistoryByPN(new PreferenceStore(getContext()).getPhoneNumber(), ++page)
                .enqueue(new retrofit2.Callback<ArrayList<Trip>>() {
                    @Override
                    public void onResponse(Call<ArrayList<Trip>> call,
                                                   Response<ArrayList<Trip>> response) {
                        if (response.isSuccessful()) {
                            Log.d("RecordsFragment", "onResponse: successful");
                            // Empty pages are skipped, so the adapter receives only pages that
                            // contain trips.
                            ArrayList<Trip> nextPage = response.body();
                            if (!nextPage.isEmpty()) {
                                adapter.addRecords(nextPage);
                            }
                        } else if (isAdded()) {
                            showSnackbar(getContext().getString(R.string.khata_dar_barghariye_ertebat));
                            Log.d("RecordsFragment", "onResponse: unsuccessful");
                        }
                        // On any HTTP reply, successful or not, the spinner is hidden 500 ms later
                        // rather than at once.
                        loadMoreProgress.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadMoreProgress.setVisibility(View.INVISIBLE);
                            }
                        }, 500);
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Trip>> call, Throwable t) {
                        // A screen left meanwhile has no context to show the error in.
                        if (!isAdded()) return;
                        // Every failure shows the general error snackbar. If the device also
                        // reports no network, a second snackbar with the no-internet text follows.
                        showSnackbar(getContext().getString(R.string.khata_dar_barghariye_ertebat));
                        Log.d("RecordsFragment", "onFailure: Failed");
                        loadMoreProgress.setVisibility(View.INVISIBLE);
                        if (!UiUtils.isNetworkConnected(getContext()))
                            UiUtils.showSnackbar(rootLayout, getContext(), RecordsFragment.this.getString(R.string.adam_dastresi_be_internet));
                    }
                });
    }

    private void showSnackbar(String text) {
        Snackbar snackbar;
        // The text is right-aligned in white on the translucent primary colour.
        snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_LONG);
        // The message text view sits inside the Snackbar's own layout, under the design library's
        // snackbar_text id.
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        snackbarLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimaryTransparent));
        TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.RIGHT);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

}
