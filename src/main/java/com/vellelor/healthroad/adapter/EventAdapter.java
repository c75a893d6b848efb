/*
 * Shows news items as rows with a read or unread mail icon, the title and a time-and-date line,
 * and passes a tapped item to the OnEventClickListener. The tap also turns that row's icon to the
 * read icon on the holder itself. The NewsItem is not changed here, so the next bind shows
 * whatever getIsRead then returns.
 */
package com.vellelor.healthroad.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.healthroad.DateFormatter;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.api.datamodel.NewsItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {
    private ArrayList<NewsItem> events;
    private OnEventClickListener listener;
    private final Context context;

    public class EventViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private RelativeLayout itemLayout;
        private TextView dateText;
        private TextView titleText;

        public EventViewHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.image_view_movie_event);
            this.titleText = (TextView) itemView.findViewById(R.id.text_view_event_title);
            this.dateText = (TextView) itemView.findViewById(R.id.text_view_event_date);
            this.itemLayout = (RelativeLayout) itemView.findViewById(R.id.layout_events_item);
        }
    }

    public interface OnEventClickListener {
        void onEventClick(NewsItem newsItem);
    }

    public EventAdapter(Context context, ArrayList<NewsItem> events, OnEventClickListener listener) {
        this.events = new ArrayList();
        this.context = context;
        // The caller's list is kept by reference; changes to it need a notify call on this adapter
        // to appear.
        this.events = events;
        this.listener = listener;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.layout_events_item, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final EventViewHolder holder, int position) {
        // HH:mm with Locale.ENGLISH gives a 24-hour time in Latin digits whatever the device
        // locale, so 2:05 PM shows as 14:05.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        final NewsItem item = this.events.get(position);
        // Both icons are set explicitly because a recycled holder keeps the icon of its previous
        // item.
        if (item.getIsRead()) {
            holder.iconView.setImageResource(R.drawable.icon_mail_green);
        } else {
            holder.iconView.setImageResource(R.drawable.icon_mail_red);
        }
        holder.titleText.setText(item.getTitle());
        Date date = item.getDate();
        // The line is the time, a dash, then DateFormatter's text for the same date, e.g. 14:05 -
        // followed by that date.
        holder.dateText.setText(timeFormat.format(date) + " - " + new DateFormatter(date).format());
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is used with no null check, so it must be set before rows can be
                // tapped.
                EventAdapter.this.listener.onEventClick(item);
                holder.iconView.setImageResource(R.drawable.icon_mail_green);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.events.size();
    }
}
