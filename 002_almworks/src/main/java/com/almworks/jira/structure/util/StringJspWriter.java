/*
 * Collects text written through the JSP writer API into an in-memory string, read back with
 * getContent or toString. Every print, println, write and append call goes through myPrint, which
 * writes into myWriter, so the content keeps the order of the calls; clear swaps both for fresh
 * ones. close and flush do nothing, so the content stays readable after the writer is closed.
 */
package com.almworks.jira.structure.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;

public class StringJspWriter extends JspWriter {
  private StringWriter myWriter = new StringWriter();
  private PrintWriter myPrint = new PrintWriter(myWriter);

  public StringJspWriter() {
    // The 8192 buffer size and the autoflush flag are only what JspWriter reports; the text itself
    // is held in myWriter with no size limit.
    super(8192, true);
  }

  public String getContent() {
    return myWriter.toString();
  }

  public void newLine() throws IOException {
    // Writes straight to myWriter with a bare \n, whereas the println methods use PrintWriter's
    // line separator.
    myWriter.append("\n");
  }

  @Override
  public void close() throws IOException {}

  @Override
  public void flush() {}

  @Override
  public void clear() throws IOException {
    // Both are replaced together because myPrint stays bound to the writer it was built on;
    // strings already returned by getContent keep the old text.
    myWriter = new StringWriter();
    myPrint = new PrintWriter(myWriter);
  }

  @Override
  public void print(boolean b) throws IOException {
    myPrint.print(b);
  }

  @Override
  public void print(char c) throws IOException {
    myPrint.print(c);
  }

  @Override
  public void print(int i) throws IOException {
    myPrint.print(i);
  }

  @Override
  public void print(long l) throws IOException {
    myPrint.print(l);
  }

  @Override
  public void print(float f) throws IOException {
    myPrint.print(f);
  }

  @Override
  public void print(double d) throws IOException {
    myPrint.print(d);
  }

  @Override
  public void print(char[] s) throws IOException {
    myPrint.print(s);
  }

  @Override
  public void print(String s) throws IOException {
    myPrint.print(s);
  }

  @Override
  public void print(Object obj) throws IOException {
    myPrint.print(obj);
  }

  @Override
  public void println() throws IOException {
    myPrint.println();
  }

  @Override
  public void println(boolean x) throws IOException {
    myPrint.println(x);
  }

  @Override
  public void println(char x) throws IOException {
    myPrint.println(x);
  }

  @Override
  public void println(int x) throws IOException {
    myPrint.println(x);
  }

  @Override
  public void println(long x) throws IOException {
    myPrint.println(x);
  }

  @Override
  public void println(float x) throws IOException {
    myPrint.println(x);
  }

  @Override
  public void println(double x) throws IOException {
    myPrint.println(x);
  }

  @Override
  public void println(char[] x) throws IOException {
    myPrint.println(x);
  }

  @Override
  public void println(String x) throws IOException {
    myPrint.println(x);
  }

  @Override
  public void println(Object x) throws IOException {
    myPrint.println(x);
  }

  @Override
  public void clearBuffer() throws IOException {
    clear();
  }

  @Override
  public int getRemaining() {
    // Nothing is held back in a buffer here, so zero is reported as the remaining space.
    return 0;
  }

  @Override
  public void write(char[] cbuf, int off, int len) throws IOException {
    myPrint.write(cbuf, off, len);
  }

  @Override
  public Writer append(char c) throws IOException {
    myPrint.print(c);
    // Returns this writer, so chained appends keep going into the same content.
    return this;
  }

  @Override
  public Writer append(CharSequence csq) throws IOException {
    myPrint.print(csq);
    return this;
  }

  @Override
  public Writer append(CharSequence csq, int start, int end) throws IOException {
    // Cuts the range with subSequence, where start is inclusive and end exclusive, then appends it
    // like a whole sequence.
    return append(csq.subSequence(start, end));
  }

  @Override
  public void write(int c) throws IOException {
    myPrint.write(c);
  }

  @Override
  public void write(char[] cbuf) throws IOException {
    myPrint.write(cbuf);
  }

  @Override
  public void write(String str) throws IOException {
    myPrint.write(str);
  }

  @Override
  public void write(String str, int off, int len) throws IOException {
    myPrint.write(str, off, len);
  }

  @Override
  public String toString() {
    return getContent();
  }
}
