/*
 * Base for menu link factories that supplies two pieces of request data: the JIRA base URL, read
 * from the Velocity request context, and the current HTTP request. Subclasses build their links
 * from these, and init is left empty.
 */
package com.almworks.jira.structure.webelements.menu;

import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;

abstract class AbstractLinkFactory implements SimpleLinkFactory {
  protected static final Logger logger = LoggerFactory.getLogger(StructureBoardLinkFactory.class);

  protected final VelocityRequestContextFactory myVelocityRequestContextFactory;

  public AbstractLinkFactory(VelocityRequestContextFactory velocityRequestContextFactory) {
    myVelocityRequestContextFactory = velocityRequestContextFactory;
  }

  @Override
  public void init(@Nonnull SimpleLinkFactoryModuleDescriptor descriptor) {
  }

  /**
   * The request context is fetched again on every call, so the URL always matches the request
   * being served.
   */
  protected String getBaseUrl() {
    VelocityRequestContext requestContext = myVelocityRequestContextFactory.getJiraVelocityRequestContext();
    return requestContext.getBaseUrl();
  }

  @Nullable
  protected HttpServletRequest getRequest(@Nullable Map<String, Object> contextMap) {
    if (contextMap != null) {
      Object value = contextMap.get("request");
      if (value instanceof HttpServletRequest) {
        return (HttpServletRequest) value;
      }
    }
    HttpServletRequest request = ServletActionContext.getRequest();
    if (request != null) {
      return request;
    }
    logger.error(this + " cannot proceed without request");
    return null;
  }
}
