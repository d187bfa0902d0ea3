/*
 * Converts forests (parallel lists of issue ids and depths) and plain issue lists to and from the
 * byte blobs stored in database columns. Each blob begins with a 4-byte signature. Forest readers
 * accept formats 2 and 3, and forestToBytes writes the format chosen by ACTIVE_FORMAT. Formats 3
 * and later store issue ids as deltas from the previous id through CompactInt, while format 2 uses
 * fixed-width fields. Read failures are logged and give null, and write failures become
 * DataAccessException.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.structure2x.Structure2xArrayForest;
import com.almworks.jira.structure.structure2x.Structure2xForest;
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

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HierarchyStreamingUtils {
  private static final Logger logger = org.slf4j.LoggerFactory.getLogger(HierarchyStreamingUtils.class);

  // forest signature carries the format version in its lowest byte
  private static final int FOREST_SIGNATURE = 0xFACE0000;
  /**
   * Unlike the forest signature, the list signature carries no version, so readers compare all 32
   * bits.
   */
  private static final int LIST_SIGNATURE = 0xCAFE0000;
  private static final int VERSION_MASK = 0xFF;
  /**
   * This cap on lengths read from a blob keeps a corrupt length from allocating huge arrays; such
   * blobs are rejected with IOException.
   */
  private static final int MAX_TREE_LENGTH = 1000000;

  private static final int VERSION = 1;
  private static final int VERSION_FOREST = 2;
  private static final int VERSION_FOREST_COMPACT = 3;
  private static final int VERSION_FOREST_COMPACT_BITMAP_DEPTHS = 4;
  private static final int ACTIVE_FORMAT = VERSION_FOREST_COMPACT;

  @Nullable
  public static Structure2xForest loadForest(ResultSet result, String columnName) throws SQLException {
    InputStream stream = result.getBinaryStream(columnName);
    return loadForest(stream, true);
  }

  @Nullable
  public static Structure2xForest loadForest(ResultSet result, int columnIndex) throws SQLException {
    return loadForest(result, columnIndex, true);
  }

  @Nullable
  public static Structure2xForest loadForest(ResultSet result, int columnIndex, boolean validate) throws SQLException {
    InputStream stream = result.getBinaryStream(columnIndex);
    return loadForest(stream, validate);
  }

  @Nullable
  public static Structure2xForest loadForest(InputStream stream, boolean validate) {
    if (stream == null) {
      return null;
    }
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
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }

  private static Structure2xArrayForest forestFromStream(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
    int signature = in.readInt();
    // For example, 0xFACE0003 masked with ~0xFF gives 0xFACE0000, which matches, and its low byte
    // selects version 3.
    if ((signature & ~VERSION_MASK) != FOREST_SIGNATURE) {
      throw new IOException("unknown format");
    }
    int version = signature & VERSION_MASK;
    switch (version) {
      case VERSION_FOREST:
        return forestFromStreamV2(in);
      case VERSION_FOREST_COMPACT:
        return forestFromStreamV3(in);
      default:
        throw new IOException("unknown format " + version);
    }
  }

  /**
   * Each entry is an 8-byte issue id followed by a 4-byte depth, with no delta coding.
   */
  private static Structure2xArrayForest forestFromStreamV2(DataInput in) throws IOException {
    int length = in.readInt();
    if (length < 0 || length > MAX_TREE_LENGTH)
      throw new IOException("invalid forest length: " + length);
    LongArray issues = new LongArray(length);
    IntArray depths = new IntArray(length);
    for (int i = 0; i < length; i++) {
      issues.add(in.readLong());
      depths.add(in.readInt());
    }
    return new Structure2xArrayForest(issues, depths, true);
  }

  private static Structure2xArrayForest forestFromStreamV3(DataInput in) throws IOException {
    int length = CompactInt.readInt(in);
    if (length < 0 || length > MAX_TREE_LENGTH)
      throw new IOException("invalid forest length: " + length);
    LongArray issues = new LongArray(length);
    IntArray depths = new IntArray(length);
    long lastIssue = 0;
    for (int i = 0; i < length; i++) {
      long diff = CompactInt.readLong(in);
      // Running sum undoes the writer's deltas: stored diffs 100, 5, -2 yield issues 100, 105,
      // 103.
      lastIssue += diff;
      issues.add(lastIssue);
      depths.add(CompactInt.readInt(in));
    }
    return new Structure2xArrayForest(issues, depths, true);
  }

  public static byte[] forestToBytes(Structure2xForest forest) {
    switch (ACTIVE_FORMAT) {
      case VERSION_FOREST_COMPACT:
        return forestToBytesV3(forest);
      case VERSION_FOREST:
        return forestToBytesV2(forest);
      default:
        assert false : ACTIVE_FORMAT;
        return forestToBytesV3(forest);
    }
  }

  public static byte[] forestToBytesV3(Structure2xForest forest) {
    try {
      // The capacity is only a starting size, estimated at about 6 bytes per entry plus header;
      // the buffer grows if needed.
      final ByteArrayOutputStream bos = new ByteArrayOutputStream(forest.size() * 6 + 8 + 4 + 100);
      final DataOutputStream dos = new DataOutputStream(bos);
      dos.writeInt(FOREST_SIGNATURE | VERSION_FOREST_COMPACT);
      LongList issues = forest.getIssues();
      IntList depths = forest.getDepths();
      CompactInt.writeInt(dos, issues.size());

      long lastIssue = 0;
      for (int i = 0; i < issues.size(); i++) {
        long issue = issues.get(i);
        // The first diff is the issue itself because lastIssue starts at 0, and the reader starts
        // its sum at 0 too.
        long diff = issue - lastIssue;
        CompactInt.writeLong(dos, diff);
        lastIssue = issue;
        CompactInt.writeInt(dos, depths.get(i));
      }
      // Closing flushes the DataOutputStream so toByteArray sees every byte written.
      dos.close();
      return bos.toByteArray();
    } catch (IOException e) {
      logger.error("problem storing forest", e);
      throw new DataAccessException(e);
    }
  }

  /**
   * Writes format 4: the same header and issue deltas as format 3, followed by a serialized bitmap
   * of depth changes instead of per-entry depths.
   */
  public static byte[] forestToBytesV3OptimizedDepths(Structure2xForest forest) {
    try {
      final ByteArrayOutputStream bos = new ByteArrayOutputStream(forest.size() * 6 + 8 + 4 + 100);
      final DataOutputStream dos = new DataOutputStream(bos);
      dos.writeInt(FOREST_SIGNATURE | VERSION_FOREST_COMPACT_BITMAP_DEPTHS);
      LongList issues = forest.getIssues();
      IntList depths = forest.getDepths();
      final int size = issues.size();
      CompactInt.writeInt(dos, size);

      long lastIssue = 0;
      for (int i = 0; i < size; i++) {
        long issue = issues.get(i);
        long diff = issue - lastIssue;
        CompactInt.writeLong(dos, diff);
        lastIssue = issue;
      }
      // depth changes are encoded as bits: same depth, one level down, or a run of levels up
      EWAHCompressedBitmap bmp = new EWAHCompressedBitmap(forest.size() / 4);
      int p = 0;
      int lastDepth = 0;
      for (int i = 0; i < size; i++) {
        int depth = depths.get(i);
        // Worked trace for depths 0,1,1,0: 0 gives bit 0, 1 gives bits 10, 1 gives 0, and 0 gives
        // 110, so set positions are 1, 4 and 5.
        if (depth == lastDepth) {
          p++;
          continue;
        }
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
      bmp.serialize(dos);
      dos.close();
      return bos.toByteArray();
    } catch (IOException e) {
      logger.error("problem storing forest", e);
      throw new DataAccessException(e);
    }
  }

  @Deprecated
  public static byte[] forestToBytesV2(Structure2xForest forest) {
    try {
      // Fixed 12 bytes per entry, matching forestFromStreamV2's readLong and readInt pairs.
      final ByteArrayOutputStream bos = new ByteArrayOutputStream(forest.size() * 12 + 8 + 4);
      final DataOutputStream dos = new DataOutputStream(bos);
      dos.writeInt(FOREST_SIGNATURE | VERSION_FOREST);
      LongList issues = forest.getIssues();
      IntList depths = forest.getDepths();
      dos.writeInt(issues.size());
      for (int i = 0; i < issues.size(); i++) {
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
    // May return null when the column is null or its bytes cannot be read.
    return loadIssueList(result.getBinaryStream(columnName));
  }

  public static LongArray loadIssueList(ResultSet result, int columnIndex) throws SQLException {
    return loadIssueList(result.getBinaryStream(columnIndex));
  }

  @Nullable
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

  /**
   * Unlike loadIssueList, this public reader throws IOException for a wrong signature or an
   * out-of-range length instead of returning null.
   */
  public static LongArray issueListFromStream(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
    int signature = in.readInt();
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

  /**
   * The output mirrors issueListFromStream: the signature, a CompactInt length, then each id as a
   * CompactInt delta from the previous id, starting from 0.
   */
  public static byte[] issueListToBytes(LongList list) {
    try {
      final ByteArrayOutputStream bos = new ByteArrayOutputStream(list.size() * 6 + 8);
      final DataOutputStream dos = new DataOutputStream(bos);
      dos.writeInt(LIST_SIGNATURE);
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
