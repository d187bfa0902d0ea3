/*
 * Wraps an HTTP request so that whatever downstream code reads from its body, through either the
 * input stream or the reader, is also copied into an in-memory buffer, up to maxSize units. Both
 * inner capturing classes share mySize, myOverflow and myOutputStream from the outer instance. The
 * stream copies raw bytes, while the reader encodes characters through myWriter using the
 * request's charset. getInputStream and getReader each create their wrapper once and then return
 * the same object. Only data actually read is captured: getString returns what has been captured
 * so far, and isOverflow reports whether any data was dropped at the limit.
 */
package com.almworks.jira.structure.util.servlet;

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
 * A request wrapper that reads and stores passing data up to certain size limit.
 *
 * Follows the decorator pattern for {@link javax.servlet.http.HttpServletRequest}
 * (as {@link javax.servlet.http.HttpServletResponseWrapper}.
 */
public class CapturingRequestWrapper extends HttpServletRequestWrapper {
  private static final Logger logger = LoggerFactory.getLogger(CapturingRequestWrapper.class);

  private final int myMaxSize;
  private final ByteArrayOutputStream myOutputStream;
  private final OutputStreamWriter myWriter;
  private final Charset myCharset;

  /**
   * Units captured so far, shared by both capture paths; once it reaches myMaxSize, every further
   * capture only sets myOverflow.
   */
  private int mySize;
  private boolean myOverflow = false;

  private CapturingInputStream myInputStream;
  private CapturingBufferedReader myReader;

  /**
   * Wraps a request buffering data up to a given limit
   *
   * @param httpServletRequest a request to wrap
   * @param initialCapacity initial capacity of the internal capture buffer (actually initial size of internal output stream)
   * @param maxSize a capture buffer limit
   */
  public CapturingRequestWrapper(HttpServletRequest httpServletRequest, int initialCapacity, int maxSize) {
    super(httpServletRequest);
    myMaxSize = maxSize;
    // The buffer starts no larger than the limit: with the default 128 and a maxSize of 50, it
    // starts at 50 bytes.
    myOutputStream = new ByteArrayOutputStream(Math.min(maxSize, initialCapacity));
    // The charset is fixed at construction; it encodes reader data into the buffer and decodes the
    // buffer in getString.
    myCharset = getCharset(httpServletRequest);
    myWriter = new OutputStreamWriter(myOutputStream, myCharset);
  }

  /**
   * Wraps a request buffering data up to a given limit
   *
   * @param httpServletRequest a request to wrap
   * @param maxSize a capture buffer limit
   */
  public CapturingRequestWrapper(HttpServletRequest httpServletRequest, int maxSize) {
    this(httpServletRequest, 128, maxSize);
  }

  /**
   * Falls back to the JVM default charset when the request names no encoding, or names one that
   * Charset.forName rejects.
   */
  private static Charset getCharset(HttpServletRequest request) {
    String charsetName = request.getCharacterEncoding();
    if (charsetName == null) {
      logger.debug("Request character encoding is not specified");
      return Charset.defaultCharset();
    }
    try {
      return Charset.forName(charsetName);
    } catch (IllegalArgumentException e) {
      logger.warn("Request character encoding is illegal or unsupported: " + charsetName);
      return Charset.defaultCharset();
    }
  }

  /**
   * Get captured data as a string
   *
   * @return string
   * @throws IOException if something goes wrong
   */
  public String getString() throws IOException {
    try {
      // The writer buffers encoded characters, so without this flush, text captured through the
      // reader could be missing from the result; if the flush fails, the bytes already in the
      // buffer are returned.
      myWriter.flush();
    } catch (IOException ignored) {
    }
    return new String(myOutputStream.toByteArray(), myCharset);
  }

  /**
   * Denotes whether some data has been skipped due to the buffer limit
   * @return true if so, false otherwise
   */
  public boolean isOverflow() {
    return myOverflow;
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    // Created once and cached, so repeated calls share one capturing stream and never wrap the
    // container's stream twice.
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
   * A capturing BufferedReader
   */
  private class CapturingBufferedReader extends BufferedReader {
    private final BufferedReader myDelegate;

    public CapturingBufferedReader(BufferedReader delegate) {
      // The superclass gets an empty stub reader with a one-char buffer, because the reading
      // methods overridden below go to myDelegate instead.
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
      // Only non-empty lines are captured, each followed by a single '\n' whatever line terminator
      // the body used.
      if (s != null && s.length() > 0) {
        capture(s.toCharArray());
        capture('\n');
      }
      return s;
    }

    public int read(char[] cbuf) throws IOException {
      int count = myDelegate.read(cbuf);
      if (count > 0) {
        capture(cbuf, 0, count);
      }
      return count;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
      int count = myDelegate.read(cbuf, off, len);
      if (count > 0) {
        capture(cbuf, off, count);
      }
      return count;
    }

    private void capture(int c) {
      // mySize counts characters here, not encoded bytes, so for non-ASCII text the buffer may
      // hold more bytes than myMaxSize.
      int roomLeft = myMaxSize - mySize;
      if (roomLeft > 0) {
        mySize++;
        try {
          myWriter.write(c);
        } catch (IOException ignored) {
          // We may safely ignore this as no IOException can be raised
        }
      } else {
        myOverflow = true;
      }
    }

    private void capture(char[] buf) {
      capture(buf, 0, buf.length);
    }

    private void capture(char[] buf, int off, int len) {
      // Example: with a limit of 10, 7 chars already captured and a read of 5 chars, roomLeft is
      // 3, so 3 chars are written, mySize becomes 10 and myOverflow is set; the next read finds no
      // room and only sets myOverflow.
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
          // We may safely ignore this as no IOException can be raised
        }
      } else {
        myOverflow = true;
      }
    }

    @Override
    public void close() throws IOException {
      // Closes the underlying reader, but the captured data stays available through getString.
      myDelegate.close();
    }

    @Override
    public void mark(int readAheadLimit) throws IOException {
      myDelegate.mark(readAheadLimit);
    }

    @Override
    public boolean markSupported() {
      return myDelegate.markSupported();
    }

    @Override
    public boolean ready() throws IOException {
      return myDelegate.ready();
    }

    @Override
    public void reset() throws IOException {
      myDelegate.reset();
    }

    /**
     * Skipped characters are not captured, so the buffer holds only what was actually read.
     */
    @Override
    public long skip(long n) throws IOException {
      return myDelegate.skip(n);
    }
  }

  /**
   * Just a stub to supply a delegate reader with something
   */
  private static class EmptyReader extends Reader {
    /**
     * Always reports end of input; it exists only to satisfy the BufferedReader constructor.
     */
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
      return -1;
    }

    @Override
    public void close() throws IOException {
    }
  }

  /**
   * A capturing InputStream
   */
  @SuppressWarnings("deprecation")
  private class CapturingInputStream extends ServletInputStream {
    private final ServletInputStream myDelegate;

    public CapturingInputStream(ServletInputStream delegate) {
      myDelegate = delegate;
    }

    public int read() throws IOException {
      int b = myDelegate.read();
      if (b != -1)
        capture(b);
      return b;
    }

    public int read(byte[] b) throws IOException {
      int count = myDelegate.read(b);
      if (count > 0) {
        capture(b, 0, count);
      }
      return count;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      int count = myDelegate.read(b, off, len);
      if (count > 0) {
        capture(b, off, count);
      }
      return count;
    }

    /**
     * Bytes returned by readLine are captured as read, including the line terminator when the
     * delegate returns it, unlike the reader path.
     */
    public int readLine(byte[] b, int off, int len) throws IOException {
      int count = myDelegate.readLine(b, off, len);
      if (count > 0) {
        capture(b, off, count);
      }
      return count;
    }

    /**
     * Bytes go straight to myOutputStream without the writer, so this path needs no flush and does
     * not depend on the charset.
     */
    private void capture(int b) {
      int roomLeft = myMaxSize - mySize;
      if (roomLeft > 0) {
        mySize++;
        myOutputStream.write(b);
      } else {
        myOverflow = true;
      }
    }

    /**
     * Same truncation rule as the reader: the part that fits is kept, and myOverflow is set when
     * anything is dropped.
     */
    private void capture(byte[] buf, int off, int len) {
      int roomLeft = myMaxSize - mySize;
      if (roomLeft > 0) {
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

    @Override
    public int available() throws IOException {
      return myDelegate.available();
    }

    @Override
    public void close() throws IOException {
      myDelegate.close();
    }

    @Override
    public void mark(int readlimit) {
      myDelegate.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
      return myDelegate.markSupported();
    }

    @Override
    public void reset() throws IOException {
      myDelegate.reset();
    }

    /**
     * As with the reader, skipped bytes bypass capture.
     */
    @Override
    public long skip(long n) throws IOException {
      return myDelegate.skip(n);
    }

  }
}
