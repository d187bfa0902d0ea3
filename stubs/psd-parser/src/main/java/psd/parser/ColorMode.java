/* Stand-in for the psd.parser PSD reader (no registry serves it): a small working reader of the header and image data. */
package psd.parser;

/** Colour modes of a PSD file, by the number the header stores. */
public enum ColorMode {
    BITMAP, GRAYSCALE, INDEXED, RGB, CMYK, UNKNOWN5, UNKNOWN6, MULTICHANNEL, DUOTONE, LAB;

    public static ColorMode of(int id) {
        ColorMode[] modes = values();
        if (id < 0 || id >= modes.length || modes[id].name().startsWith("UNKNOWN")) {
            throw new IllegalArgumentException("unknown colour mode " + id);
        }
        return modes[id];
    }
}
