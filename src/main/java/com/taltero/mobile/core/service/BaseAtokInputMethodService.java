/*
 * Runs the soft keyboard's input method. One service instance, also reachable statically, owns the
 * conversion engine, the InputController around it, the view controller and the
 * ComposingInputConnection to the current editor. Key codes from the on-screen keyboard and from
 * mapped hardware keys all meet in commitKey, which acts on the engine, edits the editor directly,
 * or types a character through inputChar. Every engine change ends in updateComposing, which
 * pushes the preedit to the editor and rebuilds the candidate strip. While a conversion shows, a
 * cloud search for its reading adds words after the candidates, and the web-dictionary methods
 * fetch JSON pages on the cloud account's token.
 */
package com.taltero.mobile.core.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.ConversionResult;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.cloud.CloudTokenManager;
import com.taltero.mobile.core.common.AllowUsePrefs;
import com.taltero.mobile.core.common.AtokDataExtractActivity;
import com.taltero.mobile.core.common.AtokDirect;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.DeviceInfo;
import com.taltero.mobile.core.common.FontManager;
import com.taltero.mobile.core.common.IntCycle;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LicenseActivity;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.dictionary.WordRegister;
import com.taltero.mobile.core.dldic.DownloadDictionaryService;
import com.taltero.mobile.core.keyboard.KeyboardSwitcher;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.startpage.PassportCounterGuidanceDialog;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.BasePopup;
import com.taltero.mobile.core.view.CloudButtonController;
import com.taltero.mobile.core.view.InputViewManager;
import com.taltero.mobile.core.view.NoticeOnInputView;
import com.taltero.mobile.core.view.NoticeViewFactory;
import com.taltero.mobile.core.view.PassportPopupController;
import com.justsystems.atokmobile.pv.service.R;
import config.AppBridge;
import config.ComposingException;
import config.PropertiesDictionaryConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.cloud.auth.HttpRequestHelper;
import app.keymap.HardKeyboardUtils;
import app.keymap.HardwareKeyboardTracker;
import app.cloud.auth.TokenUtils;
import app.popup.Candidate;
import app.popup.WebDrtPage;
import http.Response;
import com.taltero.mobile.core.cloud.CloudSearchResult;
import com.taltero.mobile.core.cloud.InputState;
import net.ServerResponse;
import suggestion.SuggestionTab;
import webdrt.WebDrtResultSet;

/**
 * The input method. Keys arrive through commitKey/commitComposing/onText, go to the engine
 * through the InputController, and the engine's preedit and candidates are shown through the
 * ComposingInputConnection and the candidate view.
 */
public abstract class BaseAtokInputMethodService extends InputMethodService {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this service, so a
     * newer instance created before the old one is destroyed stays reachable.
     */
    private static BaseAtokInputMethodService instance;

    private KeyboardSettings settings;
    private final AtokDirect directInput = new AtokDirect();
    private InfoManager infoManager;
    private AtokEngine engine;
    private InputController inputController;
    private InputViewManager viewController;
    private PassportPopupController popupController;
    private AtokInputView inputView;
    /** The notice shown in place of the keyboard, null while the keyboard shows. */
    private NoticeOnInputView noticeView;
    private ComposingInputConnection connection;
    private final ComposingText.ComposingTextFactory composingFactory = new ComposingText.ComposingTextFactory();
    /**
     * True while the last character of the composition came from a multi-tap key that has not
     * been ended by -51; the next character of the same key replaces it.
     */
    private boolean multitapPending;
    /** The key (its characters) of the pending multi-tap character. */
    private IntCycle multitapCycle;
    /**
     * Set by setInputMode; isDirectMode also counts a field that can't be edited as direct.
     */
    private boolean directMode;
    private boolean fullscreenAllowed = true;
    /**
     * Index of the focused prediction, -1 for none; typing and committing reset it.
     */
    private int predictionFocus = -1;
    /**
     * True while the strip shows conversion candidates rather than predictions; pickSuggestion,
     * moveSelection and refreshCandidates branch on it.
     */
    private boolean conversionShown;
    /**
     * Holds at most one entry, the result for cloudQuery: every writer clears it first.
     */
    private final Map cloudPredictions = new HashMap();
    /**
     * Filled once by the loader thread, under its own monitor.
     */
    private final HashMap dictionaryTabs = new HashMap();
    private final HashMap predictionIcons = new HashMap();
    /**
     * The reading the cloud words are searched for (the one being converted), and the model index
     * of the first cloud word on the strip, -1 with none there.
     */
    private String cloudQuery;
    private int cloudWordStart = -1;
    /**
     * True from the start of a dictionary-list fetch until its thread ends; loadDictionaries
     * starts no second fetch meanwhile.
     */
    private boolean dictionariesLoading;
    private final FontManager fontManager = new FontManager();
    private final HardwareKeyboardTracker keyboardTracker = new HardwareKeyboardTracker();
    /** Meta state of the last hardware key event. */
    private int keyMetaState;

    public static BaseAtokInputMethodService getInstance() {
        return instance;
    }

