/*
 * Supplies font resolvers and turns the fonts a resolver used into their font file data.
 */
package com.almworks.structure.gantt.export;

import java.awt.Font;
import java.util.List;

public interface FontResolverProvider {
    String FONT_RESOURCE_BASE_FOLDER = "css/fonts/";
    String FONT_RESOURCE_PATH = "/css/fonts/noto/regular/";

    FontResolver getFontResolver();

    List<FontFileData> getFontData(List<Font> fonts);
}
