/*
 * Implements a QWERTY soft keyboard that adds a shift state machine, a flick/symbol mode and
 * per-key vertical flick gestures on top of the edge-adjusting base keyboard. Shift, flick and
 * symbol state sit in static fields, so every instance and the nested touch handler share them,
 * and they outlive a switch between layouts. The nested handler intercepts press, move, release
 * and key callbacks, maps codes through mapFlickCode or lookupSymbolChar, and then forwards to the
 * base handler. After each state change it refreshes shift icons or labels and invalidates the
 * view. update() reapplies the space key, shift icons and labels on every refresh, and the
 * constructors run initKeys, which tags keys for the current orientation and theme.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Overrides getPreferenceKey and canFitKey of EdgeKeyAdjuster to supply the margin preference
 * names and a minimum width for some edge keys.
 */
public final class QwertyKeyboard extends EdgeKeyAdjuster {
    /**
     * Successive shift taps in handleShiftKey cycle OFF to ON to LOCKED and back to OFF;
     * releaseFlickKeys drops ON back to OFF after one character, while LOCKED persists.
     */
    private static final int SHIFT_OFF        = 0;
    private static final int SHIFT_ON         = 1;
    private static final int SHIFT_LOCKED     = 2;
    /**
     * cycleFlickState steps NO to BEGIN to FIXED and back to NO on each code -50 key; BEGIN maps
     * one key and then returns to NO, while FIXED maps every key until switched off.
     */
    private static final int FLICK_NO         = 0;
    private static final int FLICK_BEGIN      = 1;
    private static final int FLICK_FIXED      = 2;
    // returned by mapFlickCode for keys without a flick character
    private static final int FLICK_NON_PRINT  = -268435456;
    // flick code shown as the full-width yen sign
    private static final int FLICK_YEN        = 29;

    /**
     * Set by releasePressedKeys to the code -19 key; setUndoKey does nothing while it is null and
     * otherwise rewrites its code, text and group.
     */
    AtokKey spaceKey;
    /**
     * Copied from the code -90 key in initKeys so that updateSpaceKey can restore them after that
     * key borrows the space bar's text and code.
     */
    private String originalText;
    private int originalCode;

    /**
     * Created lazily by createController and reused, so each keyboard instance has one handler;
     * isCompact reads its flick state.
     */
    private FlickKeyHandler flickHandler;
    /**
     * Set by initKeys from the layout id; when the id is in neither list, both stay false.
     */
    private boolean separated;
    private boolean alphabet;
    /**
     * Static, so the value outlives a layout switch; when true, updateShiftIcons marks left-edge
     * shift keys as pressed, otherwise the others.
     */
    private static boolean edgeFlagTarget = true;
    private static boolean symbolMode = false;
    private static boolean flickShiftPending = false;
    /**
     * True while the handler forwards a key; releasePressedKeys then skips its shift reset so a
     * forwarded shift cannot undo itself.
     */
    private static boolean suppressing = false;
    /**
     * One-shot flag set on a shift press and cleared by the next updateShiftIcons call after it
     * has marked the pressed key.
     */
    private static boolean shiftReleasePending = false;

    /**
     * Shift state saved when a shift key is pressed, restored by handleShiftKey when a shift was
     * held through another key.
     */
    private static int lastShiftState = SHIFT_OFF;
    private static int shiftState = SHIFT_OFF;
    private static int flickState = FLICK_NO;
    
    private static int lookupSymbolChar(AtokKeyboardBase keyboard, int primaryCode)
    {
        // A null keyboard counts as mode 1, so the handler's calls, which pass null, always get
        // the ASCII character.
        boolean hasGlyphs = (keyboard == null) || (keyboard.keyboardMode.mode==1);
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        // The Land table is used when the tablet flag for the current orientation is on, otherwise
        // the Port table; the service instance must be non-null here.
        if (service.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE && service.getSettings().isQwertyTabletLand() ||
                service.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT && service.getSettings().isQwertyTabletPort())
            primaryCode = service.getSettings().getQwertySymDragLand(primaryCode);
        else
            primaryCode = service.getSettings().getQwertySymDragPort(primaryCode);
        // The table returns -1 for keys without a symbol; callers treat 0 as "no symbol", as in
        // onKey and updateCharLabels.
        if (primaryCode==-1)
            return 0;
        // The lookup must return 0 to 31; any other value makes charAt throw
        // StringIndexOutOfBoundsException.
        char c="!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~".charAt(primaryCode);
        if (!hasGlyphs){
            if (c==',') return '\uFF64';
            if (c=='[') return '\uFF62';
            if (c==']') return '\uFF63';
            if (c=='.') return '\uFF61';
            if (c=='/') return '\uFF65';
        }
        return c;
    }

    /**
     * One table serves both sending in onKey and labelling in updateCharLabels; upper and lower
     * case letters map alike, and E, Q, R, W and any unlisted code give FLICK_NON_PRINT.
     */
    private static int mapFlickCode(AtokKeyboardBase keyboard, int primaryCode)
    {
        boolean hasGlyphs = (keyboard == null) || (keyboard.keyboardMode.mode==1);
        switch (primaryCode){
        case Keyboard.KEYCODE_DELETE:
        case -16: case -17: case -18:
        case '\n':
        case ' ':
            // Delete, keys -16 to -18, Enter and Space have a flick code only in FLICK_FIXED; in
            // FLICK_BEGIN they count as having no flick character.
            return flickState==FLICK_FIXED ? primaryCode : FLICK_NON_PRINT;
        // These codes are already flick results and map to themselves, so a '!' key in FLICK_FIXED
        // still sends '!'.
        case '!': case '"': case '#': case '$': case '%':
        case '&': case '\'': case '(': case ')':
            return primaryCode;
        case '-':
            return '@';
        // Digits map to the symbols above them on the number row, for example '1' gives '!' and
        // '0' gives '='.
        case '0':
            return '=';
        case '1':
            return '!';
        case '2':
            return '"';
        case '3':
            return '#';
        case '4':
            return '$';
        case '5':
            return '%';
        case '6':
            return '&';
        case '7':
            return '\'';
        case '8':
            return '(';
        case '9':
            return ')';
        case '=':
            return '=';
        case '@':
            return '@';
        case 'A': case 'a':
            return FLICK_YEN;
        case 'B': case 'b':
            return hasGlyphs ? ',' : '\uFF64';
        case 'C': case 'c':
            return '?';
        case 'D': case 'd':
            return '*';
        case 'F': case 'f':
            return '{';
        case 'G': case 'g':
            return '}';
        case 'H': case 'h':
            return ';';
        case 'I': case 'i':
            return '^';
        case 'J': case 'j':
            return ':';
        case 'K': case 'k':
            return hasGlyphs ? '[' : '\uFF62';
        case 'L': case 'l':
            return hasGlyphs ? ']' : '\uFF63';
        case 'M': case 'm':
            return hasGlyphs ? '/' : '\uFF65';
        case 'N': case 'n':
            return hasGlyphs ? '.' : '\uFF61';
        case 'O': case 'o':
            return '\\';
        case 'P': case 'p':
            return '-';
        case 'S': case 's':
            return '+';
        case 'T': case 't':
            return '~';
        case 'U': case 'u':
            return '`';
        case 'V': case 'v':
            return '_';
        case 'X': case 'x':
            return '>';
        case 'Y': case 'y':
            return '|';
        case 'Z': case 'z':
            return '<';
        default:
            return FLICK_NON_PRINT;
        }
    }
    
