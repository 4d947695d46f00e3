/*
 * Turns the digit keys of a flick keyboard into a temporary character palette. The constructor
 * collects the keys whose first code is '0' to '9' and snapshots their label and subLabel2. When
 * no palette is open, pressing a digit key calls showDigitPopup, which relabels every digit key
 * from that key's popupCharacters and disables three surrounding keys. The next key action commits
 * or hands off the key and then calls hidePopup to restore everything. popupKey records whether
 * the palette is open, while the static popupActive flag, reported by isCapsLock, is shared by
 * every instance.
 */
package com.taltero.mobile.core.keyboard;

import android.inputmethodservice.Keyboard;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import java.util.ArrayList;
import java.util.List;

/**
 * 数字キーのポップアップキーボード
 */
public final class NumberPopupKeyboard extends FlickKeyboard
{
	/**
	 * isCapsLock()で返す状態
	 */
	private static boolean popupActive;
	
	/**
	 * 数字キーの「キートップに表示されるデータ」
	 */
	private final CharSequence[] digitLabels;
	
	/**
	 * 数字キーの「ポップアップに表示されるデータ」
	 */
	private final String[] digitPopups;
	
	/**
	 * 数字キー
	 */
	private final AtokKey[] digitKeys;
	
	/**
	 * ポップアップ中に無効にするキー
	 */
	private final AtokKey extraKeyLeft, extraKeyRight;
	
	/**
	 * ポップアップ中に無効にするキー
	 */
	private final AtokKey extraKeyBottom;
	
	/**
	 * データを表示しているキー
	 */
	private AtokKey popupKey;
	
	/**
	 * ポップアップの表示を制御する
	 */
	private final DelayedAction popupController;
	
	/**
	 * コンストラクタ
	 */
	public NumberPopupKeyboard(final BaseAtokInputMethodService service, final AtokKeyboardBase keyboard)
	{
		super( service, keyboard);
		
		// ポップアップに使用するキーを集める
		final List<Keyboard.Key> list = keyboard.getKeys();
		final int length = list.size();
		
		// isDigitKey reads keyboardState.keyboardMode, so the digit set depends on the mode at
		// construction time: with mode 4 no key qualifies and digitKeys ends up empty.
		final List<AtokKey> digitList = new ArrayList<AtokKey>();
		for( int i=0; i<length; ++i ){
			final AtokKey nowKey = (AtokKey) list.get(i);
			if( this.isDigitKey(nowKey) ){
				digitList.add(nowKey);
			}
		}
		
		final int size = digitList.size();
		// digitKeys keeps layout order, and showDigitPopup maps the i-th digit key to the i-th
		// character of popupCharacters, so this order decides which key shows which character.
		digitKeys = digitList.toArray( new AtokKey[size] );
		
		// These three keys are found by code and disabled while the palette is shown; each may be
		// null, and the show and hide code check for that before touching them.
		extraKeyLeft   = keyboard.getKey(-52);
		extraKeyRight  = keyboard.getKey(0x3001);
		extraKeyBottom = keyboard.getKey(44);
		
		// ポップアップに必要なデータを作成
		digitLabels = new CharSequence[size];
		// The original label and subLabel2 are stored index-aligned with digitKeys so hidePopup
		// can restore them after showDigitPopup overwrites them.
		digitPopups = new String[size];
		for( int i=0; i<size; ++i ){
			final AtokKey key = digitKeys[i];
			digitLabels[i] = key.label;
			digitPopups[i] = key.subLabel2;
		}
		
		// ポップアップ表示タスクを作成
		popupController = new DelayedAction( this, service.getSettings().getMultitapDelay() );
	}
	
	/**
	 * Returns true if <code>key</code> is a digit key.
	 */
	private boolean isDigitKey(final Keyboard.Key key)
	{
		// NULLの場合は処理なし
		if( key == null ){
			return false;
		}
		
		// 入力タイプによる判定
		if( keyboardState.keyboardMode.mode == 4 ){
			return false;
		}
		
		// キーコードが数字の場合はtrue
		final int keyCode = key.codes[0];
		if( '0' <= keyCode && keyCode <= '9' ){
			return true;
		}
		
		// キーコードの判定
		return false;
	}
	
