/*
 * Shows a popup for one suggestion from a candidate list and lets the user cycle it through
 * letter-case variants with two arrows, then decide, delete or send it to direct input. The
 * constructor inflates the layout, themes it, optionally keeps a tab bar, classifies the text's
 * case and builds the variant array with a starting position. showAtView sizes the window to the
 * available screen area and shows it above the input view. slideVariant moves position over the
 * variants, and decideCandidate maps the chosen variant back to a list entry or commits it with a
 * reading.
 */
package com.taltero.mobile.core.service;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.CandidateView2;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.BasePopup;
import com.taltero.mobile.core.view.TabTitleImageView;
import com.justsystems.atokmobile.pv.service.R;

public class SuggestionPopup extends BasePopup implements View.OnClickListener,
		TabHost.OnTabChangeListener, View.OnKeyListener {

	private TabTitleImageView selectedTabView;

	/**
	 * Scales the top padding of the button row in applyTheme, e.g. an outline padding of 8 px
	 * gives a top padding of (int) 10.0 = 10 px.
	 */
	protected static double paddingScale = 1.25;

	protected final Handler handler = new Handler();

	protected final BaseAtokInputMethodService inputService;
	protected final CandidateList candidateList;
	protected final String text;
	protected final int index;
	private final boolean isThemed;
	protected final int outlinePadding;
	protected final String[] variants;
	protected final int caseType;
	protected final ImageView leftArrow;
	protected final ImageView rightArrow;
	protected final Button decideButton;
	protected final Button removeButton;
	protected final ImageButton directButton;
	protected TextView suggestionText;
	protected TabHost tabHost;
	protected ScrollView contentScroll;
	/**
	 * Tab index last seen by onTabChanged, kept so the flag set on its left neighbour can be
	 * cleared on the next change.
	 */
	protected int currentTabIndex;
	/**
	 * Index into variants of the text shown; arrow visibility keeps it within 0 to variants.length
	 * - 1.
	 */
	protected int position;

	SuggestionPopup(final BaseAtokInputMethodService inputMethodService,
			final CandidateList candidateList, final String text, int index) {
		// Delegates with tabBar false, so the tab host is removed from the layout.
		this(inputMethodService, candidateList, text, index, false);
	}

	SuggestionPopup(final BaseAtokInputMethodService inputMethodService,
			final CandidateList candidateList, final String text, int index,
			boolean tabBar) {
		super(inputMethodService);

		this.inputService = inputMethodService;
		this.candidateList = candidateList;
		this.text = text;
		this.index = index;

		final CandidateView2 dimensions = inputMethodService
				.getSettings().getCandidateView();
		isThemed = BaseAtokInputMethodService.isThemed();
		final int resId = inputMethodService.getSettings().getCurrentTheme().isNewTheme() ? R.layout.new_popup_suggestion
				: R.layout.popup_suggestion;
		final View contentView = LayoutInflater.from(inputService).inflate(
				resId, null);
		// Read once and reused for the button row padding in applyTheme.
		outlinePadding = inputService.getResources().getDimensionPixelSize(
				R.dimen.popup_outline_padding);
		setContentView(contentView);

		suggestionText = (TextView) contentView.findViewById(R.id.Text);
		suggestionText.setText(text);

		leftArrow = (ImageView) contentView.findViewById(R.id.arrowLeft);
		leftArrow.setOnClickListener(this);

		rightArrow = (ImageView) contentView.findViewById(R.id.arrowRight);
		rightArrow.setOnClickListener(this);

		decideButton = (Button) contentView.findViewById(R.id.Decide);
		removeButton = (Button) contentView.findViewById(R.id.Remove);
		directButton = (ImageButton) contentView.findViewById(R.id.AtokDirect);

		tabHost = (TabHost) contentView.findViewById(R.id.tabhost);
		contentScroll = (ScrollView) contentView
				.findViewById(R.id.contentscroll);

		decideButton.setOnClickListener(this);
		removeButton.setOnClickListener(this);
		directButton.setOnClickListener(this);

		// Must run after suggestionText, decideButton and directButton are assigned, because
		// applyTheme reads all three.
		applyTheme(contentView, dimensions, outlinePadding);

		// Without a tab bar the tab host is detached from the root view, which must be a
		// LinearLayout for this cast.
		if (!tabBar) {
			((LinearLayout) contentView).removeView(tabHost);
		} else {
			setupTabs(dimensions);

			final TextView tmp = (TextView) contentView
					.findViewById(R.id.width_adjuster);
			tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					dimensions.normalFontHeight);
		}

		// text must be non-empty, since classifyCase reads textChars[0] unconditionally.
		final char[] textChars = text.toCharArray();
		caseType = classifyCase(textChars);
		if (caseType != -1) {
			leftArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
			variants = buildVariants(caseType, textChars);
			position = computeDefaultPosition(caseType);
			// The arrow on the side the position already sits at is hidden: "a" (case 1) gives
			// {"a", "A"} at 0 and hides the left arrow; "ABC" (case 2) gives {"abc", "Abc", "ABC"}
			// at 2 and hides the right one.
			if (position == 0) {
				leftArrow.setVisibility(View.INVISIBLE);
			} else if (position == variants.length - 1) {
				rightArrow.setVisibility(View.INVISIBLE);
			}
		} else {
			// For case -1 buildVariants returns only the text, so position 0 is its only valid
			// index.
			variants = buildVariants(caseType, textChars);
			position = 0;
		}

	}

	// Index of the original text within the variants built for the case type
	private int computeDefaultPosition(final int caseType) {
		// Case -1 falls to the default, matching the single-entry array buildVariants returns for
		// it.
		switch (caseType) {
		case 2:
		case 6:
			return 2;
		case 0:
		case 4:
		case 5:
		case 8:
		case 9:
		case 10:
		case 12:
			return 1;
		default:
			return 0;
		}
	}

	/**
	 * Only ASCII letters count as letters; returns -1 when there are none, 0 or 1 for a single
	 * upper or lower letter, and otherwise a code from whether the first char is upper, lower or
	 * neither and which cases follow it.
	 */
	private int classifyCase(final char[] textChars) {
		boolean singleChar = textChars.length == 1;
		char firstChar = textChars[0];
		boolean isFirstUpper = (('A' <= firstChar) && (firstChar <= 'Z'));
		boolean isFirstLower = (('a' <= firstChar) && (firstChar <= 'z'));
		boolean isFirstUpperOrLower = isFirstUpper || isFirstLower;
		if (singleChar) {
			if (isFirstUpper) {
				return 0;
			} else if (isFirstLower) {
				return 1;
			} else {
				return -1;
			}
		} else {
			// For a non-letter first char this starts true and isFollowingsAnyUpper starts false,
			// so cases 10 to 12 depend only on the following chars.
			boolean isFollowingsAllUpper = !isFirstLower;
			boolean isFollowingsAnyUpper = isFirstUpper;
			boolean hasLetter = isFirstUpperOrLower;
			boolean isRest = isFirstUpperOrLower;
			for (int i = 1; i < textChars.length; i++) {
				char c = textChars[i];
				if (('A' <= c) && (c <= 'Z')) {
					isFollowingsAnyUpper = true;
					hasLetter = true;
				} else if (('a' <= c) && (c <= 'z')) {
					isFollowingsAllUpper = false;
					hasLetter = true;
				} else if (((' ' <= c) && (c <= '?'))
						|| ((':' <= c) && (c <= '@'))) {
					continue;
				} else {
					// Any other char, such as a non-ASCII letter or a bracket, makes the text fall
					// into the 6 to 12 group.
					isRest = false;
				}
			}
			if (!hasLetter) {
				return -1;
			} else if (isRest) {
				if (isFirstUpper) {
					if (isFollowingsAllUpper) {
						return 2;
					} else {
						return 4;
					}
				} else {
					if (isFollowingsAnyUpper) {
						return 5;
					} else {
						return 3;
					}
				}
			} else {
				if (isFirstUpperOrLower) {
					if (isFirstUpper) {
						if (isFollowingsAllUpper) {
							return 6;
						} else {
							return 8;
						}
					} else {
						if (isFollowingsAnyUpper) {
							return 9;
						} else {
							return 7;
						}
					}
				} else {
					// First char is not a letter: "1AB" gives 10 (no lowercase follows), "1ab"
					// gives 11 (no uppercase), "1aB" gives 12.
					if (isFollowingsAllUpper) {
						return 10;
					} else if (!isFollowingsAnyUpper) {
						return 11;
					} else {
						return 12;
					}
				}
			}
		}
	}

	private void applyTheme(View popup,
			CandidateView2 dimensions, int outlinePadding) {
		Resources res = inputService.getResources();
		// This frame's padding is read back in showAtView to size the window.
		setBackgroundDrawable(res
				.getDrawable(android.R.drawable.alert_light_frame));

		suggestionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				dimensions.bigFontHeight);
		suggestionText.setTextColor(dimensions.themeColor);

		final LinearLayout buttonParent = (LinearLayout) popup
				.findViewById(R.id.ButtonParent);
		// The last style entry serves as the accent colour for the button gradient, the title and
		// the colour filter.
		final int themeColor = dimensions.styleInts[dimensions.styleInts.length - 1];
		final PorterDuffColorFilter filter = new PorterDuffColorFilter(
				themeColor, PorterDuff.Mode.LIGHTEN);

		final Drawable title, window, button;
		// The new theme and the simple design use flat colours; otherwise gradients are built,
		// with theme colours only when isThemed.
		if (inputService.getSettings().getCurrentTheme().isNewTheme()) {
			title = new ColorDrawable(-2039584);
			window = new ColorDrawable(-460552);
			button = new ColorDrawable(-657928);
		} else if (inputService.getSettings().isDesignSimple()) {
			if (isThemed) {
				title = new ColorDrawable(dimensions.styleInts[0]);
				window = new ColorDrawable(-460552);
				button = new ColorDrawable(themeColor);
			} else {
				title = new ColorDrawable(-2039584);
				window = new ColorDrawable(-460552);
				button = new ColorDrawable(-7500403);
			}
		} else {
			button = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
					-7500403, -11184811 });
			if (isThemed) {
				title = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						dimensions.styleInts[0], themeColor });
				window = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
						-460552, -460552, dimensions.styleInts[0] });
				button.setColorFilter(filter);
			} else {
				title = res
						.getDrawable(R.drawable.popup_title_back);
				window = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
						-460552, -460552, -2894893 });
			}
		}

		popup.findViewById(R.id.title).setBackgroundDrawable(title);
		popup.setBackgroundDrawable(window);
		buttonParent.setBackgroundDrawable(button);

		buttonParent.setPadding(outlinePadding,
				(int) (outlinePadding * paddingScale), outlinePadding,
				outlinePadding);

		// The direct-input icon is tinted with the decide button's default text colour so that
		// both match.
		final int iconColor = decideButton.getTextColors().getDefaultColor();
		directButton.getDrawable().setColorFilter(iconColor,
				PorterDuff.Mode.SRC_ATOP);
	}

	@Override
	public void dismiss() {
		// Focus is dropped and applied with update() before the window is closed; dismissReason is
		// set to 1 on every call.
		setFocusable(false);
		this.update();
		dismissReason = 1;

		super.dismiss();
	}

	@Override
	protected void showAtView(AtokInputView inputView) {
		Logger.logDebug(this, "show");
		// A null input view leaves the popup unshown.
		if (inputView == null) {
			return;
		}

		final Rect r = new Rect();
		final Drawable popupViewBg = getBackground();
		popupViewBg.getPadding(r);

		final int width;
		final int height;
		if (inputView.getKeyboardView().getIsInvalidCompatibleDisplay()) {
			width = inputService.getResources().getDisplayMetrics().widthPixels;
			height = CompatUtils.getContentRect(inputService).height();
		} else {
			Rect contentRect = inputService.getViewController().getVisibleFrame();
			// A missing or zero-height visible frame falls back to the content rect.
			if (contentRect == null || contentRect.top == contentRect.bottom) {
				contentRect = CompatUtils.getContentRect(inputService);
			}
			width = contentRect.width();
			height = contentRect.height();
		}

		// Background padding is removed before measuring and added back afterwards, e.g. a width
		// of 1080 with 10 px padding on each side allows up to 1060 for content, and a measured
		// 600 gives a window 620 wide.
		final int contentWidth = width - r.left - r.right;
		final int contentHeight = height - r.top - r.bottom;
		final int widthMeasure = View.MeasureSpec.makeMeasureSpec(contentWidth,
				View.MeasureSpec.AT_MOST);
		final int heightMeasure = View.MeasureSpec.makeMeasureSpec(contentHeight,
				View.MeasureSpec.AT_MOST);

		final View content = getContentView();
		content.measure(widthMeasure, heightMeasure);
		setWidth(content.getMeasuredWidth() + r.left + r.right);
		setHeight(content.getMeasuredHeight() + r.top + r.bottom);

		// Both branches make the window focusable and apply that with update() before showing it
		// above the input.
		if (supportsNativeFocus) {
			setFocusable(true);
			this.update();
			showAboveInput(inputView);
		} else {
			setFocusable(true);
			this.update();
			showAboveInput(inputView);
		}
	}

	/**
	 * Left decrements position and right increments it; reaching either end hides the arrow that
	 * was clicked, and leaving an end shows the opposite arrow again, e.g. "Abc" at 1 going left
	 * shows "abc" at 0 with the left arrow hidden.
	 */
	protected void slideVariant(boolean isLeft, View arrow) {
		if (isLeft) {
			if (rightArrow.getVisibility() == View.INVISIBLE)
				rightArrow.setVisibility(View.VISIBLE);
			if (--position == 0)
				arrow.setVisibility(View.INVISIBLE);
		} else {
			if (leftArrow.getVisibility() == View.INVISIBLE)
				leftArrow.setVisibility(View.VISIBLE);
			if (++position == variants.length - 1)
				arrow.setVisibility(View.INVISIBLE);
		}

		suggestionText.setText(variants[position]);
		suggestionText.requestLayout();

		// The new text slides in over 100 ms from the side of the arrow pressed, offset by the
		// view's current width.
		final int start = isLeft ? -suggestionText.getWidth()
				: suggestionText.getWidth();
		final TranslateAnimation slide = new TranslateAnimation(start, 0, 0, 0);
		slide.setDuration(100);
		slide.setInterpolator(AnimationUtils.loadInterpolator(inputService,
				android.R.anim.decelerate_interpolator));
		suggestionText.startAnimation(slide);
	}

	/**
	 * Variants are ordered lowercase, then capitalised or original, then uppercase, so moving left
	 * lowers case and moving right raises it; the original's index is what computeDefaultPosition
	 * returns.
	 */
	protected String[] buildVariants(final int caseType, final char[] textChars) {
		switch (caseType) {
		case 0:
			return new String[] { text.toLowerCase(), text };
		case 1:
			return new String[] { text, text.toUpperCase() };
		case 2:
			final String lower = text.toLowerCase();
			return new String[] { lower, StringUtils.capitalizeFirst(lower.toCharArray()),
					text };
		case 3:
			return new String[] { text,
					StringUtils.capitalizeFirst(textChars),
					text.toUpperCase() };
		case 4:
		case 5:
			return new String[] { text.toLowerCase(), text,
					text.toUpperCase() };
		case 6:
			final String lower1 = text.toLowerCase();
			return new String[] { lower1, StringUtils.capitalizeFirst(lower1.toCharArray()),
					text };
		case 7:
			return new String[] { text,
					StringUtils.capitalizeFirst(textChars),
					text.toUpperCase() };
		case 8:
		case 9:
			return new String[] { text.toLowerCase(), text,
					text.toUpperCase() };
		case 10:
			return new String[] { text.toLowerCase(), text };
		case 11:
			return new String[] { text, text.toUpperCase() };
		case 12:
			return new String[] { text.toLowerCase(), text,
					text.toUpperCase() };
		default:
			return new String[] { text };
		}
	}

	@Override
	public void onClick(View view) {
		if (view == leftArrow) {
			slideVariant(true, view);
		} else if (view == rightArrow) {
			slideVariant(false, view);
		} else if (view == decideButton) {
			decideCandidate();
			dismiss();
		} else if (view == removeButton) {
			inputService.deletePrediction(index);
			dismiss();
		} else if (view == directButton) {
			// The original text is sent, not the variant currently shown.
			inputService.sendToDirectInput(text, -1);
			dismiss();
		} else if (isInCurrentTab(view)) {
			return;
		} else {
			dismissReason = 1;
			dismiss();
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Left and right presses on key-down are consumed even when the tab does not change; other
		// keys and key-up pass through.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				final int current = tabHost.getCurrentTab();
				if (current != 0)
					tabHost.setCurrentTab(current - 1);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				final int current2 = tabHost.getCurrentTab();
				if (current2 != tabHost.getTabWidget().getTabCount())
					tabHost.setCurrentTab(current2 + 1);
				return true;
			default:
				return false;
			}
		}
		return false;
	}

	@Override
	public void onTabChanged(String tabId) {
		// The tab left of the selected one carries the right-selecting flag, so it is cleared on
		// the old neighbour and set on the new one.
		if (selectedTabView != null && currentTabIndex != 0) {
			((TabTitleImageView) tabHost.getTabWidget().getChildTabViewAt(
					currentTabIndex - 1)).setIsRightSelecting(false);
		}
		selectedTabView = (TabTitleImageView) tabHost.getCurrentTabView();
		currentTabIndex = tabHost.getCurrentTab();
		if (currentTabIndex != 0) {
			((TabTitleImageView) tabHost.getTabWidget().getChildTabViewAt(
					currentTabIndex - 1)).setIsRightSelecting(true);
		}
		// The scroll to the top is posted, not run inline, so it happens after the tab switch has
		// been handled.
		handler.post(new Runnable() {
			@Override
			public void run() {
				contentScroll.fullScroll(ScrollView.FOCUS_UP);
			}
		});
	}

	protected void decideCandidate() {
		// An unchanged variant picks the original entry by its index.
		if (position == computeDefaultPosition(caseType)) {
			inputService.pickSuggestion(index);
			return;
		}
		final CandidateList cl = candidateList;
		final String decided = variants[position];
		// Otherwise the first list entry whose display text equals the chosen variant is picked.
		for (int i = 0; i < cl.size(); ++i) {
			String str = cl.getDisplayCandidate(i);
			if (decided.equals(str)) {
				inputService.pickSuggestion(i);
				return;
			}
		}
		String reading = null;
		// isTenkeyMode tests the keyboard's input mode 1, the alphabet mode of either layout.
		if (inputService.getViewController().getKeyboardState()
				.isTenkeyMode()) {
			// The reading comes from the chosen variant's own case, e.g. "abc" moved to "ABC"
			// (case 2) or "Abc" (case 4) gets reading variants[0] = "abc"; for cases 1, 3, 7, 11
			// and -1 the reading stays null.
			switch (classifyCase(decided.toCharArray())) {
			case 0:
			case 2:
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
			case 12:
				reading = variants[0];
				break;
			}
		} else {
			reading = candidateList.getComposition();
		}
		inputService.commitReadingWithLearning(decided, reading);
	}

	protected void setupTabs(CandidateView2 dimensions) {
		// setup() must precede any use of the tab widget, and the listener is registered before
		// tab 0 is selected.
		tabHost.setup();
		tabHost.setOnTabChangedListener(this);
		tabHost.getTabWidget().setDividerDrawable(null);
		tabHost.setCurrentTab(0);
	}

	/**
	 * Only direct children of the current tab's content, which must be a LinearLayout, are
	 * matched.
	 */
	protected boolean isInCurrentTab(View v) {
		return ((LinearLayout) tabHost.getCurrentView()).indexOfChild(v) != -1;
	}

	public void setRemoveEnabled(boolean b) {
		removeButton.setEnabled(b);
	}
}
