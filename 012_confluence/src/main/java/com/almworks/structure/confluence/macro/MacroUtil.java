package com.almworks.structure.confluence.macro;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MacroUtil {
  private MacroUtil() {
  }

  /**
   * Appends the parameters to the URL as an encoded query string, in the map's order; parameters
   * with a null value are left out.
   */
  public static String buildUrlWithParams(String url, Map<String, ?> params) {
    StringBuilder sb = new StringBuilder(url);
    // A URL that already has a query gets '&', so "/x?a=1" with b="c d" becomes "/x?a=1&b=c+d".
    char separator = url.indexOf('?') < 0 ? '?' : '&';
    for (Map.Entry<String, ?> e : params.entrySet()) {
      if (e.getValue() == null) continue;
      sb.append(separator).append(encode(e.getKey())).append('=').append(encode(String.valueOf(e.getValue())));
      separator = '&';
    }
    return sb.toString();
  }

  private static String encode(String s) {
    // Form encoding: a space becomes '+' and non-ASCII characters are written as UTF-8 bytes.
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}
