/*
 * Sets up the phone-style ten-key keyboard and changes its keys as the input session changes. The
 * constructors choose vertical or horizontal mode from the layout resource and flag each key as
 * hidden, dimmed or repeatable. They also apply the delete-key and enter-label settings. While the
 * layout XML is parsed, createKeyFromXml rewrites flick labels, popup characters and toggle groups
 * from the user's character settings. At run time, update() relabels the enter key and, in
 * keyboard mode 4, remaps the symbol keys to the editor's input type. A touch controller built
 * lazily from the stored input mode decides popup, flick and compact behaviour.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.text.InputType;
import android.util.DisplayMetrics;

import java.util.List;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

/**
 * Only the layouts named in the constructors use vertical mode; every other layout id gets
 * horizontal mode.
 */
public final class TenKeyKeyboard extends ScrollableKeyboard {

    /**
     * The layout-id check depends on the theme: new-theme keyboards are matched against the new_
     * layouts, and other keyboards against the older ones.
     */
    public TenKeyKeyboard(Context context,
            KeyboardType keyboardDef, AtokKeyboardView keyboardview,
            KeyboardSettings settings) {
        super(context, keyboardDef, keyboardview, settings);
        int kbdid = keyboardDef.getLayoutId();
        if (settings.getCurrentTheme().isNewTheme()) {
            if (kbdid == R.xml.new_kbd_10key_alphabet_flick
                    || kbdid == R.xml.new_kbd_10key_alphabet_satellite
                    || kbdid == R.xml.new_kbd_10key_alphabet
                    || kbdid == R.xml.new_kbd_10key_alphabet_bell
                    || kbdid == R.xml.new_kbd_10key_hiragana_flick
                    || kbdid == R.xml.new_kbd_10key_hiragana_satellite
                    || kbdid == R.xml.new_kbd_10key_hiragana
                    || kbdid == R.xml.new_kbd_10key_hiragana_bell
                    || kbdid == R.xml.new_kbd_10key_number) {
                horizontalMode = false;
                verticalMode = true;
            } else {
                horizontalMode = true;
                verticalMode = false;
            }
        } else if (kbdid == R.xml.kbd_10key_alphabet_flick
                || kbdid == R.xml.kbd_10key_alphabet_satellite
                || kbdid == R.xml.kbd_10key_alphabet
                || kbdid == R.xml.kbd_10key_alphabet_bell
                || kbdid == R.xml.kbd_10key_hiragana_flick
                || kbdid == R.xml.kbd_10key_hiragana_satellite
                || kbdid == R.xml.kbd_10key_hiragana
                || kbdid == R.xml.kbd_10key_hiragana_bell
                || kbdid == R.xml.kbd_10key_number) {
            horizontalMode = false;
            verticalMode = true;
        } else {
            horizontalMode = true;
            verticalMode = false;
        }

        // Every key is cast to AtokKey, so the layout must produce only AtokKey instances;
        // createKeyFromXml ensures that here.
        List<Key> keys = getKeys();
        for (Key k : keys) {
            final AtokKey ak = (AtokKey) k;
            ak.iconId = 1;
            int code = ak.getCode();
            // A key with code -100 is hidden and sends no key event. Any other key whose code is
            // 32 or more, or is 10, -52 or -19, is marked dimmed; all remaining keys keep their
            // defaults.
            if (code == -100) {
                ak.sendKeyEvent = false;
                ak.visible = false;
            } else if (code >= 32
                    || code == 10
                    || code == -52
                    || code == -19
                    ) {
                ak.dimmed = true;
            }
        }

        // mInputMode and mAutoRepeat must be set before applyKeyAdjustments, which reads
        // mAutoRepeat. Auto-repeat is possible only in input mode 0.
        mInputMode = settings.getKeyboardType();
        mAutoRepeat = mInputMode == 0 &&
                settings.isMultitapRepeat();
        applyKeyAdjustments(settings);
    }

