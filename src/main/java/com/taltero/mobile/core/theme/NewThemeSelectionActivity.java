/*
 * Shows every available keyboard theme in a swiping gallery, applies the highlighted one to the
 * running keyboard as a live preview, and lets the user keep it, roll it back or edit an image
 * theme. onResume builds the ThemeItem list (presets first, then image themes with preview
 * bitmaps) and gives it to ThemeGalleryAdapter, which draws each entry with ThemeItemView. A
 * gallery selection waits half a second in the handler. selectItem then saves the theme
 * preference, refreshes the keyboard, and moves the swipe arrows and page dots drawn over the
 * gallery. The preference values read in onCreate are written back on cancel, and onDestroy
 * reports a changed theme and recycles the preview bitmaps.
 */
package com.taltero.mobile.core.theme;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.prefs.PreferenceReader;
import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.common.AnalyticsHelper;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.ImageSize;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;
import config.AppBridge;
import dialog.DialogFactory;

import java.util.ArrayList;
import java.util.List;

public class NewThemeSelectionActivity extends ThemedActivity implements AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The initial* fields hold the preferences as read in onCreate; restoreInitialTheme writes
     * them back on cancel, and onDestroy compares against them to decide whether the theme
     * changed.
     */
    private int initialThemeSetting;
    private String initialCustomThemeName;
    private boolean initialHideSubLabel;
    private CheckBox subLabelCheckBox;
    /**
     * The item view currently highlighted; selectItem un-highlights it when another view is
     * chosen, and onItemClick compares against it to detect a second tap.
     */
    private View selectedView;
    private SwipeHintView swipeHintView;
    private PageDotsView pageDotsView;
    /**
     * Rebuilt in every onResume; an index in this list equals the gallery position, with the
     * presets first.
     */
    private List<ThemeItem> themeItems;
    private Button editButton;
    private int initialThemeType;
    /**
     * Set at the end of onCreate so that the first refreshKeyboard with a live service also hides
     * its window; refreshKeyboard then clears it.
     */
    private boolean hideWindowOnRefresh;
    private Dialog dialog;
    /**
     * firstPostResume makes promptEnableIme run once per activity instance; checkSelectedIme is
     * re-armed on every resume so that the first selection afterwards checks the default input
     * method again.
     */
    private boolean firstPostResume = true;
    private boolean checkSelectedIme = true;
    /**
     * Delivers the delayed message posted by onItemSelected, with the position in arg1 and the
     * item view in obj. Message code 0 is the only kind used, so removeMessages(0) cancels a
     * pending selection. It is created without a looper argument, so it runs on the thread that
     * constructs the activity.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            selectItem((View) msg.obj, msg.arg1);
            swipeHintView.fadeIn();
        }
    };

    /** Swipe arrow display when not first and last item. */
    private static final class SwipeHintView extends View implements Animation.AnimationListener {
        private final Paint paint = new Paint();
        private boolean drawLeft;
        private boolean drawRight;
        private int targetWidth;
        private final Animation fadeInAnimation;
        private final Animation fadeOutAnimation;

        public SwipeHintView(Context context) {
            super(context);

            // Starts hidden; fadeIn makes it visible and onAnimationEnd hides it again after the
            // fade-out, so the arrows show only between those two.
            setVisibility(View.INVISIBLE);
            fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slow_fade_in);
            fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.short_fade_out);
            // Only the fade-out has a listener, so only its end switches visibility back to
            // INVISIBLE.
            fadeOutAnimation.setAnimationListener(this);
        }

        void fadeOut() {
            // Returns early while a fade-out is already running, so repeated swipes do not restart
            // it.
            if (getAnimation() == fadeOutAnimation) {
                return;
            }
            // A view that is not shown is skipped, since fading it out would show nothing.
            if (isShown()) {
                clearAnimation();
                startAnimation(fadeOutAnimation);
            }
        }

        void setTarget(View targetView, boolean isFirst, boolean isLast) {
            if (targetView == null) {
                return;
            }
            // targetWidth is zero until the first target arrives, so the arrows fade in on the
            // first call and again whenever a fade-out has hidden them.
            if (targetWidth == 0 || !isShown()) {
                fadeIn();
            }
            targetWidth = targetView.getWidth();
            // There is no left arrow on the first item and no right arrow on the last; a single
            // item shows neither.
            drawLeft = !isFirst;
            drawRight = !isLast;
            invalidate();
        }

        void fadeIn() {
            // Avoids restarting a fade-in that is already in progress.
            if (getAnimation() == fadeInAnimation) {
                return;
            }
            clearAnimation();
            setVisibility(View.VISIBLE);
            startAnimation(fadeInAnimation);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn until setTarget has measured a target.
            if (targetWidth == 0) {
                return;
            }

            final float density = getResources().getDisplayMetrics().density;
            final int arrowHeight = (int) (14 * density);
            final Paint paint = this.paint;
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xff3399ff);
            paint.setStrokeWidth(1.5f * density);

            // The arrows sit just outside the centred target item. With density 1, view width 400
            // and target width 200, the left arrow starts at 100 - 70 - 8 = 22 and the right one
            // at 300 + 68 = 368; the vertical centre is 14 / 2 + 1 = 8.
            final float leftArrowPos = (getWidth() - targetWidth) / 2 - 70 * density - 8 * density;
            final float rightArrowPos = (getWidth() + targetWidth) / 2 + 68 * density;
            final float centerYPos = arrowHeight / 2 + density;

            if (drawLeft) {
                final float arrowHorizontalLength = 8 * density;
                final float x = leftArrowPos;
                final float y = centerYPos;
                // Each arrow is two strokes meeting at (x, y). The left arrow points left with its
                // tip at x; the right arrow points right with its tip eight density units past x.
                canvas.drawLines(new float[] { x, y, x + arrowHorizontalLength, density, x, y,
                        x + arrowHorizontalLength, arrowHeight + density }, paint);
            }
            if (drawRight) {
                final float arrowHorizontalLength = 8 * density;
                final float x = rightArrowPos;
                final float y = centerYPos;
                canvas.drawLines(new float[] { arrowHorizontalLength + x, y, x, density,
                        arrowHorizontalLength + x, y, x, arrowHeight + density }, paint);
            }
        }

        @Override
        public void onAnimationStart(Animation animaiton) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /** Page indicator display for each view. */
    private static final class PageDotsView extends View {
        private final Paint paint = new Paint();
        private int dotCount;
        private int selectedIndex;

        public PageDotsView(Context context) {
            super(context);
            paint.setAntiAlias(true);
        }

        /**
         * Stores the selected index and the total count; a count of zero makes onDraw draw
         * nothing.
         */
        void setPosition(int selectedIdx, int count) {
            this.dotCount = count;
            this.selectedIndex = selectedIdx;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (dotCount == 0) {
                return;
            }

            final int width = getWidth();
            final int height = getHeight();
            final float density = getResources().getDisplayMetrics().density;

            final float radius = 4 * density;
            float x = width / 2;
            final float y = height / 2;
            final int spacerWidth = 16;
            float interval = spacerWidth * density;
            // When the dots would not fit 16 dp apart, the view width is split evenly among them
            // instead.
            if (width <= interval * dotCount) {
                interval = width / dotCount;
            }
            // Shifts x left so the row is centred. With four dots 16 px apart and width 300, x =
            // 150 - 16 * 1.5 = 126, giving 126, 142, 158 and 174; with three dots x = 150 - 16 =
            // 134, giving 134, 150 and 166.
            x -= (dotCount % 2 == 0) ? (interval * (dotCount / 2 - 0.5f)) : (interval * (dotCount / 2));

            // draw dots
            final Paint paint = this.paint;
            for (int i = 0; i < dotCount; ++i) {
                // Clears any shader so that setColor alone decides the fill.
                paint.setShader(null);
                if (i == selectedIndex) {
                    // The selected dot is opaque gray, and the others are the same gray with
                    // partial alpha.
                    paint.setColor(0xff717171);
                } else {
                    paint.setColor(0x64717171);
                }
                canvas.drawCircle(x, y, radius, paint);
                x += interval;
            }
        }
    }

    /** Item view. */
    private static final class ThemeItemView extends View {
        private Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private Paint fillPaint = new Paint();
        private Paint strokePaint = new Paint();
        private final float density;
        private final RectF rect = new RectF();

        private ThemeItem item;
        private boolean selected;

        public ThemeItemView(Context context) {
            super(context);

            textPaint.setTextAlign(Paint.Align.CENTER);
            // The label size is 17.33 scaled by the screen density.
            textPaint.setTextSize(17.33f * getResources().getDisplayMetrics().density);
            textPaint.setAntiAlias(true);

            strokePaint.setAntiAlias(false);
            strokePaint.setStyle(Paint.Style.STROKE);

            density = getResources().getDisplayMetrics().density;
        }

        /**
         * Estimates the label height from a fake-bold paint at text size 17.33 without density
         * scaling; onCreate adds it to the swipe hint height.
         */
        public static int measureLabelHeight() {
            final Paint textPaint = new Paint();
            textPaint.setTextSize(17.33f);
            textPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            return (int) (Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom) + fontMetrics.leading);
        }

        /**
         * Called by selectItem; it switches both the label colour and the border between the
         * normal and highlighted styles.
         */
        void setHighlighted(boolean selected) {
            this.selected = selected;
            invalidate();
        }

        public void setItem(ThemeItem item) {
            // Redraws only when the adapter binds a different item to this recycled view.
            if (this.item != item) {
                this.item = item;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int height = getHeight();
            final int width = getWidth();

            final float density = this.density;
            // text
            if (selected) {
                if (CompatUtils.isDarkTheme()) {
                    textPaint.setColor(Color.WHITE);
                } else {
                    textPaint.setColor(Color.BLACK);
                }
            } else {
                // gray
                if (CompatUtils.isDarkTheme()) {
                    // Unselected labels use the theme's text colour at low alpha so they look
                    // grayed out.
                    textPaint.setColor(0x32FFFFFF);
                } else {
                    textPaint.setColor(0x32000000);
                }
            }
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float textHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom) + fontMetrics.leading;
            // The baseline sits half a label height plus 20 dp above the bottom edge, leaving the
            // area above it for the preview.
            canvas.drawText(item.getName(), width / 2, height - textHeight / 2 - 20 * density, textPaint);

            final RectF rect = this.rect;
            // The preview box starts 2 dp from the left and 15 dp from the top, ends 4 dp from the
            // right, and stops above the label by the label height plus 34 dp.
            rect.set(2 * density, 15 * density, width - 4 * density, height - textHeight - 34 * density);

            // theme background image.
            final ThemeBase theme = item.getTheme();
            // There are three kinds of preview. With no theme, a translucent white box is drawn.
            // With no bitmap, a vertical gradient of the palette colours is drawn, or translucent
            // white if there is no palette. Otherwise the bitmap is scaled into the box.
            if (theme == null) {
                fillPaint.setColor(0x80ffffff);
                canvas.drawRect(rect, fillPaint);
            } else {
                // from bitmap.
                final Bitmap itembmp = item.getBitmap();
                if (itembmp == null) {
                    // background gradient
                    final int[] bgColor = theme.getPaletteColors();
                    if (bgColor == null) {
                        fillPaint.setColor(0x80ffffff);
                    } else {
                        // Passing null positions spreads the palette colours evenly from the top
                        // of the box to the bottom.
                        Shader shader = new LinearGradient(0, rect.top, 0, rect.bottom, bgColor, null,
                                Shader.TileMode.CLAMP);
                        fillPaint.setShader(shader);
                    }
                    canvas.drawRect(rect, fillPaint);
                } else {
                    fillPaint.setColor(0xffffffff);
                    canvas.drawBitmap(itembmp, null, rect, fillPaint);
                }
            }

            // border
            if (selected) {
                // cobalt blue
                strokePaint.setStrokeWidth(2f * density);
                strokePaint.setColor(0xff3399ff);
            } else {
                strokePaint.setStrokeWidth(1.5f * density);
                strokePaint.setColor(0xff999999);
            }
            // Drawn last so the border frames the preview: thicker and blue when selected, thinner
            // and gray otherwise.
            canvas.drawRect(rect, strokePaint);
        }
    }

    /**
     * Pairs a display name, a theme and an optional preview bitmap; the activity recycles the
     * bitmap in onDestroy.
     */
    private static final class ThemeItem {
        private final ThemeBase theme;
        private final String name;
        private final int position;
        private final Bitmap bitmap;

        /**
         * Image-theme entry: the name comes from the theme itself, and the bitmap is the preloaded
         * preview.
         */
        public ThemeItem(ImageTheme theme, Bitmap bmp, int position) {
            this.theme = theme;
            this.name = theme.getThemeName();
            this.position = position;
            this.bitmap = bmp;
        }

        /**
         * Preset entry with a name from the resource array and no bitmap, so ThemeItemView paints
         * the palette gradient.
         */
        public ThemeItem(final String name, final ThemeBase theme, int position) {
            this.name = name;
            this.theme = theme;
            this.position = position;
            this.bitmap = null;
        }

        public ThemeBase getTheme() {
            return theme;
        }

        public String getName() {
            return name;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    /**
     * True when the service name of any enabled input method equals the canonical name of this
     * keyboard's service class; false for an empty list.
     */
    private boolean isImeEnabled() {
        final InputMethodManager imeMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final List<InputMethodInfo> inputList = imeMgr.getEnabledInputMethodList();
        for (InputMethodInfo input : inputList) {
            final String str = input.getServiceName();
            if (AppBridge.inputMethodServiceClass.getCanonicalName().equals(str)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing once this keyboard is enabled. Otherwise it shows a long toast naming the
     * keyboard and opens the input method settings. It is called only from the first onPostResume.
     */
    private void promptEnableIme() {
        if (isImeEnabled()) {
            return;
        }

        final Resources res = getResources();
        Toast.makeText(this, res.getString(R.string.enable_atok, res.getString(R.string.ime_name)), Toast.LENGTH_LONG)
                .show();
        CompatUtils.openInputMethodSettings(this);
    }

    /**
     * Acts only when this keyboard is enabled but is not the current default, and then shows a
     * long toast followed by the system input method picker.
     */
    private void promptSelectIme() {
        if (!isImeEnabled()) {
            return;
        }

        final String defaultIme = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        final Class<?> serviceClass = AppBridge.inputMethodServiceClass;
        // IME id of this keyboard in the form "package/class".
        final String imeId;
        // Built in the same form as the default input method setting. For a service class Kbd in
        // package p.svc it is "p.svc/.Kbd". When qualified ids are used and the app package q
        // differs, it is "q/p.svc.Kbd".
        if (CompatUtils.usesQualifiedImeId() && !getPackageName().equals(serviceClass.getPackage().getName())) {
            imeId = getPackageName() + "/" + serviceClass.getName();
        } else {
            imeId = serviceClass.getPackage().getName() + "/." + serviceClass.getSimpleName();
        }
        if (imeId.equals(defaultIme)) {
            return;
        }

        final Resources res = getResources();
        Toast.makeText(this, res.getString(R.string.select_atok, res.getString(R.string.ime_name)), Toast.LENGTH_LONG)
                .show();
        final InputMethodManager imeMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imeMgr.showInputMethodPicker();
    }

    /**
     * Only image themes can be edited, so this check gates both the edit button and the edit
     * click.
     */
    private static boolean isImageTheme(ThemeItem item) {
        return (item.getTheme() instanceof ImageTheme);
    }

    /**
     * Hides the preview keyboard first, then starts the editor for the named theme.
     */
    private void openThemeEditor(final String themeName) {
        final EditText text = (EditText) findViewById(R.id.theme_invisible_text);
        final InputMethodManager imeMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imeMgr.hideSoftInputFromWindow(text.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

        final Intent confirmIntent;
        if (CompatUtils.isScopedStorage()) {
            // Under scoped storage the editor is not started while isRecentlySaved reports true; a
            // message dialog is shown instead.
            if (ThemeStorage.isRecentlySaved(getApplicationContext())) {
                // Custom theme is still being saved.
                showMessageDialog(R.string.dialog_message_custom_theme_saving);
                return;
            } else {
                confirmIntent = AppBridge.createThemeEditorIntent(this, themeName);
            }
        } else {
            confirmIntent = AppBridge.createThemeEditorIntent(this, themeName);
        }

        startActivity(confirmIntent);
    }

    /**
     * Applies the item at a gallery position. It moves the highlight, arrows and dots, enables
     * editing only for image themes, saves the theme preference, refreshes the running keyboard
     * and shows it. It is called from the delayed handler or directly from onItemClick.
     */
    private void selectItem(final View view, final int position) {
        // selection view.
        if (selectedView != view && selectedView instanceof ThemeItemView) {
            ((ThemeItemView) selectedView).setHighlighted(false);
        }
        if (view instanceof ThemeItemView) {
            ((ThemeItemView) view).setHighlighted(true);
        }
        // Position 0 hides the left arrow, and the last position hides the right one.
        swipeHintView.setTarget(view, position == 0, position == themeItems.size() - 1);
        selectedView = view;

        // page indicator.
        pageDotsView.setPosition(position, themeItems.size());

        final ThemeItem item = themeItems.get(position);
        final boolean enabled = isImageTheme(item);
        editButton.setEnabled(enabled);
        if (enabled) {
            // The edit text is dark gray when enabled and the same gray at low alpha when
            // disabled, matching onItemSelected.
            editButton.setTextColor(0xff424242);
        } else {
            editButton.setTextColor(0x64424242);
        }

        // Show Theme.
        final ThemeManager manager = ThemeManager.getInstance();
        final ThemeBase theme = item.getTheme();
        // The first preset entries map to theme setting position + 1, so the setting is one-based.
        // Position 0 applies setting 1. Past the presets, an AddThemeEntry applies setting -1 and any
        // other theme is applied as a custom theme by its name.
        if (position < manager.getThemeCount(true)) {
            manager.saveThemeIndex(position + 1, this, true);
        } else {
            if (theme instanceof AddThemeEntry) {
                manager.saveThemeIndex(-1, this, true);
            } else {
                manager.saveCustomThemeName(item.name, this, true);
            }
        }

        // Must follow the save so that the keyboard redraws with the new theme.
        refreshKeyboard();

        // Open Keyboard
        final InputMethodManager imeMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final EditText text = (EditText) findViewById(R.id.theme_invisible_text);
        // The invisible text field gives the keyboard an input target, so the preview keyboard
        // appears.
        imeMgr.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);

        // Only the first selection after each resume checks the default input method, so the
        // picker is not offered on every swipe.
        if (checkSelectedIme) {
            checkSelectedIme = false;
            promptSelectIme();
        }
    }

    /**
     * Writes back the three theme values read in onCreate, as strings, using commit so they are
     * stored before finish runs. It is called only on cancel.
     */
    private void restoreInitialTheme() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = pref.edit();
        // select prev theme position.
        editor.putString(getResources().getString(R.string.pref_new_theme), Integer.toString(initialThemeSetting));
        editor.putString("custom_theme_name", initialCustomThemeName);
        editor.putString(getResources().getString(R.string.pref_set_theme_type), Integer.toString(initialThemeType));
        // apply
        editor.commit();
    }

    /**
     * Keeps at most one message dialog: an earlier dialog is dismissed before the new one is
     * created and stored.
     */
    private void showMessageDialog(int msgResId) {
        final Dialog oldDlg = dialog;
        if (oldDlg != null) {
            oldDlg.dismiss();
        }

        final AlertDialog.Builder builder = DialogFactory.createBuilder(this);
        builder.setTitle(msgResId);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do.
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Redraws the running keyboard with the current preferences. When no service instance exists
     * it does nothing, and the hide flag stays set for the next call.
     */
    private void refreshKeyboard() {
        final BaseAtokInputMethodService inputMethodService = BaseAtokInputMethodService.getInstance();
        if (inputMethodService == null) {
            return;
        }
        inputMethodService.refreshInputView();

        // One-time step: the first refresh after onCreate hides a keyboard window that is showing,
        // then clears the flag.
        if (hideWindowOnRefresh) {
            if (inputMethodService.isInputViewShown()) {
                inputMethodService.hideWindow();
            }
            hideWindowOnRefresh = false;
        }
    }

    /**
     * Stores the sub-label choice synchronously, then refreshes so the preview shows it at once.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = pref.edit();
        final String hideSubLabel = getResources().getString(R.string.pref_hide_tenkey_sublabel);
        editor.putBoolean(hideSubLabel, isChecked);
        editor.commit();
        refreshKeyboard();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // OK keeps whatever selectItem has already saved.
        case R.id.theme_selection_ok:
            finish();
            break;

        case R.id.theme_selection_cancel:
            // Cancel first drops a pending selection, so that selection cannot save a theme after
            // the rollback.
            handler.removeMessages(0);
            restoreInitialTheme();
            finish();
            break;

        case R.id.theme_edit:
            // Looks up the gallery's currently selected item and opens the editor only for an
            // image theme.
            final ThemeItem item = (ThemeItem) ((Gallery) findViewById(R.id.theme_gallery)).getSelectedItem();
            if (isImageTheme(item)) {
                final String themeName = item.getName();
                openThemeEditor(themeName);
            }
            break;
        }
    }

    /**
     * Reads the starting preferences, wires the gallery and buttons, and adds the arrow and dot
     * overlays to the gallery frame; the theme list itself is built later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources res = getResources();

        // Captures the values before any selection changes them, so cancel can restore them.
        final PreferenceReader reader = new PreferenceReader(this);
        initialThemeSetting = reader.getParsedInt(R.string.pref_new_theme, 1);
        initialCustomThemeName = reader.getStringByKey("custom_theme_name", "");
        initialHideSubLabel = reader.getBoolean(R.string.pref_hide_tenkey_sublabel, false);
        initialThemeType = reader.getParsedInt(R.string.pref_set_theme_type, 1);

        setContentView(R.layout.theme_list_material);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));

        final EditText text = (EditText) findViewById(R.id.theme_invisible_text);
        // Without an extract UI the keyboard does not switch to a full-screen editor that would
        // cover the gallery.
        text.setImeOptions(text.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        final Gallery gallery = (Gallery) findViewById(R.id.theme_gallery);

        gallery.setOnItemClickListener(this);
        gallery.setOnItemSelectedListener(this);

        final Button oldListButton = (Button) findViewById(R.id.theme_old_list);
        oldListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ThemeSelectionActivity as the alternative list, forwards the launch extras
                // when analytics is available, and closes this screen.
                final Intent oldListIntent = new Intent(NewThemeSelectionActivity.this,
                        ThemeSelectionActivity.class);
                oldListIntent
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (AnalyticsHelper.isAvailable()) {
                    final Bundle b = getIntent().getExtras();
                    if (b != null) {
                        oldListIntent.putExtras(b);
                    }
                }
                startActivity(oldListIntent);
                finish();
            }
        });

        subLabelCheckBox = (CheckBox) findViewById(R.id.subLabel);
        subLabelCheckBox.setOnCheckedChangeListener(this);
        // The listener is already attached, so a stored value of true fires onCheckedChanged here;
        // that refresh happens before hideWindowOnRefresh is set.
        final boolean hideTenkey = reader.getBoolean(R.string.pref_hide_tenkey_sublabel, false);
        subLabelCheckBox.setChecked(hideTenkey);

        editButton = (Button) findViewById(R.id.theme_edit);
        editButton.setOnClickListener(this);
        // mutate keeps the colour filter off other users of the shared system drawable; the icon
        // is sized to 1.5 times the button text size.
        Drawable drawable = res.getDrawable(android.R.drawable.ic_menu_edit).mutate();
        drawable.setColorFilter(Color.rgb(0, 100, 0), PorterDuff.Mode.MULTIPLY);
        int size = (int) (editButton.getTextSize() * 1.5f);
        drawable.setBounds(0, 0, size, size);
        editButton.setCompoundDrawables(drawable, null, null, null);

        findViewById(R.id.theme_selection_ok).setOnClickListener(this);
        findViewById(R.id.theme_selection_cancel).setOnClickListener(this);

        swipeHintView = new SwipeHintView(this);

        final FrameLayout galleryFrame = (FrameLayout) findViewById(R.id.gallery_frame);
        final int pageDotsHeight = (int) (22 * res.getDisplayMetrics().density);
        // The hint band covers the 14 dp arrows, the page dots and the label height, and is
        // centred vertically in the gallery frame.
        final int swipeHintHeight = (int) (14 * res.getDisplayMetrics().density) + pageDotsHeight
                + ThemeItemView.measureLabelHeight();
        galleryFrame.addView(swipeHintView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                swipeHintHeight, Gravity.CENTER_VERTICAL));
        pageDotsView = new PageDotsView(this);
        galleryFrame.addView(pageDotsView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                pageDotsHeight, Gravity.BOTTOM));

        // Set last, so only refreshes from later callbacks can hide the keyboard window.
        hideWindowOnRefresh = true;
    }

    @Override
    protected void onDestroy() {
        // When analytics is available and the theme setting or type has changed, reports the new
        // theme name. Setting 0 gives the custom name, and settings 1 up to the preset count give
        // the preset name at setting - 1. Any other setting, for example -1, is not reported.
        if (AnalyticsHelper.isAvailable()) {
            final PreferenceReader reader = new PreferenceReader(this);
            final int newThemeSetting = reader.getParsedInt(R.string.pref_new_theme, 1);
            final int newThemeType = reader.getParsedInt(R.string.pref_set_theme_type, 1);
            if (initialThemeSetting != newThemeSetting || initialThemeType != newThemeType) {
                String themeName = null;
                if (newThemeSetting == 0) {
                    themeName = reader.getStringByKey("custom_theme_name", "");
                } else {
                    final String[] presetNames = getResources().getStringArray(R.array.setting_material_theme);
                    if (newThemeSetting >= 1 && newThemeSetting <= presetNames.length) {
                        themeName = presetNames[newThemeSetting - 1];
                    }
                }

                if (themeName != null) {
                    AnalyticsHelper.changeInputTheme(getIntent(), themeName);
                }
            }
        }

        // The preview bitmaps were loaded for this screen and are recycled here; preset items
        // carry none.
        if (themeItems != null) {
            // for optimize, dispose all bitmaps.
            final int size = themeItems.size();
            for (int i = 0; i < size; ++i) {
                final Bitmap bitmap = themeItems.get(i).getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap applies at once, so any pending delayed selection is dropped.
        handler.removeMessages(0);

        // A second tap on the already applied image theme opens its editor instead of selecting it
        // again.
        if (view == selectedView) {
            final ThemeItem item = themeItems.get(position);
            ThemeBase theme = item.getTheme();
            if (theme instanceof ImageTheme) {
                final String themeName = ((ImageTheme) theme).getThemeName();
                openThemeEditor(themeName);
                return;
            }
        }

        selectItem(view, position);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each new selection replaces the pending one, hides the arrows and disables editing; the
        // item is applied 500 ms after the last selection.
        handler.removeMessages(0);
        swipeHintView.fadeOut();
        editButton.setEnabled(false);
        editButton.setTextColor(0x64424242);
        handler.sendMessageDelayed(handler.obtainMessage(0, position, 0, view), 500);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        refreshKeyboard();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Re-arms the default input method check for the next selection after every resume.
        checkSelectedIme = true;

        if (firstPostResume) {
            firstPostResume = false;
            promptEnableIme();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        Resources resource = getResources();
        Configuration config = resource.getConfiguration();
        DisplayMetrics metrics = resource.getDisplayMetrics();
        // On a screen that is wider than tall with a height under 500 dp, requests the opposite of
        // the current orientation. For example, 800 x 480 dp gives 480 < 800 and 480 < 500, so
        // landscape is switched to portrait.
        final int threshold = 500;
        final int heightDp = (int) (metrics.heightPixels / metrics.density);
        final int widthDp = (int) (metrics.widthPixels / metrics.density);
        if (heightDp < widthDp && heightDp < threshold) {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        // Rebuilt on every resume, so the list reflects the themes present at that moment.
        themeItems = new ArrayList<ThemeItem>();
        final String[] themeNames = resource.getStringArray(R.array.setting_material_theme);
        final int limit = themeNames.length;
        final ThemeBase[] themes = ThemeManager.getInstance().getAllThemes(true, getApplicationContext());
        // The first entries pair the preset names from resources with the first themes from
        // ThemeManager, which relies on getAllThemes returning at least as many themes as there
        // are names.
        for (int i = 0; i < limit; ++i) {
            themeItems.add(new ThemeItem(themeNames[i], themes[i], i + 1));
        }

        final ThemeGalleryAdapter adapter = new ThemeGalleryAdapter(this, themeItems);

        ThemeStorage.getSkinsDir(this);
        // Preview bitmaps are loaded at the gallery item size computed by the adapter.
        final ImageSize bitmapSize = new ImageSize(adapter.itemWidth, adapter.itemHeight);
        for (int i = limit; i < themes.length; ++i) {
            ThemeBase theme = themes[i];
            // Past the presets, only image themes are listed and other kinds are skipped, so a
            // list position can be smaller than its theme index.
            if (theme instanceof ImageTheme) {
                final ImageTheme imageTheme = (ImageTheme) theme;
                final Bitmap bmp = imageTheme.loadCustomBitmap(this, bitmapSize);
                final ThemeItem item = new ThemeItem(imageTheme, bmp, i);
                themeItems.add(item);
            }
        }

        final Gallery gallery = (Gallery) findViewById(R.id.theme_gallery);
        gallery.setAdapter(adapter);

        final PreferenceReader reader = new PreferenceReader(this);

        final int newThemeSetting = reader.getParsedInt(R.string.pref_new_theme, 1);
        // Setting 0 selects the first image theme whose name matches the stored custom name;
        // without a match the gallery keeps its default selection.
        if (newThemeSetting == 0) {
            // Custom Theme
            int size = themeItems.size();
            for (int i = 0; i < size; ++i) {
                final ThemeItem item = themeItems.get(i);
                if (i >= limit
                        && item.getName().equals(reader.getStringByKey("custom_theme_name", ""))) {
                    gallery.setSelection(i);
                    break;
                }
            }
        } else {
            // Settings from 2 up to the list size select position setting - 1, matching
            // selectItem's one-based mapping; setting 1 and every other value select position 0.
            if (newThemeSetting > 1 && newThemeSetting <= themeItems.size()) {
                gallery.setSelection(newThemeSetting - 1, false);
            } else {
                gallery.setSelection(0, true);
            }
        }
    }

    /**
     * Supplies ThemeItemView cells over the shared themeItems list; onResume also uses its cell
     * size to load the preview bitmaps.
     */
    private static final class ThemeGalleryAdapter extends BaseAdapter {
        private final Context context;
        private final List<ThemeItem> items;
        final int itemWidth;
        final int itemHeight;

        public ThemeGalleryAdapter(Context context, List<ThemeItem> items) {
            this.context = context;
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The width is the smaller of 200/480 of the screen width and 150 dp, and the height
            // the smaller of 36% of the screen height and 150 dp. At 1080 x 1920 px with density
            // 3, that gives min(450, 450) = 450 and min(691, 450) = 450.
            itemWidth = Math.min(metrics.widthPixels * 200 / 480, (int) (150 * metrics.density));
            itemHeight = Math.min(metrics.heightPixels * 36 / 100, (int) (150 * metrics.density));
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the item object's hashCode, which ThemeItem does not override.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ThemeItem item = items.get(position);
            View itemView;
            // A recycled cell is reused and rebound; a new one gets the fixed item size as its
            // gallery layout params.
            if (convertView instanceof ThemeItemView) {
                itemView = convertView;
            } else {
                itemView = new ThemeItemView(context);
                itemView.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
            }
            ((ThemeItemView) itemView).setItem(item);
            return itemView;
        }
    }
}
