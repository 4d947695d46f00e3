/*
 * Draws keyboard keys onto a Canvas using colours from the ThemeBase taken from a KeyDrawer, which
 * also supplies fitted text sizes through measureFitSize. Rectangular keys come from
 * drawKeyBackground and drawKeyFrame, round keys from drawKey (a circle plus guide text) and
 * wedge-shaped keys from drawArcKey, each passing its label or icon to private helpers. In
 * plain-text mode keys get flat first-stop colours and unshadowed labels; otherwise they get
 * gradients, a 1 px offset shadow and bold labels. The methods share four Paint objects, so each
 * draw sets the colour, shader, size or alignment it needs, and several put alpha or alignment
 * back afterwards.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.DeviceInfo;
import com.taltero.mobile.core.emoji.EmojiUtil;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeApplier;
import com.taltero.mobile.core.theme.ThemeBase;
import com.justsystems.atokmobile.pv.service.R;

final class KeyPainter {
    /**
     * Copied from the KeyDrawer's plainText flag; when true, keys are filled with flat colours,
     * labels get no shadow, and non-ASCII labels are not made fake bold.
     */
    private final boolean light;
    private final Paint textPaint;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG. fillPaint carries either a gradient shader or a flat
     * colour, depending on light.
     */
    private final Paint fillPaint = new Paint(1);
    /**
     * Created without anti-aliasing; drawKeyBackground uses it for the border rectangle, and
     * drawKeyFrame turns it into a stroke of width 2 × scale.
     */
    private final Paint strokePaint = new Paint();
    /**
     * Outline for round and arc keys; its colour changes with press state only under new themes
     * (see updateBorderColor).
     */
    private final Paint borderPaint = new Paint(1);
    /**
     * Multiplier applied to the 80-unit icon cap and to the frame stroke width.
     */
    private final float scale;
    private KeyDrawer keyData;
    private ThemeBase theme;

    KeyPainter(KeyDrawer keyData, float scale) {
        this.keyData = keyData;
        this.theme = keyData.theme;
        this.light = keyData.plainText;
        this.textPaint = new Paint(1);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        if (!this.light) {
            this.textPaint.setFakeBoldText(true);
        }
        this.fillPaint.setARGB(255, 0, 0, 0);
        this.strokePaint.setStrokeWidth(1.0f);
        this.borderPaint.setColor(this.theme.enterKeyTextColor);
        this.borderPaint.setStrokeWidth(1.5f);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.scale = scale;
    }

    /**
     * Scales the drawable's current state to fit bounds and centres it there.
     */
    private void drawFittedDrawable(Canvas canvas, Drawable drawable, RectF bounds) {
        // getCurrent returns the state a state-list drawable is showing, so the bounds are set on
        // the drawable that is actually drawn.
        Drawable drawable2 = drawable.getCurrent();
        int width = drawable2.getIntrinsicWidth();
        int height = drawable2.getIntrinsicHeight();
        int maxIconSize = (int) (80.0f * this.scale);
        // The divisor is the larger of the cap and the intrinsic size, so a small icon is sized as
        // if it were cap-sized. With scale 1.5 (cap 120), a 48×48 icon in a 100×60 box gets factor
        // min(100/120, 60/120) = 0.5, is drawn 24×24, and is offset 38 right and 18 down.
        float scaleFactor = Math.min(bounds.width() / ((float) Math.max(maxIconSize, width)), bounds.height() / ((float) Math.max(maxIconSize, height)));
        int drawWidth = (int) (width * scaleFactor);
        int drawHeight = (int) (height * scaleFactor);
        int left = (int) (bounds.left + ((bounds.width() - ((float) drawWidth)) / 2.0f));
        int top = (int) (bounds.top + ((bounds.height() - ((float) drawHeight)) / 2.0f));
        drawable2.setBounds(new Rect(left, top, left + drawWidth, top + drawHeight));
        drawable2.draw(canvas);
    }

    /**
     * Draws a rectangular key's label centred in its box, sized by measureFitSize over the width
     * less 4 px.
     */
    private void drawLabel(Canvas canvas, int x, int y, int width, int height, CharSequence label, boolean pressed, boolean enterKey, TextView textView) {
        Paint paint = this.textPaint;
        // Pressed keys use keyPressedTextColor. Plain-text mode uses ThemeApplier.BLACK under new
        // themes and keyTextColor otherwise. In shaded mode, an Enter key on a dark, non-image
        // theme also takes keyPressedTextColor.
        int textColor = pressed ? this.theme.keyPressedTextColor : this.light ? this.theme.isNewTheme() ? ThemeApplier.BLACK : this.theme.keyTextColor : (!this.theme.isDark() || !enterKey || this.theme.isImageBased()) ? this.theme.keyTextColor : this.theme.keyPressedTextColor;
        paint.setColor(textColor);
        float maxTextSize;
        if (CompatUtils.containsPrivateUseCharacter(label) && EmojiUtil.isEmojiEnabled()) {
            // Measure the text in the form the TextView holds it
            textView.setText(label);
            maxTextSize = this.keyData.measureFitSize(width - 4, textView.getText());
        } else {
            maxTextSize = this.keyData.measureFitSize(width - 4, label);
        }
        paint.setTextSize(maxTextSize);
        // ASCII labels are never fake bold; other labels are bold except in plain-text mode, which
        // overwrites whatever the shared paint was last set to.
        if (DeviceInfo.isAsciiText(label)) {
            this.textPaint.setFakeBoldText(false);
        } else {
            this.textPaint.setFakeBoldText(!this.light);
        }
        // ascent is negative, so this centres the glyph box. With height 100, ascent -30 and
        // descent 8, textY is 31 and the baseline lands at y + 61, leaving 31 px above and below
        // the text.
        float textY = ((paint.ascent() + ((float) height)) - paint.descent()) * 0.5f;
        Context context = BaseAtokInputMethodService.getInstance();
        // Labels with private-use characters are drawn by laying out the supplied TextView over
        // the key and painting it into the canvas. Gravity 17 is Gravity.CENTER, and size unit 0
        // is pixels.
        if (CompatUtils.containsPrivateUseCharacter(label)) {
            textView.getPaint().setFakeBoldText(true);
            textView.setGravity(17);
            textView.layout(x, y, x + width, y + height);
            textView.setTextColor(textColor);
            textView.setTextSize(0, maxTextSize);
            textView.setText(label);
            canvas.save();
            // The save/restore pair keeps this translation from affecting later draws on the same
            // canvas.
            canvas.translate((float) x, ((int) textY) + ((float) y));
            textView.draw(canvas);
            canvas.restore();
        } else {
            float centerX = (width / 2) + x;
            float baseline = (y + textY) - paint.ascent();
            int labelLength = label.length();
            // Enter keys get no shadow. Pressed keys in shaded mode paint the shadow at the base
            // position and the text 1 px down-right of it. Unpressed keys reverse this, putting
            // the shadow behind and below the text.
            if (enterKey) {
                canvas.drawText(label, 0, labelLength, centerX, baseline, paint);
            } else if (pressed) {
                if (!this.light) {
                    int originalColor = paint.getColor();
                    paint.setColor(this.theme.pressedTextShadowColor);
                    canvas.drawText(label, 0, labelLength, centerX, baseline, paint);
                    paint.setColor(originalColor);
                    canvas.drawText(label, 0, labelLength, centerX + 1.0f, baseline + 1.0f, paint);
                } else {
                    canvas.drawText(label, 0, labelLength, centerX, baseline, paint);
                }
            } else if (!this.light) {
                int originalColor = paint.getColor();
                paint.setColor(this.theme.keyShadowColor);
                canvas.drawText(label, 0, labelLength, 1.0f + centerX, baseline + 1.0f, paint);
                paint.setColor(originalColor);
                canvas.drawText(label, 0, labelLength, centerX, baseline, paint);
            } else {
                canvas.drawText(label, 0, labelLength, centerX, baseline, paint);
            }
            if (LabelUtils.isHalfWidthLabel(label)) {
                // Small marker in the bottom right corner of the key
                float margin = width / 8;
                float marginY = height / 8;
                Paint.Align originalAlignment = paint.getTextAlign();
                String halfWidthText = context.getResources().getString(R.string.half_width);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize((maxTextSize * 2.0f) / 5.0f);
                float textWidth = paint.measureText(halfWidthText, 0, halfWidthText.length());
                canvas.drawText(halfWidthText, 0, halfWidthText.length(), ((x + width) - textWidth) - margin, (y + height) - marginY, paint);
                // Alignment is restored because the other text draws rely on the centre alignment
                // set in the constructor.
                paint.setTextAlign(originalAlignment);
            }
        }
    }

    /**
     * Uses the same fitting as drawFittedDrawable. Unselected icons are drawn at alpha 150 and
     * then reset to 255, so the drawable is not left translucent.
     */
    private void drawIcon(Canvas canvas, Drawable icon, RectF bounds, boolean selected) {
        Drawable drawable = icon.getCurrent();
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        int maxIconSize = (int) (80.0f * this.scale);
        float scaleFactor = Math.min(bounds.width() / ((float) Math.max(maxIconSize, intrinsicWidth)), bounds.height() / ((float) Math.max(maxIconSize, intrinsicHeight)));
        int drawWidth = (int) (intrinsicWidth * scaleFactor);
        int drawHeight = (int) (intrinsicHeight * scaleFactor);
        int left = (int) (bounds.left + ((bounds.width() - ((float) drawWidth)) / 2.0f));
        int top = (int) (bounds.top + ((bounds.height() - ((float) drawHeight)) / 2.0f));
        drawable.setBounds(new Rect(left, top, left + drawWidth, top + drawHeight));
        if (selected) {
            drawable.draw(canvas);
        } else {
            drawable.setAlpha(150);
            drawable.draw(canvas);
            drawable.setAlpha(255);
        }
    }

    /**
     * Label for a frame key: symbolKeyTextColor when pressed, functionKeyTextColor otherwise, and
     * reduced to alpha 150 when not selected.
     */
    private void drawShadowedText(Canvas canvas, int x, int y, int width, int height, CharSequence label, boolean pressed, boolean selected) {
        Paint paint = this.textPaint;
        int textColor = pressed ? this.theme.symbolKeyTextColor : this.light ? this.theme.functionKeyTextColor : this.theme.functionKeyTextColor;
        if (!selected) {
            textColor = Color.argb(150, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
        }
        paint.setTextSize(this.keyData.measureFitSize(width - 4, label));
        float textY = ((paint.ascent() + ((float) height)) - paint.descent()) * 0.5f;
        float centerX = (width / 2) + x;
        float baseline = (y + textY) - paint.ascent();
        int labelLength = label.length();
        // Only a pressed and selected label gets the pressed shadow order. Every other shaded
        // label gets a shadow at alpha 150, offset 1 px down-right.
        if (pressed && selected) {
            if (!this.light) {
                paint.setColor(this.theme.framePressedTextShadowColor);
                canvas.drawText(label, 0, labelLength, centerX, baseline, paint);
                paint.setColor(textColor);
                canvas.drawText(label, 0, labelLength, 1.0f + centerX, baseline + 1.0f, paint);
            } else {
                paint.setColor(textColor);
                canvas.drawText(label, 0, labelLength, centerX, baseline, paint);
            }
        } else if (!this.light) {
            paint.setColor(this.theme.frameTextShadowColor);
            paint.setAlpha(150);
            canvas.drawText(label, 0, labelLength, 1.0f + centerX, baseline + 1.0f, paint);
            paint.setColor(textColor);
            canvas.drawText(label, 0, labelLength, centerX, baseline, paint);
        } else {
            paint.setColor(textColor);
            canvas.drawText(label, 0, labelLength, centerX, baseline, paint);
        }
    }

    /**
     * Only new themes vary the outline: symbolKeyColor when pressed, enterKeyTextColor otherwise.
     * Other themes keep the colour set in the constructor.
     */
    private void updateBorderColor(boolean pressed) {
        if (this.theme.isNewTheme()) {
            if (pressed) {
                this.borderPaint.setColor(this.theme.symbolKeyColor);
            } else {
                this.borderPaint.setColor(this.theme.enterKeyTextColor);
            }
        }
    }

    /**
     * The shader is cleared because a gradient on the paint would override the flat colour. Alpha
     * goes back to 255 because fillColor may carry its own alpha.
     */
    void drawCircle(Canvas canvas, int cx, int cy, int radius, int fillColor) {
        this.fillPaint.setShader(null);
        this.fillPaint.setColor(fillColor);
        canvas.drawCircle(cx, cy, radius, this.fillPaint);
        this.fillPaint.setAlpha(255);
    }

    /**
     * Nothing is drawn without mainText. keyType selects the circle's colours in drawCircleKey and
     * the direction of subText in drawGuideText.
     */
    void drawKey(Canvas canvas, int x, int y, int size, int yTop, int yBottom, CharSequence mainText, CharSequence subText, int keyType, boolean pressed, boolean selected) {
        if (mainText != null) {
            drawCircleKey(canvas, x, y, size, yTop, yBottom, keyType, pressed, selected);
            drawGuideText(canvas, x, y, size, mainText, subText, keyType, pressed);
        }
    }

    void drawKeyBackground(Canvas canvas, int x, int y, int width, int height, CharSequence label, Drawable icon, boolean pressed, boolean enterKey, boolean disabled, TextView textView) {
        // Keys with neither a label nor an icon are skipped.
        if (label != null || icon != null) {
            RectF bounds = new RectF();
            bounds.set(x, y, x + width, y + height);
            int borderColor;
            float[] positions;
            int[] colors;
            // Pressed keys, Enter or not, use the space-key colours; for Enter only the border and
            // the unpressed colours differ.
            if (enterKey) {
                borderColor = this.theme.enterKeyBorderColor;
                if (pressed) {
                    colors = this.theme.spaceKeyColors;
                    positions = this.theme.spaceKeyStops;
                } else {
                    colors = this.theme.enterKeyColors;
                    positions = this.theme.enterKeyStops;
                }
            } else {
                borderColor = this.theme.keyBorderColor;
                if (pressed) {
                    colors = this.theme.spaceKeyColors;
                    positions = this.theme.spaceKeyStops;
                } else {
                    colors = this.theme.keyGradientColors;
                    positions = this.theme.keyGradientStops;
                }
            }
            // Shaded mode uses a vertical gradient from the key's top to its bottom. Plain-text
            // mode uses the first colour, except for an unpressed Enter key on a theme that is not
            // new, which is white.
            if (!this.light) {
                this.fillPaint.setShader(new LinearGradient(x, y, x, bounds.bottom, colors, positions, Shader.TileMode.CLAMP));
            } else if (enterKey) {
                if (pressed) {
                    this.fillPaint.setColor(colors[0]);
                } else if (this.theme.isNewTheme()) {
                    this.fillPaint.setColor(colors[0]);
                } else {
                    this.fillPaint.setColor(Color.rgb(255, 255, 255));
                }
            } else {
                this.fillPaint.setColor(colors[0]);
            }
            this.strokePaint.setColor(borderColor);
            // The border colour is painted first, and the fill goes on top of it over the
            // rectangle returned by CompatUtils.copyAndShrinkRect.
            canvas.drawRect(bounds, this.strokePaint);
            canvas.drawRect(CompatUtils.copyAndShrinkRect(bounds), this.fillPaint);
            if (icon == null) {
                drawLabel(canvas, x, y, width, height, label, pressed, enterKey, textView);
            } else {
                drawFittedDrawable(canvas, icon, bounds);
            }
            // Disabled keys get a translucent grey overlay across the whole key, label included.
            // Alpha is reset so the next flat fill starts opaque.
            if (disabled) {
                this.fillPaint.setShader(null);
                this.fillPaint.setColor(Color.argb(200, 100, 100, 100));
                canvas.drawRect(bounds, this.fillPaint);
                this.fillPaint.setAlpha(255);
            }
        }
    }

    /**
     * Fills a round key of radius size. Plain-text mode takes the first colour of the chosen
     * array. Shaded mode uses a radial gradient for type 6 and vertical gradients between yTop and
     * yBottom otherwise. Type 7 uses function-key colours, pressed keys use shift colours (type 5
     * takes pressedShiftColors), and unpressed keys use Enter colours.
     */
    void drawCircleKey(Canvas canvas, int cx, int cy, int size, int yTop, int yBottom, int keyType, boolean pressed, boolean selected) {
        if (this.light) {
            int fillColor;
            if (keyType == 6) {
                fillColor = this.theme.spaceBarColors[0];
            } else if (keyType == 7) {
                fillColor = this.theme.functionKeyColors[0];
            } else if (pressed) {
                fillColor = this.theme.shiftKeyColors[0];
            } else {
                fillColor = this.theme.enterKeyColors[0];
            }
            this.fillPaint.setColor(fillColor);
        } else {
            Shader gradient;
            switch (keyType) {
                case 6:
                    gradient = new RadialGradient(cx, cy, size, this.theme.spaceBarColors, this.theme.spaceBarStops, Shader.TileMode.CLAMP);
                    break;
                case 7:
                    gradient = new LinearGradient(cx, yTop, cx, yBottom, this.theme.functionKeyColors, this.theme.functionKeyStops, Shader.TileMode.CLAMP);
                    break;
                default:
                    if (pressed) {
                        if (keyType == 5) {
                            gradient = new LinearGradient(cx, yTop, cx, yBottom, this.theme.pressedShiftColors, this.theme.candidateGradientStopsAlt, Shader.TileMode.CLAMP);
                            break;
                        } else {
                            gradient = new LinearGradient(cx, yTop, cx, yBottom, this.theme.shiftKeyColors, this.theme.shiftKeyStops, Shader.TileMode.CLAMP);
                            break;
                        }
                    } else if (keyType == 5) {
                        gradient = new LinearGradient(cx, yTop, cx, yBottom, this.theme.enterKeyColors, this.theme.enterKeyStops, Shader.TileMode.CLAMP);
                        break;
                    } else {
                        gradient = new LinearGradient(cx, yTop, cx, yBottom, this.theme.enterKeyColors, this.theme.enterKeyStops, Shader.TileMode.CLAMP);
                        break;
                    }
            }
            this.fillPaint.setShader(gradient);
        }
        canvas.drawCircle(cx, cy, size, this.fillPaint);
        // Selected keys get an outline in borderPaint, drawn after the fill.
        if (selected) {
            updateBorderColor(pressed);
            canvas.drawCircle(cx, cy, size, this.borderPaint);
        }
    }

    /**
     * Draws primary text centred in a circle of radius yOffset, capped at the
     * key_guide_max_text_size dimension, plus optional secondary text at half size displaced
     * according to orientation.
     */
    void drawGuideText(Canvas canvas, int centerX, int centerY, int yOffset, CharSequence primaryText, CharSequence secondaryText, int orientation, boolean pressed) {
        if (primaryText != null) {
            int width = yOffset * 2;
            Paint paint = this.textPaint;
            if (pressed) {
                paint.setColor(this.theme.keyPressedTextColor);
            } else {
                paint.setColor(this.theme.keyTextColor);
            }
            float primaryTextSize = this.keyData.measureFitSize((float) (width - 4), primaryText);
            float maxTextSize = BaseAtokInputMethodService.getInstance().getResources().getDimension(R.dimen.key_guide_max_text_size);
            if (primaryTextSize > maxTextSize) {
                primaryTextSize = maxTextSize;
            }
            paint.setTextSize(primaryTextSize);
            // This baseline offset centres the glyph box on centerY: ascent -30 and descent 8 give
            // 11, so the glyphs span centerY - 19 to centerY + 19.
            float primaryY = -(paint.ascent() + paint.descent()) * 0.5f;
            float baseline = primaryY + centerY;
            if (pressed) {
                if (!this.light) {
                    int originalColor = paint.getColor();
                    paint.setColor(this.theme.pressedTextShadowColor);
                    canvas.drawText(primaryText, 0, primaryText.length(), (float) centerX, baseline, paint);
                    paint.setColor(originalColor);
                    canvas.drawText(primaryText, 0, primaryText.length(), (float) (centerX + 1), 1.0f + baseline, paint);
                } else {
                    canvas.drawText(primaryText, 0, primaryText.length(), (float) centerX, baseline, paint);
                }
            } else if (!this.light) {
                int originalColor = paint.getColor();
                paint.setColor(this.theme.keyShadowColor);
                canvas.drawText(primaryText, 0, primaryText.length(), (float) (centerX + 1), 1.0f + baseline, paint);
                paint.setColor(originalColor);
                canvas.drawText(primaryText, 0, primaryText.length(), (float) centerX, baseline, paint);
            } else {
                canvas.drawText(primaryText, 0, primaryText.length(), (float) centerX, baseline, paint);
            }
            if (secondaryText != null) {
                // Secondary text sits on a ring of radius width / 3, at 150, 120, 90, 60 or 30
                // degrees (upward and counter-clockwise from the right) for orientations 0 to 4.
                // Any other value leaves it centred. With yOffset 60, width is 120 and the ring
                // radius is 40, so case 0 gives offsetX -(6920 / 200) = -34 and offsetY -20.
                int offsetX = 0;
                int offsetY = 0;
                int scaledOffset = width / 3;
                // 173 / 200 approximates sin(60 degrees)
                switch (orientation) {
                    case 0:
                        offsetX = -(scaledOffset * 173 / 200);
                        offsetY = -(scaledOffset / 2);
                        break;
                    case 1:
                        offsetX = -(scaledOffset / 2);
                        offsetY = -(scaledOffset * 173 / 200);
                        break;
                    case 2:
                        offsetY = -scaledOffset;
                        break;
                    case 3:
                        offsetX = scaledOffset / 2;
                        offsetY = -(scaledOffset * 173 / 200);
                        break;
                    case 4:
                        offsetX = scaledOffset * 173 / 200;
                        offsetY = -(scaledOffset / 2);
                        break;
                }
                paint.setTextSize(primaryTextSize / 2.0f);
                // Adding primaryY / 2 re-centres the half-size text on the displaced point.
                canvas.drawText(secondaryText, 0, secondaryText.length(), (float) (centerX + offsetX), ((centerY + offsetY) + (primaryY / 2.0f)), paint);
            }
        }
    }

    /**
     * Draws a frame-style key: the fill, then the label or icon, then a border of width 2 × scale
     * drawn last so it sits on top.
     */
    void drawKeyFrame(Canvas canvas, int x, int y, int width, int height, CharSequence label, Drawable icon, boolean hasKey, boolean pressed) {
        if (label != null || icon != null) {
            RectF rectF = new RectF();
            rectF.set(x, y, x + width, y + height);
            int borderColor = this.theme.keyBorderColor;
            float[] positions;
            int[] colors;
            // Space-key colours are used only when both hasKey and pressed hold; otherwise the
            // regular key gradient is used.
            if (hasKey && pressed) {
                colors = this.theme.spaceKeyColors;
                positions = this.theme.spaceKeyStops;
            } else {
                colors = this.theme.keyGradientColors;
                positions = this.theme.keyGradientStops;
            }
            if (!pressed) {
                // Translucent copy, leaving the theme's array untouched
                colors = colors.clone();
                for (int index = 0; index < colors.length; index++) {
                    colors[index] = Color.argb(150, Color.red(colors[index]), Color.green(colors[index]), Color.blue(colors[index]));
                }
            }
            if (!this.light) {
                this.fillPaint.setShader(new LinearGradient(x, y, x, rectF.bottom, colors, positions, Shader.TileMode.CLAMP));
            } else {
                this.fillPaint.setColor(colors[0]);
            }
            canvas.drawRect(CompatUtils.copyAndShrinkRect(rectF), this.fillPaint);
            if (icon == null) {
                // hasKey and pressed are passed as drawShadowedText's pressed and selected, so an
                // unpressed frame also gets dimmed text.
                drawShadowedText(canvas, x, y, width, height, label, hasKey, pressed);
            } else {
                drawIcon(canvas, icon, rectF, pressed);
            }
            // A flat translucent colour leaves fillPaint at alpha 150; this returns it to opaque.
            this.fillPaint.setAlpha(255);
            this.strokePaint.setColor(borderColor);
            // These settings stay on strokePaint after this call, including the STROKE style and
            // anti-aliasing off.
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setStrokeWidth(2.0f * this.scale);
            this.strokePaint.setAntiAlias(false);
            canvas.drawRect(rectF, this.strokePaint);
        }
    }

    /**
     * Draws a pie wedge of the given radius centred on startAngle, then its label. Selected wedges
     * use the shift colours and the others use the Enter colours. A wedge at 90 degrees, which
     * points straight down on a canvas, gets a radial gradient and a lowered label.
     */
    void drawArcKey(Canvas canvas, int centerX, int centerY, int radius, int maxYValue, float startAngle, float sweepAngle, int yTop, int yBottom, CharSequence label, boolean selected, int maxHeight, boolean isScroll) {
        if (label != null) {
            int width = radius * 2;
            Paint paint = this.textPaint;
            if (this.light) {
                int textColor;
                int fillColor;
                if (selected) {
                    textColor = this.theme.keyPressedTextColor;
                    fillColor = this.theme.shiftKeyColors[0];
                } else {
                    textColor = this.theme.keyTextColor;
                    fillColor = this.theme.enterKeyColors[0];
                }
                paint.setColor(textColor);
                this.fillPaint.setColor(fillColor);
            } else {
                Shader gradient;
                int textColor;
                if (selected) {
                    textColor = this.theme.keyPressedTextColor;
                    if (startAngle == 90.0f) {
                        gradient = new RadialGradient(centerX, centerY, radius, this.theme.shiftKeyColors, this.theme.shiftKeyStops, Shader.TileMode.CLAMP);
                    } else {
                        gradient = new LinearGradient(centerX, yTop, centerX, yBottom, this.theme.shiftKeyColors, this.theme.shiftKeyStops, Shader.TileMode.CLAMP);
                    }
                } else {
                    textColor = this.theme.keyTextColor;
                    if (startAngle == 90.0f) {
                        gradient = new RadialGradient(centerX, centerY, radius, this.theme.enterKeyColors, this.theme.enterKeyStopsAlt, Shader.TileMode.CLAMP);
                    } else {
                        gradient = new LinearGradient(centerX, yTop, centerX, yBottom, this.theme.enterKeyColors, this.theme.enterKeyStops, Shader.TileMode.CLAMP);
                    }
                }
                paint.setColor(textColor);
                this.fillPaint.setShader(gradient);
            }
            // Canvas angles run clockwise from 3 o'clock, so startAngle 90 with sweep 60 draws
            // from 60 to 120 degrees, symmetric about straight down.
            float startAngleHalf = startAngle - (sweepAngle / 2.0f);
            canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius), startAngleHalf, sweepAngle, true, this.fillPaint);
            updateBorderColor(selected);
            canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius), startAngleHalf, sweepAngle, true, this.borderPaint);
            float primaryTextSize = this.keyData.measureFitSize(width - 4.0f, label);
            float maxTextSize = BaseAtokInputMethodService.getInstance().getResources().getDimension(R.dimen.key_guide_max_text_size);
            if (primaryTextSize > maxTextSize) {
                primaryTextSize = maxTextSize;
            }
            paint.setTextSize(primaryTextSize);
            float primaryY = -(paint.ascent() + paint.descent()) * 0.5f;
            float primaryX = centerX;
            // The label baseline starts half a radius below the centre, plus the centring offset.
            float primaryY1 = (radius / 2) + centerY + primaryY;
            if (startAngle == 90.0f) {
                // Push the label down but keep it above the lower limit
                if (isScroll) {
                    primaryY1 += (float) (radius / 4);
                    float bottomLimit = ((centerY + maxYValue) - maxHeight) - (maxTextSize * 3.0f / 4.0f);
                    if (!(primaryY1 - primaryY < bottomLimit)) {
                        primaryY1 = bottomLimit + primaryY;
                    }
                } else {
                    primaryY1 += (float) (radius / 4);
                    float bottomLimit = ((centerY + maxYValue) - radius) - (maxTextSize / 2.0f);
                    if (!(primaryY1 + primaryY < bottomLimit)) {
                        primaryY1 = bottomLimit - primaryY;
                    }
                }
            }
            // Same shadow order as drawLabel: selected wedges put the text 1 px down-right of its
            // shadow, and unselected ones put the shadow down-right of the text.
            if (selected) {
                if (!this.light) {
                    int originalColor = paint.getColor();
                    paint.setColor(this.theme.pressedTextShadowColor);
                    canvas.drawText(label, 0, label.length(), primaryX, primaryY1, paint);
                    paint.setColor(originalColor);
                    canvas.drawText(label, 0, label.length(), primaryX + 1.0f, 1.0f + primaryY1, paint);
                } else {
                    canvas.drawText(label, 0, label.length(), primaryX, primaryY1, paint);
                }
            } else if (!this.light) {
                int originalColor = paint.getColor();
                paint.setColor(this.theme.keyShadowColor);
                canvas.drawText(label, 0, label.length(), primaryX + 1.0f, 1.0f + primaryY1, paint);
                paint.setColor(originalColor);
                canvas.drawText(label, 0, label.length(), primaryX, primaryY1, paint);
            } else {
                canvas.drawText(label, 0, label.length(), primaryX, primaryY1, paint);
            }
        }
    }
}
