/*
 * Creates and caches Apache POI cell styles and fonts for an HSSF workbook, so each distinct
 * combination is added to the workbook only once. Base styles for each ExcelStyle value are built
 * lazily on first request. Derived styles (pinned, last-row, indented, background-colored) are
 * cloned from a source style and cached by that source style's index, plus the indent or palette
 * color index. Fonts are cached by sets of FontFeature objects, each setting one FontParameter.
 * Color strings are mapped to palette indices by exact match, then nearest match, then adding a
 * new color, with black as the last fallback.
 */
package com.almworks.jira.structure.export.excel;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.export.excel.ExcelStyle;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for obtaining instances of various {@link CellStyle}s. Styles returned by this class must be treated as immutable.
 */
class ExcelStyleHelper {
  /**
   * Default passed to DarkFeatures.getProperty when no monospace font name property is set.
   */
  private static final String MONOSPACE_FONT_NAME = "Courier New";

  /**
   * Shared feature singletons. SUBSCRIPT and SUPERSCRIPT both use TYPE_OFFSET, so combineFeatures
   * keeps only one of them in a set.
   */
  public static final FontFeature BOLD = new StyleFeature(FontParameter.BOLD, f -> f.setBold(true));
  public static final FontFeature ITALIC = new StyleFeature(FontParameter.ITALIC, f -> f.setItalic(true));
  public static final FontFeature UNDERLINE = new StyleFeature(FontParameter.UNDERLINE, f -> f.setUnderline(Font.U_SINGLE));
  public static final FontFeature STRIKEOUT = new StyleFeature(FontParameter.STRIKEOUT, f -> f.setStrikeout(true));
  public static final FontFeature SUBSCRIPT = new StyleFeature(FontParameter.TYPE_OFFSET, f -> f.setTypeOffset(Font.SS_SUB));
  public static final FontFeature SUPERSCRIPT = new StyleFeature(FontParameter.TYPE_OFFSET, f -> f.setTypeOffset(Font.SS_SUPER));

  private final HSSFWorkbook myWorkbook;
  private final CreationHelper myCreationHelper;
  private final HSSFPalette myPalette;
  /**
   * Resolved on the first getMonospaceFeature call and kept, so later property changes are not
   * seen by this instance.
   */
  private final StrongLazyReference<String> myMonospaceFontName =
    StrongLazyReference.create(
      () -> DarkFeatures.getProperty("structure.export.excel.monospaceFontName", MONOSPACE_FONT_NAME));

  /**
   * Each base style stays null until its getter first builds it, then that same instance is
   * returned on every later call.
   */
  private CellStyle myDefaultStyle;
  private CellStyle myDateStyle;
  private CellStyle myDateTimeStyle;
  private CellStyle myDurationStyle;
  private CellStyle myPercentageStyle;
  private CellStyle myHyperlinkStyle;
  private CellStyle myUndecoratedHyperlinkStyle;
  private CellStyle myWarningStyle;

  private CellStyle myLeftAlignedHeaderStyle;
  private CellStyle myRightAlignedHeaderStyle;
  /**
   * Keyed by source style index. myPinnedFonts is keyed by source font index, so pinned styles
   * whose sources share a font also share one bold clone.
   */
  private final Map<Short, CellStyle> myPinnedStyles = new HashMap<>();
  private final Map<Short, Font> myPinnedFonts = new HashMap<>();
  private final Map<Short, CellStyle> myLastRowStyles = new HashMap<>();

  /**
   * Outer key is the indent or palette color index, inner key is the source style index.
   */
  private final Map<Integer, Map<Short, CellStyle>> myIndentedStyles = new HashMap<>();
  private final Map<Short, Map<Short, CellStyle>> myBgColorStyles = new HashMap<>();

  /**
   * Font cache keys rely on feature equality: ColorFeature and FontNameFeature compare by value,
   * StyleFeature by identity.
   */
  private final Map<Set<FontFeature>, Font> myFonts = new HashMap<>();
  private final Map<RGB, Short> myColors = new HashMap<>();
  private final Map<RGB, FontFeature> myColorFeatures = new HashMap<>();
  /**
   * Case-insensitive, so "Arial" and "arial" return the same feature, and it keeps the spelling
   * seen first.
   */
  private final Map<String, FontFeature> myFontNameFeatures = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  ExcelStyleHelper(HSSFWorkbook workbook) {
    myWorkbook = workbook;
    myCreationHelper = workbook.getCreationHelper();
    myPalette = workbook.getCustomPalette();
  }

  /**
   * Every style built here starts with TOP vertical alignment. getWarningStyle bypasses this and
   * calls createCellStyle directly.
   */
  private CellStyle createStyle() {
    CellStyle style = myWorkbook.createCellStyle();
    style.setVerticalAlignment(VerticalAlignment.TOP);
    return style;
  }

