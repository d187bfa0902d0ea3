/*
 * Sends Content-Security-Policy and X-Frame-Options values, whenever downstream code writes them
 * with setHeader, to a SecurityInterceptorEnhancer instead of the raw response. Each HTTP request
 * gets an anonymous response wrapper that matches header names ignoring case. For macro-browser
 * iframe and gadget URLs, an X-Frame-Options value is passed on as a CSP value, and other URLs
 * send it to the enhancer's X-Frame-Options setter. Only setHeader is overridden, so headers added
 * by other means, and non-HTTP traffic, pass through as is. The enhancer lives as long as the
 * filter and is released in destroy.
 */
package com.almworks.structure.confluence.helper.servlet;

import com.almworks.structure.commons.security.SecurityInterceptorEnhancer;
import com.almworks.structure.compat.bridge.JavaxServletBridges;
import com.atlassian.annotations.VisibleForTesting;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventPublisher;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityFilter implements Filter {
  private static final Logger logger = LoggerFactory.getLogger(SecurityFilter.class);
  /**
   * Plugin key handed to the enhancer by the public constructor.
   */
  private static final String CONFLUENCE_HELPER_PLUGIN_KEY = "com.almworks.structure.confluence.helper";
  private final SecurityInterceptorEnhancer myEnhancer;

  /**
   * Lets tests supply their own enhancer instead of building one from Atlassian services.
   */
  @VisibleForTesting
  SecurityFilter(SecurityInterceptorEnhancer enhancer) {
    myEnhancer = enhancer;
  }

  public SecurityFilter(ReadOnlyApplicationLinkService linkService, CacheManager cacheManager,
      EventPublisher eventPublisher)
  {
    myEnhancer = new SecurityInterceptorEnhancer(CONFLUENCE_HELPER_PLUGIN_KEY, linkService, cacheManager, eventPublisher);
  }

  public void doFilter(final ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    // Any exception from the chain, including IOException and ServletException, is logged here and
    // rethrown.
    try {
      if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
        final HttpServletResponse httpResponse = (HttpServletResponse) response;
        // The wrapper captures request and httpResponse, which is why the request parameter is
        // final.
        chain.doFilter(request, new HttpServletResponseWrapper(httpResponse) {
          @Override
          public void setHeader(String name, String value) {
            // A Content-Security-Policy value set through setHeader goes to the CSP setter; for
            // macro-browser iframe and gadget URLs, so does an X-Frame-Options value.
            if (StringUtils.equalsIgnoreCase(name, "Content-Security-Policy")
                || (StringUtils.equalsIgnoreCase(name, "X-Frame-Options") && shouldEnforceCSPHeader((HttpServletRequest) request))) {
              myEnhancer.setContentSecurityPolicy(new JavaxServletBridges().forResponse(httpResponse), value);
            } else if (StringUtils.equalsIgnoreCase(name, "X-Frame-Options")) {
              // Here the request is not a macro-browser iframe or gadget URL, so the enhancer gets
              // both request and response along with the X-Frame-Options value.
              myEnhancer.setXFrameOptions(new JavaxServletBridges().forRequest(request), new JavaxServletBridges().forResponse(httpResponse), value);
            } else {
              super.setHeader(name, value);
            }
          }
        });
      } else {
        chain.doFilter(request, response);
      }
    } catch (Exception e) {
      logger.error("Unexpected exception in servlet filter", e);
      // Since the try body can only throw IOException, ServletException or unchecked exceptions,
      // rethrowing e keeps the declared throws clause valid.
      throw e;
    }
  }

  // CSP is enforced for macro browser iframes and gadget requests
  private boolean shouldEnforceCSPHeader(HttpServletRequest request) {
    // getRequestURL excludes the query string, so only scheme, host and path are matched; a null
    // URL makes the result false.
    final Optional<String> url = Optional.ofNullable(request.getRequestURL()).map(StringBuffer::toString);
    return url.isPresent()
            && (isMacroBrowserIframe(url.get()) || isGadgetPluginRequest(url.get()));
  }

  private boolean isGadgetPluginRequest(String url) {
    // Plain substring test, for example a URL ending in /plugins/servlet/gadgets/ifr matches.
    return url.contains("/plugins/servlet/gadgets");
  }

  private boolean isMacroBrowserIframe(String url) {
    // Matches blank.html anywhere in the URL, not only as the last path segment.
    return url.contains("blank.html");
  }

  public void init(FilterConfig filterConfig) {
  }

  public void destroy() {
    logger.warn("{} stopping", this);
    // Releases the enhancer that the constructor created or that was injected.
    myEnhancer.destroy();
  }
}