    /**
     * Variant that also passes a width and x offset to the base class. Unlike the first
     * constructor, it checks only the older layout ids and ignores the theme when choosing the
     * mode.
     */
    public TenKeyKeyboard(Context context,
            KeyboardType keyboardDef, AtokKeyboardView keyboardview,
            KeyboardSettings settings, int width, int x) {
        super(context, keyboardDef, keyboardview, settings, width, x);
        final int kbdid = keyboardDef.getLayoutId();
        if (kbdid == R.xml.kbd_10key_alphabet_flick
                || kbdid == R.xml.kbd_10key_alphabet_satellite
                || kbdid == R.xml.kbd_10key_alphabet
                || kbdid == R.xml.kbd_10key_alphabet_bell
                || kbdid == R.xml.kbd_10key_hiragana_flick
                || kbdid == R.xml.kbd_10key_hiragana_satellite
                || kbdid == R.xml.kbd_10key_hiragana
                || kbdid == R.xml.kbd_10key_hiragana_bell
                || kbdid == R.xml.kbd_10key_number) {
            horizontalMode = false;
            verticalMode = true;
        } else {
            horizontalMode = true;
            verticalMode = false;
        }

        List<Key> keys = getKeys();
        for (Key k : keys) {
            final AtokKey ak = (AtokKey) k;
            ak.iconId = 1;
            int code = ak.getCode();
            if (code == -100) {
                ak.sendKeyEvent = false;
                ak.visible = false;
            } else if (code >= 32
                    || code == 10
                    || code == -52
                    || code == -19
                    ) {
                ak.dimmed = true;
            }
        }
        mInputMode = settings.getKeyboardType();
        mAutoRepeat = mInputMode == 0
                && settings.isMultitapRepeat();
        applyKeyAdjustments(settings);
    }

    /**
     * Runs once per construction. It marks repeatable keys, may turn the delete key into a clear
     * key, and records the enter key's layout label so update() can restore it later.
     */
    private void applyKeyAdjustments(KeyboardSettings settings) {
        // With auto-repeat on, a key coded above 32 or -52 repeats only when it has popup
        // characters, and a -19 key always repeats. Code 32 itself is not made repeatable.
        if (mAutoRepeat) {
            List<Key> keys = getKeys();
            for (Key k : keys) {
                int code = k.codes[0];
                if (code > 32 || code == -52) {
                    if (k.popupCharacters != null) {
                        k.repeatable = true;
                    }
                } else if (code == -19) {
                    k.repeatable = true;
                }
            }
        }
        // The delete key's preview icon and label are cleared first, then replaced by the clear
        // icon, its description text and the "CLR" label.
        if (settings.isCharDelete()) {
            final AtokKey k = getKey(-5);
            if (k != null) {
                boolean newtheme = settings.getCurrentTheme().isNewTheme();
                Resources r = BaseAtokInputMethodService.getInstance().getResources();
                k.iconPreview = null;
                k.setLabel(null);
                k.icon = r.getDrawable(newtheme?R.drawable.new_key_clear:R.drawable.key_clear);
                k.text = r.getString(R.string.key_prev_clr);
                k.setLabel("CLR");
                // The delete key is recoded to -13; getKey(-5) still finds it by its layout code.
                k.codes[0] = -13;
            }
        }
        // Read after the delete-key change, so enterLabel holds the label of key -52 as defined in
        // the layout.
        final AtokKey k = getKey(-52);
        if (k != null) {
            enterLabel = k.label;
        }
    }

    /**
     * Turns a key into a plain single-character key and drops its icon, flick data and popup
     * characters. With a null label, the key sends no event, so calling it with code 0 and null
     * leaves a blank, inert key.
     */
    private static void setSymbolKey(final AtokKey k, final int code, final String label) {
        if (k == null) {
            return;
        }

        k.setLabel(label);
        k.icon = null;
        k.text = null;
        k.flickCodes = null;
        k.flickLabels = null;
        k.popupCharacters = null;
        k.codes[0] = code;
        k.repeatable = false;
        k.sendKeyEvent = label != null;
        k.style = KeyType.NORMAL;
    }

