/*
 * Supplies issue operation links and text by key, with the text marked @HtmlSafe so templates
 * output it unescaped.
 */
package com.almworks.jira.structure.web;

import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.List;

public interface IssueLinksInfoProvider {
  List<SimpleLink> getIssueOperations();

  @HtmlSafe
  String getText(String key);
}
