/*
 * Builds its views in code: a title above a GridView whose adapter reads shownItems. The
 * constructor asks the package manager once for the activities that resolve the intent and stores
 * them in allItems. refreshItems then derives shownItems by filtering and then sorting, and
 * notifies the adapter. A tap on a cell passes the shown item at that position to the listener,
 * which can call buildIntent to aim the original intent at the chosen activity.
 */
package com.vellelor.healthroad.bottomsheet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sheet listing the activities that handle an intent, as a grid of icons with labels under a
 * title. The activities are queried once, in the constructor; the filter and the sort method
 * apply to that list whenever either is set.
 */
public class ShareSheet extends LinearLayout {

    public interface OnShareItemSelectedListener {
        void onItemSelected(ShareItem item);
    }

    public interface ShareItemFilter {
        boolean accept(ShareItem item);
    }

    /**
     * One activity that can take the intent.
     */
    public static class ShareItem {
        public final ComponentName component;
        public final String label;
        public final Drawable icon;

        public ShareItem(ComponentName component, String label, Drawable icon) {
            this.component = component;
            this.label = label;
            this.icon = icon;
        }

        /**
         * A copy of the given intent aimed at this item's activity.
         */
        public Intent buildIntent(Intent intent) {
            // The copy constructor copies action, data, type, extras and flags, so setting the
            // component on the copy makes it explicit for this activity and leaves the caller's
            // intent untouched.
            Intent target = new Intent(intent);
            target.setComponent(component);
            return target;
        }
    }

    /**
     * Every resolved activity, in the package manager's order; filled once in the constructor and
     * never changed after that.
     */
    private final List<ShareItem> allItems = new ArrayList<>();
    /**
     * The subset shown at the moment, rebuilt by refreshItems; the adapter and the click listener
     * both index into it, so positions always mean the same item.
     */
    private final List<ShareItem> shownItems = new ArrayList<>();
    private final OnShareItemSelectedListener listener;
    private final ItemAdapter adapter = new ItemAdapter();
    private ShareItemFilter filter;
    private Comparator<ShareItem> sortMethod;

    public ShareSheet(Context context, Intent intent, String title, OnShareItemSelectedListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Clickable so touches on the sheet do not reach the dim layer behind it.
        setClickable(true);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(Color.DKGRAY);
        // Aligns the title to the right edge, matching right-to-left text.
        titleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        titleView.setPadding(dp(16), dp(16), dp(16), dp(8));
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        GridView gridView = new GridView(context);
        // AUTO_FIT with an 88dp column width and stretched columns fits as many columns as the
        // width allows and widens them to fill the row; a 360dp-wide grid minus 16dp of padding
        // leaves 344dp, which holds 3 columns.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth(dp(88));
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setVerticalSpacing(dp(8));
        gridView.setPadding(dp(8), 0, dp(8), dp(16));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the adapter over shownItems, so this reads the same list
                // the cell was drawn from.
                ShareSheet.this.listener.onItemSelected(shownItems.get(position));
            }
        });
        addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities in the DEFAULT category, the ones an implicit
        // startActivity could reach; an intent that no activity handles leaves the grid empty.
        for (ResolveInfo info : packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            // The label and icon are loaded once here, so later filtering or sorting never loads
            // them again.
            allItems.add(new ShareItem(new ComponentName(info.activityInfo.packageName, info.activityInfo.name),
                    info.loadLabel(packageManager).toString(), info.loadIcon(packageManager)));
        }
        // Called here so the grid is filled even if neither setFilter nor setSortMethod is ever
        // called.
        refreshItems();
    }

    /**
     * Only items the filter accepts are shown. A null filter shows every item.
     */
    public void setFilter(ShareItemFilter filter) {
        this.filter = filter;
        refreshItems();
    }

    /**
     * Orders the shown items. With no sort method they keep the package manager's order.
     */
    public void setSortMethod(Comparator<ShareItem> sortMethod) {
        this.sortMethod = sortMethod;
        refreshItems();
    }

    /**
     * Always rebuilds from allItems, so a new filter can bring back items an earlier filter hid.
     * Sorting comes after filtering, and Collections.sort is stable, so items the comparator ranks
     * equal keep the package manager's order.
     */
    private void refreshItems() {
        shownItems.clear();
        for (ShareItem item : allItems) {
            if (filter == null || filter.accept(item)) {
                shownItems.add(item);
            }
        }
        if (sortMethod != null) {
            Collections.sort(shownItems, sortMethod);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Converts dp to pixels for the current density; at density 2.0, dp(16) is 32. The int cast
     * truncates, so at density 1.5, dp(5) gives 7, not 7.5.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * The item id is just the position, since shownItems is rebuilt and no stable id is kept.
     */
    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shownItems.size();
        }

        @Override
        public ShareItem getItem(int position) {
            return shownItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is always a LinearLayout built below, so the cast holds; only a
            // cell's first use creates its children.
            LinearLayout itemLayout = (LinearLayout) convertView;
            if (itemLayout == null) {
                Context context = parent.getContext();
                itemLayout = new LinearLayout(context);
                itemLayout.setOrientation(VERTICAL);
                itemLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                itemLayout.setPadding(dp(4), dp(8), dp(4), dp(8));

                ImageView iconView = new ImageView(context);
                itemLayout.addView(iconView, new LayoutParams(dp(48), dp(48)));

                TextView labelView = new TextView(context);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                labelView.setTextColor(Color.DKGRAY);
                labelView.setGravity(Gravity.CENTER_HORIZONTAL);
                labelView.setMaxLines(2);
                labelView.setEllipsize(TextUtils.TruncateAt.END);
                LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                labelParams.topMargin = dp(4);
                itemLayout.addView(labelView, labelParams);
            }
            // Icon and label are set on every call, for new and recycled cells alike, so a reused
            // cell never keeps another item's content; child 0 is the icon and child 1 the label,
            // in the order they were added.
            ShareItem item = getItem(position);
            ((ImageView) itemLayout.getChildAt(0)).setImageDrawable(item.icon);
            ((TextView) itemLayout.getChildAt(1)).setText(item.label);
            return itemLayout;
        }
    }
}
