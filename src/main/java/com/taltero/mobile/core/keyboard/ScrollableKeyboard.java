/*
 * Moves and resizes keys horizontally in one of two modes and keeps the result in the default
 * SharedPreferences. In the mode reported by isTouchDisabled, getExtraHeight accumulates a shift
 * in lastPosition, and shiftKeys moves each row's moving keys by that amount. In the split mode
 * reported by isSplit, getExtraHeight changes leftOffset or rightOffset, chosen by leftAligned,
 * and adjustKeyWidths lays every row out again inside the remaining width. Each applied change is
 * written by savePosition, and restorePosition replays the saved values through getExtraHeight.
 * releasePressedKeys calls restorePosition after resetting the content margins.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import java.util.List;

/**
 * キーの位置をずらす機能を持つキーボード基底クラス
 * 
 * 分割キーボードを表示する機能も持ちます。
 */
public abstract class ScrollableKeyboard extends AtokKeyboardBase
{
	/**
	 * 通常モードでのシフト量
	 */
	protected int lastPosition = 0;
	
	/**
	 * 左サイドの幅
	 */
	protected int leftOffset  = 0;
	
	/**
	 * 右サイドの幅
	 */
	protected int rightOffset = 0;
	
	/**
	 * 通常シフトモードの時にtrue
	 */
	protected boolean horizontalMode = false;
	
	/**
	 * 分割キーボードの時にtrue
	 */
	protected boolean verticalMode   = false;
	
