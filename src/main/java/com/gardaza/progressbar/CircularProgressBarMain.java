package com.gardaza.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring gauge: a faint full ring, an arc over it for progress / max starting at the top, and a
 * title in the middle. The arc takes the title colour. The app sets a subtitle colour and size but
 * never a subtitle, so only those settings are kept.
 */
public class CircularProgressBarMain extends View {

    private int max = 100;
    private int progress = 0;
    private String title = "";
    private int subTitleColor = Color.GRAY;
    private int subTitleSize = 28;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircularProgressBarMain(Context context) {
        this(context, null);
    }

    public CircularProgressBarMain(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(36);
        // Sets the arc too, so the arc starts black like the title.
        setTitleColor(Color.BLACK);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * The text in the middle; also the view's content description, so it is read out.
     */
    public void setTitle(String title) {
        this.title = title;
        setContentDescription(title);
        invalidate();
    }

    public void setTitleColor(int color) {
        titlePaint.setColor(color);
        arcPaint.setColor(color);
        invalidate();
    }

    public void setSubTitleColor(int color) {
        subTitleColor = color;
    }

    public void setTitleSize(int size) {
        titlePaint.setTextSize(size);
        invalidate();
    }

    public void setSubTitleSize(int size) {
        subTitleSize = size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring fits a centred square of the shorter side, with a stroke a twelfth of it. E.g.
        // 240×300: size 240, stroke 20.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        ringPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        // Inset by a stroke so the stroke's outer half stays inside the view. E.g. 240×300 gives
        // (20,50)–(220,250).
        oval.set((getWidth() - size) / 2 + stroke, (getHeight() - size) / 2 + stroke,
                (getWidth() + size) / 2 - stroke, (getHeight() + size) / 2 - stroke);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        // A max of 0 or less draws no arc, so there is no division by zero.
        if (max > 0) {
            // From the top (-90°), clockwise. Progress above max draws the full ring. E.g. 25 of
            // 100 sweeps 90°.
            canvas.drawArc(oval, -90, 360f * Math.min(progress, max) / max, false, arcPaint);
        }

        // Ascent is negative, so this moves the baseline down by half the text height, centring
        // the text.
        float titleY = getHeight() / 2f - (titlePaint.descent() + titlePaint.ascent()) / 2;
        canvas.drawText(title, getWidth() / 2f, titleY, titlePaint);
    }
}
