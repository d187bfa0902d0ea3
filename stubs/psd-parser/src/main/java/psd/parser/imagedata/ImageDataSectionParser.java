/* Stand-in for the psd.parser PSD reader (no registry serves it): a small working reader of the header and image data. */
package psd.parser.imagedata;

import psd.parser.PsdInputStream;
import psd.parser.header.Header;

import java.io.IOException;

/**
 * Skips the colour mode data, image resources and layer sections that follow the header, then reads
 * the merged image: one plane of 8-bit samples a channel (16-bit samples keep their high byte),
 * stored raw or packed with PackBits (RLE).
 */
public class ImageDataSectionParser {
    private static final int RAW = 0;
    private static final int RLE = 1;

    private byte[][] channels;

    public void parse(PsdInputStream stream, Header header) throws IOException {
        if (header.getDepth() != 8 && header.getDepth() != 16) {
            throw new IOException("unsupported PSD depth " + header.getDepth());
        }
        stream.skipBytes(stream.readInt() & 0xFFFFFFFFL);
        stream.skipBytes(stream.readInt() & 0xFFFFFFFFL);
        stream.skipBytes(header.getVersion() == 2 ? stream.readLong() : stream.readInt() & 0xFFFFFFFFL);
        int compression = stream.readShort();
        int width = header.getWidth();
        int height = header.getHeight();
        int bytesPerSample = header.getDepth() / 8;
        int rowBytes = width * bytesPerSample;
        int count = header.getChannelsCount();
        channels = new byte[count][width * height];
        if (compression == RAW) {
            for (byte[] plane : channels) {
                for (int y = 0; y < height; y++) {
                    keepHighBytes(stream.readBytes(rowBytes), bytesPerSample, plane, y * width);
                }
            }
        } else if (compression == RLE) {
            int[] rowLengths = new int[count * height];
            for (int i = 0; i < rowLengths.length; i++) {
                rowLengths[i] = header.getVersion() == 2 ? stream.readInt() : stream.readUnsignedShort();
            }
            for (int c = 0; c < count; c++) {
                for (int y = 0; y < height; y++) {
                    byte[] row = unpackBits(stream.readBytes(rowLengths[c * height + y]), rowBytes);
                    keepHighBytes(row, bytesPerSample, channels[c], y * width);
                }
            }
        } else {
            throw new IOException("unsupported PSD compression " + compression);
        }
    }

    /** The planes of the merged image, in the file's channel order, each width * height samples. */
    public byte[][] getChannels() {
        return channels;
    }

    private static void keepHighBytes(byte[] row, int bytesPerSample, byte[] plane, int offset) {
        for (int x = 0; x * bytesPerSample < row.length; x++) {
            plane[offset + x] = row[x * bytesPerSample];
        }
    }

    private static byte[] unpackBits(byte[] packed, int length) throws IOException {
        byte[] row = new byte[length];
        int in = 0;
        int out = 0;
        while (out < length) {
            if (in >= packed.length) {
                throw new IOException("PackBits row ends early");
            }
            int n = packed[in++];
            if (n >= 0) {
                if (in + n + 1 > packed.length || out + n + 1 > length) {
                    throw new IOException("bad PackBits literal run");
                }
                System.arraycopy(packed, in, row, out, n + 1);
                in += n + 1;
                out += n + 1;
            } else if (n != -128) {
                if (in >= packed.length || out - n + 1 > length) {
                    throw new IOException("bad PackBits repeat run");
                }
                byte b = packed[in++];
                for (int i = 0; i < 1 - n; i++) {
                    row[out++] = b;
                }
            }
        }
        return row;
    }
}
