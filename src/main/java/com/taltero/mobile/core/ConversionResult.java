/*
 * Immutable holder for one conversion: a reading, candidate strings kept in escaped form, and
 * segment offsets.
 */
package com.taltero.mobile.core;

public final class ConversionResult {

    private final String reading;
    private final String[] rawCandidates;
    private final int[] segmentOffsets;

    public ConversionResult(final String reading, final String[] rawCandidates, final int[] segmentOffsets) {
        this.reading = reading;
        this.rawCandidates = rawCandidates;
        this.segmentOffsets = segmentOffsets;
    }

    /**
     * Unescapes on every call, turning &#xHHHH; entities back into characters, and returns a new
     * array each time.
     */
    public String[] getCandidates() {
        return SjisEntityCodec.unescapeAll(rawCandidates);
    }

    public String getReading() {
        return reading;
    }

    public int[] getSegmentOffsets() {
        return segmentOffsets;
    }
}