	/**
	 * Performs the action of the specified key.
	 */
	private void handleKeyPress(final AtokKey key)
	{
		// キーコードの判定
		final int keyCode = key.getCode();
		// Positive codes count as characters; zero and negative codes take the function-key path
		// through the base class.
		final boolean isCharacter = keyCode > 0;
		
		// The labeled block lets code -52 skip the function-key path. When popupActive is already
		// set or the engine is in BEFORE_INPUT, it sets popupActive and jumps to the
		// popupCharacters handling below. Every other code except -19 and -18 clears popupActive.
		popupCheck: {
			if( keyCode == -52 ){
				if( popupActive || this.getEngineMode() == AtokEngine.InputMode.BEFORE_INPUT )
				{
					popupActive = true;
					break popupCheck;
				}
			}
			else if( keyCode != -19 &&
					 keyCode != -18 ){
				popupActive = false;
			}
			
			// キーコードの判定
			if( !isCharacter ){
				// 通常のキー処理を実行
				popupController.cancel();
				super.onKey(key);
				
				if( keyCode == -19 ||
				    keyCode == -52 ){
					// Only codes -19 and -52 restart the delayed action after the base handling;
					// other function keys leave it cancelled.
					popupController.start();
				}
				return;
			}
		}
		
		
		// ポップアップ候補文字列を取得
		final CharSequence text = key.popupCharacters;
		// A key with a non-empty popupCharacters commits that whole sequence instead of its own
		// code.
		if( text != null && text.length() != 0 ){
			// キー出力の実行
			popupController.cancel();
			commitSequence( text );
			popupController.start();
			return;
		}

		// 通常のキー処理を実行
		popupController.cancel();
		super.onKey(key);
	}
	
	/**
	 * Show the digit popup.
	 */
	private void showDigitPopup(final AtokKey digitKey)
	{
		// ポップアップ情報を保存して表示する
		popupKey = digitKey;
		
		// キーに設定
		final CharSequence kana = digitKey.popupCharacters;
		// Precondition: the pressed key's popupCharacters is non-null and has at least one
		// character per digit key.
		for( int i=0; i<digitKeys.length; ++i ){
			final AtokKey key = digitKeys[i];
			final String keyStr = Character.toString( kana.charAt(i) );
			// キートップとポップアップ文字列を設定
			key.setLabel( keyStr );
			// subLabel2 is blanked so only the palette character shows. A slot showing a
			// full-width space gets sendKeyEvent false, so onKey sends it down the stock path:
			// base handling, then hidePopup.
			key.subLabel2 = "";
			// 全角スペースのキーは無効にする
			if( "\u3000".equals(keyStr) ){
				key.sendKeyEvent = false;
			}
		}
		
		// 周辺キーを無効に
		if( extraKeyLeft != null )   extraKeyLeft.sendKeyEvent = false;
		if( extraKeyRight != null )  extraKeyRight.sendKeyEvent = false;
		if( extraKeyBottom != null ) extraKeyBottom.sendKeyEvent = false;
		
		// キーの更新
		keyboardState.keyboardView.invalidate();
	}
	
	/**
	 * Hide the digit popup.
	 */
	void hidePopup()
	{
		// すでに選択されているかの確認
		if( popupKey == null ){
			// The early return lets onKey and onRelease call this unconditionally.
			return;
		}
		
		// キーに設定
		for( int i=0; i<digitKeys.length; ++i ){
			final AtokKey key = digitKeys[i];
			key.setLabel( digitLabels[i] );
			key.subLabel2 = digitPopups[i];
			// This re-enables every digit key, including those disabled for a full-width space.
			key.sendKeyEvent = true;
		}
		
		// 周辺キーを有効に戻す
		if( extraKeyLeft != null )   extraKeyLeft.sendKeyEvent = true;
		if( extraKeyRight != null )  extraKeyRight.sendKeyEvent = true;
		if( extraKeyBottom != null ) extraKeyBottom.sendKeyEvent = true;
		
		// キーの更新
		keyboardState.keyboardView.invalidate();
		
		// ポップアップを解除
		popupKey = null;
	}
	
