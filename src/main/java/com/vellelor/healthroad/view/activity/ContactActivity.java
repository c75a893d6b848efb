package com.vellelor.healthroad.view.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.widget.ListView;

import com.vellelor.healthroad.R;
import com.vellelor.healthroad.adapter.ContactItemAdapter;
import com.vellelor.healthroad.model.ContactItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device contacts on a background thread while a non-cancelable progress dialog is
 * shown.
 */
public class ContactActivity extends AppCompatActivity {

    Cursor cursor;
    int processedCount;
    private ListView listView;
    private ProgressDialog progressDialog;
    private Handler handler;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        findViews();
        setupRecyclerView();
        progressDialog = new ProgressDialog(ContactActivity.this);
        progressDialog.setMessage("در حال دریافت لیست مخاطبین...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        listView = (ListView) findViewById(R.id.list);
        handler = new Handler();
        // The contact queries run off the main thread. Dialog updates are posted through the
        // handler, which was created on the main thread in onCreate.
        Thread t = new Thread(new Runnable() {

            public void run() {
                loadContacts();
            }
        });
        t.start();
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
    }

    private void findViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_contact);
    }

    public void loadContacts() {
        final List<ContactItem> contactItems = new ArrayList<>();

        Uri phoneContactUri = ContactsContract.Contacts.CONTENT_URI;
        Uri phoneNumberUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        ContentResolver cr = getContentResolver();
        cursor = cr.query(phoneContactUri,
                null, null, null, null);

        int preselectedCount = 0;
        if (cursor.getCount() > 0) {

            processedCount = 0;
            while (cursor.moveToNext()) {

                final ContactItem item = new ContactItem();


                // One progress update is posted per contact row. processedCount increases on the
                // main thread when each post runs, so with 50 contacts the text goes from "0/50"
                // to "49/50".
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage("خواندن مخاطبین : " + (processedCount++) + "/" + cursor.getCount());
                    }
                });

                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));

                // Contacts whose HAS_PHONE_NUMBER is 0 are never added to the list and do not
                // count toward the ten preselected ones.
                if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(
                        ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                    item.setName(name);

                    Cursor pCur = cr.query(
                            phoneNumberUri,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        String phoneNumber = pCur.getString(pCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // When a contact has more than one number, each number is passed with a
                        // trailing newline; a single number is passed without one.
                        item.addPhoneNumber(phoneNumber + (pCur.getCount()>1 ? "\n":""));
                    }
                    pCur.close();

                    // only the first ten contacts with a phone number are preselected
                    if(preselectedCount < 10){
                        item.setSelected(true);
                        item.setScore("100");
                        preselectedCount++;
                    }
                    else
                        item.setSelected(false);


                    InputStream inputStream = null;
                    try {
                        inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
                                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(id)));

                        // The stream is null when the contact has no photo; the item then keeps no
                        // photo.
                        if (inputStream != null) {
                            Bitmap bm = BitmapFactory.decodeStream(inputStream);
                            BitmapDrawable d = new BitmapDrawable(getResources(), bm);
                            item.setPhoto(d);
                        }

                        if (inputStream != null)
                            inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    contactItems.add(item);
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setAdapter(new ContactItemAdapter(ContactActivity.this, contactItems));
                }
            });
        }

        // The dialog is cancelled 500 ms after loading ends, including when no contacts were
        // found.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
                cursor.close();
            }
        }, 500);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the task is sent to the background and this activity is
        // finished.
        moveTaskToBack(true);
        finish();
    }
}
