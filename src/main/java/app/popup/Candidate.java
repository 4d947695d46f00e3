/*
 * Holds one candidate entry: key, title, path and description are fixed at construction, while the
 * active flag and order can change later. fromSource copies every value from a CandidateSource,
 * and toString returns only the title.
 */
package app.popup;

import app.source.CandidateSource;

public final class Candidate {

    public final String key;
    public final String title;
    public final String path;
    public final String description;
    public boolean active;
    public int order;

    /**
     * The argument order is active, key, title, path, description, order, which differs from the
     * field order, so callers must match it by position.
     */
    public Candidate(boolean active, String key, String title, String path
            , String desc, int order) {
        this.active = active;
        this.key = key;
        this.title = title;
        this.path = path;
        this.description = desc;
        this.order = order;
    }

    public static Candidate fromSource(CandidateSource source){
        String key = source.getKey();
        String title = source.getTitle();
        String path = source.getPath();
        String desc = source.getDescription();
        boolean active = source.isActive();
        int order = source.getOrder();

        return new Candidate(active, key, title, path, desc, order);
    }

    public void setOrder(int newOrder) {
        order = newOrder;
    }

    @Override
    public String toString(){
        // Returns the title, which may be null if the source gave none.
        return title;
    }
}
