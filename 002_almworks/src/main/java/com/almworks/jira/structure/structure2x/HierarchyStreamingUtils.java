/*
 * Turns forests (parallel lists of issue ids and depths) and plain issue-id lists into byte
 * arrays, and reads them back from `ResultSet` binary columns. Every blob starts with a 4-byte
 * int. For forests, its high bits are a signature and its low byte is the format version. Issue
 * lists have a fixed signature with no version. `forestToBytes` writes the format in
 * `ACTIVE_FORMAT`, while the readers accept versions 2 and 3. The loaders close the stream and
 * return null on a null column or an unreadable blob.
 */
package com.almworks.jira.structure.structure2x;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.util.CompactInt;
import com.atlassian.jira.exception.DataAccessException;
import com.googlecode.javaewah.EWAHCompressedBitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HierarchyStreamingUtils {
  private static final Logger logger = LoggerFactory.getLogger(HierarchyStreamingUtils.class);
  /**
   * A forest header is this value OR'ed with a version in the low 8 bits, for example 0xFACE0003
   * for version 3.
   */
  private static final int FOREST_SIGNATURE = 0xFACE0000;
  private static final int LIST_SIGNATURE = 0xCAFE0000;
  private static final int VERSION_MASK = 0xFF;
  /**
   * Checked against the stored count before arrays are allocated, so a corrupt length fails with
   * an `IOException` instead of an oversized allocation.
   */
  private static final int MAX_TREE_LENGTH = 1000000;

  private static final int VERSION = 1;
  private static final int VERSION_FOREST = 2;
  private static final int VERSION_FOREST_COMPACT = 3;
  private static final int VERSION_FOREST_COMPACT_BITMAP_DEPTHS = 4;
  /**
   * Only decides the writer in `forestToBytes`; the readers still accept version 2.
   */
  private static final int ACTIVE_FORMAT = VERSION_FOREST_COMPACT;


  public static Structure2xForest loadForest(ResultSet result, String columnName) throws SQLException {
    InputStream stream = result.getBinaryStream(columnName);
    return loadForest(stream, true);
  }

  public static Structure2xForest loadForest(ResultSet result, int columnIndex) throws SQLException {
    return loadForest(result, columnIndex, true);
  }

  public static Structure2xForest loadForest(ResultSet result, int columnIndex, boolean validate) throws SQLException {
    InputStream stream = result.getBinaryStream(columnIndex);
    return loadForest(stream, validate);
  }

  /**
   * Returns null for a SQL NULL column, for an unreadable or unknown blob, or, when `validate` is
   * set, for a forest whose diagnostics are non-null. The stream is closed on every path, and
   * unchecked exceptions still propagate.
   */
  public static Structure2xForest loadForest(InputStream stream, boolean validate) {
    if (stream == null)
      return null;

    try {
      try {
        Structure2xArrayForest forest = forestFromStream(stream);
        if (validate) {
          String diag = forest.getDiagnostics();
          if (diag != null) {
            logger.error("invalid structure forest " + forest + ": " + diag + ", clearing");
            forest = null;
          }
        }
        return forest;
      } catch (IOException e) {
        logger.warn("cannot read forest", e);
        return null;
      }
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }

  private static Structure2xArrayForest forestFromStream(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
    int signature = in.readInt();
    // Example: 0xFACE0003 masked with ~0xFF leaves 0xFACE0000, which passes, and `version` becomes
    // 3.
    if ((signature & ~VERSION_MASK) != FOREST_SIGNATURE)
      throw new IOException("unknown format");
    int version = signature & VERSION_MASK;
    switch (version) {
    case VERSION_FOREST:
      return forestFromStreamV2(in);
    case VERSION_FOREST_COMPACT:
      return forestFromStreamV3(in);
    // Versions 1 and 4, and any other value, are rejected here.
    default:
      throw new IOException("unknown format " + version);
    }
  }

  /**
   * Version 2 layout: an int count, then one long id and one int depth per row, fixed width.
   */
  private static Structure2xArrayForest forestFromStreamV2(DataInput in) throws IOException {
    int length = in.readInt();
    if (length < 0 || length > MAX_TREE_LENGTH)
      throw new IOException("invalid forest length: " + length);
    LongArray issues = new LongArray(length);
    IntArray depths = new IntArray(length);
    for(int i = 0; i < length; i++) {
      issues.add(in.readLong());
      depths.add(in.readInt());
    }
    return new Structure2xArrayForest(issues, depths, true);
  }

  /**
   * Version 3 stores the count and depths as compact ints and each id as the difference from the
   * previous one. Example: stored deltas 100, 5, -2 rebuild ids 100, 105, 103.
   */
  private static Structure2xArrayForest forestFromStreamV3(DataInput in) throws IOException {
    int length = CompactInt.readInt(in);
    if (length < 0 || length > MAX_TREE_LENGTH)
      throw new IOException("invalid forest length: " + length);
    LongArray issues = new LongArray(length);
    IntArray depths = new IntArray(length);
    long lastIssue = 0;
    for(int i = 0; i < length; i++) {
      long diff = CompactInt.readLong(in);
      lastIssue += diff;
      issues.add(lastIssue);
      depths.add(CompactInt.readInt(in));
    }
    return new Structure2xArrayForest(issues, depths, true);
  }

  public static byte[] forestToBytes(Structure2xForest forest) {
    switch (ACTIVE_FORMAT) {
      case VERSION_FOREST:
        return forestToBytesV2(forest);
      default:
        return forestToBytesV3(forest);
    }
  }

  public static byte[] forestToBytesV3(Structure2xForest forest) {
    try {
      // Initial capacity is only a size estimate; the stream grows if the forest needs more.
      ByteArrayOutputStream bos = new ByteArrayOutputStream(forest.size() * 6 + 8 + 4 + 100);
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeInt(FOREST_SIGNATURE | VERSION_FOREST_COMPACT);
      LongList issues = forest.getIssues();
      IntList depths = forest.getDepths();
      // The count comes from the issue list, and depths are read at the same indexes, so the depth
      // list must be at least as long.
      CompactInt.writeInt(dos, issues.size());
      long lastIssue = 0;
      for(int i = 0; i < issues.size(); i++) {
        long issue = issues.get(i);
        long diff = issue - lastIssue;
        CompactInt.writeLong(dos, diff);
        lastIssue = issue;
        CompactInt.writeInt(dos, depths.get(i));
      }
      // Closing flushes the `DataOutputStream` into `bos` before the bytes are taken.
      dos.close();
      return bos.toByteArray();
    } catch (IOException e) {
      logger.error("problem storing forest", e);
      // The checked `IOException` is rethrown as an unchecked `DataAccessException`.
      throw new DataAccessException(e);
    }
  }

  /**
   * This output has no reader here. Its layout differs from the V3 reader, with delta ids first
   * and then a depth bitmap, so it carries a version-4 header, which the readers refuse.
   */
  public static byte[] forestToBytesV3OptimizedDepths(Structure2xForest forest) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(forest.size() * 6 + 8 + 4 + 100);
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeInt(FOREST_SIGNATURE | VERSION_FOREST_COMPACT_BITMAP_DEPTHS);
      LongList issues = forest.getIssues();
      IntList depths = forest.getDepths();
      int size = issues.size();
      CompactInt.writeInt(dos, size);
      long lastIssue = 0;
      for(int i = 0; i < size; i++) {
        long issue = issues.get(i);
        long diff = issue - lastIssue;
        CompactInt.writeLong(dos, diff);
        lastIssue = issue;
      }
      // Depth changes become a bit string. Equal depth writes one clear bit, and one level deeper
      // writes set then clear. A drop by k levels writes two set bits, then k-1 more set bits,
      // then a clear bit. Example: depths 0,1,2,0 set bits 1, 3, 5, 6 and 7 out of 0–8.
      EWAHCompressedBitmap bmp = new EWAHCompressedBitmap(forest.size() / 4);
      // `p` is the next bit position; `lastDepth` starts at 0, so a first row at depth 0 costs one
      // clear bit.
      int p = 0, lastDepth = 0;
      for (int i = 0; i < size; i++) {
        int depth = depths.get(i);
        if (depth == lastDepth) {
          p++;
        } else {
          bmp.set(p++);
          if (depth == lastDepth + 1) {
            p++;
          } else {
            bmp.set(p++);
            for (int j = lastDepth - 1; j > depth; j--) {
              bmp.set(p++);
            }
            p++;
          }
          lastDepth = depth;
        }
      }
      bmp.serialize(dos);
      dos.close();
      return bos.toByteArray();
    } catch (IOException e) {
      logger.error("problem storing forest", e);
      throw new DataAccessException(e);
    }
  }

  /**
   * @deprecated use {@link #forestToBytesV3(Structure2xForest)}
   */
  @Deprecated
  public static byte[] forestToBytesV2(Structure2xForest forest) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(forest.size() * 12 + 8 + 4);
      DataOutputStream dos = new DataOutputStream(bos);
      // The literal 2 is the same value as `VERSION_FOREST`, so this header reads back through the
      // version-2 reader.
      dos.writeInt(FOREST_SIGNATURE | 2);
      LongList issues = forest.getIssues();
      IntList depths = forest.getDepths();
      dos.writeInt(issues.size());
      for(int i = 0; i < issues.size(); i++) {
        dos.writeLong(issues.get(i));
        dos.writeInt(depths.get(i));
      }
      dos.close();
      return bos.toByteArray();
    } catch (IOException e) {
      logger.error("problem storing forest", e);
      throw new DataAccessException(e);
    }
  }

  public static LongArray loadIssueList(ResultSet result, String columnName) throws SQLException {
    return loadIssueList(result.getBinaryStream(columnName));
  }

  public static LongArray loadIssueList(ResultSet result, int columnIndex) throws SQLException {
    return loadIssueList(result.getBinaryStream(columnIndex));
  }

  /**
   * Returns null for a SQL NULL column or an unreadable blob, and closes the stream either way.
   */
  private static LongArray loadIssueList(InputStream stream) {
    if (stream == null)
      return null;

    try {
      return issueListFromStream(stream);
    } catch (IOException e) {
      logger.warn("cannot read issue list", e);
      return null;
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }

  public static LongArray issueListFromStream(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
    int signature = in.readInt();
    // The whole int must match exactly, since issue lists carry no version byte.
    if (signature != LIST_SIGNATURE)
      throw new IOException("unknown format");
    int length = CompactInt.readInt(in);
    if (length < 0 || length > MAX_TREE_LENGTH)
      throw new IOException("invalid issue list length: " + length);

    LongArray list = new LongArray(length);
    long last = 0;
    for (int i = 0; i < length; i++) {
      long diff = CompactInt.readLong(in);
      last += diff;
      list.add(last);
    }
    return list;
  }

  public static byte[] issueListToBytes(LongList list) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(list.size() * 6 + 8);
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeInt(LIST_SIGNATURE);
      // Layout mirrors the compact forest format without depths: a compact count, then compact
      // deltas. Example: ids 7, 10, 4 are written as 7, 3, -6.
      CompactInt.writeInt(dos, list.size());
      long last = 0;
      for (LongIterator it : list) {
        long curr = it.value();
        long diff = curr - last;
        CompactInt.writeLong(dos, diff);
        last = curr;
      }
      dos.close();
      return bos.toByteArray();
    } catch (IOException e) {
      logger.error("problem storing issue list", e);
      throw new DataAccessException(e);
    }
  }
}
