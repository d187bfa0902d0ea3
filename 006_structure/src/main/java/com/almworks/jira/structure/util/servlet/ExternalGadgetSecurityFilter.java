/*
 * Servlet filter that steers the Content-Security-Policy and X-Frame-Options headers of HTTP
 * responses into a SecurityInterceptorEnhancer instead of setting them directly. One enhancer is
 * built per filter instance from the application link, cache and event services and is shut down
 * in destroy. Requests that are not HTTP pass through unchanged, and any exception is logged and
 * rethrown.
 */
package com.almworks.jira.structure.util.servlet;

import com.almworks.structure.commons.security.SecurityInterceptorEnhancer;
import com.almworks.structure.compat.bridge.JavaxServletBridges;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventPublisher;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalGadgetSecurityFilter implements Filter {
  private static final Logger logger = LoggerFactory.getLogger(ExternalGadgetSecurityFilter.class);

  private final SecurityInterceptorEnhancer myEnhancer;

  public ExternalGadgetSecurityFilter(ReadOnlyApplicationLinkService linkService, CacheManager cacheManager, EventPublisher eventPublisher) {
    myEnhancer = new SecurityInterceptorEnhancer("com.almworks.jira.structure", linkService, cacheManager, eventPublisher);
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    try {
      if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // Only setHeader is overridden, so addHeader and other header calls reach the response
        // unchanged. The enhancer receives bridges over the unwrapped httpResponse, so its own
        // header writes do not come back through this override.
        HttpServletResponseWrapper responseWrapper = new HttpServletResponseWrapper(httpResponse) {
          @Override
          public void setHeader(String name, String value) {
            if (StringUtils.equalsIgnoreCase(name, "Content-Security-Policy")) {
              myEnhancer.setContentSecurityPolicy(new JavaxServletBridges().forResponse(httpResponse), value);
            } else if (StringUtils.equalsIgnoreCase(name, "X-Frame-Options")) {
              myEnhancer.setXFrameOptions(new JavaxServletBridges().forRequest(request), new JavaxServletBridges().forResponse(httpResponse), value);
            } else {
              super.setHeader(name, value);
            }
          }
        };
        // Replays headers already present on the response through the wrapper before the chain
        // runs, so the enhancer sees them. If a header is absent, getHeader returns null and that
        // null is passed on.
        Arrays.asList("Content-Security-Policy", "X-Frame-Options").forEach(headerName -> {
          // Transfer JIRA's original headers
          responseWrapper.setHeader(headerName, httpResponse.getHeader(headerName));
        });
        chain.doFilter(request, responseWrapper);
      } else {
        chain.doFilter(request, response);
      }
    } catch (Exception e) {
      logger.error("Unexpected exception in servlet filter", e);
      throw e;
    }
  }

  @Override
  public void destroy() {
    // Logs at warn level using the filter's toString before the enhancer is released.
    logger.warn("{} stopping", this);
    myEnhancer.destroy();
  }
}
