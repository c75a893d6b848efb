/*
 * Lists phone contacts with photo, phone number, name and an invite button, and turns an invite
 * tap into sharing a generated image. A tap on the invite button plays a short animation. When it
 * starts, a ShareImageTask is run with the total distance, the contact is marked invited and the
 * list is redrawn. Once the task reports finished, the share image file is offered through a share
 * sheet in the bottom sheet. Long presses on a row go to the OnContactLongClickListener with the
 * contact, the row view and the bound position.
 */
package com.vellelor.healthroad.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.model.Contact;
import com.vellelor.healthroad.bottomsheet.ShareSheet;
import com.vellelor.healthroad.bottomsheet.lib.BottomSheetLayout;
import com.vellelor.healthroad.helper.ShareImageTask;
import com.vellelor.healthroad.helper.StoragePaths;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Comparator;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> implements View.OnClickListener {
    private BottomSheetLayout bottomSheet;
    private final Context context;
    private List<Contact> contacts;
    /**
     * Used only as input to ShareImageTask when an invite is tapped; it is fixed at construction.
     */
    private float totalDistance;
    /**
     * Called from every row's long press without a null check, so it must be non-null.
     */
    private OnContactLongClickListener longClickListener;
    private final int viewTypeContact = 1;
    private final int viewTypeInvite = 2;

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        private ImageButton inviteButton;
        private TextView nameText;
        private CircleImageView photoView;
        private TextView phoneText;

        public ContactViewHolder(View itemView) {
            super(itemView);
            this.photoView = (CircleImageView) itemView.findViewById(R.id.image_view_contact_photo);
            this.nameText = (TextView) itemView.findViewById(R.id.text_view_contact_name);
            this.phoneText = (TextView) itemView.findViewById(R.id.textViewRecyclerContactPhoneNumber);
            this.inviteButton = (ImageButton) itemView.findViewById(R.id.image_button_contact_invite);
        }

        /**
         * Each branch sets both cases (photo or launcher icon, check or invite icon, highlight or
         * gray), because a recycled holder still shows the values of the row it held before.
         */
        public void bind(final Contact contact, final int pos) {
            if (contact.getPhoto() != null) {
                this.photoView.setImageDrawable(contact.getPhoto());
            } else {
                this.photoView.setImageDrawable(ContextCompat.getDrawable(ContactAdapter.this.context,
                        R.mipmap.ic_launcher));
            }
            // A 0 is prepended to the number's text, so a number whose string form is 9121234567
            // is shown as 09121234567.
            this.phoneText.setText("0" + String.valueOf(contact.getPhoneNumber()));
            this.nameText.setText(contact.getName());
            if (contact.isInvited()) {
                this.inviteButton.setImageResource(R.drawable.ic_check_circle);
            } else {
                this.inviteButton.setImageResource(R.drawable.ic_navigation_invite_friends);
            }
            // Highlight contacts that already have an account
            if (contact.isMember()) {
                this.nameText.setTextColor(ContextCompat.getColor(ContactAdapter.this.context,
                        R.color.colorBackgroundImageRowBlue));
            } else {
                this.nameText.setTextColor(ContextCompat.getColor(ContactAdapter.this.context,
                        R.color.colorDarkGray));
            }
            // Every invite button shares this one listener. onClick tells views apart by view id
            // and finds the row's contact in the button's tag.
            this.inviteButton.setTag(contact);
            this.inviteButton.setOnClickListener(ContactAdapter.this);
            // pos is the adapter position at bind time, captured for the listener; returning false
            // reports the long press as not consumed.
            this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ContactAdapter.this.longClickListener.onContactLongClick(contact, ContactViewHolder.this.itemView,
                            pos);
                    return false;
                }
            });
        }
    }

    public interface OnContactLongClickListener {
        void onContactLongClick(Contact contact, View view, int position);
    }

    public ContactAdapter(Context context, List<Contact> contacts, BottomSheetLayout bottomSheet, float totalDistance, OnContactLongClickListener listener) {
        this.context = context;
        this.contacts = contacts;
        this.bottomSheet = bottomSheet;
        this.totalDistance = totalDistance;
        this.longClickListener = listener;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(this.context).inflate(R.layout.layout_contact_item,
                parent, false));
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        holder.bind(this.contacts.get(position), position);
    }

    @Override
    public int getItemCount() {
        return this.contacts.size();
    }

    @Override
    public void onClick(View source) {
        switch (source.getId()) {
            case R.id.image_button_contact_invite:
                // The tag is the contact the button was last bound to, so it matches the row on
                // screen.
                final Contact invited = (Contact) source.getTag();
                // The 400 ms Tada animation plays on the tapped button. All work is done in
                // onAnimationStart, so sharing starts with the animation rather than after it.
                YoYo.with(Techniques.Tada).duration(400).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Prepare the share image, then open the share sheet
                        new ShareImageTask(ContactAdapter.this.context, ContactAdapter.this.totalDistance,
                                new ShareImageTask.Callback() {
                                    @Override
                                    public void onFinished() {
                                        // Runs when ShareImageTask reports it has finished, so the
                                        // share sheet opens only after the image task is done.
                                        ContactAdapter.this.shareContactInvite(2);
                                    }
                                }).execute();
                        // Marking the contact invited and redrawing all rows makes bind swap this
                        // button's icon to the check mark. This happens right after the task is
                        // started, before it finishes.
                        invited.setInvited(true);
                        ContactAdapter.this.notifyDataSetChanged();
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).playOn(source);
                return;
            default:
                return;
        }
    }

    /**
     * Builds a SEND intent that carries the share image as a content URI plus a text extra, and
     * grants every matching app access to that URI. It then shows the targets in the bottom sheet,
     * filtered and sorted. Picking one dismisses the sheet and starts that target.
     */
    private void shareContactInvite(int contactId) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // getUriForFile maps the share image file to a content URI under this authority; it throws
        // IllegalArgumentException if the authority or the file's location does not match the
        // declared FileProvider.
        Uri uri = FileProvider.getUriForFile(this.context, "com.vellelor.healthroad.fileprovider",
                StoragePaths.getShareImageFile(this.context));
        intent.setDataAndType(uri, "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, this.context.getString(R.string.message_intent3));
        // The receiving app can open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Because the target is not chosen yet, every matching activity's package gets read and
        // write access to the URI.
        for (ResolveInfo resInfo : this.context.getApplicationContext().getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY)) {
            this.context.getApplicationContext().grantUriPermission(resInfo.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Raised above its sibling views so the sheet is drawn on top.
        this.bottomSheet.bringToFront();
        ShareSheet shareSheet = new ShareSheet(this.bottomSheet.getContext(), intent, "اشتراک با...",
                new ShareSheet.OnShareItemSelectedListener() {
                    @Override
                    public void onItemSelected(ShareSheet.ShareItem item) {
                        ContactAdapter.this.bottomSheet.dismissSheet();
                        // For one package name a short toast is shown first; every picked item,
                        // that one included, is then launched the same way below.
                        if (item.component.getPackageName().equals("com.instagram.android")) {
                            Toast.makeText(ContactAdapter.this.context, "Instagram Picked", Toast.LENGTH_SHORT).show();
                        }
                        // item.buildIntent is given the intent prepared above to build the launch
                        // for the picked target.
                        ContactAdapter.this.context.startActivity(item.buildIntent(intent));
                    }
                });
        shareSheet.setFilter(new ShareSheet.ShareItemFilter() {
            @Override
            public boolean accept(ShareSheet.ShareItem item) {
                // Targets whose package name starts with com.android are left out of the sheet.
                return !item.component.getPackageName().startsWith("com.android");
            }
        });
        // Sort by label in descending order
        shareSheet.setSortMethod(new Comparator<ShareSheet.ShareItem>() {
            @Override
            public int compare(ShareSheet.ShareItem lhs, ShareSheet.ShareItem rhs) {
                // Swapping the arguments reverses String.compareTo, so labels run from highest to
                // lowest char code; a label beginning with Z comes before one beginning with B.
                return rhs.label.compareTo(lhs.label);
            }
        });
        this.bottomSheet.showSheet(shareSheet);
    }
}
