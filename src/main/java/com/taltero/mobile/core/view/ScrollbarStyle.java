/*
 * Draws scrollbars with fading edges for horizontal and vertical lists, and holds the gradient
 * colors for the bar itself. Each helper draws a fading band at an edge only while content lies
 * beyond it, then a 6-pixel bar whose length and position come from the track size, offset and
 * range. Both helpers install shaders on the caller's Paint and leave the last one set.
 */
package com.taltero.mobile.core.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public interface ScrollbarStyle {

    static abstract class ScrollbarRenderer {

        /**
         * offset is expected to lie between 0 and range; color gives the fading edges their tint,
         * and highlighted picks the thumb palette over the track palette.
         */
        public static final void drawHorizontalScrollbar(Canvas canvas, int color, boolean highlighted, float left, float top, float right, float bottom, float offset, float range, Paint paint) {
            // Alpha 153 of 255 at the solid end, fading to fully transparent.
            int colorStart = Color.argb(153, Color.red(color), Color.green(color), Color.blue(color));
            int colorEnd = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));
            RectF rectF = new RectF();
            Shader shader;
            // fading edge on the left while scrolled away from the start
            if (offset > 1F) {
                // A 20-pixel band whose gradient runs from tinted at the edge to clear inward.
                rectF.set(left, top, left + 20F, bottom);
                paint.setShader(new LinearGradient(rectF.left, rectF.top, rectF.right, rectF.top, new int[] {
                    colorStart, colorEnd
                }, null, android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRect(rectF, paint);
            }
            // fading edge on the right while more content follows
            if (offset < range - 1.0F) {
                rectF.set(right - 20F, top, right, bottom);
                paint.setShader(new LinearGradient(rectF.left, rectF.top, rectF.right, rectF.top, new int[] {
                    colorEnd, colorStart
                }, null, android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRect(rectF, paint);
            }
            float trackLength = right - left;
            // A 300-pixel track with range 600 gives 90000 / 900 = 100 pixels; a bar never gets
            // shorter than 8.
            float barLength = Math.max((trackLength * trackLength) / (trackLength + range), 8F);
            // Offset 300 of 600 on that track puts the bar at left + 200 × 300 / 600 = left + 100,
            // halfway along the free space.
            float barLeft = left + (trackLength - barLength) * offset / range;
            rectF.set(barLeft, bottom - 6F, barLeft + barLength, bottom);
            // The gradient runs top to bottom across the bar's 6-pixel height, and the rect is
            // drawn with 2-pixel corner radii.
            shader = new LinearGradient(rectF.left, rectF.top, rectF.left, rectF.bottom, highlighted ? thumbColors : trackColors, highlighted ? thumbStops : trackStops, android.graphics.Shader.TileMode.CLAMP);
            paint.setShader(shader);
            canvas.drawRoundRect(rectF, 2F, 2F, paint);
        }

        public static final void drawVerticalScrollbar(Canvas canvas, int color, boolean highlighted, float left, float top, float right, float bottom, float offset, float range, Paint paint) {
            int colorStart = Color.argb(153, Color.red(color), Color.green(color), Color.blue(color));
            int colorEnd = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));
            RectF rectF = new RectF();
            Shader shader;
            // fading edge at the top while scrolled away from the start
            if (offset > 1F) {
                rectF.set(left, top, right, top + 20F);
                paint.setShader(new LinearGradient(rectF.left, rectF.top, rectF.left, rectF.bottom, new int[] {
                    colorStart, colorEnd
                }, null, android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRect(rectF, paint);
            }
            // fading edge at the bottom while more content follows
            if (offset < range - 1.0F) {
                rectF.set(left, bottom - 20F, right, bottom);
                paint.setShader(new LinearGradient(rectF.left, rectF.top, rectF.left, rectF.bottom, new int[] {
                    colorEnd, colorStart
                }, null, android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRect(rectF, paint);
            }
            // Same formula along the height: the bar hugs the right edge, and its gradient runs
            // across its 6-pixel width.
            float trackLength = bottom - top;
            float barLength = Math.max((trackLength * trackLength) / (trackLength + range), 8F);
            float barTop = top + (trackLength - barLength) * offset / range;
            rectF.set(right - 6F, barTop, right, barTop + barLength);
            shader = new LinearGradient(rectF.left, rectF.top, rectF.right, rectF.top, highlighted ? thumbColors : trackColors, highlighted ? thumbStops : trackStops, android.graphics.Shader.TileMode.CLAMP);
            paint.setShader(shader);
            canvas.drawRoundRect(rectF, 2F, 2F, paint);
        }
    }

    /**
     * Three colors matching the three stops, used when highlighted is true.
     */
    public static int thumbColors[] = {
        Color.rgb(213, 213, 213), Color.rgb(255, 255, 255), Color.rgb(177, 177, 177)
    };
    public static float thumbStops[] = {
        0.0F, 0.3F, 1.0F
    };
    /**
     * Two colors matching the two stops in trackStops, used when the bar is not highlighted.
     */
    public static int trackColors[] = {
        Color.rgb(220, 220, 220), Color.rgb(150, 150, 155)
    };
    public static float trackStops[] = {
        0.0F, 1.0F
    };
    
    boolean scrollByDelta(float x, float y);
}