  private CellStyle cloneStyle(CellStyle cloneFrom) {
    CellStyle style = createStyle();
    style.cloneStyleFrom(cloneFrom);
    return style;
  }

  /**
   * Builds a separate copy so a derived font can be changed, e.g. made bold, without touching the
   * source font that other styles still use.
   */
  private Font cloneFont(Font font) {
    Font r = myWorkbook.createFont();
    r.setBold(font.getBold());
    r.setItalic(font.getItalic());
    r.setCharSet(font.getCharSet());
    r.setColor(font.getColor());
    r.setFontHeight(font.getFontHeight());
    r.setFontName(font.getFontName());
    r.setStrikeout(font.getStrikeout());
    r.setTypeOffset(font.getTypeOffset());
    r.setUnderline(font.getUnderline());
    return r;
  }

  /**
   * Returns one cached font per combined feature set. A new font starts from workbook defaults and
   * each feature applies its one setting, so the list [BOLD, ITALIC] and the list [ITALIC, BOLD]
   * give the same font.
   */
  public Font getFont(Collection<FontFeature> rawFeatures) {
    Set<FontFeature> features = combineFeatures(rawFeatures);
    return myFonts.computeIfAbsent(features, fs -> {
      HSSFFont font = myWorkbook.createFont();
      fs.forEach(f -> f.configure(font));
      return font;
    });
  }

  private Set<FontFeature> combineFeatures(Collection<FontFeature> rawFeatures) {
    // Fast path for one element: a Set is returned as is and a List is wrapped in a singleton. Any
    // other single-element collection, and every larger or empty one, takes the general path
    // below.
    if (rawFeatures.size() == 1) {
      if (rawFeatures instanceof Set)
        return (Set<FontFeature>)rawFeatures;
      else if (rawFeatures instanceof List)
        return Collections.singleton(((List<FontFeature>) rawFeatures).get(0));
    }
    // The later feature for the same parameter wins, e.g. [SUBSCRIPT, SUPERSCRIPT] becomes
    // {SUPERSCRIPT}. Empty input gives an empty set, which maps to a font with default settings.
    Map<FontParameter, FontFeature> map = new HashMap<>();
    for (FontFeature f : rawFeatures) {
      map.put(f.getParameter(), f);
    }
    // Immutable copy, so a set used as a myFonts key cannot change after it is stored.
    return ImmutableSet.copyOf(map.values());
  }

  public Font getBoldFont() {
    return getFont(Collections.singleton(BOLD));
  }

  private CellStyle getDefaultStyle() {
    if (myDefaultStyle == null)
      myDefaultStyle = createStyle();
    return myDefaultStyle;
  }

  private CellStyle getDateStyle() {
    if (myDateStyle == null) {
      myDateStyle = createStyle();
      myDateStyle.setDataFormat(myCreationHelper.createDataFormat().getFormat("m/d/yy"));
    }
    return myDateStyle;
  }

  private CellStyle getDateTimeStyle() {
    if (myDateTimeStyle == null) {
      myDateTimeStyle = createStyle();
      myDateTimeStyle.setDataFormat(myCreationHelper.createDataFormat().getFormat("m/d/yy h:mm"));
    }
    return myDateTimeStyle;
  }

  private CellStyle getDurationStyle() {
    if (myDurationStyle == null) {
      myDurationStyle = createStyle();
      // The [h] format shows total hours without wrapping at 24, so a 30-hour duration displays as
      // 30:00.
      myDurationStyle.setDataFormat(myCreationHelper.createDataFormat().getFormat("[h]:mm"));
    }
    return myDurationStyle;
  }

  private CellStyle getPercentageStyle() {
    if (myPercentageStyle == null) {
      myPercentageStyle = createStyle();
      myPercentageStyle.setDataFormat(myCreationHelper.createDataFormat().getFormat("0%"));
    }
    return myPercentageStyle;
  }

  private CellStyle getHyperlinkStyle() {
    if (myHyperlinkStyle == null) {
      myHyperlinkStyle = createStyle();
      // The hyperlink fonts are created directly instead of through getFont, so they are not in
      // the feature cache.
      Font font = myWorkbook.createFont();
      font.setColor(IndexedColors.DARK_BLUE.getIndex());
      font.setUnderline(Font.U_SINGLE);
      myHyperlinkStyle.setFont(font);
    }
    return myHyperlinkStyle;
  }

  private CellStyle getUndecoratedHyperlinkStyle() {
    if (myUndecoratedHyperlinkStyle == null) {
      myUndecoratedHyperlinkStyle = createStyle();
      Font font = myWorkbook.createFont();
      font.setColor(IndexedColors.DARK_BLUE.getIndex());
      myUndecoratedHyperlinkStyle.setFont(font);
    }
    return myUndecoratedHyperlinkStyle;
  }