    /**
     * Package-level accessors that let the nested handler and other classes read and write the
     * shared static state.
     */
    static boolean isSymbolMode() {
        return symbolMode;
    }

    static boolean isFlickShiftPending() {
        return flickShiftPending;
    }

    /**
     * Any orientation other than portrait uses the landscape tablet flag; updateCharLabels does
     * nothing when this is false.
     */
    static boolean isFlickEnabled() {
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        int orientation = service.getResources().getConfiguration().orientation;
        KeyboardSettings settings = service.getSettings();
        return orientation==Configuration.ORIENTATION_PORTRAIT ? settings.isSeparateQwerty() :
        settings.isQwertyTabletLand();
    }
    
    static int getSavedShiftState() {
        return lastShiftState;
    }
    
    static int getShiftState() {
        return shiftState;
    }
    
    static int getFlickState() {
        return flickState;
    }
   
    static void setSymbolMode(boolean aSymbolMode) {
        symbolMode = aSymbolMode;
    }

    static void setFlickShiftPending(boolean aFlickShiftPending) {
        flickShiftPending = aFlickShiftPending;
    }

    
    static void setSavedShiftState(int aShiftState) {
        lastShiftState = aShiftState;
    }
    
    static void setSuppressing(boolean aSuppressing) {
        suppressing = aSuppressing;
    }
    static void setShiftReleasePending(boolean aShiftReleasePending) {
        shiftReleasePending = aShiftReleasePending;
    }
    static void setEdgeFlagTarget(boolean aEdgeFlagTarget) {
        edgeFlagTarget = aEdgeFlagTarget;
    }

    
    static void setShiftState(int aShiftState) {
        shiftState = aShiftState;
    }                              
    
    static void setFlickState(int aFlickState) {
        flickState = aFlickState;
    }

    /**
     * Package-level wrappers around the private static helpers, used by the nested handler.
     */
    static int getSymbolChar(AtokKeyboardBase keyboard, int primaryCode) {
        return lookupSymbolChar(keyboard, primaryCode);
    }
    
    static int getFlickCode(AtokKeyboardBase keyboard, int primaryCode) {
        return mapFlickCode(keyboard, primaryCode);
    }
    
    static void refreshShiftIcons(ArrayList keys) {
        updateShiftIcons(keys);
    }
    
    static void refreshLabels(AtokKeyboardBase keyboard) {
        updateCharLabels(keyboard);
    }

    /**
     * Index 0, 1 and 2 select the separation-indicator, left-margin and right-margin preference
     * names; for example (PORTRAIT, 1) gives pref_qwerty_kbd_left_margin, while a portrait index
     * of 3 falls through both switches to 0, which getPreferenceKey turns into null.
     */
    static final int getLabelResId(int orientation, int index) {
        if (orientation==Configuration.ORIENTATION_PORTRAIT) {
            switch (index) {
                case 0:
                    return R.string.pref_qwerty_kbd_separation_indicator_port;
                case  1:
                    return R.string.pref_qwerty_kbd_left_margin;
                case  2:
                    return R.string.pref_qwerty_kbd_right_margin;
            }
        }
        switch (index) {
            case 0:
                return R.string.pref_qwerty_kbd_separation_indicator_land;
            case 1:
                return R.string.pref_qwerty_kbd_left_margin_land;
            case 2:
                return R.string.pref_qwerty_kbd_right_margin_land;
        }
        return 0;
    }

    /**
     * Both constructors let the superclass build the keys first, since initKeys reads and rewrites
     * them.
     */
    public QwertyKeyboard(Context context, KeyboardType keyboardMode, AtokKeyboardView kv, KeyboardSettings settings, int orientation) {
        super(context, keyboardMode, kv, settings);
        initKeys(settings,orientation);
    }

    public QwertyKeyboard(Context context, KeyboardType keyboardMode,
            AtokKeyboardView kv, KeyboardSettings settings, int orientation, int left, int right) {
        super(context, keyboardMode, kv, settings, left, right);
        initKeys(settings,orientation);
    }

