/* Stand-in for the psd.parser PSD reader (no registry serves it): a small working reader of the header and image data. */
package psd.parser;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads the big-endian numbers and strings of a PSD file. */
public class PsdInputStream extends FilterInputStream {
    public PsdInputStream(InputStream in) {
        super(in);
    }

    public String readString(int length) throws IOException {
        return new String(readBytes(length), StandardCharsets.ISO_8859_1);
    }

    public byte[] readBytes(int length) throws IOException {
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(bytes, read, length - read);
            if (n < 0) {
                throw new EOFException("PSD data ends early");
            }
            read += n;
        }
        return bytes;
    }

    public int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("PSD data ends early");
        }
        return b;
    }

    public int readShort() throws IOException {
        return (short) (readByte() << 8 | readByte());
    }

    public int readUnsignedShort() throws IOException {
        return readShort() & 0xFFFF;
    }

    public int readInt() throws IOException {
        return readByte() << 24 | readByte() << 16 | readByte() << 8 | readByte();
    }

    public long readLong() throws IOException {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public void skipBytes(long count) throws IOException {
        long left = count;
        while (left > 0) {
            long n = in.skip(left);
            if (n <= 0) {
                readByte();
                n = 1;
            }
            left -= n;
        }
    }
}
