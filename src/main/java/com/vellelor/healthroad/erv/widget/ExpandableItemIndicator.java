/*
 * Hosts an expand/collapse icon in a FrameLayout and hands the icon's work to a delegate chosen by
 * SDK level. Every constructor calls initIndicator, which picks the delegate and lets it inflate
 * its children into this view. setExpanded then forwards each call to that same delegate.
 */
package com.vellelor.healthroad.erv.widget;

import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.FrameLayout;

public class ExpandableItemIndicator extends FrameLayout {

	abstract static class IndicatorDelegate {
		public abstract void bindView(Context context, AttributeSet attrs, int defStyleAttr, ExpandableItemIndicator indicator);
		public abstract void setExpanded(boolean expanded, boolean animate);
	}

	private IndicatorDelegate delegate;

	public ExpandableItemIndicator(Context context) {
		super(context);
		initIndicator(context, null, 0);
	}

	public ExpandableItemIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initIndicator(context, attrs, 0);
	}

	public ExpandableItemIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initIndicator(context, attrs, defStyleAttr);
	}

	/**
	 * Protected so a subclass can decide from the context or attributes; this version looks only
	 * at the SDK level and returns true on API 16 and above.
	 */
	protected boolean isModernSupported(Context context, AttributeSet attrs, int defStyleAttr) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	protected void initIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		if (isModernSupported(context, attrs, defStyleAttr))
			delegate = new ExpandableIndicatorApi16();
		else
			delegate = new ExpandableIndicatorLegacy();

		delegate.bindView(context, attrs, defStyleAttr, this);
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		// Saves only this view's own state, so the children inflated by the delegate are skipped;
		// the restore method below matches this.
		super.dispatchFreezeSelfOnly(container);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		super.dispatchThawSelfOnly(container);
	}

	public void setExpanded(boolean expanded, boolean animate) {
		// delegate is set before this can be called, because each constructor runs initIndicator,
		// unless a subclass overrides it without assigning one.
		delegate.setExpanded(expanded, animate);
	}
}
