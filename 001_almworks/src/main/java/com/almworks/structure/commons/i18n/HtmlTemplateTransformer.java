/*
 * Turns each HTML template resource into JavaScript as it is served, by wrapping the next resource
 * in the transformer chain and rewriting its text through HtmlTemplateConverter. The factory hands
 * out two pieces: a URL builder that leaves the resource URL unchanged, and a transformer that
 * runs the conversion. Conversion warnings and a template file that yields no ids are logged, but
 * the converted text is still served.
 */
package com.almworks.structure.commons.i18n;

import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.transformer.CharSequenceDownloadableResource;
import com.atlassian.plugin.webresource.transformer.TransformableResource;
import com.atlassian.plugin.webresource.transformer.TransformerParameters;
import com.atlassian.plugin.webresource.transformer.TransformerUrlBuilder;
import com.atlassian.plugin.webresource.transformer.UrlReadingWebResourceTransformer;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformerFactory;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts HTML templates into JS code.
 */
public class HtmlTemplateTransformer implements WebResourceTransformerFactory {
  private static final Logger logger = LoggerFactory.getLogger(HtmlTemplateTransformer.class);

  /**
   * The builder adds no parameters, so the resource URL does not depend on this transformer.
   */
  public TransformerUrlBuilder makeUrlBuilder(final TransformerParameters transformerParameters) {
    return new TransformerUrlBuilder() {
      public void addToUrl(UrlBuilder urlBuilder) {
      }
    };
  }

  public UrlReadingWebResourceTransformer makeResourceTransformer(final TransformerParameters transformerParameters) {
    return new UrlReadingWebResourceTransformer() {
      @Override
      public DownloadableResource transform(final TransformableResource transformableResource, final QueryParams params) {
        final DownloadableResource originalResource = transformableResource.nextResource();
        final ResourceLocation rl = transformableResource.location();
        // The name is null when there is no location. It is passed to the converter and also
        // appears in the warning text, so that warning may read "in null".
        final String resourceName = rl == null ? null : rl.getLocation();
        return new CharSequenceDownloadableResource(originalResource) {
          @Override
          protected CharSequence transform(CharSequence original) {
            // This runs on the text of the wrapped original resource, and the converter's result
            // replaces that text entirely.
            HtmlTemplateConverter.HtmlTemplateJs templateJs = HtmlTemplateConverter.convert(original, resourceName);
            for (String warning : templateJs.getWarnings())
              logger.warn(warning);
            // An empty id set is only reported; the result is still returned rather than the
            // original text.
            if (templateJs.getIds().isEmpty())
              logger.warn("no HTML templates found in " + resourceName);
            return templateJs.getResult();
          }

          @Override
          public String getContentType() {
            // The output is always labelled as JavaScript, whatever the content type of the source
            // resource.
            return "text/javascript";
          }
        };
      }
    };
  }
}
