/*
 * Shows dictionary pages in a focusable popup WebView. Each page is fetched off the UI thread by
 * one of four ParallelTask subclasses from the input method service. The page on screen is kept as
 * the WebView's tag; renderPage reads it, and each task replaces it when its response succeeds.
 * Tapped links are caught by LinkInterceptClient. It pushes the current page onto the history
 * stack and picks a task by the URL's suffix. The back button pops that stack. When a task's
 * response has a non-zero code, it shows an error page and logs an analytics event.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.ParallelTask;
import com.taltero.mobile.core.common.ThemedTextSize;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.BasePopup;
import com.justsystems.atokmobile.pv.service.R;

import analytics.Analytics;
import net.ServerResponse;

import java.util.HashMap;
import java.util.Stack;

/**
 * WebDRT によるユーザー操作可能なポップアップ引用機能を提供します
 */
public final class WebDrtPopup extends BasePopup implements View.OnClickListener, View.OnLongClickListener {
    private final Button partialSearchButton;
    private final Button closeButton;
    private final Button backButton;
    private final WebView webView;
    private final BaseAtokInputMethodService service;
    private final LinearLayout buttonParent;
    private final View contentView;

    /**
     * Pages that were shown before a navigation; the back button and the partial#back link pop
     * from it.
     */
    private Stack history;
    /**
     * Handed to getWordInfoWithParams and read when a .json#partial link is followed, keyed by the
     * link URL without its #partial fragment.
     */
    private HashMap pageCache;

