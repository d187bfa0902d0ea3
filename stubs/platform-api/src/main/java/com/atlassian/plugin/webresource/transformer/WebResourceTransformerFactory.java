/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.webresource.transformer;

public interface WebResourceTransformerFactory {
    TransformerUrlBuilder makeUrlBuilder(TransformerParameters parameters);
    UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters parameters);
}
