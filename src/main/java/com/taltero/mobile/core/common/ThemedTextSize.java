/*
 * Adds a display text size to its parent class, chosen from the fontSize setting passed to the
 * constructor.
 */
package com.taltero.mobile.core.common;

import android.content.res.Resources;

import com.taltero.mobile.core.theme.ThemeBase;

/** 文字サイズを管理するクラス
 *
 */
public final class ThemedTextSize extends CandidateView2 {

    /* 表示用の文字サイズ。 */
    public final int textSize;

    /** 文字サイズの設定値（小・中・大・特大）。 */
    private final int smallSize = 22;
    private final int mediumSize = 26;
    private final int largeSize = 30;
    private final int extraLargeSize = 36;

    public ThemedTextSize(Resources resources, int orientation, int fontSize, ThemeBase theme) {
        // The same fontSize also goes to the parent constructor, which runs before textSize is
        // set.
        super(resources, orientation, fontSize, theme);

        // fontSize values 1 to 4 select 22, 26, 30 and 36; any other value, such as 0 or 5, falls
        // back to the medium size 26, and each branch assigns the final textSize exactly once.
        switch (fontSize){
            case 1:
                textSize = smallSize;
                break;
            case 2:
                textSize = mediumSize;
                break;
            case 3:
                textSize = largeSize;
                break;
            case 4:
                textSize = extraLargeSize;
                break;
            default:
                textSize = mediumSize;
                break;
        }

    }
}