    private void initKeys(KeyboardSettings settings, int orientation) {
        List<Keyboard.Key> keys;
        // Snapshot taken before any key is rewritten; without a code -90 key, originalText stays
        // null.
        AtokKey space = getKey(-90);
        if (space != null) {
            originalText = new String(space.text.toString());
            originalCode = space.getCode();
        }
        
        // Only the base alphabet mode resets shared shift and flick state, so opening a shifted or
        // hiragana layout keeps the state left by the previous instance.
        if (keyboardMode == KeyboardType.QWERTY_ALPHABET){
              shiftState = SHIFT_OFF;
              lastShiftState = SHIFT_OFF;
              flickShiftPending = false;
              flickState = FLICK_NO;
        }

        // The theme decides which set of layout ids is compared; an id from the other set matches
        // neither branch.
        final boolean newDesign = settings.getCurrentTheme().isNewTheme();
        final int kbdId = keyboardMode.getLayoutId();
         
        if (newDesign) {
            if (kbdId == R.xml.new_kbd_qwerty_full_alphabet_shift_flick_separated ||
                    kbdId == R.xml.new_kbd_qwerty_full_alphabet_flick_separated ||
                    kbdId == R.xml.new_kbd_qwerty_full_alphabet_shift_separated ||
                    kbdId == R.xml.new_kbd_qwerty_full_alphabet_separated) {
                separated = true;
                alphabet = false;
            } else if (kbdId == R.xml.new_kbd_qwerty_alphabet ||
                    kbdId == R.xml.new_kbd_qwerty_alphabet_flick ||
                    kbdId == R.xml.new_kbd_qwerty_alphabet_shift ||
                    kbdId == R.xml.new_kbd_qwerty_alphabet_shift_flick ||
                    kbdId == R.xml.new_kbd_qwerty_full_alphabet ||
                    kbdId == R.xml.new_kbd_qwerty_full_alphabet_flick ||
                    kbdId == R.xml.new_kbd_qwerty_full_alphabet_shift ||
                    kbdId == R.xml.new_kbd_qwerty_full_alphabet_shift_flick) {
                separated = false;
                alphabet = true;
            }
        } else {
            if (kbdId == R.xml.kbd_qwerty_full_alphabet_shift_flick_separated ||
                    kbdId == R.xml.kbd_qwerty_full_alphabet_flick_separated ||
                    kbdId == R.xml.kbd_qwerty_full_alphabet_shift_separated ||
                    kbdId == R.xml.kbd_qwerty_full_alphabet_separated) {
                separated = true;
                alphabet = false;
            } else if (kbdId == R.xml.kbd_qwerty_alphabet ||
                    kbdId == R.xml.kbd_qwerty_alphabet_flick ||
                    kbdId == R.xml.kbd_qwerty_alphabet_shift ||
                    kbdId == R.xml.kbd_qwerty_alphabet_shift_flick ||
                    kbdId == R.xml.kbd_qwerty_full_alphabet ||
                    kbdId == R.xml.kbd_qwerty_full_alphabet_flick ||
                    kbdId == R.xml.kbd_qwerty_full_alphabet_shift ||
                    kbdId == R.xml.kbd_qwerty_full_alphabet_shift_flick) {
                separated = false;
                alphabet = true;
            }
        }

        keys = getKeys();
        if ((keys != null)) {
            final int keyCount = keys.size();
            for (int i=0; i<keyCount; ++i) {
                AtokKey key = (AtokKey) keys.get(i);
                // Portrait gives icon id 2 or 4 by the separate-QWERTY flag, and landscape gives 3
                // or 5 by the tablet flag; 4 and 5 are the cases that rewrite sub-labels below.
                if (orientation==Configuration.ORIENTATION_PORTRAIT) {
                    key.iconId = settings.isSeparateQwerty() ? 2 : 4;
                } else {
                    key.iconId = settings.isQwertyTabletLand() ? 3 : 5;
                }
                if (key.iconId==4 || key.iconId==5) {
                    if ((keyboardMode.mode != 1) && (key.subLabel3 != null)) {
                        switch (key.getCode()) {
                        case 110: 
                            key.subLabel3 = "\uFF61";
                            break;
                        case 109: 
                            key.subLabel3 = "\uFF65";
                            break;
                        case 98: 
                            key.subLabel3 = "\uFF64";
                            break;
                        case 107: 
                            key.subLabel3 = "\uFF62";
                            break;
                        case 108: 
                            key.subLabel3 = "\uFF63";
                            break;
                        }
                    }
                }
                // The code -100 key is hidden and sends nothing by itself; onKey still treats code
                // -100 as a request to release shift.
                if (key.getCode() == -100) {
                    key.sendKeyEvent = false;
                    key.visible = false;
                }
                // markPrintableKey dims keys whose code lies in '!'..126, that is 33 to 126;
                // markAllKeys then dims every shift key.
                markPrintableKey(key);
            }
        }
        final BaseAtokInputMethodService imeService = BaseAtokInputMethodService.getInstance();
        // Applies only in twelve-key input with the char-delete setting: the delete key becomes a
        // CLR key sending -13, and its label is cleared before the icon and text are replaced.
        if ((imeService!=null) && imeService.isTwelveKeyInputActive() && settings.isCharDelete()) {
            AtokKey clearKey = getKey(Keyboard.KEYCODE_DELETE);
            if (clearKey != null) {
                Resources r = imeService.getResources();
                
                clearKey.iconPreview = null;
                clearKey.setLabel(null);
                clearKey.icon = r.getDrawable(newDesign ? R.drawable.new_key_clear : R.drawable.key_clear);
                clearKey.text = r.getString(R.string.key_prev_clr);
                clearKey.setLabel("CLR");
                clearKey.codes[0] = -13;
            }
        }
        markAllKeys();
    }
    
    /**
     * Skipped in portrait unless the portrait tablet flag is set; the comma and period keys must
     * both exist, while slash and brackets are optional.
     */
    private static void setPunctuationLabels(AtokKeyboardBase keyboard) {
        final BaseAtokInputMethodService imeService = BaseAtokInputMethodService.getInstance(); 
        if (imeService.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT &&
                !imeService.getSettings().isQwertyTabletPort()) {
            return;
        }
        AtokKey comma = keyboard.getKey(',');
        AtokKey period = keyboard.getKey('.');
        AtokKey slash = keyboard.getKey('/');
        AtokKey open = keyboard.getKey('[');
        AtokKey close = keyboard.getKey(']');
        if ((comma==null)||(period==null)) {
            return;
        }
        if (keyboard.keyboardMode.mode==1) {
            comma.setLabel(",");
            period.setLabel(".");
            if (slash!=null)
                slash.setLabel("/");
            if (open!=null)
                open.setLabel("[");
            if (close!=null)
                close.setLabel("]");
        } else {
            comma.setLabel("\uFF64");
            period.setLabel("\uFF61");
            if (slash!=null)
                slash.setLabel("\uFF65");
            if (open!=null)
                open.setLabel("\uFF62");
            if (close!=null)
                close.setLabel("\uFF63");
        }
    }
 
