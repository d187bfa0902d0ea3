/*
 * Adapts jakarta.servlet requests, responses and sessions to the bridge interfaces. forRequest and
 * forResponse check the runtime type of their untyped argument, then wrap it. Each wrapper keeps
 * its container object in a final field and mostly passes calls straight through. Cookies are
 * copied into bridge Cookie objects, and a session is wrapped only when getSession finds or
 * creates one.
 */
package com.almworks.structure.compat.bridge;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JakartaServletBridges implements ServletBridges {
  @Override
  public HttpRequestBridge forRequest(Object request) {
    // A null argument also fails instanceof, so null is rejected here with
    // IllegalArgumentException.
    if (!(request instanceof HttpServletRequest)) {
      throw new IllegalArgumentException("request must be an instance of jakarta.servlet.http.HttpServletRequest");
    }
    return new JakartaHttpRequestBridge((HttpServletRequest) request);
  }

  @Override
  public HttpResponseBridge forResponse(Object response) {
    if (!(response instanceof HttpServletResponse)) {
      throw new IllegalArgumentException("response must be an instance of jakarta.servlet.http.HttpServletResponse");
    }
    return new JakartaHttpResponseBridge((HttpServletResponse) response);
  }

  private static class JakartaHttpRequestBridge implements HttpRequestBridge  {
    private final HttpServletRequest myRequest;

    public JakartaHttpRequestBridge(HttpServletRequest request) {
      myRequest = request;
    }

    @Override
    @Nullable
    public String getHeader(String name) {
      return myRequest.getHeader(name);
    }

    @Override
    public long getDateHeader(String name) {
      // Per the servlet API this is -1 when the header is absent, and it throws
      // IllegalArgumentException when the value can't be parsed as a date.
      return myRequest.getDateHeader(name);
    }

    @Override
    @NotNull
    public List<Cookie> getCookies() {
      jakarta.servlet.http.Cookie[] cookies = myRequest.getCookies();
      // The container gives null rather than an empty array when no cookies were sent; returning
      // an empty list keeps the @NotNull promise.
      if (cookies == null) {
        return Collections.emptyList();
      }
      // Only name and value are copied, so path, domain and other attributes are dropped; several
      // cookies with the same name all appear, in array order.
      return Arrays.stream(cookies)
        .map(c -> new Cookie(c.getName(), c.getValue()))
        .collect(Collectors.toList());
    }

    @Override
    public String getServerName() {
      return myRequest.getServerName();
    }

    @Override
    public int getServerPort() {
      return myRequest.getServerPort();
    }

    @Override
    public String getContextPath() {
      return myRequest.getContextPath();
    }

    @Override
    public String getScheme() {
      return myRequest.getScheme();
    }

    @Override
    public Object getOriginalRequest() {
      // Returns the wrapped jakarta object so callers can cast it back for calls the bridge lacks.
      return myRequest;
    }

    @Override
    public String getQueryString() {
      return myRequest.getQueryString();
    }

    @Override
    public String getMethod() {
      return myRequest.getMethod();
    }

    @Override
    public String getParameter(String string) {
      return myRequest.getParameter(string);
    }

    @Override
    public HttpSessionBridge getSession(boolean create) {
      HttpSession session = myRequest.getSession(create);
      // With create false and no session yet, the container returns null and so does this method;
      // each call builds a new wrapper around the same session.
      return session != null ? new JakartaHttpSessionBridge(session) : null;
    }
  }

  private static class JakartaHttpSessionBridge implements HttpSessionBridge {

    private final HttpSession mySession;

    private JakartaHttpSessionBridge(HttpSession session) {
      mySession = session;
    }


    @Override
    public Object getAttribute(String name) {
      return mySession.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
      // Under servlet rules, a null value removes the attribute.
      mySession.setAttribute(name, value);
    }
  }


  private static class JakartaHttpResponseBridge implements HttpResponseBridge {
    private final HttpServletResponse myResponse;

    private JakartaHttpResponseBridge(HttpServletResponse response) {
      myResponse = response;
    }

    @Override
    @NotNull
    public Collection<String> getHeaders(String name) {
      return myResponse.getHeaders(name);
    }

    @Override
    public void setHeader(String name, String value) {
      // Replaces any existing values for the name, whereas addHeader appends another value.
      myResponse.setHeader(name, value);
    }

    @Override
    public void setDateHeader(String name, long date) {
      myResponse.setDateHeader(name, date);
    }

    @Override
    public void setStatus(int sc) {
      myResponse.setStatus(sc);
    }

    @Override
    public void setContentType(String s) {
      myResponse.setContentType(s);
    }

    @Override
    public void setCharacterEncoding(String c) {
      myResponse.setCharacterEncoding(c);
    }

    @Override
    public void addHeader(String name, String value) {
      myResponse.addHeader(name, value);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
      return myResponse.getOutputStream();
    }

    @Override
    public PrintWriter getWriter() throws IOException {
      // The servlet API lets a response use either this writer or getOutputStream, not both;
      // calling the second one throws IllegalStateException.
      return myResponse.getWriter();
    }

    @Override
    public void setBufferSize(int size) {
      myResponse.setBufferSize(size);
    }

    @Override
    public void reset() {
      // Clears buffered body, status and headers; the container throws IllegalStateException if
      // the response is already committed.
      myResponse.reset();
    }
  }

}
