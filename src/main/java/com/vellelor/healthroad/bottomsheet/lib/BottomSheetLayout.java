/*
 * Keeps one dim View, created lazily and reused for every sheet, and at most one sheetView at a
 * time. showSheet adds the dim layer and then the sheet on top of the frame's existing children,
 * pins the sheet to the bottom, and runs a fade and a slide together. dismissSheet runs both in
 * reverse and removes the two views. sheetView is null exactly when no sheet is shown, which is
 * what makes repeated dismiss calls harmless.
 */
package com.vellelor.healthroad.bottomsheet.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * Frame that shows a sheet view from its bottom edge over its own content, with a dim layer
 * behind the sheet. A tap on the dim layer dismisses the sheet. While no sheet is shown the
 * layout is not clickable, so touches pass to the views below it.
 */
public class BottomSheetLayout extends FrameLayout {
    private static final long ANIMATION_DURATION = 250;
    /**
     * Black at alpha 150 of 255, about 59 percent opaque.
     */
    private static final int DIM_COLOR = Color.argb(150, 0, 0, 0);

    private View dimView;
    private View sheetView;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Prepares the dim layer that covers the content while a sheet is shown. showSheet calls it
     * too, so calling it first is optional.
     */
    public void initSheet() {
        // Created only once, so every sheet shares this view, its color and its dismiss listener.
        if (dimView == null) {
            dimView = new View(getContext());
            dimView.setBackgroundColor(DIM_COLOR);
            dimView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSheet();
                }
            });
        }
    }

    /**
     * Slides the given view up from the bottom. A sheet already showing is replaced at once.
     */
    public void showSheet(View sheet) {
        initSheet();
        // The old sheet and dim layer must leave the layout first, because dimView is added again
        // below and adding a view that already has a parent throws.
        if (sheetView != null) {
            sheetView.clearAnimation();
            removeView(sheetView);
            removeView(dimView);
        }
        sheetView = sheet;
        // Added in this order so the sheet draws above the dim layer, and both draw above the
        // frame's own content.
        addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(sheet, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(ANIMATION_DURATION);
        dimView.startAnimation(fadeIn);
        // Y goes from 1, one full sheet height down, to 0, so the sheet starts just below the
        // bottom edge and rises into place.
        Animation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        slideUp.setDuration(ANIMATION_DURATION);
        sheet.startAnimation(slideUp);
    }

    /**
     * Slides the sheet down and removes it and the dim layer. The views leave the layout at once;
     * the running animations keep drawing them until they end. Does nothing when no sheet shows.
     */
    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        View sheet = sheetView;
        // Cleared before the animations start, so a second tap on the dim layer during the slide
        // returns early.
        sheetView = null;

        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(ANIMATION_DURATION);
        dimView.startAnimation(fadeOut);
        Animation slideDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        slideDown.setDuration(ANIMATION_DURATION);
        sheet.startAnimation(slideDown);

        // dimView itself is kept, so the next showSheet reuses it.
        removeView(dimView);
        removeView(sheet);
    }
}
