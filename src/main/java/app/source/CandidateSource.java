/*
 * Implementations give each tab's source an identity, labels, a location, an active flag and a
 * sort position.
 */
package app.source;

/**
 * Where a suggestion-popup tab's values come from.
 */
public interface CandidateSource {
    String getKey();

    String getTitle();

    String getPath();

    String getDescription();

    boolean isActive();

    int getOrder();
}
