/* Stand-in for the psd.parser PSD reader (no registry serves it): a small working reader of the header and image data. */
package psd.parser.header;

import psd.parser.ColorMode;

public class Header {
    private final int version;
    private final int channelsCount;
    private final int height;
    private final int width;
    private final int depth;
    private final ColorMode colorMode;

    public Header(int version, int channelsCount, int height, int width, int depth, ColorMode colorMode) {
        this.version = version;
        this.channelsCount = channelsCount;
        this.height = height;
        this.width = width;
        this.depth = depth;
        this.colorMode = colorMode;
    }

    /** 1 for PSD, 2 for the large document format. */
    public int getVersion() {
        return version;
    }

    public int getChannelsCount() {
        return channelsCount;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getDepth() {
        return depth;
    }

    public ColorMode getColorMode() {
        return colorMode;
    }
}