    /**
     * Returns at once when the layout has no shift keys.
     */
    private void markAllKeys() {
        ArrayList<AtokKey> shiftKeys=getKeysByCode(Keyboard.KEYCODE_SHIFT);
        if (shiftKeys==null) return;
        for (final AtokKey k: shiftKeys){
            if (k != null) {
                k.dimmed = true;
            }
        }
    }
    
    private void markPrintableKey(AtokKey key) {
        final int pcode = key.getCode();
        if ((pcode >= '!') && (pcode <= 126)){
            key.dimmed = true;
        }
    }

    /**
     * Acts only in portrait without the tablet flag, where mode 1 labels the '-' key "."; onKey
     * sends '.' for that key under the same conditions.
     */
    private static void setHyphenLabel(AtokKeyboardBase keyboard) {
        AtokKey hyphen = keyboard.getKey('-');
        if (hyphen==null) {
            return;
        }
        final BaseAtokInputMethodService imeService = BaseAtokInputMethodService.getInstance(); 
        if (imeService.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT &&
                !imeService.getSettings().isQwertyTabletPort()) {
            if (keyboard.keyboardMode.mode==1) {
                hyphen.setLabel(".");
            } else {
                hyphen.setLabel("-");
            }
        }
    }

    /**
     * Needs at least two space-coded keys, the halves of a split space bar; only the first and
     * last are regrouped, so with three the middle one is untouched.
     */
    void updateSpaceKey(InputSessionKey inputState) {
        ArrayList<AtokKey> keys = getKeysByCode(' ');
        if (keys==null || keys.size()<2 ) return;
        
        final AtokKey key = getKey(-90);
        if (key==null) return;

        String state;

        // Before input on a separated keyboard the halves leave the "spacebar" group, and the code
        // -90 key gets its saved text and code back; otherwise it copies the first half and joins
        // the group.
        if (inputState.mode == AtokEngine.InputMode.BEFORE_INPUT 
                && BaseAtokInputMethodService.getInstance().getSettings().isSeparateQwerty()) {
            state = null;
        } else {
            state = "spacebar";
        }
        
        keys.get(0).setGroupName(state);
        keys.get(keys.size()-1).setGroupName(state);
        invalidateKey(keys.get(0));
        invalidateKey(keys.get(keys.size()-1));

        if (state != null) { 
            key.text = keys.get(0).text;    
            key.codes[0] = keys.get(0).getCode();
        } else {
            key.text = originalText;  // restore
            key.codes[0] = originalCode; 
            // The restored key sends events only while flick mode is off.
            key.sendKeyEvent = flickState==FLICK_NO;  
        }
        key.setGroupName(state);
        invalidateKey(key);
     }
    
    /**
     * Before input, the code -19 key becomes an undo key with no text or group and the superclass
     * finishes it; during input it becomes a grouped space key with the first space key's text,
     * unless fewer than two space keys exist.
     */
    @Override
    protected final void setUndoKey(Resources resources, InputSessionKey inputState) {
        if (spaceKey==null) {
            return;
        }
        if (inputState.mode == AtokEngine.InputMode.BEFORE_INPUT) {
            spaceKey.setGroupName(null); 
            spaceKey.codes[0]= -19;
            spaceKey.text = null;    
            super.setUndoKey(resources, inputState);
        } else {
            ArrayList<AtokKey> keys = getKeysByCode(' ');
            if (keys==null || keys.size()<2 ) {
                return;
            }
            spaceKey.setGroupName("spacebar");
            spaceKey.codes[0] = ' ';
            Keyboard.Key org = getKey(' ');
            if (org != null) {
                spaceKey.text = org.text;    
            }
        }
    }
    
    /**
     * setUndoKey runs before super.update, and the shift, label and space-key steps run after it;
     * -1 is the platform's shift key code.
     */
    @Override
    void update(Resources r, InputSessionKey inputState){
        setUndoKey(r,inputState);
        super.update(r, inputState);
        updateShiftIcons(getKeysByCode(-1));
        setHyphenLabel(this);
        setPunctuationLabels(this);
        updateCharLabels(this);
        updateSpaceKey(inputState);
    }

    /**
     * A null result comes from an index that getLabelResId does not know.
     */
    @Override
    protected String getPreferenceKey(Resources res, int orientation, int index) {
        int id = getLabelResId(orientation, index);
        if (id==0)
            return null;
        return res.getString(id);
    }
    
