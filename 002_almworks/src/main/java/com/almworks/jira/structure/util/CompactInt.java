/*
 * Reads and writes signed ints and longs in a variable-length prefix format, and countBytes
 * predicts the size of an encoded int. An int takes 1 to 5 bytes: lead bit patterns 0, 10, 110 and
 * 1110 carry 7, 14, 21 and 28 bits of two's complement value, and a lead byte of 0xF0 or 0xF7
 * comes before a plain 4-byte int. Longs outside the int range use lead bytes from 0xF0 upward for
 * their high 32 bits, followed by the low 32 bits as an int.
 */
package com.almworks.jira.structure.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Compact binary format for integers: small values take fewer bytes,
 * and the high bits of the first byte tell how many bytes follow.
 */
public final class CompactInt {
  public static final void writeInt(DataOutput out, int n) throws IOException {
    if (n >= 0) {
      if (n < 0x40) {
        // Example: 100 needs two bytes, written as 0x80 0x64; readInt sign-extends the low 14 bits
        // back to 100.
        out.writeByte(n);
      } else if (n < 0x2000) {
        out.writeShort(0x8000 | n);
      } else if (n < 0x00100000) {
        out.writeByte(0xC0|(n>>16));
        out.writeShort(n);
      } else if (n < 0x08000000){
        out.writeInt(0xE0000000|n);
      } else {
        out.writeByte(0xF0);
        out.writeInt(n);
      }
    } else {
      if (n >= -0x40) {
        // Masking keeps seven bits and clears the top bit, so -1 is stored as 0x7F and read back
        // as -1.
        out.writeByte(0x7F&n);
      } else if (n >= -0x2000) {
        out.writeShort(0xBFFF&n);
      } else if (n >= -0x00100000) {
        out.writeByte(0xDF&(n>>16));
        out.writeShort(n);
      } else if (n >= -0x08000000){
        out.writeInt(0xEFFFFFFF&n);
      } else {
        out.writeByte(0xF7);
        out.writeInt(n);
      }
    }
  }

  public static final int readInt(DataInput in) throws IOException {
    int n = in.readUnsignedByte();
    if (n < 0x80) {
      // Shifting left and then arithmetically right sign-extends the low 7 bits; the next three
      // branches do the same for 14, 21 and 28 bits.
      return (n << 25) >> 25;
    } else if (n < 0xC0) {
      n = (n << 8) + in.readUnsignedByte();
      return (n << 18) >> 18;
    } else if (n < 0xE0) {
      n = (n << 16) + in.readUnsignedShort();
      return (n << 11) >> 11;
    } else if (n < 0xF0) {
      n = (n << 24) + (in.readUnsignedByte() << 16) + in.readUnsignedShort();
      return n << 4 >> 4;
    } else {
      // Bit 3 is clear in lead bytes 0xF0 through 0xF7, so this loop exits at once and the next
      // four bytes hold the value.
      while (((n <<= 1)&0x10) != 0) {
        in.readUnsignedByte();
      }
      return in.readInt();
    }
  }

  public static final void writeLong(DataOutput out, long l) throws IOException {
    // Values that fit in an int reuse the int encoding, which is why readLong's first four
    // branches match readInt's.
    if (l == (int)l) {
      writeInt(out, (int)l);
      return;
    }
    int n = (int)(l >>> 32);
    if (n >= 0) {
      if (n < 0x4) {
        // Example: 1L<<32 has a high part of 1, so it is written as 0xF1 followed by the int 0.
        // readLong sign-extends the low 3 bits of 0xF1 to 1 and shifts it up.
        out.writeByte(0xF0|n);
      } else if (n < 0x200) {
        out.writeShort(0xF800 | n);
      } else if (n < 0x00010000) {
        out.writeByte(0xFC);
        out.writeShort(n);
      } else if (n < 0x00800000){
        out.writeInt(0xFE000000|n);
      } else {
        out.writeByte(0xFF);
        out.writeInt(n);
      }
    } else {
      if (n >= -0x4) {
        out.writeByte(0xF7&n);
      } else if (n >= -0x200) {
        out.writeShort(0xFBFF&n);
      } else if (n >= -0x00010000) {
        out.writeByte(0xFD);
        out.writeShort(n);
      } else if (n >= -0x00800000){
        out.writeInt(0xFEFFFFFF&n);
      } else {
        out.writeByte(0xFF);
        out.writeInt(n);
      }
    }
    out.writeInt((int)l);
  }

  public static final long readLong(DataInput in) throws IOException {
    int n = in.readUnsignedByte();
    if (n < 0x80) {
      return (n << 25) >> 25;
    } else if (n < 0xC0) {
      n = (n << 8) + in.readUnsignedByte();
      return (n << 18) >> 18;
    } else if (n < 0xE0) {
      n = (n << 16) + in.readUnsignedShort();
      return (n << 11) >> 11;
    } else if (n < 0xF0) {
      n = (n << 24) + (in.readUnsignedByte() << 16) + in.readUnsignedShort();
      return n << 4 >> 4;
    } else if (n < 0xF8) {
      n = (n << 29) >> 29;
    } else if (n < 0xFC) {
      n = (n << 8) + in.readUnsignedByte();
      n = (n << 22) >> 22;
    } else if (n < 0xFE) {
      n = (n << 16) + in.readUnsignedShort();
      n = (n << 15) >> 15;
    } else if (n < 0xFF) {
      n = (in.readByte() << 16) + in.readUnsignedShort();
    } else {
      n = in.readInt();
    }
    // The low word is masked to unsigned before it is added. An int's five-byte form also decodes
    // here: lead byte 0xF7 gives a high part of -1, so a negative int comes back intact.
    return ((long)n << 32) + (in.readInt() & 0xFFFFFFFFl);
  }

  private CompactInt() {
  }

  public static int countBytes(int n) {
    if (n >= 0) {
      if (n < 0x40) {
        return 1;
      } else if (n < 0x2000) {
        return 2;
      } else if (n < 0x00100000) {
        return 3;
      } else if (n < 0x08000000){
        return 4;
      } else {
        return 5;
      }
    } else {
      if (n >= -0x40) {
        return 1;
      } else if (n >= -0x2000) {
        return 2;
      } else if (n >= -0x00100000) {
        return 3;
      } else if (n >= -0x08000000){
        return 4;
      } else {
        return 5;
      }
    }
  }
}
