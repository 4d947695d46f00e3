/*
 * Shows a list of post-conversion commands as a pop-up candidate grid and turns a tap or D-pad
 * centre press into a post-convert call with the matching command id. setCandidates fills the
 * model and the candidateIds array in step, then re-shows the pop-up if it is already visible.
 * showPopup sizes the window from the input area minus the background padding, measures the
 * content, and places the window either at the screen bottom or above the input. Rows are computed
 * once and cached, and both the layout and the left/right key steps use that cached row count. The
 * inner window sends its key events and dismissal back to this view.
 */
package com.taltero.mobile.core.service;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.BasePopup;
import com.justsystems.atokmobile.pv.service.R;

public class CandidatePopup extends AbsCandidateView implements View.OnClickListener
{
    protected final BasePopup popupWindow;
    /**
     * Parallel to the model: candidateIds[i] is the command posted when model item i is committed.
     */
    protected int[]           candidateIds;

    private AtokInputView inputView;
    /**
     * Stays -1 until the first measure. After that, computeRowCount returns the cached value and
     * does not recompute it.
     */
    private int           cachedRowCount = -1;

    public CandidatePopup( BaseAtokInputMethodService ime, KeyboardSettings settings )
    {
        super( ime );
        model.setMode( CandidateList.CandidateMode.CANDIDATE );
        popupWindow = new CandidateWindow( ime );
        updateTextPaint();
    }

    /**
     * Example: row height 40, 10 items, height 150. 400 > 150 gives 5 rows, 200 > 150 gives 3
     * rows, 120 fits, so the result is 3.
     */
    private int computeRowCount( int widthSpec, int heightSpec )
    {
        if( cachedRowCount > 0 )
        {
            return cachedRowCount;
        }
        int rowHeight = getPreferredRowHeight();
        int rowCount = Math.max( model.size(), 1 );
        int heightSize = MeasureSpec.getSize( heightSpec );

        // Halve the row count (rounding up) until the rows fit into the available height
        while( rowHeight * rowCount > heightSize && rowCount > 1 )
        {
            rowCount++;
            rowCount /= 2;
        }
        cachedRowCount = rowCount;
        return rowCount;
    }

    private void showPopup( AtokInputView parent )
    {
        Logger.logDebug( this, "show" );
        if( parent == null )
        {
            return;
        }
        // Kept so that refreshPopup can re-show the pop-up at the same parent.
        inputView = parent;
        Rect windowRect = BaseAtokInputMethodService.getInstance().getViewController().getInputRect( true );
        Rect backgroundPadding = new Rect();
        popupWindow.getBackground().getPadding( backgroundPadding );
        // The window background adds padding, so the content only gets the input area minus that
        // padding. The padding is added back below when the window size is set.
        int windowWidth = windowRect.width() - backgroundPadding.left - backgroundPadding.right;
        int windowHeight = windowRect.height() - backgroundPadding.top - backgroundPadding.bottom;
        int widthSpec = MeasureSpec.makeMeasureSpec( windowWidth, MeasureSpec.AT_MOST );
        int heightSpec = MeasureSpec.makeMeasureSpec( windowHeight, MeasureSpec.AT_MOST );
        // The specs go to the base view before the content is inflated and measured, so that the
        // measure pass sees them.
        applyMeasureSpecs( widthSpec, heightSpec );
        View content = createContentView();
        content.measure( widthSpec, heightSpec );
        popupWindow.setContentView( content );
        int contentWidth = content.getMeasuredWidth() + backgroundPadding.left + backgroundPadding.right;
        int contentHeight = content.getMeasuredHeight() + backgroundPadding.top + backgroundPadding.bottom;
        popupWindow.setWidth( contentWidth );
        popupWindow.setHeight( contentHeight );
        int[] location = new int[2];
        parent.getLocationOnScreen( location );
        if( service.isTwelveKeyInputActive() )
        {
            // In twelve-key input the window is pinned to the bottom of the screen with clipping
            // off. It is raised by the navigation bar height only when
            // CompatUtils.isKeyboardHapticsEnabled() returns true.
            popupWindow.setClippingEnabled( false );
            if( CompatUtils.isKeyboardHapticsEnabled() )
            {
                int y = CompatUtils.getNavigationBarHeight( service );
                popupWindow.showAtLocation( parent, Gravity.BOTTOM, 0, y );
            }
            else
            {
                popupWindow.showAtLocation( parent, Gravity.BOTTOM, 0, 0 );
            }
        }
        else
        {
            popupWindow.showAboveInput( parent );
        }
        refresh();
    }

