/*
 * Builds the contacts list in three asynchronous steps, each started by the one before.
 * ContactReader reads the phone book off the main thread, findFriends posts the numbers and marks
 * members from the reply, and ContactSaver writes to the local database and reads the table back
 * for showContacts. Every step fills the one contacts list the adapter was given, so results
 * replace its content rather than the list itself. Each callback first checks isAdded, since the
 * fragment may be gone when a task or request finishes, and the tasks hold only the application
 * context.
 */
package com.vellelor.healthroad.view.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.adapter.ContactAdapter;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.KeyValuePair;
import com.vellelor.healthroad.bottomsheet.lib.BottomSheetLayout;
import com.vellelor.healthroad.helper.PermissionHelper;
import com.vellelor.healthroad.model.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Friends tab. With READ_CONTACTS granted it reads the phone's contacts, asks the server which of
 * them are users and how far each has walked, stores the contacts in tb_contact and lists them,
 * members first. setBottomSheet must be called before the view is created; the invite buttons
 * show their share sheet in that layout.
 */
public class ContactsFragment extends Fragment {
    private BottomSheetLayout bottomSheet;
    private float totalDistance;
    /**
     * The same list object the adapter is built with in setupList; showContacts refills it in
     * place so the adapter sees the new rows.
     */
    private final ArrayList<Contact> contacts = new ArrayList<>();
    private ContactAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyListView;
    private ProgressBar progressBar;

    public ContactsFragment() {
    }

