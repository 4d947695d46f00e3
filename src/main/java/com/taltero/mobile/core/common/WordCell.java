/*
 * List cell that shows a Word's reading, text and part-of-speech name. Its three TextViews are
 * looked up in onFinishInflate, so the cell must be inflated from a layout holding those IDs
 * before setItem is called. The part-of-speech value from getHinshi is turned into a display name
 * through PartOfSpeechMapper.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.dictionary.PartOfSpeechMapper;
import com.justsystems.atokmobile.pv.service.R;

/**
 * Wordの読み・表記・品詞を表示するセル
 */
public class WordCell extends LinearLayout {

	private TextView readingView,wordView,partOfSpeechView;

	public WordCell(Context context) {
		this(context, null);
	}

	public WordCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		readingView = (TextView) findViewById(R.id.Reading);
		wordView = (TextView) findViewById(R.id.Text);
		partOfSpeechView = (TextView) findViewById(R.id.PartOfSpeech);
	}

	public void setItem(Word item) {
		readingView.setText(item.getReading());
		wordView.setText(item.getText());
		partOfSpeechView.setText(PartOfSpeechMapper.getPartOfSpeechName(getContext(), item.getHinshi()));
	}
}
