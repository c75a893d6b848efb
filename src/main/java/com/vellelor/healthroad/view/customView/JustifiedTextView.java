/*
 * Caches the broken lines in lines and paragraphEnds, along with linesWidth, the content width
 * they were broken for. onMeasure breaks lines for the measured width and sizes the height from
 * their count. onDraw reuses the lines unless the real width differs, then spreads each stretched
 * line's leftover width over its gaps and places words leftward from the right padding. Setters
 * that change the text, font or size reset linesWidth to -1 so the next pass breaks again, and
 * they request layout because the height may change.
 */
package com.vellelor.healthroad.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows text justified: every line but the last of a paragraph is stretched to the full width by
 * widening the gaps between its words. Paragraphs are split at '\n'. Lines are laid out from the
 * right edge, for right-to-left (Persian) text. In XML the text, textSize and textColor attributes
 * are read by AttributeReader.
 */
public class JustifiedTextView extends View {

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private int lineSpacing = 0;

    /** Words of each line, and whether the line ends its paragraph. */
    private final List<String[]> lines = new ArrayList<>();
    /**
     * Parallel to lines: entry i says whether line i is the last line of its paragraph.
     */
    private final List<Boolean> paragraphEnds = new ArrayList<>();
    /**
     * -1 matches no real width, so after a reset onDraw always breaks the lines again.
     */
    private int linesWidth = -1;

    public JustifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AttributeReader reader = new AttributeReader(context, attrs);
        text = reader.getText();
        paint.setColor(reader.getTextColor());
        setTextSize(reader.getTextSizeUnit(), reader.getTextSize());
    }

    public void setText(String text) {
        // Null becomes empty, which still breaks into one empty line, so the view keeps the height
        // of one line.
        this.text = text == null ? "" : text;
        linesWidth = -1;
        requestLayout();
        invalidate();
    }

    public void setTypeFace(Typeface typeface) {
        paint.setTypeface(typeface);
        linesWidth = -1;
        requestLayout();
        invalidate();
    }

    /**
     * Extra space in pixels between two lines.
     */
    public void setLineSpacing(int lineSpacing) {
        // Spacing does not change where lines break, so linesWidth is kept; only the height and
        // positions change.
        this.lineSpacing = lineSpacing;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        // Color affects only drawing, so no new layout is needed.
        paint.setColor(color);
        invalidate();
    }

    /**
     * unit is a TypedValue.COMPLEX_UNIT_* value, as AttributeReader.getTextSizeUnit gives it. A
     * negative unit (unknown, or a dimension resource already in pixels) takes size as pixels.
     */
    public void setTextSize(int unit, float size) {
        // Example: 14 in COMPLEX_UNIT_SP at a scaled density of 2.0 gives 28 pixels.
        float pixels = unit < 0 ? size
                : TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        paint.setTextSize(pixels);
        linesWidth = -1;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width is taken from the spec in every mode; under UNSPECIFIED it may be 0, which
        // makes the content width zero or negative and puts each word on a line of its own.
        breakLines(width - getPaddingLeft() - getPaddingRight());
        // Example: 3 lines of height 20 with spacing 4 and no padding give 3*20 + 2*4 = 68;
        // spacing only goes between lines.
        int height = getPaddingTop() + getPaddingBottom() + lines.size() * getLineHeight()
                + Math.max(0, lines.size() - 1) * lineSpacing;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // The laid-out width can differ from the measured one, and setters reset linesWidth, so
        // the cache is rebuilt here whenever it does not match.
        if (contentWidth != linesWidth) {
            breakLines(contentWidth);
        }
        float spaceWidth = paint.measureText(" ");
        int lineHeight = getLineHeight();
        // ascent is negative, so subtracting it places the first baseline one ascent below the top
        // padding.
        float baseline = getPaddingTop() - paint.getFontMetricsInt().ascent;
        for (int i = 0; i < lines.size(); i++) {
            String[] words = lines.get(i);
            float[] widths = new float[words.length];
            float wordsWidth = 0;
            for (int w = 0; w < words.length; w++) {
                widths[w] = paint.measureText(words[w]);
                wordsWidth += widths[w];
            }
            // The last line of a paragraph and single-word lines keep a normal space, so a short
            // closing line is not spread across the whole width.
            float gap = spaceWidth;
            if (!paragraphEnds.get(i) && words.length > 1) {
                // Example: content width 300 and words 60, 80 and 70 wide (210 in all) give gaps
                // of (300 - 210) / 2 = 45.
                gap = (contentWidth - wordsWidth) / (words.length - 1);
            }
            // Starts at the right content edge; each word ends at x, so the first word of the line
            // sits rightmost, as right-to-left reading expects.
            float x = getWidth() - getPaddingRight();
            for (int w = 0; w < words.length; w++) {
                x -= widths[w];
                canvas.drawText(words[w], x, baseline, paint);
                x -= gap;
            }
            baseline += lineHeight + lineSpacing;
        }
    }

    private int getLineHeight() {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // descent is positive and ascent negative, so their difference is the full font height,
        // without extra leading.
        return metrics.descent - metrics.ascent;
    }

    /**
     * Fills the lines greedily, as many words as fit the width. A word wider than the width gets a
     * line of its own.
     */
    private void breakLines(int width) {
        lines.clear();
        paragraphEnds.clear();
        linesWidth = width;
        float spaceWidth = paint.measureText(" ");
        // The limit -1 keeps trailing empty strings, so "a\n" gives two paragraphs; an empty
        // paragraph still adds an empty line and takes up one line's height.
        for (String paragraph : text.split("\n", -1)) {
            List<String> line = new ArrayList<>();
            float lineWidth = 0;
            // Trimmed first because splitting on whitespace would give a leading empty token for
            // text that starts with spaces; the isEmpty check skips the single empty token of a
            // blank paragraph.
            for (String word : paragraph.trim().split("\\s+")) {
                if (word.isEmpty()) {
                    continue;
                }
                float wordWidth = paint.measureText(word);
                // The non-empty check gives a word wider than the line a line of its own, instead
                // of first flushing an empty line before it.
                if (!line.isEmpty() && lineWidth + spaceWidth + wordWidth > width) {
                    addLine(line, false);
                    line.clear();
                    lineWidth = 0;
                }
                // A space is counted only between words, matching the width test above.
                lineWidth += (line.isEmpty() ? 0 : spaceWidth) + wordWidth;
                line.add(word);
            }
            addLine(line, true);
        }
    }

    private void addLine(List<String> words, boolean paragraphEnd) {
        lines.add(words.toArray(new String[words.size()]));
        paragraphEnds.add(paragraphEnd);
    }
}
