/*
 * Represents a color as three 8-bit red, green and blue components and converts it to and from a
 * packed 0xRRGGBB integer, a "#RRGGBB" hex string or a color name. The static initializer fills a
 * case-insensitive name table once, and parse reads either a hex form or a name from it. equals,
 * hashCode and toString all go through toInt, so two instances count as equal whenever their
 * packed values match.
 */
package com.almworks.jira.structure.export.excel;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

public class RGB {
  /**
   * Shared black instance, which the name table also reuses under "Black".
   */
  public static final RGB BLACK = new RGB(0, 0, 0);

  /**
   * Read-only table from color name to color, looked up by parse for any input not starting with
   * '#'.
   */
  private static final Map<String, RGB> COLOR_NAMES;

  /**
   * Each component is kept as a signed byte, so values from 0x80 to 0xFF are stored as negatives;
   * toInt masks them back to 0..255.
   */
  final byte red;
  final byte green;
  final byte blue;

  static {
    // CASE_INSENSITIVE_ORDER makes the lookup ignore case, so "aliceblue", "AliceBlue" and
    // "ALICEBLUE" all find the same entry.
    Map<String, RGB> colorNames = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    colorNames.put("AliceBlue", new RGB(0xF0, 0xF8, 0xFF));
    colorNames.put("AntiqueWhite", new RGB(0xFA, 0xEB, 0xD7));
    // Aqua and Cyan hold the same components, so equals treats the two results as the same color
    // even though they are separate objects.
    colorNames.put("Aqua", new RGB(0x00, 0xFF, 0xFF));
    colorNames.put("Aquamarine", new RGB(0x7F, 0xFF, 0xD4));
    colorNames.put("Azure", new RGB(0xF0, 0xFF, 0xFF));
    colorNames.put("Beige", new RGB(0xF5, 0xF5, 0xDC));
    colorNames.put("Bisque", new RGB(0xFF, 0xE4, 0xC4));
    colorNames.put("Black", BLACK);
    colorNames.put("BlanchedAlmond", new RGB(0xFF, 0xEB, 0xCD));
    colorNames.put("Blue", new RGB(0x00, 0x00, 0xFF));
    colorNames.put("BlueViolet", new RGB(0x8A, 0x2B, 0xE2));
    colorNames.put("Brown", new RGB(0xA5, 0x2A, 0x2A));
    colorNames.put("BurlyWood", new RGB(0xDE, 0xB8, 0x87));
    colorNames.put("CadetBlue", new RGB(0x5F, 0x9E, 0xA0));
    colorNames.put("Chartreuse", new RGB(0x7F, 0xFF, 0x00));
    colorNames.put("Chocolate", new RGB(0xD2, 0x69, 0x1E));
    colorNames.put("Coral", new RGB(0xFF, 0x7F, 0x50));
    colorNames.put("CornflowerBlue", new RGB(0x64, 0x95, 0xED));
    colorNames.put("Cornsilk", new RGB(0xFF, 0xF8, 0xDC));
    colorNames.put("Crimson", new RGB(0xDC, 0x14, 0x3C));
    colorNames.put("Cyan", new RGB(0x00, 0xFF, 0xFF));
    colorNames.put("DarkBlue", new RGB(0x00, 0x00, 0x8B));
    colorNames.put("DarkCyan", new RGB(0x00, 0x8B, 0x8B));
    colorNames.put("DarkGoldenRod", new RGB(0xB8, 0x86, 0x0B));
    // Gray and Grey spellings are both registered with identical values, so either spelling
    // resolves.
    colorNames.put("DarkGray", new RGB(0xA9, 0xA9, 0xA9));
    colorNames.put("DarkGreen", new RGB(0x00, 0x64, 0x00));
    colorNames.put("DarkGrey", new RGB(0xA9, 0xA9, 0xA9));
    colorNames.put("DarkKhaki", new RGB(0xBD, 0xB7, 0x6B));
    colorNames.put("DarkMagenta", new RGB(0x8B, 0x00, 0x8B));
    colorNames.put("DarkOliveGreen", new RGB(0x55, 0x6B, 0x2F));
    colorNames.put("DarkOrange", new RGB(0xFF, 0x8C, 0x00));
    colorNames.put("DarkOrchid", new RGB(0x99, 0x32, 0xCC));
    colorNames.put("DarkRed", new RGB(0x8B, 0x00, 0x00));
    colorNames.put("DarkSalmon", new RGB(0xE9, 0x96, 0x7A));
    colorNames.put("DarkSeaGreen", new RGB(0x8F, 0xBC, 0x8F));
    colorNames.put("DarkSlateBlue", new RGB(0x48, 0x3D, 0x8B));
    colorNames.put("DarkSlateGray", new RGB(0x2F, 0x4F, 0x4F));
    colorNames.put("DarkSlateGrey", new RGB(0x2F, 0x4F, 0x4F));
    colorNames.put("DarkTurquoise", new RGB(0x00, 0xCE, 0xD1));
    colorNames.put("DarkViolet", new RGB(0x94, 0x00, 0xD3));
    colorNames.put("DeepPink", new RGB(0xFF, 0x14, 0x93));
    colorNames.put("DeepSkyBlue", new RGB(0x00, 0xBF, 0xFF));
    colorNames.put("DimGray", new RGB(0x69, 0x69, 0x69));
    colorNames.put("DimGrey", new RGB(0x69, 0x69, 0x69));
    colorNames.put("DodgerBlue", new RGB(0x1E, 0x90, 0xFF));
    colorNames.put("FireBrick", new RGB(0xB2, 0x22, 0x22));
    colorNames.put("FloralWhite", new RGB(0xFF, 0xFA, 0xF0));
    colorNames.put("ForestGreen", new RGB(0x22, 0x8B, 0x22));
    colorNames.put("Fuchsia", new RGB(0xFF, 0x00, 0xFF));
    colorNames.put("Gainsboro", new RGB(0xDC, 0xDC, 0xDC));
    colorNames.put("GhostWhite", new RGB(0xF8, 0xF8, 0xFF));
    colorNames.put("Gold", new RGB(0xFF, 0xD7, 0x00));
    colorNames.put("GoldenRod", new RGB(0xDA, 0xA5, 0x20));
    colorNames.put("Gray", new RGB(0x80, 0x80, 0x80));
    colorNames.put("Green", new RGB(0x00, 0x80, 0x00));
    colorNames.put("GreenYellow", new RGB(0xAD, 0xFF, 0x2F));
    colorNames.put("Grey", new RGB(0x80, 0x80, 0x80));
    colorNames.put("HoneyDew", new RGB(0xF0, 0xFF, 0xF0));
    colorNames.put("HotPink", new RGB(0xFF, 0x69, 0xB4));
    colorNames.put("IndianRed", new RGB(0xCD, 0x5C, 0x5C));
    colorNames.put("Indigo", new RGB(0x4B, 0x00, 0x82));
    colorNames.put("Ivory", new RGB(0xFF, 0xFF, 0xF0));
    colorNames.put("Khaki", new RGB(0xF0, 0xE6, 0x8C));
    colorNames.put("Lavender", new RGB(0xE6, 0xE6, 0xFA));
    colorNames.put("LavenderBlush", new RGB(0xFF, 0xF0, 0xF5));
    colorNames.put("LawnGreen", new RGB(0x7C, 0xFC, 0x00));
    colorNames.put("LemonChiffon", new RGB(0xFF, 0xFA, 0xCD));
    colorNames.put("LightBlue", new RGB(0xAD, 0xD8, 0xE6));
    colorNames.put("LightCoral", new RGB(0xF0, 0x80, 0x80));
    colorNames.put("LightCyan", new RGB(0xE0, 0xFF, 0xFF));
    colorNames.put("LightGoldenRodYellow", new RGB(0xFA, 0xFA, 0xD2));
    colorNames.put("LightGray", new RGB(0xD3, 0xD3, 0xD3));
    colorNames.put("LightGreen", new RGB(0x90, 0xEE, 0x90));
    colorNames.put("LightGrey", new RGB(0xD3, 0xD3, 0xD3));
    colorNames.put("LightPink", new RGB(0xFF, 0xB6, 0xC1));
    colorNames.put("LightSalmon", new RGB(0xFF, 0xA0, 0x7A));
    colorNames.put("LightSeaGreen", new RGB(0x20, 0xB2, 0xAA));
    colorNames.put("LightSkyBlue", new RGB(0x87, 0xCE, 0xFA));
    colorNames.put("LightSlateGray", new RGB(0x77, 0x88, 0x99));
    colorNames.put("LightSlateGrey", new RGB(0x77, 0x88, 0x99));
    colorNames.put("LightSteelBlue", new RGB(0xB0, 0xC4, 0xDE));
    colorNames.put("LightYellow", new RGB(0xFF, 0xFF, 0xE0));
    colorNames.put("Lime", new RGB(0x00, 0xFF, 0x00));
    colorNames.put("LimeGreen", new RGB(0x32, 0xCD, 0x32));
    colorNames.put("Linen", new RGB(0xFA, 0xF0, 0xE6));
    colorNames.put("Magenta", new RGB(0xFF, 0x00, 0xFF));
    colorNames.put("Maroon", new RGB(0x80, 0x00, 0x00));
    colorNames.put("MediumAquaMarine", new RGB(0x66, 0xCD, 0xAA));
    colorNames.put("MediumBlue", new RGB(0x00, 0x00, 0xCD));
    colorNames.put("MediumOrchid", new RGB(0xBA, 0x55, 0xD3));
    colorNames.put("MediumPurple", new RGB(0x93, 0x70, 0xDB));
    colorNames.put("MediumSeaGreen", new RGB(0x3C, 0xB3, 0x71));
    colorNames.put("MediumSlateBlue", new RGB(0x7B, 0x68, 0xEE));
    colorNames.put("MediumSpringGreen", new RGB(0x00, 0xFA, 0x9A));
    colorNames.put("MediumTurquoise", new RGB(0x48, 0xD1, 0xCC));
    colorNames.put("MediumVioletRed", new RGB(0xC7, 0x15, 0x85));
    colorNames.put("MidnightBlue", new RGB(0x19, 0x19, 0x70));
    colorNames.put("MintCream", new RGB(0xF5, 0xFF, 0xFA));
    colorNames.put("MistyRose", new RGB(0xFF, 0xE4, 0xE1));
    colorNames.put("Moccasin", new RGB(0xFF, 0xE4, 0xB5));
    colorNames.put("NavajoWhite", new RGB(0xFF, 0xDE, 0xAD));
    colorNames.put("Navy", new RGB(0x00, 0x00, 0x80));
    colorNames.put("OldLace", new RGB(0xFD, 0xF5, 0xE6));
    colorNames.put("Olive", new RGB(0x80, 0x80, 0x00));
    colorNames.put("OliveDrab", new RGB(0x6B, 0x8E, 0x23));
    colorNames.put("Orange", new RGB(0xFF, 0xA5, 0x00));
    colorNames.put("OrangeRed", new RGB(0xFF, 0x45, 0x00));
    colorNames.put("Orchid", new RGB(0xDA, 0x70, 0xD6));
    colorNames.put("PaleGoldenRod", new RGB(0xEE, 0xE8, 0xAA));
    colorNames.put("PaleGreen", new RGB(0x98, 0xFB, 0x98));
    colorNames.put("PaleTurquoise", new RGB(0xAF, 0xEE, 0xEE));
    colorNames.put("PaleVioletRed", new RGB(0xDB, 0x70, 0x93));
    colorNames.put("PapayaWhip", new RGB(0xFF, 0xEF, 0xD5));
    colorNames.put("PeachPuff", new RGB(0xFF, 0xDA, 0xB9));
    colorNames.put("Peru", new RGB(0xCD, 0x85, 0x3F));
    colorNames.put("Pink", new RGB(0xFF, 0xC0, 0xCB));
    colorNames.put("Plum", new RGB(0xDD, 0xA0, 0xDD));
    colorNames.put("PowderBlue", new RGB(0xB0, 0xE0, 0xE6));
    colorNames.put("Purple", new RGB(0x80, 0x00, 0x80));
    colorNames.put("RebeccaPurple", new RGB(0x66, 0x33, 0x99));
    colorNames.put("Red", new RGB(0xFF, 0x00, 0x00));
    colorNames.put("RosyBrown", new RGB(0xBC, 0x8F, 0x8F));
    colorNames.put("RoyalBlue", new RGB(0x41, 0x69, 0xE1));
    colorNames.put("SaddleBrown", new RGB(0x8B, 0x45, 0x13));
    colorNames.put("Salmon", new RGB(0xFA, 0x80, 0x72));
    colorNames.put("SandyBrown", new RGB(0xF4, 0xA4, 0x60));
    colorNames.put("SeaGreen", new RGB(0x2E, 0x8B, 0x57));
    colorNames.put("SeaShell", new RGB(0xFF, 0xF5, 0xEE));
    colorNames.put("Sienna", new RGB(0xA0, 0x52, 0x2D));
    colorNames.put("Silver", new RGB(0xC0, 0xC0, 0xC0));
    colorNames.put("SkyBlue", new RGB(0x87, 0xCE, 0xEB));
    colorNames.put("SlateBlue", new RGB(0x6A, 0x5A, 0xCD));
    colorNames.put("SlateGray", new RGB(0x70, 0x80, 0x90));
    colorNames.put("SlateGrey", new RGB(0x70, 0x80, 0x90));
    colorNames.put("Snow", new RGB(0xFF, 0xFA, 0xFA));
    colorNames.put("SpringGreen", new RGB(0x00, 0xFF, 0x7F));
    colorNames.put("SteelBlue", new RGB(0x46, 0x82, 0xB4));
    colorNames.put("Tan", new RGB(0xD2, 0xB4, 0x8C));
    colorNames.put("Teal", new RGB(0x00, 0x80, 0x80));
    colorNames.put("Thistle", new RGB(0xD8, 0xBF, 0xD8));
    colorNames.put("Tomato", new RGB(0xFF, 0x63, 0x47));
    colorNames.put("Turquoise", new RGB(0x40, 0xE0, 0xD0));
    colorNames.put("Violet", new RGB(0xEE, 0x82, 0xEE));
    colorNames.put("Wheat", new RGB(0xF5, 0xDE, 0xB3));
    colorNames.put("White", new RGB(0xFF, 0xFF, 0xFF));
    colorNames.put("WhiteSmoke", new RGB(0xF5, 0xF5, 0xF5));
    colorNames.put("Yellow", new RGB(0xFF, 0xFF, 0x00));
    colorNames.put("YellowGreen", new RGB(0x9A, 0xCD, 0x32));
    // Wrapping the map after it is filled keeps the shared table fixed for every caller of parse.
    COLOR_NAMES = Collections.unmodifiableMap(colorNames);
  }

