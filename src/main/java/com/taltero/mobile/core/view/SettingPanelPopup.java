/*
 * Quick-settings panel built on MenuPopup. It shows up to seven toggle icons, chosen by
 * orientation and keyboard availability, three to a row in panelParent. A seek bar sets either
 * keyboard transparency or the transparent skin's foreground gray. A tap on a toggle flips it and
 * dismisses at once. dismiss then saves each changed toggle under its label resource key and
 * applies follow-up actions: margins, auto-commit, fullscreen mode, and a reload of settings. Seek
 * bar moves are saved immediately and refresh the input view. The window grows by one item height
 * per row and shrinks when the seek bar is hidden.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltero.mobile.core.common.AnalyticsHelper;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.CustomSkin;
import com.taltero.mobile.core.theme.ThemeStorage;
import com.taltero.mobile.core.view.PopupListMenu.ItemClickListener;
import com.justsystems.atokmobile.pv.service.R;

import androidx.preference.PreferenceManager;
import app.prefs.PreferenceWriter;
import analytics.Analytics;

import java.io.File;

public final class SettingPanelPopup extends MenuPopup
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * One toggle: its icon view, its state when the panel opened, and the string resource that
     * both labels it and serves as its preference key.
     */
    private static class PanelItem {

        private PanelItem(final Context context, final KeyboardSettings settings,
                final int id, final int orientation) {
            this.labelRes = getLabelId(id, orientation);
            this.initiallyChecked = getInitialState(settings, id, orientation);

            final Resources res = context.getResources();
            final Drawable chkdraw = res.getDrawable(getCheckedIcon(id));
            final Drawable unchkdraw = res.getDrawable(getUncheckedIcon(id));

            imageView = new CheckedImageView(context, chkdraw, unchkdraw);

            // Only the split item uses the unchecked background for both states, so its background
            // stays the same whether checked or not.
            if (hasBackground(id)) {
                imageView.setBackgroundDrawable(
                        res.getDrawable(R.drawable.setting_panel_item_back_checked),
                        res.getDrawable(R.drawable.setting_panel_item_back_unchecked)
                );
            } else {
                final Drawable unchk = res.getDrawable(R.drawable.setting_panel_item_back_unchecked);
                imageView.setBackgroundDrawable(unchk, unchk);
            }

            // Offset so each view gets a distinct non-zero id, 100 to 106. RelativeLayout treats a
            // rule subject of 0 as false, so a view with id 0 could not act as a RIGHT_OF or BELOW
            // anchor.
            imageView.setId(id + 100);
        }

        static boolean isInitiallyChecked(final PanelItem item) {
            return item.initiallyChecked;
        }

        static CheckedImageView getImageView(final PanelItem item) {
            return item.imageView;
        }

        static int getLabelRes(final PanelItem item) {
            return item.labelRes;
        }

        private int getCheckedIcon(final int id) {
            switch (id) {
            case ID_HEIGHT_ADJUSTER:
                return R.drawable.menu_ic_height_adjuster_checked;

            case ID_FLOATING_KEYBOARD:
                return R.drawable.menu_ic_floating_kbd_checked;

            case ID_LEARNING:
                return R.drawable.menu_ic_learning_checked;

            case ID_FULLSCREEN:
                return R.drawable.menu_ic_auto_fullscreen_checked;

            case ID_AUTO_SPACE:
                return R.drawable.menu_ic_auto_space_checked;

            case ID_DIRECT_INPUT:
                return R.drawable.menu_ic_direct_input_checked;

            case ID_SEPARATED:
                return R.drawable.menu_ic_separated;
            }

            return 0;
        }

        private int getUncheckedIcon(final int id) {
            switch (id) {
            case ID_HEIGHT_ADJUSTER:
                return R.drawable.menu_ic_height_adjuster_unchecked;

            case ID_FLOATING_KEYBOARD:
                return R.drawable.menu_ic_floating_kbd_unchecked;

            case ID_LEARNING:
                return R.drawable.menu_ic_learning_unchecked;

            case ID_FULLSCREEN:
                return R.drawable.menu_ic_auto_fullscreen_unchecked;

            case ID_AUTO_SPACE:
                return R.drawable.menu_ic_auto_space_unchecked;

            case ID_DIRECT_INPUT:
                return R.drawable.menu_ic_direct_input_unchecked;

            case ID_SEPARATED:
                return R.drawable.menu_ic_separatable;
            }

            return 0;
        }

        /**
         * Full-screen shows only outside portrait. Auto-space needs the ten-key keyboard and is
         * hidden when QWERTY is available with direct alpha on. Height adjuster and learning
         * always show. Direct input needs both keyboards. The split item needs QWERTY, the tablet
         * QWERTY flag for this orientation, and split not yet on.
         */
        static boolean shouldShow(final KeyboardSettings settings, final int id,
                final int orientation, final boolean tenkey, final boolean qwerty) {
            final boolean ret;

            switch (id) {
            case ID_FULLSCREEN:
                ret = orientation != Configuration.ORIENTATION_PORTRAIT;
                break;

            case ID_AUTO_SPACE:
                ret = tenkey && ! (qwerty && settings.isDirectAlpha());
                break;

            case ID_HEIGHT_ADJUSTER:
            case ID_LEARNING:
                ret = true;
                break;

            case ID_DIRECT_INPUT:
                ret = tenkey
                        && qwerty;
                break;

            case ID_SEPARATED:
                ret = qwerty
                        && (orientation == Configuration.ORIENTATION_PORTRAIT
                                ? settings.isQwertyTabletPort() : settings.isQwertyTabletLand())
                        && ! settings.isSeparateQwerty();
                break;

            case ID_FLOATING_KEYBOARD:
                final boolean ignoreQwerty =
                        BaseAtokInputMethodService.getInstance().isFullscreenMode();
                final boolean alreadyFloating = settings.isFloatingKeyboard(orientation);
                final boolean canUseFloating = qwerty
                        ? orientation == Configuration.ORIENTATION_PORTRAIT
                            ? settings.isQwertyTabletPort() : settings.isQwertyTabletLand()
                        : orientation == Configuration.ORIENTATION_PORTRAIT
                            ? settings.isTenkeyTabletPort() : settings.isTenkeyTabletLand();

                // Floating shows only when settings are not blocked and the service is not in
                // fullscreen mode. Even then it needs floating already on, or the tablet flag for
                // this orientation off. canUseFloating reads the QWERTY flags when QWERTY is
                // available and the ten-key flags otherwise.
                ret = ! CompatUtils.isSettingsBlocked()
                        && ! ignoreQwerty
                        && (alreadyFloating || !canUseFloating);
                break;

            default:
                ret = false;
            }

            return ret;
        }

        /**
         * The split item starts from whether the keyboard is visible, not from a stored setting.
         * Floating reads the land flag for any orientation other than portrait.
         */
        private boolean getInitialState(final KeyboardSettings settings,
                                        final int id, final int orientation) {
            final boolean ret;

            switch (id) {
            case ID_HEIGHT_ADJUSTER:
                ret = settings.isSipAdjuster();
                break;

            case ID_FLOATING_KEYBOARD:
                ret = orientation != Configuration.ORIENTATION_PORTRAIT
                        ? settings.isFloatingLand() : settings.isFloatingPort();
                break;

            case ID_LEARNING:
                ret = settings.isLearning();
                break;

            case ID_FULLSCREEN:
                ret = settings.isAutoFullscreen(orientation);
                break;

            case ID_AUTO_SPACE:
                ret = settings.isAutoSpace();
                break;

            case ID_DIRECT_INPUT:
                ret = settings.isDirectAlpha();
                break;

            case ID_SEPARATED:
                ret = BaseAtokInputMethodService.getInstance().isKeyboardVisible();
                break;

            default:
                ret = false;
            }

            return ret;
        }

        private boolean hasBackground(final int id) {
            final boolean ret;

            switch (id) {
            case ID_SEPARATED:
                ret = false;
                break;

            default:
                ret = true;
            }

            return ret;
        }

        private boolean isChanged() {
            return imageView.isChecked() != initiallyChecked;
        }

        /**
         * The split item gets 0, so dismiss saves nothing for it. Fullscreen and floating pick the
         * port or land key by orientation, so a change lands in that orientation's own preference.
         */
        private static int getLabelId(final int id, final int orientation) {
            final int ret;

            switch (id) {
            case ID_AUTO_SPACE:
                ret = R.string.pref_auto_space;
                break;

            case ID_FULLSCREEN:
                ret = orientation == Configuration.ORIENTATION_PORTRAIT
                        ? R.string.pref_sip_auto_fullscreen_port
                        : R.string.pref_sip_auto_fullscreen_land;
                break;

            case ID_FLOATING_KEYBOARD:
                ret = orientation == Configuration.ORIENTATION_PORTRAIT
                        ? R.string.pref_sip_floating_kbd_port
                        : R.string.pref_sip_floating_kbd_land;
                break;

            case ID_DIRECT_INPUT:
                ret = R.string.pref_kbd_qwerty_direct_alpha;
                break;

            case ID_LEARNING:
                ret = R.string.pref_learning;
                break;

            case ID_HEIGHT_ADJUSTER:
                ret = R.string.pref_sip_adjuster;
                break;

            case ID_SEPARATED:
                ret = 0;
                break;

            default:
                ret = 0;
            }

            return ret;
        }

        static boolean hasChanged(final PanelItem item) {
            return item.isChanged();
        }

        private final boolean initiallyChecked;

        private final CheckedImageView imageView;

        private final int labelRes;

    }

    /**
     * Item ids double as the loop index 0 to 6 in the constructor, dismiss and onClick, and as
     * keys in items.
     */
    private static final int ID_HEIGHT_ADJUSTER = 0;

    private static final int ID_FLOATING_KEYBOARD = 1;

    private static final int ID_LEARNING = 2;

    private static final int ID_FULLSCREEN = 3;

    private static final int ID_AUTO_SPACE = 4;

    private static final int ID_DIRECT_INPUT = 5;

    private static final int ID_SEPARATED = 6;

    /**
     * Holds only the items shown, keyed by id; get returns null for hidden ids, which every loop
     * checks.
     */
    private final SparseArray<PanelItem> items = new SparseArray<PanelItem>();

    private BaseAtokInputMethodService service;

    /**
     * Non-null only when the panel opened with floating on and the transparent keyboard off. It
     * decides whether seek bar moves edit the skin or the transparency preference.
     */
    private CustomSkin transparencyTheme;

    @SuppressWarnings("deprecation")
    public SettingPanelPopup(final View contentView,
            final ItemClickListener listener, final int anim) {
        super(contentView, listener, anim);

        service = BaseAtokInputMethodService.getInstance();

        final KeyboardSettings settings = service.getSettings();
        final Resources res = service.getResources();
        final int orientation = res.getConfiguration().orientation;

        final boolean tenkey = settings.isTenkeyAvailable();
        final boolean qwerty = settings.isQwertyAvailable();
        final int w = res.getDimensionPixelSize(R.dimen.setting_panel_menu_width);
        final int h = res.getDimensionPixelSize(R.dimen.setting_panel_menu_height);
        final int px = res.getDimensionPixelSize(R.dimen.setting_panel_padding_left);
        final int py = res.getDimensionPixelSize(R.dimen.setting_panel_padding_top);
        final RelativeLayout pparent = (RelativeLayout) contentView.findViewById(R.id.panelParent);

        // Without panelParent the constructor stops here: no items, no seek bar setup, and the
        // height set by MenuPopup is kept.
        if (pparent == null) {
            return;
        }

        int padjust = 0;

        // Items are added in id order, so grid position follows the order of the visible ids.
        for (int i = 0; i < 7; ++ i) {
            if (! PanelItem.shouldShow(settings, i, orientation, tenkey, qwerty)) {
                continue;
            }

            final PanelItem item = new PanelItem(service, settings, i, orientation);
            final CheckedImageView iview = PanelItem.getImageView(item);
            iview.setOnClickListener(this);
            iview.setPadding(px, py, px, py);
            iview.setChecked(PanelItem.isInitiallyChecked(item));

            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            // Rules are computed before addView, so the child count layoutItem reads is this
            // item's own index.
            layoutItem(params, pparent, iview);
            pparent.addView(iview, params);
            items.put(i, item);
        }

        // 透明度
        final SeekBar tlevel = (SeekBar) contentView.findViewById(R.id.transparency);

        if (settings.isFloatingKeyboard(orientation)) {
            if (settings.isTransparentKeyboard()) {
                // 透明度
                final int tval = (int) (100.0f * settings.getKeyScale(orientation));
                // Example: key scale 0.5 gives tval 50 and progress 30. The bar spans 0 to 60, and
                // onProgressChanged saves progress + 20, so 20 to 80 is stored.
                tlevel.setMax(60);
                tlevel.setProgress(tval - 20);
                // The listener is attached after setProgress, here and in the skin branch, so the
                // starting value is not written back.
                tlevel.setOnSeekBarChangeListener(this);
            } else {
                // スキンの前景色
                // タイトル変更
                final TextView title = (TextView) contentView.findViewById(R.id.transparencyTitle);
                title.setText(R.string.key_front_color);
                final Context context = contentView.getContext();
                final File dir = ThemeStorage.getSkinsDir(context);
                // Loads the saved transparent skin from the skins directory; the 0 to 255 bar
                // starts at its foreground red value.
                transparencyTheme = new CustomSkin(dir, -8355712);
                transparencyTheme.load("transparent");

                final int fgray = transparencyTheme.foregroundRed();
                tlevel.setMax(255);
                tlevel.setProgress(fgray);
                tlevel.setOnSeekBarChangeListener(this);
            }
        } else {
            // When floating is off, the title and bar are hidden. Their heights were measured when
            // MenuPopup's constructor measured the content, and are subtracted from the window
            // height below.
            final View title = contentView.findViewById(R.id.transparencyTitle);
            padjust += title.getMeasuredHeight() + tlevel.getMeasuredHeight();
            title.setVisibility(View.GONE);
            tlevel.setVisibility(View.GONE);
        }

        // Example: five items give ceil(5 / 3) = 2 rows, so with h 80 the height grows by 160,
        // minus padjust. The count covers every child of panelParent.
        final int l = (int) Math.ceil(pparent.getChildCount() / 3.0);
        setHeight(getHeight() + h * l - padjust);
    }

    /**
     * Column comes from count % 3 and row from count / 3, where count is this item's index among
     * panelParent's children. Example: count 4 is column 1, placed right of child 3 and below
     * child 1. The divider flags differ per column.
     */
    private void layoutItem(final RelativeLayout.LayoutParams params,
            final RelativeLayout pparent, final CheckedImageView iview) {
        final int count = pparent.getChildCount();

        switch (count % 3) {
        case 0:
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iview.setDivider(false, false, true, true);
            break;

        case 1:
            params.addRule(RelativeLayout.RIGHT_OF, pparent.getChildAt(count - 1).getId());
            iview.setDivider(true, false, true, true);
            break;

        case 2:
            params.addRule(RelativeLayout.RIGHT_OF, pparent.getChildAt(count - 1).getId());
            iview.setDivider(true, false, false, true);
            break;
        }

        if (count / 3 != 0) {
            params.addRule(RelativeLayout.BELOW, pparent.getChildAt(count - 3).getId());
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
    }

    /**
     * Closes the window first, then applies changes. This runs on every dismiss path: toggle taps,
     * menu buttons, Back, Home, and the backdrop.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        // 設定処理
        boolean hasChanged = false;

        // 変更箇所を先に処理
        for (int i = 0; i < 7; ++ i) {
            final PanelItem item = items.get(i);

            // Saves each changed toggle's new state under its label key; an item whose label is 0
            // is skipped here and handled further down.
            if (item != null && PanelItem.hasChanged(item)) {
                hasChanged = true;

                final int res = PanelItem.getLabelRes(item);

                if (res != 0) {
                    PreferenceWriter.saveBoolean(service, res, PanelItem.getImageView(item).isChecked());
                }
            }
        }

        // When nothing changed, the input view is not refreshed and settings are not reloaded.
        if (! hasChanged) {
            // 処理ここまで
            return;
        }

        // FLOATING KBD
        PanelItem item = items.get(ID_FLOATING_KEYBOARD);

        if (item != null && PanelItem.hasChanged(item)) {
            final boolean portrait =
                    service.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT;

            // Turning floating on forces margins and shows a message only while
            // pref_floating_on_count is below 3, so stored counts 0, 1 and 2 each show it once.
            // Turning floating off resets margins.
            if (! PanelItem.isInitiallyChecked(item)) {
                KeyboardSettings.forceMargins(service, portrait);

                // メッセージ表示
                final SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
                final String key = service.getResources().getString(R.string.pref_floating_on_count);
                final int count =  prefs.getInt(key, 0);

                if (count < 3) {
                    service.getViewController().updateLayoutSize(R.string.quick_setting_msg_to_floating, 5);
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(key, count + 1);
                    editor.commit();
                }
            } else {
                KeyboardSettings.resetMargins(service, portrait);
            }

            // The analytics value is the new state: the negation of the initial one, since the
            // item changed.
            service.getViewController().getKeyboardState().clearKeyboardState(false);
            final Analytics analytics = Analytics.getInstance();
            if (portrait) {
                analytics.sendEvent(
                        service.getString(R.string.pref_sip_floating_kbd_port),
                        null,
                        Boolean.toString(! PanelItem.isInitiallyChecked(item)),
                        "atok_menu"
                );
            } else {
                analytics.sendEvent(
                        service.getString(R.string.pref_sip_floating_kbd_land),
                        null,
                        Boolean.toString(! PanelItem.isInitiallyChecked(item)),
                        "atok_menu"
                );
            }
        }

        // 入力キーボードビューを更新
        service.refreshInputView();

        // LEARNING
        item = items.get(ID_LEARNING);

        if (item != null && PanelItem.hasChanged(item)) {
            // If setAutoCommit rejects the new state, the preference saved above is overwritten
            // with the initial value.
            if (! service.setAutoCommit(PanelItem.getImageView(item).isChecked())) {
                PreferenceWriter.saveBoolean(service, PanelItem.getLabelRes(item),
                        PanelItem.isInitiallyChecked(item));
            }
        }

        // FULLSCREEN
        item = items.get(ID_FULLSCREEN);

        if (item != null && PanelItem.hasChanged(item)) {
            service.setFullscreenMode(PanelItem.getImageView(item).isChecked());
        }

        // SEPARATED
        item = items.get(ID_SEPARATED);

        // The split item has no preference; its change is applied by committing key code -90 to
        // the service.
        if (item != null && PanelItem.hasChanged(item)) {
            service.commitKey(-90, null);
        }

        // 終了
        service.reloadSettings();
    }

    /**
     * Finds which item's icon was tapped, flips it and dismisses at once, so the change is saved
     * and applied in that same tap. Turning the height adjuster on first sends an analytics screen
     * event when analytics is available. Other views fall through to MenuPopup.onClick.
     */
    public void onClick(final View v) {
        for (int i = 0; i < 7; ++ i) {
            final PanelItem item = items.get(i);

            if (item != null && v == PanelItem.getImageView(item)) {
                if (i == ID_HEIGHT_ADJUSTER && ! PanelItem.isInitiallyChecked(item)) {
                    if (AnalyticsHelper.isAvailable()) {
                        AnalyticsHelper.sendAtokMenuScreen();
                    }
                }

                PanelItem.getImageView(item).toggle();
                dismiss();

                return;
            }
        }

        super.onClick(v);
    }

    /**
     * With a skin loaded, progress is the foreground gray saved to the transparent skin. Otherwise
     * progress + 20 is saved as the transparency preference; for example, 30 saves 50. Every
     * change refreshes the input view.
     */
    public void onProgressChanged(final SeekBar view, final int progress,
            final boolean fromUser) {
        if (transparencyTheme != null) {
            transparencyTheme.setForegroundGray(progress);
            transparencyTheme.save("transparent");
        } else {
            PreferenceWriter.saveInt(service, R.string.pref_sip_transparency, progress + 20);
        }

        service.refreshInputView();
    }

    public void onStartTrackingTouch(final SeekBar seekBar) { }

    public void onStopTrackingTouch(final SeekBar seekBar) { }

}
