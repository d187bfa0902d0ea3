package com.almworks.structure.commons.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

/**
 * A servlet request that no client sent: code that runs outside a request (a starter thread, a job)
 * can set it as the current request. It has no parameters, headers, session or body; subclasses
 * answer what they know (such as the context path).
 */
@SuppressWarnings("deprecation")
public class FakeServletRequest implements javax.servlet.http.HttpServletRequest {
  /**
   * Authentication always fails and login and logout do nothing. isUserInRole is false for every
   * role, so any role check here denies.
   */
  @Override public boolean authenticate(javax.servlet.http.HttpServletResponse arg0) throws java.io.IOException, javax.servlet.ServletException { return false; }
  @Override public String changeSessionId() { return null; }
  @Override public javax.servlet.AsyncContext getAsyncContext() { return null; }
  /**
   * Enumerations, maps and collections are empty, never null, so callers can iterate them without
   * a null check.
   */
  @Override public Enumeration<String> getAttributeNames() { return Collections.emptyEnumeration(); }
  @Override public Object getAttribute(String arg0) { return null; }
  @Override public String getAuthType() { return null; }
  @Override public String getCharacterEncoding() { return null; }
  /**
   * -1 is the servlet API's value for an unknown content length; both variants agree.
   */
  @Override public long getContentLengthLong() { return -1; }
  @Override public int getContentLength() { return -1; }
  @Override public String getContentType() { return null; }
  /**
   * Null here; a subclass that knows the context path overrides this.
   */
  @Override public String getContextPath() { return null; }
  @Override public javax.servlet.http.Cookie[] getCookies() { return null; }
  /**
   * -1 is what the servlet API gives for an absent header, for date and int headers alike.
   */
  @Override public long getDateHeader(String arg0) { return -1; }
  @Override public javax.servlet.DispatcherType getDispatcherType() { return null; }
  @Override public Enumeration<String> getHeaderNames() { return Collections.emptyEnumeration(); }
  @Override public String getHeader(String arg0) { return null; }
  @Override public Enumeration<String> getHeaders(String arg0) { return Collections.emptyEnumeration(); }
  /**
   * getInputStream and getReader give null rather than an empty stream, so any code that reads the
   * body needs a null check.
   */
  @Override public javax.servlet.ServletInputStream getInputStream() throws java.io.IOException { return null; }
  @Override public int getIntHeader(String arg0) { return -1; }
  @Override public String getLocalAddr() { return null; }
  @Override public String getLocalName() { return null; }
  /**
   * All ports are 0, and scheme and server name are null, so no URL can be built from this
   * request.
   */
  @Override public int getLocalPort() { return 0; }
  @Override public Locale getLocale() { return null; }
  @Override public Enumeration<Locale> getLocales() { return Collections.emptyEnumeration(); }
  @Override public String getMethod() { return null; }
  @Override public Map<String, String[]> getParameterMap() { return Collections.emptyMap(); }
  @Override public Enumeration<String> getParameterNames() { return Collections.emptyEnumeration(); }
  @Override public String[] getParameterValues(String arg0) { return null; }
  @Override public String getParameter(String arg0) { return null; }
  @Override public javax.servlet.http.Part getPart(String arg0) throws java.io.IOException, javax.servlet.ServletException { return null; }
  @Override public Collection<javax.servlet.http.Part> getParts() throws java.io.IOException, javax.servlet.ServletException { return Collections.emptyList(); }
  @Override public String getPathInfo() { return null; }
  @Override public String getPathTranslated() { return null; }
  @Override public String getProtocol() { return null; }
  @Override public String getQueryString() { return null; }
  @Override public java.io.BufferedReader getReader() throws java.io.IOException { return null; }
  /**
   * getRealPath and isRequestedSessionIdFromUrl are deprecated in the servlet API; the class-level
   * SuppressWarnings covers them.
   */
  @Override public String getRealPath(String arg0) { return null; }
  @Override public String getRemoteAddr() { return null; }
  @Override public String getRemoteHost() { return null; }
  @Override public int getRemotePort() { return 0; }
  @Override public String getRemoteUser() { return null; }
  @Override public javax.servlet.RequestDispatcher getRequestDispatcher(String arg0) { return null; }
  @Override public String getRequestURI() { return null; }
  @Override public StringBuffer getRequestURL() { return null; }
  @Override public String getRequestedSessionId() { return null; }
  @Override public String getScheme() { return null; }
  @Override public String getServerName() { return null; }
  @Override public int getServerPort() { return 0; }
  @Override public javax.servlet.ServletContext getServletContext() { return null; }
  @Override public String getServletPath() { return null; }
  /**
   * Both overloads return null, getSession(true) included, so code run with this request must not
   * rely on a session being created.
   */
  @Override public javax.servlet.http.HttpSession getSession() { return null; }
  @Override public javax.servlet.http.HttpSession getSession(boolean arg0) { return null; }
  /**
   * No principal and no remote user, so user lookups through this request give null.
   */
  @Override public java.security.Principal getUserPrincipal() { return null; }
  @Override public boolean isAsyncStarted() { return false; }
  @Override public boolean isAsyncSupported() { return false; }
  @Override public boolean isRequestedSessionIdFromCookie() { return false; }
  @Override public boolean isRequestedSessionIdFromURL() { return false; }
  @Override public boolean isRequestedSessionIdFromUrl() { return false; }
  @Override public boolean isRequestedSessionIdValid() { return false; }
  @Override public boolean isSecure() { return false; }
  @Override public boolean isUserInRole(String arg0) { return false; }
  @Override public void login(String arg0, String arg1) throws javax.servlet.ServletException { }
  @Override public void logout() throws javax.servlet.ServletException { }
  @Override public void removeAttribute(String arg0) { }
  /**
   * The value is discarded, so getAttribute still gives null afterwards; attributes cannot carry
   * data through this request.
   */
  @Override public void setAttribute(String arg0, Object arg1) { }
  @Override public void setCharacterEncoding(String arg0) throws java.io.UnsupportedEncodingException { }
  /**
   * Async processing is unavailable: isAsyncSupported is false and both startAsync variants give
   * null.
   */
  @Override public javax.servlet.AsyncContext startAsync() throws java.lang.IllegalStateException { return null; }
  @Override public javax.servlet.AsyncContext startAsync(javax.servlet.ServletRequest arg0, javax.servlet.ServletResponse arg1) throws java.lang.IllegalStateException { return null; }
  @Override public <T extends javax.servlet.http.HttpUpgradeHandler> T upgrade(Class<T> arg0) throws java.io.IOException, javax.servlet.ServletException { return null; }
}
