/*
 * Keeps the app's local SQLite store, which ships as a ready-made file in the assets and is copied
 * into the app's databases directory instead of being built with SQL. initDatabase must run before
 * anything else: it copies the asset when no file exists and then opens the read-write handle in
 * the database field, which every save and load method uses and close releases. Walks are written
 * from the static TripData fields and read back as Trip objects filtered by phone number; the
 * profile, contacts, banners and sponsors each have their own table. The loaders read columns by
 * position, so they depend on the column order of the shipped file.
 */
package com.vellelor.healthroad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellelor.healthroad.api.datamodel.FileInfo;
import com.vellelor.healthroad.api.datamodel.SponsorInfo;
import com.vellelor.healthroad.api.datamodel.Trip;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.model.Contact;
import com.vellelor.healthroad.model.TripData;
import com.vellelor.healthroad.helper.DatabaseSchema;
import com.vellelor.healthroad.helper.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class DatabaseHelper extends SQLiteOpenHelper {

    private Context context;
    /**
     * Null until openDatabase runs, so calling any query method or close before initDatabase
     * throws NullPointerException.
     */
    private SQLiteDatabase database;

    /**
     * Static, so every instance shares it, and each constructor overwrites it. It stays empty
     * until the first construction, and copy and open paths are built from it.
     */
    private static String dbPath = "";

    public DatabaseHelper(Context context) {
        // Version 3. When the file on disk records a different version, SQLiteOpenHelper calls
        // onUpgrade the next time getReadableDatabase or getWritableDatabase runs.
        super(context, "db_hamrah_gam", null, 3);
        this.context = context;

        // SDK_INT is widened to double for this comparison. Both branches give the app's data
        // directory followed by "/databases/", which is where getDatabasePath also looks.
        if (android.os.Build.VERSION.SDK_INT >= 4.2)
            DatabaseHelper.dbPath = context.getApplicationInfo().dataDir + "/databases/";
        else
            DatabaseHelper.dbPath = "/data/data/" + context.getPackageName() + "/databases/";

    }

    public String getDbPath() {
        return dbPath;
    }

    /**
     * Left empty because the tables come with the file copied from assets.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


    }


    /**
     * On a version change the whole file is overwritten by the asset copy. Walks, the profile and
     * contacts saved on the device are replaced by the shipped content, and a copy failure is only
     * logged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (newVersion != oldVersion)
            try {
                copyFromAssets();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("DBHelper", "onUpgrade: copy data base error : " + e.toString());
            }
    }


    public void initDatabase() {
        // Order matters: openDatabase opens an existing file in read-write mode and fails if
        // copyIfMissing has not produced it.
        copyIfMissing();
        openDatabase();
    }

    /**
     * Test that the db file exists and copy it if missing
     */
    public void copyIfMissing() {
        if (!databaseExists()) {
            // Makes SQLiteOpenHelper create the databases directory and an empty file, with
            // onCreate doing nothing, so that the FileOutputStream in copyFromAssets has a folder
            // to write into. The copy then overwrites that file.
            this.getReadableDatabase();
            try {
                copyFromAssets();
            } catch (IOException e) {
                // A failed copy is only logged. openDatabase then opens the empty file made above,
                // and later queries fail because it has no tables.
                Log.d("DBHelper", "useable: copy data base error : " + e.toString());
            }
        }
    }

    public void openDatabase() {
        // A separate handle from the one SQLiteOpenHelper manages internally. close shuts both.
        database = SQLiteDatabase.openDatabase(dbPath + "db_hamrah_gam", null, SQLiteDatabase.OPEN_READWRITE);

    }

    @Override
    public void close() {
        database.close();
        super.close();
    }

    private boolean databaseExists() {
        File dbFile = context.getDatabasePath("db_hamrah_gam");
        return dbFile.exists();
    }


    private void copyFromAssets() throws IOException {
        // Opening the output first truncates any existing file before the asset is read.
        OutputStream os = new FileOutputStream(dbPath + "db_hamrah_gam");

        byte[] buff = new byte[1024];
        int length = 0;
        InputStream is = context.getAssets().open("db_hamrah_gam");
        // Copies in 1024-byte chunks until read returns -1 or 0; a 2500-byte asset is written as
        // 1024, 1024 and 452 bytes.
        while ((length = is.read(buff)) > 0) {
            os.write(buff, 0, length);
        }

        is.close();
        os.flush();
        os.close();

    }

    public void deleteWalkHistory() {
        // A null where clause removes every walk row, for all phone numbers.
        database.delete(DatabaseSchema.walkingHistoryTable, null, null);

    }

    /**
     * Takes the current walk from the static TripData fields and the owner from the phone number
     * in preferences, which is -1 if none was saved. A stored walk for that number with the same
     * start time, end time, start geo and end geo counts as a repeat: it is logged and nothing is
     * inserted. Each call also dumps the whole table to the log.
     */
    public void addWalkHistory() {

        long phoneNumber = new PreferenceStore(context).getPhoneNumber();
        ArrayList<Trip> trips = loadWalkRecords(phoneNumber);

        for (int i = 0; i < trips.size(); i++) {
            Trip trip = trips.get(i);
            // Date.equals compares millisecond values, so a TripData.startTime of 1000 matches a
            // stored start date read from 1000. A null TripData.startGeo or endGeo throws
            // NullPointerException here once any stored walk reaches that comparison.
            if (new Date(TripData.startTime).equals(trip.getStartDate()) &&
                    new Date(TripData.endTime).equals(trip.getEndDate()) &&
                    TripData.startGeo.equals(trip.getStartGeo()) &&
                    TripData.endGeo.equals(trip.getEndGeo())) {
                Log.d("DBHelper", "addNewWalkingHistory: this is repetitive record ");
                logWalkHistory();
                return;
            }
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(DatabaseSchema.walkingHistoryPhoneNumber, phoneNumber);
        contentValues.put(DatabaseSchema.walkingHistoryStartDate, TripData.startTime);
        contentValues.put(DatabaseSchema.walkingHistoryFinishDate, TripData.endTime);
        contentValues.put(DatabaseSchema.walkingHistoryDistance, TripData.distance);
        contentValues.put(DatabaseSchema.walkingHistoryGainedBonus, TripData.gainedBonus);
        contentValues.put(DatabaseSchema.walkingHistoryStartGeo, TripData.startGeo);
        contentValues.put(DatabaseSchema.walkingHistoryFinishGeo, TripData.endGeo);
        // New rows start at 0 so that loadUnsyncedWalks returns them.
        contentValues.put(DatabaseSchema.walkingHistoryIsOnline, 0);
        contentValues.put(DatabaseSchema.walkingHistoryTextFileName, TripData.textFileName);
        // A fresh random UUID for each inserted row.
        contentValues.put(DatabaseSchema.walkingHistoryUuid, UUID.randomUUID().toString());

        database.insert(DatabaseSchema.walkingHistoryTable, null, contentValues);
        logWalkHistory();
    }

    /**
     * Logs every walk row for every phone number, reading columns 0 to 12 by position; the date
     * columns are shown as formatted epoch milliseconds.
     */
    public void logWalkHistory() {
        String query = "SELECT * FROM " + DatabaseSchema.walkingHistoryTable;
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd,yyyy HH:mm", Locale.ENGLISH);

        // moveToFirst on an empty cursor does nothing useful, so the count check is what skips the
        // loop.
        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast()) {
                Log.d("DBHelper",
                        "addRecords: " +
                                "\ncol_id: " + cursor.getLong(0) +
                                "\nid col_id_online: " + cursor.getLong(1) +
                                "\ncol_phone_number: " + cursor.getLong(2) +
                                "\ncol_start_date: " + formatter.format(new Date(cursor.getLong(3))) +
                                "\ncol_finish_date: " + formatter.format(new Date(cursor.getLong(4))) +
                                "\ncol_distance: " + cursor.getLong(5) + " m" +
                                "\ncol_gained_bonus: " + cursor.getDouble(6) +
                                "\ncol_update_date: " + formatter.format(new Date(cursor.getLong(7))) +
                                "\ncol_start_geo: " + cursor.getString(8) +
                                "\ncol_finish_geo: " + cursor.getString(9) +
                                "\ncol_is_online: " + cursor.getInt(10) +
                                "\ncol_text_file_name: " + cursor.getString(11) +
                                "\ncol_uuid: " + cursor.getString(12));
                cursor.moveToNext();


            }

        }
        cursor.close();

    }

    /**
     * Returns an empty list when nothing matches. Column 0, the local row id, and column 11, the
     * text file name, are not read; column 1 goes into id and is_online equal to 1 becomes active.
     */
    public ArrayList<Trip> loadWalkRecords(long phoneNumber) {
        ArrayList<Trip> walkRecords = new ArrayList<>();
        String query = "SELECT * FROM " + DatabaseSchema.walkingHistoryTable + " WHERE "
                + DatabaseSchema.walkingHistoryPhoneNumber + " = '" + phoneNumber + "'; ";

        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
            while (!cursor.isAfterLast()) {
                Trip trip = new Trip();
                trip.setId(cursor.getLong(1));
                trip.setUserId(cursor.getLong(2));
                trip.setStartDate(new Date(cursor.getLong(3)));
                trip.setEndDate(new Date(cursor.getLong(4)));
                trip.setDistance(cursor.getLong(5));
                trip.setGainedBonus(cursor.getDouble(6));
                trip.setUpdateDate(new Date(cursor.getLong(7)));
                trip.setStartGeo(cursor.getString(8));
                trip.setEndGeo(cursor.getString(9));
                trip.setActive(cursor.getInt(10) == 1);
                trip.setUuid(cursor.getString(12));

                walkRecords.add(trip);
                cursor.moveToNext();
            }

        cursor.close();

        return walkRecords;
    }

    /**
     * Selects the walks for this phone number that still have is_online 0. The local row id from
     * column 0 is put into timestamp, and updateDate is set to the current time instead of the
     * stored value. Id and active are left unset.
     */
    public ArrayList<Trip> loadUnsyncedWalks(long phoneNumber) {

        String query = "SELECT * FROM " + DatabaseSchema.walkingHistoryTable + " WHERE "
                + DatabaseSchema.walkingHistoryIsOnline + " = '0' "
                + " AND " + DatabaseSchema.walkingHistoryPhoneNumber + " = '" + phoneNumber + "' ;";

        ArrayList<Trip> tripArrayList = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
            while (!cursor.isAfterLast()) {
                Trip trip = new Trip();
                trip.setTimestamp(cursor.getLong(0));
                trip.setUserId(cursor.getLong(2));
                trip.setStartDate(new Date(cursor.getLong(3)));
                trip.setEndDate(new Date(cursor.getLong(4)));
                trip.setDistance(cursor.getLong(5));
                trip.setGainedBonus(cursor.getDouble(6));
                trip.setUpdateDate(new Date(System.currentTimeMillis()));
                trip.setStartGeo(cursor.getString(8));
                trip.setEndGeo(cursor.getString(9));
                trip.setUuid(cursor.getString(12));

                tripArrayList.add(trip);
                cursor.moveToNext();
            }

        cursor.close();
        return tripArrayList;

    }


    public void saveProfile(UserInfo info) {

        ContentValues values = new ContentValues();

        // Clears every user row before inserting, so the table holds at most one profile.
        database.delete(DatabaseSchema.userTable, null, null);
        values.put(DatabaseSchema.userPhoneNumber, info.getId());
        values.put(DatabaseSchema.userTotalDistance, info.getTotalWalkingDistance());
        values.put(DatabaseSchema.userBonus, info.getBonus());
        values.put(DatabaseSchema.userRegisterGeo, info.getRegisterGeo());
        // getAddingDate must not be null: unlike the other dates it has no null check, and by this
        // point the old row has already been deleted.
        values.put(DatabaseSchema.userAddingDate, info.getAddingDate().getTime());
        values.put(DatabaseSchema.userName, info.getName());
        values.put(DatabaseSchema.userBirthDate, info.getBirthDate() == null ? null : info.getBirthDate().getTime());
        values.put(DatabaseSchema.userGender, info.getGender());

        values.put(DatabaseSchema.userNationalCode, info.getNationalCode());
        values.put(DatabaseSchema.userAddress, info.getAddress());
        values.put(DatabaseSchema.userProvinceId, info.getProvinceId());
        values.put(DatabaseSchema.userCityId, info.getCityId());
        values.put(DatabaseSchema.userPostalCode, info.getPostalCode());
        values.put(DatabaseSchema.userEducationType, info.getEducationType());
        values.put(DatabaseSchema.userRegisterCompleteDate, info.getRegisterCompleteDate() == null ? null : info.getRegisterCompleteDate().getTime());
        values.put(DatabaseSchema.userUpdateDate, info.getUpdateDate() == null ? null : info.getUpdateDate().getTime());

        values.put(DatabaseSchema.userWeight, info.getWeight());
        values.put(DatabaseSchema.userHeight, info.getHeight());
        values.put(DatabaseSchema.userLastName, info.getLastName());
        values.put(DatabaseSchema.userFatherName, info.getFatherName());
        values.put(DatabaseSchema.userPassword, info.getPassword());

        values.put(DatabaseSchema.userMd5, info.getMd5());
        values.put(DatabaseSchema.userUrl, info.getUrl());


        database.insert(DatabaseSchema.userTable, null, values);
    }


    /**
     * Returns an empty UserInfo, never null, when no row matches. Dates saved as NULL read back
     * as null.
     */
    public UserInfo loadProfile(long phoneNumber) {

        UserInfo info = new UserInfo();

        // Matches the phone number as a bare number and reads only column 1 onward. If several
        // rows matched, later rows would overwrite earlier fields, leaving the last one's values.
        String query = "SELECT * FROM " + DatabaseSchema.userTable + " WHERE "
                + DatabaseSchema.userPhoneNumber + " = " + phoneNumber + " ;";

        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
            while (!cursor.isAfterLast()) {


                info.setId(cursor.getLong(1));
                info.setTotalWalkingDistance(cursor.getLong(2));
                info.setBonus(cursor.getDouble(3));
                info.setRegisterGeo(cursor.getString(4));
                info.setAddingDate(new Date(cursor.getLong(5)));
                info.setName(cursor.getString(6));
                info.setBirthDate(cursor.isNull(7) ? null : new Date(cursor.getLong(7)));
                info.setGender(cursor.getInt(8));

                info.setNationalCode(cursor.getString(9));
                info.setAddress(cursor.getString(10));
                info.setProvinceId(cursor.getString(11));
                info.setCityId(cursor.getString(12));
                info.setPostalCode(cursor.getLong(13));
                info.setEducationType(cursor.getInt(14));
                info.setRegisterCompleteDate(cursor.isNull(15) ? null : new Date(cursor.getLong(15)));
                info.setUpdateDate(cursor.isNull(16) ? null : new Date(cursor.getLong(16)));

                info.setWeight(cursor.getInt(17));
                info.setHeight(cursor.getInt(18));
                info.setLastName(cursor.getString(19));
                info.setFatherName(cursor.getString(20));
                info.setPassword(cursor.getString(21));

                info.setMd5(cursor.getString(22));
                info.setUrl(cursor.getString(23));

                cursor.moveToNext();
            }

        cursor.close();
        return info;
    }


    public void saveContacts(ArrayList<Contact> contacts) {
        // Stored contacts are loaded once before the loop, so two entries in the incoming list
        // with the same new phone number are both inserted. Contacts that already exist are not
        // updated.
        ArrayList<Contact> storedItems = loadAllContacts();


        for (int i = 0; i < contacts.size(); i++) {
            boolean isContactNew = true;
            Contact currentContact = contacts.get(i);

            // only contacts whose phone number is not stored yet are inserted
            for (int j = 0; j < storedItems.size(); j++) {
                if (storedItems.get(j).getPhoneNumber() == currentContact.getPhoneNumber())
                    isContactNew = false;
            }

            if (isContactNew) {
                ContentValues values = new ContentValues();
                values.put(DatabaseSchema.contactPhoneNumber, currentContact.getPhoneNumber());
                values.put(DatabaseSchema.contactName, currentContact.getName());
                values.put(DatabaseSchema.contactContactId, currentContact.getContactId());
                // The boolean is bound as 1 or 0, which loadAllContacts reads back with getInt(4)
                // == 1.
                values.put(DatabaseSchema.contactIsMember, currentContact.isMember());
                values.put(DatabaseSchema.contactDistance, currentContact.getDistance());
                values.put(DatabaseSchema.contactIsPinned, currentContact.getPinned());

                database.insert(DatabaseSchema.contactTable, null, values);
            }


        }

    }

    /**
     * Sorted with members first, then by name ascending. The raw distance is turned into display
     * text by UiUtils.formatKilometers.
     */
    public ArrayList<Contact> loadAllContacts() {
        ArrayList<Contact> contacts = new ArrayList<>();

        // Descending on the member flag puts 1 before 0.
        String query = "SELECT * FROM " + DatabaseSchema.contactTable
                + " ORDER BY " + DatabaseSchema.contactIsMember + " DESC " + " , "
                + DatabaseSchema.contactName + " ASC ;";

        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
            while (!cursor.isAfterLast()) {
                Contact contact = new Contact();
                // Column 0 is skipped; positions 1 to 6 must match phone number, name, contact id,
                // member flag, distance and pinned in that order.
                contact.setPhoneNumber(cursor.getLong(1));
                contact.setName(cursor.getString(2));
                contact.setContactId(cursor.getString(3));
                contact.setMember(cursor.getInt(4) == 1);
                contact.setDistance(UiUtils.formatKilometers(cursor.getLong(5)));
                contact.setPinned(cursor.getInt(6));

                contacts.add(contact);
                cursor.moveToNext();
            }

        cursor.close();
        return contacts;
    }

    /**
     * Returns only contacts whose pinned value is not 0, ordered by that value ascending, so
     * pinned values 3, 1 and 2 come back as 1, 2, 3. Returns an empty list when none are pinned.
     */
    public ArrayList<Contact> loadPinnedContacts() {
        ArrayList<Contact> contacts = new ArrayList<>();

        String query = " SELECT * FROM " + DatabaseSchema.contactTable + " WHERE "
                + DatabaseSchema.contactIsPinned + " !='0'"
                + " ORDER BY " + DatabaseSchema.contactIsPinned + " ASC ;";

        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
            while (!cursor.isAfterLast()) {
                Contact contact = new Contact();
                contact.setPhoneNumber(cursor.getLong(1));
                contact.setName(cursor.getString(2));
                contact.setContactId(cursor.getString(3));
                contact.setMember(cursor.getInt(4) == 1);
                contact.setDistance(UiUtils.formatKilometers(cursor.getLong(5)));
                contact.setPinned(cursor.getInt(6));

                contacts.add(contact);
                cursor.moveToNext();
            }

        cursor.close();
        return contacts;

    }

    /**
     * Writes the pinned value for the contact with this phone number. Setting it to 0 drops the
     * contact from loadPinnedContacts.
     */
    public void updateContactPinned(int pinned, long phoneNumber) {

        // The pinned value goes into the SQL as a bare number, and every row with this phone
        // number is updated.
        String query = " UPDATE " + DatabaseSchema.contactTable + " SET "
                + DatabaseSchema.contactIsPinned + " = " + pinned
                + " WHERE " + DatabaseSchema.contactPhoneNumber + " ='" + phoneNumber + "' ;";


        database.execSQL(query);
    }


    public void saveBanners(ArrayList<FileInfo> fileInfos) {
        // Replaces all banners: the table is emptied before the new list is inserted, so an empty
        // list leaves it empty.
        database.delete("tb_banner", null, null);

        for (int i = 0; i < fileInfos.size(); i++) {
            FileInfo fileInfo = fileInfos.get(i);

            ContentValues values = new ContentValues();
            values.put("col_md5", fileInfo.getMd5());
            values.put("col_url", fileInfo.getUrl());
            values.put("col_type", fileInfo.getType());
            // Keeps the text after the last slash, so a URL ending in "a/b/banner.png" stores
            // "banner.png". If there is no slash, lastIndexOf gives -1 and the whole URL is kept.
            values.put("col_name", fileInfo.getUrl() == null ? null : fileInfo.getUrl().substring(fileInfo.getUrl().lastIndexOf("/") + 1, fileInfo.getUrl().length()));

            database.insert("tb_banner", null, values);

        }

    }

    /**
     * Reads by position: md5, url, type, then the file name derived in saveBanners, which becomes
     * localPath.
     */
    public ArrayList<FileInfo> loadBanners() {
        ArrayList<FileInfo> result = new ArrayList<>();
        String query = "SELECT * FROM tb_banner";

        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast()) {

                FileInfo fileInfo = new FileInfo();

                fileInfo.setMd5(cursor.getString(0));
                fileInfo.setUrl(cursor.getString(1));
                fileInfo.setType(cursor.getInt(2));
                fileInfo.setLocalPath(cursor.getString(3));

                result.add(fileInfo);

                cursor.moveToNext();
            }
        }

        cursor.close();
        return result;
    }


    /**
     * Replaces every sponsor row. col_banner_name is derived from the URL the same way as in
     * saveBanners, and col_website holds getSponsorWebsite. loadSponsors reads them back swapped,
     * col_website into localNote and col_banner_name into sponsorWebsite, as AdverActivity uses them.
     */
    public void saveSponsors(ArrayList<SponsorInfo> sponsors) {
        database.delete("tb_sponsor", null, null);

        for (int i = 0; i < sponsors.size(); i++) {
            SponsorInfo info = sponsors.get(i);

            ContentValues values = new ContentValues();
            // The id is stored as given, so loadSponsors returns the same ids.
            values.put("col_id", info.getId());
            values.put("col_md5", info.getMd5());
            values.put("col_url", info.getUrl());
            values.put("col_type", info.getType());
            values.put("col_name", info.getName());
            values.put("col_sponsor_url", info.getSponsorUrl());
            values.put("col_is_user_register", info.getUserRegistered());
            values.put("col_bonus", info.getBonus());
            values.put("col_banner_name", info.getUrl() == null ? null : info.getUrl().substring(info.getUrl().lastIndexOf("/") + 1, info.getUrl().length()));
            values.put("col_website", info.getSponsorWebsite());


            database.insert("tb_sponsor", null, values);

        }

    }

    public ArrayList<SponsorInfo> loadSponsors() {
        ArrayList<SponsorInfo> result = new ArrayList<>();

        String query = "SELECT * FROM tb_sponsor";

        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast()) {

                SponsorInfo info = new SponsorInfo();

                info.setId(cursor.getLong(0));
                info.setMd5(cursor.getString(1));
                info.setUrl(cursor.getString(2));
                info.setType(cursor.getInt(3));
                info.setName(cursor.getString(4));
                info.setSponsorUrl(cursor.getString(5));
                // Column 6 holds 1 or 0, written from the boolean getUserRegistered.
                info.setUserRegistered(cursor.getInt(6) == 1);
                info.setBonus(cursor.getDouble(7));
                info.setLocalNote(cursor.getString(8));
                info.setSponsorWebsite(cursor.getString(9));

                result.add(info);

                cursor.moveToNext();
            }
        }

        cursor.close();
        return result;

    }
}
