/*
 * Wraps the response of an HTTPS request for which SecurityInterceptorEnhancer.hasOurCookie is
 * true, so that just before a redirect is sent, CookieAttributeAppender is asked to add the
 * SameSite=None and Secure attributes. Every other request goes down the chain with its original
 * response.
 */
package com.almworks.structure.confluence.helper.security;

import com.almworks.structure.commons.security.CookieAttributeAppender;
import com.almworks.structure.commons.security.CookieAttributeAppender.CookieAttribute;
import com.almworks.structure.commons.security.SecurityInterceptorEnhancer;
import com.almworks.structure.compat.bridge.JavaxServletBridges;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SameSiteCookieAttributeFilter implements Filter {

  /**
   * An instance field rather than a static one, which the non-static inner wrapper reads through
   * its outer instance.
   */
  private final Logger logger = LoggerFactory.getLogger(SameSiteCookieAttributeFilter.class);

  /**
   * The filter keeps no configuration, so there is nothing to set up.
   */
  public void init(@NotNull FilterConfig filterConfig) {
  }

  /**
   * All four conditions must hold to wrap; the instanceof checks also make the later
   * HttpServletResponse cast and the request bridge valid, and the scheme is compared ignoring
   * case.
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

    // only https requests that carry our SSO cookies are handled
    if("https".equalsIgnoreCase(request.getScheme()) &&
       response instanceof HttpServletResponse &&
       request instanceof HttpServletRequest &&
       SecurityInterceptorEnhancer.hasOurCookie(new JavaxServletBridges().forRequest(request))) {

      // set SameSite=None + Secure
      chain.doFilter(request, new SameSiteCookieWrapper((HttpServletResponse) response));

    } else {

      // proceed as is
      chain.doFilter(request, response);

    }

  }

  /**
   * No resources are held, so there is nothing to release.
   */
  public void destroy() {}

  // appends SameSite=None and Secure cookie attributes when a redirect is sent
  private class SameSiteCookieWrapper extends HttpServletResponseWrapper {

    @NotNull
    private final HttpServletResponse myResponse;

    public SameSiteCookieWrapper(@NotNull HttpServletResponse response) {
      super(response);
      myResponse = response;
    }

    @Override
    public void sendRedirect(String location) throws IOException {
      // The attributes are appended before delegating because sendRedirect commits the response,
      // after which headers can no longer change; only redirects get this treatment, not other
      // ways of completing the response.
      logger.debug("sendRedirect(String) called");
      CookieAttributeAppender.appendCookieAttributes(new JavaxServletBridges().forResponse(myResponse), CookieAttribute.SAME_SITE_NONE, CookieAttribute.SECURE);
      super.sendRedirect(location);
    }

  }

}
