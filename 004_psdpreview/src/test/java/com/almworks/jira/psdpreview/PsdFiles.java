package com.almworks.jira.psdpreview;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Writes small PSD files for the tests: a flat image of 8-bit channels, raw or PackBits-packed. */
final class PsdFiles {
  /**
   * Colour mode numbers as they appear in the PSD header.
   */
  static final int GRAYSCALE = 1;
  static final int RGB = 3;
  static final int CMYK = 4;

  private PsdFiles() {
  }

  /** Channel c of pixel (x, y) is ((x / 2) * 40 + y * 20 + c * 60) & 0xFF. */
  static int sample(int x, int y, int c) {
    // x / 2 makes pairs of equal bytes in a row, so PackBits produces repeat runs; e.g. (7, 5, 0)
    // is 3 * 40 + 100 = 220.
    return ((x / 2) * 40 + y * 20 + c * 60) & 0xFF;
  }

  static Path write(Path file, int mode, int channels, int width, int height, boolean rle) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Header: signature, version 1, six reserved zero bytes, channel count, height before width,
    // 8-bit depth, then mode.
    out.writeBytes("8BPS");
    out.writeShort(1);
    out.write(new byte[6]);
    out.writeShort(channels);
    out.writeInt(height);
    out.writeInt(width);
    out.writeShort(8);
    out.writeShort(mode);
    out.writeInt(0); // colour mode data
    out.writeInt(0); // image resources
    out.writeInt(0); // layers and masks
    // Compression 1 is PackBits, 0 raw.
    out.writeShort(rle ? 1 : 0);
    byte[][][] rows = new byte[channels][height][];
    for (int c = 0; c < channels; c++) {
      for (int y = 0; y < height; y++) {
        byte[] row = new byte[width];
        for (int x = 0; x < width; x++) {
          row[x] = (byte) sample(x, y, c);
        }
        rows[c][y] = rle ? pack(row) : row;
        if (rle) {
          // With PackBits every row's packed length, for all channels, comes before any row data,
          // so the rows are kept and written after.
          out.writeShort(rows[c][y].length);
        }
      }
    }
    for (byte[][] plane : rows) {
      for (byte[] row : plane) {
        out.write(row);
      }
    }
    return Files.write(file, bytes.toByteArray());
  }

  /** PackBits: repeat runs of equal bytes, literal runs of the rest. */
  private static byte[] pack(byte[] row) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int i = 0;
    while (i < row.length) {
      int run = 1;
      // A repeat run is capped at 128 bytes.
      while (i + run < row.length && run < 128 && row[i + run] == row[i]) {
        run++;
      }
      if (run > 1) {
        // write(int) keeps the low byte, so a run of 2 gives header -1 (0xFF) and a run of 128
        // gives -127.
        out.write(1 - run);
        out.write(row[i]);
        i += run;
      } else {
        int start = i;
        // A literal run stops before two equal bytes or after 128 bytes, so its header i - start -
        // 1 lies in 0..127.
        while (i < row.length && i - start < 128 && (i + 1 >= row.length || row[i + 1] != row[i])) {
          i++;
        }
        out.write(i - start - 1);
        out.write(row, start, i - start);
      }
    }
    return out.toByteArray();
  }
}
