/*
 * Builds and caches the cell styles and fonts used to write cells into one HSSF workbook. Each
 * getter creates its style or font on first use and then returns that same object, so many cells
 * share one workbook style instead of each adding a new one. getStyleFor maps an ExcelStyle value
 * to a base style. The getOrCreate methods derive variants of any base style (thin top border with
 * bold font, thin bottom border, left-aligned indent) and cache them by the source style's
 * workbook index, so a second request for the same variant of the same source returns the first
 * object.
 */
package com.almworks.jira.structure.web.servlets.excel;

import com.almworks.jira.structure.api.column.excel.ExcelStyle;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;

class ExcelStyleHelper {
  private final HSSFWorkbook myWorkbook;
  private final CreationHelper myCreationHelper;

  /**
   * Shared fonts and base styles stay null until their getter first runs; from then on each getter
   * returns the same instance.
   */
  private Font myItalicFont;
  private Font myBoldFont;

  private CellStyle myDefaultStyle;
  private CellStyle myDateStyle;
  private CellStyle myDateTimeStyle;
  private CellStyle myDurationStyle;
  private CellStyle myPercentageStyle;
  private CellStyle myHyperlinkStyle;
  private CellStyle myUndecoratedHyperlinkStyle;
  private CellStyle myLeftAlignedHeaderStyle;
  private CellStyle myRightAlignedHeaderStyle;

  /**
   * Derived-style caches keyed by the source style's workbook index. myPinnedFonts is keyed by
   * source font index, so source styles that share a font also share one bold copy; for example,
   * two styles both using font 5 get one bold font.
   */
  private final Map<Short, CellStyle> myPinnedStyles = new HashMap<>();
  private final Map<Short, Font> myPinnedFonts = new HashMap<>();
  private final Map<Short, CellStyle> myLastRowStyles = new HashMap<>();
  /**
   * Indented variants are cached first by indent level, then by source style index, so one source
   * at levels 1 and 2 yields two distinct styles.
   */
  private final Map<Integer, Map<Short, CellStyle>> myIndentedStyles = new HashMap<>();

  ExcelStyleHelper(HSSFWorkbook workbook, CreationHelper creationHelper) {
    myWorkbook = workbook;
    myCreationHelper = creationHelper;
  }

  /**
   * Every style made here starts with top vertical alignment, so cells in a taller row begin at
   * the top.
   */
  private CellStyle createStyle() {
    CellStyle style = myWorkbook.createCellStyle();
    style.setVerticalAlignment(CellStyle.VERTICAL_TOP);
    return style;
  }

  /**
   * cloneStyleFrom copies all of the source's attributes, including its vertical alignment, so the
   * top alignment set by createStyle survives only if the source has it too.
   */
  private CellStyle cloneStyle(CellStyle cloneFrom) {
    CellStyle style = createStyle();
    style.cloneStyleFrom(cloneFrom);
    return style;
  }

  /**
   * Copies the font attribute by attribute into a new workbook font, so the caller can change the
   * copy without changing the shared original; the pinned style uses this to make a bold copy.
   */
  private Font cloneFont(Font font) {
    Font r = myWorkbook.createFont();
    r.setBoldweight(font.getBoldweight());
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
   * Bold font shared by both header styles and available to callers; it is created once per
   * helper.
   */
  public Font getBoldFont() {
    if (myBoldFont == null) {
      myBoldFont = myWorkbook.createFont();
      myBoldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
    }
    return myBoldFont;
  }

  public Font getItalicFont() {
    if (myItalicFont == null) {
      myItalicFont = myWorkbook.createFont();
      myItalicFont.setItalic(true);
    }
    return myItalicFont;
  }

  private CellStyle getDefaultStyle() {
    if (myDefaultStyle == null) {
      myDefaultStyle = createStyle();
    }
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
      // The header uses the shared bold font, and bottom alignment replaces the top alignment from
      // createStyle, so header text sits on its bottom border.
      myLeftAlignedHeaderStyle.setFont(getBoldFont());
      myLeftAlignedHeaderStyle.setAlignment(CellStyle.ALIGN_LEFT);
      myLeftAlignedHeaderStyle.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
      myLeftAlignedHeaderStyle.setBorderBottom(CellStyle.BORDER_THIN);
    }
    return myLeftAlignedHeaderStyle;
  }