	/**
	 * isCapsLock
	 */
	@Override
	public final boolean isCapsLock()
	{
		return popupActive;
	}
	
	/**
	 * Perform the action associated with the clicked key.
	 */
	@Override
	protected final void onKey(final AtokKey key)
	{
		// Null or disabled keys get base handling and close the palette. This covers blank palette
		// slots and the three surrounding keys while the palette is open.
		final boolean stockKeyClick = key == null || !key.sendKeyEvent;
		if( stockKeyClick ){
			super.onKey(key);
			this.hidePopup();
			return;
		}
		
		// With the palette open, a digit key sends the first character of its current label, which
		// is the palette character rather than the digit; any other key goes through
		// handleKeyPress. Either way the palette then closes.
		if (this.popupKey != null) {
			if (this.isDigitKey(key)) {
				popupActive = false;
				super.sendKey( key.label.charAt(0) );
			}
			else {
				handleKeyPress( key );
			}
			
			this.hidePopup();
		}
		else {
			if (this.isDigitKey(key)) {
				this.showDigitPopup(key);
				
				// Opening the palette cancels the pending delayed action and runs its timeout
				// callback at once instead of waiting for the multitap delay.
				popupController.cancel();
				popupController.onTimeout();
			}
			else {
				this.handleKeyPress( key );
			}
		}
	}
	
	
	/**
	 * Callback when a key was pressed.
	 */
	@Override
	public void onPress(final AtokKey key, final int x, final int y, final TouchEventInfo.TouchEventPool pool)
	{
		final boolean stock_onPress = key == null || !key.sendKeyEvent;
		if( stock_onPress ){
			super.onPress( key, x, y, pool);
			return;
		}
		// While the palette is open, pressing a non-digit key only draws the pressed state and
		// plays feedback; the base press handling is skipped.
		if (this.popupKey != null && !this.isDigitKey(key)) {
			if( !key.pressed ){
				key.onPressed();
				keyboardState.invalidateKey( key );
			}
			this.playPressFeedback(key);
			return;
		}
		super.onPress(key, x, y, pool);
	}
	
	/**
	 * Callback when a key was released.
	 */
	@Override
	public void onRelease(final AtokKey key, final int x, final int y)
	{
		final boolean stock_onRelease = key == null || !key.sendKeyEvent;
		if( stock_onRelease ){
			super.onRelease(key, x, y);
			return;
		}
		if (this.popupKey != null) {
			// Releasing a non-digit key closes the palette before the base release handling runs.
			if (!this.isDigitKey(key)) {
				this.hidePopup();
			}
		}
		super.onRelease(key, x, y);
	}
	
	/**
	 * 押さなかったことにする
	 */
	@Override
	public void onCancel(final AtokKey key, final boolean canceled){
		final boolean stockOnCancel = key == null || !key.sendKeyEvent;
		if( stockOnCancel ){
			super.onCancel(key, canceled);
			return;
		}
		// While the palette is open, cancel and long press on non-digit keys are swallowed; digit
		// keys still reach the base class.
		if (this.popupKey != null) {
			if (!this.isDigitKey(key)) {
				return;
			}
		}
		super.onCancel(key, canceled );
	}
	
	/**
	 * Called when a key was held down for a long time.
	 */
	@Override
	public void onLongPress(final AtokKey key)
	{
		final boolean stock_onLongPress = key == null || !key.sendKeyEvent;
		if( stock_onLongPress ){
			super.onLongPress( key );
			return;
		}
		if (this.popupKey != null) {
			if (!this.isDigitKey(key)) {
				return;
			}
		}
		super.onLongPress(key);
	}
}
