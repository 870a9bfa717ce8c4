package com.gardaza.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A round badge of one colour with a white text in its middle, e.g. the team size of a network
 * row. Made by TextDrawable.builder().buildRound(text, color).
 */
public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(String text, int color) {
        super(new OvalShape());
        this.text = text;
        // The shape's paint colours the circle; the text has its own paint.
        getPaint().setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * No size of its own (a ShapeDrawable's is 0, which an ImageView does not draw): it fills the
     * view that shows it.
     */
    @Override
    public int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    /**
     * Draws the circle, then the text centred in it at half the circle's size.
     */
    @Override
    public void draw(Canvas canvas) {
        // The circle is drawn first so the text lands on top of it.
        super.draw(canvas);
        Rect bounds = getBounds();
        // E.g. 48×48 bounds give a text size of 24.
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        // Baseline lowered by half the text height, since ascent is negative, to centre the text
        // on the circle.
        float y = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.centerX(), y, textPaint);
    }

    public static class Builder {

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(text, color);
        }
    }
}
