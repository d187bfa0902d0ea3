/*
 * Base for web actions that sends its three entry points, doExecute, doApply and doDefault,
 * through runAction into the subclass's action method. It records whether the call came through
 * the XSRF-checked doApply, so action code can demand that with requireXsrfChecked. It turns a
 * failure rooted in StructureStoppedException into a DISABLED result and marks the action stopped.
 * Static helpers read single request parameters from the webwork ActionContext.
 */
package com.almworks.jira.structure.api2g.web;

import com.almworks.jira.structure.api2g.StructureStoppedException;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.google.common.base.Throwables;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

import webwork.action.ActionContext;
import webwork.action.ResultException;

public abstract class FunnelledActionSupport extends JiraWebActionSupport {
  public static final String SECURITY_BREACH = "securitybreach";
  public static final String DISABLED = "disabled";
  private boolean myStopped = false;

  private boolean myDefaultReturnUrlSet = false;
  private boolean myXsrfChecked = false;

  /**
   * True only for "true" in any letter case; any other value, null included, gives false.
   */
  protected static boolean getBoolean(String param) {
    return "true".equalsIgnoreCase(StructureUtil.getSingleParameter(ActionContext.getParameters(), param));
  }

  protected static long getLong(String param) {
    return StructureUtil.nnl(StructureUtil.getSingleParameterLong(ActionContext.getParameters(), param));
  }

  protected static String getString(String param) {
    return StructureUtil.getSingleParameter(ActionContext.getParameters(), param);
  }

  /**
   * A null result becomes 0.
   */
  protected static int getInt(String param) {
    Integer i = StructureUtil.getSingleParameterInteger(ActionContext.getParameters(), param);
    return i == null ? 0 : i;
  }

  /**
   * Sets the URL when there is no return URL yet, or when the current one was set here. Defaults A
   * then B leave B, but a return URL that was already present is kept.
   */
  protected void setDefaultReturnUrl(String url) {
    if (myDefaultReturnUrlSet || getReturnUrl() == null) {
      myDefaultReturnUrlSet = true;
      setReturnUrl(url);
    }
  }

  public final String doExecute() throws ResultException {
    myXsrfChecked = false;
    return runAction();
  }

  @RequiresXsrfCheck
  public final String doApply() throws ResultException {
    myXsrfChecked = true;
    return runAction();
  }

  /**
   * Goes through doExecute, so it also counts as unchecked.
   */
  public final String doDefault() throws ResultException {
     return doExecute();
  }
  
  private String runAction() throws ResultException {
    try {
      return action();
    } catch (Throwable e) {
      // Testing the root cause means a wrapped StructureStoppedException still yields DISABLED;
      // any other throwable is rethrown unchanged.
      if (Throwables.getRootCause(e) instanceof StructureStoppedException) {
        myStopped = true;
        throw new ResultException(DISABLED, "Structure plugin is not ready");
      }
      throw e;
    }
  }

  protected abstract String action() throws ResultException;

  protected boolean isExecuted() {
    return getBoolean("execute");
  }

  /**
   * Call from action() before changing state; fails with SECURITY_BREACH unless entry was through
   * doApply.
   */
  protected void requireXsrfChecked() throws ResultException {
    if (!myXsrfChecked)
      throw new ResultException(SECURITY_BREACH);
  }

  public boolean hasError(String key) {
    Map errors = getErrors();
    return errors != null && errors.containsKey(key);
  }
  
  @HtmlSafe
  public String getErrorHtml(String key) {
    // Empty string when there is no error map or no entry for the key, otherwise the HTML-encoded
    // message.
    Map errors = getErrors();
    if (errors == null)
      return "";
    Object messageObj = errors.get(key);
    if (messageObj == null)
      return "";
    else
      return htmlEncode(String.valueOf(messageObj));
  }

  protected void checkAdmin() throws ResultException {
    // 0: JIRA administer permission
    if (!hasPermission(0)) {
      throw new ResultException(SECURITY_BREACH);
    }
  }

  protected void checkSystemAdmin() throws ResultException {
    // 44: JIRA system administer permission
    if (!hasPermission(44)) {
      throw new ResultException(SECURITY_BREACH);
    }
  }

  public String getRedirect() {
    // The check runs only with assertions enabled.
    assert StringUtils.isNotBlank(getReturnUrl());
    return getRedirect(getReturnUrl());
  }

  public WebResourceManager getWebResourceManager() {
    return ComponentAccessor.getComponent(WebResourceManager.class);
  }

  public boolean isStopped() {
    return myStopped;
  }
}
