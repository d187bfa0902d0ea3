/*
 * Static byte-array helpers: concat joins the pieces in order into one array, toByteArray reads a
 * stream under a size cap, endsWith compares a trailing tag, and rethrow turns any exception into
 * a GeneralSecurityException.
 */
package com.almworks.jira.structure.services.appsupport;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

public class CryptoUtil
{
  public static byte[] concat(byte[]...arrays) {
    int n = 0;
    for (byte[] array : arrays) {
      n += array.length;
    }
    byte[] result = new byte[n];
    int i = 0;
    for (byte[] array : arrays) {
      System.arraycopy(array, 0, result, i, array.length);
      i += array.length;
    }
    return result;
  }

  /**
   * Reads the whole stream, failing if it is longer than {@code maxLength} bytes.
   */
  public static byte[] toByteArray(InputStream is, int maxLength) throws IOException {
    byte[] result = new byte[2048];
    int size = 0;
    int read;
    while ((read = is.read(result, size, result.length - size)) > 0) {
      size += read;
      if (size > maxLength) throw new IOException("content too long");
      // Growth is capped at maxLength + 1, so one byte past the limit still fits and trips the
      // check above; for example, maxLength 3000 grows the buffer from 2048 to 3001.
      if (size >= result.length) result = Arrays.copyOf(result, Math.min(2 * result.length, maxLength + 1));
    }
    if (size < result.length) result = Arrays.copyOf(result, size);
    return result;
  }

  public static boolean endsWith(byte[] encrypted, byte[] tag) {
    boolean result = true;
    // Goes through all of tag even after a mismatch; encrypted must be at least tag.length long.
    for (int i = 0, j = encrypted.length - tag.length; i < tag.length; i++, j++) {
      if (tag[i] != encrypted[j]) result = false; // constant time
    }
    return result;
  }

  /**
   * Returns rather than throws, so callers write throw rethrow(e); only one level of cause is
   * unwrapped.
   */
  public static GeneralSecurityException rethrow(Exception e) {
    if (e instanceof GeneralSecurityException) return (GeneralSecurityException) e;
    Throwable cause = e.getCause();
    if (cause instanceof GeneralSecurityException) return (GeneralSecurityException) cause;
    return new GeneralSecurityException(e);
  }
}
