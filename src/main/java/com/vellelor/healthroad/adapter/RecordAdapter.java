/*
 * Lists trips as rows showing a green or red bar for active or inactive, the distance, the start
 * date and the start and end hours. The adapter starts with an empty list it owns. addRecords is
 * the only way rows are added, and nothing here removes or replaces them.
 */
package com.vellelor.healthroad.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.healthroad.DateFormatter;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.api.datamodel.Trip;
import com.vellelor.healthroad.helper.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {
    private final Context context;
    /**
     * Owned by the adapter; only addRecords appends to it.
     */
    private ArrayList<Trip> records;

    public class RecordViewHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private TextView distanceText;
        private TextView fromHourText;
        private TextView tillHourText;
        private View colorView;

        public RecordViewHolder(View itemView) {
            super(itemView);
            this.colorView = itemView.findViewById(R.id.view_record);
            this.distanceText = (TextView) itemView.findViewById(R.id.text_view_distance_record);
            this.tillHourText = (TextView) itemView.findViewById(R.id.text_view_till_hour_record);
            this.fromHourText = (TextView) itemView.findViewById(R.id.text_view_from_hour_record);
            this.dateText = (TextView) itemView.findViewById(R.id.text_view_date_record);
        }
    }

    public RecordAdapter(Context context) {
        this.records = new ArrayList();
        this.context = context;
        this.records = new ArrayList();
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordViewHolder(LayoutInflater.from(this.context).inflate(R.layout.layout_records_item,
                parent, false));
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        Trip record = this.records.get(position);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        // Both colors are set because a reused holder would otherwise keep the bar color of its
        // last trip.
        if (record.isActive()) {
            holder.colorView.setBackgroundColor(ContextCompat.getColor(this.context,
                    R.color.colorGreenViewRecord));
        } else {
            holder.colorView.setBackgroundColor(ContextCompat.getColor(this.context,
                    R.color.colorRedViewRecord));
        }
        // The distance text comes from UiUtils.formatKilometers applied to the trip's distance.
        String distance = UiUtils.formatKilometers(record.getDistance());
        holder.distanceText.setText(distance);
        // Only the end hour uses getEndDate; the date and start hour both come from getStartDate,
        // so a trip from 23:40 to 00:15 shows the start day with 23:40 and 00:15.
        holder.tillHourText.setText(timeFormat.format(record.getEndDate()));
        Date date = record.getStartDate();
        holder.dateText.setText(new DateFormatter(date).format());
        holder.fromHourText.setText(timeFormat.format(date));
    }

    @Override
    public int getItemCount() {
        return this.records.size();
    }

    /**
     * Appends after the existing rows in the given order, so adding the same trips twice shows
     * them twice. notifyDataSetChanged redraws every row, not just the new ones.
     */
    public void addRecords(ArrayList<Trip> newRecords) {
        this.records.addAll(newRecords);
        notifyDataSetChanged();
    }
}
