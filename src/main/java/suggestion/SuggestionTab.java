/*
 * Wraps one popup Candidate and exposes its key and title fields unchanged.
 */
package suggestion;

import app.popup.Candidate;

/**
 * A tab of the suggestion popup: one web dictionary, shown under its title and told apart by its
 * key.
 */
public final class SuggestionTab {
    private final Candidate item;

    private SuggestionTab(Candidate item) {
        this.item = item;
    }

    /**
     * The locale, if given, would pick the title's language; titles come in one language.
     */
    public static SuggestionTab create(Candidate item, String locale) {
        // The locale argument is ignored, and every tab is built from the candidate alone.
        return new SuggestionTab(item);
    }

    public String getKey() {
        return item.key;
    }

    public String getTitle() {
        return item.title;
    }
}
