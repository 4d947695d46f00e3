/*
 * Defines an image-backed theme that passes "Custom2" and Color.BLACK to ImageTheme, reports
 * itself as a new theme, and always decodes one fixed drawable for its background.
 */
package com.taltero.mobile.core.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * 汎用イメージ２のテーマ
 */
final class CustomImageTwoTheme extends ImageTheme {

	/**
	 * コンストラクタ
	 */
	CustomImageTwoTheme() {
		super("Custom2", Color.BLACK);
	}

	@Override
	public boolean isNewTheme() {
		return true;
	}

	/**
	 * The id argument is ignored, so every request returns the new_custom2_kbd_bg drawable decoded
	 * with opt.
	 */
	@Override
	protected Bitmap decodeBitmap(Resources res, int id, BitmapFactory.Options opt) {
		return BitmapFactory.decodeResource(res,
				com.justsystems.atokmobile.pv.service.R.drawable.new_custom2_kbd_bg, opt);
	}
}
