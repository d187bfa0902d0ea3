/*
 * Records up to myMaxSize units of the body into one in-memory buffer as the caller consumes it;
 * getString and isOverflow report what was seen. getInputStream and getReader each wrap the
 * container's source lazily once and then return that same wrapper. Byte reads go straight into
 * the ByteArrayOutputStream, while character reads pass through an OutputStreamWriter in the
 * request charset, so both land in the same buffer. mySize and myOverflow are shared by both
 * paths, and nothing is captured until something reads the body.
 */
package com.almworks.jira.structure.web;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapping request that captures the request body, whether read as an <code>InputStream</code> or as a
 * <code>Reader</code>, as it gets read, up to constructed size limit.
 */
public class CapturingRequestWrapper extends HttpServletRequestWrapper {
  private static final Logger logger = LoggerFactory.getLogger(CapturingRequestWrapper.class);

  private final int myMaxSize;
  private final ByteArrayOutputStream myOutputStream;
  private final OutputStreamWriter myWriter;
  private final Charset myCharset;
  /**
   * Counts accepted units, bytes on the stream path and characters on the reader path, and never
   * exceeds myMaxSize.
   */
  private int mySize;
  /**
   * Set once any read is truncated or dropped because the limit was reached, and never cleared.
   */
  private boolean myOverflow = false;
  private CapturingInputStream myInputStream;
  private CapturingBufferedReader myReader;

  public CapturingRequestWrapper(HttpServletRequest httpServletRequest, int initialCapacity, int maxSize) {
    super(httpServletRequest);
    myMaxSize = maxSize;
    // The initial capacity is capped by the limit: maxSize 64 with the default 128 gives a 64-byte
    // starting buffer.
    myOutputStream = new ByteArrayOutputStream(Math.min(maxSize, initialCapacity));
    // The charset is fixed at construction and used both to encode captured characters and to
    // decode in getString, so reader captures round-trip.
    myCharset = getCharset(httpServletRequest);
    myWriter = new OutputStreamWriter(myOutputStream, myCharset);
  }

  public CapturingRequestWrapper(HttpServletRequest httpServletRequest, int maxSize) {
    this(httpServletRequest, 128, maxSize);
  }

  private static Charset getCharset(HttpServletRequest request) {
    String charsetName = request.getCharacterEncoding();
    if (charsetName == null) {
      logger.debug("Request character encoding is not specified");
      // Both an unspecified and an unusable encoding fall back to the JVM default charset.
      return Charset.defaultCharset();
    }
    try {
      return Charset.forName(charsetName);
    } catch (IllegalArgumentException e) {
      logger.warn("Request character encoding is illegal or unsupported: " + charsetName);
      return Charset.defaultCharset();
    }
  }

  public String getString() throws IOException {
    try {
      // Flushing pushes characters still held by the writer's encoder into the byte buffer;
      // without it the latest reader data could be missing. Errors are ignored so whatever is
      // buffered is still returned.
      myWriter.flush();
    } catch (IOException ignored) {
    }
    // Bytes captured from the stream path are decoded with the same request charset.
    return new String(myOutputStream.toByteArray(), myCharset);
  }

  public boolean isOverflow() {
    return myOverflow;
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    // Returning one instance per request means every read through any reference the caller holds
    // is captured exactly once.
    if (myInputStream == null)
      myInputStream = new CapturingInputStream(super.getInputStream());
    return myInputStream;
  }

  @Override
  public BufferedReader getReader() throws IOException {
    if (myReader == null)
      myReader = new CapturingBufferedReader(super.getReader());
    return myReader;
  }

  /**
   * A BufferedReader wrapper that captures the characters it reads.
   */
  private class CapturingBufferedReader extends BufferedReader {
    private final BufferedReader myDelegate;

    public CapturingBufferedReader(BufferedReader delegate) {
      // All reading is delegated to myDelegate, so the BufferedReader superclass only needs an
      // empty reader and a one-character buffer.
      super(new EmptyReader(), 1);
      myDelegate = delegate;
    }

    public int read() throws IOException {
      int c = myDelegate.read();
      if (c != -1)
        capture(c);
      return c;
    }

    public String readLine() throws IOException {
      String s = myDelegate.readLine();
      // readLine strips the terminator, so '\n' is appended in its place whatever terminator the
      // body used.
      if (s != null && s.length() > 0) {
        capture(s.toCharArray());
        capture('\n');
      }
      return s;
    }

