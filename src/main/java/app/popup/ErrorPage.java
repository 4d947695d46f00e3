/*
 * Wraps the activation error message for a result code in a minimal HTML page for the popup.
 */
package app.popup;

import android.content.Context;
import android.text.TextUtils;

import app.cloud.auth.TokenUtils;

/**
 * The page the web-dictionary popup shows when a load failed: the message of the result code.
 */
final class ErrorPage {
    private ErrorPage() {
    }

    static String build(Context context, int errorCode) {
        // htmlEncode escapes characters such as < and &, so the message shows as text rather than
        // markup.
        return "<html><body><p>" + TextUtils.htmlEncode(TokenUtils.getActivateErrorMessage(context, errorCode))
                + "</p></body></html>";
    }
}
