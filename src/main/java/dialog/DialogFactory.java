/*
 * Holds no state, and the three other names all delegate to create, so a change to how builders
 * are made belongs in create alone.
 */
package dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Creates the AppCompat alert dialog builders of the app. The four names are the ones its callers
 * use; each gives a new builder on the context's theme.
 */
public final class DialogFactory {
    public DialogFactory() {
    }

    public static AlertDialog.Builder create(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static AlertDialog.Builder builder(Context context) {
        return create(context);
    }

    public static AlertDialog.Builder newBuilder(Context context) {
        return create(context);
    }

    public static AlertDialog.Builder createBuilder(Context context) {
        return create(context);
    }
}
