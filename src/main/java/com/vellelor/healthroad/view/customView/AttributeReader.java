/*
 * Reads text, text colour and text size from a view's XML attributes in the "custom" namespace.
 * References such as "@string/", "@color/" and "@dimen/" are resolved through the app's resources
 * by name. Each getter reads the raw attribute string from the AttributeSet kept since
 * construction and falls back to a fixed default when the attribute is missing. getTextSize and
 * getTextSizeUnit split one value such as "14sp" into its number and its two-letter suffix, so
 * callers use the two together.
 */
package com.vellelor.healthroad.view.customView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

public class AttributeReader {

    /**
     * All four getters look up their attribute under this bare namespace value.
     */
    private String namespace = "custom";
    private final String textAttr = "text";
    private final String textSizeAttr = "textSize";
    private final String textColorAttr = "textColor";

    private Context context;

    private Resources resources;

    private AttributeSet attrs;

    public AttributeReader(Context context, AttributeSet attrs) {
        this.context = context;
        this.resources = this.context.getResources();
        this.attrs = attrs;
    }

    public String getText() {
        String value = attrs.getAttributeValue(namespace, textAttr);
        if (value == null)
            value = "";
        else {
            if (value.length() > 1) {
                if (value.charAt(0) == '@') {
                    if (value.contains("@string/")) {
                        // "@string/title" becomes "<package>:string/title", a full name that
                        // getIdentifier resolves without separate type or package arguments.
                        int resId = resources.getIdentifier(this.context.getPackageName() + ":" + value.substring(1), null, null);
                        value = resources.getString(resId);
                    }
                }
            }
        }
        return value;
    }

    public int getTextColor() {
        // Black is kept when the attribute is absent or when Color.parseColor rejects it, because
        // the exception is swallowed.
        int value = Color.BLACK;
        String attrValue = attrs.getAttributeValue(namespace, textColorAttr);
        if (attrValue != null) {
            if (attrValue.length() > 1 && attrValue.charAt(0) == '@' && attrValue.contains("@color/")) {
                int resId = resources.getIdentifier(this.context.getPackageName() + ":" + attrValue.substring(1), null, null);
                value = resources.getColor(resId);
            } else {
                try {
                    value = Color.parseColor(attrValue);
                } catch (Exception e) {
                }
            }
        }
        return value;
    }

    public float getTextSize() {
        // Twelve is kept for an absent or unparsable value; a "@dimen/" reference yields a pixel
        // size, unlike the plain number parsed below.
        float value = 12;
        String attrValue = attrs.getAttributeValue(namespace, textSizeAttr);
        if (attrValue != null) {
            if (attrValue.length() > 1 && attrValue.charAt(0) == '@' && attrValue.contains("@dimen/")) {
                int resId = resources.getIdentifier(this.context.getPackageName() + ":" + attrValue.substring(1), null, null);
                value = resources.getDimensionPixelSize(resId);
            } else {
                try {
                    // The last two characters are dropped as the unit, so "14sp" gives 14.0, while
                    // "14" leaves an empty string that fails to parse and keeps 12.
                    value = Float.parseFloat(attrValue.substring(0, attrValue.length() - 2));
                } catch (Exception e) {
                }
            }
        }
        return value;
    }

    /**
     * Get the unit of text size attribute
     * @return
     * 0 : Pixel
     * 1 : Density-independent Pixels
     * 2 : Scaled Pixels
     * 3 : Points
     * 4 : Inches
     * 5 : Millimeters
     * -1 : Otherwise
     */
    public int getTextSizeUnit() {
        // SP is returned only when the attribute is absent; any unknown suffix gives -1, and a
        // one-character value makes substring throw, which also gives -1. So "14dp" maps to
        // COMPLEX_UNIT_DIP, but "12" gives -1.
        int value = TypedValue.COMPLEX_UNIT_SP;
        String attrValue = attrs.getAttributeValue(namespace, textSizeAttr);
        if (attrValue != null) {
            try {
                String unitStr = attrValue.substring(attrValue.length() - 2, attrValue.length());
                if (unitStr.equals("dp"))
                    value = TypedValue.COMPLEX_UNIT_DIP;
                else if (unitStr.equals("sp"))
                    value = TypedValue.COMPLEX_UNIT_SP;
                else if (unitStr.equals("pt"))
                    value = TypedValue.COMPLEX_UNIT_PT;
                else if (unitStr.equals("mm"))
                    value = TypedValue.COMPLEX_UNIT_MM;
                else if (unitStr.equals("in"))
                    value = TypedValue.COMPLEX_UNIT_IN;
                else if (unitStr.equals("px"))
                    value = TypedValue.COMPLEX_UNIT_PX;
                else
                    value = -1;
            } catch (Exception e) {
                value = -1;
            }
        }
        return value;
    }

}