    public WebDrtPopup(BaseAtokInputMethodService service, WebDrtPage webdrtPage) {
        super(service, Color.GRAY, 0, R.style.AnimationDefaultPopup);
        this.service = service;

        final int padding = service.getResources().getDimensionPixelSize(R.dimen.popup_outline_padding);
        setBackgroundDrawable(service.getResources().getDrawable(android.R.drawable.alert_light_frame));

        contentView = LayoutInflater.from(service).inflate(R.layout.popup_webdrt_suggestion_full, null);
        setContentView(contentView);

        Display display = ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The window layout is 90% of the display in each direction, for example 972x1728 on a
        // 1080x1920 display. showAtView later sets the actual size.
        setWindowLayoutMode((int)(display.getWidth()*0.9), (int)(display.getHeight()*0.9));

        buttonParent = (LinearLayout)contentView.findViewById(R.id.buttonParent);
        buttonParent.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff8d8d8d,0xff555555}));
        buttonParent.setPadding(padding, (int)(padding * 1.25), padding, padding);

        partialSearchButton = (Button)contentView.findViewById(R.id.partialSearch);
        partialSearchButton.setOnClickListener(this);
        closeButton = (Button)contentView.findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        backButton = (Button)contentView.findViewById(R.id.back);
        backButton.setOnClickListener(this);
        // Disabled at first because the history is empty and navigateBack would have nothing to
        // pop.
        backButton.setEnabled(false);

        webView = (WebView)contentView.findViewById(R.id.web);
        setupWebView();
        // The initial page is stored as the tag so that link handling has a current page even
        // before the root task finishes.
        webView.setTag(webdrtPage);

        history = new Stack();
        pageCache = new HashMap();

        RootLoadTask rootLoadTask = new RootLoadTask(webView, webdrtPage);
        rootLoadTask.executeParallel();
    }

    private void renderPage(final WebView wv) {
        // The tag decides what happens. null clears the view, an Integer tag leaves it unchanged,
        // and any other tag is cast to WebDrtPage.
        Object tag = wv.getTag();
        if(null==tag)
            clearPage(wv);
        else if(tag instanceof Integer) ;
        else {
            WebDrtPage page = (WebDrtPage)tag;
                // A page of type 1 disables partial search; any other type enables it.
                if(1==page.getType())
                    partialSearchButton.setEnabled(false);
                else
                    partialSearchButton.setEnabled(true);
            final StringBuilder builder = new StringBuilder(page.getHtml());

            // Loading is posted to the WebView's queue and skipped once the popup is no longer
            // showing, so a late result does not load into a dismissed popup.
            wv.post(new Runnable(){
                @Override
                public void run() {
                    if(false == isShowing())
                        return;

                    final String html = builder.toString();
                    // With this base URI, relative links in the page resolve to the custom scheme.
                    // LinkInterceptClient strips that prefix before matching the URL.
                    final String baseURI = "atok-app:/";
                    wv.loadDataWithBaseURL(baseURI, html, "text/html", "utf-8", null);
                }
            });

        }
    }

    /**
     * Sends a synthetic down event at (0,0) to the WebView, then the same event converted to an up
     * event by ViewUtils.copyAsUpEvent.
     */
    private void simulateTap(WebView wv) {
        // simulate a tap (down and up) on the WebView
        MotionEvent e1 = MotionEvent.obtain(
                0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        wv.onTouchEvent(e1);
        wv.onTouchEvent(ViewUtils.copyAsUpEvent(e1));
    }

    private void clearPage(final WebView wv) {
        // Clearing the tag first means a later renderPage call takes the clear path as well.
        wv.setTag(null);
        wv.post(new Runnable() {
            @Override
            public void run() {
                if(false == isShowing())
                    return;
                wv.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            }
        });
    }

    private void navigateBack() {
        final WebView wv = webView;
        simulateTap(wv);
        // Requires a non-empty history; Stack.pop throws EmptyStackException otherwise. The back
        // button is enabled only after a navigation pushes or is about to push a page.
        WebDrtPage backPage = (WebDrtPage)history.pop();
        // Scrolls to the top before the earlier page renders, so it does not open at the old
        // scroll offset.
        wv.scrollTo(0, 0);
        wv.setTag(backPage);
        renderPage(wv);

        if (history.empty())
            backButton.setEnabled(false);
    }

    private void openPartialSearch() {
        final WebView wv = webView;
        WebDrtPage page = (WebDrtPage)wv.getTag();
        // Saves the current page so that back returns to it, then shows the loading text until
        // PageLoadTask replaces it.
        history.push(page);
        String loadMsg = service.getResources().getString(R.string.webdrt_message_html_loading);
        wv.loadDataWithBaseURL(null, loadMsg, "text/html", "utf-8", null);
        // Page index 0 requests the first page of results for the current page.
        PageLoadTask task = new PageLoadTask(wv, page, 0);
        task.executeParallel();
    }

    private void setupWebView() {
        // disable long click in WebView
        webView.setOnLongClickListener(this);

        ThemedTextSize size = (ThemedTextSize) service.getSettings().getCandidateView();

        webView.getSettings().setDefaultFontSize(size.textSize);

        // scale the page to 66% of the display density
        float density = service.getResources().getDisplayMetrics().density;
        // Scale is given in percent, for example density 2.0 gives (int)(2.0 * 0.66 * 100) = 132.
        webView.setInitialScale((int)(density * 0.66f * 100f));

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        WebViewClient wvClient = new LinkInterceptClient();
        webView.setWebViewClient(wvClient);
    }

    @Override
    public void dismiss() {
        // Focus is dropped and applied with update() before the window is dismissed.
        setFocusable(false);
        update();
        dismissReason = 1;
        super.dismiss();

        // The WebView is released after the window closes and must not be used afterwards. Posted
        // runnables return early because isShowing() is false by then.
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.removeAllViews();
        webView.destroy();
    }

    @Override
    protected void showAtView(final AtokInputView view) {
        if (view == null) {
            return;
        }

        int width;
        int height;
        // When the keyboard view reports an invalid compatible display, the popup takes the full
        // display width and the usable screen height.
        boolean invalid = view.getKeyboardView().getIsInvalidCompatibleDisplay();
        if (invalid){
            width = service.getResources().getDisplayMetrics().widthPixels;
            height = ViewUtils.getUsableScreenRect(service).height();
        }else{
            Rect inputCaretPosition = service.getViewController().getVisibleFrame();
            // A missing visible frame or one with zero height falls back to the usable screen
            // rectangle from ViewUtils.
            if (inputCaretPosition == null || inputCaretPosition.top == inputCaretPosition.bottom) {
                // When positions are invalid, use usable screen area.
                inputCaretPosition = ViewUtils.getUsableScreenRect(service);
            }
            width = inputCaretPosition.width();
            height = inputCaretPosition.height();
        }

        setHeight(height);
        setWidth(width);

        // Both branches make the popup focusable, apply it with update(), and show it above the
        // input view.
        if (supportsNativeFocus) {
            setFocusable(true);
            update();
            showAboveInput(view);
        } else {
            setFocusable(true);
            update();
            showAboveInput(view);
        }
    }

    @Override
    public void onClick(View v) {
        // Close records dismiss reason 1 before dismissing. A click on any view other than the
        // three buttons only records that reason.
        if(v == closeButton){
            dismissReason = 1;
            dismiss();
        } else if(v == backButton){
            navigateBack();
        } else if(v == partialSearchButton){
            openPartialSearch();
        } else {
            dismissReason = 1;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // disable long click in WebView
        return true;
    }

    private final class LinkInterceptClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String webUrl) {
            // The current page is pushed for every intercepted URL, including ones that fall
            // through to default loading.
            WebDrtPage curPage = (WebDrtPage) view.getTag();
            String url = webUrl;
            history.push(curPage);

            final String ATOK_APP = "atok-app:/";
            if(url.startsWith(ATOK_APP))
                url = url.replace(ATOK_APP,"");

            // A partial link such as foo.json#partial loses its last 8 characters (#partial), and
            // foo.json is looked up in pageCache. A missing entry passes null to PartialLoadTask.
            if(url.endsWith(".json#partial")){
                // special link, aka references
                String loadMsg = service.getResources().getString(R.string.webdrt_message_html_loading);
                webView.loadDataWithBaseURL(null, loadMsg, "text/html", "utf-8", null);

                WebDrtPage dummyPage = (WebDrtPage)pageCache.get(url.substring(0, url.length() - 8));
                PartialLoadTask task = new PartialLoadTask(view, dummyPage);
                task.executeParallel();
                return true;
            }
            else if(url.equals("partial#back")){
                // Drops the entry pushed just above, so that navigateBack pops the page that was
                // shown before this one.
                history.pop();
                navigateBack();
                return true;
            }
            else if(url.endsWith("#next")){
                String loadMsg = service.getResources().getString(R.string.webdrt_message_html_loading);
                webView.loadDataWithBaseURL(null, loadMsg, "text/html", "utf-8", null);
                // The text before the last 5 characters (#next) must be an integer, for example
                // 3#next gives index 3. Other text throws NumberFormatException.
                int pageIndex = Integer.parseInt(url.substring(0, url.length() - 5));
                PageLoadTask task = new PageLoadTask(view, curPage, pageIndex);
                task.executeParallel();
                return true;
            }
            else if(url.endsWith(".json")){
                String loadMsg = service.getResources().getString(R.string.webdrt_message_html_loading);
                webView.loadDataWithBaseURL(null, loadMsg, "text/html", "utf-8", null);

                final String fUrl = url;
                JsonLoadTask task = new JsonLoadTask(view, curPage);
                // The stripped URL becomes params[0], which JsonLoadTask sends to
                // getWordInfoByReading.
                task.executeParallel(fUrl);
                return true;
            }
            else {
                // Any other URL enables back, disables partial search and defers to the default
                // WebViewClient. That default returns false, so the WebView loads the URL itself.
                closeButton.setNextFocusLeftId(backButton.getId());
                backButton.setEnabled(true);
                partialSearchButton.setEnabled(false);
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    private class RootLoadTask extends ParallelTask<String, Void, ServerResponse> {
        /**
         * Used only to get a Context for the error page. Results always go to the popup's own
         * WebView.
         */
        private WebView webView;
        private WebDrtPage page;

        public RootLoadTask(WebView wv, WebDrtPage thePage){
            webView = wv;
            page = thePage;
        }

        @Override
        protected void onPreExecute(){
            // Shows the loading message on the UI thread before the background fetch starts.
            String loadMsg = service.getResources().getString(R.string.webdrt_message_html_loading);
            WebDrtPopup.this.webView.loadDataWithBaseURL(null, loadMsg, "text/html", "utf-8", null);
        }

        @Override
        protected ServerResponse doInBackground(String... params) {
            // Fetches the root entry for the page given to the constructor.
            return service.getWordInfoOf(page);
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            // response.code is unboxed from an Integer. Zero means success, and any other value
            // selects the error page.
            int errorCode = (Integer) response.code;
            if (errorCode != 0){
                String html = ErrorPage.build(webView.getContext(), errorCode);
                WebDrtPopup.this.webView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
                Analytics.getInstance().logEvent(Analytics.EventType.ERROR_USE_WEBDRT, html, errorCode);
            } else {
                WebDrtPage webdrtPage = (WebDrtPage) response.value;
                WebDrtPopup.this.webView.setTag(webdrtPage);
                renderPage(WebDrtPopup.this.webView);
            }

            // The root load leaves the back button state alone, because no page was pushed for it.
            closeButton.setNextFocusLeftId(backButton.getId());
        }
    }

    private class PageLoadTask extends ParallelTask<String, Void, ServerResponse> {
        private WebView webView;
        private WebDrtPage page;
        private int pageIndex;

        public PageLoadTask(WebView wv, WebDrtPage thePage, int idx){
            webView = wv;
            page = thePage;
            pageIndex = idx;
        }

        @Override
        protected void onPreExecute(){
        }

        @Override
        protected ServerResponse doInBackground(String... params) {
            // Passes the shared pageCache along with the page and index.
            return service.getWordInfoWithParams(page, pageIndex, pageCache);
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            int errorCode = (Integer) response.code;
            if (errorCode != 0){
                String html = ErrorPage.build(webView.getContext(), errorCode);
                WebDrtPopup.this.webView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
                Analytics.getInstance().logEvent(Analytics.EventType.ERROR_USE_WEBDRT, html, errorCode);
            } else {
                WebDrtPage webdrtPage = (WebDrtPage) response.value;
                WebDrtPopup.this.webView.setTag(webdrtPage);
                renderPage(WebDrtPopup.this.webView);
            }
            closeButton.setNextFocusLeftId(backButton.getId());
            // After a page load the back button is enabled and the view scrolls to the top,
            // whether the load succeeded or not.
            backButton.setEnabled(true);
            WebDrtPopup.this.webView.scrollTo(0, 0);
        }
    }
    private class PartialLoadTask extends ParallelTask<String, Void, ServerResponse> {
        private WebView webView;
        private WebDrtPage page;

        public PartialLoadTask(WebView wv, WebDrtPage thePage){
            webView = wv;
            page = thePage;
        }

        @Override
        protected void onPreExecute(){
        }

        @Override
        protected ServerResponse doInBackground(String... params) {
            // Fetches reading info for the page taken from pageCache, which may be null.
            return service.getReadingInfo(page);
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            int errorCode = (Integer) response.code;
            if (errorCode != 0){
                String html = ErrorPage.build(webView.getContext(), errorCode);
                WebDrtPopup.this.webView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
                Analytics.getInstance().logEvent(Analytics.EventType.ERROR_USE_WEBDRT, html, errorCode);
            } else {
                WebDrtPage webdrtPage = (WebDrtPage) response.value;
                WebDrtPopup.this.webView.setTag(webdrtPage);
                renderPage(WebDrtPopup.this.webView);
            }
            closeButton.setNextFocusLeftId(backButton.getId());
            // As after a page load, back is enabled and the view scrolls to the top on success or
            // error.
            backButton.setEnabled(true);
            WebDrtPopup.this.webView.scrollTo(0, 0);
        }
    }

    private class JsonLoadTask extends ParallelTask<String, Void, ServerResponse> {
        private WebView webView;
        private WebDrtPage page;

        public JsonLoadTask(WebView wv, WebDrtPage thePage){
            webView = wv;
            page = thePage;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ServerResponse doInBackground(String... params) {
            // Uses the stripped .json URL passed to executeParallel as the lookup argument.
            return service.getWordInfoByReading(page, params[0]);
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            int errorCode = (Integer) response.code;
            if (errorCode != 0) {
                    String html = ErrorPage.build(webView.getContext(), errorCode);
                    WebDrtPopup.this.webView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
                    Analytics.getInstance().logEvent(Analytics.EventType.ERROR_USE_WEBDRT, html, errorCode);
                } else {
                    WebDrtPage webdrtPage = (WebDrtPage) response.value;
                    WebDrtPopup.this.webView.setTag(webdrtPage);
                    renderPage(WebDrtPopup.this.webView);
                }
            closeButton.setNextFocusLeftId(backButton.getId());
            // Back is enabled here to match the history entry that the link handler pushed.
            backButton.setEnabled(true);
            WebDrtPopup.this.webView.scrollTo(0, 0);
        }
    }
}
