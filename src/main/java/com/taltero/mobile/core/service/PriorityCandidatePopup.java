/*
 * Popup that lists candidates in one or two columns and uses a radio group to switch between
 * half-width and full-width display. setCandidates reads a buffer of candidate and auxiliary pairs
 * into the model and records each pair's buffer position in candidateIds. commitCandidate turns
 * the selected index back into a buffer position and adds 1 in half-width mode. The halfWidth flag
 * is loaded from a preference in createContentView and changed in onCheckedChanged. It picks both
 * the string onDraw shows and the position that is committed.
 */
package com.taltero.mobile.core.service;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;
import android.widget.RadioGroup;

import com.taltero.mobile.core.common.CandidateView2;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

import app.prefs.PreferenceReader;

/**
 * 半角全角選択（かなえいす）用のポップアップ画面クラス
 */
public final class PriorityCandidatePopup extends CandidatePopup implements
        RadioGroup.OnCheckedChangeListener {
    private boolean halfWidth = true;

    @Override
    protected int getRowCount() {
        final int columnCount = getColumnCount();
        // Ceiling division of the non-null candidate count by the column count: 5 candidates in 2
        // columns give (5 + 1) / 2 = 3 rows, and no candidates give 0.
        return (model.countNonNull() + columnCount - 1) / columnCount;
    }

    @Override
    protected int computeMinColumnWidth(int widthMeasureSpec, int heightMeasureSpec) {
        final int columnCount = getColumnCount();

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Divides the measured width by one more than the column count, so 900 px with 2 columns
        // gives 300.
        return width / (columnCount + 1);
    }

    private int getColumnCount() {
        final Rect layoutRect = getLayoutRect();
        // Two columns only when the layout area is wider than it is tall; a square area gets one.
        return (layoutRect.width() > layoutRect.height()) ? 2 : 1;
    }

    public PriorityCandidatePopup(BaseAtokInputMethodService service,
            KeyboardSettings settings) {
        super(service, settings);
    }

    @Override
    protected boolean commitCandidate(int selectedIndex) {
        // The range check is against the fixed 13-slot candidateIds array. In half-width mode the
        // id is the auxiliary's buffer position, so a pair stored at c = 4 commits 5.
        if (0 <= selectedIndex && selectedIndex < candidateIds.length) {
            service.commitCandidate(candidateIds[selectedIndex] + (halfWidth ? 1 : 0));
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            return true;
        }
        return false;
    }

    final void setCandidates(String[] candidateBuffer) {
        final CandidateList model = this.model;
        model.clear();
        // Slot i belongs to the pair starting at c = 2 * i. A pair with a null half adds nothing
        // to the model and leaves its slot at 0.
        this.candidateIds = new int[13];
        int i = 0;
        // 候補と補助文字列が交互に並んでいる
        for (int c = 0; c < candidateBuffer.length; c += 2, ++i) {
            if (candidateBuffer[c] != null && candidateBuffer[c + 1] != null) {
                model.addWithAuxiliary(candidateBuffer[c], candidateBuffer[c + 1]);
                candidateIds[i] = c;
            }
        }
        refreshPopup();
    }

    @Override
    protected void layoutItems() {
    }

    @Override
    protected void updateTextPaint() {
        model.setMode(CandidateList.CandidateMode.EISUKANA);
        super.updateTextPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Paint paint = textPaint;

        final CandidateView2 style = this.style;
        final int recommendedColor = style.recommendedColor;
        final int themeColor = style.themeColor;
        final int[] columnWidths = computeColumnWidths();
        final int rows = getRowCount();
        // With no rows nothing is drawn, not even the background.
        if (rows == 0) {
            Logger.logInfo(this, "onDraw rows = 0");
            return;
        }
        final int cols = columnWidths.length;
        final int candidateLength = model.size();
        final int canvasHeight = getHeight();

        final int height = canvasHeight / rows;
        final Shader prevShader = paint.getShader();
        // The gradient spans the full canvas height, and the simple design uses the first style
        // colour instead. The previous shader is restored right after the fill, so text and lines
        // are not painted with the gradient.
        if (!service.getSettings().isDesignSimple()) {
            paint.setShader(new LinearGradient(0, 0, 0, canvasHeight,
                    style.styleInts, style.styleFloats, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(style.styleInts[0]);
        }
        final int canvasWidth = getWidth() < contentWidth ? contentWidth : getWidth();
        canvas.drawRect(new Rect(0, 0, canvasWidth, canvasHeight), paint);
        paint.setShader(prevShader);
        int index = 0;
        int x = 0;
        final float fontHeight = getFontHeight();
        paint.setTextSize(fontHeight);
        // Centres text vertically in a row: ascent is negative, so half the row height minus half
        // of ascent plus descent puts the middle of the glyphs on the middle of the row.
        final float baseline = height * 0.5f - 0.5f * (paint.ascent() + paint.descent());
        // Items fill column by column: with 5 items and 3 rows, column 0 shows items 0 to 2 and
        // column 1 shows items 3 and 4.
        for (int col = 0; col < cols; col++) {
            final int colWidth = columnWidths[col];
            final int x2 = x + colWidth;
            int lx = firstItemPadding + x;
            for (int row = 0; row < rows; row++) {
                if (index < candidateLength) {
                    if (index == selectedIndex) {
                        final int top = height * row;
                        style.selectorDrawable.setBounds(x, top, x2, top + height);
                        style.selectorDrawable.draw(canvas);
                    }
                    paint.setTextSize(fontHeight);
                    if (index == highlightIndex) {
                        paint.setFakeBoldText(true);
                        paint.setColor(recommendedColor);
                    } else {
                        paint.setFakeBoldText(false);
                        paint.setColor(themeColor);
                    }

                    final String str;
                    if (halfWidth) {
                        str = model.getAuxiliary(index);
                    } else {
                        str = model.getCandidate(index);
                    }
                    ++index;
                    // A null string ends drawing at once, skipping later items, the column
                    // separators and the top border.
                    if (str == null) {
                        return;
                    }
                    canvas.drawText(str, lx, baseline + height * row, paint);
                } else {
                    break;
                }
            }
            // A separator follows every column except the last, half a pixel right of its edge.
            if (col < cols - 1) {
                paint.setColor(style.accentColor);
                final float lineX = x2 + 0.5f;
                canvas.drawLine(lineX, 0, lineX, canvasHeight + 1, paint);
            }
            x = x2;
        }

        paint.setColor(style.accentColor);
        canvas.drawLine(0, 0, getWidth(), 0, paint);
    }

    @Override
    protected void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
        final int rowHeight = getPreferredRowHeight();
        final int rows = getRowCount();
        // Height is the preferred row height times the row count, width is the sum of the column
        // widths, and resolveSize fits both to the parent's specs.
        final int contentHeight = rowHeight * rows;
        final int[] columnWidths = computeColumnWidths();
        int contentWidth = 0;
        for (final int a : columnWidths) {
            contentWidth += a;
        }
        setMeasuredDimension(View.resolveSize(contentWidth, widthMeasureSpec),
                View.resolveSize(contentHeight, heightMeasureSpec));
    }

    @Override
    protected void initMinColumnWidth(int width, int height) {
        minColumnWidth = computeMinColumnWidth(width, height);
    }

    @Override
    protected View createContentView() {
        final View contentView = super.createContentView();

        final RadioGroup rg = contentView.findViewById(R.id.RadioGroup);
        if (rg != null) {
            // The listener is attached before check, so check also runs onCheckedChanged, which
            // writes the same value back and refreshes.
            rg.setOnCheckedChangeListener(this);
            final PreferenceReader reader = new PreferenceReader(service);
            // A stored 0, or no stored value, selects half width; any other value selects full
            // width.
            if (reader.getInt(R.string.pref_kanaeisu_window_radio, 0) == 0) {
                rg.check(R.id.radio_half_width);
                halfWidth = true;
            } else {
                rg.check(R.id.radio_full_width);
                halfWidth = false;
            }
        }
        return contentView;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        final Resources resources = service.getResources();
        final SharedPreferences preferences = androidx.preference.PreferenceManager
                .getDefaultSharedPreferences(service.getApplicationContext());
        final String prefKey = resources.getString(R.string.pref_kanaeisu_window_radio);
        if (checkedId == R.id.radio_half_width) {
            final SharedPreferences.Editor edit = preferences.edit();
            edit.putInt(prefKey, 0);
            // commit writes synchronously, so the choice is stored before the refresh. Ids other
            // than the two radio buttons change nothing.
            edit.commit();
            halfWidth = true;
            refresh();
        } else if (checkedId == R.id.radio_full_width) {
            final SharedPreferences.Editor edit = preferences.edit();
            edit.putInt(prefKey, 1);
            edit.commit();
            halfWidth = false;
            refresh();
        }
    }
}
