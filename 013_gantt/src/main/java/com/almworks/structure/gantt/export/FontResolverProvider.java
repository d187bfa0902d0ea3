/*
 * Interface supplying a FontResolver and the font file data for a list of AWT fonts.
 */
package com.almworks.structure.gantt.export;

import java.awt.Font;
import java.util.List;

public interface FontResolverProvider {
  FontResolver getFontResolver();
  List<FontFileData> getFontData(List<Font> toResolve);
}