  private CellStyle getLeftAlignedHeaderStyle() {
    if (myLeftAlignedHeaderStyle == null) {
      myLeftAlignedHeaderStyle = createStyle();
      myLeftAlignedHeaderStyle.setFont(getBoldFont());
      myLeftAlignedHeaderStyle.setAlignment(HorizontalAlignment.LEFT);
      // Overrides the TOP alignment set by createStyle.
      myLeftAlignedHeaderStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
      myLeftAlignedHeaderStyle.setBorderBottom(BorderStyle.THIN);
    }
    return myLeftAlignedHeaderStyle;
  }

  private CellStyle getRightAlignedHeaderStyle() {
    if (myRightAlignedHeaderStyle == null) {
      // Cloned from the left-aligned header, so it keeps the bold font, bottom alignment and thin
      // bottom border, and only the horizontal alignment differs.
      myRightAlignedHeaderStyle = cloneStyle(getLeftAlignedHeaderStyle());
      myRightAlignedHeaderStyle.setAlignment(HorizontalAlignment.RIGHT);
    }
    return myRightAlignedHeaderStyle;
  }

  /**
   * Null and any value not listed in the switch both fall back to the default style.
   */
  public CellStyle getStyleFor(ExcelStyle style) {
    if (style == null)
      return getDefaultStyle();
    switch (style) {
      case DEFAULT: return getDefaultStyle();
      case DATE: return getDateStyle();
      case DATETIME: return getDateTimeStyle();
      case DURATION: return getDurationStyle();
      case PERCENTAGE: return getPercentageStyle();
      case HYPERLINK: return getHyperlinkStyle();
      case HYPERLINK_UNDECORATED: return getUndecoratedHyperlinkStyle();
      case HEADER_LEFT_ALIGNED: return getLeftAlignedHeaderStyle();
      case HEADER_RIGHT_ALIGNED: return getRightAlignedHeaderStyle();
      default: return getDefaultStyle();
    }
  }

  @NotNull
  public CellStyle getOrCreatePinnedStyle(@NotNull CellStyle srcStyle) {
    // Repeated calls with the same source style return one clone, which has a thin top border and
    // a bold copy of the source's font.
    CellStyle style = myPinnedStyles.get(srcStyle.getIndex());
    if (style == null) {
      style = cloneStyle(srcStyle);
      style.setBorderTop(BorderStyle.THIN);
      short fontIndex = srcStyle.getFontIndex();
      Font font = myPinnedFonts.get(fontIndex);
      if (font == null) {
        // Cloned rather than modified, because the source font may be used by other styles.
        font = cloneFont(myWorkbook.getFontAt(fontIndex));
        font.setBold(true);
        myPinnedFonts.put(fontIndex, font);
      }
      style.setFont(font);
      myPinnedStyles.put(srcStyle.getIndex(), style);
    }
    return style;
  }

  @NotNull
  public CellStyle getOrCreateLastRowStyle(@NotNull CellStyle srcStyle) {
    // Same caching pattern as the pinned styles, adding only a thin bottom border.
    CellStyle style = myLastRowStyles.get(srcStyle.getIndex());
    if (style == null) {
      style = cloneStyle(srcStyle);
      style.setBorderBottom(BorderStyle.THIN);
      myLastRowStyles.put(srcStyle.getIndex(), style);
    }
    return style;
  }

  @NotNull
  public CellStyle getOrCreateIndentedStyle(@NotNull CellStyle srcStyle, int indention) {
    // For indent 2 and source index 5, every call returns the same clone. Alignment is forced to
    // LEFT whatever the source had, and the indent is narrowed to short.
    Map<Short, CellStyle> styleMap = myIndentedStyles.computeIfAbsent(indention, k -> new HashMap<>());
    CellStyle style = styleMap.get(srcStyle.getIndex());
    if (style == null) {
      style = cloneStyle(srcStyle);
      style.setAlignment(HorizontalAlignment.LEFT);
      style.setIndention((short) indention);
      styleMap.put(srcStyle.getIndex(), style);
    }
    return style;
  }

  @NotNull
  public CellStyle getOrCreateBgColorStyle(@NotNull CellStyle srcStyle, @Nullable String color) {
    // When RGB.parse yields null, the source style is returned unchanged and nothing is cloned.
    RGB rgb = RGB.parse(color);
    if (rgb == null) {
      return srcStyle;
    }

    // Cached by palette index, so two RGB values that resolve to the same index through
    // findSimilarColor share one style per source.
    short colorIndex = getColorIndex(rgb);
    return myBgColorStyles.computeIfAbsent(colorIndex, k -> new HashMap<>())
      .computeIfAbsent(srcStyle.getIndex(),
                       k -> {
                         CellStyle style = cloneStyle(srcStyle);
                         style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                         style.setFillForegroundColor(colorIndex);
                         return style;
                       });
  }

