/*
 * Shows the built-in and custom keyboard themes in a horizontally scrolling gallery, stores the
 * chosen theme in shared preferences and asks the running input method to redraw so the keyboard
 * previews it. onCreate takes a snapshot of the theme preferences, and Cancel writes that snapshot
 * back through saveThemePrefs. onResume rebuilds the list of theme items and restores the stored
 * selection. Gallery selection events are debounced through a Handler: 500 ms after the last one,
 * selectThemeView highlights the item, moves the bracket indicator and page dots, saves the choice
 * and shows the soft input again. The nested views draw the page dots, the selection bracket and
 * each theme thumbnail.
 */
package com.taltero.mobile.core.theme;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.common.AnalyticsHelper;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.ImageSize;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import config.AppBridge;
import dialog.DialogFactory;
import app.prefs.PreferenceReader;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance handles the gallery's item events, the simple-design checkbox and every button
 * click, telling the buttons apart by view id in onClick.
 */
public class ThemeSelectionActivity extends ThemedActivity
        implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Snapshot of the stored theme index, read in onCreate and written back unchanged when the
	 * user cancels.
	 */
	private int themeIndex;
	private String customThemeName;
	private boolean simpleTaste;
	/**
	 * The currently highlighted gallery view; onItemClick compares it by identity to detect a tap
	 * on the item that is already selected.
	 */
	private View selectedView;
	private SelectionBracketView selectionIndicator;
	private PageIndicatorView pageIndicator;
	/**
	 * Rebuilt on each onResume: first one ThemeItem per built-in name from the string array, then
	 * one per image theme.
	 */
	private List themeItems;
	private int themeSetType;
	/**
	 * Set in onCreate so that the first refresh of the running input method also hides its window
	 * once.
	 */
	private boolean shouldHideImeWindow;
	private Button editButton;
	private Dialog dialog;
	/**
	 * True until the first onPostResume, so the enable prompt runs at most once for each activity
	 * instance.
	 */
	private boolean imeEnablePending = true;
	/**
	 * Set back to true on every onPostResume and cleared by the first selection, so the input
	 * method picker is offered at most once per resume.
	 */
	private boolean imePickerPending = true;

	// Applies a gallery selection once the user has stopped scrolling.
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj holds the gallery view and arg1 its position, as packed in onItemSelected;
			// the indicator faded out there fades back in here.
			selectThemeViewOf(ThemeSelectionActivity.this, (View) msg.obj, msg.arg1);
			getSelectionIndicator(ThemeSelectionActivity.this).fadeIn();
		}
	};

	/**
	 * Static accessor that the anonymous handler uses to reach the indicator.
	 */
	static SelectionBracketView getSelectionIndicator(ThemeSelectionActivity themeSelectionActivity) {
		return themeSelectionActivity.selectionIndicator;
	}

	static void selectThemeViewOf(ThemeSelectionActivity themeSelectionActivity, View view, int position) {
		themeSelectionActivity.selectThemeView(view, position);
	}

	/**
	 * Walks the enabled input methods and returns true as soon as one has a service name equal to
	 * the canonical name of the configured service class; it returns false when the list has no
	 * match.
	 */
	private boolean isAtokImeEnabled() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		for (InputMethodInfo inputMethodInfo : inputMethodManager
				.getEnabledInputMethodList()) {
			if (AppBridge.inputMethodServiceClass
					.getCanonicalName().equals(inputMethodInfo.getServiceName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs only when this input method is not enabled: it shows a toast that names the input
	 * method and opens the system input method settings.
	 */
	private void promptEnableIme() {
		if (isAtokImeEnabled()) {
			return;
		}
		Resources resources = getResources();
		String atokName = resources
				.getString(R.string.ime_name);
		Toast.makeText(this, resources.getString(R.string.enable_atok, new Object[]{atokName}), Toast.LENGTH_LONG)
				.show();
		CompatUtils.openInputMethodSettings(this);
	}

	/**
	 * Runs only when this input method is enabled but is not the default. It compares the default
	 * id from secure settings with this input method's id and, on a mismatch, shows a toast and
	 * the system picker.
	 */
	private void promptSelectIme() {
		if (!isAtokImeEnabled()) {
			return;
		}
		String defaultImeId = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		// The id has one of two shapes: "<app package>/<full class name>" when the trial has
		// expired and the app package differs from the class package, otherwise "<class
		// package>/.<simple name>".
		Class cls = AppBridge.inputMethodServiceClass;
		// Input method id of this IME in the form "package/class"
		String atokImeId = ((CompatUtils.isTrialExpired() && !getPackageName().equals(cls.getPackage().getName()))
				? getPackageName() + "/" + cls.getName() : cls.getPackage().getName() + "/." + cls.getSimpleName());
		if (atokImeId.equals(defaultImeId)) {
			return;
		}
		Resources resources = getResources();
		String atokName = resources
				.getString(R.string.ime_name);
		Toast.makeText(this, resources.getString(R.string.select_atok, new Object[]{atokName}),
				Toast.LENGTH_LONG).show();
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
	}

	/**
	 * Only image themes count as custom; the Edit button is enabled for these alone, and they are
	 * the only ones the editor is opened for.
	 */
	private static boolean isCustomTheme(ThemeItem themeItem) {
		return themeItem.getTheme() instanceof ImageTheme;
	}

	/**
	 * Hides the soft keyboard from the hidden edit text before leaving. In the main process, a
	 * recent save reported by ThemeStorage shows a message instead of the editor. In any other
	 * process the editor intent is started directly.
	 */
	private void openThemeEditor(String themeName) {
		EditText editText = (EditText) findViewById(R.id.theme_invisible_text);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(editText.getWindowToken(), 1);
		if (CompatUtils.isMainProcess()) {
			if (ThemeStorage.isRecentlySaved(getApplicationContext())) {
				showMessageDialog(R.string.dialog_message_custom_theme_saving);
				return;
			} else {
				startActivity(AppBridge.createThemeEditorIntent(this, themeName));
				return;
			}
		}
		startActivity(AppBridge.createThemeEditorIntent(this, themeName));
	}

	/**
	 * Highlights the new item and clears the old one, then moves the bracket and page dots. Next
	 * it stores the choice, redraws the running keyboard and requests the soft input on the hidden
	 * edit text so the keyboard shows the new theme.
	 */
	private void selectThemeView(View itemView, int position) {
		View view = this.selectedView;
		if (view != itemView && (view instanceof ThemeItemView)) {
			((ThemeItemView) view).setItemSelected(false);
		}
		if (itemView instanceof ThemeItemView) {
			((ThemeItemView) itemView).setItemSelected(true);
		}
		// The bracket hides its left arrow at position 0 and its right arrow at the last position.
		this.selectionIndicator.showAt(itemView, position == 0, position == this.themeItems.size() - 1);
		this.selectedView = itemView;
		this.pageIndicator.update(position, this.themeItems.size());
		ThemeItem themeItem = (ThemeItem) this.themeItems.get(position);
		boolean debugLogEnabled = CompatUtils.isDebugLogEnabled();
		boolean isCustomTheme = isCustomTheme(themeItem);
		if (debugLogEnabled) {
			this.editButton.setEnabled(isCustomTheme);
		} else {
			this.editButton.setEnabled(isCustomTheme);
			if (isCustomTheme) {
				this.editButton.setTextColor(-12434878);
			} else {
				this.editButton.setTextColor(1682063938);
			}
		}
		ThemeManager themeManager = ThemeManager.getInstance();
		ThemeBase theme = themeItem.getTheme();
		// A built-in position is saved as a 1-based index; for example, position 2 with five
		// built-in themes saves index 3. An AddThemeEntry saves -1, and any other custom theme is
		// saved by its name.
		if (position < themeManager.getThemeCount(false)) {
			themeManager.saveThemeIndex(position + 1, this, false);
		} else if (theme instanceof AddThemeEntry) {
			themeManager.saveThemeIndex(-1, this, false);
		} else {
			themeManager.saveCustomThemeName(ThemeItem.getNameOf(themeItem), this, false);
		}
		refreshImeWindow();
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(
				(EditText) findViewById(R.id.theme_invisible_text), InputMethodManager.SHOW_IMPLICIT);
		// Only the first selection after each resume offers the input method picker.
		if (this.imePickerPending) {
			this.imePickerPending = false;
			promptSelectIme();
		}
	}

	/**
	 * Writes the snapshot taken in onCreate back over anything the selection or checkbox changed.
	 * The index and set type are stored as decimal strings to match the parsed reads, and commit
	 * writes synchronously before the caller finishes.
	 */
	private void saveThemePrefs() {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		edit.putString(getResources().getString(R.string.pref_theme),
				Integer.toString(this.themeIndex));
		edit.putString("custom_theme_name", this.customThemeName);
		edit.putBoolean(getResources().getString(R.string.pref_design_simple),
				this.simpleTaste);
		edit.putString(getResources().getString(R.string.pref_set_theme_type),
				Integer.toString(this.themeSetType));
		edit.commit();
	}

	/**
	 * Dismisses any dialog still showing, so only one is held in the dialog field; the OK button
	 * only closes the dialog.
	 */
	private void showMessageDialog(int messageResId) {
		Dialog dialog = this.dialog;
		if (dialog != null) {
			dialog.dismiss();
		}
		AlertDialog.Builder builder = DialogFactory.newBuilder(this);
		builder.setMessage(messageResId);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		this.dialog = builder.create();
		this.dialog.show();
	}

	/**
	 * Does nothing when no service instance exists, and the hide flag then stays set. Otherwise it
	 * redraws the input view. On the first such call it also hides the window if it is shown, and
	 * clears the flag in either case.
	 */
	private void refreshImeWindow() {
		BaseAtokInputMethodService instance = BaseAtokInputMethodService.getInstance();
		if (instance != null) {
			instance.refreshInputView();
			if (this.shouldHideImeWindow) {
				if (instance.isInputViewShown()) {
					instance.hideWindow();
				}
				this.shouldHideImeWindow = false;
			}
		}
	}

	/**
	 * Saves the simple design setting as soon as it changes, so the keyboard preview reflects it;
	 * Cancel later restores the snapshot value.
	 */
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		edit.putBoolean(getResources().getString(R.string.pref_design_simple),
				isChecked);
		edit.commit();
		refreshImeWindow();
	}

	/**
	 * OK only finishes, because each selection is already saved. Tapping the simple-design text
	 * toggles the checkbox, and that toggle reaches onCheckedChanged.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.theme_selection_ok) {
			finish();
		} else if (id == R.id.theme_edit) {
			ThemeItem themeItem = (ThemeItem) ((Gallery) findViewById(R.id.theme_gallery)).getSelectedItem();
			if (isCustomTheme(themeItem)) {
				openThemeEditor(themeItem.getName());
			}
		} else if (id == R.id.theme_simple_taste_text) {
			CheckBox checkBox = (CheckBox) findViewById(R.id.theme_simple_taste);
			checkBox.setChecked(!checkBox.isChecked());
		} else if (id == R.id.theme_selection_cancel) {
			// The pending selection message is removed first; otherwise a delayed selection could
			// save over the restored preferences.
			this.messageHandler.removeMessages(0);
			saveThemePrefs();
			finish();
		}
	}

	/**
	 * Reads the preference snapshot, with defaults of theme 1, an empty custom name, false and set
	 * type 1, then wires the views and adds the indicator views to the gallery frame.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Resources resources = getResources();
		PreferenceReader preferenceReader = new PreferenceReader(this);
		this.themeIndex = preferenceReader
				.getParsedInt(R.string.pref_theme, 1);
		this.customThemeName = preferenceReader
				.getStringByKey("custom_theme_name", "");
		this.simpleTaste = preferenceReader
				.getBoolean(R.string.pref_design_simple, false);
		this.themeSetType = preferenceReader
				.getParsedInt(R.string.pref_set_theme_type, 1);
		setContentView(R.layout.theme_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		EditText editText = (EditText) findViewById(R.id.theme_invisible_text);
		editText.setImeOptions(editText.getImeOptions() | 268435456);
		Gallery gallery = (Gallery) findViewById(R.id.theme_gallery);
		gallery.setOnItemClickListener(this);
		gallery.setOnItemSelectedListener(this);
		CheckBox checkBox = (CheckBox) findViewById(R.id.theme_simple_taste);
		checkBox.setChecked(preferenceReader
				.getBoolean(R.string.pref_design_simple, false));
		checkBox.setOnCheckedChangeListener(this);
		((LinearLayout) findViewById(R.id.theme_simple_taste_text)).setOnClickListener(this);
		this.editButton = (Button) findViewById(R.id.theme_edit);
		this.editButton.setOnClickListener(this);
		// mutate() gives this Drawable its own state, so the colour filter stays off other uses of
		// the system icon.
		Drawable editIcon = resources.getDrawable(android.R.drawable.ic_menu_edit).mutate();
		editIcon.setColorFilter(Color.rgb(0, 100, 0), PorterDuff.Mode.MULTIPLY);
		// The icon is a square at 1.5 times the button text size; a 16 px text size gives a 24 px
		// icon.
		int iconSize = (int) (this.editButton.getTextSize() * 1.5f);
		editIcon.setBounds(0, 0, iconSize, iconSize);
		this.editButton.setCompoundDrawables(editIcon, null, null, null);
		findViewById(R.id.theme_selection_ok).setOnClickListener(this);
		findViewById(R.id.theme_selection_cancel).setOnClickListener(this);
		this.selectionIndicator = new SelectionBracketView(this);
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.gallery_frame);
		int indicatorHeight = (int) (22.0f * resources.getDisplayMetrics().density);
		// The bracket is as tall as the text height plus 22 dp plus 14 dp; at density 2 that is
		// the text height plus 44 px plus 28 px.
		int bracketHeight =
				ThemeItemView.measureTextHeight() + indicatorHeight + ((int) (resources.getDisplayMetrics().density * 14.0f));
		frameLayout.addView(this.selectionIndicator,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bracketHeight, Gravity.CENTER_VERTICAL));
		this.pageIndicator = new PageIndicatorView(this);
		frameLayout.addView(this.pageIndicator,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, indicatorHeight, Gravity.BOTTOM));
		this.shouldHideImeWindow = !CompatUtils.isDebugLogEnabled();
	}

	/**
	 * When analytics is available, it reports the stored theme if that theme is positive and
	 * differs from the snapshot in index or set type. It reads the item name at index currentTheme
	 * - 1. After that it recycles the custom thumbnails; built-in items carry no bitmap.
	 */
	@Override
	protected void onDestroy() {
		if (AnalyticsHelper.isAvailable()) {
			PreferenceReader preferenceReader = new PreferenceReader(this);
			int currentTheme =
					preferenceReader.getParsedInt(R.string.pref_theme, 1);
			int currentThemeType =
					preferenceReader.getParsedInt(R.string.pref_set_theme_type, 1);
			if (currentTheme > 0
					&& (this.themeIndex != currentTheme || this.themeSetType != currentThemeType)) {
				AnalyticsHelper.changeInputTheme(getIntent(),
						ThemeItem.getNameOf((ThemeItem) this.themeItems.get(currentTheme - 1)));
			}
		}
		if (this.themeItems != null) {
			int size = this.themeItems.size();
			for (int i = 0; i < size; i++) {
				Bitmap bitmap = ((ThemeItem) this.themeItems.get(i)).getBitmap();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
		super.onDestroy();
	}

	/**
	 * A tap on an already selected image theme opens its editor. Any other tap cancels the pending
	 * debounce message and applies the selection at once.
	 */
	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		this.messageHandler.removeMessages(0);
		if (view == this.selectedView) {
			ThemeBase theme = ((ThemeItem) this.themeItems.get(position)).getTheme();
			if (theme instanceof ImageTheme) {
				openThemeEditor(((ImageTheme) theme).getThemeName());
				return;
			}
		}
		selectThemeView(view, position);
	}

	/**
	 * Each selection cancels the previous pending message, fades the bracket and disables Edit,
	 * then queues a message 500 ms later. Flinging past three items within 300 ms therefore
	 * applies only the last one, 500 ms after it was reached.
	 */
	@Override
	public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
		this.messageHandler.removeMessages(0);
		this.selectionIndicator.fadeOut();
		this.editButton.setEnabled(false);
		if (!CompatUtils.isDebugLogEnabled()) {
			this.editButton.setTextColor(1682063938);
		}
		Handler handler = this.messageHandler;
		handler.sendMessageDelayed(handler.obtainMessage(0, position, 0, view), 500);
	}

	@Override
	public void onNothingSelected(AdapterView adapterView) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		refreshImeWindow();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// onPostResume runs after onResume, so the prompts appear once the gallery is restored.
		this.imePickerPending = true;
		if (this.imeEnablePending) {
			this.imeEnablePending = false;
			promptEnableIme();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Resources resources = getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		float density = displayMetrics.density;
		// Example: an 800x480 px screen at density 1.5 measures 533x320 dp; 320 is below both 533
		// and 500, so the orientation is switched.
		int heightDp = (int) (displayMetrics.heightPixels / density);
		// Small landscape screens are switched to the other orientation
		if (heightDp < ((int) (displayMetrics.widthPixels / density)) && heightDp < 500) {
			Configuration configuration = resources.getConfiguration();
			if (configuration.orientation == 2) {
				setRequestedOrientation(1);
			} else if (configuration.orientation == 1) {
				setRequestedOrientation(0);
			}
		}
		this.themeItems = new ArrayList();
		String[] stringArray =
				resources.getStringArray(R.array.setting_theme);
		int length = stringArray.length;
		// The built-in items index allThemes from 0 in string array order and carry 1-based
		// positions.
		ThemeBase[] allThemes = ThemeManager.getInstance().getAllThemes(false, getApplicationContext());
		int index = 0;
		for (String themeName : stringArray) {
			this.themeItems
					.add(new ThemeItem(themeName, allThemes[index], index + 1));
			index++;
		}
		ThemeAdapter themeAdapter = new ThemeAdapter(this, this.themeItems);
		ThemeStorage.getSkinsDir(this);
		// Custom thumbnails are loaded at the adapter's item size.
		ImageSize imageSize = new ImageSize(themeAdapter.itemWidth, themeAdapter.itemHeight);
		// The scan starts just past the built-in names, and only ImageTheme entries become items.
		// Their position is their 0-based index in allThemes.
		while (length < allThemes.length) {
			ThemeBase themeBase = allThemes[length];
			if (themeBase instanceof ImageTheme) {
				ImageTheme imageTheme = (ImageTheme) themeBase;
				this.themeItems.add(new ThemeItem(imageTheme,
						imageTheme.loadCustomBitmap(this, imageSize), length));
			}
			length++;
		}
		Gallery gallery =
				(Gallery) findViewById(R.id.theme_gallery);
		gallery.setAdapter(themeAdapter);
		PreferenceReader preferenceReader = new PreferenceReader(this);
		int parsedInt = preferenceReader
				.getParsedInt(R.string.pref_theme, 1);
		// A stored 0 means a custom theme, which is found by name among the entries after the
		// built-in ones. A value of 1 or less, including -1, or one past the list selects the
		// first item with animation. Otherwise, for example, a stored 3 selects index 2.
		if (parsedInt == 0) {
			int size = this.themeItems.size();
			for (int i = 0; i < size; i++) {
				ThemeItem themeItem = (ThemeItem) this.themeItems.get(i);
				if (i >= stringArray.length && themeItem.getName().equals(
						preferenceReader.getStringByKey("custom_theme_name", ""))) {
					gallery.setSelection(i);
					break;
				}
			}
		} else if (parsedInt <= 1 || parsedInt > this.themeItems.size()) {
			gallery.setSelection(0, true);
		} else {
			gallery.setSelection(parsedInt - 1, false);
		}
		CheckBox checkBox =
				(CheckBox) findViewById(R.id.theme_simple_taste);
		// The checkbox is re-read on every resume, so changes made elsewhere show up here.
		checkBox.setChecked(preferenceReader
				.getBoolean(R.string.pref_design_simple, false));
	}

	/**
	 * Draws one dot per item in a centred row, with the selected dot coloured differently;
	 * update() sets both values and redraws.
	 */
	private static final class PageIndicatorView extends View {
		private final Paint dotPaint;
		private int selectedIndex;
		private int count;

		public PageIndicatorView(Context context) {
			super(context);
			this.dotPaint = new Paint();
			this.dotPaint.setAntiAlias(true);
		}

		void update(int selectedIndex, int count) {
			this.count = count;
			this.selectedIndex = selectedIndex;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (this.count != 0) {
				int width = getWidth();
				int height = getHeight();
				float density = getResources().getDisplayMetrics().density;
				float radius = 4.0f * density;
				float centerY = height / 2;
				float spacing = 16.0f * density;
				int count = this.count;
				// Dots that do not fit share the width instead; with a width of 100 px, 10 dots
				// and 32 px spacing, the spacing drops to 10 px.
				if (width <= count * spacing) {
					spacing = width / count;
				}
				// Starts at the leftmost dot so the row is centred. With 4 dots, 32 px spacing and
				// a width of 400, x starts at 200 - 1.5 * 32 = 152, giving dots at 152, 184, 216
				// and 248.
				float x = width / 2 - (count % 2 == 0 ? count / 2 - 0.5f : count / 2) * spacing;
				Paint paint = this.dotPaint;
				// With debug logging on, the selected dot gets a vertical gradient and the others
				// a flat colour; otherwise every dot is flat.
				if (CompatUtils.isDebugLogEnabled()) {
					for (int i = 0; i < this.count; i++) {
						if (i == this.selectedIndex) {
							paint.setShader(
									new LinearGradient(0.0f, centerY - 6.0f, 0.0f, centerY + 6.0f, new int[]{-1447447, -8947849}, null, Shader.TileMode.CLAMP));
						} else {
							paint.setShader(null);
							paint.setColor(-9342607);
						}
						canvas.drawCircle(x, centerY, radius, paint);
						x += spacing;
					}
					return;
				}
				for (int i = 0; i < this.count; i++) {
					paint.setShader(null);
					if (i == this.selectedIndex) {
						paint.setColor(-9342607);
					} else {
						paint.setColor(1685156209);
					}
					canvas.drawCircle(x, centerY, radius, paint);
					x += spacing;
				}
			}
		}
	}

	/**
	 * Draws chevrons on either side of the selected gallery item. Only the fade-out has a
	 * listener, so onAnimationEnd hides the view only after a fade-out.
	 */
	private static final class SelectionBracketView extends View implements Animation.AnimationListener {
		private final Paint bracketPaint;
		private boolean leftEdge;
		private boolean rightEdge;
		private final Animation fadeInAnim;
		private final Animation fadeOutAnim;
		private int anchorWidth;

		public SelectionBracketView(Context context) {
			super(context);
			this.bracketPaint = new Paint();
			setVisibility(INVISIBLE);
			this.fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slow_fade_in);
			this.fadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.short_fade_out);
			this.fadeOutAnim.setAnimationListener(this);
		}

		void fadeOut() {
			// Skipped when a fade-out is already running or the view is not shown.
			if (getAnimation() != this.fadeOutAnim && isShown()) {
				clearAnimation();
				startAnimation(this.fadeOutAnim);
			}
		}

		void showAt(View view, boolean isFirst, boolean isLast) {
			if (view != null) {
				// Fades in the first time it is placed or while it is hidden. anchorWidth records
				// the selected item's width for onDraw.
				if (this.anchorWidth == 0 || !isShown()) {
					fadeIn();
				}
				this.anchorWidth = view.getWidth();
				// An edge flag is true when its arrow should be drawn, meaning the item is not at
				// that end of the list.
				this.leftEdge = !isFirst;
				this.rightEdge = !isLast;
				invalidate();
			}
		}

		void fadeIn() {
			if (getAnimation() != this.fadeInAnim) {
				clearAnimation();
				setVisibility(VISIBLE);
				startAnimation(this.fadeInAnim);
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			setVisibility(INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		/**
		 * Chevrons are 14 dp tall and 8 dp wide. They sit 70 dp left of the item's left edge and
		 * 68 dp right of its right edge. Each drawLines call draws two segments that meet at
		 * middleY, so the left chevron points left and the right chevron points right.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			if (this.anchorWidth != 0) {
				float density = getResources().getDisplayMetrics().density;
				int size = (int) (14.0f * density);
				Paint paint = this.bracketPaint;
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(-13395457);
				paint.setStrokeWidth(1.5f * density);
				float arrowWidth = 8.0f * density;
				float left = (getWidth() - this.anchorWidth) / 2 - 70.0f * density - arrowWidth;
				float right = (getWidth() + this.anchorWidth) / 2 + 68.0f * density;
				float middleY = ((float) (size / 2)) + density;
				if (this.leftEdge) {
					float tipX = left + arrowWidth;
					canvas.drawLines(new float[]{left, middleY, tipX, density, left, middleY, tipX, density + ((float) size)}, paint);
				}
				if (this.rightEdge) {
					float tipX = right + arrowWidth;
					canvas.drawLines(new float[]{tipX, middleY, right, density, tipX, middleY, right, density + ((float) size)}, paint);
				}
			}
		}
	}

	/**
	 * Draws a theme thumbnail with its name below it. The text colour depends on the selection and
	 * the debug flag, and the border is thicker when the item is selected.
	 */
	private static final class ThemeItemView extends View {
		private Paint textPaint;
		private Paint fillPaint;
		private final float density;
		private boolean selected;
		private final RectF bounds;
		private ThemeItem item;
		private Paint strokePaint;

		public ThemeItemView(Context context) {
			super(context);
			this.textPaint = new TextPaint(1);
			this.fillPaint = new Paint();
			this.strokePaint = new Paint();
			this.bounds = new RectF();
			this.textPaint.setTextAlign(Paint.Align.CENTER);
			this.textPaint.setTextSize(17.33f * getResources().getDisplayMetrics().density);
			this.textPaint.setAntiAlias(true);
			this.strokePaint.setAntiAlias(false);
			this.strokePaint.setStyle(Paint.Style.STROKE);
			this.density = getResources().getDisplayMetrics().density;
		}

		/**
		 * Uses the unscaled 17.33 size, unlike the density-scaled view paint; onCreate uses the
		 * result to size the bracket.
		 */
		public static int measureTextHeight() {
			Paint paint = new Paint();
			paint.setTextSize(17.33f);
			paint.setFlags(32);
			Paint.FontMetrics fontMetrics = paint.getFontMetrics();
			return (int) (Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom) + fontMetrics.leading);
		}

		void setItemSelected(boolean itemSelected) {
			this.selected = itemSelected;
			invalidate();
		}

		/**
		 * Redraws only when a different item object is bound, so a recycled view showing the same
		 * item is not redrawn.
		 */
		public void bindItem(ThemeItem themeItem) {
			if (this.item != themeItem) {
				this.item = themeItem;
				invalidate();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int strokeColor;
			int height = getHeight();
			int width = getWidth();
			float density = this.density;
			if (this.selected) {
				if (CompatUtils.isDebugLogEnabled()) {
					this.textPaint.setColor(-1);
				} else {
					this.textPaint.setColor(-16777216);
				}
			} else if (CompatUtils.isDebugLogEnabled()) {
				this.textPaint.setColor(855638015);
			} else {
				this.textPaint.setColor(838860800);
			}
			Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
			float textHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom) + fontMetrics.leading;
			// The name's baseline sits half the text height plus 20 dp above the bottom.
			canvas.drawText(this.item.getName(), (float) (width / 2), (((float) height) - (textHeight / 2.0f)) - (20.0f * density), this.textPaint);
			// Thumbnail area: 2 dp in from the left, 15 dp down from the top and 4 dp in from the
			// right, with the text height plus 34 dp left below it.
			this.bounds.set(2.0f * density, 15.0f * density, (((float) width) - (4.0f * density)), (((float) height) - textHeight) - (34.0f * density));
			ThemeBase theme = this.item.getTheme();
			// Fill order: a flat rectangle when the theme is null; otherwise the bitmap scaled
			// into bounds if one exists, else a palette gradient, else a flat colour.
			if (theme == null) {
				this.fillPaint.setColor(-2130706433);
				canvas.drawRect(this.bounds, this.fillPaint);
			} else {
				Bitmap bitmap = this.item.getBitmap();
				if (bitmap == null) {
					int[] paletteColors = theme.getPaletteColors();
					if (paletteColors == null) {
						this.fillPaint.setColor(-2130706433);
					} else {
						this.fillPaint.setShader(new LinearGradient(0.0f, this.bounds.top, 0.0f,
								this.bounds.bottom, paletteColors, null, Shader.TileMode.CLAMP));
					}
					canvas.drawRect(this.bounds, this.fillPaint);
				} else {
					this.fillPaint.setColor(-1);
					canvas.drawBitmap(bitmap, null, this.bounds, this.fillPaint);
				}
			}
			if (this.selected) {
				this.strokePaint.setStrokeWidth(density * 2.0f);
				strokeColor = -13395457;
			} else {
				this.strokePaint.setStrokeWidth(density * 1.5f);
				strokeColor = -6710887;
			}
			this.strokePaint.setColor(strokeColor);
			canvas.drawRect(this.bounds, this.strokePaint);
		}
	}

	/**
	 * Immutable pairing of a theme with its display name. Built-in items take their name from the
	 * string array and have no bitmap; custom items take the image theme's own name and thumbnail.
	 */
	private static final class ThemeItem {
		private final String name;
		private final ThemeBase theme;
		private final int position;
		private final Bitmap bitmap;

		public ThemeItem(String name, ThemeBase theme, int position) {
			this.name = name;
			this.theme = theme;
			this.position = position;
			this.bitmap = null;
		}

		public ThemeItem(ImageTheme imageTheme, Bitmap bitmap, int position) {
			this.theme = imageTheme;
			this.name = imageTheme.getThemeName();
			this.position = position;
			this.bitmap = bitmap;
		}

		static String getNameOf(ThemeItem themeItem) {
			return themeItem.name;
		}

		static int getPositionOf(ThemeItem themeItem) {
			return themeItem.position;
		}

		public ThemeBase getTheme() {
			return this.theme;
		}

		public String getName() {
			return this.name;
		}

		public Bitmap getBitmap() {
			return this.bitmap;
		}
	}

	private static final class ThemeAdapter extends BaseAdapter {
		private final List items;
		private final Context context;
		final int itemWidth;
		final int itemHeight;

		public ThemeAdapter(Context context, List items) {
			this.context = context;
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			// Items are at most 150 dp square and smaller on small screens: 200/480 of the width,
			// 36% of the height. At 1080x1920 and density 3, the width is min(450, 450) and the
			// height min(691, 450).
			this.itemWidth = Math.min((displayMetrics.widthPixels * 200) / 480,
					(int) (displayMetrics.density * 150.0f));
			this.itemHeight = Math.min((displayMetrics.heightPixels * 36) / 100,
					(int) (displayMetrics.density * 150.0f));
			this.items = items;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// ThemeItem does not override hashCode, so the id is the object's identity hash.
			return (long) getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ThemeItem themeItem = (ThemeItem) this.items.get(position);
			// A view is reused only if it is already a ThemeItemView; new views get the fixed item
			// size as Gallery layout params.
			if (!(view instanceof ThemeItemView)) {
				view = new ThemeItemView(this.context);
				view.setLayoutParams(new Gallery.LayoutParams(this.itemWidth, this.itemHeight));
			}
			((ThemeItemView) view).bindItem(themeItem);
			return view;
		}
	}
}
