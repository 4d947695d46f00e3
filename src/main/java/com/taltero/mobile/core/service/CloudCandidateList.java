/*
 * Adds a linear membership test to the candidate list, used to keep a cloud word that is already a
 * candidate from being added again.
 */
package com.taltero.mobile.core.service;

/**
 * The candidate list of the strip that also takes cloud words; a cloud word already among the
 * candidates is not added twice.
 */
final class CloudCandidateList extends CandidateList {

    boolean containsWord(String word) {
        for (int i = 0; i < size(); i++) {
            // Compares the word with every candidate by equals, from index 0 up to size(), and
            // stops at the first match.
            if (word.equals(getCandidate(i))) {
                return true;
            }
        }
        return false;
    }
}
