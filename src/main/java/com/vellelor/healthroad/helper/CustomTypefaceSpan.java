/*
 * A TypefaceSpan that switches the paint to a given typeface and a fixed navigation font size
 * whenever text is measured or drawn. When the earlier paint style asked for bold or italic and
 * the new typeface lacks it, the paint fakes that style.
 */
package com.vellelor.healthroad.helper;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import com.vellelor.healthroad.R;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;
    private Context context;

    public CustomTypefaceSpan(Context context, String family, Typeface type) {
        super(family);
        typeface = type;
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(context, ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(context, paint, typeface);
    }

    private static void applyTypeface(Context context, Paint paint, Typeface tf) {
        int oldStyle;

        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = Typeface.NORMAL;
        } else {
            oldStyle = old.getStyle();
        }

        // Keeps the style bits the old paint had that tf lacks; e.g. old BOLD_ITALIC with tf
        // NORMAL leaves both bits, so fake bold and a -0.25 skew are both applied.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTextSize(context.getResources().getDimension(R.dimen.font_size_navigation));
        paint.setTypeface(tf);
    }
}
