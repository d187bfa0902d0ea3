/*
 * Splits text into runs by the font that can display them, and reports which fonts were used.
 */
package com.almworks.structure.gantt.export;

import java.awt.Font;
import java.util.List;
import java.util.stream.Collectors;

public interface FontResolver {
    ResolvedFontData resolve(String str);

    default List<ResolvedFontData> resolve(List<String> strings) {
        return strings.stream().map(this::resolve).collect(Collectors.toList());
    }

    List<Font> usedFonts();
}
