/*
 * Turns the engine's current preedit into a styled SpannableString for display as composing text.
 * ComposingTextFactory reads the preedit, focus length, prefix length and input state from
 * AtokEngine. It picks the clause subclass when mailMode is set and the plain one otherwise, then
 * fills in the shared start, end, highlighted and style fields. Each subclass's buildSpannable
 * maps those fields to background, foreground and underline spans. The span objects are static and
 * shared by every instance, and mailMode stays false until updateMailMode is called with an
 * EditorInfo that qualifies.
 */
package com.taltero.mobile.core.service;

import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.IntCycle;

abstract class ComposingText {
	private static final ForegroundColorSpan blackForegroundSpan = new ForegroundColorSpan(
			0xFF000000);
	private static final UnderlineSpan underlineSpan = new UnderlineSpan();
	/**
	 * Returned by createComposingText when the engine throws IllegalStateException; its fields
	 * keep their defaults, so it builds an empty SpannableString with no spans.
	 */
	static final ComposingText EMPTY = new PlainComposingText("");

	static ForegroundColorSpan getForegroundSpan() {
		return blackForegroundSpan;
	}

	static UnderlineSpan getUnderlineSpan() {
		return underlineSpan;
	}

	protected ComposingText(String text) {
		this.text = text;
	}

	public final int length() {
		return text.length();
	}

	/**
	 * Each call creates a new SpannableString from text; an empty text gets no spans at all.
	 */
	public abstract SpannableString buildSpannable();

	protected String text;
	/**
	 * Offsets into text as a half-open range [start, end), set by the factory; buildSpannable
	 * clips them against the text length before use.
	 */
	protected int start;
	protected int end;
	protected boolean highlighted;
	/**
	 * Zero means no clause span; the factory sets 1 to 4 according to the engine state, and each
	 * subclass paints these values differently.
	 */
	protected int style = 0;

	@Override
	public boolean equals(Object object) {
		if (object instanceof ComposingText == false) {
			return false;
		}
		ComposingText text = (ComposingText) object;
		if (this.text.equals(text.text) == false
				|| this.highlighted != text.highlighted
				|| this.style != text.style || this.start != text.start
				|| this.end != text.end) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// The text hash is negated when not highlighted, then XORed with shifted fields; for
		// example style 2, start 1, end 3 contributes 4 ^ 256 ^ 196608.
		int x = highlighted ? 1 : -1;
		return text.hashCode() * x ^ (style << 1) ^ (start << 8) ^ (end << 16);
	}

	@Override
	public String toString() {
		return text.toString();
	}

	private static class PlainComposingText extends ComposingText {
		private static final BackgroundColorSpan highlightSpan = new BackgroundColorSpan(
				0xFFF0F0FF);
		private static final BackgroundColorSpan clauseSpan = new BackgroundColorSpan(
				0xFF88E0F0);
		private static final ForegroundColorSpan whiteSpan = new ForegroundColorSpan(
				0xFFFFFFFF);
		private static final BackgroundColorSpan cursorSpan = new BackgroundColorSpan(
				0xFF0000FF);
		private static final ForegroundColorSpan blackSpan = new ForegroundColorSpan(
				0xFF000000);
		private static final BackgroundColorSpan defaultClauseSpan = clauseSpan;

		PlainComposingText(String text) {
			super(text);
		}

