/*
 * Connects the web-resource transformer API to the shared I18nTransformerCommon logic for
 * translation resources. The work happens in two stages. When a URL is built, the plugin and
 * module keys and a wrapped UrlBuilder go to the common code. When the resource is served, locale
 * and prefixes are read back from the query parameters and the common code's translation is
 * returned.
 */
package com.almworks.structure.compat.i18n;

import com.atlassian.webresource.api.transformer.TransformerParameters;
import com.atlassian.webresource.spi.transformer.TransformerUrlBuilder;
import com.atlassian.webresource.spi.transformer.UrlReadingWebResourceTransformer;
import com.atlassian.webresource.spi.transformer.WebResourceTransformerFactory;

public class I18nTransformerJ10 implements WebResourceTransformerFactory {
  private final I18nTransformerCommon myI18NTransformerCommon;

  public I18nTransformerJ10(I18nTransformerCommon i18NTransformerCommon) {
    myI18NTransformerCommon = i18NTransformerCommon;
  }

  @Override
  public TransformerUrlBuilder makeUrlBuilder(com.atlassian.webresource.api.transformer.TransformerParameters transformerParameters) {
    // The keys are read from the captured parameters each time the framework invokes this builder,
    // not when the factory method runs.
    return urlBuilder -> {
      String pluginKey = transformerParameters.getPluginKey();
      String moduleKey = transformerParameters.getModuleKey();
      myI18NTransformerCommon.makeUrlBuilder(pluginKey, moduleKey, new UrlBuilderDelegateJ10(urlBuilder));
    };
  }

  @Override
  public UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters transformerParameters) {
    return (transformableResource, params) -> {
      String locale = params.get(QueryKeys.LOCALE);
      String prefixes = params.get(QueryKeys.PREFIXES);
      return myI18NTransformerCommon.getTranslation(prefixes, locale);
    };
  }
}
