/*
 * Runs a cloud word search from a button and feeds the result into the input method's prediction
 * results. startSearch resets the button and stores the query. In delayed mode it posts a search
 * message at once, to run after delayMillis. Otherwise it waits for a click. The Handler's message
 * starts a ParallelTask that queries the service in the background. The task's result then sets
 * the button state and, outside delayed mode, refreshes the candidates. The button also tints
 * itself with a pop-up's background colour while the service reports a pop-up as shown.
 */
package com.taltero.mobile.core.service;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.common.ParallelTask;
import com.taltero.mobile.core.view.BasePopup;
import com.taltero.mobile.core.view.PopupListener;
import com.justsystems.atokmobile.pv.service.R;

import java.io.IOException;

import com.taltero.mobile.core.cloud.CloudSearchResult;
import net.ServerResponse;
import p4.UsageLogger;

public final class CloudButtonView extends ImageView implements PopupListener
{
    /**
     * Handles message 0, which starts the search. It runs on the handler's thread, so
     * scheduleSearch and cancelSearch can drop a pending start with removeMessages(0).
     */
    final class ResultHandler extends Handler
    {

        @Override
        public void handleMessage( Message msg )
        {
            if( handler == null )
            {
                return;
            }
            switch( msg.what )
            {
            case 0:
                Logger.logVerbose( "CloudDic", "search start time:" + System.currentTimeMillis() );
                CloudButtonView view = ( CloudButtonView ) msg.obj;
                view.setImageResource( R.drawable.search_loading );
                // The spinner is shown only for searches started by a click. Delayed searches run
                // without animation.
                if( !delayed )
                {
                    view.startAnimation( spinAnimation );
                }
                searchTask = new SearchTask( view );
                searchTask.executeParallel( new String[0] );
                break;
            }
        }

        ResultHandler()
        {
        }
    }

    private class SearchTask extends ParallelTask
    {

        /**
         * Checks for cancellation both before and after the server call, so a search cancelled
         * during the request returns null. An IOException also becomes a null result.
         */
        protected CloudSearchResult searchInBackground( String... params )
        {
            ServerResponse response;
            CloudSearchResult searchResult;
            try
            {

                if( isCancelled() )
                {
                    return null;
                }
                Logger.logVerbose( "CloudDic", "search task start time:" + System.currentTimeMillis() );
                response = service.getWordInfoForSuggestion( query );
                if( response == null )
                {
                    return null;
                }
                searchResult = ( CloudSearchResult ) response.value;
                if( isCancelled() )
                {
                    return null;
                }
            }
            catch( IOException e )
            {
                return null;
            }
            return searchResult;
        }

        protected void onSearchResult( CloudSearchResult result )
        {
            spinAnimation.reset();
            view.setAnimation( null );
            // A missing result or a result with no word list still goes to the service, so earlier
            // predictions are replaced. The button is then set to state 3.
            if( result == null || result.words == null )
            {
                service.setPredictionResult( result );
                view.state = 3;
                return;
            }
            view.state = 2;
            // Candidates are refreshed right away only when the service reports a change and the
            // search was not delayed.
            if( service.setPredictionResult( result ) && !delayed )
            {
                service.refreshCandidates();
            }
        }

        @Override
        protected Object doInBackground( Object[] params )
        {
            return searchInBackground( ( String[] ) params );
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute( Object result )
        {
            onSearchResult( ( CloudSearchResult ) result );
        }

        @Override
        protected void onPreExecute()
        {
        }

        CloudButtonView view;

        public SearchTask( CloudButtonView view )
        {
            super();
            this.view = view;
        }
    }

    protected final BaseAtokInputMethodService service;
    private final Handler        handler = new ResultHandler();
    private RotateAnimation      spinAnimation;
    private SearchTask           searchTask;
    /**
     * 0 means idle and clickable, 1 means a search was requested by a click, 2 means results
     * arrived, and 3 means no result. Only state 0 accepts a click.
     */
    private int                  state;
    private String               query;
    private long                 delayMillis;
    private boolean              delayed;
    private int                  highlightColor;

    public CloudButtonView ( BaseAtokInputMethodService service )
    {
        super( service );
        this.service = service;
        if( spinAnimation == null )
        {
            // Turns the view once around its own centre every 500 ms. Pivot type 1 is
            // RELATIVE_TO_SELF, and a repeat count of -1 repeats forever.
            spinAnimation = new RotateAnimation( 0, 360, 1, 0.5F, 1, 0.5F );
            spinAnimation.setRepeatCount( -1 );
            spinAnimation.setDuration( 500 );
        }
        setOnClickListener( new OnClickListener()
        {

            @Override
            public void onClick( View view )
            {
                // Ignores clicks while a search is requested or finished, so repeated taps do not
                // start more searches.
                if( state != 0 )
                {
                    return;
                } else
                {
                    state = 1;
                    CloudButtonView view1 = ( CloudButtonView ) view;
                    scheduleSearch( view1 );
                    UsageLogger.logEvent(service);

                    return;
                }
            }
        } );
    }

    private void scheduleSearch( CloudButtonView view )
    {
        if( handler != null )
        {
            // Drops any pending start first, so at most one search message is queued at a time.
            handler.removeMessages( 0 );
        }
        if( delayed )
        {
            Logger.logVerbose( "CloudDic", "search handle time:" + System.currentTimeMillis() );
            Handler handler1 = handler;
            Message message = handler1.obtainMessage( 0, view );
            handler1.sendMessageDelayed( message, delayMillis );
        } else
        {
            Handler handler2 = handler;
            Message message1 = handler2.obtainMessage( 0, view );
            handler2.sendMessage( message1 );
        }
    }

    @Override
    public void onPopupDismissed( BasePopup popup )
    {
        if( highlightColor != 0 )
        {
            invalidate();
        }
        // The tint is reset to the popup dim colour when the pop-up closes.
        highlightColor = BasePopup.dimColor;
    }

    @Override
    public View getAnchorView( BasePopup popupwindow )
    {
        // Takes the colour of the pop-up anchored here, and redraws so that onDraw can overlay it.
        highlightColor = popupwindow.getBackgroundColor();
        if( highlightColor != 0 )
        {
            invalidate();
        }
        return this;
    }

    public void cancelSearch()
    {
        // Removes a queued start as well as any running task, and stops the spinner.
        handler.removeMessages( 0 );
        if( searchTask != null )
        {
            spinAnimation.reset();
            setAnimation( null );
            searchTask.cancel( true );
            searchTask = null;
        }
    }

    public void startSearch( boolean delayed, long delayMillis, String query )
    {
        // Any earlier search is cancelled before the new query and mode are stored.
        cancelSearch();
        state = 0;
        setImageResource( R.drawable.search_icon );
        this.delayMillis = delayMillis;
        this.query = query;
        this.delayed = delayed;
        if( delayed )
        {
            scheduleSearch( this );
        }
    }

    public boolean hasCandidates()
    {
        return !service.getCloudPredictionMap().isEmpty();
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );
        if( service.hasPopupShown() )
        {
            canvas.drawColor( highlightColor );
        }
    }

    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom )
    {
        // While a clicked search is running outside delayed mode, a layout pass restarts the spin
        // animation.
        if( !delayed && state == 1 )
        {
            spinAnimation.reset();
        }
    }
}
