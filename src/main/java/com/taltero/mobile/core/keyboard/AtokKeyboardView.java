/*
 * Extends the platform KeyboardView into the IME's key surface: it draws the current
 * AtokKeyboardBase in its own onDraw and routes touches to a fixed pool of ten
 * KeyboardGestureHandler trackers indexed by pointer id. setKeyboard and updateKeyboard push
 * keyboard state by building an InputSessionKey snapshot from the input service, and they re-run
 * keyboard.update only when that snapshot changes. The PopupListener callbacks record which kind
 * of popup is anchored here; that choice tints the view, blocks touches and switches the key
 * preview popup on or off. An optional reflectively created gesture handler is given the
 * PinchHandler, which passes horizontal movement deltas to the keyboard. SIP layout mode shrinks
 * an ExpandableKeyboard into the visible frame until exitSipLayoutMode expands it again.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;

import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.InputHistory;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.mycolle.MyColleInit;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.SuggestionPopup;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.view.BasePopup;
import com.taltero.mobile.core.view.InputViewManager;
import com.taltero.mobile.core.view.PopupListener;
import com.justsystems.atokmobile.pv.service.R;
import app.popup.WebDrtPopup;
import config.AppBridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class AtokKeyboardView extends KeyboardView implements PopupListener {
   /**
    * Owning input method service, resolved from the constructor's Context; nearly every method
    * reads settings, the view controller or editor state through it.
    */
   private BaseAtokInputMethodService inputService;
   /**
    * Exists only while preview is enabled: setPreviewEnabled creates it on true and dismisses and
    * nulls it on false, so isPreviewEnabled is just a null check.
    */
   private KeyPreviewPopup previewPopup;
   /**
    * Rebuilt on every reloadSettings from the current resources and settings.
    */
   private KeyboardRenderer painter;
   /**
    * This view's own enabled flag; isEnabled also reports false while the service shows a popup,
    * and onDraw then covers the keys with overlayColor.
    */
   private boolean enabled = true;
   /**
    * Last snapshot passed to keyboard.update; updateKeyboard compares each new snapshot against
    * it.
    */
   private InputSessionKey lastState;
   /**
    * While set, setKeyPreview only parks the key in pendingPreviewKey and showPreview does
    * nothing.
    */
   private boolean popupLocked = false;
   /**
    * Ten gesture handlers created in the constructor, one per pointer id 0 to 9; onTouchEvent
    * drops ids outside that range.
    */
   private final List touchTrackers = new ArrayList(10);
   /**
    * Background color of the anchored popup, taken in getAnchorView and cleared on dismissal; zero
    * means no overlay is drawn.
    */
   private int overlayColor = 0;
   /**
    * Key whose preview was requested while popups were locked; cleared when a preview is next
    * shown or requested while unlocked.
    */
   public AtokKey pendingPreviewKey = null;
   private boolean keyPreviewDisabled = false;
   /**
    * Read from the multitouch setting; it enables tracked dispatch for compact keyboards and
    * forwarding to the external handler.
    */
   public boolean fullTouchEnabled = false;
   /**
    * Read from the tablet-portrait setting; getKeyboardCacheEntry uses it to choose the cache
    * source.
    */
   private boolean splitKeyboardEnabled = true;
   private boolean touchHookEnabled = false;
   /**
    * Reflectively created instance; stays null in developer mode or when creation fails, and
    * forwarding then never happens.
    */
   private Object externalTouchHandler = null;
   private PinchHandler pinchHandler = new PinchHandler();
   /**
    * Set by PinchHandler once movement passes 10 px; while set, onTouchEvent drops every event
    * except a new down.
    */
   private boolean pinching = false;
   /**
    * True only for one model and brand pair read from Build; getDisplayWidth then reads the width
    * from resource display metrics instead of the default display.
    */
   private static final boolean invalidCompatibleDisplay =
           "L-01D".equalsIgnoreCase(Build.MODEL) && "lge".equalsIgnoreCase(Build.BRAND);
   /**
    * Static, so it is shared by all instances; setLandscapeWidth sets it in landscape, and 0 means
    * unset.
    */
   private static int cachedLandscapeWidth = 0;
   /**
    * 0 means no popup, 1 a suggestion or web popup (onTouchEvent ignores touches), 2 a key popup
    * (onDraw may leave one key uncovered).
    */
   private int popupState = 0;
   /**
    * Whether the extract view was showing when SIP mode was first entered, so exitSipLayoutMode
    * can turn fullscreen back on.
    */
   private boolean extractViewWasShown = false;
   /**
    * True between enterSipLayoutMode and exitSipLayoutMode; onMeasure then sizes the view to the
    * input rect.
    */
   private boolean extractViewMode = false;
   /**
    * Pixels added to each touch's y; zero unless the touch-correction setting is on, in which case
    * it is the key_vertical_correction dimension.
    */
   private float verticalCorrection;
   final CandidateViewPool viewBridge;

   // The external touch handler is optional; reflection failures are ignored.
   private void forwardTouchToExternal(Object handler, MotionEvent event) {
      try {
         // The method is resolved by class name on every call, with the event's runtime class as
         // the parameter type, and the event is then passed on.
         Method method = Class.forName("com.taltero.mobile.core.common.ScaleGestureHandler").getMethod("onTouchEvent", event.getClass());
         method.invoke(handler, event);
      } catch (Exception e) {
      }
   }

   /**
    * Static accessors that give the inner PinchHandler access to this view's private tracker list
    * and pinch flag.
    */
   static List touchTrackersOf(AtokKeyboardView view) {
      return view.touchTrackers;
   }

   static boolean isPinching(AtokKeyboardView view) {
      return view.pinching;
   }

   static void setPinching(AtokKeyboardView view, boolean pinching) {
      view.pinching = pinching;
   }

   /**
    * The Rect from getVisibleFrame with its bottom moved up by the SIP padding for this
    * orientation, e.g. bottom 800 with padding 40 becomes 760.
    */
   private Rect getSipLayoutRect() {
      int orientation = this.getResources().getConfiguration().orientation;
      InputViewManager viewController = this.inputService.getViewController();
      // The padding depends on orientation and on whether the candidate view is shown, so the rect
      // shrinks or grows as candidates appear.
      int padding = this.inputService.getSettings().getSipPadding(orientation, viewController.isCandidateViewShown());
      Rect frame = this.inputService.getViewController().getVisibleFrame();
      return new Rect(frame.left, frame.top, frame.right, frame.bottom - padding);
   }

   /**
    * Multitouch path for compact keyboards. A secondary pointer going down while the primary
    * handler cannot take touches only has its key tracker cleared and is reported as consumed.
    * Otherwise y is shifted by verticalCorrection, the event is offset by the same amount, and a
    * pooled snapshot of all trackers is passed along when several pointers are present. Every path
    * returns true.
    */
   private boolean dispatchTrackedTouch(MotionEvent event, AtokKeyboardBase keyboard, KeyboardGestureHandler primaryHandler, KeyboardGestureHandler handler, int pointerIndex, int pointerId) {
      if(handler != primaryHandler && !primaryHandler.canHandleTouch()) {
         // Masking with 255 keeps only the action without its pointer index; 0 and 5 are
         // ACTION_DOWN and ACTION_POINTER_DOWN.
         switch(event.getAction() & 255) {
         case 0:
         case 5:
            handler.clearKeyTracker();
            return true;
         }
      }

      float x = PointerCompat.getPointerX(event, pointerIndex);
      float y = PointerCompat.getPointerY(event, pointerIndex);
      boolean corrected = false;
      if(this.verticalCorrection != 0.0F) {
         corrected = true;
      }

      // Example: a touch at y 300 with a correction of 12 is dispatched at y 312.
      if(corrected) {
         y += this.verticalCorrection;
      }

      TouchEventInfo.TouchEventPool pool = null;
      if(PointerCompat.hasMultiplePointers(event)) {
         // The pool is obtained only for multi-pointer events and must be recycled after dispatch.
         pool = TouchEventInfo.TouchEventPool.obtain(this.touchTrackers, handler);
      }

      if(corrected) {
         // offsetLocation moves every pointer in the event, so handlers reading the event see the
         // same correction as the y argument.
         event.offsetLocation(0.0F, this.verticalCorrection);
      }

      // Coordinates are truncated to int before dispatch.
      handler.dispatchTouch(this, event, pointerIndex, pointerId, (int)x, (int)y, pool);
      if(pool != null) {
         pool.recycle();
      }

      return true;
   }

   /**
    * Single-tracker path. A down from a pointer whose tracker is not the primary one only clears
    * that tracker and returns false, so extra fingers do not press keys. Every other event is
    * corrected in y and dispatched without a pool, returning true.
    */
   private boolean dispatchPlainTouch(MotionEvent event, AtokKeyboardBase keyboard, KeyboardGestureHandler primaryHandler, KeyboardGestureHandler handler, int pointerIndex, int pointerId) {
      if(handler != primaryHandler) {
         switch(event.getAction() & 255) {
         case 0:
         case 5:
            handler.clearKeyTracker();
            return false;
         }
      }

      float x = PointerCompat.getPointerX(event, pointerIndex);
      float y = PointerCompat.getPointerY(event, pointerIndex);
      boolean corrected = false;
      if(this.verticalCorrection != 0.0F) {
         corrected = true;
      }

      if(corrected) {
         y += this.verticalCorrection;
      }

      if(corrected) {
         // Rewrites the event location with the corrected coordinates so the handler reads the
         // same point from the event.
         event.setLocation(x, y);
      }

      handler.dispatchTouch(this, event, pointerIndex, pointerId, (int)x, (int)y, null);
      return true;
   }

   /**
    * True only for an image-based current theme; null settings or a null theme count as false.
    * onDraw passes the negation to drawKeys.
    */
   private boolean isThemeFlagSet() {
      KeyboardSettings settings = this.inputService.getSettings();
      if(settings == null) {
         return false;
      } else {
         ThemeBase theme = settings.getCurrentTheme();
         return theme != null && theme.isImageBased();
      }
   }

   private Object createExternalTouchHandler(Context context) {
      try {
         // The handler class is instantiated by name with this context and this view's
         // PinchHandler; any exception, including a missing class, returns null.
         Class<?> handlerClass = Class.forName("com.taltero.mobile.core.common.ScaleGestureHandler");
         Constructor<?> constructor = handlerClass.getConstructor(new Class[]{Context.class, PinchHandler.class});
         return constructor.newInstance(new Object[]{context, this.pinchHandler});
      } catch (Exception e) {
         return null;
      }
   }

   public AtokKeyboardView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.inputService = BaseAtokInputMethodService.fromContext(context);
      // The super call turns off the platform preview without going through this class's override,
      // which manages its own popup.
      super.setPreviewEnabled(false);
      super.setBackgroundDrawable(null);

      // All ten trackers must exist before touches arrive, because onTouchEvent indexes them
      // directly by pointer id.
      for(int i = 0; i < 10; ++i) {
         this.touchTrackers.add(new KeyboardGestureHandler(context));
      }

      // In developer mode no external handler is created, so the pinch forwarding in onTouchEvent
      // never runs.
      if(!CompatUtils.isDeveloperMode()) {
         this.externalTouchHandler = this.createExternalTouchHandler(context);
      }

      this.viewBridge = new CandidateViewPool(this);
      // Runs last so the painter, touch flags and correction are set before the view is used.
      this.reloadSettings();
      // No-op listener, so the base KeyboardView's callbacks do nothing; key handling goes through
      // the controllers that setKeyboard gives the trackers.
      super.setOnKeyboardActionListener(new OnKeyboardActionListener() {
         public void onKey(int primaryCode, int[] keyCodes) {
         }

         public void onPress(int primaryCode) {
         }

         public void onRelease(int primaryCode) {
         }

         public void onText(CharSequence text) {
         }

         public void swipeDown() {
         }

         public void swipeLeft() {
         }

         public void swipeRight() {
         }

         public void swipeUp() {
         }
      });
   }

   /**
    * Gathers the service's current state into an InputSessionKey and calls keyboard.update only
    * when the snapshot differs from lastState, so repeated calls with unchanged state are cheap.
    * With reset, pressed keys are released and the input view refreshed first, and content margins
    * are reset unless the keyboard is split. A null keyboard is only logged.
    */
   public void updateKeyboard(EditorInfo info, boolean reset) {
      AtokKeyboardBase keyboard = this.getAtokKeyboard();
      if(keyboard == null) {
         Logger.logWarn("AtokInputView#update kbd is null");
      } else {
         boolean hasComposition = this.inputService.hasComposition();
         boolean hasPendingUndo = this.inputService.hasPendingUndo();
         boolean directMode = this.inputService.isDirectMode();
         boolean wordRegisterField = this.inputService.isWordRegisterField();
         AtokEngine.InputMode keyState = this.inputService.getCurrentKeyState();
         if(reset) {
            keyboard.releasePressedKeys();
            InputViewManager viewController = this.inputService.getViewController();
            viewController.refreshInputView();
            if(!keyboard.isSplit()) {
               viewController.resetContentMargins();
            }
         }

         KeyTouchHandler controller = keyboard.createController(this.inputService);
         boolean capsLock = controller.isCapsLock();
         boolean directInput = false;
         // Direct input applies only to the hiragana ten-key layout before conversion, and only
         // when the service allows it.
         if(keyboard.keyboardMode == KeyboardType.TENKEY_HIRAGANA && keyState == AtokEngine.InputMode.BEFORE_CONVERT && this.inputService.isDirectInputAvailable()) {
            directInput = true;
         }

         boolean atokActive = this.inputService.isAtokActive();
         boolean inputEnabled = this.inputService.isInputEnabled();
         // The cancel and convert codes stay 0 while inactive, so snapshots taken in an inactive
         // state do not vary with the service's codes.
         int cancelKeyCode = 0;
         if(atokActive) {
            cancelKeyCode = this.inputService.getCancelKeyCode();
         }

         int convertKeyCode = 0;
         if(atokActive) {
            convertKeyCode = this.inputService.getConvertKeyCode();
         }

         boolean imageBased = this.inputService.getSettings().getCurrentTheme().isImageBased();
         InputSessionKey sessionKey = new InputSessionKey(keyState, hasComposition, hasPendingUndo, directMode, directInput, wordRegisterField, capsLock, keyboard, info, atokActive, inputEnabled, cancelKeyCode, convertKeyCode, imageBased, this.inputService.canUndo());
         // Any difference in the snapshot, including a different keyboard or editor info, triggers
         // a full update and replaces lastState.
         if(!sessionKey.equals(this.lastState)) {
            this.lastState = sessionKey;
            keyboard.update(this.getResources(), sessionKey);
         } else if(imageBased && (keyboard.keyboardMode == KeyboardType.SYMBOL_PICTOGRAPH || keyboard.keyboardMode == KeyboardType.SYMBOL_EMOTICON || keyboard.keyboardMode == KeyboardType.SYMBOL_GENERAL || keyboard.keyboardMode == KeyboardType.SYMBOL_UNICODE)) {
            keyboard.reset();
            return;
         }
      }

   }

   /**
    * Re-reads every field derived from settings and re-themes an existing preview popup. It then
    * reapplies state to the current keyboard without reset and resets a fresh controller, and ends
    * with invalidate so the new painter draws the next frame.
    */
   public void reloadSettings() {
      KeyboardSettings settings = this.inputService.getSettings();
      this.painter = new KeyboardRenderer(this.getResources(), settings);
      this.fullTouchEnabled = settings.isMultitouch();
      this.splitKeyboardEnabled = settings.isQwertyTabletPort();
      float correction = 0.0F;
      if(settings.isTouchCorrection()) {
         correction = this.inputService.getResources().getDimension(R.dimen.key_vertical_correction);
      }

      this.verticalCorrection = correction;
      if(this.previewPopup != null) {
         this.previewPopup.setTheme(settings.getCurrentTheme());
      }

      AtokKeyboardBase keyboard = this.getAtokKeyboard();
      if(keyboard != null) {
         this.updateKeyboard(this.inputService.getCurrentInputEditorInfo(), false);
         KeyTouchHandler controller = keyboard.createController(this.inputService);
         if(controller != null) {
            controller.reset();
         }
      }

      this.invalidate();
   }

   public void setTouchHookEnabled(boolean touchHookEnabled) {
      this.touchHookEnabled = touchHookEnabled;
   }

   /**
    * Sets preview back to the keyboard's input-disabled flag, repaints only if an overlay was
    * showing, and returns popupState to 0 so touches and drawing go back to normal. invalidate
    * only schedules a redraw, so clearing the color after it still takes effect in the next
    * onDraw.
    */
   @Override
   public void onPopupDismissed(BasePopup popup) {
      AtokKeyboardBase keyboard = this.getAtokKeyboard();
      if(keyboard != null) {
         this.setPreviewEnabled(keyboard.isInputDisabled());
      }

      if(this.overlayColor != 0) {
         this.invalidate();
         this.overlayColor = 0;
      }

      this.popupState = 0;
   }

   /**
    * Called when a popup anchors to this view. The popup's background color becomes the overlay,
    * and preview is enabled only for key popups. popupState becomes 1 for suggestion or web popups
    * and 2 for key popups; other popup types leave it unchanged. This view is returned as the
    * anchor.
    */
   @Override
   public View getAnchorView(BasePopup popup) {
      this.overlayColor = popup.getBackgroundColor();
      boolean keyPopup = popup instanceof KeyPopupWindow;
      this.setPreviewEnabled(keyPopup);
      if(this.overlayColor != 0) {
         this.invalidate();
      }

      if(popup instanceof SuggestionPopup || popup instanceof WebDrtPopup) {
         this.popupState = 1;
      } else if(keyPopup) {
         this.popupState = 2;
      }

      return this;
   }

   /**
    * Resets every tracker, saves input history and collection data through the service, and leaves
    * SIP layout mode if it is active, all before the base close runs.
    */
   @Override
   public void closing() {
      int count = this.touchTrackers.size();

      for(int i = 0; i < count; ++i) {
         KeyboardGestureHandler handler = (KeyboardGestureHandler)this.touchTrackers.get(i);
         handler.reset();
      }

      InputHistory.getInstance().save(this.inputService);
      MyColleInit.getInstance().save(this.inputService);
      if(this.extractViewMode) {
         this.exitSipLayoutMode();
      }

      super.closing();
   }

   /**
    * With splitKeyboardEnabled the entry comes from input history; otherwise it comes from the
    * collection cache.
    */
   public InputHistory.IndexedList getKeyboardCacheEntry(KeyboardType type) {
      if(this.splitKeyboardEnabled) {
         return this.getCommonCacheEntry(type);
      }
      return this.getCollectionCacheEntry(type);
   }

   public InputHistory.HistoryList getCommonCacheEntry(KeyboardType type) {
      return InputHistory.getInstance().getHistory(type, this.inputService);
   }

   public MyColleInit.CollectionCacheEntry getCollectionCacheEntry(KeyboardType type) {
      return MyColleInit.getInstance().load(type, this.inputService);
   }

   /**
    * Casts the base keyboard, so only AtokKeyboardBase instances may be set; setKeyboard makes the
    * same cast.
    */
   public AtokKeyboardBase getAtokKeyboard() {
      return (AtokKeyboardBase)this.getKeyboard();
   }

   public KeyboardType getCurrentType() {
      AtokKeyboardBase keyboard = this.getAtokKeyboard();
      return keyboard == null?KeyboardType.UNKNOWN:keyboard.keyboardMode;
   }

   /**
    * The checks run in order: a cached landscape width wins in landscape, the flagged device uses
    * resource metrics, and all others ask the default display. Example: in landscape with 1280
    * cached, 1280 is returned without touching the WindowManager.
    */
   public int getDisplayWidth() {
      if(AppBridge.isLandscapeFor(this.getResources()) && cachedLandscapeWidth != 0) {
         return cachedLandscapeWidth;
      } else if(invalidCompatibleDisplay) {
         return this.getResources().getDisplayMetrics().widthPixels;
      } else {
         WindowManager windowManager = (WindowManager)this.inputService.getSystemService("window");
         return windowManager.getDefaultDisplay().getWidth();
      }
   }

   public boolean getIsInvalidCompatibleDisplay() {
      return invalidCompatibleDisplay;
   }

   /**
    * Returns 0 in portrait or when no landscape width has been set.
    */
   public int getLandscapeWidth() {
      return AppBridge.isLandscapeFor(this.getResources())?cachedLandscapeWidth:0;
   }

   KeyboardRenderer getPainter() {
      return this.painter;
   }

   public ThemeBase getTheme() {
      KeyboardSettings settings = this.inputService.getSettings();
      return settings != null?settings.getCurrentTheme():null;
   }

   float getVerticalCorrection() {
      return this.verticalCorrection;
   }

   /**
    * Reports handled only for a shown, non-empty keyboard; the result is computed first and the
    * base handleBack always runs.
    */
   @Override
   public boolean handleBack() {
      AtokKeyboardBase keyboard = this.getAtokKeyboard();
      boolean handled = keyboard != null && keyboard.keyboardMode != KeyboardType.EMPTY && this.isShown();
      super.handleBack();
      return handled;
   }

   /**
    * Reports disabled whenever the service shows a popup, even after setEnabled(true); onDraw uses
    * this to decide on the overlay.
    */
   @Override
   public boolean isEnabled() {
      return this.enabled && !this.inputService.hasPopupShown();
   }

   /**
    * Preview enablement is tied to whether the popup object exists, not to a separate flag.
    */
   @Override
   public boolean isPreviewEnabled() {
      return this.previewPopup != null;
   }

   /**
    * Inflates with the service's inflater and no parent view.
    */
   protected final View inflateView(int layoutId) {
      return this.inputService.getLayoutInflater().inflate(layoutId, null);
   }

   boolean isPreviewSuppressed() {
      return this.keyPreviewDisabled;
   }

   public boolean isSipLayoutActive() {
      return this.extractViewMode;
   }

   public boolean isPopupLocked() {
      return this.popupLocked;
   }

   /**
    * Captures the running animation before detaching; if the base detach cleared it, the same
    * animation is started again.
    */
   @Override
   public void onDetachedFromWindow() {
      Animation animation = this.getAnimation();
      super.onDetachedFromWindow();
      if(animation != null && this.getAnimation() == null) {
         this.startAnimation(animation);
      }

   }

   /**
    * Draws the keys inside a clip that excludes the view controller's left and right margins,
    * shifted by the left padding and, for old themes, the top padding. When the view is disabled
    * and an overlay color is set, the color fills the clip; for a key popup on an image-based
    * theme one key is cut out of it first. restoreToCount undoes both clips and the translate.
    */
   @Override
   public void onDraw(Canvas canvas) {
      AtokKeyboardBase keyboard = this.getAtokKeyboard();
      if(keyboard != null) {
         KeyboardSettings settings = this.inputService.getSettings();
         ThemeBase theme = settings.getCurrentTheme();
         float top;
         if(theme.isNewTheme()) {
            top = 0.0F;
         } else {
            top = (float)this.getPaddingTop();
         }

         float left = (float)this.getPaddingLeft();
         InputViewManager viewController = this.inputService.getViewController();
         float leftMargin = viewController.getLeftMargin();
         float rightMargin = viewController.getRightMargin();
         int saveCount = canvas.save();
         // Example: width 1080 with margins of 40 on each side clips x to the range 40 to 1040.
         canvas.clipRect(leftMargin, 0.0F, (float)this.getWidth() - rightMargin, (float)this.getHeight());
         canvas.translate(left, top);
         keyboard.drawKeys(canvas, !this.isThemeFlagSet());
         if(!this.isEnabled() && this.overlayColor != 0) {
            if(this.popupState == 2 && this.inputService.getSettings().getCurrentTheme().isImageBased()) {
               // Leave the key at code -78 uncovered by the overlay
               Keyboard.Key key = keyboard.getKey(-78);
               int keyX = key.x;
               int keyY = key.y;
               // DIFFERENCE removes that key's rectangle, in translated coordinates, from the
               // clip, so drawColor does not paint over it.
               canvas.clipRect(keyX, keyY, keyX + key.width, keyY + key.height, Region.Op.DIFFERENCE);
            }

            canvas.drawColor(this.overlayColor);
         }

         canvas.restoreToCount(saveCount);
      }

   }

   /**
    * Only the back key (code 4) on a shown keyboard is considered. For keyboards whose mode family
    * is 5, a key code is committed first. The event counts as handled only if that commit replaced
    * the current keyboard. Every other key returns false so the system handles it.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled = false;
      AtokKeyboardBase keyboard = this.getAtokKeyboard();
      if(keyCode == 4 && keyboard != null && this.isShown()) {
         if(keyboard.keyboardMode.family == 5) {
            this.inputService.commitKey(-79, null);
         }

         if(keyboard != this.getAtokKeyboard()) {
            handled = true;
         }

         return handled;
      } else {
         return false;
      }
   }

   /**
    * Always false, so key-up events go on to the system.
    */
   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      return false;
   }

   /**
    * In SIP layout mode the size comes from the view controller's input rect, falling back to the
    * padded visible frame when that rect has no height, and the measure specs are not used.
    * Otherwise the base measurement applies.
    */
   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      if(this.extractViewMode) {
         Rect rect = this.inputService.getViewController().getInputRect(false);
         if(rect.height() <= 0) {
            rect = this.getSipLayoutRect();
         }

         this.setMeasuredDimension(rect.width(), rect.height());
      } else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

   }

   /**
    * Touches are refused without a keyboard or while a suggestion or web popup is anchored. When
    * the hook, the handler and multitouch are all on, each event is first forwarded to the
    * external handler. A primary tracker is then chosen, and the active pointer's id picks the
    * tracker that receives the event. Compact keyboards with multitouch on and ads off use tracked
    * dispatch; everything else uses plain dispatch.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event) {
      AtokKeyboardBase keyboard = this.getAtokKeyboard();
      if(keyboard == null) {
         return false;
      } else if(this.popupState == 1) {
         return false;
      } else {
         if(this.touchHookEnabled && this.externalTouchHandler != null && this.fullTouchEnabled) {
            this.forwardTouchToExternal(this.externalTouchHandler, event);
            if(this.pinching) {
               // Action 0 is ACTION_DOWN: a fresh touch ends the pinch and goes on as a normal key
               // press.
               if(event.getAction() != 0) {
                  return false;
               }

               this.pinching = false;
            }
         }

         KeyboardGestureHandler primaryHandler;
         // Example: one finger with id 3 makes tracker 3 primary, while two fingers make tracker 0
         // primary.
         if(PointerCompat.getPointerCount(event) == 1) {
            int firstPointerId = PointerCompat.getPointerId(event, 0);
            if(firstPointerId < 0 || firstPointerId >= this.touchTrackers.size()) {
               return false;
            }

            primaryHandler = (KeyboardGestureHandler)this.touchTrackers.get(firstPointerId);
         } else {
            primaryHandler = (KeyboardGestureHandler)this.touchTrackers.get(0);
         }

         if(primaryHandler == null) {
            return false;
         } else {
            // The active pointer index is chosen by PointerCompat with the tracker list; ids of 10
            // or more are then rejected.
            int pointerIndex = PointerCompat.getActivePointerIndex(event, this.touchTrackers);
            int pointerId = PointerCompat.getPointerId(event, pointerIndex);
            if(pointerId >= 0 && pointerId < this.touchTrackers.size()) {
               KeyboardGestureHandler handler = (KeyboardGestureHandler)this.touchTrackers.get(pointerId);
               if(handler == null) {
                  return false;
               } else {
                  return !CompatUtils.isAdsEnabled() && this.fullTouchEnabled && keyboard.isCompact()?this.dispatchTrackedTouch(event, keyboard, primaryHandler, handler, pointerIndex, pointerId):this.dispatchPlainTouch(event, keyboard, primaryHandler, handler, pointerIndex, pointerId);
               }
            } else {
               return false;
            }
         }
      }
   }

   /**
    * True only for a key with code -97 whose text differs from the menu label, and only while the
    * stored open count is under 3. The count defaults to 0; for example, a count of 2 shows the
    * hint and 3 does not. A null key gives false.
    */
   boolean shouldShowMenuHint(AtokKey key) {
      if(key != null && key.getCode() == -97) {
         Resources resources = this.inputService.getResources();
         String menuLabel = resources.getString(R.string.atok_menu);
         if(key.text.equals(menuLabel)) {
            return false;
         } else {
            int openCount = PreferenceManager.getDefaultSharedPreferences(this.inputService.getApplicationContext()).getInt(resources.getString(R.string.pref_atokmenu_open_count), 0);
            return openCount < 3;
         }
      } else {
         return false;
      }
   }

   /**
    * Six types count as special: four symbol keyboards plus code list and sentence input.
    * adjustKeyboardHeight uses this to also store the scale under the layout type.
    */
   public boolean isSpecialKeyboardType() {
      AtokKeyboardBase keyboard = this.getAtokKeyboard();
      if(keyboard != null) {
         KeyboardType type = keyboard.keyboardMode;
         return type == KeyboardType.SYMBOL_PICTOGRAPH || type == KeyboardType.SYMBOL_EMOTICON || type == KeyboardType.SYMBOL_GENERAL || type == KeyboardType.CODE_LIST || type == KeyboardType.SENTENCE_INPUT || type == KeyboardType.SYMBOL_UNICODE;
      } else {
         return false;
      }
   }

   public void setPopupLocked(boolean popupLocked) {
      this.popupLocked = popupLocked;
   }

   /**
    * Acts only on an ExpandableKeyboard. Fullscreen is turned off if the extract view was showing.
    * The keyboard is then shrunk into the input rect, or into the padded visible frame if that
    * rect is empty, and layout is requested so onMeasure uses the same rect.
    */
   void enterSipLayoutMode() {
      AtokKeyboardBase keyboard = this.getAtokKeyboard();
      if(keyboard instanceof ExpandableKeyboard) {
         // The flag is captured only when not already in SIP mode, so repeated calls keep the
         // value from before the first entry.
         if(!this.extractViewMode) {
            this.extractViewWasShown = this.inputService.isExtractViewShown();
         }

         if(this.extractViewWasShown) {
            this.inputService.setFullscreenMode(false);
         }

         this.extractViewMode = true;
         Rect rect = this.inputService.getViewController().getInputRect(false);
         if(rect.height() <= 0) {
            rect = this.getSipLayoutRect();
         }

         ((ExpandableKeyboard)keyboard).shrinkKeyboard(rect);
         this.requestLayout();
      }
   }

   /**
    * Only logs and repaints on an actual change, and repaints only when an overlay color is set,
    * the one visual effect of this flag in onDraw. The base View's enabled state is not touched.
    */
   @Override
   public void setEnabled(boolean enabled) {
      if(this.enabled != enabled) {
         Logger.logVerbose(this, "setEnable : " + enabled);
         this.enabled = enabled;
         if(this.overlayColor != 0) {
            this.invalidate();
         }
      }

   }

   /**
    * Ignored while disabled. While popups are locked, the key is parked in pendingPreviewKey.
    * Otherwise, unless previews are suppressed, the popup is kept only when the key needs a menu
    * hint or input is disabled. A key that sends key events is then shown; any other key, or null,
    * dismisses a visible preview.
    */
   void setKeyPreview(AtokKey key) {
      if(this.enabled) {
         if(this.popupLocked) {
            this.pendingPreviewKey = key;
         } else {
            this.pendingPreviewKey = null;
            if(!this.keyPreviewDisabled) {
               // When neither condition holds, the popup is destroyed, so the block below finds it
               // null and shows nothing.
               if(!this.shouldShowMenuHint(key) && !this.getAtokKeyboard().isInputDisabled()) {
                  this.setPreviewEnabled(false);
               } else {
                  this.setPreviewEnabled(true);
               }

               KeyPreviewPopup popup = this.previewPopup;
               if(popup != null) {
                  if(key != null && key.sendKeyEvent) {
                     popup.showKey(this, key);
                  } else if(popup.isShowing()) {
                     this.previewPopup.dismiss();
                  }

               }
            }
         }
      }
   }

   /**
    * Requires an AtokKeyboardBase, since the argument is cast. Non-empty keyboards get 2 px of top
    * padding while isAtokActive is false. After installing the keyboard, preview follows its
    * input-disabled flag, every tracker gets a controller from it, and a resetting updateKeyboard
    * runs.
    */
   @Override
   public void setKeyboard(Keyboard keyboard) {
      AtokKeyboardBase atokKeyboard = (AtokKeyboardBase)keyboard;
      if(atokKeyboard.keyboardMode != KeyboardType.EMPTY && !this.inputService.isAtokActive()) {
         super.setPadding(0, 2, 0, 0);
      } else {
         super.setPadding(0, 0, 0, 0);
      }

      super.setKeyboard(keyboard);
      this.setPreviewEnabled(atokKeyboard.isInputDisabled());
      int count = this.touchTrackers.size();

      // Each tracker gets the result of its own createController call.
      for(int i = 0; i < count; ++i) {
         ((KeyboardGestureHandler)this.touchTrackers.get(i)).setListener(atokKeyboard.createController(this.inputService));
      }

      this.updateKeyboard(this.inputService.getCurrentInputEditorInfo(), true);
   }

   /**
    * Ignored in portrait. Stores the width in the static cache read by getDisplayWidth and passes
    * it to the current keyboard. The keyboard gets this view's context when the newer keyboard API
    * is usable, otherwise the app-wide context.
    */
   public void setLandscapeWidth(int width) {
      if(AppBridge.isLandscapeFor(this.getResources())) {
         cachedLandscapeWidth = width;
         Keyboard keyboard = this.getKeyboard();
         if(keyboard instanceof AtokKeyboardBase) {
            Context context;
            if(CompatUtils.canUseNewKeyboardApi()) {
               context = this.getContext();
            } else {
               context = BaseAtok.getContext();
            }

            ((AtokKeyboardBase)keyboard).setDisplayWidth(width, context);
         }

      }
   }

   /**
    * Creates the popup lazily on true and keeps an existing one. On false, a showing popup is
    * dismissed and dropped, so a later enable constructs a new one.
    */
   @Override
   public void setPreviewEnabled(boolean previewEnabled) {
      if(previewEnabled) {
         if(this.previewPopup == null) {
            this.previewPopup = new KeyPreviewPopup(this.inputService, this);
         }
      } else {
         PopupWindow popup = this.previewPopup;
         if(popup != null) {
            if(popup.isShowing()) {
               this.previewPopup.dismiss();
            }

            this.previewPopup = null;
         }
      }

   }

   /**
    * Turns fullscreen back on only if it was on at first entry, then clears the flag so the next
    * entry captures it again. The keyboard is expanded and layout requested so onMeasure returns
    * to the base measurement. For other keyboards, no state changes, including extractViewMode.
    */
   public void exitSipLayoutMode() {
      AtokKeyboardBase keyboard = this.getAtokKeyboard();
      if(keyboard instanceof ExpandableKeyboard) {
         if(this.extractViewWasShown) {
            this.inputService.setFullscreenMode(true);
            this.extractViewWasShown = false;
         }

         this.extractViewMode = false;
         ((ExpandableKeyboard)keyboard).expandKeyboard();
         this.requestLayout();
      }
   }

   void setPreviewSuppressed(boolean suppressed) {
      this.keyPreviewDisabled = suppressed;
   }

   /**
    * Same cursor codes as a slide on the arrow keys.
    */
   void moveCursorLeft() {
      this.inputService.commitKey(-17, null);
   }

   void moveCursorRight() {
      this.inputService.commitKey(-18, null);
   }

   /**
    * Re-runs the current keyboard's onAttached; does nothing without a keyboard.
    */
   public void refreshKeyboard() {
      AtokKeyboardBase keyboard = this.getAtokKeyboard();
      if(keyboard != null) {
         keyboard.onAttached();
      }

   }

   /**
    * Needs an existing popup and no popup lock; showing clears pendingPreviewKey. Unlike
    * showPreviewList, it does not check the enabled flag.
    */
   void showPreview(int x, int y, String label) {
      KeyPreviewPopup popup = this.previewPopup;
      if(popup != null) {
         if(this.popupLocked) {
            return;
         }

         this.pendingPreviewKey = null;
         popup.showLabel(this, x, y, label);
      }

   }

   /**
    * Needs the popup and the enabled flag, but ignores popupLocked.
    */
   void showPreviewList(int x, int y, String[] candidates, int selectedIndex) {
      KeyPreviewPopup popup = this.previewPopup;
      if(popup != null && this.enabled) {
         popup.showCandidates(this, x, y, candidates, selectedIndex);
      }

   }

   /**
    * Converts a target height into a scale relative to the measured height and the current scale;
    * for example, measured 600, target 660 and current scale 1.0 give 1.1. With commit, the scale
    * is saved, the keyboard reloaded and its new height returned. Without commit, the scale is
    * clamped for the orientation, keys are scaled by clamped over current, and the previewed
    * height is returned, 660 here if 1.1 is in range. Without a keyboard, the current height is
    * returned.
    */
   public int adjustKeyboardHeight(int height, boolean commit) {
      AtokKeyboardBase keyboard = this.getAtokKeyboard();
      if(keyboard == null) {
         return this.getHeight();
      } else {
         KeyboardSettings settings = this.inputService.getSettings();
         float currentScale = settings.getKeyboardScale(this.getResources(), keyboard.keyboardMode);
         float scale = (float)height / (float)this.getMeasuredHeight() * currentScale;
         if(commit) {
            // Special types on an expandable keyboard without their own margin also store the
            // scale under the underlying layout type.
            if(this.isSpecialKeyboardType() && keyboard instanceof ExpandableKeyboard && !settings.isSpecialOwnMargin()) {
               KeyboardType layoutType = ((ExpandableKeyboard)keyboard).getLayout();
               settings.setKeyboardScale(this.getContext(), layoutType, scale);
            }

            settings.setKeyboardScale(this.getContext(), keyboard.keyboardMode, scale);
            this.inputService.getViewController().getKeyboardState().reloadKeyboard(false);
            return keyboard.getHeight();
         } else {
            float ratio = KeyboardSettings.clampScale(scale, this.getResources().getConfiguration().orientation) / currentScale;
            keyboard.scaleKeys(ratio);
            this.invalidate();
            return (int)((float)this.getMeasuredHeight() * ratio);
         }
      }
   }

   /**
    * Turns horizontal positions passed to its callbacks into keyboard adjustments. Start records
    * x. The first move of at least 10 px resets tracker 0, marks the arrows pressed and enters
    * pinch mode, and later moves pass the x delta to getExtraHeight. End releases the arrows,
    * while pinch mode itself is cleared by the next ACTION_DOWN in onTouchEvent.
    */
   public class PinchHandler {
      /**
       * Last x seen at start or at an accepted move.
       */
      private int lastX = 0;

      public boolean onPinchStart(int x) {
         this.lastX = x;
         return true;
      }

      public boolean onPinchDelta(int x) {
         if(!AtokKeyboardView.isPinching(AtokKeyboardView.this)) {
            // Example: after a start at x 200, a move to 206 is ignored and a move to 212 starts
            // pinching.
            if(Math.abs(x - this.lastX) < 10) {
               return false;
            }

            KeyboardGestureHandler handler = (KeyboardGestureHandler)AtokKeyboardView.touchTrackersOf(AtokKeyboardView.this).get(0);
            if(handler != null) {
               handler.reset();
               AtokKeyboardView.this.invalidate();
            }

            AtokKeyboardView.this.getAtokKeyboard().setArrowsPressed(true);
            AtokKeyboardView.setPinching(AtokKeyboardView.this, true);
            this.lastX = x;
         } else if(x - this.lastX != 0) {
            AtokKeyboardBase keyboard = AtokKeyboardView.this.getAtokKeyboard();
            if(keyboard != null) {
               keyboard.getExtraHeight(x - this.lastX);
               this.lastX = x;
            }
         }

         // Always returns false, even after starting a pinch or passing a delta.
         return false;
      }

      public boolean onPinchEnd(int x) {
         Logger.logDebug("PINCH", "END   : x=" + x + " mPrevX=" + this.lastX);
         AtokKeyboardBase keyboard = AtokKeyboardView.this.getAtokKeyboard();
         if(keyboard != null) {
            keyboard.setArrowsPressed(false);
         }

         return true;
      }
   }
}
