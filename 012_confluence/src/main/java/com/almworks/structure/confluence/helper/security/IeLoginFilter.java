/*
 * Servlet filter that, when SecurityInterceptorEnhancer finds its cookie on the request, has it
 * set the compact privacy policy on the response, then always hands the request on down the chain.
 */
package com.almworks.structure.confluence.helper.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter sets the compact privacy policy header on responses to requests that carry our cookie.
 */
public class IeLoginFilter implements Filter {
  private static final Logger log = LoggerFactory.getLogger(IeLoginFilter.class);

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    // Any exception here, including a ClassCastException for a non-HTTP request or response, is
    // only logged, so setting the policy can never stop the request.
    try {
      if (SecurityInterceptorEnhancer.hasOurCookie((HttpServletRequest) request)) {
        SecurityInterceptorEnhancer.setCompactPrivacyPolicy((HttpServletResponse) response);
      } else {
        log.info("Not setting compact privacy policy: no our cookie");
      }
    } catch (Exception e) {
        log.warn("failed to set compact privacy policy for login");
    }
    // Runs after the policy step whether it succeeded, was skipped or failed.
    chain.doFilter(request, response);
  }

  @Override
  public void destroy() {
    log.warn(this + " stopping");
  }
}
