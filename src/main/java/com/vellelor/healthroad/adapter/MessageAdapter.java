/*
 * Lists messages with a mail icon for read or unread, a title and a time-and-date line, and hands
 * a tapped message to OnMessageClickListener. On tap the row's icon is switched to the read icon
 * directly on the holder, with no notify call and no change to the Message. A later rebind
 * therefore shows the icon that getIsRead gives at that time.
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
import com.vellelor.healthroad.api.datamodel.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    private ArrayList<Message> messages;
    private OnMessageClickListener listener;
    private final Context context;

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private RelativeLayout itemLayout;
        private TextView titleText;
        private TextView dateText;

        public MessageViewHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.image_view_message);
            this.titleText = (TextView) itemView.findViewById(R.id.text_view_message_title);
            this.dateText = (TextView) itemView.findViewById(R.id.textViewMessageDate);
            this.itemLayout = (RelativeLayout) itemView.findViewById(R.id.layout_message_item);
        }
    }

    public interface OnMessageClickListener {
        void onMessageClick(Message message);
    }

    public MessageAdapter(Context context, ArrayList<Message> messages, OnMessageClickListener listener) {
        this.messages = new ArrayList();
        this.context = context;
        // The list is the caller's own object, read at each bind and each count.
        this.messages = messages;
        this.listener = listener;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(this.context).inflate(R.layout.layout_messages_item,
                parent, false));
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {
        final Message message = this.messages.get(position);
        // Read and unread are both set because holders are reused across positions.
        if (message.getIsRead()) {
            holder.iconView.setImageResource(R.drawable.icon_mail_green);
        } else {
            holder.iconView.setImageResource(R.drawable.icon_mail_red);
        }
        holder.titleText.setText(message.getTitle());
        Date date = message.getDate();
        // Formats in 24-hour time with English digits; a message at 9:07 in the evening shows
        // 21:07.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        // The result is the time, a dash and DateFormatter's form of that date, so both parts come
        // from the same Date.
        holder.dateText.setText(timeFormat.format(date) + " - " + new DateFormatter(date).format());
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // message and holder are captured final; rebinding replaces this handler, so a tap
                // always reports the message bound last.
                MessageAdapter.this.listener.onMessageClick(message);
                holder.iconView.setImageResource(R.drawable.icon_mail_green);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }
}
