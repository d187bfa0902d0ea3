/*
 * Connects the shared i18n transformer logic to the web-resource transformer factory API. For each
 * resource, the URL builder passes the plugin and module keys and a wrapped URL builder to the
 * common code. When the resource is served, the transformer reads the locale and prefixes back
 * from the query and returns the common code's translation as the resource.
 */
package com.almworks.structure.compat.i18n;

import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.transformer.TransformableResource;
import com.atlassian.plugin.webresource.transformer.TransformerParameters;
import com.atlassian.plugin.webresource.transformer.TransformerUrlBuilder;
import com.atlassian.plugin.webresource.transformer.UrlReadingWebResourceTransformer;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformerFactory;
import com.atlassian.plugin.webresource.url.UrlBuilder;

public class I18nTransformerJ9 implements WebResourceTransformerFactory {
  private final I18nTransformerCommon myI18NTransformerCommon;

  public I18nTransformerJ9(I18nTransformerCommon i18nTransformerBase) {
    myI18NTransformerCommon = i18nTransformerBase;
  }

  @Override
  public TransformerUrlBuilder makeUrlBuilder(TransformerParameters parameters) {
    return new TransformerUrlBuilder() {
      @Override
      public void addToUrl(UrlBuilder urlBuilder) {
        // The keys are read each time a URL is built, from the parameters captured when this
        // builder was created.
        String pluginKey = parameters.getPluginKey();
        String moduleKey = parameters.getModuleKey();
        myI18NTransformerCommon.makeUrlBuilder(pluginKey, moduleKey, new UrlBuilderDelegateJ9(urlBuilder));
      }
    };
  }

  @Override
  public UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters parameters)
  {
    return new UrlReadingWebResourceTransformer() {
      @Override public DownloadableResource transform(TransformableResource transformableResource, QueryParams params)
      {
        // These values come only from the request query, so they must be stored under the same
        // QueryKeys on the URL-building side.
        String locale = params.get(QueryKeys.LOCALE);
        String prefixes = params.get(QueryKeys.PREFIXES);

        return myI18NTransformerCommon.getTranslation(prefixes, locale);
      }
    };
  }
}
