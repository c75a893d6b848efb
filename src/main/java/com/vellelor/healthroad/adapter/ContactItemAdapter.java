/*
 * RecyclerView adapter over a ContactItem list that it keeps by reference and reads on every count
 * and bind, so the caller must notify the adapter after changing the list. onCreateViewHolder
 * inflates a row, and the holder looks up its views once. onBindViewHolder passes the item at the
 * position to bind, which fills the photo, name and numbers.
 */
package com.vellelor.healthroad.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.healthroad.R;
import com.vellelor.healthroad.model.ContactItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Lists the device contacts that ContactActivity reads: photo, name and number or numbers. The
 * row's invite button stays hidden; inviting belongs to ContactAdapter.
 */
public class ContactItemAdapter extends RecyclerView.Adapter<ContactItemAdapter.ContactItemViewHolder> {
    private final Context context;
    private List<ContactItem> contactItems;

    public class ContactItemViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private CircleImageView photoView;
        private TextView phoneText;

        public ContactItemViewHolder(View itemView) {
            super(itemView);
            this.photoView = (CircleImageView) itemView.findViewById(R.id.image_view_contact_photo);
            this.nameText = (TextView) itemView.findViewById(R.id.text_view_contact_name);
            this.phoneText = (TextView) itemView.findViewById(R.id.textViewRecyclerContactPhoneNumber);
            // Hidden once, when the holder is built, because recycled rows keep this state and the
            // button is never shown.
            itemView.findViewById(R.id.image_button_contact_invite).setVisibility(View.GONE);
        }

        public void bind(ContactItem item) {
            // Rows are recycled, so both branches set a drawable; without the launcher-icon
            // fallback a row could keep the photo of the contact it showed before.
            if (item.getPhoto() != null) {
                this.photoView.setImageDrawable(item.getPhoto());
            } else {
                this.photoView.setImageDrawable(ContextCompat.getDrawable(ContactItemAdapter.this.context,
                        R.mipmap.ic_launcher));
            }
            this.nameText.setText(item.getName());
            // Several numbers come one per line, each with a trailing newline.
            this.phoneText.setText(item.getPhoneNumber().trim());
        }
    }

    public ContactItemAdapter(Context context, List<ContactItem> contactItems) {
        this.context = context;
        this.contactItems = contactItems;
    }

    @Override
    public ContactItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactItemViewHolder(LayoutInflater.from(this.context).inflate(R.layout.layout_contact_item,
                parent, false));
    }

    @Override
    public void onBindViewHolder(ContactItemViewHolder holder, int position) {
        holder.bind(this.contactItems.get(position));
    }

    @Override
    public int getItemCount() {
        return this.contactItems.size();
    }
}