  /**
   * The cast keeps only the low 8 bits of each argument, so 255 becomes the byte -1 and 256 wraps
   * to 0.
   */
  public RGB(int red, int green, int blue) {
    this.red = (byte) red;
    this.green = (byte) green;
    this.blue = (byte) blue;
  }

  /**
   * Splits a packed integer into its three bytes and ignores anything above bit 23; for example
   * 0x12345678 gives red 0x34, green 0x56 and blue 0x78.
   */
  public RGB(int rgb) {
    this(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
  }

  /**
   * Returns null for null, empty, badly formed or unknown input rather than throwing, so callers
   * must check the result.
   */
  @Nullable
  public static RGB parse(@Nullable String color) {
    if (color == null || color.isEmpty()) {
      return null;
    }

    // A leading '#' means only the hex forms are tried; such a string is never looked up as a
    // name.
    if (color.charAt(0) == '#') {
      // expand shorthand #RGB to #RRGGBB
      if (color.length() == 4) {
        // Each digit is doubled, so "#a1F" becomes "#aa11FF"; the result then goes through the
        // same seven-character path as a full hex code.
        color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
      }
      // Any other length after expansion, such as "#" alone or "#12345", falls through to null.
      if (color.length() == 7) {
        try {
          // Integer.decode reads the '#' prefix as hexadecimal, so "#FF8000" decodes to 0xFF8000
          // and is split by the packed-integer constructor.
          return new RGB(Integer.decode(color));
        } catch (NumberFormatException ignored) {
        }
      }
      return null;
    }

    // Name lookup; a name not in the table yields null.
    return COLOR_NAMES.get(color);
  }

  /**
   * Packs the components into 0xRRGGBB with the top byte always zero.
   */
  public int toInt() {
    // Each shift works on a sign-extended byte, so the masks remove the extra high bits: red -1
    // shifts to 0xFFFF0000, and masking with 0xFF0000 leaves 0xFF0000.
    return (this.red << 16 & 0xFF0000) | (this.green << 8 & 0xFF00) | (this.blue & 0xFF);
  }

  @Override
  public boolean equals(Object o) {
    // Compares packed values instead of the byte fields one by one, which gives the same result
    // because toInt is a one-to-one encoding of the three bytes.
    return o == this || (o instanceof RGB && toInt() == ((RGB) o).toInt());
  }

  @Override
  public int hashCode() {
    // Uses the packed value so that equal colors always hash the same, matching equals.
    return toInt();
  }

  @Override
  public String toString() {
    // Produces six uppercase hex digits padded with zeros, e.g. components 0x0A, 0x0B, 0x0C give
    // "#0A0B0C", a string that parse reads back to an equal color.
    return String.format("#%06X", toInt());
  }
}
