/*
 * Shows every character of a Unicode range or of the Shift_JIS code space in a scrolling grid of 8
 * keys per row, with a category key that jumps to named start codes loaded from resources. Rows
 * map to character codes by arithmetic: fillRow turns a row number into a code and labels its
 * keys, updateScrollPosition turns a category's start code into a row, and setVisibleRange moves
 * the current category as the user scrolls past its bounds. One flag picks the mode, and each mode
 * keeps its own category index. The touch controller is created once and sends the category-menu
 * and mode-toggle keys back into these methods, while the last saved mode and category sit in
 * static fields that all instances share.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.PopupListMenu;
import com.justsystems.atokmobile.pv.service.R;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Unicode および SJIS の文字を文字コード順に 1 行 8 文字で並べ、カテゴリを選んで表示位置を移動できるキーボード。
 */
public final class CharacterCategoryKeyboard extends ExpandableKeyboard {

    /**
     * Shared by every instance and by fillRow. Unmappable or malformed bytes decode to the
     * replacement character U+FFFD, which fillRow then shows as an empty key instead of raising an
     * error.
     */
    private static CharsetDecoder charsetDecoder = Charset.forName("SJIS")
            .newDecoder()
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .onMalformedInput(CodingErrorAction.REPLACE);
    private KeyTouchHandler popup;
    private boolean unicodeMode = true;
    private int unicodeIndex = 0;
    private int sjisIndex = 0;
    private final int[] sjisCategoryCodes; // JISによる区切りの文字コード
    /**
     * Parallel by index to unicodeCategoryNames; each entry is read as the first code point of
     * that category.
     */
    private final int[] unicodeCategoryCodes;
    private final String[] sjisCategoryNames;
    private final String[] unicodeCategoryNames;
    /**
     * Measures category names for ellipsize; its text size is set from the minimum key text size
     * resource in both constructors.
     */
    private TextPaint textPaint = new TextPaint();

    public CharacterCategoryKeyboard(Context context, KeyboardType type,
            AtokKeyboardView view, KeyboardSettings settings,
            int tenKeyViewId, int flickViewId) {
        super(context, type, view, settings, tenKeyViewId, flickViewId);
        final Resources res = context.getResources();
        this.sjisCategoryCodes = res.getIntArray(R.array.sjis_category_code);
        this.unicodeCategoryCodes = res
                .getIntArray(R.array.unicode_category_code);
        this.sjisCategoryNames = res.getStringArray(R.array.sjis_category);
        this.unicodeCategoryNames = res.getStringArray(R.array.unicode_category);

        textPaint.setTextSize(res.getDimension(R.dimen.key_min_text_size));
        // Starts in Shift_JIS mode even though unicodeMode is initialised true, because
        // showSjisCategory clears the flag, labels the category key and scrolls to SJIS index 0.
        showSjisCategory();
    }

    public CharacterCategoryKeyboard(Context context, KeyboardType type,
            AtokKeyboardView view, KeyboardSettings settings) {
        super(context, type, view, settings);
        final Resources res = context.getResources();
        this.sjisCategoryCodes = res.getIntArray(R.array.sjis_category_code);
        this.unicodeCategoryCodes = res
                .getIntArray(R.array.unicode_category_code);
        this.sjisCategoryNames = res.getStringArray(R.array.sjis_category);
        this.unicodeCategoryNames = res.getStringArray(R.array.unicode_category);

        textPaint.setTextSize(res.getDimension(R.dimen.key_min_text_size));
        showSjisCategory();
    }

    @Override
    public void releasePressedKeys() {
        super.releasePressedKeys();
        // Releasing keys also reapplies any category saved by saveScrollOffset, followed by the
        // base scroll restore.
        restoreScrollOffset();
    }

    @Override
    KeyTouchHandler createController(BaseAtokInputMethodService service) {
        // The controller is built once and reused, so later calls return the same handler whatever
        // service they pass.
        if (popup == null) {
            popup = new FlickKeyboard2(service, this, this.horizontalKey, null) {
                @Override
                public void onItemSelected(int position) {
                    // Negative positions get the default handling. A non-negative one is a
                    // category index, which relabels the category key and then scrolls to that
                    // category's first row.
                    if (position < 0) {
                        super.onItemSelected(position);
                    } else {
                        selectCategory(position);
                        updateScrollPosition();
                    }
                }

                @Override
                protected void onKey(AtokKey key) {
                    int code = key.getCode();
                    if (code == -77) { // カテゴリ選択キー
                        showCategoryMenu();
                    } else if (code == -76) { // Shift-JIS / Unicode
                        // Toggles the mode; each mode reopens on the category index it last held.
                        if (unicodeMode) {
                            showSjisCategory();
                        } else {
                            showUnicodeCategory();
                        }
                    } else {
                        if (code == -80) {
                            CharacterCategoryKeyboard.this.keyboardState.add(key.label);
                        }
                        super.onKey(key);
                    }
                }
            };
        }
        return popup;
    }

