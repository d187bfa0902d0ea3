/*
 * Result of splitting a string into font runs: parallel lists of each run's end index and its
 * font, plus whether the last run reached the end of the string.
 */
package com.almworks.structure.gantt.export;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ResolvedFontData {
    /**
     * Shared result for empty or null text: it has no runs and isResolved is false.
     */
    public static final ResolvedFontData EMPTY_STRING_DATA = new ResolvedFontData();

    private final List<Integer> myTo = new ArrayList<>();
    private final List<Font> myFonts = new ArrayList<>();
    private boolean myResolved = false;

    public ResolvedFontData() {
    }

    public List<Integer> getTo() {
        return myTo;
    }

    public List<Font> getFonts() {
        return myFonts;
    }

    public boolean isResolved() {
        return myResolved;
    }

    /**
     * size is the run's exclusive end index, not its length; each call overwrites the resolved
     * flag.
     */
    public void advance(int size, Font font, boolean resolved) {
        myTo.add(size);
        myFonts.add(font);
        myResolved = resolved;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("to", myTo)
                .append("fonts", myFonts)
                .append("isResolved", myResolved)
                .toString();
    }

}
