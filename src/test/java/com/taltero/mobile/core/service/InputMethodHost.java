/*
 * Stands in for the system in the input method tests. It gives the service's window a token, then
 * binds a focused editor in a new activity and shows the window. giveWindowToken must come before
 * showOn, because showOn calls showWindow.
 */
package com.taltero.mobile.core.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.justsystems.atokmobile.pv.service.AtokInputMethodService;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** What the system does for the input method in its tests: its window's token, and an editor to type in. */
final class InputMethodHost {
    /**
     * Only the static helpers are used.
     */
    private InputMethodHost() {
    }

    /** The system hands the window its token (attachToken, which needs a display area that Robolectric lacks). */
    static void giveWindowToken(AtokInputMethodService service) {
        // Calls the window's private setToken with a new Binder as the token.
        ReflectionHelpers.callInstanceMethod(service.getWindow(), "setToken",
                ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
    }

    /** A new editor of this input type, bound to the input method, whose window is then shown. */
    static EditText showOn(AtokInputMethodService service, int inputType) {
        // A set-up host activity holds the editor, so the editor can take focus and create an
        // input connection.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final EditText editor = new EditText(activity);
        editor.setInputType(inputType);
        activity.setContentView(editor);
        editor.requestFocus();
        final EditorInfo info = new EditorInfo();
        ((InputMethod) service.onCreateInputMethodInterface())
                .startInput(editor.onCreateInputConnection(info), info);
        // The window is shown only after input has started, then the looper is advanced two
        // seconds so layout and posted work finish before the editor is returned.
        service.showWindow(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return editor;
    }
}