    private void selectCategory(int position) {
        // The category key shows the name cut to the key's width plus a down-triangle, while
        // key.text keeps the full name, and the index is stored for the current mode only. Nothing
        // scrolls here, so setVisibleRange can call this during a scroll without moving the view.
        AtokKey key = getKey(-77);
        float width = key.width;
        if (unicodeMode) {
            key.setLabel(ellipsize(unicodeCategoryNames[position], width)
                    + " \u25BC");
            key.text = unicodeCategoryNames[position] + " \u25BC";
            unicodeIndex = position;
        } else {
            key.setLabel(ellipsize(sjisCategoryNames[position], width)
                    + " \u25BC");
            key.text = sjisCategoryNames[position] + " \u25BC";
            sjisIndex = position;
        }
        super.invalidateKey(key);
        invalidateView();
    }

    private void showSjisCategory() {
        unicodeMode = false;
        selectCategory(sjisIndex);
        updateScrollPosition();
    }

    private void showUnicodeCategory() {
        unicodeMode = true;
        selectCategory(unicodeIndex);
        updateScrollPosition();
    }

    /**
     * Unicode rows start at (code - 0x20) / 8, so 0x3040 gives row 1540. SJIS single-byte codes
     * use the same formula. Two-byte codes take 24 rows per lead byte, starting at row 0x1C for
     * lead byte 0x81 and at row 0x304 for lead byte 0xE0; for example 0x8240 gives 28 + 1 * 24 + 0
     * = 52.
     */
    private void updateScrollPosition() {
        if (unicodeMode) {
            final int code = unicodeCategoryCodes[unicodeIndex];
            horizontalKey.setFirstRow((code - 0x20) / 8);
        } else {
            int code = sjisCategoryCodes[sjisIndex];
            if (code < 0x00FF) {
                horizontalKey.setFirstRow((code - 0x20) / 8);
            } else if (code < 0xE040) { // 2バイト系第1水準など
                horizontalKey.setFirstRow(0x1C + (code - 0x8140) / 256 * 24
                        + ((code - 0x8140) % 256) / 8);
            } else {
                horizontalKey.setFirstRow(0x304 + (code - 0xE040) / 256 * 24
                        + ((code - 0xE040) % 256) / 8);
            }
        }
    }

    /**
     * Trims surrounding spaces, then cuts the end with an ellipsis so the text fits width pixels
     * at the textPaint size.
     */
    private String ellipsize(String text, float width) {
        return TextUtils
                .ellipsize(text.trim(), textPaint, width, TextUtils.TruncateAt.END)
                .toString();
    }

    // Category Menu Popup
    // ===================
    private void showCategoryMenu() {
        // Lists the current mode's names with its current category preselected; the touch
        // controller is given to the menu and also shows it.
        String[] items;
        int selectedIndex;
        if (unicodeMode) {
            items = unicodeCategoryNames;
            selectedIndex = unicodeIndex;
        } else {
            items = sjisCategoryNames;
            selectedIndex = sjisIndex;
        }
        final View parent = keyboardView
                .inflateView(R.layout.popup_menu_category);
        final PopupListMenu menu = new PopupListMenu(parent, items,
                null, popup, selectedIndex, R.style.AnimationFadePopup);
        popup.showPopup(menu);
    }

    // Remember / recall category position
    // ===================================
    private static int savedCategory = -1;
    private static boolean savedUnicodeMode = false;

    @Override
    void saveScrollOffset() {
        super.saveScrollOffset();
        // Stores the mode and that mode's index in static fields, so a later restoreScrollOffset
        // on this or another instance can reselect it.
        savedUnicodeMode = unicodeMode;
        if (unicodeMode) {
            savedCategory = unicodeIndex;
        } else {
            savedCategory = sjisIndex;
        }
    }

    @Override
    void restoreScrollOffset() {
        // -1 means nothing is saved. The value is cleared after one use and restores the mode it
        // was saved in. It is static, so all instances share it.
        if (savedCategory != -1) {
            unicodeMode = savedUnicodeMode;
            selectCategory(savedCategory);
            savedCategory = -1;
        }
        // selectCategory does not scroll, so the scroll position comes from the base class
        // restore.
        super.restoreScrollOffset();
    }

    @Override
    public int getColumnCount() {
        // Must stay 8 to match the 8-codes-per-row arithmetic in fillRow, indexToCode,
        // updateScrollPosition and setVisibleRange.
        return 8;
    }

    // 行番号を、その行の先頭の文字コードに変換します。
    // 2バイト文字は第1バイトごとに 24 行 (第2バイト 0x40-0xFF) を割り当てます。
    private static int indexToCode(int index) {
        // The inverse of the SJIS branch of updateScrollPosition. The (rows / 24) * 8 term adds 8
        // skipped rows per lead byte passed, covering the unused second bytes below 0x40. Row 52
        // gives ((24 / 24) * 8 + 52 + 0x1008) * 8 + 0x20 = 0x8240, and row 0x304 gives (772 +
        // 0x1900) * 8 + 0x20 = 0xE040.
        int code;
        if (index < 0x1C) {
            code = 0x20 + index * 8;
        } else {
            if (index < 0x304) {
                code = (((index - 0x1C) / 24) * 8 + index + 0x1008) * 8
                        + 0x20;
            } else {
                code = (((index - 0x304) / 24) * 8 + index + 0x1900) * 8
                        + 0x20;
            }
        }
        return code;
    }