    public static BaseAtokInputMethodService fromContext(Context context) {
        // Unwraps ContextWrapper layers, such as the context a view was inflated with, until the
        // service itself is found. A wrapper whose base is itself ends the loop. With no service
        // in the chain the static instance is returned, which is null before onCreate.
        while (context instanceof ContextWrapper && !(context instanceof BaseAtokInputMethodService)) {
            final Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        return context instanceof BaseAtokInputMethodService ? (BaseAtokInputMethodService) context : instance;
    }

    public static boolean isThemed() {
        // False before the service exists.
        return instance != null && instance.getSettings().getCurrentTheme().isImageBased();
    }

    public static boolean isDebugMode() {
        return CompatUtils.isDebugLogEnabled();
    }

    public static String getInputMethodId() {
        // showInputPickerOrKeyboard compares the system's current input method against this same
        // component.
        return new ComponentName(BaseAtok.getContext(), AppBridge.inputMethodServiceClass).flattenToShortString();
    }

    /**
     * Composition with predictions is allowed in text fields that are no password, address or
     * e-mail fields and don't ask for no suggestions.
     */
    public static boolean shouldAllowComposition(KeyboardSettings settings, int inputType) {
        // Non-text classes such as number or phone, or prediction turned off, rule out composition
        // before the variation is even looked at; e.g. TYPE_CLASS_TEXT with
        // TYPE_TEXT_VARIATION_EMAIL_ADDRESS returns false below.
        if ((inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT || !settings.isPrediction()) {
            return false;
        }
        switch (inputType & InputType.TYPE_MASK_VARIATION) {
            case InputType.TYPE_TEXT_VARIATION_PASSWORD:
            case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
            case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
            case InputType.TYPE_TEXT_VARIATION_URI:
            case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
            case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                return false;
        }
        // A plain text field with FLAG_NO_SUGGESTIONS still returns false, e.g. inputType
        // 0x00080001 (TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS).
        return (inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == 0;
    }

    // ---- lifecycle ----

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings = new KeyboardSettings(this);
        engine = AtokEngine.getInstance();
        inputController = new InputController(engine) {
        };
        // The engine's dictionary configuration comes from a raw properties resource. An
        // IOException here is only logged, and the settings are still applied below.
        try (InputStream in = getResources().openRawResource(R.raw.atokengine)) {
            inputController.startSession(this, PropertiesDictionaryConfig.create(in));
        } catch (IOException e) {
            Logger.logErrorWithCause(this, "onCreate", e);
        }
        inputController.applySettings(settings);
        popupController = new PassportPopupController();
        viewController = new CloudButtonController(this);
        keyboardTracker.reset();
        // The licence is checked once per service start, before any input.
        LicenseManager.getInstance(this).checkLicenseStatus();
    }

    @Override
    public void onDestroy() {
        // The window goes first; finishing its input still needs the running service.
        super.onDestroy();
        viewController.destroyInputView(popupController);
        // The composition is finished while the engine is still open, and only then is the engine
        // closed.
        inputController.finishComposition(true);
        inputController.closeEngine();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public View onCreateInputView() {
        // Kept in a field so switchToKeyboard and the candidate methods can reach it later.
        inputView = viewController.createInputView(this, popupController);
        return inputView;
    }

    @Override
    public View onCreateCandidatesView() {
        // The candidates are part of the input view.
        return null;
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // An existing connection is reused when it can be restarted on the new editor; otherwise a
        // new one wraps the framework's current connection.
        if (connection == null || !connection.restartInput(getCurrentInputConnection(), attribute)) {
            connection = ComposingInputConnection.create(getCurrentInputConnection(), attribute);
        }
        composingFactory.updateMailMode(attribute);
        inputController.applySettings(settings);
        // Password and no-composition fields are told to the controller per field, since the same
        // keyboard serves both kinds.
        inputController.setFieldFlags(isPasswordField(), shouldAllowComposition(settings, attribute.inputType));
        // State tied to the previous field is cleared: a pending multi-tap character must not be
        // replaced in a new field, and no prediction is focused.
        multitapPending = false;
        predictionFocus = -1;
        // A hardware keyboard may have been attached or detached between fields, so the mapping is
        // decided again from the current configuration.
        updateHardKeyboard(getResources().getConfiguration());
        // Download dictionaries the scanner wrote since the last input are loaded, and a scanner
        // stopped by the settings starts again.
        reloadDictionaries();
        startService(new Intent(this, DownloadDictionaryService.class));
        // Back from direct input in the field it was started from: the chosen text goes in.
        if (AtokDirect.matchesTarget(attribute)) {
            AtokDirect.resetTarget();
            // The target is reset before anything else, so a later field doesn't match it again;
            // the returned text is committed once, then cleared.
            directInput.saveHistory(this);
            if (AtokDirect.selectedReplaceKey != null && connection != null) {
                connection.commitText(AtokDirect.selectedReplaceKey, 1);
            }
            AtokDirect.selectedReplaceKey = null;
        }
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        final InputToggle toggle = getInputToggle(attribute);
        if (!toggle.enabled) {
            // A notice view made earlier is reused and updated for the new kind rather than built
            // again.
            noticeView = noticeView == null ? NoticeViewFactory.createNoticeView(this, toggle.kind)
                    : NoticeViewFactory.updateNoticeView(this, noticeView, toggle.kind);
            setInputView(noticeView);
            // With a notice up, the keyboard and composition setup below is skipped; onKeyDown,
            // onKeyUp and onComputeInsets also leave input to the framework while noticeView is
            // set.
            return;
        }
        if (noticeView != null) {
            // A field that allows the keyboard again replaces the notice left from an earlier
            // start.
            switchToKeyboard();
        }
        final KeyboardSwitcher switcher = getKeyboardSwitcher();
        // with a hardware keyboard in use, the zero-size keyboard stands under the candidates
        switcher.setKeyboardShown(!isKeyboardConnected());
        if (isKeyboardConnected()) {
            // the keyboard may have been hidden, and its mode applied, before the mapping came on
            setInputMode(0, 2);
        }
        switcher.notifyEditorClass(attribute);
        viewController.setKeyboardVisible(true);
        if (inputView != null) {
            inputView.startInput(attribute, false);
        }
        // A commit left pending by the previous field is dropped before the preedit and candidates
        // are drawn for this one.
        inputController.clearPendingCommit();
        updateComposing();
    }

    /**
     * The keyboard is usable once the licence is agreed to and the emoji cache is built; until
     * then, or while the counter guidance is due, a notice whose button opens that screen stands
     * in its place.
     */
    private InputToggle getInputToggle(EditorInfo attribute) {
        // The checks run in order, licence agreement first, then the emoji cache, then the counter
        // guidance, and the first one due decides the notice.
        if (!AllowUsePrefs.isAllowUse(this)) {
            final Intent intent = new Intent(this, LicenseActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra_reason_required_activity", 1);
            return InputToggle.of(new ActivityNotificationHelper.ActivityLauncher(this, intent));
        }
        if (AtokDataExtractActivity.isEmojiCacheNeeded(true)) {
            return InputToggle.of(AtokDataExtractActivity.createExtractLauncher(this, true));
        }
        final ActivityNotificationHelper.ActivityLauncher guidance =
                PassportCounterGuidanceDialog.createGuidanceIntent(this, attribute);
        return guidance == null ? InputToggle.ENABLED : InputToggle.of(guidance);
    }

    /** A hardware keyboard in use still has the input view, for its candidates. */
    @Override
    public boolean onEvaluateInputViewShown() {
        return isKeyboardConnected() || super.onEvaluateInputViewShown();
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        // Popups are closed before the keyboard goes, so none stays over the next app.
        dismissPopups();
        getKeyboardSwitcher().setKeyboardShown(false);
        super.onFinishInputView(finishingInput);
    }

    @Override
    public void onFinishInput() {
        // What the editor shows of the composition stays in it.
        if (inputController.hasPreedit()) {
            // The engine's side is finished first, and finishComposingText then leaves the shown
            // preedit in the editor as plain text.
            inputController.finishComposition(true);
            if (connection != null) {
                connection.finishComposingText();
            }
        }
        getKeyboardSwitcher().onInputFinished(false);
        // Cleared so that the first tap in the next field starts a new character instead of
        // replacing one.
        multitapPending = false;
        super.onFinishInput();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A hardware keyboard's attach state arrives through configuration changes, so the mapping
        // is updated before the views react to the new configuration.
        updateHardKeyboard(newConfig);
        viewController.onConfigurationChanged(newConfig);
        getKeyboardSwitcher().onConfigChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        // While a notice stands in, the framework's default insets are kept; the keyboard's own
        // insets apply only to the keyboard view.
        if (noticeView == null) {
            viewController.onComputeInsets(outInsets, settings);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the input view first and is consumed only when the view handled it;
        // otherwise it goes on like any other key.
        if (keyCode == KeyEvent.KEYCODE_BACK && inputView != null && isInputViewShown()
                && inputView.handleBackPressed()) {
            return true;
        }
        if (noticeView != null) {
            // a notice stands in for the keyboard: no input until it is dealt with
            return super.onKeyDown(keyCode, event);
        }
        // Alt and meta state are recorded on every key, before the candidate view or the mapping
        // can consume it, so hasAltModifier and isModifierPressed reflect the latest key.
        keyboardTracker.detectAltKey(event, this);
        keyMetaState = event.getMetaState();
        final CandidateView view = getCandidateView();
        // With mapping active, the candidate view gets first pick of the keys it uses.
        if (keyboardTracker.isHardKeyMappingActive() && view != null && view.onKeyDown(keyCode, event)) {
            return true;
        }
        final int code = getHardKeyCode(keyCode, event);
        // A nonzero code takes the same path as an on-screen key, and the event is consumed.
        if (code != 0) {
            commitKey(code, null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (noticeView != null) {
            return super.onKeyUp(keyCode, event);
        }
        keyMetaState = event.getMetaState();
        final CandidateView view = getCandidateView();
        if (keyboardTracker.isHardKeyMappingActive() && view != null && view.onKeyUp(keyCode, event)) {
            return true;
        }
        // The key-up of a key whose key-down was turned into a code is consumed too, so the editor
        // never sees half of the pair.
        return getHardKeyCode(keyCode, event) != 0 || super.onKeyUp(keyCode, event);
    }

    /**
     * The hardware keyboard is mapped while the settings ask for it and one is attached.
     */
    private void updateHardKeyboard(Configuration config) {
        if (HardKeyboardUtils.shouldUseKeyMapper(settings, config)) {
            keyboardTracker.enable(settings, config);
            keyboardTracker.updateKeyboardState(settings, config);
        } else {
            keyboardTracker.reset();
        }
    }

    /**
     * The code a mapped hardware key types, as an on-screen key sends it: a function code of the
     * tracker's map (with Ctrl 0x1000 and Shift 0x2000 added to the key), space (convert),
     * enter, or the key's character; 0 for keys that go to the editor as they are.
     */
    private int getHardKeyCode(int keyCode, KeyEvent event) {
        final EditorInfo info = getCurrentInputEditorInfo();
        // Keys pass to the editor untouched when mapping is off, when no editor is bound, or when
        // the tracker rejects the field.
        if (!keyboardTracker.isHardKeyMappingActive() || info == null || !keyboardTracker.isNonPasswordInput(info)) {
            return 0;
        }
        final int code = keyboardTracker.mapKeyEvent(keyCode, event);
        // The modifiers are folded into the lookup key; e.g. Ctrl and Shift held together look up
        // the mapped code | 0x3000.
        final int function = keyboardTracker.getKeyMapping(code
                | (event.isCtrlPressed() ? 0x1000 : 0) | (event.isShiftPressed() ? 0x2000 : 0));
        if (function != 0) {
            return function;
        } else if (code < 0) {
            return code;
        }
        switch (code) {
            case KeyEvent.KEYCODE_SPACE:
                // In composing modes space converts through -61; in direct mode it types a plain
                // space.
                return isDirectMode() ? ' ' : -61;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return 10;
        }
        // Only a key the tracker left unchanged types its own character, and never with Ctrl held;
        // getUnicodeChar returns 0 for keys with no character, so those reach the editor
        // unchanged.
        return code == keyCode && !event.isCtrlPressed() ? event.getUnicodeChar() : 0;
    }

    // ---- settings and views ----

    public KeyboardSettings getSettings() {
        return settings;
    }

    public KeyboardSettings getKeyboardSettings() {
        return getSettings();
    }

    public InputViewManager getViewController() {
        return viewController;
    }

    private KeyboardSwitcher getKeyboardSwitcher() {
        return viewController.getKeyboardState();
    }

    private CandidateView getCandidateView() {
        return inputView == null ? null : inputView.getCandidateView();
    }

    public void reloadSettings() {
        settings.load(this);
        // The settings go to the controller, and the switcher's cache is dropped so the next
        // keyboard is built with them.
        inputController.applySettings(settings);
        getKeyboardSwitcher().clearCache();
        if (inputView != null) {
            inputView.refresh();
        }
    }

    public void refresh() {
        reloadSettings();
    }

    public void saveSettings() {
        reloadSettings();
    }

    public void refreshInputView() {
        reloadSettings();
        viewController.refreshInputView();
    }

    // ---- emoji ----

    public FontManager getFontManager() {
        return fontManager;
    }

    /** The emoji the system's fonts have change with its release: the glyph cache is per release. */
    public int getEmojiVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Gives the open engine the emoji the keyboard's typeface shows (UTF-8, one an entry), so
     * that conversion offers those alone.
     */
    public void prepareEmojiData() {
        final List<String> emoji = DeviceInfo.getCachedEmoji();
        final byte[][] list = new byte[emoji.size()][];
        for (int i = 0; i < list.length; i++) {
            list[i] = emoji.get(i).getBytes(StandardCharsets.UTF_8);
        }
        // An empty emoji cache gives the engine an empty list.
        engine.setEmojiConvertList(list);
    }

    /** Once the emoji data is ready, the keyboards are made again with it. */
    public void onDataExtracted() {
        refreshInputView();
    }

    /** With no room for a keyboard on the display, it keeps its own size. */
    public boolean isScaleLocked() {
        return !KeyboardSwitcher.hasRoomForKeyboard(getResources(), getResources().getDisplayMetrics());
    }

    public void reloadDictionaries() {
        engine.setupDictionaries(this);
    }

    // ---- popups ----

    public boolean showPopup(BasePopup popup, boolean keep) {
        return popupController.setPopup2(popup);
    }

    public boolean hasPopupShown() {
        return popupController.getShowingPopup() != null;
    }

    public void dismissPopups() {
        popupController.hidePopup();
    }

    /**
     * A popup that showed itself (a key preview) is tracked like the others from here on.
     */
    public void onPopupShown(BasePopup popup, boolean keep) {
        showPopup(popup, keep);
    }

    public boolean isPanelPopupSuppressed() {
        return hasPopupShown();
    }

    // ---- window ----

    /**
     * Allows or keeps off the fullscreen (extract view) mode, e.g. while the candidates are
     * expanded over the keyboard.
     */
    public void setFullscreenMode(boolean fullscreen) {
        fullscreenAllowed = fullscreen;
        // updateFullscreenMode makes the framework call onEvaluateFullscreenMode again, which then
        // sees the new flag.
        updateFullscreenMode();
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // Fullscreen needs all three: the caller's allowance, the user's setting for the current
        // orientation, and the framework's own decision.
        return fullscreenAllowed && settings.isAutoFullscreen(getResources().getConfiguration().orientation)
                && super.onEvaluateFullscreenMode();
    }

    public boolean isKeyboardVisible() {
        return viewController.isKeyboardVisible();
    }

    public void showStatusIcon2(int iconResId) {
        // A resource id of 0 hides the icon instead of showing one.
        if (iconResId != 0) {
            showStatusIcon(iconResId);
        } else {
            hideStatusIcon();
        }
    }

    /** From a notice shown in place of the keyboard back to the keyboard. */
    public void switchToKeyboard() {
        // Cleared first so onComputeInsets and the key handlers treat the keyboard as shown again.
        noticeView = null;
        // with a hardware keyboard the framework may not have made the input view yet
        setInputView(inputView != null ? inputView : onCreateInputView());
        getKeyboardSwitcher().resetKeyboardMode();
    }

    /**
     * Back from a screen opened from the input method: the keyboard shows again when this input
     * method is the current one, else the picker lets the user choose it.
     */
    public void showInputPickerOrKeyboard() {
        final String current = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // DEFAULT_INPUT_METHOD holds the flattened component id of the selected input method. A
        // null or unparsable value never equals this component, so the picker is shown.
        if (current != null && new ComponentName(this, AppBridge.inputMethodServiceClass)
                .equals(ComponentName.unflattenFromString(current))) {
            requestShowSelf(0);
        } else {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();
        }
    }

    public void handleClose(boolean cancel) {
        // Cancelling drops the composition without committing it; otherwise it goes to the editor
        // first. Either way the popups close and the window hides.
        if (cancel) {
            if (inputController.hasPreedit()) {
                engine.deleteAll();
                updateComposing();
            }
        } else {
            commitComposition();
        }
        dismissPopups();
        requestHideSelf(0);
    }

    // ---- state queries ----

    public AtokEngine.InputMode getCurrentKeyState() {
        final AtokEngine.InputMode state = engine.getInputState();
        // Before the engine reports any state it counts as BEFORE_INPUT, so callers need no null
        // check.
        return state == null ? AtokEngine.InputMode.BEFORE_INPUT : state;
    }

    /**
     * True while a hardware keyboard is in use: the on-screen keyboard then only shows modes.
     */
    public boolean isAtokActive() {
        return isKeyboardConnected();
    }

    public boolean isInputEnabled() {
        return EditorInfoUtil.isEditable(getCurrentInputEditorInfo());
    }

    public boolean isDirectMode() {
        // A field that can't be edited counts as direct, so typed characters go straight to the
        // connection and no composition starts.
        return directMode || !isInputEnabled();
    }

    public boolean isDirectInputAvailable() {
        return !isPasswordField() && isInputEnabled();
    }

    public boolean isWordRegisterField() {
        final EditorInfo info = getCurrentInputEditorInfo();
        // True only for editors in this app's own package.
        return info != null && getPackageName().equals(info.packageName);
    }

    public boolean isPasswordField() {
        final EditorInfo info = getCurrentInputEditorInfo();
        if (info == null) {
            return false;
        }
        final int cls = info.inputType & InputType.TYPE_MASK_CLASS;
        final int variation = info.inputType & InputType.TYPE_MASK_VARIATION;
        // A number field can be a password too, e.g. TYPE_CLASS_NUMBER |
        // TYPE_NUMBER_VARIATION_PASSWORD (0x12); a plain number field is not.
        return cls == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || cls == InputType.TYPE_CLASS_NUMBER
                && (variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    public boolean isTwelveKeyInputActive() {
        return getKeyboardSwitcher().isTenkeyLayout();
    }

    public boolean isEmojiAllowed() {
        // The always-on setting allows emoji even in password fields.
        return settings.isUseEmojiAlways() || !isPasswordField();
    }

    public boolean isKeyboardConnected() {
        return keyboardTracker.isHardKeyMappingActive();
    }

    public boolean hasAltModifier() {
        return keyboardTracker.isAltActive();
    }

    public boolean isModifierPressed() {
        // Only Shift, Ctrl and Alt count; other meta bits, such as the lock states, are ignored.
        return (keyMetaState & (KeyEvent.META_SHIFT_ON | KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON)) != 0;
    }

    /**
     * A key the hardware keyboard's map gives a function: it goes through onKeyDown/onKeyUp.
     */
    public boolean isSpecialKey(int code) {
        return keyboardTracker.getKeyMapping(code) != 0;
    }

    public int getCancelKeyCode() {
        return 0;
    }

    public int getConvertKeyCode() {
        return 0;
    }

    public boolean hasComposition() {
        return inputController.hasPreedit();
    }

    public boolean hasPendingUndo() {
        return connection != null && connection.hasPendingText();
    }

    public boolean canUndo() {
        // Undo is offered only with no composition and text the connection still keeps to restore.
        return !hasComposition() && hasPendingUndo();
    }

    /**
     * The space the space key types now (' ' or the full-width one).
     */
    public char getFirstReadingChar() {
        return inputController.getSpaceText().charAt(0);
    }

    public char takeNextChar() {
        return inputController.getCommitChar();
    }

    // ---- modes ----

    /**
     * Ten-key kana keyboards (family 3, mode 2) type kana; the others type romaji.
     */
    public void setKanjiMode(int layoutIndex, int inputMode) {
        inputController.setRomanMode(layoutIndex == 3 && inputMode == 2
                ? AtokEngine.RomanKanaMode.KANA : AtokEngine.RomanKanaMode.ROMAN);
    }

    /**
     * Mode 1 alphabet, 2 kana, 4 number. Alphabet goes straight to the editor with the direct
     * alphabet setting, numbers and password fields always do.
     */
    public void setInputMode(int layoutIndex, int inputMode) {
        if (isKeyboardConnected()) {
            // a hardware keyboard in use types kana, as its mode icon shows
            inputMode = 2;
        }
        // Read before the mode is switched, so the preedit is redrawn only when one existed.
        final boolean composing = hasComposition();
        inputController.setInputMode(inputMode, settings.isForceHalfSpace(), false);
        // directMode follows the final mode: password fields and number mode always, alphabet only
        // on layout 1 with the direct-alphabet setting. E.g. layout 1, mode 1 with that setting on
        // is direct; layout 0, mode 1 is not.
        directMode = isPasswordField() || inputMode == 4
                || inputMode == 1 && layoutIndex == 1 && settings.isDirectAlpha();
        if (composing) {
            // the composition shows in the new mode's form, the one Enter commits
            updateComposing();
        }
    }

    public boolean setAutoCommit(boolean learning) {
        return engine.setLearningMode(learning);
    }

    // ---- typing ----

    public void commitKey(int primaryCode, int[] keyCodes) {
        if (connection != null) {
            // The connection sees every code first, mode flags included, before the code is
            // dispatched here.
            connection.handleKeyCode(primaryCode);
        }
        // Codes at or below -267387136 carry mode flags for the switcher instead of a key, and
        // handling stops here.
        if (primaryCode <= -267387136) {
            getKeyboardSwitcher().applyModeFlags(primaryCode);
            return;
        }
        // Each case returns, so only codes that fall through to default, and are positive, reach
        // inputChar.
        switch (primaryCode) {
            case -5:
                deleteBackward();
                return;
            case -11:
                deleteForward();
                return;
            case -14:
                if (hasComposition()) {
                    engine.deleteAll();
                    updateComposing();
                }
                return;
            case -15:
                // The arrow keys move inside the composition when the controller takes them;
                // moveCursor decides what else happens.
                moveCursor(KeyEvent.KEYCODE_DPAD_UP, inputController.handleUp(false));
                return;
            case -16:
                moveCursor(KeyEvent.KEYCODE_DPAD_DOWN, inputController.handleDown(false));
                return;
            case -17:
                moveCursor(KeyEvent.KEYCODE_DPAD_LEFT, inputController.handleLeft(false));
                return;
            case -18:
                moveCursor(KeyEvent.KEYCODE_DPAD_RIGHT, inputController.handleRight(false));
                return;
            case -19:
                if (connection != null && !hasComposition()) {
                    connection.deleteLastChar();
                    updateComposing();
                }
                return;
            case -51:
                multitapPending = false;
                return;
            case -20:
            case -60:
            case 10:
                // -20, -60 and Enter (10) commit a composition if there is one; only without one
                // do they reach the editor as Enter or its action.
                if (hasComposition()) {
                    commitComposition();
                } else {
                    sendEnter();
                }
                return;
            case -61:
                multitapPending = false;
                // -61 converts while composing. In direct mode, or with nothing to convert, the
                // controller's commitWithSpace result is committed instead, called with false here
                // and true for -62.
                if (hasComposition() && !isDirectMode()) {
                    inputController.handleSpace(false);
                    updateComposing();
                } else {
                    commitWord(inputController.commitWithSpace(connection, false));
                }
                return;
            case -62:
                multitapPending = false;
                commitWord(inputController.commitWithSpace(connection, true));
                return;
            case -78:
                getKeyboardSwitcher().switchKeyboardLayout();
                return;
            case -95:
                showCandidatePopup(new CandidatePopup(this, settings), null);
                return;
            case -98:
                showCandidatePopup(new PriorityCandidatePopup(this, settings), engine.getEisuKanaCandidates());
                return;
            case -79:
                getKeyboardSwitcher().resetKeyboardMode();
                return;
            case -97:
            case -89:
                getKeyboardSwitcher().cycleMode();
                return;
            case Keyboard.KEYCODE_SHIFT:
                // the keyboard sends it when the shifted layout comes or goes
                getKeyboardSwitcher().toggleLock();
                return;
            case -52:
                // ゛゜小: the last character takes its next form (small, voiced, semi-voiced)
                multitapPending = false;
                // Only redrawn when the engine changed the last character.
                if (hasComposition() && engine.modifyCharacter(AtokEngine.CharTransform.AUTO1)) {
                    updateComposing();
                }
                return;
            case -96:
                // A screen opened from a service needs NEW_TASK, since there is no activity task
                // to join.
                startActivity(new Intent(this, AppBridge.controlPanelClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            case -72:
                startActivity(new Intent(this, WordRegister.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            default:
                break;
        }
        // Zero and unlisted negative codes do nothing.
        if (primaryCode > 0) {
            inputChar((char) primaryCode, false);
        }
    }

    /**
     * Sends the current character of a multi-tap or flick key. Until -51 (or a true flag) ends
     * the key, the next character of the same key replaces this one: a character the keyboard
     * chose (a selected cycle) as it is, a fresh tap of the same key the key's next character.
     */
    public void commitComposing(IntCycle cycle, boolean flashEngineBuf) {
        // A null or empty cycle, or one whose current character is 0, types nothing and leaves the
        // multi-tap state as it was.
        if (cycle == null || cycle == IntCycle.EMPTY || cycle.current() == 0) {
            return;
        }
        // E.g. two taps of one key: the first stores the cycle and types its first character; the
        // second equals multitapCycle, so the stored cycle advances and its next character
        // replaces the first. A selected cycle replaces the pending character even when it comes
        // from another key.
        final boolean sameKey = multitapPending && (cycle.isSelected() || cycle.equals(multitapCycle));
        if (sameKey && !cycle.isSelected()) {
            multitapCycle.next();
        } else {
            multitapCycle = cycle;
        }
        inputChar((char) multitapCycle.current(), sameKey);
        // A true flashEngineBuf ends the key at once, so the next tap starts a new character.
        multitapPending = !flashEngineBuf;
    }

    private void inputChar(char c, boolean replaceLast) {
        if (connection == null) {
            return;
        }
        if (isDirectMode()) {
            // In direct mode no composition holds the character, so a replaced multi-tap character
            // is deleted from the editor itself.
            if (replaceLast) {
                connection.deleteSurroundingText(1, 0);
            }
            connection.commitText(String.valueOf(c), 1);
            return;
        }
        // The engine's last character is removed only when a composition exists; otherwise the new
        // character is simply added.
        if (replaceLast && hasComposition()) {
            engine.deleteLeft();
        }
        if (engine.getInputState() != AtokEngine.InputMode.BEFORE_INPUT
                && engine.getInputState() != AtokEngine.InputMode.BEFORE_CONVERT) {
            // Typing after a conversion fixes the converted text first.
            commitWord(inputController.commitCurrent(connection));
        }
        try {
            inputController.sendChar(c);
        } catch (IllegalArgumentException e) {
            // Not a character the engine takes: it goes to the editor as it is.
            commitComposition();
            connection.commitText(String.valueOf(c), 1);
        }
        // Any typed character drops the prediction focus, so the next moveSelection(1) focuses
        // index 0.
        predictionFocus = -1;
        updateComposing();
    }

    /**
     * A flashEngineBuf text (symbols) fixes the composition and goes to the editor as it is;
     * other text is typed into the composition.
     */
    public void onText(CharSequence text, boolean flashEngineBuf, boolean keepComposing) {
        // Empty text or no connection does nothing and keeps the multi-tap state.
        if (text == null || text.length() == 0 || connection == null) {
            return;
        }
        multitapPending = false;
        if (flashEngineBuf || isDirectMode()) {
            // keepComposing skips committing the composition before the text is sent.
            if (!keepComposing) {
                commitComposition();
            }
            connection.commitText(text, 1);
            return;
        }
        // Other text is typed one character at a time, so each goes through the engine as a key
        // would, including the after-conversion commit in inputChar.
        for (int i = 0; i < text.length(); i++) {
            inputChar(text.charAt(i), false);
        }
    }

    public void deleteBackward() {
        multitapPending = false;
        if (hasComposition()) {
            final AtokEngine.InputMode state = engine.getInputState();
            // Before conversion one character goes; once converted, backspace cancels the
            // conversion instead of deleting.
            if (state == AtokEngine.InputMode.BEFORE_CONVERT) {
                engine.deleteLeft();
            } else {
                engine.cancelConversion();
            }
            predictionFocus = -1;
            updateComposing();
        } else if (connection != null) {
            final CharSequence selected = connection.getSelectedText(0);
            // A selection is replaced by empty text, which deletes it whole; otherwise one
            // character before the cursor goes.
            if (selected != null && selected.length() > 0) {
                connection.commitText("", 1);
            } else {
                connection.deleteSurroundingText(1, 0);
            }
        }
    }

    public void deleteForward() {
        multitapPending = false;
        if (hasComposition()) {
            engine.deleteRight();
            updateComposing();
        } else if (connection != null) {
            // Without a composition, one character after the cursor goes.
            connection.deleteSurroundingText(0, 1);
        }
    }

    public void deleteWord() {
        // With a composition the whole preedit goes; without one, only a single character is
        // deleted, not a word.
        if (hasComposition()) {
            engine.deleteAll();
            updateComposing();
        } else {
            deleteBackward();
        }
    }

    private void moveCursor(int keyCode, boolean handled) {
        // handled means the controller moved within the composition, which is then redrawn. An
        // unhandled arrow reaches the editor only when nothing is being composed, so the caret
        // never leaves a live preedit.
        if (handled) {
            updateComposing();
        } else if (!hasComposition()) {
            sendDownUpKeyEvents(keyCode);
        }
    }

    private void sendEnter() {
        final EditorInfo info = getCurrentInputEditorInfo();
        // With no editor the options count as NO_ENTER_ACTION, so a newline is committed.
        final int options = info == null ? EditorInfo.IME_FLAG_NO_ENTER_ACTION : info.imeOptions;
        final int action = options & EditorInfo.IME_MASK_ACTION;
        // The editor action runs only when the field names one and doesn't ask for Enter to stay a
        // newline; NONE and UNSPECIFIED also fall back to a newline.
        if (connection != null && (options & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0
                && action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED) {
            connection.performEditorAction(action);
        } else if (connection != null) {
            connection.commitText("\n", 1);
        }
    }

    private void commitComposition() {
        if (hasComposition()) {
            commitWord(inputController.commitCurrent(connection));
        }
    }

    private void commitWord(Word word) {
        // The composition that the multi-tap state and focus referred to is gone after a commit.
        multitapPending = false;
        predictionFocus = -1;
        // An empty word commits nothing, but the state is still reset and redrawn.
        if (connection != null && word.getText().length() > 0) {
            connection.commitText(word.getText(), 1);
        }
        updateComposing();
    }

    /**
     * Shows the engine's preedit in the editor and its candidates in the candidate view:
     * conversion candidates while converting, predictions otherwise.
     */
    private void updateComposing() {
        if (connection != null) {
            try {
                // A composition the connection rejects is only logged, and the candidates are
                // still refreshed below.
                connection.applyComposing(composingFactory.createComposingText(engine, null));
            } catch (ComposingException e) {
                Logger.logWarning("composition rejected: " + e.getMessage());
            }
        }
        updateCandidates();
        // the keys that follow the input state (post-conversion, ゛゜小, undo)
        if (inputView != null) {
            // The input view restarts with the current editor so its keys follow the new input
            // state.
            inputView.startInput(getCurrentInputEditorInfo(), false);
        }
    }

    private void updateCandidates() {
        final CandidateView view = getCandidateView();
        if (view == null) {
            return;
        }
        // Reset on every rebuild, since the rebuilt strip holds no cloud words; refreshCandidates
        // sets it again after appending them.
        cloudWordStart = -1;
        final AtokEngine.InputMode state = engine.getInputState();
        // Both CONVERTING and CANDIDATES show the conversion at the engine's current index; a null
        // result falls through to predictions.
        if (state == AtokEngine.InputMode.CONVERTING || state == AtokEngine.InputMode.CANDIDATES) {
            final ConversionResult result = engine.getConversionResult();
            if (result != null) {
                conversionShown = true;
                view.updateCandidatesWithInput(result.getReading(), result.getCandidates(),
                        result.getSegmentOffsets(), engine.getCurrentCandidateIndex(), false);
                view.setVisibility(View.VISIBLE);
                // Every conversion redraw calls this, and startCloudSearch ignores a repeat of the
                // same reading.
                startCloudSearch(result.getReading());
                return;
            }
        }
        conversionShown = false;
        // Leaving conversion cancels any cloud search and hides its button.
        stopCloudSearch();
        // Predictions are asked for only with a composition, or with the setting that shows them
        // on empty input. A null or empty list hides the strip, and INVISIBLE keeps its space in
        // the layout.
        final String[] predictions = hasComposition() || settings.isCandidatesNoInput()
                ? inputController.getCandidates(getCurrentInputEditorInfo()) : null;
        view.setCandidates(predictions == null ? new String[0] : predictions, predictionFocus, false);
        view.setVisibility(predictions == null || predictions.length == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    // ---- candidates ----

    public void pickSuggestion(int index) {
        if (index < 0) {
            return;
        }
        // Indexes from cloudWordStart on are the cloud words appended after the conversion
        // candidates; e.g. with 12 candidates cloudWordStart is 12, and index 13 is the second
        // cloud word.
        if (conversionShown && cloudWordStart >= 0 && index >= cloudWordStart) {
            // A cloud word replaces the conversion, learnt under the reading searched.
            final String word = getCandidateView().model.getCandidate(index);
            // Both the word and the reading are read first: commitReadingWithLearning ends in
            // updateComposing, which clears the strip and cloudQuery once the conversion is gone.
            final String reading = cloudQuery;
            engine.deleteAll();
            commitReadingWithLearning(word, reading);
        } else if (conversionShown) {
            // A conversion candidate is committed only when the engine accepts the index.
            if (engine.selectCandidate(index)) {
                commitWord(inputController.commitCurrent(connection));
            }
        } else {
            // A prediction is committed by its index through the controller.
            commitWord(inputController.commitCandidateAt(index, connection));
        }
    }

    public void moveSelection(int delta) {
        final CandidateView view = getCandidateView();
        if (view == null) {
            return;
        }
        if (conversionShown) {
            final ConversionResult result = engine.getConversionResult();
            final int size = result == null ? 0 : result.getCandidates().length;
            if (size > 0) {
                // Wraps both ways: e.g. size 5, index 0, delta -1 gives ((-1 % 5) + 5) % 5 = 4,
                // and index 4, delta 1 gives 0.
                final int index = ((engine.getCurrentCandidateIndex() + delta) % size + size) % size;
                engine.selectCandidate(index);
                updateComposing();
            }
        } else {
            final String[] predictions = inputController.getCandidates(getCurrentInputEditorInfo());
            if (predictions != null && predictions.length > 0) {
                // Predictions clamp instead of wrapping, between -1 (none) and the last index;
                // e.g. 3 predictions, focus 2, delta 1 stays at 2.
                predictionFocus = Math.max(-1, Math.min(predictions.length - 1, predictionFocus + delta));
                view.setCandidates(predictions, predictionFocus, true);
            }
        }
    }

    public void initPredictions() {
        predictionFocus = -1;
        updateCandidates();
    }

    /**
     * Shows the long-press popup of a candidate; only a learnt prediction can be removed.
     */
    public void popupSuggestion(SuggestionPopup popup, int index) {
        popup.setRemoveEnabled(!conversionShown && engine.isPredictionDeletable(index));
        showPopup(popup, false);
    }

    public void deletePrediction(int index) {
        // The strip is rebuilt only when the engine removed the prediction.
        if (engine.deletePrediction(index)) {
            updateCandidates();
        }
    }

    public void commitReadingWithLearning(String text, String reading) {
        // Any composition is committed first so the new text goes after it; the engine then learns
        // the pair under the reading before the text goes to the editor.
        commitComposition();
        engine.commitOutsidePrediction(new Word(reading, text, 1));
        if (connection != null) {
            connection.commitText(text, 1);
        }
        updateComposing();
    }

    public void commitCandidate(int index) {
        // The engine commits its own kana-eisu candidate, and the reading and text it then reports
        // go to the editor through commitWord.
        if (engine.commitEisuKanaCandidate(index)) {
            commitWord(new Word(engine.getCommittedReading(), engine.getCommitted(), 1));
        }
    }

    /**
     * The post-conversion menu (-95) over the composition, or the half/full-width popup (-98)
     * with the engine's kana-eisu candidates; nothing without a composition.
     */
    private void showCandidatePopup(CandidatePopup popup, String[] eisuKana) {
        if (!hasComposition()) {
            return;
        }
        if (popup instanceof PriorityCandidatePopup) {
            // With no candidates from the engine no popup shows.
            if (eisuKana == null) {
                return;
            }
            ((PriorityCandidatePopup) popup).setCandidates(eisuKana);
        } else {
            popup.setCandidates(PostConvertMenu.create(this));
        }
        showPopup(popup.getPopupWindow(), false);
    }

    /**
     * Turns the composition into the form the post-conversion menu names and commits it.
     */
    public void postConvert(int commandId) {
        if (!hasComposition()) {
            return;
        }
        switch (commandId) {
            case PostConvertMenu.HIRAGANA:
                engine.convertToHiragana();
                break;
            case PostConvertMenu.KATAKANA:
                engine.convertToKatakana();
                break;
            case PostConvertMenu.HALF_KATAKANA:
                engine.convertToHalfwidth();
                break;
            case PostConvertMenu.ALPHABET:
                engine.convertToRawInput();
                break;
            default:
                // An unknown id returns before committing, so the composition stays as it was.
                return;
        }
        // The converted form is committed at once, unlike postConvertKatakana, which only redraws
        // the composition.
        commitComposition();
    }

    public void postConvertKatakana() {
        if (hasComposition() && engine.convertToKatakana()) {
            updateComposing();
        }
    }

    /**
     * Hands the text to direct input: the list of apps answering the replace intent (index -1)
     * or the history entry at index. The text they return replaces it in this field.
     */
    public void sendToDirectInput(String text, int index) {
        if (hasComposition()) {
            // The composition is discarded, not committed: the text passed in goes to the
            // direct-input app, and what it returns replaces it when onStartInput sees the
            // recorded field again.
            engine.deleteAll();
            updateComposing();
        }
        // Recorded so onStartInput can recognise this field on the way back.
        AtokDirect.setTarget(getCurrentInputEditorInfo());
        directInput.loadHistory(this);
        directInput.launchDirect(this, text, index);
    }

    public InfoManager getInfoManager() {
        if (infoManager == null) {
            infoManager = new InfoManager(this);
        }
        return infoManager;
    }

    /**
     * The direct-input key of the panel: the composition goes to the list of direct-input apps.
     */
    public void commitPreviousKey() {
        sendToDirectInput(hasComposition() ? engine.getPreedit() : "", -1);
    }

    /**
     * A direct-input app of the panel's history: the composition goes to it.
     */
    public void commitCurrent(int index) {
        sendToDirectInput(hasComposition() ? engine.getPreedit() : "", index);
    }

    /** Icons of the direct-input history the panel shows, at most count rows of four. */
    public List getCandidateFirstFields(int count) {
        return getDirectInputHistory(count, true);
    }

    /** Names of the direct-input history the panel shows, at most count rows of four. */
    public List getCandidateSecondFields(int count) {
        return getDirectInputHistory(count, false);
    }

    private List getDirectInputHistory(int count, boolean icons) {
        directInput.loadHistory(this);
        final List items = directInput.buildHistoryItems(this, 0);
        final List fields = new ArrayList();
        // At most count rows of four, e.g. count 2 takes the first 8 items; both field lists are
        // built in the same order, so icon i and label i belong together.
        for (int i = 0; i < items.size() && i < count * 4; i++) {
            final AtokDirect.HistoryItem item = (AtokDirect.HistoryItem) items.get(i);
            fields.add(icons ? item.icon : item.label);
        }
        return fields;
    }

    // ---- cloud words ----

    /**
     * Shows the candidates again, with the cloud words found for the reading after them.
     */
    public void refreshCandidates() {
        updateCandidates();
        final CandidateView view = getCandidateView();
        // Cloud words are added only while a conversion shows, and only the result kept for the
        // current reading.
        final CloudSearchResult result = conversionShown && cloudQuery != null
                ? (CloudSearchResult) cloudPredictions.get(cloudQuery) : null;
        if (result != null && view instanceof PassportCandidateView) {
            // The strip's size before appending is where the cloud words start, which
            // pickSuggestion uses to tell them from conversion candidates.
            cloudWordStart = view.model.size();
            if (((PassportCandidateView) view).addCloudWords(result, result.count)) {
                ((PassportCandidateView) view).scrollToCloud();
            }
        }
    }

    /**
     * While the cloud service is on, the cloud button offers a search for the reading being
     * converted.
     */
    private void startCloudSearch(String reading) {
        final CloudButtonView button = inputView == null ? null : inputView.getCloudButton();
        // No button, the same reading as the running search, or the cloud service off: nothing
        // starts, so repeated redraws of one conversion don't restart the search.
        if (button == null || reading.equals(cloudQuery) || !CloudConfig.isEnabled(false)) {
            return;
        }
        cloudQuery = reading;
        // Results of the previous reading are dropped before the new search.
        cloudPredictions.clear();
        button.startSearch(false, 0, reading);
        button.setVisibility(View.VISIBLE);
        // The web-dictionary list is fetched alongside, at most once.
        loadDictionaries();
    }

    /**
     * Fetches the list of web dictionaries, once, in the background.
     */
    private void loadDictionaries() {
        // Once the tabs are filled, or while a fetch runs, no second thread starts; a fetch that
        // got nothing leaves the map empty, so a later search tries again.
        if (!dictionaryTabs.isEmpty() || dictionariesLoading) {
            return;
        }
        dictionariesLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ServerResponse response = fetchWebDictionary("/dictionaries");
                final HashMap tabs = new HashMap();
                // Any code other than 0 leaves tabs empty.
                if (((Integer) response.code).intValue() == 0) {
                    try {
                        final JSONArray items = ((JSONObject) response.value).getJSONArray("dictionaries");
                        for (int i = 0; i < items.length(); i++) {
                            final JSONObject item = items.getJSONObject(i);
                            final String key = item.getString("key");
                            // Each dictionary's key maps to a tab built from a Candidate carrying
                            // its key, its title and its position i.
                            tabs.put(key, SuggestionTab.create(
                                    new Candidate(true, key, item.getString("title"), "", "", i), null));
                        }
                    } catch (JSONException e) {
                        // One malformed entry discards the whole list rather than keeping part of
                        // it.
                        tabs.clear();
                    }
                }
                synchronized (dictionaryTabs) {
                    // All tabs land in one putAll from this worker thread.
                    dictionaryTabs.putAll(tabs);
                }
                dictionariesLoading = false;
            }
        }).start();
    }

    /**
     * True while the list of web dictionaries is being fetched: a word can be looked up after.
     */
    public boolean hasEngineData() {
        return dictionariesLoading;
    }

    /**
     * GETs a JSON document of the web-dictionary server with the account's token; the payload
     * is the JSONObject.
     */
    private ServerResponse fetchWebDictionary(String path) {
        final String token = CloudTokenManager.getInstance(this).getToken();
        if (token == null) {
            // Without a token no request is made; the response carries code 13 and no payload.
            return new ServerResponse(Integer.valueOf(13), null);
        }
        final ArrayList headers = new ArrayList();
        headers.add("X-Token: " + token);
        // The web dictionaries use the secondary client of the cloud configuration; the word
        // search in getWordInfoForSuggestion uses the primary.
        final ServerResponse response = HttpRequestHelper.execute(CloudConfig.createClients().getSecondary(),
                headers, "", path, 1, 6);
        if (((Integer) response.code).intValue() != 0) {
            // On failure only the code is passed on, never the raw response.
            return new ServerResponse(response.code, null);
        }
        try {
            return new ServerResponse(response.code, new JSONObject(((Response) response.value).body()));
        } catch (JSONException e) {
            // A body that isn't a JSON object is reported as code 4.
            return new ServerResponse(Integer.valueOf(4), null);
        }
    }

    private static String encode(String text) {
        try {
            // URLEncoder uses form encoding, so a space becomes '+'. Every Java platform must
            // support UTF-8, so the checked exception is only rethrown unchecked.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Looks the text up in the web dictionaries. The payload maps each dictionary that has it to
     * the reference its pages are fetched by, null when none has; the code is the error message,
     * empty without an error.
     */
    public ServerResponse getWordInfoByText(String text) {
        final ServerResponse response = fetchWebDictionary("/webdic/search?q=" + encode(text));
        final int code = ((Integer) response.code).intValue();
        if (code != 0) {
            // The code is turned into TokenUtils' message for it, e.g. a missing token, code 13,
            // comes back as the message for 13; callers therefore read the code as a string.
            return new ServerResponse(TokenUtils.getActivateErrorMessage(this, code), null);
        }
        final HashMap results = new HashMap();
        try {
            final JSONObject found = ((JSONObject) response.value).getJSONObject("results");
            for (Iterator keys = found.keys(); keys.hasNext(); ) {
                final String key = (String) keys.next();
                results.put(key, found.getString(key));
            }
        } catch (JSONException e) {
            // A response without a results object is reported with the message for code 4.
            return new ServerResponse(TokenUtils.getActivateErrorMessage(this, 4), null);
        }
        // An empty results object gives a null payload, the same as no match.
        return new ServerResponse("", results.isEmpty() ? null : results);
    }

    /**
     * The batch of ten pages from batchIndex of what the dictionary found under the reference; the
     * payload is a WebDrtResultSet.
     */
    public ServerResponse getWordInfo(String reference, String dictionaryName, int batchIndex) {
        // start is the index of the first page: e.g. batch 2 asks for start=20.
        final ServerResponse response = fetchWebDictionary("/webdic/pages?dic=" + encode(dictionaryName)
                + "&ref=" + encode(reference) + "&start=" + batchIndex * 10);
        if (((Integer) response.code).intValue() != 0) {
            return response;
        }
        try {
            final JSONObject result = (JSONObject) response.value;
            final JSONArray items = result.getJSONArray("pages");
            final ArrayList pages = new ArrayList();
            for (int i = 0; i < items.length(); i++) {
                pages.add(toPage(dictionaryName, items.getJSONObject(i).getString("url"), items.getJSONObject(i)));
            }
            // total comes from the server, so the result set knows how many pages exist beyond
            // this batch of ten.
            return new ServerResponse(response.code, new WebDrtResultSet(pages, result.getInt("total")));
        } catch (JSONException e) {
            // Any missing field fails the whole batch with code 4.
            return new ServerResponse(Integer.valueOf(4), null);
        }
    }

    private static WebDrtPage toPage(String dictionaryName, String url, JSONObject item) throws JSONException {
        // type defaults to 0 when absent; title and content must be present or a JSONException is
        // thrown.
        return new WebDrtPage(dictionaryName, url, item.getString("title"), item.getString("content"),
                item.optInt("type", 0));
    }

    /**
     * Loads a whole page of a web dictionary; the payload is the WebDrtPage.
     */
    private ServerResponse loadPage(String dictionaryName, String url, String query) {
        // The query joins with '?' or '&' depending on whether the url already has a query, e.g.
        // /p?id=3 with page=2 becomes /p?id=3&page=2.
        final ServerResponse response = fetchWebDictionary(query == null ? url
                : url + (url.indexOf('?') < 0 ? "?" : "&") + query);
        if (((Integer) response.code).intValue() != 0) {
            return response;
        }
        try {
            return new ServerResponse(response.code, toPage(dictionaryName, url, (JSONObject) response.value));
        } catch (JSONException e) {
            return new ServerResponse(Integer.valueOf(4), null);
        }
    }

    public ServerResponse getWordInfoOf(WebDrtPage page) {
        return loadPage(page.getDictionaryName(), page.getUrl(), null);
    }

    /**
     * Loads the given page of the page's partial search; the page is kept in the cache under its
     * address, for the partial links that name it.
     */
    public ServerResponse getWordInfoWithParams(WebDrtPage page, int pageIndex, HashMap cache) {
        final ServerResponse response = loadPage(page.getDictionaryName(), page.getUrl(), "page=" + pageIndex);
        // The page is cached only when the load brought a page back.
        if (response.value != null) {
            cache.put(page.getUrl(), page);
        }
        return response;
    }

    /**
     * Loads the partial (the readings) of a page met before; code 6 when it was not.
     */
    public ServerResponse getReadingInfo(WebDrtPage page) {
        if (page == null) {
            return new ServerResponse(Integer.valueOf(6), null);
        }
        return loadPage(page.getDictionaryName(), page.getUrl(), "partial=1");
    }

    /**
     * Loads the page a link of the given page leads to.
     */
    public ServerResponse getWordInfoByReading(WebDrtPage page, String url) {
        // A link without a leading slash gets one, e.g. p/1 becomes /p/1, so every path passed to
        // fetchWebDictionary starts with '/'.
        return loadPage(page.getDictionaryName(), url.startsWith("/") ? url : "/" + url, null);
    }

    private void stopCloudSearch() {
        // With no search started there is nothing to stop, so prediction redraws leave the button
        // alone.
        if (cloudQuery == null) {
            return;
        }
        cloudQuery = null;
        cloudPredictions.clear();
        final CloudButtonView button = inputView == null ? null : inputView.getCloudButton();
        if (button != null) {
            button.cancelSearch();
            // The button is hidden but keeps its place in the layout.
            button.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Searches the cloud for words of the reading, with the account's token; the payload is a
     * CloudSearchResult, null when the search failed.
     */
    public ServerResponse getWordInfoForSuggestion(String reading) throws IOException {
        final String token = CloudTokenManager.getInstance(this).getToken();
        if (token == null) {
            return new ServerResponse(Integer.valueOf(13), null);
        }
        final ArrayList headers = new ArrayList();
        headers.add("X-Token: " + token);
        final ServerResponse response = HttpRequestHelper.execute(CloudConfig.createClients().getPrimary(),
                headers, "", "/search?q=" + URLEncoder.encode(reading, "UTF-8"), 1, 6);
        if (((Integer) response.code).intValue() != 0) {
            return new ServerResponse(response.code, null);
        }
        try {
            final JSONArray items = new JSONObject(((Response) response.value).body()).getJSONArray("words");
            final ArrayList words = new ArrayList();
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.getJSONObject(i);
                final JSONArray ids = item.getJSONArray("ids");
                final ArrayList idList = new ArrayList();
                for (int j = 0; j < ids.length(); j++) {
                    idList.add(ids.getString(j));
                }
                // Each word keeps its text and its list of ids.
                words.add(new InputState(item.getString("text"), idList));
            }
            return new ServerResponse(response.code, new CloudSearchResult(words));
        } catch (JSONException e) {
            // A malformed body is thrown as an IOException instead of being returned as a code,
            // unlike the web-dictionary calls.
            throw new IOException(e);
        }
    }

    /**
     * Keeps the cloud words found for the reading being converted; false when there are none.
     */
    public boolean setPredictionResult(CloudSearchResult result) {
        // The old result is dropped first, even when the new one is then rejected.
        cloudPredictions.clear();
        // A result that arrives after the search was stopped, when cloudQuery is null, is not
        // kept.
        if (result == null || result.words == null || result.count == 0 || cloudQuery == null) {
            return false;
        }
        cloudPredictions.put(cloudQuery, result);
        return true;
    }

    public Map getCloudPredictionMap() {
        return cloudPredictions;
    }

    /**
     * Names of the web dictionaries the suggestion popup offers as tabs.
     */
    public ArrayList getDictionaryNames() {
        // A new list, so callers can't change the map's keys through it.
        return new ArrayList(dictionaryTabs.keySet());
    }

    public HashMap getDictionaryTabs() {
        return dictionaryTabs;
    }

    /**
     * Icons of the cloud word types, keyed by the type id as a decimal string.
     */
    public HashMap getPredictionsByType() {
        return predictionIcons;
    }

    public void stopDownloadService() {
        stopService(new Intent(this, DownloadDictionaryService.class));
    }
}
