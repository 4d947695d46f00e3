/*
 * Routes multi-touch queries on a MotionEvent through one static PointerHelper created in the
 * static initializer, so callers only use the static methods. PointerHelperImpl forwards the
 * count, ID and coordinate queries directly to MotionEvent. It also decides which pointer index an
 * event concerns, using the per-pointer handler list for move events.
 */
package com.taltero.mobile.core.keyboard;

import android.view.MotionEvent;

import java.util.List;

/**
 * マルチタッチの機能へアクセスするための機能
 */
public abstract class PointerCompat
{
	/**
	 * 下記のインターフェースを実装するオブジェクト
	 */
	static final PointerHelper impl;
	
	static {
		impl = new PointerHelperImpl();
	}
	
	/**
	 * ポインター数を取得する
	 * @param event イベント
	 * @return ポインター数
	 */
	public static int getPointerCount(final MotionEvent event){
		return impl.getPointerCount(event);
	}
	
	/**
	 * 指定したインデックスのポインターIDを取得する
	 * @param event イベント情報
	 * @param index インデックス
	 * @return ポインターID
	 */
	public static int getPointerId(final MotionEvent event, final int index){
		return impl.getPointerId(event, index);
	}
	
	/**
	 * 処理対象のポインターのインデックス
	 * @param event イベント情報
	 * @param mY ポインターIDごとのハンドラーのリスト
	 * @return インデックス
	 */
	public static int getActivePointerIndex(final MotionEvent event, final List mY){
		// mY must be indexed by pointer ID and hold KeyboardGestureHandler objects, because
		// findNearestPointer casts its entries to that type.
		return impl.getActivePointerIndex(event, mY);
	}
	
	/**
	 * 指定したポインターのX座標の取得を行う
	 * @param event イベント情報
	 * @param pointerIndex ポインターのインデックス
	 * @return x座標
	 */
	public static float getPointerX(final MotionEvent event, final int pointerIndex){
		return impl.getX(event, pointerIndex);
	}
	
	/**
	 * 指定したポインターのY座標の取得を行う
	 * @param event イベント情報
	 * @param pointerIndex ポインターのインデックス
	 * @return y座標
	 */
	public static float getPointerY(final MotionEvent event, final int pointerIndex){
		return impl.getY(event, pointerIndex);
	}
	
	/**
	 * 2つ以上のポインターを所持しているかを確認する
	 * @param event イベント情報
	 * @return 2つ以上の場合はtrue
	 */
	public static boolean hasMultiplePointers(final MotionEvent event){
		return impl.hasMultiplePointers(event);
	}
	
	/**
	 * 実際にstatic変数に登録されるオブジェクトが実装するインターフェース
	 */
	interface PointerHelper
	{
		public int getPointerCount(MotionEvent event);
		
		public int getPointerId(MotionEvent event, int index);
		
		public boolean hasMultiplePointers(MotionEvent event);
		
		public int getActivePointerIndex(MotionEvent event, final List mY);
		
		public float getX(MotionEvent event, int pointerIndex);
		
		public float getY(MotionEvent event, int pointerIndex);
	}
	
	/**
	 * 実装するクラス
	 */
	static class PointerHelperImpl implements PointerHelper
	{
		@Override
		public int getPointerCount(final MotionEvent event){
			return event.getPointerCount();
		}
		
		@Override
		public int getPointerId(final MotionEvent event, final int index){
			return event.getPointerId(index);
		}
		
		@Override
		public boolean hasMultiplePointers(final MotionEvent event){
			return event.getPointerCount() > 1;
		}
		
		@Override
		public int getActivePointerIndex(final MotionEvent event, final List mY){
			final int count = event.getPointerCount();
			// With one pointer or none, index 0 is returned without looking at the action.
			if( count <= 1 ){
				return 0;
			}
			
			// マルチポインターの判定
			final int majorAction = event.getAction();
			// ACTION_MASK strips the pointer-index bits, so pointer up and down events match their
			// cases whichever finger caused them.
			final int action = majorAction & MotionEvent.ACTION_MASK;
			
			// For pointer down and up events the index comes from the action's index bits; for
			// example, action 0x0105 is ACTION_POINTER_DOWN for the pointer at index 1. Move
			// events carry no index, so the pointer is chosen by distance, and every other action
			// maps to 0.
			switch( action ){
				// CASE : 追加のポインタが押された
				case MotionEvent.ACTION_POINTER_DOWN :
				// CASE : ポインタがあがった
				case MotionEvent.ACTION_POINTER_UP   :
					// アクションに含まれるポインタのインデックスを返す
					return (majorAction & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				
				// CASE : ポインタが移動
				case MotionEvent.ACTION_MOVE :
					// 全ポインタを探索する
					return findNearestPointer(event, count, mY);
				
				// CASE : その他
				default : // other
					return 0;
			}
		}
		
		/**
		 * Picks the pointer whose handler's key tracker reports the largest squared distance to
		 * that pointer's current position. Because the running best starts at 0, an event in which
		 * every distance is 0 returns index 0. Example: pointer IDs 0 and 1 at distances 25 and
		 * 100 return index 1.
		 */
		private static int findNearestPointer(final MotionEvent event, final int count, final List mY){
			// 距離が最大になるポインタを探す
			final int length = mY.size();
			int index = 0;
			int minChange = 0;
			for( int i=0; i<count; ++i ){
				// 最大のポインター数まで繰り返す
				final int x = (int) event.getX(i);
				final int y = (int) event.getY(i);
				final int pointerId = event.getPointerId(i);
				// A pointer ID may exceed the handler list, so such pointers are skipped instead
				// of causing an out-of-range get.
				if( pointerId < length ){
					final int newDistance = ((KeyboardGestureHandler)mY.get(pointerId)).getKeyTracker().distanceSquaredTo(x, y);
					// The strict comparison keeps the earlier index on ties.
					if( newDistance > minChange ){
						minChange = newDistance;
						index = i;
					}
				}
			}
			return index;
		}
		
		@Override
		public float getX(final MotionEvent event, final int pointerIndex){
			return event.getX(pointerIndex);
		}
		
		@Override
		public float getY(final MotionEvent event, final int pointerIndex){
			return event.getY(pointerIndex);
		}
	}
}
