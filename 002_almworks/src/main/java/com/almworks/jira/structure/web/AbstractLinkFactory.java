/*
 * Base for Jira simple link factories. It supplies two services they share: the Jira base URL,
 * taken from the velocity request context, and the current HTTP request. Subclasses implement
 * getLinks, and init does nothing.
 */
package com.almworks.jira.structure.web;

import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;

public abstract class AbstractLinkFactory implements SimpleLinkFactory {
  protected static final Logger logger = LoggerFactory.getLogger(StructureBoardLinkFactory.class);
  protected final VelocityRequestContextFactory myVelocityRequestContextFactory;

  public AbstractLinkFactory(VelocityRequestContextFactory velocityRequestContextFactory) {
    myVelocityRequestContextFactory = velocityRequestContextFactory;
  }

  @Override
  public void init(SimpleLinkFactoryModuleDescriptor descriptor) {
  }

  protected String getBaseUrl() {
    VelocityRequestContext requestContext = myVelocityRequestContextFactory.getJiraVelocityRequestContext();
    return requestContext.getBaseUrl();
  }

  /**
   * Prefers the object stored under "request" in the context map, then falls back to the WebWork
   * servlet action context. When neither has a request it logs an error and returns null, so
   * callers must handle null.
   */
  protected HttpServletRequest getRequest(Map<String, Object> contextMap) {
    if (contextMap != null) {
      Object request = contextMap.get("request");
      if (request instanceof HttpServletRequest)
        return (HttpServletRequest) request;
    }
    HttpServletRequest servletRequest = ServletActionContext.getRequest();
    if (servletRequest != null)
      return servletRequest;
    logger.error("" + this + " cannot proceed without request");
    return null;
  }
}
