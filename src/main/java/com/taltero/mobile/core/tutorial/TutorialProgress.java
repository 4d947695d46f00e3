/*
 * Draws a four-step tutorial progress bar: a horizontal line through four evenly spaced dots, each
 * with a label beneath it. The step set by setCurrent is drawn as a larger dot in the active
 * color, and its label is pushed lower. setMessage must supply at least four labels before the
 * first draw.
 */
package com.taltero.mobile.core.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.justsystems.atokmobile.pv.service.R;

public class TutorialProgress extends View {
    private float smallCircleRadius = getResources().getDimension(R.dimen.tutorial_circle_small);
    private float largeCircleRadius = getResources().getDimension(R.dimen.tutorial_circle_large);
    private float progressLineSpacing = getResources().getDimension(R.dimen.tutorial_progress_line);
    private float progressTop = getResources().getDimension(R.dimen.tutorial_progress_top);
    private float progressFontSize = getResources().getDimension(R.dimen.tutorial_progress_font);

    /**
     * The two paints are set up the same way except for their color; both fill circles and center
     * text on the x coordinate.
     */
    private Paint inactivePaint;
    private Paint activePaint;
    private int currentStep;
    private String messages[];

    public TutorialProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        inactivePaint = new Paint();
        inactivePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setTextSize(progressFontSize);
        inactivePaint.setTextAlign(Paint.Align.CENTER);
        inactivePaint.setTypeface(Typeface.DEFAULT_BOLD);
        inactivePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.tutorial_progress_line_width));
        inactivePaint.setColor(context.getResources().getColor(R.color.tutorial_desc));
        inactivePaint.setAntiAlias(true);

        activePaint = new Paint();
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setTextSize(progressFontSize);
        activePaint.setTextAlign(Paint.Align.CENTER);
        activePaint.setTypeface(Typeface.DEFAULT_BOLD);
        activePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.tutorial_progress_line_width));
        activePaint.setColor(context.getResources().getColor(R.color.tutorial_button));
        activePaint.setAntiAlias(true);

        // -1 matches none of the indices 0 to 3, so every dot stays small until a step is set.
        currentStep = -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This uses integer division, so a width of 301 gives cx 150.
        float cx = getWidth() / 2;

        // The line runs from the first dot's center minus the small radius to the last dot's
        // center plus the small radius.
        canvas.drawLine(cx - progressLineSpacing * 3 / 2 - smallCircleRadius, progressTop, cx + progressLineSpacing * 3 / 2 + smallCircleRadius, progressTop, inactivePaint);
        for (int i = 0; i < 4; i++) {
            // With a spacing of 40, the centers fall at cx-60, cx-20, cx+20 and cx+60.
            float center = cx - progressLineSpacing * 3 / 2 + progressLineSpacing * i;
            if (currentStep == i) {
                canvas.drawCircle(center, progressTop, largeCircleRadius, activePaint);
                // The baseline drops by the difference between the large and small radius, so the
                // label clears the bigger dot.
                canvas.drawText(messages[i], center, progressTop + progressFontSize * 2 + largeCircleRadius - smallCircleRadius, activePaint);
                continue;
            }
            canvas.drawCircle(center, progressTop, smallCircleRadius, inactivePaint);
            canvas.drawText(messages[i], center, progressTop + progressFontSize * 2, inactivePaint);
        }
    }

    public void setMessage(String[] messages) {
        this.messages = messages;
    }

    public void setCurrent(int step) {
        // This only stores the index; the change shows on the next draw.
        currentStep = step;
    }
}