  @NotNull
  public CellStyle getWarningStyle() {
    if (myWarningStyle == null) {
      // Made with createCellStyle, so it keeps the workbook's default vertical alignment rather
      // than TOP. Its italic font comes from the shared getFont cache.
      myWarningStyle = myWorkbook.createCellStyle();
      myWarningStyle.setFillForegroundColor(IndexedColors.LIGHT_YELLOW.getIndex());
      myWarningStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
      myWarningStyle.setFont(getFont(Collections.singleton(ITALIC)));
    }
    return myWarningStyle;
  }

  @Contract("null -> null; !null -> !null")
  public FontFeature getColorFeature(@Nullable String color) {
    RGB rgb = RGB.parse(color);
    // Cached per RGB. Because ColorFeature equality uses the palette index, two RGBs that map to
    // one index give equal features and therefore the same font.
    return rgb == null ? null : myColorFeatures.computeIfAbsent(rgb, r -> new ColorFeature(getColorIndex(r)));
  }

  private short getColorIndex(@NotNull RGB rgb) {
    // The palette is searched at most once per distinct RGB, and later calls read the cached
    // index.
    return myColors.computeIfAbsent(rgb, r -> getHSSFColor(r).getIndex());
  }

  @NotNull
  private HSSFColor getHSSFColor(@NotNull RGB rgb) {
    // Tries an exact palette match first, then the closest existing color, and only then adds a
    // new entry. If addColor throws, the method recurses with black.
    HSSFColor color = myPalette.findColor(rgb.red, rgb.green, rgb.blue);
    if (color == null) {
      color = myPalette.findSimilarColor(rgb.red, rgb.green, rgb.blue);
      if (color == null) {
        try {
          color = myPalette.addColor(rgb.red, rgb.green, rgb.blue);
        } catch (RuntimeException e) {
          // the palette can't take more colors; fall back to black below
        }
      }
    }
    return color != null ? color : getHSSFColor(RGB.BLACK);
  }

  /**
   * One value per font attribute. combineFeatures keeps at most one feature for each value.
   */
  enum FontParameter {
    BOLD, ITALIC, UNDERLINE, STRIKEOUT, TYPE_OFFSET, COLOR, FONT_NAME
  }

  interface FontFeature {
    FontParameter getParameter();

    void configure(Font font);
  }

  /**
   * Doesn't override equals, so instances compare by identity. That works for the font cache
   * because the six shared constants are the only instances created in this class.
   */
  private static class StyleFeature implements FontFeature {
    private final FontParameter myParameter;
    private final Consumer<Font> myImpl;

    private StyleFeature(FontParameter parameter, Consumer<Font> impl) {
      myParameter = parameter;
      myImpl = impl;
    }

    @Override
    public FontParameter getParameter() {
      return myParameter;
    }

    @Override
    public void configure(Font font) {
      myImpl.accept(font);
    }
  }

  /**
   * Equality and hash use only the palette index, so color features act as value keys inside
   * myFonts sets.
   */
  private static class ColorFeature implements FontFeature {
    private final short myColor;

    private ColorFeature(short color) {
      myColor = color;
    }

    @Override
    public FontParameter getParameter() {
      return FontParameter.COLOR;
    }

    @Override
    public void configure(Font font) {
      font.setColor(myColor);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ColorFeature that = (ColorFeature) o;

      return myColor == that.myColor;
    }

    @Override
    public int hashCode() {
      return myColor;
    }
  }

  /**
   * Null yields null. Otherwise one feature is kept per case-insensitive name.
   */
  public FontFeature getFontNameFeature(@Nullable String fontName) {
    return fontName == null ? null : myFontNameFeatures.computeIfAbsent(fontName, name -> new FontNameFeature(name));
  }

  /**
   * equals is case-sensitive, but getFontNameFeature's case-insensitive map means names differing
   * only in case already share one instance.
   */
  private static class FontNameFeature implements FontFeature {
    @NotNull
    private final String myFontName;

    private FontNameFeature(@NotNull String fontName) {
      myFontName = fontName;
    }

    @Override
    public FontParameter getParameter() {
      return FontParameter.FONT_NAME;
    }

    @Override
    public void configure(Font font) {
      font.setFontName(myFontName);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      FontNameFeature that = (FontNameFeature) o;

      return myFontName.equals(that.myFontName);
    }

    @Override
    public int hashCode() {
      return myFontName.hashCode();
    }
  }

  /**
   * Reads the configured name on first use, then uses the shared per-name feature cache.
   */
  public FontFeature getMonospaceFeature() {
    return getFontNameFeature(myMonospaceFontName.get());
  }
}
