/*
 * Gives ExpandableItemIndicator its delegate when the version check fails. It inflates the same
 * layout and swaps the same two drawables as the other delegate. bindView must run before
 * setExpanded, because setExpanded uses the stored image view.
 */
package com.vellelor.healthroad.erv.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.vellelor.healthroad.R;

class ExpandableIndicatorLegacy extends ExpandableItemIndicator.IndicatorDelegate {

    private AppCompatImageView imageView;

    @Override
    public void bindView(Context context, AttributeSet attrs, int defStyleAttr, ExpandableItemIndicator indicator) {
        imageView = (AppCompatImageView) LayoutInflater.from(context)
                .inflate(R.layout.widget_expandable_item_indicator, indicator, true)
                .findViewById(R.id.image_view);
    }

    @Override
    public void setExpanded(boolean expanded, boolean animate) {
        // true gives ic_expand_less and false gives ic_expand_more.
        int imageResId = expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
        imageView.setImageResource(imageResId);
    }
}
