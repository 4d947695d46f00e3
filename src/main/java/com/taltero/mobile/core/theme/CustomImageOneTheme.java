/*
 * Defines an image-backed theme that passes "Custom1" to ImageTheme, reports itself as a new
 * theme, and supplies its keyboard background from one fixed drawable.
 */
package com.taltero.mobile.core.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 使用者定義イメージ1のテーマ
 */
final class CustomImageOneTheme extends ImageTheme {

	/**
	 * コンストラクタ
	 */
	CustomImageOneTheme() {
		super("Custom1");
	}

	@Override
	public boolean isNewTheme() {
		return true;
	}

	/**
	 * Ignores id and always decodes the same new_custom1_kbd_bg drawable, using the caller's
	 * decode options.
	 */
	@Override
	protected Bitmap decodeBitmap(Resources res, int id, BitmapFactory.Options opt) {
		return BitmapFactory.decodeResource(res,
				com.justsystems.atokmobile.pv.service.R.drawable.new_custom1_kbd_bg, opt);
	}
}
