/*
 * Extends the candidate bar with cloud words appended after the local candidates, each with an
 * optional type icon. addCloudWords filters the server words, adds the accepted ones to the model,
 * and records an icon id for each model position. cloudStartIndex marks the first cloud position
 * and is -1 when there are none. Drawing uses iconIds to attach icons and records a scroll
 * position for the first cloud word, which scrollToCloud then uses. The cloud-navigation methods
 * move the highlight only inside the cloud section.
 */
package com.taltero.mobile.core.service;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.taltero.mobile.core.common.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import com.taltero.mobile.core.cloud.CloudSearchResult;
import com.taltero.mobile.core.cloud.InputState;

public class PassportCandidateView extends CandidateView {
    private HashMap iconDrawables;
    /**
     * Indexed by model position, where -1 means no icon. It is allocated with 500 slots and
     * cleared whenever the list is rebuilt.
     */
    private int[] iconIds;
    /**
     * The x position of the first cloud word, recorded while it is styled. -1 means it is not
     * known yet.
     */
    private int cloudFocusX = -1;
    private int cloudStartIndex;

    public PassportCandidateView(BaseAtokInputMethodService ime) {
        super(ime);
    }

    @Override
    protected SuggestionPopup createPopup(BaseAtokInputMethodService ime) {
        boolean hasDictionaries = this.service.getDictionaryNames().size() != 0;
        return new WebdrtSuggestionPopup(ime, this.model, this.model.getDisplayCandidate(this.selectedIndex), this.selectedIndex, hasDictionaries);
    }

    @Override
    protected int getItemExtraWidth(int index) {
        // An item with an icon is one row height wider, which leaves room for the drawable.
        if (this.iconIds == null || this.iconIds[index] == -1) {
            return 0;
        }
        return getPreferredRowHeight();
    }

    @Override
    void updateCandidatesWithInput(String input, String[] candidates, int[] candidateIds, int selectedIndex, boolean removePredictions) {
        // When the new list is exactly as long as the local part before the cloud words,
        // predictions are removed in any case.
        if (!(candidates == null || this.cloudStartIndex != candidates.length)) {
            removePredictions = true;
        }
        if (!(this.iconIds == null || removePredictions)) {
            Arrays.fill(this.iconIds, -1);
        }
        super.updateCandidatesWithInput(input, candidates, candidateIds, selectedIndex, removePredictions);
        // Unless predictions are removed, the cloud section is forgotten after the update.
        if (!removePredictions) {
            this.cloudStartIndex = -1;
        }
    }

    @Override
    void setCandidates(String[] candidates, int selectedIndex, boolean removePredictions) {
        if (!(this.iconIds == null || removePredictions)) {
            Arrays.fill(this.iconIds, -1);
        }
        super.setCandidates(candidates, selectedIndex, removePredictions);
        this.cloudStartIndex = -1;
    }

    @Override
    protected CandidateList createModel() {
        return new CloudCandidateList();
    }

    public int getCloudFocus() {
        if (this.model.getMode() != CandidateList.CandidateMode.CANDIDATE) {
            return -1;
        }
        if (this.cloudStartIndex == -1 || this.highlightIndex < this.cloudStartIndex || this.highlightIndex >= this.model.size()) {
            return -1;
        }
        return this.highlightIndex;
    }

    public int getCurrentIndex() {
        return this.highlightIndex;
    }

    @Override
    protected void styleItemView(TextView itemView, int position, int minColumnWidth) {
        boolean isWebWords = true;
        if (!(this.iconIds == null || this.iconDrawables == null)) {
            int iconId = this.iconIds[position];
            if (iconId != -1) {
                Drawable iconDrawable = (Drawable) this.iconDrawables.get(String.valueOf(iconId));
                int iconSize = getPreferredRowHeight();
                if (iconDrawable != null) {
                    // The icon is 80% of the row height, so a 50 px row gives a 40 px icon.
                    int drawableSize = (iconSize * 8) / 10;
                    iconDrawable.setBounds(0, 0, drawableSize, drawableSize);
                    itemView.setCompoundDrawables(iconDrawable, null, null, null);
                }
                // Only the first cloud word records cloudFocusX, at the column's right end minus
                // half an icon.
                if (position != this.cloudStartIndex) {
                    isWebWords = false;
                }
                if (isWebWords) {
                    this.cloudFocusX = (minColumnWidth + getWidth()) - (iconSize / 2);
                    return;
                }
                return;
            }
        }
        itemView.setCompoundDrawables(null, null, null, null);
    }

    @Override
    protected void resetView(TextView itemView) {
        // Icons are cleared only once the icon array exists, because no icon can have been set
        // before then.
        if (this.iconIds != null) {
            itemView.setCompoundDrawables(null, null, null, null);
        }
        super.resetView(itemView);
    }

