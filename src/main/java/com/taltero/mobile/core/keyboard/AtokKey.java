/*
 * Models one keyboard key, extending the platform Keyboard.Key with flick labels and codes,
 * sub-labels, toggle groups, a visual style and layout data. Keys are built by one of two
 * constructors. The package-private one takes codes, style and geometry directly. The XML one lets
 * the superclass parse the standard attributes, then reads the extra ones from the same parser.
 * The label setters reset cachedLabelWidth to -1 so a stale measurement is not reused, and
 * originalY and originalHeight keep the y and height the key had when built.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

import com.taltero.mobile.core.common.DisplayUtils;
import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

public final class AtokKey extends Keyboard.Key {
    /**
     * Attribute names holding explicit codes for space-separated flick labels, matched by
     * position; labels past the seventh always get code 0.
     */
    private static final String[] FLICK_CODE_ATTRS = {
            "flickCode0", "flickCode1", "flickCode2", "flickCode3", "flickCode4", "flickCode5", "flickCode6",
    };

    CharSequence customLabel;
    boolean labelIsMultiChar;
    boolean sendKeyEvent = true;
    CharSequence[] flickLabels;
    int[] flickCodes;
    boolean flickEnabled;
    CharSequence[] flickSubLabels;
    KeyType style;
    int[] toggleGroups;
    String groupName = null;
    /**
     * -1 marks the width as not yet measured; setLabel and setSubLabel2 put it back to -1.
     */
    float cachedLabelWidth = -1.0f;
    /**
     * In the XML constructor this is the key width as a fraction of the display width, for example
     * 108 / 1080 = 0.1.
     */
    float widthRatio;
    int iconId = 0;

    String subLabel1;
    String subLabel2;

    String subLabel3;
    int flickCode;
    boolean customRightFlick;
    boolean pressedFlick = false;
    /**
     * True when the parent row's edge flags equal EDGE_BOTTOM exactly; the package-private
     * constructor always sets false.
     */
    final boolean lastInRow;
    final boolean cacheLabelSize;
    boolean visible = true;
    boolean leftMargin = false;
    boolean rightMargin = false;
    protected boolean dimmed = false;
    boolean alignLeft = false;
    boolean regularWeightLabel = false;
    public int movingDirection = 0;
    /**
     * Position and height as built, captured after scaleY has been applied.
     */
    int originalY;
    int originalHeight;

    /**
     * Builds a key with no XML; both originals are recorded from the given y and h, and label-size
     * caching is on.
     */
    AtokKey(Keyboard.Row parent, int[] keycodes, KeyType sty,
            int x, int y, int w, int h) {
        super(parent);
        this.style = sty;
        this.lastInRow = false;
        codes = keycodes;
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        originalY = y;
        originalHeight = h;

        this.widthRatio = w / (float) w;
        this.cacheLabelSize = true;
    }

    public AtokKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
        super(res, parent, x, y, parser);
        lastInRow = parent.rowEdgeFlags == Keyboard.EDGE_BOTTOM;

        {
            String temp = parser.getAttributeValue(null, "flickLabels");
            // flickSubLabels and toggleGroups below are read only when flickLabels is present and
            // non-empty.
            if (temp != null && temp.length() > 0) {
                // A leading space selects the token format: " ab cd" yields labels "ab" and "cd",
                // whose codes come from flickCode0 and flickCode1. Without the space each
                // character is its own label and code.
                if (temp.charAt(0) == ' ') {
                    temp = temp.substring(1);
                    flickLabels = temp.split(" ");
                    int size = flickLabels.length;
                    flickCodes = new int[size];
                    for (int i = 0; i < size; ++i) {
                        int v = 0;
                        if (FLICK_CODE_ATTRS.length <= i) {
                            v = 0;
                        } else {
                            String key = FLICK_CODE_ATTRS[i];
                            // A resource reference is resolved with getInteger; otherwise the
                            // attribute is read as a literal int, and an absent attribute gives 0.
                            int attributeResourceValue = parser.getAttributeResourceValue(null, key, 0);
                            if (attributeResourceValue != 0) {
                                v = res.getInteger(attributeResourceValue);
                            } else {
                                v = parser.getAttributeIntValue(null, key, 0);
                            }
                        }
                        flickCodes[i] = v;
                    }
                } else {
                    setFlickLabels(temp);
                }
                setFlickSubLabels(parser.getAttributeValue(null, "flickSubLabels"));

                // toggleGroups may be a string resource or an inline value; ids of 0 or less fall
                // back to the raw attribute.
                int id = parser.getAttributeResourceValue(null, "toggleGroups", -1);
                if (id > 0) {
                    temp = res.getString(id);
                } else {
                    temp = parser.getAttributeValue(null, "toggleGroups");
                }
                if (temp != null && temp.length() > 0) {
                    // Each character is one single-digit group number, so "102" gives {1, 0, 2};
                    // any non-digit makes parseInt throw NumberFormatException.
                    int size = temp.length();
                    toggleGroups = new int[size];
                    int i = 0;
                    for (; i < size; ++i) {
                        final String s = temp.substring(i, i + 1);
                        int t = Integer.parseInt(s);
                        toggleGroups[i] = t;
                    }
                }
            }
        }

        {
            // The style attribute is compared with string resource ids; sp_menu shares SPECIAL
            // with special.
            switch (parser.getStyleAttribute()) {
                case R.string.kbd_style_head:
                    style = KeyType.HEAD;
                    break;
                case R.string.kbd_style_normal:
                    style = KeyType.NORMAL;
                    break;
                case R.string.kbd_style_special:
                    style = KeyType.SPECIAL;
                    break;
                case R.string.kbd_style_sp_menu:
                    style = KeyType.SPECIAL;
                    break;
                case R.string.kbd_style_switch:
                    style = KeyType.SWITCH;
                    break;
                case R.string.kbd_style_tab:
                    style = KeyType.TAB;
                    break;
                default:
                    // With no recognised style, codes below 33 (space and all negative codes)
                    // become SPECIAL and the rest NORMAL.
                    if (codes[0] < 33) {
                        style = KeyType.SPECIAL;
                    } else {
                        style = KeyType.NORMAL;
                    }
            }
        }

        // An integer multiplier with default 1, so scaleY 2 doubles the height the superclass
        // parsed.
        int scaleY = parser.getAttributeIntValue(null, "scaleY", 1);
        height *= scaleY;
        int displayWidth;
        // When DisplayUtils reports disabled, the width comes from the service's default display
        // instead of these resources' metrics.
        if (DisplayUtils.isDisabled()) {
            displayWidth = DisplayUtils.getDefaultDisplay(BaseAtokInputMethodService.getInstance());
        } else {
            displayWidth = res.getDisplayMetrics().widthPixels;
        }
        this.widthRatio = width / (float) displayWidth;

        {
            this.subLabel1 = parser.getAttributeValue(null, "subLabel1");
            this.subLabel2 = parser.getAttributeValue(null, "subLabel2");
            this.subLabel3 = parser.getAttributeValue(null, "subLabel3");

            this.flickCode = parser.getAttributeIntValue(null, "flickCode", 0);
            this.customRightFlick = parser.getAttributeBooleanValue(null, "customRightFlick", false);

            this.leftMargin = parser.getAttributeBooleanValue(null, "leftMargin", false);
            this.rightMargin = parser.getAttributeBooleanValue(null, "rightMargin", false);

            this.movingDirection = parser.getAttributeIntValue(null, "movingDirection", 0);

            this.groupName = parser.getAttributeValue(null, "groupName");
        }

        // Taken here, after scaling, so the originals match the final geometry.
        originalY = this.y;
        originalHeight = height;

        this.cacheLabelSize = parser.getAttributeBooleanValue(null, "cacheLabelSize", true);
    }

    int getCode() {
        return codes[0];
    }

    /**
     * True only for the four listed negative codes.
     */
    final boolean isFunctionKey() {
        final int code = getCode();
        return (code == -17)
                || (code == -18)
                || (code == -15)
                || (code == -16)
                ;
    }

    boolean isRightEdge() {
        return (edgeFlags & Keyboard.EDGE_RIGHT) != 0;
    }

    /**
     * Only the space code 32 qualifies, and only while the service is not in direct mode.
     */
    final boolean isSpaceKeyEnabled(final BaseAtokInputMethodService service) {
        final int code = getCode();
        if (code == 32) {
            return !service.isDirectMode();
        } else {
            return false;
        }
    }

    /**
     * One label per character, with its char value as the code. A space leaves a null label and
     * code 0 as a gap, so "a b" gives labels {"a", null, "b"} and codes {97, 0, 98}. Null clears
     * both arrays.
     */
    void setFlickLabels(CharSequence chars) {
        if (chars == null) {
            flickLabels = null;
            flickCodes = null;
            return;
        }
        final int size = chars.length();
        flickLabels = new String[size];
        flickCodes = new int[size];

        for (int i = 0; i < size; ++i) {
            CharSequence value = chars.subSequence(i, i + 1);
            char charCode = value.charAt(0);
            if (charCode != ' ') {
                flickLabels[i] = value;
                flickCodes[i] = charCode;
            }
        }
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Sets the label, records whether StringUtils counts it as multi-character, and invalidates
     * the cached width.
     */
    void setLabel(CharSequence label) {
        this.label = label;
        if (StringUtils.isMultiChar(label)) {
            labelIsMultiChar = true;
        } else {
            labelIsMultiChar = false;
        }
        cachedLabelWidth = -1.0f;
    }

    /**
     * Same per-character split as setFlickLabels, with spaces leaving null entries, but flickCodes
     * is left untouched.
     */
    void setFlickSubLabels(CharSequence chars) {
        if (chars == null) {
            flickSubLabels = null;
            return;
        }
        final int size = chars.length();
        flickSubLabels = new String[size];

        for (int i = 0; i < size; ++i) {
            CharSequence value = chars.subSequence(i, i + 1);
            char charCode = value.charAt(0);
            if (charCode != ' ') {
                flickSubLabels[i] = value;
            }
        }
    }

    void setSubLabel2(String str) {
        this.subLabel2 = str;
        this.cachedLabelWidth = -1;
    }

    @Override
    public String toString() {
        final int code = getCode();
        // Codes from 32 up print as a character. Lower ones print in hex through Integer.toString,
        // so -5 reads "AtokKey (0x-5)".
        if (code >= 32) {
            return "AtokKey ('" + (char) code + "')";
        } else {
            return "AtokKey (0x" + Integer.toString(getCode(), 16) + ")";
        }
    }
}
