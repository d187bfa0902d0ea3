/*
 * Reads a single HTTP request without tying callers to the javax or jakarta servlet package. A
 * ServletBridges factory wraps each container request in an implementation of this interface.
 */
package com.almworks.structure.compat.bridge;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HttpRequestBridge {
  @Nullable
  String getHeader(String name);

  long getDateHeader(String name);

  @NotNull
  List<Cookie> getCookies();

  String getServerName();

  int getServerPort();

  String getContextPath();

  String getScheme();

  Object getOriginalRequest();

  String getQueryString();

  String getMethod();

  String getParameter(String string);

  /**
   * Both implementations return null when create is false and the request has no session yet.
   */
  HttpSessionBridge getSession(boolean create);

  class Cookie {
    public final String name;
    public final String value;

    public Cookie(String name, String value) {
      this.name = name;
      this.value = value;
    }
  }
}