    public boolean addCloudWords(CloudSearchResult searchResult, int numResults) {
        // Cloud words start where the current model ends, and iconIds uses the same positions as
        // the model.
        this.cloudStartIndex = this.model.size();
        int numSuggestions = searchResult.count;
        ArrayList wordInfos = searchResult.words;
        String[] displayWords = new String[numSuggestions];
        if (this.iconIds == null) {
            this.iconIds = new int[500];
        }
        if (this.iconDrawables == null || this.iconDrawables.isEmpty()) {
            this.iconDrawables = this.service.getPredictionsByType();
        }
        Arrays.fill(this.iconIds, -1);
        boolean needsJapanCharsFilter = this.service.getViewController().getInputAttributes().isAsciiOnly();
        for (int i2 = 0; i2 < numSuggestions; i2++) {
            boolean invalidWord;
            InputState wordInfo = (InputState) wordInfos.get(i2);
            String word = wordInfo.getText();
            if (needsJapanCharsFilter) {
                // For ASCII-only input, a word is rejected when its byte count in the default
                // charset differs from its length, which means it has multi-byte characters.
                invalidWord = word.getBytes().length != word.length();
                if (!invalidWord) {
                    // Half-width katakana range
                    int j = 0;
                    while (j < word.length()) {
                        invalidWord = (word.charAt(j) < 65377 || word.charAt(j) > 65439) ? invalidWord : true;
                        j++;
                    }
                }
            } else {
                invalidWord = false;
            }
            // A word longer than 25 characters is rejected if it needs more than 50 bytes in
            // Shift-JIS, or if that encoding is not available.
            if (!invalidWord && word.length() > 25) {
                try {
                    invalidWord = word.getBytes("Shift-JIS").length > 50;
                } catch (UnsupportedEncodingException e) {
                    invalidWord = true;
                }
            }
            // Duplicates, rejected words and words that would reach model position 400 are removed
            // from the result list. i2 and numSuggestions then step back, so the next word moves
            // into this index. For example, with [a, b, c] and b a duplicate, c lands in
            // displayWords[1].
            if (((CloudCandidateList) this.model).containsWord(word) || invalidWord || this.cloudStartIndex + i2 >= 400) {
                Logger.logDebug("CloudDic", "remove cloudWord:" + word);
                wordInfos.remove(i2);
                i2--;
                numSuggestions--;
            } else {
                this.model.add(word);
                displayWords[i2] = word;
                // The first icon id is used unless it has no drawable. In that case the first
                // later id that has a drawable is used. If none has one, the first id is kept.
                String iconName = (String) wordInfo.getIds().get(0);
                int iconId = Integer.parseInt(iconName);
                int iconsNum = wordInfo.getIds().size();
                Drawable iconDrawable = (Drawable) this.iconDrawables.get(iconName);
                if (iconsNum > 1 && iconDrawable == null) {
                    for (int j2 = 1; j2 < iconsNum; j2++) {
                        iconName = (String) wordInfo.getIds().get(j2);
                        if (((Drawable) this.iconDrawables.get(iconName)) != null) {
                            iconId = Integer.parseInt(iconName);
                            break;
                        }
                    }
                }
                this.iconIds[this.cloudStartIndex + i2] = iconId;
            }
        }
        updatePopupVisibility(displayWords);
        updateLayout(true, false);
        // Returns true only when at least one cloud word was added.
        if (numSuggestions != 0) {
            return true;
        }
        return false;
    }

    public void scrollToCloud() {
        if (this.contentWidth > getWidth()) {
            invalidateColumnWidths();
            int range = computeHorizontalScrollRange();
            // With no recorded position, a position outside the scroll range, or no cloud section,
            // the view scrolls to the end of the content instead.
            if (this.cloudFocusX < 0 || this.cloudFocusX > range || this.cloudStartIndex == -1) {
                this.cloudFocusX = range;
            }
            // The target x lands at the right edge of the view.
            scrollTo(this.cloudFocusX - getWidth(), 0);
            invalidate();
        }
    }

    /**
     * Steps back one item while the highlight is past the start of the cloud section. It returns
     * false when it cannot step.
     */
    public boolean moveToPrevCloud() {
        if (this.model.getMode() != CandidateList.CandidateMode.CANDIDATE || this.cloudStartIndex == -1) {
            return false;
        }
        int candidates = this.model.size();
        if (this.highlightIndex <= this.cloudStartIndex || this.highlightIndex >= candidates) {
            // Without a previous cloud word, a highlight at 0 wraps to the last item, but the call
            // still reports false.
            if (this.highlightIndex == 0) {
                this.highlightIndex = candidates - 1;
            }
            return false;
        }
        this.highlightIndex--;
        return true;
    }

    public boolean moveToNextCloud() {
        if (this.model.getMode() != CandidateList.CandidateMode.CANDIDATE || this.cloudStartIndex == -1) {
            return false;
        }
        int candidates = this.model.size();
        int nextIndex = this.highlightIndex + 1;
        // Steps forward within the cloud section. From the last item the highlight wraps to 0, but
        // the call still returns false.
        if (nextIndex >= this.cloudStartIndex && nextIndex < candidates) {
            this.highlightIndex++;
            return true;
        } else if (this.highlightIndex + 1 != this.model.size()) {
            return false;
        } else {
            this.highlightIndex = 0;
            return false;
        }
    }
}
