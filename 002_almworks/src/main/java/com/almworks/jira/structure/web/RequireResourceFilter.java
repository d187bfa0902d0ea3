/*
 * A servlet filter that asks the web resource manager to require one configured resource on each
 * request, then passes the request down the chain. The name comes from the "resource" init
 * parameter, read once in init and kept in a field for doFilter.
 */
package com.almworks.jira.structure.web;

import com.atlassian.plugin.webresource.WebResourceManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requires a given webResource
 */
public class RequireResourceFilter implements Filter {
  private static final Logger logger = LoggerFactory.getLogger(RequireResourceFilter.class);

  private final WebResourceManager myWebResourceManager;
  private String myResourceName;

  public RequireResourceFilter(WebResourceManager webResourceManager) {
    myWebResourceManager = webResourceManager;
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // A missing parameter is only logged, not thrown, so the filter still starts and later
    // requires nothing.
    myResourceName = filterConfig.getInitParameter("resource");
    if (myResourceName == null)
      logger.error(this + " is initialized without resource parameter");
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    String name = myResourceName;
    if (name != null)
      myWebResourceManager.requireResource(name);
    // The chain always continues, whether or not a resource was required.
    filterChain.doFilter(servletRequest, servletResponse);
  }

  @Override
  public void destroy() {
  }
}
