/*
 * Copies whatever the application reads from the request body, through either the byte stream or
 * the character reader, into one in-memory buffer, up to a size cap, so it can be fetched later as
 * a string. Each reading wrapper is made lazily on first request and then reused. Both wrappers
 * write into the same ByteArrayOutputStream and share the mySize counter and overflow flag. Bytes
 * go straight into the buffer, while characters are first encoded with the request charset through
 * myWriter. getString flushes that writer and decodes the buffer with the same charset, so only
 * data the caller has actually read is ever captured.
 */
package com.almworks.jira.structure.util.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapturingRequestWrapper extends HttpServletRequestWrapper {
  private static final Logger logger = LoggerFactory.getLogger(CapturingRequestWrapper.class);

  /**
   * Cap on captured units: the byte path counts bytes, the reader path counts chars, and both add
   * to the same mySize.
   */
  private final int myMaxSize;
  private final ByteArrayOutputStream myOutputStream;
  private final OutputStreamWriter myWriter;
  private final Charset myCharset;
  private int mySize;
  /**
   * Set once any read data had to be dropped or trimmed because the cap was reached; it is never
   * cleared.
   */
  private boolean myOverflow = false;
  private CapturingInputStream myInputStream;
  private CapturingBufferedReader myReader;

  public CapturingRequestWrapper(HttpServletRequest httpServletRequest, int initialCapacity, int maxSize) {
    super(httpServletRequest);
    myMaxSize = maxSize;
    // Starting buffer size never exceeds the cap; with the default 128 and maxSize 50 the buffer
    // starts at 50.
    myOutputStream = new ByteArrayOutputStream(Math.min(maxSize, initialCapacity));
    // The charset is fixed here, so encoding in capture and decoding in getString always agree.
    myCharset = getCharset(httpServletRequest);
    myWriter = new OutputStreamWriter(myOutputStream, myCharset);
  }

  public CapturingRequestWrapper(HttpServletRequest httpServletRequest, int maxSize) {
    this(httpServletRequest, 128, maxSize);
  }

  /**
   * Falls back to the JVM default when the request gives no encoding, or when Charset.forName
   * rejects the name with one of its IllegalArgumentException subclasses.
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

  public String getString() throws IOException {
    try {
      // OutputStreamWriter holds encoded chars in its own buffer, so without this flush the most
      // recent reader data could be missing from the bytes. A flush failure is ignored and
      // whatever is already buffered is returned.
      myWriter.flush();
    } catch (IOException e) {}
    return new String(myOutputStream.toByteArray(), myCharset);
  }

  public boolean isOverflow() {
    return myOverflow;
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    // Reusing one wrapper keeps every read going through the same delegate and the same capture
    // counters.
    if(myInputStream == null) {
      myInputStream = new CapturingInputStream(super.getInputStream());
    }
    return myInputStream;
  }

  @Override
  public BufferedReader getReader() throws IOException {
    if(myReader == null) {
      myReader = new CapturingBufferedReader(super.getReader());
    }
    return myReader;
  }

  private class CapturingBufferedReader extends BufferedReader {
    private final BufferedReader myDelegate;

    public CapturingBufferedReader(BufferedReader delegate) {
      super(new EmptyReader(), 1); // all reads go to the delegate; the superclass just needs some reader
      myDelegate = delegate;
    }

    @Override
    public int read() throws IOException {
      int c = myDelegate.read();
      if(c != -1) capture(c);
      return c;
    }

    @Override
    public String readLine() throws IOException {
      // The delegate drops the line terminator, so '\n' is added back; an empty line is returned
      // to the caller but adds nothing to the capture.
      String s = myDelegate.readLine();
      if(s != null && s.length() > 0) {
        capture(s.toCharArray());
        capture('\n');
      }
      return s;
    }

    @Override
    public int read(char[] cbuf) throws IOException {
      int count = myDelegate.read(cbuf);
      if(count > 0) capture(cbuf, 0, count);
      return count;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
      int count = myDelegate.read(cbuf, off, len);
      if(count > 0) capture(cbuf, off, count);
      return count;
    }

    /**
     * Counts one unit per char whatever its encoded byte length, so a non-ASCII char can add
     * several bytes but only 1 to mySize.
     */
    private void capture(int c) {
      int roomLeft = myMaxSize - mySize;
      if(roomLeft > 0) {
        mySize++;
        try {
          myWriter.write(c);
        } catch (IOException e) {
          // Can't happen
        }
      } else myOverflow = true;
    }

    private void capture(char[] buf) {
      capture(buf, 0, buf.length);
    }

    /**
     * Trims to the room left: with maxSize 10, mySize 7 and len 5, roomLeft is 3, so 3 chars are
     * written, mySize becomes 10 and overflow is set; the next call only sets overflow.
     */
    private void capture(char[] buf, int off, int len) {
      int roomLeft = myMaxSize - mySize;
      if(roomLeft > 0) {
        if(len > roomLeft) {
          len = roomLeft;
          myOverflow = true;
        }
        mySize += len;
        try {
          myWriter.write(buf, off, len);
        } catch (IOException e) {
          // Can't happen
        }
      } else myOverflow = true;
    }

    /**
     * Close, mark, reset and skip go straight to the delegate with no capture, so skipped chars
     * never show up in the capture.
     */
    @Override
    public void close() throws IOException {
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

    @Override
    public long skip(long n) throws IOException {
      return myDelegate.skip(n);
    }
  }

  /**
   * Always reports end of stream; it exists only to give the BufferedReader superclass a reader.
   */
  private static class EmptyReader extends Reader {
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
      return -1;
    }

    @Override
    public void close() throws IOException {}
  }

  /**
   * Bytes are written to the buffer as is, with no charset step, and share the cap with the char
   * path.
   */
  private class CapturingInputStream extends ServletInputStream {
    private final ServletInputStream myDelegate;

    public CapturingInputStream(ServletInputStream delegate) {
      myDelegate = delegate;
    }

    @Override
    public int read() throws IOException {
      int b = myDelegate.read();
      if(b != -1) capture(b);
      return b;
    }

    @Override
    public int read(byte[] b) throws IOException {
      int count = myDelegate.read(b);
      if(count > 0) capture(b, 0, count);
      return count;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int count = myDelegate.read(b, off, len);
      if(count > 0) capture(b, off, count);
      return count;
    }

    @Override
    public int readLine(byte[] b, int off, int len) throws IOException {
      // Captures the line exactly as the delegate put it into b, terminator included when it fits.
      int count = myDelegate.readLine(b, off, len);
      if(count > 0) capture(b, off, count);
      return count;
    }

    private void capture(int b) {
      int roomLeft = myMaxSize - mySize;
      if(roomLeft > 0) {
        mySize++;
        myOutputStream.write(b);
      } else myOverflow = true;
    }

    /**
     * Same trimming rule as the char version, counted in bytes.
     */
    private void capture(byte[] buf, int off, int len) {
      int roomLeft = myMaxSize - mySize;
      if(roomLeft > 0) {
        if(len > roomLeft) {
          len = roomLeft;
          myOverflow = true;
        }
        mySize += len;
        myOutputStream.write(buf, off, len);
      } else myOverflow = true;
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

    @Override
    public long skip(long n) throws IOException {
      return myDelegate.skip(n);
    }

    @Override
    public boolean isFinished() {
      return myDelegate.isFinished();
    }

    @Override
    public boolean isReady() {
      return myDelegate.isReady();
    }

    @Override
    public void setReadListener(ReadListener readListener) {
      myDelegate.setReadListener(readListener);
    }
  }
}
