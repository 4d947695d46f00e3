/*
 * Starts the app the way its manifest declares and prints view trees instead of asserting. It
 * resolves the package's MAIN/LAUNCHER activities, builds each through setup, and prints its decor
 * view plus any activity it started. It then resolves services answering the input-method action,
 * creates each, binds it to a new EditText and shows its window before printing. The licence
 * server runs for the whole method and is stopped at its end.
 */
package com.taltero.mobile.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.taltero.mobile.core.lma.RefusingLicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The start: launches what the manifest declares as Android would (the launcher activity, then
 * the input method on an editor) and prints what each shows. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // The licence server is its refusing stand-in on this machine ("lma.server").
        RefusingLicenseServer licenceServer = RefusingLicenseServer.start();

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        if (launchers.isEmpty()) {
            System.out.println("no launcher activity in the manifest yet");
        }
        for (ResolveInfo info : launchers) {
            // Copying main keeps the action and category and names the resolved class, so the
            // activity gets the intent a home screen would send.
            Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            System.out.println("launcher: " + info.activityInfo.name);
            print(activity.getWindow().getDecorView(), "  ");
            // A non-null result is an activity this one launched during setup, such as a forward
            // to another screen.
            Intent next = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
            if (next != null) {
                System.out.println("  started: " + next.getComponent());
            }
        }

        Intent ime = new Intent("android.view.InputMethod").setPackage(app.getPackageName());
        List<ResolveInfo> methods = app.getPackageManager().queryIntentServices(ime, 0);
        if (methods.isEmpty()) {
            System.out.println("no input method in the manifest yet");
        }
        for (ResolveInfo info : methods) {
            Class<? extends InputMethodService> type;
            // A manifest entry whose class is absent is reported and skipped, so the remaining
            // services still print.
            try {
                type = Class.forName(info.serviceInfo.name).asSubclass(InputMethodService.class);
            } catch (ClassNotFoundException e) {
                System.out.println("input method not in the build yet: " + info.serviceInfo.name);
                continue;
            }
            InputMethodService service = Robolectric.buildService(type).create().get();
            EditText editor = new EditText(app);
            EditorInfo editorInfo = new EditorInfo();
            // As Android does: the window gets its token (attachToken needs a display area that
            // Robolectric lacks), the editor is bound, and the window is shown, which creates and
            // starts the input view.
            ReflectionHelpers.callInstanceMethod(service.getWindow(), "setToken",
                    ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
            ((InputMethod) service.onCreateInputMethodInterface())
                    .startInput(editor.onCreateInputConnection(editorInfo), editorInfo);
            // Showing the window after startInput creates the input view with the editor already
            // bound.
            service.showWindow(true);
            // Idling the main looper runs work posted while the window was shown, so views created
            // by those posts appear in the printed tree.
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
            System.out.println("input method: " + info.serviceInfo.name);
            print(service.getWindow().getWindow().getDecorView(), "  ");
        }
        licenceServer.stop();
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is left out together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for ids not in the resources; the catch keeps the
                // line with just the class name.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made at run time has no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof KeyboardView && ((KeyboardView) view).getKeyboard() != null) {
            line.append(" keys:");
            for (Keyboard.Key key : ((KeyboardView) view).getKeyboard().getKeys()) {
                // A key without a label prints its first code as a number instead.
                line.append(' ').append(key.label != null ? key.label : String.valueOf(key.codes[0]));
            }
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level adds two spaces of indent, so the output reads as an outline of the
                // hierarchy.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
