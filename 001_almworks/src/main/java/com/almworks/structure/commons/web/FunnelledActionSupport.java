/*
 * Base for web actions that send every entry point through one run wrapper. doExecute and
 * doDefault run the subclass action with the XSRF flag cleared, while doApply runs it after the
 * framework's XSRF check and records that, so requireXsrfChecked can reject other entry points.
 * run maps a StructureException to an ERROR result and a root-cause StructureStoppedException to
 * DISABLED, setting the flag that isStopped reports. Static helpers read single request parameters
 * from the current ActionContext.
 */
package com.almworks.structure.commons.web;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.google.common.base.Throwables;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import webwork.action.ActionContext;
import webwork.action.ResultException;

public abstract class FunnelledActionSupport extends JiraWebActionSupport {
  public static final String SECURITY_BREACH = "securitybreach";
  public static final String DISABLED = "disabled";

  private boolean myStopped;
  private boolean myDefaultReturnUrlSet;
  private boolean myXsrfChecked;

  /**
   * Only a case-insensitive "true" yields true; absent or other values give false.
   */
  protected static boolean getBoolean(String name) {
    return "true".equalsIgnoreCase(StructureUtil.getSingleParameter(ActionContext.getParameters(), name));
  }

  protected static long getLong(String name) {
    return StructureUtil.nnl(StructureUtil.getSingleParameterLong(ActionContext.getParameters(), name));
  }

  protected static String getString(String name) {
    return StructureUtil.getSingleParameter(ActionContext.getParameters(), name);
  }

  /**
   * A null from the parameter lookup becomes 0.
   */
  protected static int getInt(String name) {
    Integer value = StructureUtil.getSingleParameterInteger(ActionContext.getParameters(), name);
    return value == null ? 0 : value;
  }

  /**
   * Replaces a request-supplied return URL only if an earlier call already set one; with no
   * returnUrl, the first call sets it and later calls overwrite it.
   */
  protected void setDefaultReturnUrl(String returnUrl) {
    if (myDefaultReturnUrlSet || getReturnUrl() == null) {
      myDefaultReturnUrlSet = true;
      setReturnUrl(returnUrl);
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

  public final String doDefault() throws ResultException {
    return doExecute();
  }

  /**
   * checkStopped is tested first, so a subclass can return DISABLED without running the action.
   */
  protected String run(@NotNull Action action) throws ResultException {
    if (checkStopped()) {
      myStopped = true;
      return DISABLED;
    }
    try {
      return action.action();
    } catch (StructureException e) {
      throw new ResultException(ERROR, e.getLocalizedMessage());
    } catch (Throwable t) {
      // The stopped exception may arrive wrapped, so the root cause is checked; anything else is
      // rethrown unchanged.
      if (Throwables.getRootCause(t) instanceof StructureStoppedException) {
        myStopped = true;
        throw new ResultException(DISABLED, "Structure plugin is not ready");
      }
      throw t;
    }
  }

  private String runAction() throws ResultException {
    return run(this::action);
  }

  protected boolean checkStopped() {
    return false;
  }

  @FunctionalInterface public interface Action { String action() throws StructureException, ResultException; }

  protected abstract String action() throws ResultException;

  protected boolean isExecuted() {
    return getBoolean("execute");
  }

  /**
   * Called from action to require that the request came in through doApply.
   */
  protected void requireXsrfChecked() throws ResultException {
    if (!myXsrfChecked) throw new ResultException(SECURITY_BREACH);
  }

  public boolean hasError(String field) {
    Map errors = getErrors();
    return errors != null && errors.containsKey(field);
  }

  /**
   * The value is HTML-encoded here, which is why the result is marked HtmlSafe; a missing map or
   * entry gives an empty string.
   */
  @HtmlSafe
  public String getErrorHtml(String field) {
    Map errors = getErrors();
    if (errors == null) return "";
    Object v = errors.get(field);
    if (v == null) return "";
    return htmlEncode(String.valueOf(v));
  }

  protected void checkAdmin() throws ResultException {
    if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) throw new ResultException(SECURITY_BREACH);
  }

  protected void checkSystemAdmin() throws ResultException {
    if (!hasGlobalPermission(GlobalPermissionKey.SYSTEM_ADMIN)) throw new ResultException(SECURITY_BREACH);
  }

  public String getRedirect() {
    // This is only an assert, so a blank return URL goes unchecked when assertions are disabled.
    assert StringUtils.isNotBlank(getReturnUrl());
    return getRedirect(getReturnUrl());
  }

  public WebResourceManager getWebResourceManager() {
    return JiraComponents.getComponent(WebResourceManager.class);
  }

  public boolean isStopped() {
    return myStopped;
  }
}
