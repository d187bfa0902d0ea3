/*
 * Adapts the platform UrlBuilder to the UrlBuilderDelegate interface so shared code can add hash
 * entries and query parameters; each call goes unchanged to the wrapped builder.
 */
package com.almworks.structure.compat.i18n;

import com.atlassian.plugin.webresource.url.UrlBuilder;

public class UrlBuilderDelegateJ9 implements UrlBuilderDelegate {
    private final UrlBuilder myUrlBuilder;

    public UrlBuilderDelegateJ9(UrlBuilder urlBuilder) {
        myUrlBuilder = urlBuilder;
    }

    @Override
    public void addToHash(String key, Object value) {
        myUrlBuilder.addToHash(key, value);
    }

    @Override
    public void addToQueryString(String key, String value) {
        myUrlBuilder.addToQueryString(key, value);
    }
}
