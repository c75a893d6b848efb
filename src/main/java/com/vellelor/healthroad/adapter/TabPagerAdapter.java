/*
 * Supplies four ViewPager pages: a ContactsFragment, EventsFragment, MessagesFragment and
 * RecordsFragment. Each is created in getItem and given its data through a setter before being
 * returned, and page titles come from string resources. The bottom sheet, total distance and the
 * three lists are fixed at construction, so every fragment created here receives those same
 * references.
 */
package com.vellelor.healthroad.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.vellelor.healthroad.R;
import com.vellelor.healthroad.api.datamodel.Message;
import com.vellelor.healthroad.api.datamodel.NewsItem;
import com.vellelor.healthroad.api.datamodel.Trip;
import com.vellelor.healthroad.bottomsheet.lib.BottomSheetLayout;
import com.vellelor.healthroad.view.fragment.ContactsFragment;
import com.vellelor.healthroad.view.fragment.EventsFragment;
import com.vellelor.healthroad.view.fragment.MessagesFragment;
import com.vellelor.healthroad.view.fragment.RecordsFragment;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private BottomSheetLayout bottomSheet;
    private Context context;
    private ArrayList<NewsItem> events;
    private float totalDistance;
    private ArrayList<Message> messages;
    private ArrayList<Trip> records;

    public TabPagerAdapter(FragmentManager fm, Context context, BottomSheetLayout bottomSheet, ArrayList<Message> messages, ArrayList<NewsItem> events, ArrayList<Trip> records, float totalDistance) {
        super(fm);
        this.context = context;
        this.bottomSheet = bottomSheet;
        this.messages = messages;
        this.events = events;
        this.records = records;
        this.totalDistance = totalDistance;
    }

    /**
     * FragmentPagerAdapter calls getItem only when its FragmentManager holds no fragment for that
     * position, so the setters run only for fragments created here, not for ones the manager
     * restores.
     */
    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 3 matches no case and returns null.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new ContactsFragment();
                ((ContactsFragment) fragment).setBottomSheet(this.bottomSheet, this.totalDistance);
                break;
            case 1:
                fragment = new EventsFragment();
                ((EventsFragment) fragment).setEvents(this.events);
                break;
            case 2:
                fragment = new MessagesFragment();
                ((MessagesFragment) fragment).setMessages(this.messages);
                break;
            case 3:
                fragment = new RecordsFragment();
                ((RecordsFragment)fragment).setRecords(this.records);
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of cases in getItem and getPageTitle; positions run from 0
        // to this count minus one.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return this.context.getResources().getString(R.string.dostan);
            case 1:
                return this.context.getResources().getString(R.string.roydad);
            case 2:
                return this.context.getResources().getString(R.string.payam);
            case 3:
                return this.context.getResources().getString(R.string.sabegheh);
            default:
                // Any other position gets an empty title.
                return "";
        }
    }
}
