/*
 * Covers a string with font runs. At each position it tries the available fonts in their given
 * order and takes the first one that can display at least the next character. Results are cached
 * per string, and each font that produced a run is recorded in first-use order for usedFonts.
 */
package com.almworks.structure.gantt.export;

import java.awt.Font;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

class FontResolverImpl implements FontResolver {
    private final Collection<Font> myAvailableFonts;
    private final Set<Font> myUsedFonts = new LinkedHashSet<>();

    private final Map<String, ResolvedFontData> myCache = new HashMap<>();

    public FontResolverImpl(Collection<Font> availableFonts) {
        myAvailableFonts = availableFonts;
    }

    @Override
    public ResolvedFontData resolve(String text) {
        return myCache.computeIfAbsent(text, t -> {

            if (StringUtils.isEmpty(t)) {
                return ResolvedFontData.EMPTY_STRING_DATA;
            }

            ResolvedFontData result = new ResolvedFontData();

            StringCharacterIterator iterator = new StringCharacterIterator(t);
            int start = 0;
            final int codePointCount = t.length();

            while (true) {
                int currentStart = start;

                // Take the first font that can display at least one more character
                for (Font font : myAvailableFonts) {
                    // canDisplayUpTo returns -1 when the font shows every char from currentStart
                    // to the end, else the index of the first char it cannot show.
                    int index = font.canDisplayUpTo(iterator, currentStart, codePointCount);
                    if (index == -1) {
                        result.advance(codePointCount, font, true);
                        myUsedFonts.add(font);
                        return result;
                    }

                    if (index == currentStart) {
                        continue;
                    }
                    // Example: for 5 chars, if the first font stops at 3, a run ending at 3 is
                    // added. The next pass restarts from the first font at index 3, and a font
                    // returning -1 closes the result with a run ending at 5 and resolved set to
                    // true.
                    result.advance(index, font, false);
                    myUsedFonts.add(font);
                    currentStart = index;
                    break;
                }

                // When no font shows the char at start, the runs so far are returned with
                // isResolved false, and the rest of the text stays uncovered.
                if (currentStart == start) {
                    return result;
                }
                start = currentStart;
            }
        });
    }

    @Override
    public List<Font> usedFonts() {
        return new ArrayList<>(myUsedFonts);
    }
}
