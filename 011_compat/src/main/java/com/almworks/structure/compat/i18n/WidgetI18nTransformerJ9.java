/*
 * Connects the web-resource transformer factory to WidgetI18nTransformerCommon in two phases. When
 * a resource URL is built, the plugin and module keys and a wrapped URL builder go to the shared
 * object. When the resource is served, the locale and prefixes are read back from the URL's query
 * parameters and passed to getTranslation. getTranslation therefore only sees values that the URL
 * carries under the QueryKeys names.
 */
package com.almworks.structure.compat.i18n;

import com.atlassian.plugin.webresource.transformer.TransformerParameters;
import com.atlassian.plugin.webresource.transformer.TransformerUrlBuilder;
import com.atlassian.plugin.webresource.transformer.UrlReadingWebResourceTransformer;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformerFactory;

public class WidgetI18nTransformerJ9 implements WebResourceTransformerFactory {
    private final WidgetI18nTransformerCommon myWidgetI18nTransformerCommon;

    public WidgetI18nTransformerJ9(final WidgetI18nTransformerCommon widgetI18nTransformerBase) {
        this.myWidgetI18nTransformerCommon = widgetI18nTransformerBase;
    }

    public TransformerUrlBuilder makeUrlBuilder(final TransformerParameters parameters) {
        // The keys are read inside the lambda, so they are taken from the parameters each time a
        // URL is built.
        return  urlBuilder -> {
            final String pluginKey = parameters.getPluginKey();
            final String moduleKey = parameters.getModuleKey();
            myWidgetI18nTransformerCommon.makeUrlBuilder(pluginKey, moduleKey, new UrlBuilderDelegateJ9(urlBuilder));
        };
    }

    public UrlReadingWebResourceTransformer makeResourceTransformer(final TransformerParameters parameters) {
        // The incoming resource is not read; the output depends only on the prefixes and locale
        // taken from the query parameters.
        return (transformableResource, params) -> {
            final String locale = params.get(QueryKeys.LOCALE);
            final String prefixes = params.get(QueryKeys.PREFIXES);
            return myWidgetI18nTransformerCommon.getTranslation(prefixes, locale);
        };
    }
}
