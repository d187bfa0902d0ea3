/* Stand-in for the psd.parser PSD reader (no registry serves it): a small working reader of the header and image data. */
package psd.parser.header;

import psd.parser.ColorMode;
import psd.parser.PsdInputStream;

import java.io.IOException;

/** Reads the 26-byte file header: signature, version, channels, size, depth and colour mode. */
public class HeaderSectionParser {
    private Header header;

    public void parse(PsdInputStream stream) throws IOException {
        String signature = stream.readString(4);
        if (!"8BPS".equals(signature)) {
            throw new IOException("not a PSD file: signature " + signature);
        }
        int version = stream.readShort();
        if (version != 1 && version != 2) {
            throw new IOException("unknown PSD version " + version);
        }
        stream.skipBytes(6);
        int channels = stream.readShort();
        int height = stream.readInt();
        int width = stream.readInt();
        int depth = stream.readShort();
        int mode = stream.readShort();
        if (channels < 1 || height < 1 || width < 1) {
            throw new IOException("bad PSD header: " + channels + " channels, " + width + "x" + height);
        }
        try {
            header = new Header(version, channels, height, width, depth, ColorMode.of(mode));
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public Header getHeader() {
        return header;
    }
}