	/**
	 * 左側の幅を調整するモードの時にtrue
	 */
	protected boolean leftAligned = true;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param type キーボードタイプ
	 * @param parent 親Viewクラス
	 * @param settings 設定オブジェクト
	 */
	protected ScrollableKeyboard(final Context context, final KeyboardType type, final AtokKeyboardView parent, final KeyboardSettings settings){
		this(context, type, parent, settings, type.getLayoutId());
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param type キーボードタイプ
	 * @param parent 親Viewクラス
	 * @param settings 設定オブジェクト
	 * @param pattern パターン
	 */
	protected ScrollableKeyboard(final Context context, final KeyboardType type, final AtokKeyboardView parent, final KeyboardSettings settings, final int pattern){
		super(context, type, parent, settings, pattern);
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param type キーボードタイプ
	 * @param parent 親Viewクラス
	 * @param settings 設定オブジェクト
	 * @param pattern パターン
	 * @param alignment 配置の指定
	 */
	protected ScrollableKeyboard(final Context context, final KeyboardType type, final AtokKeyboardView parent, final KeyboardSettings settings, final int pattern, final int alignment){
		this(context, type, parent, settings, type.getLayoutId(), pattern, alignment);
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param type キーボードタイプ
	 * @param parent 親Viewクラス
	 * @param settings 設定オブジェクト
	 * @param pattern パターン
	 * @param alignment 配置の指定
	 * @param alignLeft 配置の指定
	 */
	protected ScrollableKeyboard(final Context context, final KeyboardType type, final AtokKeyboardView parent, final KeyboardSettings settings, final int pattern, final int alignment, final int alignLeft){
		super(context, type, parent, settings, pattern, alignment, alignLeft);
	}
	
	/**
	 * キーの幅と座標の再計算を行う
	 */
	private final void adjustKeyWidths(){
		// レイアウトを取得
		final List<Key> list = this.getKeys();
		// In split mode each moving key's position is rebuilt from leftOffset, rightOffset and
		// widthRatio rather than offset from its current x, so the move amount passed to shiftKeys
		// is not needed here.
		if( list == null ){
			return;
		}
		final int count = list.size();
		
		// キーの左寄せキーの数と右寄せキーの数を取得
		int countLeft  = 0;
		int countRight = 0;
		int top        = 0;
		// Keys are scanned row by row: a key whose isRightEdge() is true closes the row that
		// began at top. Keys with code -30 or -31 are placed but neither counted nor resized. A
		// row with no other moving key is left untouched.
		for( int i=0; i<count; ++i ){
			// キーの情報を取得
			final AtokKey key = (AtokKey) list.get(i);
			final int keyDirection = key.movingDirection;

			// リストの左寄せキーの数と右寄せキーの数を数える
			if( keyDirection == -1 ){
				if( key.getCode() != -30 ){
					++countLeft;
				}
			}else if( keyDirection == 1 ){
				if( key.getCode() != -31 ){
					++countRight;
				}
			}
			
			// 行末のキーでキートップの座標を調整
			if( key.isRightEdge() && (countLeft+countRight) > 0 ){

				// 調整を行う
				float bufferLeft  = leftOffset;
				// Both cursors start at leftOffset, so left- and right-moving keys are laid out
				// from the same x within a region of displayWidth - leftOffset - rightOffset.
				// Example: displayWidth 1000, leftOffset 100 and rightOffset 50 give totalWidth
				// 850. A left-moving key with widthRatio 0.1 then gets x 100 and width 85, and the
				// cursor moves to 185.
				float bufferRight = leftOffset;
				for( int j=top; j<=i; ++j ){
					// 操作する対象のキーオブジェクトを取得
					final AtokKey target = (AtokKey) list.get(j);
					final int totalWidth = displayWidth - leftOffset - rightOffset;
					final float totalKeyWidth = totalWidth * target.widthRatio;
					// 移動しないキーは対象外
					if( target.movingDirection == 0 ){
						continue;
					}
					switch( target.movingDirection ){
						// キーの幅を調節
						case -1:		// 左へ移動
							// 座標を調整
							target.x = (int) bufferLeft;
							
							// 幅を調整 ( カーソル移動キー以外 )
							if( target.getCode() != -30 ){
								// 終点を調整
								bufferLeft += totalKeyWidth;
								// The cursor is capped one pixel short of the region's end, so no
								// key extends past leftOffset + totalWidth - 1.
								if( bufferLeft >= leftOffset+totalWidth ){
									bufferLeft = leftOffset + totalWidth - 1;
								}
								// 幅の調整
								target.width = (int)bufferLeft - target.x;
							}
							
							// 次のキーの設定
							if( j+1 <= i ){
								final AtokKey nextKey = (AtokKey) list.get(j+1);
								if( nextKey != null ){
									// A fixed key directly after a left-moving key is placed at
									// the cursor, but its width comes from the full displayWidth,
									// not totalWidth.
									if( nextKey.movingDirection == 0 ){
										nextKey.x = (int) bufferLeft;
										nextKey.width = (int) (displayWidth * nextKey.widthRatio);
										invalidateKey( nextKey );
									}
								}
							}
							break;
						case 1 :	// 右へ移動
							// 座標を調整
							target.x = (int) bufferRight;
							
							// 一個前のキーに対する幅の設定
							if( j-1 >= top ){
								// 一個前のキートップを取得
								final AtokKey nextKey = (AtokKey) list.get(j-1);
								if( nextKey != null ){
									// A fixed key directly before a right-moving key keeps its x
									// and gets a width of displayWidth * widthRatio.
									if( nextKey.movingDirection == 0 ){
										nextKey.width = (int) (displayWidth * nextKey.widthRatio);
										invalidateKey( nextKey );
									}
								}
							}
							
							// 幅を調整( カーソル移動キー以外 )
							if( target.getCode() != -31 ){
								// 終点を設定
								bufferRight += totalKeyWidth;
								if( bufferRight >= leftOffset+totalWidth ){
									// 幅の調整
									bufferRight = leftOffset + totalWidth - 1;
								}
								// 一番後ろへ持って行く
								target.width = (int) bufferRight - target.x;
							}
							break;
					}
					
					// キーの情報の最終設定
					if( target.width <= 0 ){
						target.width = 0;
					}
					if( target.x < 0 ){
						target.x = 0;
					}
					invalidateKey( target );
				}
				
				// 次の行の集計を開始
				top = i + 1;
				countLeft = 0;
				countRight = 0;
			}
		}
		
		// キーの位置調整コントローラーの終了メソッドを呼び出して終了
		final KeyTouchHandler controller = createController(BaseAtokInputMethodService.getInstance());
		// A controller is created from the service instance to call onFinish once, after all rows
		// are done.
		controller.onFinish();
	}
	
	/**
	 * @see ScrollableKeyboard#canShiftKeys(int)
	 */
	@Override
	public int getExtraHeight(int move){
		
		// 処理内容の判定
		if( isTouchDisabled() ){
			// 通常モード
			if( move == 0 || !canShiftKeys(move) ){
				// 動かさない場合、または動かせない場合
				return 0;
			}
			// 左端の移動
			lastPosition += move;
		}else if( isSplit() ){
			// 分割モード
			// 左端の移動
			if( move == 0 ){
				// 変更しない場合
				if( leftAligned ){
					// 左側を調整
					notifyPosition( true, leftOffset );
				}else{
					// 右側を調整
					notifyPosition( false, rightOffset );
				}
				// In split mode a zero move re-sends the current width of the side selected by
				// leftAligned to the view controller and returns without shifting or saving.
				return 0;
			}
			// leftOffset is clamped to the range 0 to displayWidth/2 - rightOffset, and move is
			// rewritten to the change actually made. Example: displayWidth 1000, leftOffset 100,
			// rightOffset 300 and move 200 would exceed the cap of 500, so move becomes 100 and
			// leftOffset becomes 200.
			if( leftAligned ){
				// 左側を調整する場合
				if( leftOffset + move < 0 ){
					// 移動量を調整 (マイナスにさせない)
					move = -leftOffset;
					leftOffset = 0;
				}else if( (leftOffset + move + rightOffset) > displayWidth/2 ){
					// 移動量を調整 (左右の幅の合計は キーボード画面の幅の半分以下)
					move = displayWidth/2 - rightOffset - leftOffset;
					leftOffset = displayWidth/2 - rightOffset;
				}else{
					// 移動する
					leftOffset += move;
				}
				// レイアウトの変更
				notifyPosition(leftAligned, leftOffset);
			}else{
				// 右側を調整する場合
				if( rightOffset + move < 0 ){
					// 移動量を調整 (マイナスにさせない)
					move = -rightOffset;
					rightOffset = 0;
				}else if( (leftOffset+move+rightOffset) > displayWidth/2 ){
					// 移動量を調整 (左右の幅の合計は キーボード画面の幅の半分以下)
					move = displayWidth/2 - rightOffset - leftOffset;
					// The right side mirrors the left, so the two widths together never exceed
					// displayWidth/2.
					rightOffset = displayWidth/2 - leftOffset;
				}else{
					// 移動する
					rightOffset += move;
				}
				// レイアウトの変更
				notifyPosition(leftAligned, rightOffset);
			}
		}
		
		// KeyをshiftKeysに従ってシフトさせる
		shiftKeys(move);
		
		// 保存を試みる
		savePosition();
		
		// Returns the shift actually applied: 0 when canShiftKeys refuses it in the non-split
		// mode, the clamped value in split mode. When neither mode is on, move comes back
		// unchanged while shiftKeys and savePosition do nothing.
		return move;
	}
	
	
	/**
	 * 左側の幅を取得します
	 * @return 左側のキーサイドの幅(px)
	 */
	public final int getLeftOffset(){
		return this.leftOffset;
	}
	
	/**
	 * 右側の幅を取得します
	 * @return 右側のキーサイドの幅(px)
	 */
	public final int getRightOffset(){
		return this.rightOffset;
	}
	
	/**
	 * 設定オブジェクトの「キー」を取得する
	 * 
	 * @param res リソースオブジェクト
	 * @param orientation 画面の向き(Configuration.orientation)
	 * @param targetHand 0: 通常モードの位置, 1: 分割時の左側の幅, 2: 分割時の右側の幅
	 * 
	 * @return キー
	 */
	protected abstract String getPreferenceKey(
		final Resources res,
		final int orientation,
		final int targetHand
	);
	
	/**
	 * 指定したキーに対して指定した距離だけずらすことができるかを判定します。
	 * 
	 * @param key 判定に使用するキー情報
	 * @param movePixel ずらすピクセル量
	 */
	protected boolean canFitKey(final AtokKey key, final int movePixel){
		// A key may change width by movePixel only if the result is at least half its height,
		// using integer division. Example: height 100, width 60 and movePixel -15 give 45, which
		// is below 50, so the answer is false.
		if( key.width+movePixel >= (key.height/2) ){
			return true;
		}
		return false;
	}
	
	/**
	 * キーをシフトできるかを判定する
	 * @param move 動かしたい距離（pixel）
	 * @return シフトできる場合はtrue
	 */
	protected boolean canShiftKeys(final int move){
		
		// 処理内容の判定
		if(keyboardMode.family == 1 ||
		   keyboardMode.family == 3){
			// 移動させない場合
			if( move == 0 ){
				// Only families 1 and 3 can shift; any other family refuses every move, including
				// 0.
				return true;
			}
		}else{
			// いずれの処理内容にも該当しない場合
			return false;
		}
		
		// レイアウトを取得
		final List<Key> list = this.getKeys();
		if( list == null ) {
			return false;
		}
		final int count = list.size();
		
		// キーの左寄せキーの数と右寄せキーの数を取得
		int countLeft  = 0;
		int countRight = 0;
		int top        = 0;
		for( int i=0; i<count; ++i ){
			// キーの情報を取得
			final AtokKey key = (AtokKey) list.get(i);
			final int keyDirection = key.movingDirection;

			// リストの左寄せキーの数と右寄せキーの数を数える
			if( keyDirection == -1 ){
				if( key.getCode() != -30 ){
					++countLeft;
				}
			}else if( keyDirection == 1 ){
				if( key.getCode() != -31 ){
					++countRight;
				}
			}
			
			// 行末のキーで判定を行う
			if( key.isRightEdge() && (countLeft+countRight) > 0 ){
				// This dry-runs the shiftKeys arithmetic for one row. Each counted moving key must
				// still fit after shrinking by move. The fixed neighbour it pushes must also fit
				// after growing by the accumulated amount: buffer for left-moving keys, remain for
				// right-moving ones.
				int remain = move * countRight;
				int buffer = 0;
				for( int j=top; j<=i; ++j ){
					// 操作する対象のキーオブジェクトを取得
					final AtokKey target = (AtokKey) list.get(j);
					switch( target.movingDirection ){
						case -1 :
							// 移動ができるかの判定
							if( target.getCode() != -30 ){
								// キートップを移動できるかの判定
								if( !canFitKey(target, -move) ){
									// 移動できないキーであった際の処理
									return false;
								}
								buffer += move;
							}
							// 一個後ろのキーを取得
							if( j+1 <= i ){
								// 一個後ろのキートップを取得
								final AtokKey nextKey = (AtokKey) list.get(j+1);
								if( nextKey != null ){
									// キートップが通常キートップか確認
									if( nextKey.movingDirection == 0 ){
										// キートップの幅を調節できるかの確認
										if( !canFitKey(nextKey, buffer) ){
											// 幅を調節できないキーであった際の処理
											return false;
										}
									}
								}
							}
							break;
						case 1 :
							// 一個前のキーを取得
							if( j-1 >= top ){
								// 一個前のキートップを取得
								final AtokKey nextKey = (AtokKey) list.get(j-1);
								if( nextKey != null ){
									// キートップが通常キートップか確認
									if( nextKey.movingDirection == 0 ){
										// キートップの幅を調節できるかの確認
										if( !canFitKey(nextKey, remain) ){
											// 幅を調節できないキーであった際の処理
											return false;
										}
									}
								}
							}
							// 移動ができるかの判定
							if( target.getCode() != -31 ){
								// キートップを移動できるかの判定
								if( !canFitKey(target, -move) ){
									// 移動できないキーであった際の処理
									return false;
								}
								remain -= move;
							}
							break;
					}
				}
				// 次の行の集計を開始
				top = i + 1;
				countLeft = 0;
				countRight = 0;
			}
		}
		
		// The result is also true when no row has a counted moving key.
		return true;
	}
	
	/**
	 * 保存されたポジションを復帰します。
	 */
	public final void restorePosition(){
		
		// 設定のロード
		final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service);
		final Resources resources = service.getResources();
		final int orientation = resources.getConfiguration().orientation;
		
		// 処理内容によって処理の分岐
		if( isTouchDisabled() ){
			// 通常モードの処理
			final String key = getPreferenceKey( resources, orientation, 0 );
			// A null preference key disables restoring in this mode. If the saved shift no longer
			// fits the layout, the current position stays.
			if( key != null ){
				final int savedLastPosition = pref.getInt(key, 0);
				if( canShiftKeys(savedLastPosition-lastPosition) ){
					getExtraHeight( savedLastPosition - lastPosition );
					lastPosition = savedLastPosition;
				}
			}
		}else if( isSplit() ){
			// サイドキーボードモードの処理
			// 記録された幅のロード
			final String preKeyL = getPreferenceKey( resources, orientation, 1 );
			if( preKeyL != null ){
				// 設定のロード
				final int savedLeft  = pref.getInt(preKeyL, 0);
				final int savedRight = pref.getInt( getPreferenceKey(resources, orientation, 2), 0 );
				final int moveLeft   = savedLeft - leftOffset;
				final int moveRight  = savedRight - rightOffset;
				// The order matters because getExtraHeight caps leftOffset + rightOffset at
				// displayWidth/2. Example: with a cap of 500, current widths of 100 and 400, and
				// saved widths of 300 and 150, shrinking the right side first lets the left reach
				// 300. Growing the left first would stop it at 100. setKeyMode(-1) selects the
				// right side and setKeyMode(1) the left.
				if( moveRight < 0 && moveLeft > 0 ){
					// 右側の幅を先に変更する
					this.setKeyMode( -1 );
					this.getExtraHeight( moveRight );
					this.setKeyMode( 1 );
					this.getExtraHeight( moveLeft );
				}else{
					// 左側の幅から変更する
					this.setKeyMode( 1 );
					this.getExtraHeight( moveLeft );
					this.setKeyMode( -1 );
					this.getExtraHeight( moveRight );
				}
			}
		}
	}
	
	/**
	 * キーをシフトさせる
	 * @param move キーをシフトさせるピクセル量
	 */
	protected final void shiftKeys(final int move){
		// Within each row, left-moving keys shrink by move and pack toward the left, and
		// right-moving keys shrink by move and pack toward the right. The fixed keys beside them
		// take up the freed space, so a negative move widens the moving keys instead.
		if( isTouchDisabled() ){
			// 通常シフトキーボード
			// リストを取得
			final List<Key> list = this.getKeys();
			if( list == null ) {
				return;
			}
			final int count = list.size();
			
			// 処理の判定
			if( move == 0 ){
				// 処理なし
				return;
			}
			
			// キーの左寄せキーの数と右寄せキーの数を取得
			int countLeft  = 0;
			int countRight = 0;
			int top        = 0;
			for( int i=0; i<count; ++i ){
				// キーの情報を取得
				final AtokKey key = (AtokKey) list.get(i);
				final int keyDirection = key.movingDirection;

				// リストの左寄せキーの数と右寄せキーの数を数える
				if( keyDirection == -1 ){
					if( key.getCode() != -30 ){
						++countLeft;
					}
				}else if( keyDirection == 1 ){
					if( key.getCode() != -31 ){
						++countRight;
					}
				}
				
				// 行末のキーでキートップの座標を調整
				if( key.isRightEdge() && (countLeft+countRight) > 0 ){
					// Example for move 10 and two counted right-moving keys: remain starts at 20.
					// The fixed key before the first one widens by 20, and the first key moves
					// right by 20 and narrows by 10. remain then drops to 10, and the second key
					// moves right by 10 and narrows by 10. The keys stay contiguous and the last
					// keeps its right edge.
					int remain = move * countRight;
					int buffer = 0;
					for( int j=top; j<=i; ++j ){
						// 操作する対象のキーオブジェクトを取得
						final AtokKey target = (AtokKey) list.get(j);
						// 移動しないキーは対象外
						if( target.movingDirection == 0 ){
							continue;
						}
						switch( target.movingDirection ){
							// キーの幅を調節
							case -1:		// 左へ移動
								// 座標を調整
								target.x -= buffer;
								
								// 幅を調整 ( カーソル移動キー以外 )
								if( target.getCode() != -30 ){
									// Codes -30 and -31 move with their group but keep their width
									// and add nothing to buffer or remain.
									target.width -= move;
									buffer += move;
								}
								
								// 次のキーの設定
								if( j+1 <= i ){
									final AtokKey nextKey = (AtokKey) list.get(j+1);
									if( nextKey != null ){
										if( nextKey.movingDirection == 0 ){
											// The fixed key right after a left-moving key moves
											// left and widens by the same amount, so its right
											// edge stays put.
											nextKey.x -= buffer;
											nextKey.width += buffer;
											invalidateKey( nextKey );
										}
									}
								}
								break;
							case 1 :	// 右へ移動
								// 座標を調整
								target.x += remain;
								
								
								// 一個前のキーに対する幅の設定
								if( j-1 >= top ){
									// 一個前のキートップを取得
									final AtokKey nextKey = (AtokKey) list.get(j-1);
									if( nextKey != null ){
										if( nextKey.movingDirection == 0 ){
											nextKey.width += remain;
											invalidateKey( nextKey );
										}
									}
								}
								
								// 幅を調整( カーソル移動キー以外 )
								if( target.getCode() != -31 ){
									// 終点を設定
									target.width -= move;
									remain -= move;
								}
								break;
						}
						
						// キーの情報の最終設定
						if( target.width <= 0 ){
							target.width = 0;
						}
						if( target.x < 0 ){
							target.x = 0;
						}
						invalidateKey( target );
					}
					
					// 次の行の集計を開始
					top = i + 1;
					countLeft  = 0;
					countRight = 0;
				}
			}
			
			// キーの位置調整コントローラーの終了メソッドを呼び出して終了
			final KeyTouchHandler controller = createController(BaseAtokInputMethodService.getInstance());
			controller.onFinish();
		}else if( isSplit() ){
			// 分割キーボードの処理
			this.adjustKeyWidths();
		}
	}
	
	/**
	 * ポジションを保存します
	 */
	public void savePosition(){
		
		// 設定のロード
		final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service);
		final Resources resources = service.getResources();
		final int orientation = resources.getConfiguration().orientation;
		
		// 処理内容によって処理の分岐
		if( isTouchDisabled() ){
			// 通常モードの処理
			final String key = getPreferenceKey( resources, orientation, 0 );
			// A null key skips saving. commit writes synchronously, and it runs on every applied
			// getExtraHeight call, including each step of restorePosition.
			if( key != null ){
				final SharedPreferences.Editor editor = pref.edit();
				editor.putInt( key, lastPosition );
				editor.commit();
			}
		}else if( isSplit() ){
			// サイドキーボードモードの処理
			final SharedPreferences.Editor editor = pref.edit();
			
			// 幅の保存
			String key = getPreferenceKey( resources, orientation, 1 );
			// Both widths are written together, and only when the side-1 key is non-null.
			if( key != null ){
				editor.putInt( key, leftOffset );
				key = getPreferenceKey( resources, orientation, 2 );
				editor.putInt( key, rightOffset );
				editor.commit();
			}
		}
	}
	
	/**
	 * キーの移動方向を設定する
	 * @param mode 移動方向
	 */
	public final void setKeyMode(final int mode){
		final List<Key> list = this.getKeys();
		if( list == null ) {
			return;
		}
		
		// キーの移動方向を設定する
		final int count = list.size();
		for( int i=0; i<count; ++i ){
			final AtokKey key = (AtokKey) list.get(i);
			// 移動するキーのみ移動方向を変更する
			if( key.movingDirection != 0 ){
				key.movingDirection = mode;
			}
		}
		
		// 自身の方向指定を更新する
		this.leftAligned = (mode == 1);
	}
	
	/**
	 * 分割キーボードの分割サイズを設定する
	 * @param acceleratorValue 左側の分割幅
	 * @param dragValue 右側の分割幅
	 */
	public final void adjustOffsets(final int acceleratorValue, final int dragValue){
		
		final int leftDifference = acceleratorValue - leftOffset;
		final int rightDifference = dragValue - rightOffset;
		
		// This follows the same ordering rule as restorePosition, so a growing left side is not
		// clamped by a right side that is about to shrink. Key directions stay as the last
		// setKeyMode call left them.
		if( rightDifference < 0 && leftDifference > 0 ){
			this.setKeyMode(-1);
			this.getExtraHeight( rightDifference );
			this.setKeyMode(1);
			this.getExtraHeight( leftDifference );
		}else{
			this.setKeyMode(1);
			this.getExtraHeight( leftDifference );
			this.setKeyMode(-1);
			this.getExtraHeight( rightDifference );
		}
	}
	
	/**
	 * 分割幅の変更を通知する
	 * @param horizontalMode 左側の幅の場合はtrue
	 * @param verticalMode 通知する幅
	 */
	protected final void notifyPosition(final boolean horizontalMode, final int verticalMode){
		// サービスのロード
		final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
		
		// 更新を通知
		if( service != null ){
			// The notification is skipped when the service or its view controller is null. The
			// parameters named horizontalMode and verticalMode carry the side flag and the width,
			// not the fields of the same names.
			if( service.getViewController() != null ){
				service.getViewController().setContentMarginOffset(horizontalMode, verticalMode);
			}
		}
	}
	
	/**
	 * 分割キーボードの場合はtrueを返す
	 * @return 分割キーボードの場合はtrue
	 */
	@Override
	public boolean isSplit(){
		// Both mode flags start false and nothing in this class changes them, so neither mode
		// applies until one is set.
		return verticalMode;
	}
	
	/**
	 * 通常シフトモードの場合はtrue
	 * @return 通常シフトモードの場合はtrue
	 */
	@Override
	public final boolean isTouchDisabled(){
		return horizontalMode;
	}
	
	@Override
	public void onDetached(){
		super.onDetached();
	}
	
	@Override
	public void releasePressedKeys(){
		// Margins are reset first; in split mode, the restorePosition call below sends the saved
		// widths again through notifyPosition.
		BaseAtokInputMethodService.getInstance().getViewController().resetContentMargins();
		
		// 親クラスの処理を呼び出す
		super.releasePressedKeys();
		
		// ポジションを復帰する
		restorePosition();
	}
}