    private void setSpecialKey(final AtokKey k) {
        if (k == null) {
            return;
        }
        k.style = KeyType.SPECIAL;
    }

    /**
     * Makes the key a repeating left-arrow key with code -17. The icon depends on the current
     * theme and on whether the session is fullscreen.
     */
    private void setLeftArrowKey(Resources r, final AtokKey k, boolean fs) {
        if (k == null) {
            return;
        }

        k.setLabel(null);
        boolean newtheme = BaseAtokInputMethodService.getInstance().getKeyboardSettings()
                .getCurrentTheme().isNewTheme();
        k.icon = r.getDrawable(newtheme ?
                (fs ? R.drawable.new_key_leftarrow_custom : R.drawable.new_key_leftarrow) :
                    (fs ? R.drawable.key_leftarrow_custom : R.drawable.key_leftarrow));
        k.text = r.getString(R.string.key_prev_left);
        k.flickCodes = null;
        k.flickLabels = null;
        k.popupCharacters = null;
        k.codes[0] = -17;
        k.repeatable = true;
        k.sendKeyEvent = true;
        k.style = KeyType.SPECIAL;
    }

    /**
     * Composition is in progress only in the else branch. There the change key is switched to code
     * -98 once; the code check skips reloading the icon and redrawing on later updates while it
     * already has that code.
     */
    @Override
    protected final void setConvertKey(final Resources r, final InputSessionKey ses) {
        AtokKey st = changeSipKey;
        if (st == null) {
            return;
        }
        // Outside composition, or when the number popup controller is active, the base class sets
        // the key instead.
        if (!ses.composing
                || mTouchController instanceof NumberPopupKeyboard) {
            super.setConvertKey(r, ses);
        } else if (st.getCode() != -98) {
            boolean n = BaseAtokInputMethodService.getInstance().getKeyboardSettings()
                    .getCurrentTheme().isNewTheme();
            st.codes[0] = -98;
            st.iconPreview = null;
            st.icon = r.getDrawable(n ? R.drawable.new_key_kanaseisu : R.drawable.key_kanaseisu);
            st.setLabel(null);
            st.text = r.getString(R.string.menu_eisukana);
            invalidateKey(st);
        }
    }

    /**
     * Returns the extra right-flick character for a key, or 0 when there is none. A configured
     * index is looked up in the ASCII punctuation string, so index 0 gives '!' and index 3 gives
     * '$'. Index -1 falls back to a fixed per-code default.
     */
    private char charForKeyCode(int code) {
        int off = BaseAtokInputMethodService.getInstance().getKeyboardSettings().getRightFlick(code);
        if (off == -1) {
            // Default symbols when no index is configured for the key
            switch (code) {
            case 46:
                return ':';
            case 97:
                return '#';
            case 100:
                return '_';
            case 103:
                return '%';
            case 106:
                return '&';
            case 109:
                return '=';
            case 116:
                return '~';
            }
            return 0;
        }
        final String vs = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
        return vs.charAt(off);
    }

    @Override
    protected String getPreferenceKey(Resources r, int orientation, int which) {
        int id = marginLabelRes(orientation, which);
        if (id == 0) {
            return null;
        }
        return r.getString(id);
    }

