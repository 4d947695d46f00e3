/*
 * Shows a scrollable list of stored sentences for a chosen category and commits the one that is
 * picked. Category 0 reads the in-memory history pairs held in keyboardState; other categories are
 * queried from the sentence content provider. Both paths fill the parallel sentenceIds,
 * sentenceTexts and sentenceContents arrays, which fillRow reads row by row. The selector key with
 * code -77 opens a popup of category names loaded by loadCategories, and the popup's selection
 * flows back into selectCategory.
 */
package com.taltero.mobile.core.keyboard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.InputHistory;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.fixedform.BaseSentenceProvider;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.PopupListMenu;
import com.justsystems.atokmobile.pv.service.R;

public final class SentenceHistoryView extends ExpandableKeyboard {

	private static final String[] SENTENCE_COLUMNS = new String[] { "_id", "title" };
	private static final String[] SENTENCE_DETAIL_COLUMNS = new String[] { "_id", "title", "content" };
	/**
	 * This field is static, so a saved category is shared by every instance; -1 means nothing is
	 * saved.
	 */
	private static int savedCategory = -1;

	private long[] sentenceIds;
	private String[] categoryNames;
	private long[] categoryIds;
	private String[] sentenceContents;
	private String[] sentenceTexts;
	/**
	 * Starts at a non-history category, so the initial layout uses one column.
	 */
	private int selectedCategory = 2;
	private TextPaint textPaint = new TextPaint();
	private final float alignLeftPadding;
	private KeyTouchHandler candidatePopup;

	public SentenceHistoryView(Context context, KeyboardType keyboardDef, AtokKeyboardView keyboardView, KeyboardSettings settings) {
		super(context, keyboardDef, keyboardView, settings);
		// activeIndex is the visible row count plus one, times the column count; with 4 rows per
		// page and one column it is 5.
		activeIndex = (horizontalKey.rowsPerPage + 1) * getColumnCount();
		highlightEnabled = true;
		textPaint.setTextSize(context.getResources().getDimension(R.dimen.key_align_left_text_size));
		alignLeftPadding = context.getResources().getDimension(R.dimen.key_align_left_padding);
	}

	public SentenceHistoryView(Context context, KeyboardType keyDefinition, AtokKeyboardView keyboardView, KeyboardSettings settings,
			int screenWidth, int screenHeight) {
		super(context, keyDefinition, keyboardView, settings, screenWidth, screenHeight);
		// Unlike the other constructor, this one does not multiply by the column count.
		activeIndex = (horizontalKey.rowsPerPage + 1);
		highlightEnabled = true;
		textPaint.setTextSize(context.getResources().getDimension(R.dimen.key_align_left_text_size));
		alignLeftPadding = context.getResources().getDimension(R.dimen.key_align_left_padding);
	}

	private void selectCategory(int category) {
		selectedCategory = category;
		// -77 is the category selector key
		AtokKey topKey = getKey(-77);
		// A negative category disables the selector key, clears its label and scrolls to the top
		// without loading any rows.
		if (category < 0) {
			topKey.sendKeyEvent = false;
			topKey.setLabel(null);
			horizontalKey.setFirstRow(0);
			invalidateView();
			return;
		}
		topKey.sendKeyEvent = true;
		long categoryId = categoryIds[category];
		String title = categoryNames[category];
		// The label is ellipsized to the key width, while text keeps the full title; both end with
		// a down-arrow mark.
		topKey.setLabel(ellipsizeText(title, topKey.width) + " \u25bc");
		topKey.text = title + " \u25bc";
		// History entries require keyboardState to be an InputHistory.PairHistoryList: item i
		// supplies the title and getValue(i) supplies the content.
		if (category == 0) {
			int length = keyboardState.size();
			long[] ids = new long[length];
			String[] texts = new String[length];
			String[] contents = new String[length];
			for (int i = 0; i < length; i++) {
				texts[i] = keyboardState.get(i).toString();
				contents[i] = ((InputHistory.PairHistoryList) keyboardState).getValue(i).toString();
			}
			sentenceIds = ids;
			sentenceTexts = texts;
			sentenceContents = contents;
			if (!BaseAtokInputMethodService.getInstance().isEmojiAllowed()) {
				filterHiddenRows();
			}
		} else {
			// Only sentences with non-empty content are listed.
			StringBuilder whereClause = new StringBuilder("length(").append("content").append(")>0");
			Cursor cursor = getResolver().query(BaseSentenceProvider.sentencesUriForCategory(categoryId), SENTENCE_DETAIL_COLUMNS,
					whereClause.toString(), null, null);
			try {
				int length = cursor.getCount();
				long[] ids = new long[length];
				String[] texts = new String[length];
				String[] contents = new String[length];
				readRows(cursor, ids, texts, contents, 0);
				sentenceIds = ids;
				sentenceTexts = texts;
				sentenceContents = contents;
				if (!BaseAtokInputMethodService.getInstance().isEmojiAllowed()) {
					filterHiddenRows();
				}
			} finally {
				cursor.close();
			}
		}
		// Recomputed because the column count depends on the category: with 4 rows per page,
		// history gives 10 and any other category gives 5.
		activeIndex = (horizontalKey.rowsPerPage + 1) * getColumnCount();
		horizontalKey.setFirstRow(0);
		invalidateView();
	}

