/*
 * Builds the post-conversion menu entries from string resources. The four int constants serve both
 * as the command ids and as the array positions in create(): HIRAGANA sits at index 0 and ALPHABET
 * at index 3. Reordering the array or renumbering a constant must keep the two aligned.
 */
package com.taltero.mobile.core.service;

import android.content.Context;

import com.justsystems.atokmobile.pv.service.R;

/**
 * The post-conversion menu: the forms the composition can be turned into, each a label and the
 * command that BaseAtokInputMethodService.postConvert runs.
 */
final class PostConvertMenu {
    static final int HIRAGANA = 0;
    static final int KATAKANA = 1;
    static final int HALF_KATAKANA = 2;
    static final int ALPHABET = 3;

    /** One menu entry: the label shown and its command. */
    static final class EditorPackage {
        /**
         * Holds the resolved label string that create() passes in.
         */
        final String packageName;
        final int commandId;

        EditorPackage(String packageName, int commandId) {
            this.packageName = packageName;
            this.commandId = commandId;
        }
    }

    private PostConvertMenu() {
    }

    static EditorPackage[] create(Context context) {
        // A new array is built on each call, with labels resolved against the given context's
        // resources.
        return new EditorPackage[] {
                new EditorPackage(context.getString(R.string.postconv_hiragana), HIRAGANA),
                new EditorPackage(context.getString(R.string.postconv_katakana), KATAKANA),
                new EditorPackage(context.getString(R.string.postconv_half_katakana), HALF_KATAKANA),
                new EditorPackage(context.getString(R.string.postconv_alphabet), ALPHABET),
        };
    }
}