    /**
     * Portrait uses the _port or plain resources. Any other orientation, and portrait with an
     * unmatched slot, falls through to the landscape set. A slot outside 0 to 2 returns 0.
     */
    static final int marginLabelRes(int orientation, int which) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            switch (which) {
            case 0:
                return R.string.pref_tenkey_kbd_separation_indicator_port;
            case 1:
                return R.string.pref_tenkey_kbd_left_margin;
            case 2:
                return R.string.pref_tenkey_kbd_right_margin;
            }
        }
        switch (which) {
        case 0:
            return R.string.pref_tenkey_kbd_separation_indicator_land;
        case 1:
            return R.string.pref_tenkey_kbd_left_margin_land;
        case 2:
            return R.string.pref_tenkey_kbd_right_margin_land;
        }
        return 0;
    }

    /**
     * Only keys coded -30, -31 or newline can be rejected. With a negative right margin, the
     * shrunken key must stay at least as wide as key -93 scaled by height/width in landscape. For
     * example, on a 1920x1080 screen the scale is 0.5625; if key -93 is 200 wide the limit is
     * 112.5, so a 150-wide key with margin -50 (100) does not fit.
     */
    @Override
    protected boolean canFitKey(final AtokKey key, int rightMargin) {
        if (key.getCode() == -30
                || key.getCode() == -31
                || key.getCode() == '\n'
                ) {
            Context c = BaseAtokInputMethodService.getInstance();
            Key k = getKey(-93);
            DisplayMetrics metrics = c.getResources().getDisplayMetrics();
            int w = metrics.widthPixels;
            int h = metrics.heightPixels;
            float scale;
            if (w > h) {
                scale = (float) h / (float) w;
            } else {
                scale = 1.0f;
            }
            if (rightMargin < 0
                    && (key.width + rightMargin) < ((float) k.width * scale)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called for each key while the layout XML is parsed, so later code can rely on every key
     * being an AtokKey. Keys 12420 and 116 get their labels from the settings before the custom
     * right-flick step runs.
     */
    @Override
    protected final Key createKeyFromXml(Resources res, Row parent, int x,
            int y, XmlResourceParser parser) {
        final AtokKey k = new AtokKey(res, parent, x, y, parser);
        if (k.getCode() == 12420) {
            setRowLabels(k);
        } else if (k.getCode() == 116) {
            setKanaLabel(k);
        }

        // When an extra character exists, it is inserted into the popup characters at index 3 for
        // code 46 and at index 6 otherwise. It also becomes the key's custom label and its fourth
        // flick label.
        if (k.customRightFlick) {
            final int code = k.getCode();
            char extra = charForKeyCode(code);
            if (extra != 0) {
                final StringBuilder b = new StringBuilder();
                b.append(k.popupCharacters);
                int pos;
                if (code == 46) {
                    pos = 3;
                } else {
                    pos = 6;
                }
                b.insert(pos, extra);
                k.popupCharacters = b;

                final char[] et = new char[1];
                et[0] = extra;
                String s = new String(et);
                k.customLabel = s;
                final CharSequence space = " ";
                StringBuilder fl = new StringBuilder();
                CharSequence t;
                // Builds five flick labels: slots 0 to 2 copied, slot 3 replaced by the extra
                // character, slot 4 copied, with nulls shown as a space. For labels a, b, null, d,
                // e and extra ':', the result is "ab :e". The key needs at least five flick
                // labels.
                for (int i = 0; i < 3; i++) {
                    t = k.flickLabels[i];
                    if (t == null) {
                        t = space;
                    }
                    fl.append(t);
                }
                fl.append(et);
                t = k.flickLabels[4];
                if (t == null) {
                    t = space;
                }
                fl.append(t);
                k.setFlickLabels(fl);
            }
        }
        return k;
    }

    /**
     * Keyboard type 2 keeps the first flick label and takes slots 1 to 4 from the configured
     * characters. Type 1 rewrites positions 1 to 4 and the matching positions 6 to 9 of the
     * concatenated labels. Those positions stay aligned only while each configured entry is one
     * character long.
     */
    private void setKanaLabel(AtokKey k) {
        final KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getKeyboardSettings();
        int kbtype = settings.getKeyboardType();
        if (kbtype == 2) {
            StringBuilder sb = new StringBuilder();
            sb.append(k.flickLabels[0]);
            String[] flickstr = settings.getTuvChars();
            for (int i=1; i < 5; i++) {
                sb.append(flickstr[i]);
            }
            k.setFlickLabels(sb);
        } else if (kbtype == 1) {
            final StringBuilder sb = new StringBuilder();
            for (CharSequence s : k.flickLabels) {
                if (s == null) s = " ";
                sb.append(s);
            }
            String[] flick = settings.getTuvChars();
            for (int i = 1; i < 5; i++) {
                String s = flick[i];
                sb.replace(i, i + 1, s);
                // The second-row character at i+5 is "U" for "u", "V" for "v", "8" for "8", and a
                // space for anything else.
                if ("u".equals(s)) {
                    sb.replace(i + 5, i + 6, "U");
                } else if ("v".equals(s)) {
                    sb.replace(i + 5, i + 6, "V");
                } else if ("8".equals(s)) {
                    sb.replace(i + 5, i + 6, "8");
                } else {
                    sb.replace(i + 5, i + 6, " ");
                }
            }
            k.setFlickLabels(sb);
        }
    }

    /**
     * Rebuilds the labels, popup characters and toggle groups of key 12420 from the configured row
     * characters. Type 2 rebuilds the popup string, and type 1 edits the concatenated flick and
     * sub-labels in place.
     */
    private void setRowLabels(AtokKey k) {
        final KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getKeyboardSettings();
        int kbtype = settings.getKeyboardType();
        if (kbtype == 2) {
            StringBuilder sb = new StringBuilder();
            sb.append(k.popupCharacters);
            // Removes popup characters 1 and 2, then inserts each non-blank configured character
            // from index 1 onward. Each insert is marked with group 1 unless it is ゆ or よ.
            sb.replace(1, 3, "");
            int[] groups = new int[8];
            int cnt = 0;
            String[] gst = settings.getYaChars();
            for (int i=1; i < 5; i++) {
                String s = gst[i];
                if (" ".equals(s)) continue;
                sb.insert(++cnt, s);
                if ("ゆ".equals(s) || "よ".equals(s)) continue;
                groups[cnt] = 1;
            }
            // Each skipped blank shortens the groups array by one. For example, "ゆ", " ", "「", "よ"
            // inserts three characters (cnt 3), sets only groups[2] to 1, and trims groups to
            // length 7.
            if (cnt != 4) {
                final int[] g = new int[8 - (4 - cnt)];
                System.arraycopy(groups, 0, g, 0, g.length);
                groups = g;
            }
            k.popupCharacters = sb.toString();
            k.toggleGroups = groups;
            StringBuilder fl = new StringBuilder();
            fl.append(k.flickLabels[0]);
            for (int i = 1; i < 5; i++) {
                fl.append(gst[i]);
            }
            k.setFlickLabels(fl);
        } else if (kbtype == 1) {
            final StringBuilder sb = new StringBuilder();
            for (CharSequence s : k.flickLabels) {
                if (s == null) s = " ";
                sb.append(s);
            }
            // Writes into the key's own toggleGroups array, not a copy. ゆ and よ place their small
            // forms at i+15 with group 2 and a U/V sub-label. Other characters clear both groups,
            // and brackets or ellipsis get a paired character at i+15.
            final int[] groups = k.toggleGroups;
            final StringBuilder sub = new StringBuilder();
            for (CharSequence s : k.flickSubLabels) {
                if (s == null) s = " ";
                sub.append(s);
            }
            String[] flick = settings.getYaChars();
            for (int i = 1; i < 5; i++) {
                String s = flick[i];
                sb.replace(i, i + 1, s);
                if ("ゆ".equals(s)) {
                    groups[i] = 1;
                    sb.replace(i + 15, i + 16, "ゅ");
                    groups[i + 15] = 2;
                    sub.replace(i, i + 1, "U");
                } else if ("よ".equals(s)) {
                    groups[i] = 1;
                    sb.replace(i + 15, i + 16, "ょ");
                    groups[i + 15] = 2;
                    sub.replace(i, i + 1, "V");
                } else {
                    groups[i] = 0;
                    groups[i + 15] = 0;
                    if ("「".equals(s)) sb.replace(i + 15, i + 16, "（");
                    else if ("」".equals(s)) sb.replace(i + 15, i + 16, "）");
                    else if ("…".equals(s)) sb.replace(i + 15, i + 16, "・");
                    else sb.replace(i + 15, i + 16, " ");
                    sub.replace(i, i + 1, " ");
                }
            }
            k.setFlickLabels(sb);
            k.setFlickSubLabels(sub);
        }
    }

    /**
     * Sets the second sub-label to "..." when show is true and to a single space otherwise; null
     * keys are skipped.
     */
    private static void setHintText(boolean show, AtokKey... ks) {
        final int len = ks.length;
        String label;
        if (show) {
            label = "...";
        } else {
            label = " ";
        }
        for (int i = 0; i < len; i++) {
            final AtokKey k = ks[i];
            if (k != null) {
                k.setSubLabel2(label);
            }
        }
    }

    /**
     * Runs from update() in keyboard mode 4. It first resets star, sharp, the -19 key and the -17
     * key to their default roles, so a mapping from an earlier input type does not remain. It then
     * overrides them by the editor's input-type class.
     */
    private void setupSymbolKeys(Resources r, InputSessionKey ses) {
        final AtokKey star = getKey('*');
        final AtokKey zero = getKey('0');
        final AtokKey sharp = getKey('#');
        final AtokKey pause = getKey(-19);
        final AtokKey wait = getKey(-17);
        final AtokKey plus = getKey(-97);
        final AtokKey wminus = getKey(-78);
        final int type = ses.inputType;
        setSymbolKey(star, '*', "*");
        setSymbolKey(sharp, '#', "#");
        setSpecialKey(pause);
        setLeftArrowKey(r, wait, ses.fullscreen);
        // Phone fields turn the -19 and -17 keys into Pause (',') and Wait (';'). Number fields
        // show '-' and '.' only when the signed or decimal flag is set, and blank the key
        // otherwise.
        switch (type & InputType.TYPE_MASK_CLASS) {
        case InputType.TYPE_CLASS_PHONE:
            setSymbolKey(pause, ',', " Pause ");
            setSymbolKey(wait, ';', "   Wait   ");
            setSymbolKey(plus, '+', "+");
            setSymbolKey(wminus, '-', "-");
            break;
        case InputType.TYPE_CLASS_NUMBER:
            if ((type & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0) {
                setSymbolKey(star, '-', "-");
            } else {
                setSymbolKey(star, 0, null);
            }
            if ((type & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) {
                setSymbolKey(sharp, '.', ".");
            } else {
                setSymbolKey(sharp, 0, null);
            }
            break;
        // Time fields use ':' and a blank sharp key. Date fields use '/', '.' and '-'. Any other
        // date-time variation uses '/', '-' and ':'.
        case InputType.TYPE_CLASS_DATETIME:
            final int vari = type & InputType.TYPE_MASK_VARIATION;
            switch (vari) {
            case InputType.TYPE_DATETIME_VARIATION_TIME: {
                setSymbolKey(star, ':', ":");
                setSymbolKey(sharp, 0, null);
                break;
            }
            case InputType.TYPE_DATETIME_VARIATION_DATE: {
                setSymbolKey(star, '/', "/");
                setSymbolKey(sharp, '.', ".");
                setSymbolKey(wminus, '-', "-");
                break;
            }
            default: {
                setSymbolKey(star, '/', "/");
                setSymbolKey(sharp, '-', "-");
                setSymbolKey(wminus, ':', ":");
            }
            }
        default: ;
        }
        // The hint is shown only for text and phone input classes. Zero is passed only for its
        // hint and keeps its code.
        setHintText(isAlternateFlag(type), star, zero, sharp);

        invalidateKey(star);
        invalidateKey(zero);
        invalidateKey(sharp);
        invalidateKey(plus);
        invalidateKey(wminus);
    }

    final static boolean isAlternateFlag(final int flags) {
        final int type = flags & InputType.TYPE_MASK_CLASS;
        return type == InputType.TYPE_CLASS_TEXT || type == InputType.TYPE_CLASS_PHONE;
    }

    /**
     * Input mode read from the settings' keyboard type at construction. It picks the touch
     * controller and is never changed afterwards.
     */
    private final int mInputMode;
    /**
     * True only when the input mode is 0 and multitap repeat is enabled.
     */
    private final boolean mAutoRepeat;
    /**
     * Created on the first createController call and reused afterwards. It stays null until then,
     * so isCompact returns false before any controller exists.
     */
    private KeyTouchHandler mTouchController;
    /**
     * Enter-key label taken from the layout in applyKeyAdjustments and put back by update() while
     * input is active.
     */
    private CharSequence enterLabel = null;

    @Override
    public boolean isInputDisabled() {
        return false;
    }

    /**
     * Modes 1, 2 and 3 choose the popup, flick and number-popup controllers; mode 0 and any other
     * value choose the popup key handler. In the mode 2 branch the flag passed to the flick
     * handler is true.
     */
    @Override
    KeyTouchHandler createController(BaseAtokInputMethodService service) {
        if (mTouchController == null) {
            switch (mInputMode) {
            case 1:
                mTouchController = new KeyboardPopupController(service, this);
                break;
            case 2:
                mTouchController = new FlickModeHandler(service, this, mInputMode == 2);
                break;
            case 3:
                mTouchController = new NumberPopupKeyboard(service, this);
                break;
            case 0:
            default:
                mTouchController = new PopupKeyHandler(service, this);
                break;
            }
        }
        return mTouchController;
    }

    /**
     * Any open number popup is hidden before the base class attaches the keyboard.
     */
    @Override
    public void onAttached() {
        if (mTouchController != null
                && mTouchController instanceof NumberPopupKeyboard) {
            final NumberPopupKeyboard popup = (NumberPopupKeyboard) mTouchController;
            popup.hidePopup();
        }
        super.onAttached();
    }

    /**
     * Gives the pressed key a larger hit area, but only the first pressed key in list order is
     * checked. If that key repeats and is not space, or the touch misses its area, normal lookup
     * is used.
     */
    @Override
    protected final AtokKey findKeyAt(int x, int y) {
        final int c = atokKeys.size();
        for (int i = 0; i < c; i++) {
            final AtokKey k = (AtokKey) atokKeys.get(i);
            if (!k.pressed) {
                continue;
            }
            if (k.repeatable && k.getCode() != ' ') {
                break;
            }
            // Width grows by 20% on each side; height also grows unless the key is space. For a
            // 100x80 key at x 0, y 0, the hit area runs from -20 to 120 across and from -16 to 96
            // down.
            int margeW = (int) ((float) k.width * 0.2f);
            int margeH = 0;
            if (k.getCode() != ' ') {
                margeH = (int) ((float) k.height * 0.2f);
            }
            final int left = k.x - margeW;
            final int top = k.y - margeH;
            final int right = left + k.width + margeW * 2;
            final int bottom = top + k.height + margeH * 2;
            if ((x >= left && x < right) && (y >= top && y < bottom)) {
                return k;
            }
            break;
        }
        return super.findKeyAt(x, y);
    }

    /**
     * Compact only when previews are not suppressed and the controller is a flick keyboard that
     * currently allows flicks.
     */
    @Override
    protected final boolean isCompact() {
        if (keyboardView.isPreviewSuppressed()) {
            return false;
        }
        KeyTouchHandler c = mTouchController;
        if (!(c instanceof FlickKeyboard)) {
            return false;
        }
        FlickKeyboard f = (FlickKeyboard)c;
        return f.isFlickAllowed();
    }

    /**
     * The undo key is set before the base update runs.
     */
    @Override
    void update(Resources r, InputSessionKey ses) {
        super.setUndoKey(r, ses);
        super.update(r, ses);

        // The enter key shows its layout label only while input is in progress and voice input is
        // off; otherwise it shows "( )".
        final AtokKey k = getKey(-52);
        if (k != null) {
            if (ses.mode != AtokEngine.InputMode.BEFORE_INPUT
                    && !ses.voiceEnabled) {
                k.setLabel(enterLabel);
            } else {
                k.setLabel("( )");
            }
        }

        // Symbol keys are remapped only in keyboard mode 4, and only when no service instance
        // exists or it reports inactive.
        if (keyboardMode.mode == 4) {
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            if (service == null || !service.isAtokActive()) {
                setupSymbolKeys(r, ses);
            }
        }
    }

}
