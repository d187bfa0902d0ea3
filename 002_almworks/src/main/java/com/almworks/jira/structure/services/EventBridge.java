/*
 * Declares a service that supplies an issue listener and accepts reports of changed issue ids,
 * optionally with a servlet request.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongList;

import javax.servlet.ServletRequest;

public interface EventBridge {
  StructureIssueListener getIssueListener();

  void reportInterceptedIssuesChange(LongList issueIds, ServletRequest request);

  void reportUneventfulChanges(LongList issueIds);
}