    public int read(char[] cbuf) throws IOException {
      int count = myDelegate.read(cbuf);
      if (count > 0)
        capture(cbuf, 0, count);
      return count;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
      int count = myDelegate.read(cbuf, off, len);
      if (count > 0)
        capture(cbuf, off, count);
      return count;
    }

    private void capture(int c) {
      int roomLeft = myMaxSize - mySize;
      if (roomLeft > 0) {
        mySize++;
        try {
          myWriter.write(c);
        } catch (IOException ignored) {
        }
      } else {
        myOverflow = true;
      }
    }

    private void capture(char[] buf) {
      capture(buf, 0, buf.length);
    }

    private void capture(char[] buf, int off, int len) {
      // Worked case: limit 10, size 8, a 5-char read gives roomLeft 2, so 2 chars are written,
      // size becomes 10 and overflow is set; any later call finds no room and only sets overflow.
      int roomLeft = myMaxSize - mySize;
      if (roomLeft > 0) {
        if (len > roomLeft) {
          len = roomLeft;
          myOverflow = true;
        }
        mySize += len;
        try {
          myWriter.write(buf, off, len);
        } catch (IOException ignored) {
        }
      } else {
        myOverflow = true;
      }
    }

    public void close() throws IOException {
      myDelegate.close();
    }

    public void mark(int readAheadLimit) throws IOException {
      myDelegate.mark(readAheadLimit);
    }

    public boolean markSupported() {
      return myDelegate.markSupported();
    }

    public boolean ready() throws IOException {
      return myDelegate.ready();
    }

    public void reset() throws IOException {
      myDelegate.reset();
    }

    public long skip(long n) throws IOException {
      // Skipped characters bypass capture and never appear in getString.
      return myDelegate.skip(n);
    }
  }

  private static class EmptyReader extends Reader {
    public int read(char[] cbuf, int off, int len) throws IOException {
      // Always reports end of stream, so the superclass buffer never holds data.
      return -1;
    }

    public void close() throws IOException {
    }
  }


  /**
   * A ServletInputStream wrapper that captures the bytes as they are read.
   */
  private class CapturingInputStream extends ServletInputStream {
    private final ServletInputStream myDelegate;

    public CapturingInputStream(ServletInputStream delegate) {
      myDelegate = delegate;
    }

    public int read() throws IOException {
      int b = myDelegate.read();
      // The -1 end-of-stream marker is not a byte and is not captured.
      if (b != -1)
        capture(b);
      return b;
    }

    public int read(byte[] b) throws IOException {
      int count = myDelegate.read(b);
      if (count > 0)
        capture(b, 0, count);
      return count;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      int count = myDelegate.read(b, off, len);
      if (count > 0)
        capture(b, off, count);
      return count;
    }

    public int readLine(byte[] b, int off, int len) throws IOException {
      int count = myDelegate.readLine(b, off, len);
      // The count bytes are captured exactly as the delegate placed them in b, including any line
      // terminator it kept.
      if (count > 0)
        capture(b, off, count);
      return count;
    }

    private void capture(int b) {
      int roomLeft = myMaxSize - mySize;
      if (roomLeft > 0) {
        mySize++;
        myOutputStream.write(b);
      } else {
        myOverflow = true;
      }
    }

    private void capture(byte[] buf, int off, int len) {
      int roomLeft = myMaxSize - mySize;
      if (roomLeft > 0) {
        // Same truncation rule as the reader path, counted in bytes: limit 10, size 9 and 4 bytes
        // read means 1 byte kept and overflow set.
        if (len > roomLeft) {
          len = roomLeft;
          myOverflow = true;
        }
        mySize += len;
        myOutputStream.write(buf, off, len);
      } else {
        myOverflow = true;
      }
    }

    public int available() throws IOException {
      return myDelegate.available();
    }

    public void close() throws IOException {
      myDelegate.close();
    }

    public void mark(int readlimit) {
      myDelegate.mark(readlimit);
    }

    public boolean markSupported() {
      return myDelegate.markSupported();
    }

    public void reset() throws IOException {
      myDelegate.reset();
    }

    public long skip(long n) throws IOException {
      // Skipped bytes bypass capture.
      return myDelegate.skip(n);
    }
  }
}
