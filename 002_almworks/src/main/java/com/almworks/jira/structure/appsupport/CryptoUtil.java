/*
 * Byte-array helpers for the client crypto: concatenation, bounded stream reading, tag comparison
 * and turning any failure into GeneralSecurityException.
 */
package com.almworks.jira.structure.appsupport;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

public class CryptoUtil {

  public static byte[] concat(byte[]... arrays) {
    int n = 0;
    for (byte[] array : arrays)
      n += array.length;
    byte[] result = new byte[n];
    int i = 0;
    for (byte[] array : arrays) {
      System.arraycopy(array, 0, result, i, array.length);
      i += array.length;
    }
    return result;
  }

  public static byte[] toByteArray(InputStream is, int maxLength) throws IOException {
    byte[] result = new byte[2048];
    int size = 0;
    int read;
    // Reads until end of stream; the buffer doubles but is capped at maxLength + 1, so an
    // over-long stream passes maxLength and throws. Example: maxLength 3000 grows 2048 to 3001,
    // and reaching 3001 bytes throws.
    while ((read = is.read(result, size, result.length - size)) > 0) {
      size += read;
      if (size > maxLength)
        throw new IOException("content too long");
      if (size >= result.length)
        result = Arrays.copyOf(result, Math.min(2 * result.length, maxLength + 1));
    }
    // Trims the buffer to the bytes actually read.
    if (size < result.length)
      result = Arrays.copyOf(result, size);

    return result;
  }

  public static boolean endsWith(byte[] encrypted, byte[] tag) {
    boolean result = true;
    // Compares every tag byte with the end of the array, without stopping at the first mismatch.
    for (int i = 0, j = encrypted.length - tag.length; i < tag.length; i++, j++) {
      if (tag[i] != encrypted[j]) result = false;
    }
    return result;
  }

  /**
   * Returns instead of throwing, so callers write throw rethrow(e); only one level of cause is
   * unwrapped.
   */
  public static GeneralSecurityException rethrow(Exception e) {
    if (e instanceof GeneralSecurityException)
      return (GeneralSecurityException) e;
    Throwable cause = e.getCause();
    if (cause instanceof GeneralSecurityException)
      return (GeneralSecurityException) cause;
    return new GeneralSecurityException(e);
  }
}
