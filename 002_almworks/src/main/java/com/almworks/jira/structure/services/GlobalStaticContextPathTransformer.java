/*
 * Rewrites CSS served as a web resource so that links starting with /s/en_US carry the servlet
 * context path of the current request, and serves the result as CSS. When there is no current
 * request or its context path is empty, the original resource is returned untouched.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.i18n.GeneratedResource;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.servlet.DownloadException;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalStaticContextPathTransformer implements WebResourceTransformer {
  private static final Logger log = LoggerFactory.getLogger(GlobalStaticContextPathTransformer.class);
  private static final String CSS = "text/css";
  private static final String LINK_START = "/s/en_US";

  @Override
  public DownloadableResource transform(Element configElement, ResourceLocation location, String filePath, DownloadableResource original) {
    HttpServletRequest request = ExecutingHttpRequest.get();
    String contextPath = request == null ? "" : request.getContextPath();
    if (contextPath.isEmpty()) {
      return original;
    }
    byte[] bytes = transform0(original, contextPath);
    if (bytes == null) {
      // If the original cannot be streamed, an empty CSS body is served in its place.
      return new GeneratedResource(CSS, ArrayUtils.EMPTY_BYTE_ARRAY, 0, "0");
    } else {
      // The current time is truncated to whole seconds, e.g. 12,345 ms becomes 12,000. The tag is
      // the hex form of the content's array hash.
      long now = (System.currentTimeMillis() / 1000) * 1000;
      return new GeneratedResource(CSS, bytes, now, Integer.toHexString(Arrays.hashCode(bytes)));
    }
  }

  private static byte[] transform0(DownloadableResource original, String contextPath) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      original.streamResource(baos);
      String text = baos.toString("UTF-8");
      // Every occurrence gets the prefix: with context path /jira, /s/en_US/x.png becomes
      // /jira/s/en_US/x.png. The pattern has no regex metacharacters, so it matches literally.
      text = text.replaceAll(LINK_START, contextPath + LINK_START);
      return text.getBytes("UTF-8");
    } catch (DownloadException e) {
      log.warn("Cannot transform global-static", e);
      return null;
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch cannot be reached.
      throw new AssertionError();
    }
  }
}
