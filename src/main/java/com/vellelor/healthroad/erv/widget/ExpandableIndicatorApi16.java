/*
 * Gives ExpandableItemIndicator its delegate when the version check passes. bindView inflates the
 * indicator layout into the host and keeps the image view, and setExpanded later swaps that view's
 * drawable, so bindView must run first.
 */
package com.vellelor.healthroad.erv.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.vellelor.healthroad.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class ExpandableIndicatorApi16 extends ExpandableItemIndicator.IndicatorDelegate {

    private AppCompatImageView imageView;

    @Override
    public void bindView(Context context, AttributeSet attrs, int defStyleAttr, ExpandableItemIndicator indicator) {
        // Passing the host with attachToRoot true adds the layout to it and returns the host, so
        // findViewById searches the host's new children.
        imageView = (AppCompatImageView) LayoutInflater.from(context)
                .inflate(R.layout.widget_expandable_item_indicator, indicator, true)
                .findViewById(R.id.image_view);
    }

    @Override
    public void setExpanded(boolean expanded, boolean animate) {
        int imageResId = expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
        imageView.setImageResource(imageResId);
    }
}