	/**
	 * Writes rows into the arrays starting at offset, so each array must hold offset plus the
	 * cursor's row count; an empty cursor writes nothing.
	 */
	private void readRows(Cursor cursor, long[] ids, String[] texts, String[] contents, int offset) {
		int i = offset;
		if (cursor.moveToFirst()) {
			int idIndex = cursor.getColumnIndexOrThrow("_id");
			int titleIndex = cursor.getColumnIndexOrThrow("title");
			// getColumnIndex returns -1 when the query did not request content, so contents is
			// never touched in that case, which lets loadCategories pass null.
			int contentIndex = cursor.getColumnIndex("content");
			do {
				ids[i] = cursor.getLong(idIndex);
				if (contentIndex >= 0) {
					contents[i] = cursor.getString(contentIndex);
				}
				int titleIdx = i++;
				texts[titleIdx] = cursor.getString(titleIndex);
			} while (cursor.moveToNext());
		}
	}

	@Override
	public int getColumnCount() {
		return selectedCategory == 0 ? 2 : 1;
	}

	@Override
	public void fillRow(int row, KeyRow keyRow) {
		Logger.logDebug(this, "setupRow : " + row);
		for (int col = 0; col < getColumnCount(); col++) {
			// Items fill rows left to right: with 2 columns, row 3 column 1 reads item 7, and its
			// sub-text is numbered "8.".
			int index = getColumnCount() * row + col;
			if (index < sentenceTexts.length) {
				String text = sentenceTexts[index];
				keyRow.setText(col, text);
				text = (index + 1) + ".  " + text;
				// The numbered text is limited to the width of column 0 minus the padding on both
				// sides.
				keyRow.setSubText(col, ellipsizeText(text, keyRow.getWidth(0) - alignLeftPadding * 2));
				keyRow.setDetail(col, sentenceContents[index]);
				keyRow.setVisible(col, true);
			} else {
				// Cells past the last item are cleared but left visible.
				keyRow.setSubText(col, null);
				keyRow.setDetail(col, null);
				keyRow.setVisible(col, true);
			}
		}
	}

	private ContentResolver getResolver() {
		return keyboardView.getContext().getContentResolver();
	}

	private CharSequence ellipsizeText(String text, float maxWidth) {
		return TextUtils.ellipsize(text.trim(), textPaint, maxWidth, TextUtils.TruncateAt.END);
	}

	private void showCategoryPopup() {
		loadCategories();
		// The popup is shown only if the current selection is a valid index after reloading. It
		// uses candidatePopup as its listener, so createController must have run first.
		if (selectedCategory < 0 || selectedCategory >= categoryIds.length) {
			return;
		}
		View popupView = keyboardView.inflateView(R.layout.popup_menu_category);
		PopupListMenu popup = new PopupListMenu(popupView, categoryNames, null, candidatePopup, selectedCategory,
				R.style.AnimationFadePopup);
		candidatePopup.showPopup(popup);
	}

	private void loadCategories() {
		Cursor cursor = getResolver().query(BaseSentenceProvider.categoriesUri, SENTENCE_COLUMNS, null, null, null);
		try {
			// One extra slot is reserved so that index 0 holds the fixed history label and
			// provider categories start at 1, matching the numbering used by selectCategory.
			int length = cursor.getCount() + 1;
			String[] names = new String[length];
			long[] ids = new long[length];
			names[0] = "履歴";
			readRows(cursor, ids, names, null, 1);
			categoryIds = ids;
			categoryNames = names;
		} finally {
			cursor.close();
		}
	}

