/*
 * Adapts a shared i18n transformer to the web-resource transformer factory interface. The
 * URL-builder step hands the plugin and module keys to the shared object, with the platform
 * builder wrapped in a J10 delegate. The resource step reads the locale and prefixes back from the
 * request parameters and returns the shared object's translation for them.
 */
package com.almworks.structure.compat.i18n;

import com.atlassian.webresource.api.transformer.TransformerParameters;
import com.atlassian.webresource.spi.transformer.TransformerUrlBuilder;
import com.atlassian.webresource.spi.transformer.UrlReadingWebResourceTransformer;
import com.atlassian.webresource.spi.transformer.WebResourceTransformerFactory;

public class WidgetI18nTransformerJ10 implements WebResourceTransformerFactory {

  private final WidgetI18nTransformerCommon myWidgetI18nTransformerCommon;

  public WidgetI18nTransformerJ10(WidgetI18nTransformerCommon widgetI18nTransformerCommon) {
    this.myWidgetI18nTransformerCommon = widgetI18nTransformerCommon;
  }

  @Override
  public TransformerUrlBuilder makeUrlBuilder(TransformerParameters transformerParameters) {
    // This lambda runs each time a URL is built. It reads the keys from the parameters captured
    // when the factory was asked for a builder.
    return builder -> {
      final String pluginKey = transformerParameters.getPluginKey();
      final String moduleKey = transformerParameters.getModuleKey();
      myWidgetI18nTransformerCommon.makeUrlBuilder(pluginKey, moduleKey, new UrlBuilderDelegateJ10(builder));
    };
  }

  @Override
  public UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters transformerParameters) {
    // The incoming resource is never read. The output depends only on the locale and prefixes
    // values in the request parameters.
    return ((transformableResource, params) -> {
      String locale = params.get(QueryKeys.LOCALE);
      String prefixes = params.get(QueryKeys.PREFIXES);
      return myWidgetI18nTransformerCommon.getTranslation(prefixes, locale);
    });
  }
}