    /**
     * Moves the highlight by deltaIndex and wraps at both ends. With 5 candidates, +1 from index 4
     * goes to 0, and -1 from index 0 goes to 4. Left and right move by a whole column, because
     * they step by the row count.
     */
    protected final void moveSelection( int deltaIndex )
    {
        int newIndex = highlightIndex + deltaIndex;
        int candidateCount = model.countNonNull();
        if( newIndex >= 0 && newIndex < candidateCount )
        {
            highlightIndex = newIndex;
            refresh();
        }
        else if( newIndex < 0 && highlightIndex >= 0 )
        {
            highlightIndex = candidateCount - 1;
            refresh();
        }
        else if( newIndex >= candidateCount && highlightIndex < candidateCount )
        {
            highlightIndex = 0;
            refresh();
        }
    }

    /**
     * The model is cleared before adding, so repeated calls replace the list and do not append to
     * it.
     */
    final void setCandidates( PostConvertMenu.EditorPackage[] candidates )
    {
        CandidateList model = this.model;
        int size = candidates.length;
        model.clear();
        candidateIds = new int[size];
        for( int i = 0; i < size; i++ )
        {
            model.add( candidates[i].packageName );
            candidateIds[i] = candidates[i].commandId;
        }
        refreshPopup();
    }

    /**
     * Re-shows the pop-up only when it is already showing. Otherwise the new data waits for the
     * next show.
     */
    protected final void refreshPopup()
    {
        if( popupWindow != null && popupWindow.isShowing() )
        {
            showPopup( inputView );
        }
    }

    protected void onPopupDismissed()
    {
    }

    /**
     * Returns false, without posting anything, for an index outside candidateIds, such as the -1
     * used for no selection.
     */
    protected boolean commitCandidate( int index )
    {
        if( index < 0 || index >= candidateIds.length )
        {
            return false;
        }
        service.postConvert( candidateIds[index] );
        if( popupWindow.isShowing() )
        {
            popupWindow.dismiss();
        }
        return true;
    }

    @Override
    protected float getFontHeight()
    {
        return style.normalFontHeight;
    }

    @Override
    protected int getRowCount()
    {
        return cachedRowCount;
    }

    /**
     * Chooses the eisukana layout for EISUKANA mode and the post-convert layout for every other
     * mode. The menu header's clicks go to this view.
     */
    protected View createContentView()
    {
        int layoutRes;
        if( model.getMode() == CandidateList.CandidateMode.EISUKANA )
        {
            layoutRes = R.layout.popup_menu_eisukana;
        }
        else
        {
            layoutRes = R.layout.popup_menu_postconv;
        }
        LinearLayout content = ( LinearLayout ) LayoutInflater.from( getContext() ).inflate( layoutRes, null );
        content.findViewById( R.id.MenuHeader ).setOnClickListener( this );
        // A view can have only one parent, so this view is detached from the content of an earlier
        // show before it is added to the new one.
        if( getParent() instanceof ViewGroup )
        {
            ( ( ViewGroup ) getParent() ).removeView( this );
        }
        content.addView( this );
        return content;
    }

    BasePopup getPopupWindow()
    {
        return popupWindow;
    }

