/*
 * An immutable record of one dictionary page: every field is set once in the constructor and is
 * only read afterwards.
 */
package app.popup;

/**
 * A page of a web dictionary: which dictionary, its address on the web-dictionary server, its
 * title, and its content (a summary in a result list, the whole page once loaded). Type 1 pages
 * have no partial search.
 */
public final class WebDrtPage {
    private final String dictionaryName;
    private final String url;
    private final String title;
    private final String content;
    private final int type;

    public WebDrtPage(String dictionaryName, String url, String title, String content, int type) {
        this.dictionaryName = dictionaryName;
        this.url = url;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public String getDictionaryName() {
        return dictionaryName;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /**
     * Returns the same field as getContent, so the HTML is whatever content holds: the summary in
     * a result list, or the whole page once it is loaded.
     */
    public String getHtml() {
        return content;
    }

    public int getType() {
        return type;
    }
}