		@Override
		public SpannableString buildSpannable() {
			// Spans are added in a fixed order: whole-text highlight, then the style range, then a
			// whole-text underline.
			final SpannableString spannable = new SpannableString(text);
			final int length = text.length();
			if (length > 0) {
				if (highlighted) {
					spannable.setSpan(highlightSpan, 0, length,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(getForegroundSpan(), 0, length,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// A range is used as given only when start < length and end <= length; otherwise
				// it is cut to [start, length), or the whole text when start is past the end.
				// Example: length 5, style 3, start 2, end 7 paints 2..5.
				if (style == 3
						&& (length > start && length >= end)) {
					spannable.setSpan(whiteSpan, start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(cursorSpan, start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (style == 3) {
					if (length > start) {
						spannable.setSpan(whiteSpan, start, length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannable.setSpan(cursorSpan, start, length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						spannable.setSpan(whiteSpan, 0, length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannable.setSpan(cursorSpan, 0, length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else if (style == 4
						&& (length > start && length >= end)) {
					spannable.setSpan(defaultClauseSpan, start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(blackSpan, start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (style == 4) {
					if (length > start) {
						spannable.setSpan(defaultClauseSpan, start, length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannable.setSpan(blackSpan, start, length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else if (style != 0
						&& (length > start && length >= end)) {
					spannable.setSpan(clauseSpan, start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (style != 0) {
					if (length > start) {
						spannable.setSpan(clauseSpan, start, length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						spannable.setSpan(clauseSpan, 0, length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				// The underline always covers the whole non-empty text, whatever the style.
				spannable.setSpan(getUnderlineSpan(), 0, length,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return spannable;
		}
	}

	private static class ClauseComposingText extends ComposingText {
		private static final BackgroundColorSpan highlightSpan = new BackgroundColorSpan(
				0xFFF0F0FF);
		private static final BackgroundColorSpan dimSpan = new BackgroundColorSpan(
				0xFF8888FF);
		private static final BackgroundColorSpan dimClauseSpan = new BackgroundColorSpan(
				0xFF66CDAA);

		ClauseComposingText(String text) {
			super(text);
		}

		@Override
		public SpannableString buildSpannable() {
			final SpannableString spannable = new SpannableString(text);
			final int length = text.length();
			if (length > 0) {
				// clauseEnd is where the highlight background begins, so text before the clause
				// end keeps the dim span instead.
				int clauseEnd = Math.min(end, length);
				// Style 4 dims [0, end) only when end lies inside the text; style 1 dims up to one
				// character before clauseEnd. Example: length 6, end 4, style 1 gives clauseEnd 3,
				// dim 0..3, highlight 3..6.
				if (style == 4) {
					if (end < length) {
						spannable.setSpan(dimClauseSpan, 0, end,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else if (style == 1) {
					clauseEnd--;
					spannable.setSpan(dimClauseSpan, 0, clauseEnd,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (style != 0
						&& (length > start && length >= end)) {
					spannable.setSpan(dimClauseSpan, start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (style != 0) {
					if (length > start) {
						spannable.setSpan(dimClauseSpan, start, length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						spannable.setSpan(dimClauseSpan, 0, length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				if (highlighted) {
					spannable.setSpan(highlightSpan, clauseEnd, length,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(getForegroundSpan(), 0, length,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				spannable.setSpan(getUnderlineSpan(), 0, length,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return spannable;
		}
	}

	static class ComposingTextFactory {

		/**
		 * Computed once at class load by matching Build.PRODUCT against three fixed product names.
		 */
		private static final boolean IS_SPECIAL_DEVICE;

		static {
			final String product = Build.PRODUCT;
			IS_SPECIAL_DEVICE = "SC-02B".equals(product) || "SC-01C".equals(product) || "SC-02C".equals(product);
		}

		private boolean mailMode;

		/**
		 * Fills in the fields only for a non-empty preedit. A cursor move with a non-zero prefix
		 * takes precedence: style 4 marks the single character before the cursor. Otherwise, with
		 * a focus, the range is [prefix, prefix + focus), e.g. prefix 2, focus 3 gives [2, 5), and
		 * the input state picks style 3, 1 or 2. With neither, style stays 0 and only the
		 * underline is drawn.
		 */
		ComposingText createComposingText(final AtokEngine engine,
				final IntCycle cursorPostMovement) {
			try {
				final String preedit = engine.getPreedit();
				final ComposingText composingText;
				if (mailMode) {
					composingText = new ClauseComposingText(preedit);
				} else {
					composingText = new PlainComposingText(preedit);
				}

				if (preedit.length() > 0) {
					final int convertLength = engine.getFocusTextLength();
					final int cursorPosition = engine.getPrefixLength();
					final boolean after = cursorPostMovement != null
							&& cursorPosition > 0;
					final boolean convert = convertLength > 0;
					composingText.highlighted = convert;
					if (after) {
						composingText.style = 4;
						composingText.start = cursorPosition - 1;
						composingText.end = cursorPosition;
					} else if (convert) {
						AtokEngine.InputMode state = engine.getInputState();
						composingText.start = cursorPosition;
						composingText.end = cursorPosition + convertLength;
						switch (state) {
						case MOVE_CLAUSE_GAP:
						case CANDIDATE_EMPTY:
							composingText.style = 3;
							break;
						case BEFORE_CONVERT:
							composingText.style = 1;
							break;
						default:
							composingText.style = 2;
						}
					}
				}
				return composingText;
			} catch (IllegalStateException ioe) {
				return ComposingText.EMPTY;
			}
		}

		/**
		 * Replaces the first focus-length characters of the preedit with prefix, e.g. preedit
		 * "abcde", focus 2, prefix "XYZ" gives "XYZcde", and uses the prefix length as the focus
		 * length. On IllegalStateException it returns null rather than EMPTY, so callers must
		 * check for null.
		 */
		ComposingText createComposingTextWithPrefix(final AtokEngine engine,
				final IntCycle cursorPostMovement, final String prefix) {
			try {
				final String preedit = prefix + engine.getPreedit().substring(engine.getFocusTextLength());
				final ComposingText composingText;
				if (mailMode) {
					composingText = new ClauseComposingText(preedit);
				} else {
					composingText = new PlainComposingText(preedit);
				}

				if (preedit.length() > 0) {
					final int convertLength = prefix.length();
					final int cursorPosition = engine.getPrefixLength();
					final boolean after = cursorPostMovement != null
							&& cursorPosition > 0;
					final boolean convert = convertLength > 0;
					composingText.highlighted = convert;
					if (after) {
						composingText.style = 4;
						composingText.start = cursorPosition - 1;
						composingText.end = cursorPosition;
					} else if (convert) {
						AtokEngine.InputMode state = engine.getInputState();
						composingText.start = cursorPosition;
						composingText.end = cursorPosition + convertLength;
						switch (state) {
						case MOVE_CLAUSE_GAP:
						case CANDIDATE_EMPTY:
							composingText.style = 3;
							break;
						case BEFORE_CONVERT:
							composingText.style = 1;
							break;
						default:
							composingText.style = 2;
						}
					}
				}
				return composingText;
			} catch (IllegalStateException ioe) {
				return null;
			}
		}

		/**
		 * mailMode is set only when both the device check and the editor package check pass; any
		 * other editor resets it to false.
		 */
		void updateMailMode(final EditorInfo editorInfo) {
			if (IS_SPECIAL_DEVICE && EditorPackage.AndroidMail.matchesPackage(editorInfo)) {
				mailMode = true;
			} else {
				mailMode = false;
			}
		}
	}
}