    /**
     * Divides the available width by the column count plus one. Example: width 400, 7 items, 3
     * rows gives (6/3)+2 = 4 parts, so each is 100.
     */
    @Override
    protected int computeMinColumnWidth( int widthSpec, int heightSpec )
    {
        CandidateList model = this.model;
        int rows = model.size();
        int width = MeasureSpec.getSize( widthSpec );
        int rowCount = computeRowCount( widthSpec, heightSpec );
        return width / ( ( rows - 1 ) / rowCount + 2 );
    }

    @Override
    public void onClick( View v )
    {
    }

    @Override
    public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
    {
        // Treats the fling as horizontal when the horizontal speed, times 1.5, beats the vertical
        // one. For example, vx 100 and vy 140 gives 150 > 140. The fling is only used when the
        // content is wider than the view.
        if( Math.abs( velocityX ) * 1.5f > Math.abs( velocityY ) )
        {
            int range = computeHorizontalScrollRange();
            int width = getLayoutRect().width();
            if( range > width )
            {
                flingHelper.addVelocity( velocityX, 0.0f );
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        Logger.logNotice( this, "onKeyDown : code=" + keyCode );
        switch( keyCode )
        {
        case KeyEvent.KEYCODE_DPAD_UP:
            moveSelection( -1 );
            return true;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            moveSelection( 1 );
            return true;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            moveSelection( -getRowCount() );
            return true;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            moveSelection( getRowCount() );
            return true;
        // Centre is consumed on key-down, but the candidate is committed only on key-up, in
        // onKeyUp.
        case KeyEvent.KEYCODE_DPAD_CENTER:
            break;
        default:
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        switch( keyCode )
        {
        case KeyEvent.KEYCODE_DPAD_CENTER:
            return commitCandidate( highlightIndex );
        default:
            return false;
        }
    }

    @Override
    protected void measureContent( int widthSpec, int heightSpec )
    {
        // Height is the row height times the cached row count, and width is the sum of the column
        // widths. Both are then limited by the specs through resolveSize.
        int rowCount = computeRowCount( widthSpec, heightSpec );
        int height = getPreferredRowHeight() * rowCount;
        int[] widths = computeColumnWidths();
        int totalWidth = 0;
        for( int w: widths )
        {
            totalWidth += w;
        }
        setMeasuredDimension( View.resolveSize( totalWidth, widthSpec ), View.resolveSize( height, heightSpec ) );
    }

    @Override
    protected void onTapped()
    {
        // A tap commits the touched item. The selection is then cleared to -1 and the view is
        // redrawn.
        commitCandidate( selectedIndex );
        selectedIndex = -1;
        invalidate();
    }

    private final class CandidateWindow extends BasePopup
    {
        public CandidateWindow( Context ctx )
        {
            super( ctx, R.style.AnimationFadePopup );
            setBackgroundDrawable( CandidatePopup.this.getResources().getDrawable( android.R.drawable.alert_light_frame ) );
            // In twelve-key input the candidate view is also made focusable in touch mode.
            setFocusable( true );
            BaseAtokInputMethodService service = BaseAtokInputMethodService.fromContext( ctx );
            if( service.isTwelveKeyInputActive() )
            {
                CandidatePopup.this.setFocusableInTouchMode( true );
            }
        }

        @Override
        public void dismiss()
        {
            // The hook runs before the window actually closes.
            CandidatePopup.this.onPopupDismissed();
            super.dismiss();
        }

        @Override
        public boolean handleKeyDown( int keyCode, KeyEvent event )
        {
            // The pop-up's own D-pad handling runs first. Unhandled keys fall back to the base
            // popup behaviour.
            if( CandidatePopup.this.onKeyDown( keyCode, event ) )
            {
                return true;
            }
            return super.handleKeyDown( keyCode, event );
        }

        @Override
        public boolean handleKeyUp( int keyCode, KeyEvent event )
        {
            if( CandidatePopup.this.onKeyUp( keyCode, event ) )
            {
                return true;
            }
            return super.handleKeyUp( keyCode, event );
        }

        @Override
        protected void showAtView( AtokInputView parent )
        {
            showPopup( parent );
        }
    }
}
