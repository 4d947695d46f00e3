/*
 * Paints a keyboard through a KeyDrawer that is either built from the settings or passed in
 * directly, and fills the background with the theme's candidate color. drawKeys draws ungrouped
 * keys immediately and collects keys that share a groupName, so each group is drawn together after
 * the ungrouped keys.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.widget.TextView;

import com.taltero.mobile.core.common.KeyboardSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class KeyboardRenderer {

	private final float density;
	private KeyDrawer keyDrawer;
	private int backgroundColor;

	KeyboardRenderer(Resources resources, KeyboardSettings settings) {
		this.keyDrawer = settings.getKeyboardLayout(resources);
		this.backgroundColor = settings.getCurrentTheme().candidateColor;
		this.density = resources.getDisplayMetrics().density;
	}

	KeyboardRenderer(Resources resources, KeyDrawer drawer) {
		this.keyDrawer = drawer;
		this.backgroundColor = drawer.theme.candidateColor;
		this.density = resources.getDisplayMetrics().density;
	}

	KeyPainter createKeyCache() {
		return new KeyPainter(keyDrawer, density);
	}

	void drawKey(Canvas canvas, AtokKey key, TextView textView) {
		// A key counts as pressed only when it is pressed and also sends a key event.
		keyDrawer.draw(canvas, key, key.pressed && key.sendKeyEvent, textView);
	}

	/**
	 * The whole group is drawn in the pressed state if any one member is pressed and sends key
	 * events.
	 */
	void drawPressedGroup(Canvas canvas, ArrayList keys) {
		int keyCount = keys.size();
		boolean hasPressedKey = false;
		for (int i = 0; i < keyCount; i++) {
			AtokKey key = (AtokKey) keys.get(i);
			if (key.pressed && key.sendKeyEvent) {
				hasPressedKey = true;
				break;
			}
		}
		keyDrawer.drawKeys(canvas, keys, hasPressedKey);
	}

	void drawKeys(Canvas canvas, List keys, TextView textView) {
		HashMap groupedKeys = null;
		int keyCount = keys.size();
		// Only the key at index 1 is inspected, and only when there are at least two keys. If it
		// is special, a changed state refreshes the remembered key and the cached text sizes;
		// otherwise the cached sizes are fitted to the keys.
		AtokKey firstKey = keyCount > 1 ? (AtokKey) keys.get(1) : null;
		if (firstKey != null && KeyDrawer.isSpecialKey(firstKey)) {
			if (keyDrawer.hasStateChanged(firstKey)) {
				keyDrawer.rememberKey(firstKey);
				keyDrawer.cacheTextSizes(keys);
			} else {
				keyDrawer.fitTextSizes(keys);
			}
		}
		for (int i = 0; i < keyCount; i++) {
			AtokKey key = (AtokKey) keys.get(i);
			// TAB keys receive the TextView only when one is given; without it they fall through
			// to the normal group handling.
			if (textView != null && key.style == KeyType.TAB) {
				drawKey(canvas, key, textView);
				continue;
			}
			if (key.groupName == null) {
				drawKey(canvas, key, null);
				continue;
			}
			// The map is created lazily, so a list with no grouped keys allocates nothing and
			// returns early below.
			if (groupedKeys == null) {
				groupedKeys = new HashMap();
			}
			ArrayList groupKeys = (ArrayList) groupedKeys.get(key.groupName);
			if (groupKeys == null) {
				groupKeys = new ArrayList();
				groupedKeys.put(key.groupName, groupKeys);
			}
			groupKeys.add(key);
		}
		if (groupedKeys == null) {
			return;
		}
		// HashMap iteration order is unspecified, so groups are drawn in no fixed order.
		for (Object rawGroup : groupedKeys.values()) {
			drawPressedGroup(canvas, (ArrayList) rawGroup);
		}
	}

	final void drawBackground(Canvas canvas) {
		canvas.drawColor(backgroundColor);
	}

	void release() {
		keyDrawer.reset();
	}
}