    /**
     * For codes -30, -31, 'q' and 'Q', shrinking is refused below half the code -90 key's width
     * scaled by height/width in landscape; for example, with 1920x1080, base is 0.5625 and a space
     * width of 400 gives a limit of 112.5, so width 120 with adjust -10 fails; the code -90 key
     * must exist.
     */
    @Override
    protected boolean canFitKey(AtokKey key, int adjust) {
        if (key.getCode()==-30 || key.getCode()==-31 ||
                key.getCode()=='q' || key.getCode()=='Q') {
            Context m_context = BaseAtokInputMethodService.getInstance();
            AtokKey space = getKey(-90);
            DisplayMetrics dmetrics = m_context.getResources().getDisplayMetrics();
            int width = dmetrics.widthPixels;
            int height = dmetrics.heightPixels;
            float base = (width > height)?(float)height*1.0f/width*1.0f : 1.0f;
            
            if (adjust <0 && key.width + adjust < (base*(float)space.width)/2.0f) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * A press on a key with a third sub-label starts a flick: an upward release past flickY sends
     * the opposite case, a downward one sends flickCode, and a shorter one sends the released key.
     */
    private static final class FlickKeyHandler extends KeyTouchHandler {       
        private AtokKey flickKey = null;
        private final int flickY;
        private int pressY;
        private boolean hasFlick;

        public FlickKeyHandler(BaseAtokInputMethodService service,
                AtokKeyboardBase board) {
            super(service, board);
            if (board instanceof QwertyKeyboard) {
                // hasFlick is the negation of isFlickEnabled; for boards that are not
                // QwertyKeyboard it stays false.
                hasFlick = !QwertyKeyboard.isFlickEnabled();
            }
            Resources resources = service.getResources();
            flickY =  resources.getDimensionPixelSize(R.dimen.flick_qwerty_length);
        }

        static boolean isFlickPending(FlickKeyHandler handler) {
            return handler.shouldFlick();
        }

        /**
         * True in symbol mode, in any flick state, or during a per-key flick while the popup is
         * locked; isCompact returns false whenever this holds.
         */
        private boolean shouldFlick() {
            return (isSymbolMode() || 
                    QwertyKeyboard.getFlickState()!=QwertyKeyboard.FLICK_NO) ||
                    (hasFlick && (flickKey != null || (repeatController.isSelecting()) || currentKey != null ) 
                           && keyboardState.keyboardView.isPopupLocked());
        }

        private int toFullWidth(int code) {
            if (keyboardState.keyboardMode.mode==2) {
                switch (code) {
                case ',':
                    return '\u3001';
                case '.':
                    return '\u3002';
                case '-':
                    return '\u30FC';
                }
            }
            return code;
        }
        
        /**
         * Ignores its argument and reads flickKey, which must be non-null; ASCII letters move by
         * 32, so 'a' (97) becomes 'A' (65), and other codes go through toFullWidth.
         */
        private int toOppositeCase(int primaryCode) {
            int code = flickKey.getCode();
            if (code >= 'a' && code <= 'z') {
                code = code -32;
            }else if (code >= 'A' && code <= 'Z') {
                code = code + 32;
            } else {
                code = toFullWidth(code);
            }
            return code;
        }

        private void cycleFlickState() {
            if (QwertyKeyboard.getFlickState()==QwertyKeyboard.FLICK_NO) {
                QwertyKeyboard.setFlickState(QwertyKeyboard.FLICK_BEGIN);
            } else if (QwertyKeyboard.getFlickState()==QwertyKeyboard.FLICK_BEGIN) {
                QwertyKeyboard.setFlickState(QwertyKeyboard.FLICK_FIXED);
            } else {
                QwertyKeyboard.setFlickState(QwertyKeyboard.FLICK_NO);
            }
            QwertyKeyboard.refreshLabels(keyboardState);
            keyboardState.keyboardView.invalidate();
        }

        /**
         * The shifted layouts decide whether a shift change must be forwarded to switch layouts.
         */
        private boolean isShiftAlphabet() {
            return (keyboardState.keyboardMode == KeyboardType.QWERTY_ALPHABET_SHIFT || 
                    keyboardState.keyboardMode == KeyboardType.QWERTY_HIRAGANA_SHIFT);
        }

        /**
         * When a shift was held through another key, the saved state is restored and the key is
         * forwarded only if the current state is OFF or LOCKED; otherwise taps cycle OFF, ON,
         * LOCKED, and OFF or ON forward only on an unshifted layout, LOCKED only on a shifted one.
         */
        private void handleShiftKey(AtokKey key) {
            boolean targetKey = true;
            if (QwertyKeyboard.isFlickShiftPending()) {
                if (QwertyKeyboard.getShiftState()==SHIFT_OFF ||
                        QwertyKeyboard.getShiftState()==SHIFT_LOCKED) {
                } else {
                    targetKey = false;
                }
                QwertyKeyboard.setShiftState(QwertyKeyboard.getSavedShiftState());
                if (targetKey) {
                    super.onKey(key);
                }
            } else if (QwertyKeyboard.getShiftState()==SHIFT_OFF) {
                QwertyKeyboard.setShiftState(SHIFT_ON);
                if (!isShiftAlphabet()) {
                      super.onKey(key);
                }
            } else if (QwertyKeyboard.getShiftState()==SHIFT_ON) {
                QwertyKeyboard.setShiftState(SHIFT_LOCKED);
                if (!isShiftAlphabet()) {
                      super.onKey(key);
                }
            } else {
                QwertyKeyboard.setShiftState(SHIFT_OFF);
                if (isShiftAlphabet()) {
                    super.onKey(key);
                }
            }
            QwertyKeyboard.setFlickShiftPending(false);
            QwertyKeyboard.refreshShiftIcons(getShiftKeys());
            keyboardState.keyboardView.invalidate();
        }
        
        /**
         * Preview entries are ordered up, center, down: opposite case, full-width form and third
         * sub-label; a false show passes a null list, and index below zero or no flick key only
         * unlocks the popup.
         */
        private void showFlickPreview(int index, boolean show) {
            if (flickKey != null && index >= 0) {
                String[] preview = null;
                if (show) {
                    preview = new String[]{ 
                            new String(new int[]{toOppositeCase(flickKey.getCode())}, 0, 1),
                            new String(new int[]{toFullWidth(flickKey.getCode())}, 0, 1),
                            flickKey.subLabel3};
                } 
                keyboardState.keyboardView.showPreviewList(
                        flickKey.x + flickKey.width/2, flickKey.y, preview, index);
                keyboardState.keyboardView.setPopupLocked(true);
            } else {
                keyboardState.keyboardView.setPopupLocked(false);
            }
        }
        
        /**
         * Runs after a character: if any shift key is still pressed, it marks a held shift and
         * leaves the state alone; otherwise ON drops to OFF, and the first shift key is forwarded
         * when the layout must switch.
         */
        private void releaseFlickKeys(ArrayList keys) {
            if (keys == null || keys.size()<=0)
                return;
            
            final Iterator it = keys.iterator();
            while (it.hasNext()) {
                AtokKey k = (AtokKey) it.next();
                if (k.pressed) {
                    // a shift key is still held down
                    QwertyKeyboard.setFlickShiftPending(true);
                    return;
                }
            }
            if (QwertyKeyboard.getShiftState()==SHIFT_OFF) {
                if (isShiftAlphabet()) {
                    super.onKey((AtokKey)keys.get(0));
                }
            } else if (QwertyKeyboard.getShiftState()==SHIFT_ON) {
                QwertyKeyboard.setShiftState(SHIFT_OFF);
                if (isShiftAlphabet()) {
                    super.onKey((AtokKey)keys.get(0));
                }
            } else if (QwertyKeyboard.getShiftState()==SHIFT_LOCKED && !isShiftAlphabet()) {
                  super.onKey((AtokKey)keys.get(0));
            }
            QwertyKeyboard.refreshShiftIcons(keys);
            keyboardState.keyboardView.invalidate();
       }

        ArrayList getShiftKeys() {
            return keyboardState.getKeysByCode(Keyboard.KEYCODE_SHIFT);
        }
       
        /**
         * Forces shift OFF and forwards the first shift key; the layout must have at least one
         * shift key.
         */
        void sendFirstShiftKey() {
            QwertyKeyboard.setShiftState(SHIFT_OFF);
            super.onKey((AtokKey)getShiftKeys().get(0));
            QwertyKeyboard.refreshShiftIcons(getShiftKeys());
            keyboardState.keyboardView.invalidate();
        }
       
        @Override
        public void onPress(AtokKey key, int px, int py, TouchEventInfo.TouchEventPool touchEvents) {
            // While the repeat controller is showing, the press goes straight to the base handler.
            if (repeatController.isShowing()) {
                super.onPress(key, px, py, touchEvents);
                return;
            }
            if (key != null) {
                int pcode = key.getCode();

                // The switch key enters symbol mode on press, so labels change while it is held,
                // and onRelease ends it.
                if (pcode == -50 && QwertyKeyboard.getFlickState()==QwertyKeyboard.FLICK_NO) {
                    QwertyKeyboard.setSymbolMode(true);
                    QwertyKeyboard.refreshLabels(keyboardState);
                    keyboardState.keyboardView.invalidate();
                } else if (hasFlick && key.subLabel3 != null) {
                    // With more than one touch the flick is cancelled, and showFlickPreview then
                    // only unlocks the popup.
                    if ((touchEvents!= null) && touchEvents.size()>1) {
                        flickKey = null;
                    } else {
                        flickKey = key;
                        pressY = py;
                    }
                    showFlickPreview(1, true);
                }
                // When the press itself must switch layouts (OFF on an unshifted one, LOCKED on a
                // shifted one), shift is sent at once with suppressing set; edgeFlagTarget records
                // which side's icon to show pressed.
                if (pcode == Keyboard.KEYCODE_SHIFT && key.sendKeyEvent) {
                    QwertyKeyboard.setSavedShiftState(QwertyKeyboard.getShiftState());
                    if ((QwertyKeyboard.getShiftState()==SHIFT_OFF && !isShiftAlphabet()) ||
                            (QwertyKeyboard.getShiftState()==SHIFT_LOCKED && isShiftAlphabet())) {
                        QwertyKeyboard.setShiftReleasePending(true);
                        QwertyKeyboard.setEdgeFlagTarget((key.edgeFlags&Keyboard.EDGE_LEFT)!=0);
                        QwertyKeyboard.setSuppressing(true);
                        sendKey(Keyboard.KEYCODE_SHIFT);
                        QwertyKeyboard.setSuppressing(false);
                    }
                }
            }
            // All Enter keys are highlighted together so that split layouts show both; onRelease
            // clears them.
            if (key != null && key.getCode() == '\n') {
                List<? extends Keyboard.Key> enterKeys = keyboardState.getKeysByCode(key.getCode());
                if (enterKeys != null) {
                    for (final Keyboard.Key k : enterKeys) {
                        k.pressed = true;
                        keyboardState.invalidateKey(k);
                    }
                }
            }
            super.onPress(key, px, py, touchEvents);
        }
        
        @Override
        public void onRelease(AtokKey key, int px, int py) { 
            // Any release ends symbol mode.
            if (QwertyKeyboard.isSymbolMode()) {
                QwertyKeyboard.setSymbolMode(false);
                QwertyKeyboard.refreshLabels(keyboardState);
                keyboardState.keyboardView.invalidate();
            }
            showFlickPreview(-1, false);

            if (hasFlick && flickKey != null) {
                // For example, with flickY 40 and a press at y=300, release at 250 moves 50 upward
                // and sends the opposite case, while release at 330 moves 30 and sends the
                // released key.
                if (Math.abs(py - pressY) > flickY) {
                    if (py < pressY)
                        super.sendKey(toOppositeCase(flickKey.getCode()));
                    else
                        super.sendKey(flickKey.flickCode);
                    
                } else if (key!=null) {
                    super.sendKey(key.getCode());
                }

                keyboardState.invalidateKey(flickKey);
                flickKey = null;
                
                if (key != null) {
                    if (key.pressed) {
                        key.pressed = false;
                        keyboardState.invalidateKey(key);
                    }
                    // Keys that send events end a one-shot shift.
                    if (key.sendKeyEvent) {
                        releaseFlickKeys(getShiftKeys());
                    }
                }
                keyboardState.keyboardView.invalidate();
            } else {
                // Outside a flick, only space or a release off any key ends the shift here; other
                // keys do it in onKey.
                if (key==null || key.getCode()==' ') {
                    releaseFlickKeys(getShiftKeys());
                }
                super.onRelease(key, px, py);
                if (key != null && key.getCode() == '\n') {
                    List<? extends Keyboard.Key> enterKeys = keyboardState.getKeysByCode('\n');

                    if (enterKeys != null) {
                        for (final Keyboard.Key k : enterKeys) {
                            k.pressed = false;
                            keyboardState.invalidateKey(k);
                        }
                    }
                }
            }
        }
        
        @Override
        public void onTouchMove(int px, int py) {
            if (hasFlick && flickKey != null) {
                // The flick survives horizontal drift of 20% of the key width each side; for
                // example, width 100 at x=200 allows 180 to 320.
                int margin = (int) (flickKey.width * 0.2f);
                if ((px >= (flickKey.x - margin)) &&
                    (px <= (flickKey.x + flickKey.width + margin))) {
                    if (Math.abs(py - pressY) > flickY) {
                        showFlickPreview(py<pressY?0:2, false);
                    } else {
                        showFlickPreview(1, false);
                    }
                    
                } else {
                    // Leaving that band cancels the flick and hands any pending preview key to the
                    // base move handling.
                    flickKey = null;
                    showFlickPreview(-1, false);
                    AtokKeyboardView view = keyboardState.keyboardView;
                    AtokKey pendingKey = view.pendingPreviewKey;
                    if (pendingKey != null){
                        view.setKeyPreview(pendingKey);
                        super.onMove(pendingKey, null);
                    }
                }
            }
            super.onTouchMove(px,py);
        }

        @Override
        public void resetState() {
            flickKey = null;
            keyboardState.keyboardView.setPopupLocked(false);
            super.resetState();
        }

        /**
         * Codes -100 and -50 are handled first, then flick states, symbol mode, a pending per-key
         * flick and code -90; the remaining keys run with suppressing set.
         */
        @Override
        protected void onKey(AtokKey key) {
            int primaryCode = key.getCode();
            if (primaryCode == -100) {
                ArrayList shiftKeys = getShiftKeys();
                if (shiftKeys!=null)
                    releaseFlickKeys(shiftKeys);
                return;
            }
            if (primaryCode == -50) {
                cycleFlickState();
                return;
            }
            // FLICK_BEGIN maps one key and returns to FLICK_NO; for example 'd' sends '*', while
            // 'q' maps to FLICK_NON_PRINT and sends nothing.
            if (QwertyKeyboard.getFlickState()==QwertyKeyboard.FLICK_BEGIN) {
                primaryCode = QwertyKeyboard.getFlickCode(null, primaryCode);
                QwertyKeyboard.setFlickState(QwertyKeyboard.FLICK_NO);
                if (primaryCode != FLICK_NON_PRINT)
                    super.sendKey(primaryCode);
                QwertyKeyboard.refreshLabels(keyboardState);
                keyboardState.keyboardView.invalidate();
                return;
            } else if (QwertyKeyboard.getFlickState()==QwertyKeyboard.FLICK_FIXED) {
                primaryCode = QwertyKeyboard.getFlickCode(null, primaryCode);
                if (primaryCode != FLICK_NON_PRINT)
                    super.sendKey(primaryCode);
                keyboardState.keyboardView.invalidate();
                return;
            } else if (QwertyKeyboard.isSymbolMode()) {
                int code = QwertyKeyboard.getSymbolChar(null, primaryCode);
                if (code != 0) {
                    super.sendKey(code);
                    return;
                }
            } else if (hasFlick && flickKey != null) {
                // sent on release
                return;
            } else if (key.getCode() == -90) {
                QwertyKeyboard.setShiftState(SHIFT_OFF);
                super.onKey(key);
                return;
            }
            QwertyKeyboard.setSuppressing(true);
            if (primaryCode == Keyboard.KEYCODE_SHIFT) {
                handleShiftKey(key);
            } else {
                // Read before forwarding; keys that send events end a one-shot shift afterwards.
                boolean changeShift = key.sendKeyEvent;
                final BaseAtokInputMethodService imeService = BaseAtokInputMethodService.getInstance(); 
                final Configuration configuration = imeService.getResources().getConfiguration();
                // Matches setHyphenLabel: in portrait without the tablet flag in mode 1, this key
                // sends '.'.
                if (key.getCode() == '-' && 
                        configuration.orientation==Configuration.ORIENTATION_PORTRAIT&&
                        !imeService.getSettings().isQwertyTabletPort() &&
                        keyboardState.keyboardMode.mode==1) {
                    super.sendKey('.');
                } else if (key.getCode() == -97 && QwertyKeyboard.getShiftState()!=SHIFT_OFF) {
                    super.onKey(key);
                    sendFirstShiftKey();
                } else {
                    super.onKey(key);
                }
                if (changeShift) {
                    releaseFlickKeys(getShiftKeys());
                }
            }
            QwertyKeyboard.setSuppressing(false);
       }
    }

    @Override
    KeyTouchHandler createController(BaseAtokInputMethodService service) {
        if (flickHandler==null){
            flickHandler = new FlickKeyHandler(service, this);
        }
        return flickHandler; 
    }

    /**
     * Pressed non-special keys get a wider hit area to keep a drag on the same key; for example,
     * width 100 at x=200 with leftMargin tests 150 to 320; x and width are restored before the
     * next key.
     */
    @Override
    protected AtokKey findKeyAt(int px, int py) {
        final int count = atokKeys.size();
        AtokKey result = null;
        boolean ambiguous = false;

        for (int i = 0; i < count; i++) {
            AtokKey key = (AtokKey) atokKeys.get(i);
            if (key.pressed && key.style !=KeyType.SPECIAL) {
                // Increase each key area by 20% (50% on an expanded side) on left and right
                int saveW = key.width;
                int saveX = key.x;
                int leftExpansionAdjustment = (int) (0.2f*key.width);
                int rightExpansionAdjustment = leftExpansionAdjustment; 
                if (key.leftMargin) {
                    leftExpansionAdjustment = (int) (0.5f*key.width); 
                }
                if (key.rightMargin) {
                    rightExpansionAdjustment = (int) (0.5f*key.width);
                }
                key.x = key.x - leftExpansionAdjustment;
                key.width = key.width + leftExpansionAdjustment + rightExpansionAdjustment;
                boolean inside = key.isInside(px, py);
                key.width = saveW;
                key.x = saveX;
                if (inside) {
                    if (result != null) {
                        // more than one key
                        ambiguous = true;
                        break;
                    }
                    result = key;
                }
            }
        }
        // Two overlapping matches, or none, defer to the superclass search.
        if (result != null && !ambiguous) {
            return result;
        }
        return super.findKeyAt(px, py);
    }

    @Override
    public boolean isFloating(){
        // True only in FLICK_BEGIN and FLICK_FIXED.
        return (flickState==FLICK_BEGIN) || (flickState==FLICK_FIXED);
    }
    @Override
    protected boolean isCompact() {
        // Not compact before a handler exists, during any flick or symbol state, or while
        // selecting.
        if ((flickHandler==null) || 
                FlickKeyHandler.isFlickPending(flickHandler) ||
        flickHandler.repeatController.isSelecting())
            return false;

        return !keyboardView.isPreviewSuppressed();
    }
    /**
     * Does nothing when flick mode is already off, so no redraw occurs.
     */
    void resetFlickMode() {
        if (flickState!=FLICK_NO) {
            flickState=FLICK_NO;
            updateCharLabels(this);
            keyboardView.invalidate();
        }
    }

    @Override
    public void releasePressedKeys() {
        super.releasePressedKeys();
        // Outside suppressing, in the base alphabet or hiragana modes, LOCKED reached from ON or
        // LOCKED drops to OFF; ON reached from OFF also drops to OFF.
        if (!suppressing  && 
                (this.keyboardMode==KeyboardType.QWERTY_ALPHABET || this.keyboardMode==KeyboardType.QWERTY_HIRAGANA) &&
            shiftState==SHIFT_LOCKED &&
            (lastShiftState==SHIFT_ON || lastShiftState==SHIFT_LOCKED)) {
            shiftState=SHIFT_OFF;
            shiftReleasePending=false;
            flickState=FLICK_NO;
            symbolMode=false;
            spaceKey = getKey(-19);
            return;
        }
        if (!suppressing && 
                (this.keyboardMode==KeyboardType.QWERTY_ALPHABET || this.keyboardMode==KeyboardType.QWERTY_HIRAGANA) &&
                shiftState==SHIFT_ON && lastShiftState==SHIFT_OFF) {
            shiftState=SHIFT_OFF;
            shiftReleasePending=false;
        }
        // Flick and symbol mode always end, and spaceKey is re-read as the code -19 key.
        flickState=FLICK_NO;
        symbolMode=false;
        spaceKey = getKey(-19);
    }

    /**
     * LOCKED uses the same "on" drawable as ON but sets the key's on flag; a null list is ignored.
     */
    private static void updateShiftIcons(ArrayList keys) {
        if (keys == null) {
            return;
        }
        final BaseAtokInputMethodService imeService = BaseAtokInputMethodService.getInstance();
        final Resources r = imeService.getResources();
        final boolean hasNewStyle = imeService.getSettings().getCurrentTheme().isNewTheme();
        for (final AtokKey k : (ArrayList<AtokKey>) keys) {
            if (k == null) {
                continue;
            }
            if (shiftState==SHIFT_OFF) {
                k.icon = r.getDrawable(hasNewStyle ? R.drawable.new_key_qwerty_shift_off : R.drawable.key_qwerty_shift_off);
                k.on = false;
            } else if (shiftState==SHIFT_ON) {
                k.icon = r.getDrawable(hasNewStyle ? R.drawable.new_key_qwerty_shift_on : R.drawable.key_qwerty_shift_on);
                k.on = false;
            } else {
                k.icon = r.getDrawable(hasNewStyle ? R.drawable.new_key_qwerty_shift_on : R.drawable.key_qwerty_shift_on);
                k.on = true;
            }
            // The shift key on the side recorded by edgeFlagTarget shows pressed, and the flag is
            // then cleared so this happens once.
            if (shiftReleasePending && 
                    edgeFlagTarget == ((k.edgeFlags&Keyboard.EDGE_LEFT)!=0)) {
                k.pressed = true;
            }
        }
        if (QwertyKeyboard.shiftReleasePending) {
            shiftReleasePending=false;
        }
    }
    
    private static boolean hasFlickLabel(AtokKeyboardBase keyboard, int pcode) {
        return mapFlickCode(keyboard, pcode)!=FLICK_NON_PRINT;
    }
    
    /**
     * Does nothing unless flick is enabled and a code -50 key exists; that key shows on only in
     * FLICK_FIXED.
     */
    private static void updateCharLabels(AtokKeyboardBase keyboard) {
        if (!isFlickEnabled()) {
            return;
        }
        Keyboard.Key switchKey = keyboard.getKey(-50);
        if (switchKey==null) {
            return;
        }
        
        if (flickState==FLICK_NO || flickState==FLICK_BEGIN) {
            switchKey.on = false;
        } else {
            switchKey.on = true;
        }

        List<Keyboard.Key> keys = keyboard.getKeys();
        if (keys == null) {
            return;
        }
        if (flickState!=FLICK_NO) { 
            for (final Keyboard.Key key : keys) {
                final AtokKey k = (AtokKey) key;
                int pcode = key.codes[0];
                if (pcode == -50) {
                    k.sendKeyEvent = true;
                    continue;
                }
               int label = QwertyKeyboard.mapFlickCode(keyboard, pcode);
   
               // In FLICK_FIXED, delete, -16 to -18, space and Enter keep sending; in FLICK_BEGIN
               // they are disabled, as are keys without a flick character.
               if (QwertyKeyboard.getFlickState()==QwertyKeyboard.FLICK_FIXED && 
                       (key.codes[0]==Keyboard.KEYCODE_DELETE || key.codes[0]==-17 ||
                       key.codes[0]==-18 || key.codes[0]==-16 ||
                       key.codes[0]==' ' || key.codes[0]=='\n')) {
                   k.sendKeyEvent = true;
               } else if (label != FLICK_NON_PRINT) {
                   k.sendKeyEvent = true;
                   k.setLabel( label == FLICK_YEN ? "\uFFE5" : new String(new int[]{label}, 0, 1));
               } else {
                   k.sendKeyEvent = false;
               }
                // Keys with a drag symbol lose the SYMBOL style while flick mode is on.
                if (lookupSymbolChar(keyboard, pcode)!=0) {
                    k.style = KeyType.NORMAL;
                }
            }
        } else { 
            for (final Keyboard.Key key : keys) {
                final AtokKey k = (AtokKey) key;
                int pcode = key.codes[0];

                // Leaving flick mode restores each mapped key's label to its own code, applies
                // symbol-mode labels and styles, and re-enables sending except for codes -100 and
                // -19.
                if (hasFlickLabel(keyboard, pcode) ) {
                    k.setLabel(new String(new int[]{pcode}, 0, 1));
                }
                int symbol=lookupSymbolChar(keyboard, pcode);
                if (symbol!=0) {
                    if (QwertyKeyboard.isSymbolMode()){
                        k.setLabel(new String(new int[]{symbol}, 0, 1));
                        k.style = KeyType.SYMBOL;
                    } else {
                        k.style = KeyType.NORMAL;
                    }
                }
               if ((k.getCode() != -100) && (k.getCode() != -19)) {
                   k.sendKeyEvent = true;
               }
            }
            setHyphenLabel(keyboard);
        }
    }
}