    @Override
    public void fillRow(int row, KeyRow r) {
        if (unicodeMode) {
            // Row r starts at 0x20 + 8r, so row 0 has header "20" and keys U+0020 to U+0027.
            // Character.toChars returns a surrogate pair above U+FFFF, which the row count
            // reaches.
            final int code = row * 8 + 0x20;
            r.setHeaderLabel(Integer.toString(code, 16));
            for (int i = 0; i < 8; i++) {
                r.setKeyLabel(i, String.valueOf(Character.toChars(code + i)));
            }

        } else {
            final int code = indexToCode(row);
            r.setHeaderLabel(Integer.toString(code, 16));
            for (int i = 0; i < 8; i++) {
                final int c = code + i;
                String text = null;
                // Codes excluded here stay empty without decoding: 0x7F, the 0xF040–0xF9FC block,
                // and the gap between the single-byte codes and 0x8140.
                if (c != 0x7F
                        && !(0xF040 <= c && c <= 0xF9FC)
                        && !(0x00FF < c && c < 0x8140)) {
                    // Both bytes go into the shared static buffer. The position is set to 1 for a
                    // single-byte code, so only the low byte is decoded, and to 0 otherwise. It
                    // has to be reset on every call because decode consumes the buffer.
                    sjisBytes[0] = (byte) (c >> 8);
                    sjisBytes[1] = (byte) (c & 0xFF);
                    sjisBuffer.position(c <= 0xFF ? 1 : 0);
                    try {
                        text = charsetDecoder.decode(sjisBuffer).toString();
                        if (text.length() == 0 || text.codePointAt(0) == 0xFFFD) {
                            text = null; // replacement char
                        }
                    } catch (CharacterCodingException e) {
                        // 変換できない文字は空欄のままにする
                    }
                }
                r.setKeyLabel(i, text);
            }
        }
    }

    private final static byte[] sjisBytes = new byte[2];
    private static ByteBuffer sjisBuffer = ByteBuffer.wrap(sjisBytes);

    private static final int unicodeOffset = 0x20;
   /**
    * beginCode and endCode are the first and last codes on screen, lastCode is the current
    * category's start and nextCategoryCode is the next one's start, or Integer.MAX_VALUE after the
    * last category. Each call moves at most one category and changes only the label and index, not
    * the scroll.
    */
   @Override
   public void setVisibleRange(int firstVisibleRow, int visibleCount) {
       int beginCode;
       int endCode;
       int lastCode;
       int nextCategoryCode;
       int categoryRow;
       if(unicodeMode){
           beginCode = unicodeOffset + firstVisibleRow * 8;
           endCode = beginCode + visibleCount * 8 - 1;
           lastCode = unicodeCategoryCodes[unicodeIndex];
           categoryRow = unicodeIndex + 1;
           nextCategoryCode = categoryRow == unicodeCategoryCodes.length? Integer.MAX_VALUE:unicodeCategoryCodes[categoryRow];

       } else {
           beginCode = indexToCode(firstVisibleRow);
           endCode = beginCode + visibleCount * 8 - 1;
           lastCode = sjisCategoryCodes[sjisIndex];
           categoryRow =  sjisIndex + 1;
           nextCategoryCode = categoryRow == sjisCategoryCodes.length? Integer.MAX_VALUE:sjisCategoryCodes[categoryRow];

       }
       // Auto-switch categories
       if(firstVisibleRow + visibleCount >= getRowCount()) {
           // Nothing switches once the visible rows reach the last row.
           return;
       }
       else if (nextCategoryCode < beginCode) {
            // The next category starts before the first visible code, so it becomes current. For
            // example, Unicode rows 10–13 give beginCode 0x70 and endCode 0x8F.
            selectCategory(categoryRow);
       } else if (lastCode > endCode && categoryRow > 1) {
            // The current category starts after the last visible code, so the previous one (index
            // categoryRow - 2) becomes current; categoryRow > 1 keeps the index from going below
            // 0.
            selectCategory(categoryRow - 2);
        }
    }

    @Override
    public int getRowCount() {
        if (unicodeMode) {
            // Gives 24572 rows, covering U+0020 through U+2FFFF.
            return (0x30000 - 0x20) / 8;
        } else {
            // 0x1C single-byte rows plus 24 rows for each of the 60 lead bytes 0x81–0x9F and
            // 0xE0–0xFC that indexToCode maps.
            return 1468; // Shift_JIS
        }
    }

    // Expandable Keyboard
    // ===================
    @Override
    public boolean isSplit() {
        return false;
    }
}
