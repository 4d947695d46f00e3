/*
 * Base class for soft keyboards built from an XML layout, whose keys are created as AtokKey and
 * whose row heights are scaled at parse time by the static keyScale. After parsing, initKeys may
 * rescale key positions for a changed landscape width and indexes the keys by primary code in
 * keysByCode, which every later lookup uses. update is then called with the current Resources and
 * InputSessionKey to refresh the icons, texts and codes of the special keys, redrawing only their
 * rectangles on the attached view. keyScale and the display widths are static and shared by all
 * instances, so updateScale must run before a keyboard is constructed for its rows to use the new
 * scale.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import config.AppBridge;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AtokKeyboardBase extends Keyboard {
	/**
	 * Family and mode of this keyboard; setChangeModeKey picks its icon from them. The dummy-view
	 * constructor sets UNKNOWN.
	 */
	protected final KeyboardType keyboardMode;
	/**
	 * Target of every invalidation and source of the painter and paddings; setView can swap it
	 * after construction.
	 */
	protected AtokKeyboardView keyboardView;

	/**
	 * Only the keys that are AtokKey instances, in layout order; findKeyAt, releasePressedKeys and
	 * scaleKeys iterate this list.
	 */
	protected ArrayList<AtokKey> atokKeys;

	/**
	 * Primary code (codes[0] at initKeys time) mapped to an ArrayList of keys with that code. It
	 * is built once, so later writes to codes[0] do not move a key to another entry.
	 */
	protected SparseArray keysByCode;

	/**
	 * First key indexed under -78. setConvertKey switches its code between -95 and -78, but this
	 * reference is kept, so it stays reachable.
	 */
	protected AtokKey changeSipKey;

	/**
	 * Shared by all instances and read by createRowFromXml while the layout is parsed, so a change
	 * affects only keyboards built afterwards.
	 */
	protected static float keyScale = 1.0F;

	protected static int displayWidth;
	/**
	 * Zero until setDisplayWidth runs in landscape; while zero, initKeys never rescales.
	 */
	private static int lastDisplayWidth;

	/**
	 * Masked IME action at the last enter-key refresh. initKeys sets -1, which the masked value
	 * can never equal, so the first update always redraws the enter keys.
	 */
	private int lastImeAction = 0;

	private boolean tenkeyLayout = true;
	private boolean qwertyMode = true;
	private boolean useNewIcons;
	/**
	 * Fullscreen flag from the previous update, used to skip icon reloads when it has not changed.
	 */
	private boolean lastCustomFlag = false;

	protected AtokKeyboardBase(Context context, KeyboardType d, AtokKeyboardView v, KeyboardSettings settings) {
		// Uses the layout resource that the keyboard type supplies.
		this(context, d, v, settings, d.getLayoutId());
	}

	/**
	 * Unlike the xmlId-only constructor, this one does not read the theme, so useNewIcons stays
	 * false until update sets it.
	 */
	protected AtokKeyboardBase(Context context, KeyboardType d, AtokKeyboardView v, KeyboardSettings settings, int xmlId, int width, int height) {
		super(context, xmlId, 0, width, height);
		keyboardMode = d;
		keyboardView = v;

		tenkeyLayout = settings.isTenkeyAvailable();
		qwertyMode = settings.isQwertyAvailable();

		initKeys(context);
	}

	protected AtokKeyboardBase(Context context, KeyboardType d, AtokKeyboardView v, KeyboardSettings settings, int xmlId) {
		super(context, xmlId);
		keyboardMode = d;
		keyboardView = v;

		tenkeyLayout = settings.isTenkeyAvailable();
		qwertyMode = settings.isQwertyAvailable();
		useNewIcons = settings.getCurrentTheme().isNewTheme();

		initKeys(context);
	}

	/**
	 * Builds a keyboard with no settings; tenkeyLayout and qwertyMode keep their default true.
	 */
	protected AtokKeyboardBase(Context context, AtokKeyboardView dummyKeyboardView, int xmlId) {
		super(context, xmlId);
		this.keyboardMode = KeyboardType.UNKNOWN;
		this.keyboardView = dummyKeyboardView;
		initKeys(context);
	}

	/**
	 * キーのサイズの計算
	 */
	static void updateScale(KeyboardSettings settings, Resources res, View currentView, final KeyboardType mode) {
		// The scale is per keyboard type but stored in one static field, so the last call wins for
		// every keyboard parsed afterwards.
		keyScale = settings.getKeyboardScale(res, mode);

		// The cast needs currentView to be an AtokKeyboardView; any other view throws
		// ClassCastException.
		AtokKeyboardView atokKeyboardView = (AtokKeyboardView) currentView;
		displayWidth = atokKeyboardView.getDisplayWidth();
	}

	void setDisplayWidth(int width, Context context) {
		// Portrait widths are ignored, so the rescale baseline in initKeys always comes from a
		// landscape width.
		if(AppBridge.isLandscapeFor(context.getResources())) {
			displayWidth = width;
			lastDisplayWidth = width;
		}
	}

	final public void setView(AtokKeyboardView aView) {
		keyboardView = aView;
	}

	abstract KeyTouchHandler createController(BaseAtokInputMethodService ims);

	boolean isChangeSipEnabled() {
		return changeSipKey != null && changeSipKey.sendKeyEvent;
	}

	/**
	 * Resets the key with code -97 and chooses its icon from keyboardMode.family, then mode.
	 * Family 1 gets the qwerty icons, family 3 gets icons that also depend on the input class and
	 * layout flags, and any other family gets the menu icon and text.
	 */
	private void setChangeModeKey(Resources res, InputSessionKey session) {
		AtokKey changeMode = getKey(-97);
		if(changeMode == null) {
			return;
		}

		changeMode.style = KeyType.SPECIAL;
		changeMode.codes[0] = -97;
		// The label is cleared so that the icon is drawn; text holds the string set below.
		changeMode.label = null;
		changeMode.text = res.getString(R.string.key_prev_change_mode);
		changeMode.sendKeyEvent = true;

		// The two outer branches are the same except for the drawable set, new_-prefixed when the
		// theme is new.
		if (useNewIcons) {
			int type = keyboardMode.family;

			if (type != 1) {
				if (type != 3) {
					changeMode.icon = res.getDrawable(R.drawable.new_key_atok);
					changeMode.text = res.getString(R.string.atok_menu);
				} else {
					int inputClass = session.getInputClass();
					// Input classes 2, 3 and 4 force the tenkey icons. With mode 1, qwertyMode
					// false and input class 2, the tenkey eiji icon is chosen over the qwerty one.
					boolean isNumberInputClass = (inputClass == 2 || inputClass == 4 || inputClass == 3);

					switch(keyboardMode.mode) {
						case 1:
							if (qwertyMode || isNumberInputClass) {
								changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.new_key_moji_tenkey_eiji_custom) : res.getDrawable(R.drawable.new_key_moji_tenkey_eiji);
							} else {
								changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.new_key_moji_qwerty_jp_eiji_custom) : res.getDrawable(R.drawable.new_key_moji_qwerty_jp_eiji);
							}
							break;
						case 2:
							if (qwertyMode || isNumberInputClass) {
								if (tenkeyLayout) {
									changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.new_key_moji_tenkey_kana_custom) : res.getDrawable(R.drawable.new_key_moji_tenkey_kana);
								} else {
									changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.new_key_moji_tenkey2_kana_custom) : res.getDrawable(R.drawable.new_key_moji_tenkey2_kana);
								}
							} else {
								changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.new_key_moji_qwerty_jp_kana_custom) : res.getDrawable(R.drawable.new_key_moji_qwerty_jp_kana);
							}
							break;
						// Mode 3 and any unlisted mode keep whatever icon the key already had.
						case 3:
						default:
							break;
						case 4:
							if (tenkeyLayout) {
								changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.new_key_moji_tenkey_suji_custom) : res.getDrawable(R.drawable.new_key_moji_tenkey_suji);
							} else {
								changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.new_key_moji_tenkey2_suji_custom) : res.getDrawable(R.drawable.new_key_moji_tenkey2_suji);
							}
							break;
					}
				}
			} else {
				// Only modes 1 and 2 set an icon here; other modes leave it unchanged.
				int v = this.keyboardMode.mode;

				switch(v) {
					case 1:
						changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.new_key_moji_qwerty_jp_eiji_custom) : res.getDrawable(R.drawable.new_key_moji_qwerty_jp_eiji);
						break;
					case 2:
						changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.new_key_moji_qwerty_jp_kana_custom) : res.getDrawable(R.drawable.new_key_moji_qwerty_jp_kana);
				}
			}
		} else {
			int type = keyboardMode.family;

			if (type != 1) {
				if (type != 3) {
					changeMode.icon = res.getDrawable(R.drawable.key_atok);
					changeMode.text = res.getString(R.string.atok_menu);
				} else {
					int inputClass = session.getInputClass();
					boolean isNumberInputClass = (inputClass == 2 || inputClass == 4 || inputClass == 3);

					switch(keyboardMode.mode) {
						case 1:
							if (qwertyMode || isNumberInputClass) {
								changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.key_moji_tenkey_eiji_custom) : res.getDrawable(R.drawable.key_moji_tenkey_eiji);
							} else {
								changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.key_moji_qwerty_jp_eiji_custom) : res.getDrawable(R.drawable.key_moji_qwerty_jp_eiji);
							}
							break;
						case 2:
							if (qwertyMode || isNumberInputClass) {
								if (tenkeyLayout) {
									changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.key_moji_tenkey_kana_custom) : res.getDrawable(R.drawable.key_moji_tenkey_kana);
								} else {
									changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.key_moji_tenkey2_kana_custom) : res.getDrawable(R.drawable.key_moji_tenkey2_kana);
								}
							} else {
								changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.key_moji_qwerty_jp_kana_custom) : res.getDrawable(R.drawable.key_moji_qwerty_jp_kana);
							}
							break;
						case 3:
						default:
							break;
						case 4:
							if (tenkeyLayout) {
								changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.key_moji_tenkey_suji_custom) : res.getDrawable(R.drawable.key_moji_tenkey_suji);
							} else {
								changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.key_moji_tenkey2_suji_custom) : res.getDrawable(R.drawable.key_moji_tenkey2_suji);
							}
							break;
					}
				}
			} else {
				int v = this.keyboardMode.mode;

				switch(v) {
					case 1:
						changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.key_moji_qwerty_jp_eiji_custom) : res.getDrawable(R.drawable.key_moji_qwerty_jp_eiji);
						break;
					case 2:
						changeMode.icon = session.fullscreen ? res.getDrawable(R.drawable.key_moji_qwerty_jp_kana_custom) : res.getDrawable(R.drawable.key_moji_qwerty_jp_kana);
				}
			}
		}

		invalidateKey(changeMode);
	}

	private void setBackspaceIcon(Resources res, InputSessionKey session) {
		AtokKey backspace = getKey(Keyboard.KEYCODE_DELETE);
		// Also returns unless getCode still reports KEYCODE_DELETE, so a key whose code has
		// changed since indexing is left alone.
		if(backspace == null || backspace.getCode() != Keyboard.KEYCODE_DELETE) {
			return;
		}

		if(useNewIcons)
			backspace.icon = res.getDrawable(session.fullscreen ? R.drawable.new_key_backspace_custom : R.drawable.new_key_backspace);
		else
			backspace.icon = res.getDrawable(session.fullscreen ? R.drawable.key_backspace_custom : R.drawable.key_backspace);
		invalidateKey(backspace);
	}

	private void setArrowIcons(Resources res, InputSessionKey session) {
		// Keys -17 and -18 are handled independently, and only the first key of each code gets the
		// icon.
		Keyboard.Key key = getKey(-17);
		if(key != null) {
			if(useNewIcons)
				key.icon = res.getDrawable(session.fullscreen ? R.drawable.new_key_leftarrow_custom : R.drawable.new_key_leftarrow);
			else
				key.icon = res.getDrawable(session.fullscreen ? R.drawable.key_leftarrow_custom : R.drawable.key_leftarrow);
			invalidateKey(key);
		}
		key = getKey(-18);
		if(key != null) {
			if(useNewIcons)
				key.icon = res.getDrawable(session.fullscreen ? R.drawable.new_key_rightarrow_custom : R.drawable.new_key_rightarrow);
			else
				key.icon = res.getDrawable(session.fullscreen ? R.drawable.key_rightarrow_custom : R.drawable.key_rightarrow);
			invalidateKey(key);
		}
	}

	private void setEnterActionIcons(Resources res, InputSessionKey session) {
		// Keeps the action bits together with the no-enter-action flag. A field with that flag and
		// action 3 yields 0x40000003, which matches no case and falls to the default return icon.
		int act = session.imeOptions & (EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_MASK_ACTION);
		// Skips the refresh when neither the action nor fullscreen has changed. lastCustomFlag is
		// updated only at the end of update, which must keep calling this before that assignment.
		if(act == lastImeAction && session.fullscreen == lastCustomFlag) {
			return;
		}
		lastImeAction = act;

		// Uses the full list, unlike getKey, so every enter key in the layout is updated.
		List<AtokKey> enters = getKeysByCode(10);
		if(enters == null) {
			return;
		}

		for(int i = 0, size = enters.size(); i < size; i++) {
			AtokKey enter = enters.get(i);
			if(enter == null) {
				continue;
			}
			switch(act) {
				// The action icons do not depend on fullscreen; only the default case chooses a
				// custom variant.
				case EditorInfo.IME_ACTION_GO:
					enter.iconPreview = null;

					enter.icon = res.getDrawable(useNewIcons ? R.drawable.new_key_go : R.drawable.key_go);
					enter.setLabel(null);
					enter.text = res.getString(R.string.key_label_go);
					break;
				case EditorInfo.IME_ACTION_NEXT:
					enter.iconPreview = null;

					enter.icon = res.getDrawable(useNewIcons ? R.drawable.new_key_next : R.drawable.key_next);
					enter.setLabel(null);
					enter.text = res.getString(R.string.key_label_next);
					break;
				case EditorInfo.IME_ACTION_DONE:
					enter.iconPreview = null;

					enter.icon = res.getDrawable(useNewIcons ? R.drawable.new_key_done : R.drawable.key_done);
					enter.setLabel(null);
					enter.text = res.getString(R.string.key_label_done);
					break;
				case EditorInfo.IME_ACTION_SEARCH:
					enter.iconPreview = null;

					enter.icon = res.getDrawable(useNewIcons ? R.drawable.new_key_search : R.drawable.key_search);
					enter.setLabel(null);
					enter.text = res.getString(R.string.key_label_search);
					break;
				case EditorInfo.IME_ACTION_SEND:
					enter.iconPreview = null;

					enter.icon = res.getDrawable(useNewIcons ? R.drawable.new_key_send : R.drawable.key_send);
					enter.setLabel(null);
					enter.text = res.getString(R.string.key_label_send);
					break;
				default:
					enter.iconPreview = null;

					if(useNewIcons)
						enter.icon = session.fullscreen ? res.getDrawable(R.drawable.new_key_enter_custom) : res.getDrawable(R.drawable.new_key_enter);
					else
						enter.icon = session.fullscreen ? res.getDrawable(R.drawable.key_enter_custom) : res.getDrawable(R.drawable.key_enter);
					enter.setLabel(null);
					enter.text = res.getString(R.string.key_label_return);
					break;
			}
			invalidateKey(enter);
		}
	}

	private void setOpenPanelKey(Resources res, InputSessionKey session) {
		AtokKey openPanel = getKey(-83);
		if(openPanel == null) {
			return;
		}
		// Any widthLimit other than -26 shows the open-panel icon; -26 turns the key into a
		// convert key. Both branches make it send key events.
		if(session.widthLimit != -26) {
			openPanel.icon = res.getDrawable(useNewIcons ? R.drawable.new_key_open_sip_p : R.drawable.key_open_sip_p);
			openPanel.text = res.getString(R.string.key_prev_open_panel);
			openPanel.sendKeyEvent = true;
		} else {
			openPanel.icon = res.getDrawable(useNewIcons ? R.drawable.new_key_convert : R.drawable.key_convert);
			openPanel.text = res.getString(R.string.key_label_convert);
			openPanel.sendKeyEvent = true;
		}

		invalidateKey(openPanel);
	}

	private void setKanaKey(Resources res, InputSessionKey session) {
		AtokKey key = getKey(-84);
		if(key == null) {
			return;
		}
		// heightLimit -98 and -95 give fixed icons. Any other value shows the mode-change icon:
		// kana when bulkInput is set, eiji otherwise, with the custom variant when fullscreen.
		switch(session.heightLimit) {
			case -98:
				key.icon = res.getDrawable(useNewIcons ? R.drawable.new_key_kanaseisu : R.drawable.key_kanaseisu);
				key.text = res.getString(R.string.key_prev_kanaeisu);
				key.sendKeyEvent = true;
				break;
			case -95:
				key.icon = res.getDrawable(useNewIcons ? R.drawable.new_key_postconvert : R.drawable.key_postconvert);
				key.text = res.getString(R.string.key_label_after_convert);
				key.sendKeyEvent = true;
				break;
			default:
				if(session.fullscreen) {
					if(useNewIcons)
						key.icon = session.bulkInput ? res.getDrawable(R.drawable.new_key_moji_qwerty_jp_kana_custom) : res.getDrawable(R.drawable.new_key_moji_qwerty_jp_eiji_custom);
					else
						key.icon = session.bulkInput ? res.getDrawable(R.drawable.key_moji_qwerty_jp_kana_custom) : res.getDrawable(R.drawable.key_moji_qwerty_jp_eiji_custom);
				} else {
					if(useNewIcons)
						key.icon = session.bulkInput ? res.getDrawable(R.drawable.new_key_moji_qwerty_jp_kana) : res.getDrawable(R.drawable.new_key_moji_qwerty_jp_eiji);
					else
						key.icon = session.bulkInput ? res.getDrawable(R.drawable.key_moji_qwerty_jp_kana) : res.getDrawable(R.drawable.key_moji_qwerty_jp_eiji);
				}
				key.text = res.getString(R.string.key_prev_change_mode);
				key.sendKeyEvent = true;
				break;
		}
		invalidateKey(key);
	}

	private void setSpaceIcons(Resources res, InputSessionKey session) {
		List<AtokKey> spaces = getKeysByCode(0x20);
		if(spaces == null) {
			return;
		}
		// Every key indexed under 0x20 is updated; numericMode turns all of them into convert
		// keys.
		for(AtokKey space : spaces) {
			if(session.numericMode) {
				space.iconPreview = null;

				space.icon = res.getDrawable(useNewIcons ? R.drawable.new_key_convert : R.drawable.key_convert);
				space.setLabel(null);
				space.text = res.getString(R.string.key_label_convert);
			} else {
				space.iconPreview = null;

				if(useNewIcons)
					space.icon = session.fullscreen ? res.getDrawable(R.drawable.new_key_space_custom) : res.getDrawable(R.drawable.new_key_space);
				else
					space.icon = session.fullscreen ? res.getDrawable(R.drawable.key_space_custom) : res.getDrawable(R.drawable.key_space);
				space.setLabel(null);
				space.text = res.getString(R.string.key_label_space);
			}
			invalidateKey(space);
		}
	}

	/**
	 * キーの配置の計算
	 */
	private void initKeys(Context ctx) {
		int newDisplayWidth;

		DisplayMetrics metrics;
		// Before the newer API, the width comes from the application-wide display metrics;
		// otherwise it comes from the current window bounds of ctx.
		if(!CompatUtils.canUseNewKeyboardApi()) {
			metrics = BaseAtok.getContext().getResources().getDisplayMetrics();
			newDisplayWidth = metrics.widthPixels;
		} else {
			WindowManager windowManager = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
			newDisplayWidth = windowManager.getCurrentWindowMetrics().getBounds().width();
		}

		ArrayList<AtokKey> v = new ArrayList<>();

		// createKeyFromXml always builds AtokKey, so this normally copies every parsed key.
		for(Keyboard.Key key : getKeys()) {
			if(key instanceof AtokKey) {
				v.add((AtokKey)key);
			}
		}

		Resources res;
		if(!CompatUtils.canUseNewKeyboardApi()) {
			res = BaseAtok.getContext().getResources();
		} else {
			res = ctx.getResources();
		}

		boolean isLandscape = AppBridge.isLandscapeFor(res);

		// 表示幅が変わっていれば、過去に取っておいた値からリスケール
		if(isLandscape&& lastDisplayWidth != 0 && lastDisplayWidth != newDisplayWidth) {
			// Keyboards that implement EdgeKeyAdjuster are skipped here.
			if(!(this instanceof EdgeKeyAdjuster)) {
				for(Keyboard.Key key : getKeys()) {
					if(newDisplayWidth != lastDisplayWidth) {
						key.x = (key.x * lastDisplayWidth / newDisplayWidth);
						key.width = (key.width * lastDisplayWidth / newDisplayWidth);

						// Picto category keys then get adjustWidth(true, 0) after their width
						// changes.
						if (key instanceof PictoCategoryKey) {
							((PictoCategoryKey)key).adjustWidth(true, 0);
						}
					}
				}
			}
		}

		this.atokKeys = v;
		this.keysByCode = new SparseArray();
		// Keys with the same code share one list in layout order, so getKey returns the earliest
		// one.
		for(AtokKey key : v) {
			ArrayList list = (ArrayList)this.keysByCode.get(key.codes[0]);

			if(list == null) {
				list = new ArrayList();
				this.keysByCode.put(key.codes[0], list);
			}
			list.add(key);
		}

		this.changeSipKey = getKey(-78);
		// Forces the next setEnterActionIcons to redraw, since the keys were just rebuilt.
		this.lastImeAction = -1;
	}

	/**
	 * キーボードの再描画のリクエスト
	 */
	void update(Resources res, InputSessionKey session) {
		// Needs the service instance to exist. The theme is read again on every call, so a theme
		// change takes effect at the next update.
		useNewIcons = BaseAtokInputMethodService.getInstance().getSettings().getCurrentTheme().isNewTheme();

		// Arrows and backspace are reloaded only when fullscreen flips. lastCustomFlag starts
		// false, so a first update that is not fullscreen keeps their layout icons.
		if(session.fullscreen != lastCustomFlag) {
			setArrowIcons(res, session);
			setBackspaceIcon(res, session);
		}
		setChangeModeKey(res, session);
		setEnterActionIcons(res, session);
		setConvertKey(res, session);
		setSpaceIcons(res, session);

		// The panel and kana keys are refreshed only while shiftLocked is set; otherwise they keep
		// their previous state.
		if(session.shiftLocked) {
			setOpenPanelKey(res, session);
			setKanaKey(res, session);
		}

		// Must come last, because setEnterActionIcons compares against the previous value.
		lastCustomFlag = session.fullscreen;
	}

	protected void setConvertKey(Resources res, InputSessionKey session) {
		if(changeSipKey == null) {
			return;
		}

		changeSipKey.style = KeyType.SPECIAL;
		// Once input has started, the key takes code -95 with the post-convert icon. sendKeyEvent
		// is left as it was in that branch, and the keysByCode entry stays under -78.
		if(session.inputStarted) {
			changeSipKey.codes[0] = -95;
			changeSipKey.iconPreview = null;
			changeSipKey.icon = res.getDrawable(useNewIcons ? R.drawable.new_key_postconvert : R.drawable.key_postconvert);
			changeSipKey.setLabel(null);
			changeSipKey.text = res.getString(R.string.key_label_after_convert);
		} else {
			changeSipKey.codes[0] = -78;
			changeSipKey.iconPreview = null;
			if(session.fullscreen) {
				// The old theme uses the same drawable whether or not fullscreen is set.
				changeSipKey.icon = res.getDrawable(useNewIcons ? R.drawable.new_key_change_sip_custom : R.drawable.key_change_sip);
			} else {
				changeSipKey.icon = res.getDrawable(useNewIcons ? R.drawable.new_key_change_sip : R.drawable.key_change_sip);
			}
			changeSipKey.setLabel(null);
			changeSipKey.text = res.getString(R.string.key_prev_change_panel);
			changeSipKey.sendKeyEvent = true;
		}
		invalidateKey(changeSipKey);
	}

	protected void setUndoKey(Resources res, InputSessionKey session) {
		AtokKey key = getKey(-19);
		if(key == null) {
			return;
		}

		key.iconPreview = null;
		key.setLabel(null);
		// undoAvailable takes priority over capsLocked. When neither is set, the undo icon stays
		// but the text is cleared and the key stops sending key events.
		if(session.undoAvailable) {
			if(useNewIcons)
				key.icon = session.fullscreen ? res.getDrawable(R.drawable.new_key_undo_custom) : res.getDrawable(R.drawable.new_key_undo);
			else
				key.icon = session.fullscreen ? res.getDrawable(R.drawable.key_undo_custom) : res.getDrawable(R.drawable.key_undo);
			key.text = res.getString(R.string.key_prev_undo);
			key.sendKeyEvent = true;
		} else if(session.capsLocked) {
			if(useNewIcons)
				key.icon = session.fullscreen ? res.getDrawable(R.drawable.new_key_revert_custom) : res.getDrawable(R.drawable.new_key_revert);
			else
				key.icon = session.fullscreen ? res.getDrawable(R.drawable.key_revert_custom) : res.getDrawable(R.drawable.key_revert);
			key.text = res.getString(R.string.key_prev_revert);
			key.sendKeyEvent = true;
		} else {
			if(useNewIcons)
				key.icon = session.fullscreen ? res.getDrawable(R.drawable.new_key_undo_custom) : res.getDrawable(R.drawable.new_key_undo);
			else
				key.icon = session.fullscreen ? res.getDrawable(R.drawable.key_undo_custom) : res.getDrawable(R.drawable.key_undo);
			key.text = null;
			key.sendKeyEvent = false;
		}

		invalidateKey(key);
	}

	/**
	 * Overrides Keyboard.createKeyFromXml(Resources res,
	 *                                     Keyboard.Row parent, int x, int y, XmlResourceParser parser)
	 * カスタムしたKeyクラスを生成するようオーバーライド
	 * return AtokKey
	 */
	@Override
	protected Key createKeyFromXml(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
		// Every key parsed from the layout becomes an AtokKey, which atokKeys and keysByCode rely
		// on.
		return new AtokKey(res, parent, x, y, parser);
	}

	/**
	 * Overrides Keyboard.createRowFromXml(Resources res, XmlResourceParser parser)
	 * キーボードLayoutXMLから、各行の行高を読み取る
	 */
	@Override
	protected Row createRowFromXml(Resources res, XmlResourceParser parser) {
		Row row = super.createRowFromXml(res, parser);
		Logger.logDebug(this, "createRowFromXml : " + row.defaultWidth);
		// Rounds to the nearest pixel. A height of 75 with keyScale 1.5 gives 112.5 + 0.5, which
		// truncates to 113.
		row.defaultHeight = ((int)(row.defaultHeight * keyScale + 0.5F));
		return row;
	}

	/**
	 * Returns null for an absent code; for a shared code it returns the first key in layout order.
	 */
	final AtokKey getKey(int primaryCode) {
		ArrayList<AtokKey> list = (ArrayList)this.keysByCode.get(primaryCode);
		if(list == null) {
			return null;
		}
		return list.get(0);
	}

	final ArrayList<AtokKey> getKeysByCode(int primaryCode) {
		return (ArrayList)this.keysByCode.get(primaryCode);
	}

	/**
	 * Linear scan in layout order, so the first match wins where keys overlap; null if no key
	 * contains the point.
	 */
	protected AtokKey findKeyAt(int x, int y) {
		for(int i = 0, size = atokKeys.size(); i < size; i++) {
			if(atokKeys.get(i).isInside(x, y)) {
				return atokKeys.get(i);
			}
		}
		return null;
	}


	/**
	 * キーボードの部分的な再描画のリクエスト
	 */
	final void invalidateRect(int x1, int y1, int x2, int y2) {
		// Adds the view padding to turn keyboard coordinates into view coordinates.
		int paddingLeft = keyboardView.getPaddingLeft();
		int paddingTop = keyboardView.getPaddingTop();

		x1 += paddingLeft;
		y1 += paddingTop;
		x2 += paddingLeft;
		y2 += paddingTop;
		keyboardView.invalidate(x1, y1, x2, y2);
	}

	void invalidateKey(Key key) {
		if(key == null) {
			return;
		}

		int paddingTop;
		// With the new theme the top padding is not added, so the rectangle starts at the key's
		// own y.
		if(useNewIcons)
			paddingTop = 0;
		else
			paddingTop = keyboardView.getPaddingTop();

		String groupName;
		int i, size;

		// A key with a groupName redraws every key in the same group, so a change to one member
		// repaints the whole group.
		if(key instanceof AtokKey
				&& (groupName = ((AtokKey)key).groupName) != null) {
			for(i = 0, size = atokKeys.size(); i < size; i++) {
				AtokKey asibi = atokKeys.get(i);
				if(groupName.equals(asibi.groupName)) {
					int x = asibi.x + keyboardView.getPaddingLeft();
					int y = asibi.y + paddingTop;
					keyboardView.invalidate(x, y, x + asibi.width, y + asibi.height);
				}
			}
		} else {
			int x = key.x + keyboardView.getPaddingLeft();
			int y = key.y + paddingTop;
			keyboardView.invalidate(x, y, x + key.width, y + key.height);
		}
	}

	public boolean isFloating() {
		return false;
	}

	public boolean isSplit() {
		return false;
	}

	protected boolean isCompact() {
		return false;
	}

	public boolean isInputDisabled() {
		BaseAtokInputMethodService instance = BaseAtokInputMethodService.getInstance();
		// Input counts as disabled when no service instance exists or it is not active.
		return instance == null || !instance.isAtokActive();
	}

	public boolean isTouchDisabled() {
		return false;
	}

	public void onAttached() {
	}

	void drawKeys(Canvas canvas, boolean needsBackground) {
		KeyboardRenderer painter = keyboardView.getPainter();

		if(needsBackground) {
			painter.drawBackground(canvas);
		}

		// Draws from super.getKeys(), so keys that are not AtokKey are painted too.
		painter.drawKeys(canvas, super.getKeys(), null);
	}

	public void onDetached() {
	}

	void reset() {
	}

	/**
	 * Clears the flags without invalidating; the caller must redraw.
	 */
	public void releasePressedKeys() {
		for(AtokKey key : atokKeys) {
			key.pressed = false;
		}
	}

	void setArrowsPressed(boolean pressed) {
		// Uses codes -30 and -31, separate from the -17 and -18 used for the arrow icons; each key
		// is redrawn after its flag is set.
		AtokKey left = getKey(-30);
		AtokKey right = getKey(-31);
		if(left != null) {
			left.pressed = pressed;
			invalidateKey(left);
		}
		if(right != null) {
			right.pressed = pressed;
			invalidateKey(right);
		}
	}

	/**
	 * Works from originalHeight and originalY, so repeated calls do not compound. With a factor of
	 * 0.5, an originalY of 200 gives y 100; x and width are untouched.
	 */
	void scaleKeys(float percent) {
		for(AtokKey key : atokKeys) {
			key.height = ((int)(key.originalHeight * percent));
			key.y = ((int)(key.originalY * percent));
		}
	}

	public int getExtraHeight(int paddingTop) {
		return 0;
	}
}
