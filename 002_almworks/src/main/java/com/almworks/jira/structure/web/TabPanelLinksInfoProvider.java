/*
 * Adapts a user, request and i18n helper to IssueLinksInfoProvider so tab panel templates can
 * fetch issue operations and translated text. Both methods delegate: operations come from
 * Util.getIssueOperations for the stored user and request, and text comes from the stored
 * I18nHelper.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.util.I18nHelper;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class TabPanelLinksInfoProvider implements IssueLinksInfoProvider {
  private final ApplicationUser myUser;
  private final HttpServletRequest myRequest;
  private final I18nHelper myI18nBean;

  public TabPanelLinksInfoProvider(ApplicationUser user, HttpServletRequest request, I18nHelper i18n) {
    myUser = user;
    myRequest = request;
    myI18nBean = i18n;
  }

  @Override
  public List<SimpleLink> getIssueOperations() {
    return Util.getIssueOperations(myUser, myRequest);
  }

  @Override
  public String getText(String key) {
    return myI18nBean.getText(key);
  }
}