    /**
     * totalDistance is passed on to ContactAdapter, which hands it to the invite image task.
     */
    public void setBottomSheet(BottomSheetLayout bottomSheet, float totalDistance) {
        this.bottomSheet = bottomSheet;
        this.totalDistance = totalDistance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view_contacts);
        emptyListView = rootView.findViewById(R.id.text_view_contacts_empty);
        progressBar = rootView.findViewById(R.id.progress_bar_contacts);
        // The adapter must exist before loading starts, because showContacts notifies it; it also
        // takes bottomSheet and totalDistance as they are at this moment.
        setupList();
        if (PermissionHelper.hasPermissions(getContext(), PermissionHelper.contactsPermissions)) {
            loadContacts();
        } else {
            // The answer arrives in onRequestPermissionsResult, which starts loading only if
            // access was granted.
            requestPermissions(PermissionHelper.contactsPermissions, PermissionHelper.requestCodeContacts);
        }
        return rootView;
    }

    private void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ContactAdapter(getContext(), contacts, bottomSheet, totalDistance,
                new ContactAdapter.OnContactLongClickListener() {
                    @Override
                    public void onContactLongClick(Contact contact, View view, int position) {
                        // Members show how far they have walked.
                        String text = contact.isMember()
                                ? getString(R.string.contact_distance, contact.getName(), contact.getDistance())
                                : getString(R.string.contact_not_member, contact.getName());
                        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                    }
                });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionHelper.requestCodeContacts) {
            // An empty grantResults array means the request was cancelled; only the first result
            // is looked at.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else if (emptyListView != null) {
                emptyListView.setText(R.string.contacts_permission_needed);
                emptyListView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadContacts() {
        // The spinner stays until showContacts hides it; an earlier empty or permission message is
        // hidden while loading.
        progressBar.setVisibility(View.VISIBLE);
        emptyListView.setVisibility(View.GONE);
        // The task gets the application context, so it does not hold the activity while it runs.
        new ContactReader(getContext().getApplicationContext()).execute();
    }

    /**
     * Sends the phone numbers to the server. Numbers in the answer belong to users; their value is
     * the user's total distance. Without an answer the contacts are stored as they are. Either way
     * the stored list is shown.
     */
    private void findFriends(final ArrayList<Contact> deviceContacts) {
        List<Long> phoneNumbers = new ArrayList<>();
        for (Contact contact : deviceContacts) {
            phoneNumbers.add(contact.getPhoneNumber());
        }
        ApiClient.createService(APIService.class)
                .getFriendsInfo(phoneNumbers)
                .enqueue(new Callback<List<KeyValuePair>>() {
                    @Override
                    public void onResponse(Call<List<KeyValuePair>> call, Response<List<KeyValuePair>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            Map<Long, Integer> distances = new HashMap<>();
                            for (KeyValuePair pair : response.body()) {
                                // Keys go through the same normalization as the phone book, so a
                                // key of +989123456789 matches a stored 9123456789; keys that
                                // normalize to 0 are dropped.
                                long phoneNumber = normalizePhoneNumber(pair.getKey());
                                if (phoneNumber != 0) {
                                    // A user with no value gets 0 instead of being skipped, so
                                    // they are still marked as a member.
                                    distances.put(phoneNumber, pair.getValue() == null ? 0 : pair.getValue());
                                }
                            }
                            // Contacts missing from the answer keep their default member flag and
                            // distance.
                            for (Contact contact : deviceContacts) {
                                Integer distance = distances.get(contact.getPhoneNumber());
                                if (distance != null) {
                                    contact.setMember(true);
                                    // metres, as tb_contact keeps them; loadAllContacts formats them for the list
                                    contact.setDistance(String.valueOf(distance));
                                }
                            }
                            storeContacts(deviceContacts);
                        } else {
                            Log.d("ContactsFragment", "onResponse: findfriends unsuccessful");
                            // A failed or empty response still stores and shows the contacts, only
                            // without member data.
                            storeContacts(deviceContacts);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<KeyValuePair>> call, Throwable t) {
                        Log.d("ContactsFragment", "onFailure: " + t.toString());
                        storeContacts(deviceContacts);
                    }
                });
    }

    private void storeContacts(ArrayList<Contact> deviceContacts) {
        // The reply can come after the fragment was detached, when getContext would return null.
        if (!isAdded()) {
            return;
        }
        new ContactSaver(getContext().getApplicationContext(), deviceContacts).execute();
    }

    private void showContacts(List<Contact> loaded) {
        if (!isAdded()) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        // Cleared and refilled rather than replaced, since the adapter holds this very list
        // object.
        contacts.clear();
        contacts.addAll(loaded);
        adapter.notifyDataSetChanged();
        // Only shows the empty text; loadContacts is what hides it again on the next load.
        if (contacts.isEmpty()) {
            emptyListView.setText(R.string.contacts_empty);
            emptyListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns a number as written in the phone book into the stored form: digits only (Persian
     * digits included), without the 98 country code or leading zeros, so "+98 912 345 6789" and
     * "09123456789" both give 9123456789. Returns 0 when no usable number is left.
     */
    private static long normalizePhoneNumber(String number) {
        if (number == null) {
            return 0;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            // Character.digit accepts any Unicode decimal digit; spaces, plus signs, dashes and
            // brackets give -1 and are dropped.
            int digit = Character.digit(number.charAt(i), 10);
            if (digit >= 0) {
                digits.append(digit);
            }
        }
        String value = digits.toString();
        // 0098 is removed whatever the length, but a bare 98 only when 12 digits remain, so a
        // 10-digit number that starts with 98, such as 9812345678, is kept as it is.
        if (value.startsWith("0098")) {
            value = value.substring(4);
        } else if (value.startsWith("98") && value.length() == 12) {
            value = value.substring(2);
        }
        // Leading zeros go after the country code, so 09123456789 becomes 9123456789 and a number
        // made only of zeros becomes empty.
        while (value.startsWith("0")) {
            value = value.substring(1);
        }
        // Any 18-digit string fits in a long while a 19-digit one might not, so longer strings
        // return 0 instead of letting parseLong throw.
        if (value.isEmpty() || value.length() > 18) {
            return 0;
        }
        return Long.parseLong(value);
    }

    /**
     * Reads every phone number of the phone book, one contact per distinct number.
     */
    private class ContactReader extends AsyncTask<Void, Void, ArrayList<Contact>> {
        private final Context appContext;

        ContactReader(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        protected ArrayList<Contact> doInBackground(Void... params) {
            ArrayList<Contact> deviceContacts = new ArrayList<>();
            Set<Long> seen = new HashSet<>();
            ContentResolver resolver = appContext.getContentResolver();
            // Phone rows are queried, not contacts, so a person with two numbers yields two rows;
            // the projection fixes column 0 as the id, 1 as the name and 2 as the number.
            Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            if (cursor == null) {
                return deviceContacts;
            }
            while (cursor.moveToNext()) {
                long phoneNumber = normalizePhoneNumber(cursor.getString(2));
                // seen.add returns false for a number already taken, so the first row with a
                // number wins and later contacts sharing it are skipped.
                if (phoneNumber == 0 || !seen.add(phoneNumber)) {
                    continue;
                }
                Contact contact = new Contact();
                contact.setContactId(cursor.getString(0));
                // Without a display name the normalized number is used as the name.
                contact.setName(cursor.getString(1) == null ? String.valueOf(phoneNumber) : cursor.getString(1));
                contact.setPhoneNumber(phoneNumber);
                deviceContacts.add(contact);
            }
            cursor.close();
            return deviceContacts;
        }

        @Override
        protected void onPostExecute(ArrayList<Contact> deviceContacts) {
            // The fragment may have been detached during the read, and both findFriends and
            // showContacts need it attached.
            if (!isAdded()) {
                return;
            }
            if (deviceContacts.isEmpty()) {
                // With nothing to send, the server request and the database are skipped and the
                // empty text is shown at once.
                showContacts(deviceContacts);
            } else {
                findFriends(deviceContacts);
            }
        }
    }

    /**
     * Stores the contacts new to tb_contact, then shows the table as loadAllContacts orders it:
     * members first, then by name.
     */
    private class ContactSaver extends AsyncTask<Void, Void, List<Contact>> {
        private final Context appContext;
        private final ArrayList<Contact> deviceContacts;

        ContactSaver(Context appContext, ArrayList<Contact> deviceContacts) {
            this.appContext = appContext;
            this.deviceContacts = deviceContacts;
        }

        @Override
        protected List<Contact> doInBackground(Void... params) {
            DatabaseHelper databaseHelper = new DatabaseHelper(appContext);
            // The database is prepared before saving, and closed only after the ordered table has
            // been read back.
            databaseHelper.initDatabase();
            databaseHelper.saveContacts(deviceContacts);
            List<Contact> result = databaseHelper.loadAllContacts();
            databaseHelper.close();
            return result;
        }

        @Override
        protected void onPostExecute(List<Contact> result) {
            // showContacts checks isAdded itself, so a result after detach is dropped there.
            showContacts(result);
        }
    }
}