  private CellStyle getRightAlignedHeaderStyle() {
    if (myRightAlignedHeaderStyle == null) {
      // Cloning keeps the left header's bold font, bottom alignment and thin bottom border; only
      // the horizontal alignment changes.
      myRightAlignedHeaderStyle = cloneStyle(getLeftAlignedHeaderStyle());
      myRightAlignedHeaderStyle.setAlignment(CellStyle.ALIGN_RIGHT);
    }
    return myRightAlignedHeaderStyle;
  }

  public CellStyle getStyleFor(ExcelStyle style) {
    // A null style, and any enum value not listed in the switch, falls back to the default style.
    if (style == null) {
      return getDefaultStyle();
    }
    switch (style) {
    case DEFAULT:
      return getDefaultStyle();
    case DATE:
      return getDateStyle();
    case DATETIME:
      return getDateTimeStyle();
    case DURATION:
      return getDurationStyle();
    case PERCENTAGE:
      return getPercentageStyle();
    case HYPERLINK:
      return getHyperlinkStyle();
    case HYPERLINK_UNDECORATED:
      return getUndecoratedHyperlinkStyle();
    case HEADER_LEFT_ALIGNED:
      return getLeftAlignedHeaderStyle();
    case HEADER_RIGHT_ALIGNED:
      return getRightAlignedHeaderStyle();
    }
    return getDefaultStyle();
  }

  /**
   * srcStyle must belong to this workbook, because its font index is resolved here with getFontAt.
   */
  public CellStyle getOrCreatePinnedStyle(CellStyle srcStyle) {
    CellStyle style = myPinnedStyles.get(srcStyle.getIndex());
    if (style == null) {
      style = cloneStyle(srcStyle);
      style.setBorderTop(CellStyle.BORDER_THIN);

      short fontIndex = srcStyle.getFontIndex();
      Font font = myPinnedFonts.get(fontIndex);
      if (font == null) {
        // The source font is copied rather than changed, because other cells that still use the
        // source style must keep its normal weight.
        font = cloneFont(myWorkbook.getFontAt(fontIndex));
        font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        myPinnedFonts.put(fontIndex, font);
      }
      style.setFont(font);

      myPinnedStyles.put(srcStyle.getIndex(), style);
    }

    return style;
  }

  /**
   * Adds a thin bottom border to a copy of the source; the source style keeps its own borders for
   * the other rows.
   */
  public CellStyle getOrCreateLastRowStyle(CellStyle srcStyle) {
    CellStyle style = myLastRowStyles.get(srcStyle.getIndex());
    if (style == null) {
      style = cloneStyle(srcStyle);
      style.setBorderBottom(CellStyle.BORDER_THIN);
      myLastRowStyles.put(srcStyle.getIndex(), style);
    }
    return style;
  }

  public CellStyle getOrCreateIndentedStyle(CellStyle srcStyle, int indention) {
    Map<Short, CellStyle> styleMap = myIndentedStyles.get(indention);
    if (styleMap == null) {
      styleMap = new HashMap<>();
      myIndentedStyles.put(indention, styleMap);
    }

    CellStyle style = styleMap.get(srcStyle.getIndex());
    if (style == null) {
      style = cloneStyle(srcStyle);
      style.setAlignment(CellStyle.ALIGN_LEFT);
      // Alignment is forced to left, so a right-aligned source becomes left-aligned in its
      // indented copy; the indent level is narrowed to short for the style API.
      style.setIndention((short) indention);
      styleMap.put(srcStyle.getIndex(), style);
    }

    return style;
  }
}
