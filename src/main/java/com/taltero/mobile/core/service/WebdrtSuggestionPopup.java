/*
 * Shows a popup of web dictionary lookups for the current input text, with a tab for each
 * dictionary that has a match and a list of page summaries under each tab. setupTabs adds one
 * placeholder tab and normally starts WordSearchTask, which fetches a key-to-result map in the
 * background and then replaces the placeholder with a tab for each matching dictionary name.
 * Selecting a tab runs onTabChanged, which starts a PageLoadTask at most once per key.
 * fillTabContent renders each response as a batch of rows, ending with a "load next" row when more
 * pages remain, and showLoadingItem turns that row into the next batch. The fields webdrtResults,
 * matchedKeys, loadedKeys and suppressTabChange carry state between these steps.
 */
package com.taltero.mobile.core.service;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.taltero.mobile.core.common.CandidateView2;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.common.ParallelTask;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.TabTitleTextView;
import com.justsystems.atokmobile.pv.service.R;

import app.popup.ViewUtils;
import app.cloud.auth.TokenUtils;
import app.popup.WebDrtPage;
import app.popup.WebDrtPopup;
import webdrt.WebDrtResultSet;

import net.ServerResponse;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import app.popup.Candidate;
import suggestion.SuggestionTab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class WebdrtSuggestionPopup extends SuggestionPopup {

    static {
        // Runs once when the class is loaded. Because paddingScale is a static field of
        // SuggestionPopup, the value is shared with the base class rather than kept per instance.
        SuggestionPopup.paddingScale = 1.0;
    }

    /**
     * Map from dictionary key to the result string that PageLoadTask sends back to the server. It
     * is null until WordSearchTask stores the search response, and it stays null if that response
     * has no value.
     */
    private HashMap webdrtResults;
    /**
     * Dictionary names from getDictionaryNames that are keys of webdrtResults, kept in that list's
     * order, so tab i is built from matchedKeys[i].
     */
    private ArrayList matchedKeys;
    /**
     * Map from dictionary name to the SuggestionTab used to build that name's tab.
     */
    private HashMap tabItems;

    /**
     * Starts true so onTabChanged ignores the tab switches made during setup and while
     * WordSearchTask adds tabs. showSearchResults clears it once the tabs are built.
     */
    private boolean suppressTabChange = true;

    /**
     * Title view of the selected tab. Its SuggestionTab tag supplies the lookup key, and its word
     * index counts the batches already requested.
     */
    private TabTitleTextView selectedTabView2;

    /**
     * Keys whose first batch has already been requested, so returning to a tab does not load it
     * again.
     */
    private Set loadedKeys;

    WebdrtSuggestionPopup(final BaseAtokInputMethodService inputService, final CandidateList candidateList,
            final String inputText, final int tappedIndex, final boolean removable) {
        super(inputService, candidateList, inputText, tappedIndex, removable);
        // Only a removable popup records the cloud-service usage event.
        if (removable) {
            Analytics analytics = Analytics.getInstance();
            AnalyticsEvent event = new AnalyticsEvent(Analytics.EventType.USE_CLOUD_SERVICE);
            analytics.putParam(event, "service_name", "cloud_webdrt");
            analytics.send(event);
        }
    }

    @Override
    protected void showAtView(final AtokInputView hostView) {
        Logger.logDebug(this, "show");
        if (hostView == null) {
            return;
        }
        final Rect backgroundPadding = new Rect();
        getBackground().getPadding(backgroundPadding);
        int maxWidth;
        int maxHeight;
        // On a display flagged as incompatible, the popup is bounded by the full display width and
        // the usable screen height instead of the controller's visible frame.
        if (hostView.getKeyboardView().getIsInvalidCompatibleDisplay()) {
            maxWidth = inputService.getResources().getDisplayMetrics().widthPixels;
            maxHeight = ViewUtils.getUsableScreenRect(inputService).height();
        }
        else {
            Rect rect = inputService.getViewController().getVisibleFrame();
            // A missing or zero-height visible frame falls back to the usable screen rect.
            if (rect == null || rect.top == rect.bottom) {
                rect = ViewUtils.getUsableScreenRect(inputService);
            }
            maxWidth = rect.width();
            maxHeight = rect.height();
        }
        // Padding is subtracted here and added back below, so the popup including its background
        // stays within the limit.
        maxWidth -= backgroundPadding.left + backgroundPadding.right;
        maxHeight -= backgroundPadding.top + backgroundPadding.bottom;
        final int width = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        final int height = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        final View contentView = getContentView();
        // The content is measured here only while no search result has arrived. Otherwise the
        // view's last measured size is used.
        if (webdrtResults == null) {
            contentView.measure(width, height);
        }
        setWidth(contentView.getMeasuredWidth() + backgroundPadding.left + backgroundPadding.right);
        setHeight(contentView.getMeasuredHeight() + backgroundPadding.top + backgroundPadding.bottom);

        if (supportsNativeFocus) {
            setFocusable(true);
            update();
            showAboveInput(hostView);
        }
        else {
            setFocusable(true);
            update();
            showAboveInput(hostView);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void setupTabs(final CandidateView2 config) {
        // State is recreated on every setup, so tabs from an earlier lookup are not treated as
        // already loaded.
        loadedKeys = new HashSet();

        tabHost.setup();
        tabHost.setOnTabChangedListener(this);
        final TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.setBackgroundColor(0x00000000); // 透過
        tabWidget.setDividerDrawable(null);

        matchedKeys = new ArrayList();

        final ArrayList dictionaryNames = inputService.getDictionaryNames();
        tabItems = inputService.getDictionaryTabs();

        final String loadingMessage =
                inputService.getResources().getString(R.string.webdrt_message_tab_loading);
        final String locale = null;
        // A placeholder candidate carries the tab-loading message until the search replaces this
        // tab.
        final Candidate dummyItem = new Candidate(false, "", loadingMessage, "", "", 0);
        final TabHost.TabSpec tabSpec =
                createTabSpec(SuggestionTab.create(dummyItem, locale), config);
        tabHost.addTab(tabSpec);

        // When hasEngineData is true no search starts, and the placeholder tab stays, showing the
        // token message as its title and the dictionary-update message as its content.
        if (inputService.hasEngineData()) {
            ((TabTitleTextView) tabHost.getCurrentTabView()).setText(inputService.getResources()
                    .getString(R.string.webdrt_message_get_token));
            ((TextView) ((LinearLayout) tabHost.getTabContentView().getChildAt(0)).getChildAt(0))
                    .setText(inputService.getResources().getString(R.string.webdrt_message_update_dic));
        }
        else {
            // The empty argument array is enough because the task reads the input text from a
            // field and the dictionary names from its constructor.
            new WordSearchTask(dictionaryNames, config).executeParallel(new String[0]);
        }
    }

    @Override
    public void onClick(final View view) {

        // The arrow buttons slide the variant and return without dismissing. Decide, remove and
        // direct input run their action and then fall through to dismiss.
        if (view == leftArrow) {
            slideVariant(true, view);
            return;
        }
        else if (view == rightArrow) {
            slideVariant(false, view);
            return;
        }
        else if (view == decideButton) {
            decideCandidate();
        }
        else if (view == removeButton) {
            inputService.deletePrediction(index);
        }
        else if (view == directButton) {
            inputService.sendToDirectInput(text, -1);
        }
        else if (!isInCurrentTab(view)) {
            dismissReason = 1;
        }
        else {
            // Page rows carry their WebDrtPage as a tag, and the "load next" row has no tag. Both
            // cases return, so the popup stays open.
            if (view.getTag() == null) {
                showLoadingItem(view);
                return;
            }
            else {
                // タブの切り替えなし
                onResultClicked(view);
                return;
            }
        }
        dismiss();
    }

    @Override
    public void onTabChanged(final String tabId) {
        if (suppressTabChange) {
            // go first tab, but avoid calling load content method
            return;
        }
        final int dimensionPixelSize =
                inputService.getResources().getDimensionPixelSize(R.dimen.popup_icon_size);
        // 前回選択してたものは戻す
        if (selectedTabView2 != null) {
            // The previously selected tab goes back to a square of icon size with weight 1.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimensionPixelSize,
                    dimensionPixelSize, 1.0f);
            selectedTabView2.setLayoutParams(params);
            // The tab to the left of the old selection loses its right-selecting mark. Index 0 has
            // no left neighbour.
            if (currentTabIndex != 0) {
                final TabTitleTextView titleView = (TabTitleTextView) tabHost.getTabWidget()
                        .getChildTabViewAt(currentTabIndex - 1);
                titleView.setIsRightSelecting(false);
            }
        }

        selectedTabView2 = (TabTitleTextView) tabHost.getCurrentTabView();
        currentTabIndex = tabHost.getCurrentTab();
        if (currentTabIndex != 0) {
            final TabTitleTextView titleView = (TabTitleTextView) tabHost.getTabWidget()
                    .getChildTabViewAt(currentTabIndex - 1);
            titleView.setIsRightSelecting(true);
        }

        // 選択タブは大きくする
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                dimensionPixelSize, 100.0f);
        selectedTabView2.setLayoutParams(params);

        final String key = ((SuggestionTab) selectedTabView2.getTag()).getKey();
        final int wordIndex = selectedTabView2.getWordIndex();
        // result is null before the search map is stored or when the key has no entry, and then no
        // page load starts.
        final String result = webdrtResults != null ? (String) webdrtResults.get(key) : null;
        // Posting defers the load and the scroll until the tab switch has finished.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The key is recorded before the task starts, so a quick second switch to the same
                // tab does not start a duplicate request.
                if (!loadedKeys.contains(key) && result != null) {
                    loadedKeys.add(key);
                    new PageLoadTask(selectedTabView2, wordIndex).executeParallel(new String[] {result, key});
                }
                // Each tab switch shows the new content from its top.
                contentScroll.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    /**
     * Replaces the "load next" row of the selected tab with a loading row and requests the next
     * batch for the same key.
     */
    private void showLoadingItem(final View view) {
        final String key = ((SuggestionTab) selectedTabView2.getTag()).getKey();

        final String result = (String) webdrtResults.get(key);
        // fillTabContent already incremented this index when it added the "load next" row, so it
        // names the batch to fetch now.
        final int wordIndex = selectedTabView2.getWordIndex();
        final int tabIndex = tabHost.getTabWidget().indexOfChild(selectedTabView2);
        final ViewGroup tabLayout = (LinearLayout) tabHost.getTabContentView().getChildAt(tabIndex);
        final String loadingMessage =
                inputService.getResources().getString(R.string.webdrt_message_loading);

        final TextView loadingView = new TextView(inputService) {

            private Paint paint;

            @Override
            public void onDraw(final Canvas canvas) {
                super.onDraw(canvas);
                if (paint == null) {
                    paint = new Paint();
                    paint.setStrokeWidth(1.0f);
                    paint.setColor(0xFFA3A3A3);
                }
                canvas.drawLine(outlinePadding, 0, this.getWidth() - outlinePadding, 0, paint);
            }
        };
        loadingView.setMinLines(2);
        loadingView.setText(loadingMessage);
        loadingView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                inputService.getSettings().getCandidateView().normalFontHeight * 0.8f);
        loadingView.setFocusable(true);
        loadingView.setOnKeyListener(this);
        loadingView.setNextFocusDownId(decideButton.getId());
        // The "load next" row sits at wordIndex * 10. For example, after one batch of ten pages
        // wordIndex is 1, so the row at position 10 is swapped for the loading view.
        tabLayout.removeViewAt(wordIndex * 10);
        tabLayout.addView(loadingView, wordIndex * 10);

        handler.post(new Runnable() {

            @Override
            public void run() {
                new PageLoadTask(selectedTabView2, wordIndex).executeParallel(new String[] {result, key});
            }
        });
    }

    private TabHost.TabSpec createTabSpec(final SuggestionTab tab, final CandidateView2 config) {
        // 中身を作成
        final TabContentHolder contentFactory = new TabContentHolder(inputService);
        final LinearLayout contentLayout2 = (LinearLayout) contentFactory.getContainer();
        final String loadingMessage =
                inputService.getResources().getString(R.string.webdrt_message_loading);
        final TextView loadingView = new TextView(inputService);
        // Six minimum lines give the placeholder content some height before any result exists.
        loadingView.setMinLines(6);
        loadingView.setText(loadingMessage);
        loadingView.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.normalFontHeight * 0.8f);
        loadingView.setFocusable(true);
        loadingView.setOnKeyListener(this);
        loadingView.setNextFocusDownId(decideButton.getId());
        contentLayout2.addView(loadingView);
        // タブ名を作成
        final LayoutInflater inflater = LayoutInflater.from(inputService);

        final TabTitleTextView tabLayout = (TabTitleTextView) inflater.inflate(
                R.layout.popup_webdrt_suggestion_tab, null);
        tabLayout.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.normalFontHeight * 0.72f);
        tabLayout.setMaxLines(1);
        tabLayout.setEllipsize(TextUtils.TruncateAt.END);
        tabLayout.setText(tab.getTitle());
        tabLayout.setTag(tab);
        tabLayout.setFocusable(true);

        // The title is inflated without a parent, so it has no layout params and gets a square of
        // icon size with weight 1, which is the unselected look onTabChanged restores.
        if (tabLayout.getLayoutParams() == null) {
            final int dimensionPixelSize =
                    inputService.getResources().getDimensionPixelSize(R.dimen.popup_icon_size);
            final LinearLayout.LayoutParams tabContainerLayout =
                    new LinearLayout.LayoutParams(dimensionPixelSize, dimensionPixelSize, 1.0f);
            tabLayout.setLayoutParams(tabContainerLayout);
        }

        tabLayout.setOnKeyListener(this);

        // Every tab uses the same tag. Tabs are told apart by index and by the title view's
        // SuggestionTab tag.
        final TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab");
        tabSpec.setIndicator(tabLayout);
        tabSpec.setContent(contentFactory);

        return tabSpec;
    }

    /**
     * Renders one server response into the tab content of tabTitleView. Rows for batch n start at
     * position n * 10, so this position arithmetic assumes each earlier batch added exactly ten
     * pages.
     */
    private void fillTabContent(final TabWidget selectedTab, final TabTitleTextView tabTitleView,
            final ServerResponse response, final int paddingPx) {
        tabTitleView.setHasContent(true);
        final int tabIndex = selectedTab.indexOfChild(tabTitleView);
        final ViewGroup tabLayout = (LinearLayout) tabHost.getTabContentView().getChildAt(tabIndex);
        final int tabWordIndex = tabTitleView.getWordIndex();
        final int childCount = tabWordIndex * 10;
        // Removes the loading view at the batch position. That is the initial placeholder at 0 for
        // the first batch, or the loading row set up by showLoadingItem for later batches.
        tabLayout.removeViewAt(childCount);

        final int status = (Integer) response.code;
        // A nonzero status shows an activation error message in place of results and reports it.
        // No further rows are added.
        if (status != 0) {
            final String unkownErrorMessage = TokenUtils.getActivateErrorMessage(inputService, status);
            CandidateView2 config = inputService.getSettings().getCandidateView();
            final TextView errorView = new TextView(inputService);
            errorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.normalFontHeight * 0.8f);
            errorView.setBackgroundDrawable(inputService.getResources().getDrawable(
                    R.drawable.popup_content));
            errorView.setPadding(paddingPx, 5, paddingPx, 5);

            errorView.setText(unkownErrorMessage);
            tabLayout.addView(errorView, 0);
            final Analytics analytics = Analytics.getInstance();
            analytics.sendError(Analytics.EventType.ERROR_USE_WEBDRT, unkownErrorMessage, Long.valueOf(status));
            return;
        }

        final WebDrtResultSet result = (WebDrtResultSet) response.value;

        final ArrayList pages = result.getPages();
        final int limit = pages.size();
        for (int i = 0; i < limit; i++) {
            // Only the first page of the first batch is drawn without a divider line above it.
            final View v = createResultView(i == 0 && tabWordIndex == 0,
                    (WebDrtPage) pages.get(i), paddingPx);
            tabLayout.addView(v, childCount + i);
            // A batch with a single page stretches that row to the full height.
            if (limit == 1) {
                final ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;// 1つの場合fill_parent
            }
            // Focus moves down from the last page row to the decide button.
            if (i == limit - 1) {
                v.setNextFocusDownId(decideButton.getId());
            }
        }
        final int totalCount = result.getTotalCount();
        // When pages remain beyond those shown, a "load next" row is appended after them.
        if (childCount + limit < totalCount) {
            CandidateView2 config = inputService.getSettings().getCandidateView();
            final TextView nextView = new TextView(inputService) {
                private Paint paint;

                @Override
                public void onDraw(final Canvas canvas) {
                    super.onDraw(canvas);
                    if (paint == null) {
                        paint = new Paint();
                        paint.setStrokeWidth(1.0f);
                        paint.setColor(0xFFA3A3A3);
                    }
                    canvas.drawLine(paddingPx, 0, this.getWidth() - paddingPx, 0, paint);
                }
            };
            nextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.normalFontHeight * 0.8f);
            nextView.setBackgroundDrawable(inputService.getResources().getDrawable(
                    R.drawable.popup_content));
            nextView.setOnClickListener(this);
            nextView.setPadding(paddingPx, 5, paddingPx, 5);

            // The count shown is capped at 10. For example, with 25 pages in total and 10 shown,
            // remaining is 15 and the message says 10; after the second batch it is 5.
            int remaining = totalCount - (childCount + limit);
            if (remaining > 10) {
                remaining = 10;
            }
            final String nextMessage = inputService.getString(
                    R.string.webdrt_message_load_next_items, remaining);
            nextView.setText(nextMessage);
            // Raising the word index lets the next click on this row request the following batch
            // at the next multiple of ten.
            tabTitleView.incrementWordIndex();
            tabLayout.addView(nextView, childCount + limit);
        }
    }

    /**
     * Opens the clicked page in its own WebDrtPopup and records which dictionary it came from.
     */
    private void onResultClicked(final View view) {
        final WebDrtPage page = (WebDrtPage) view.getTag();
        WebDrtPopup popup = new WebDrtPopup(inputService, page);
        inputService.showPopup(popup, false);
        Analytics analytics = Analytics.getInstance();
        AnalyticsEvent event = new AnalyticsEvent(Analytics.EventType.USE_WEBDRT_DIC);
        analytics.putParam(event, "dic_name", page.getDictionaryName());
        analytics.send(event);
    }

    /**
     * Searches all dictionaries for the input text off the UI thread, then rebuilds the tabs from
     * the matches on the UI thread.
     */
    private class WordSearchTask extends ParallelTask {

        ArrayList words;
        CandidateView2 config;

        public WordSearchTask(final ArrayList words, final CandidateView2 config) {
            super();
            this.words = words;
            this.config = config;
        }

        @Override
        protected void onPreExecute() {
        }

        @SuppressWarnings("unchecked")
        protected String loadDictionary(final String... params) {
            // The response map is stored in the shared field while still on the background thread.
            // showSearchResults reads it after the task completes.
            ServerResponse response = inputService.getWordInfoByText(text);
            webdrtResults = (HashMap) response.value;

            // The response code is returned as a string and shown as the error message when no map
            // came back.
            return (String) response.code;
        }

        @Override
        protected void onPostExecute(Object errorMessage) {
            showSearchResults((String) errorMessage);
        }

        @SuppressWarnings("unchecked")
        protected void showSearchResults(String errorMessage) {
            if (webdrtResults != null) {
                // 一致するもののみタブに追加
                for (int i = 0; i < words.size(); i++) {
                    String key = (String) words.get(i);
                    // Only names present in the result map get a tab, and they keep the order of
                    // the dictionary name list.
                    if (webdrtResults.containsKey(key)) {
                        matchedKeys.add(key);
                    }
                }
            }
            else {
                final TabTitleTextView selectedTabView =
                        (TabTitleTextView) tabHost.getCurrentTabView();
                selectedTabView.setText(inputService.getResources().getString(
                        R.string.webdrt_message_search_end));

                final TextView loadingView =
                        (TextView) ((LinearLayout) tabHost.getTabContentView().getChildAt(0))
                                .getChildAt(0);

                // An empty error means the search simply found nothing, so the not-found message
                // naming the input text is shown.
                if (TextUtils.isEmpty(errorMessage)) {
                    final String message = "「" + text + "」が見つかりません。";
                    loadingView.setText(message);
                }
                else {
                    loadingView.setText(errorMessage);
                    final Analytics analytics = Analytics.getInstance();
                    analytics.sendError(Analytics.EventType.ERROR_USE_WEBDRT, errorMessage, null);
                }
            }

            // With exactly one match, suppression ends before the tab is added. Its automatic
            // selection as the first tab is then the only tab change, and it loads the content.
            for (int i = 0; i < matchedKeys.size(); i++) {
                if (matchedKeys.size() == 1) {
                    suppressTabChange = false;
                }
                final SuggestionTab tab = (SuggestionTab) (tabItems.get(matchedKeys.get(i)));
                if (i == 0) {
                    // 先読みのタブをクリア
                    tabHost.clearAllTabs();
                }
                final TabHost.TabSpec tabSpec = createTabSpec(tab, config);
                tabHost.addTab(tabSpec);
                tabHost.setCurrentTab(i);
            }
            // With several tabs the last one is current, so switching to 0 is a real change and
            // fires onTabChanged to load the first tab.
            suppressTabChange = false;
            // 最初のタブにフォーカスを変更する。
            tabHost.setCurrentTab(0);
        }

        @Override
        protected String doInBackground(final Object... params) {
            return loadDictionary((String[]) params);
        }
    }

    /**
     * Returns a single prebuilt vertical container for its tab, so rows can be added before and
     * after TabHost displays the content.
     */
    private static class TabContentHolder implements TabHost.TabContentFactory {
        private final LinearLayout container;

        TabContentHolder(final Context context) {
            this.container = new LinearLayout(context);
            this.container.setOrientation(LinearLayout.VERTICAL);
        }

        View getContainer() {
            return container;
        }

        @Override
        public View createTabContent(final String tag) {
            return container;
        }
    }

    /**
     * Fetches one batch of pages for a key in the background and renders it into the given tab
     * when done.
     */
    private class PageLoadTask extends ParallelTask {
        private TabTitleTextView tabView;
        private int wordIndex;

        public PageLoadTask(final TabTitleTextView textView, final int wordIndex) {
            this.tabView = textView;
            this.wordIndex = wordIndex;
        }

        @Override
        protected void onPreExecute() {
        }

        protected ServerResponse loadPage(final String... params) {
            // params[0] is the key's result string and params[1] is the key, while wordIndex
            // selects the batch.
            return inputService.getWordInfo(params[0], params[1], wordIndex);
        }

        protected void showPage(ServerResponse response) {
            // outlinePadding is used as the horizontal padding of the rows and divider lines.
            fillTabContent(tabHost.getTabWidget(), tabView, response, outlinePadding);
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            return loadPage((String[]) arg0);
        }

        @Override
        protected void onPostExecute(Object arg0) {
            showPage((ServerResponse) arg0);
        }
    }

    /**
     * Builds one three-line summary row for a page, with a divider line above every row except a
     * header row.
     */
    private View createResultView(final boolean addHeader, final WebDrtPage page,
            final int paddingPx) {
        CandidateView2 config = inputService.getSettings().getCandidateView();
        final TextView pageView;
        if (addHeader) {
            // 先頭の項目には区切り線を引かない
            pageView = new TextView(inputService);
        }
        else {
            pageView = new TextView(inputService) {
                private Paint paint;

                @Override
                public void onDraw(final Canvas canvas) {
                    super.onDraw(canvas);
                    if (paint == null) {
                        paint = new Paint();
                        paint.setStrokeWidth(1.0f);
                        paint.setColor(0xFFA3A3A3);
                    }
                    canvas.drawLine(paddingPx, 0, this.getWidth() - paddingPx, 0, paint);
                }
            };
        }
        pageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.normalFontHeight * 0.8f);

        final String head = "【" + page.getTitle() + "】<BR>";
        final StringBuilder contentBuffer = new StringBuilder(page.getContent());
        // Text before the first closing h1 tag is dropped, while that tag itself is kept.
        final int start = contentBuffer.indexOf("</h1>");
        if (start != -1) {
            contentBuffer.replace(0, start, "");
        }
        // 長い本文はタグの区切りで切り詰める
        int end = contentBuffer.length();
        // Content of 2000 characters or more is cut just after the first tag end at or past
        // position 2000. For example, with a tag end at 2013 the text keeps 2014 characters.
        if (end >= 2000) {
            end = contentBuffer.indexOf(">", 2000) + 1;
        }
        // indexOf returns -1 when no tag end follows position 2000, making end 0, so the cut falls
        // back to exactly 2000 characters.
        if (end == 0) {
            end = 2000;
        }
        contentBuffer.setLength(end);

        // The bracketed title and a line break come before the content, which has image alt text
        // inserted and tags stripped before it is rendered as HTML.
        pageView.setText(Html.fromHtml(head
                + ViewUtils.stripTags(ViewUtils.insertImageAltText(contentBuffer))));

        pageView.setMaxLines(3);
        pageView.setTextColor(config.themeColor);
        pageView.setFocusable(true);
        pageView.setBackgroundDrawable(inputService.getResources().getDrawable(
                R.drawable.popup_content));
        pageView.setPadding(paddingPx, 5, paddingPx, 5);
        // The page tag marks this row as a result, so onClick opens it instead of loading more.
        pageView.setTag(page);
        pageView.setEllipsize(TextUtils.TruncateAt.END);
        pageView.setOnClickListener(this);
        pageView.setOnKeyListener(this);

        return pageView;
    }
}
