/*
 * Adapts the web-resource UrlBuilder to the UrlBuilderDelegate interface, forwarding each hash and
 * query-string call unchanged, so shared code never touches that API.
 */
package com.almworks.structure.compat.i18n;

import com.atlassian.webresource.api.url.UrlBuilder;

public class UrlBuilderDelegateJ10 implements UrlBuilderDelegate {
  private final UrlBuilder myUrlBuilder;

  public UrlBuilderDelegateJ10(UrlBuilder urlBuilder) {
    myUrlBuilder = urlBuilder;
  }

  @Override
  public void addToHash(String name, Object value) {
    myUrlBuilder.addToHash(name, value);
  }

  @Override
  public void addToQueryString(String key, String value) {
    myUrlBuilder.addToQueryString(key, value);
  }
}