	private void filterHiddenRows() {
		// Uses two passes: the first counts the kept rows to size the new arrays, and the second
		// copies them in their original order.
		int keptCount = 0;
		int length = sentenceIds.length;
		for (int i = 0; i < length; i++) {
			if (!CompatUtils.containsPrivateUseCharacter(sentenceContents[i])) {
				keptCount++;
			}
		}
		long[] newIds = new long[keptCount];
		String[] newTexts = new String[keptCount];
		String[] newContents = new String[keptCount];
		int writeIndex = 0;
		for (int readIndex = 0; readIndex < length; readIndex++) {
			if (!CompatUtils.containsPrivateUseCharacter(sentenceContents[readIndex])) {
				newIds[writeIndex] = sentenceIds[readIndex];
				newTexts[writeIndex] = sentenceTexts[readIndex];
				newContents[writeIndex] = sentenceContents[readIndex];
				writeIndex++;
			}
		}
		sentenceIds = newIds;
		sentenceTexts = newTexts;
		sentenceContents = newContents;
	}

	@Override
	public int getRowCount() {
		// Ceiling division: 5 items in 2 columns give 3 rows, and no loaded texts give 0.
		return sentenceTexts == null ? 0 : (sentenceTexts.length + getColumnCount() - 1) / getColumnCount();
	}

	@Override
	void shrinkKeyboard(Rect bounds) {
		super.shrinkKeyboard(bounds);
		activeIndex = (horizontalKey.rowsPerPage + 1) * getColumnCount();
	}

	@Override
	void expandKeyboard() {
		super.expandKeyboard();
		activeIndex = (horizontalKey.rowsPerPage + 1) * getColumnCount();
	}

	@Override
	void saveScrollOffset() {
		super.saveScrollOffset();
		savedCategory = selectedCategory;
	}

	@Override
	void restoreScrollOffset() {
		// The saved category is applied once and then cleared, so later restores do not reselect
		// it.
		if (savedCategory != -1) {
			selectCategory(savedCategory);
			savedCategory = -1;
		}
		super.restoreScrollOffset();
	}

	@Override
	protected void applyScrollOffset(boolean force, int previousOffset) {
		super.applyScrollOffset(force, previousOffset);
		AtokKey topKey = getKey(-77);
		// categoryNames[selectedCategory] is indexed directly, so selectedCategory must be within
		// range here.
		if (categoryNames != null && categoryNames.length > 0) {
			topKey.setLabel(ellipsizeText(categoryNames[selectedCategory], topKey.width) + " \u25bc");
			horizontalKey.updateRows();
		}
	}

	@Override
	KeyTouchHandler createController(BaseAtokInputMethodService service) {
		// The controller is built once and reused; its popup callbacks and key handling route back
		// into this view.
		if (candidatePopup == null) {
			candidatePopup = new FlickKeyboard2(service, this, horizontalKey, null) {
				@Override
				public void onItemSelected(int position) {
					// Negative positions get the default handling; any other position selects that
					// category.
					if (position < 0) {
						super.onItemSelected(position);
						return;
					}
					selectCategory(position);
				}

				@Override
				protected void onKey(AtokKey key) {
					switch (key.getCode()) {
						// commit the sentence, remember it and go back to input
						case -80:
							super.commitText(key.text, false);
							String title = key.label.toString();
							// The committed title and text pair is added to the history that
							// category 0 reads.
							InputHistory.PairHistoryList pairs = (InputHistory.PairHistoryList) SentenceHistoryView.this.keyboardState;
							pairs.addPair(title, key.text);
							super.sendKey(-79);
							break;
						// category selector key
						case -77:
							showCategoryPopup();
							break;
						default:
							super.onKey(key);
							break;
					}
				}
			};
		}
		return candidatePopup;
	}

	@Override
	public boolean isSplit() {
		return false;
	}

	@Override
	public void onDetached() {
		// Empty arrays make getRowCount return 0 and make fillRow clear every cell until the next
		// selection.
		sentenceTexts = categoryNames = new String[] {};
		sentenceIds = categoryIds = new long[] {};
		horizontalKey.setFirstRow(0);
		super.onDetached();
	}

	@Override
	public void releasePressedKeys() {
		super.releasePressedKeys();
		loadCategories();
		// The selection is clamped to the last loaded category: with 3 names and a selection of 5
		// it becomes 2. Any saved category is then restored.
		selectCategory(Math.min(categoryNames.length - 1, selectedCategory));
		restoreScrollOffset();
	}
}
