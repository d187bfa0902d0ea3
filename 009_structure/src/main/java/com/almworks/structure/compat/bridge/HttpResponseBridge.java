/*
 * Writes a response's status, headers and body through one interface that works for both the javax
 * and the jakarta servlet package.
 */
package com.almworks.structure.compat.bridge;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface HttpResponseBridge {
  @NotNull
  Collection<String> getHeaders(String name);

  void setHeader(String name, String value);

  void setDateHeader(String name, long date);

  void setStatus(int sc);

  void setContentType(String s);

  void setCharacterEncoding(String c);

  void addHeader(String name, String value);

  OutputStream getOutputStream() throws IOException;

  PrintWriter getWriter() throws IOException;

  void setBufferSize(int size);

  void reset();

}
