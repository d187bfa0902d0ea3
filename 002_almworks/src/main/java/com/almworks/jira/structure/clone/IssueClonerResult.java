/*
 * Collects the outcome of one clone run: a success flag, messages in the order added, and a map
 * from each original issue id to its clone's id. Mutators are package-private, so only code in
 * this package fills it in, while the public getters hand out copies.
 */
package com.almworks.jira.structure.clone;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Issue clone service operation result
 *
 */

public class IssueClonerResult {
  private boolean mySuccess;
  private final List<IssueClonerMessage> myMessages = Lists.newArrayList();
  private final Map<Long, Long> myNewIssueIds = Maps.newHashMap();

  void setSuccess(boolean success) {
    mySuccess = success;
  }

  public boolean isSuccess() {
    return mySuccess;
  }

  void clearMessages() {
    myMessages.clear();
  }

  void addMessage(IssueClonerMessage message) {
    myMessages.add(message);
  }

  @NotNull
  public List<IssueClonerMessage> getMessages() {
    // A fresh copy, so callers cannot change the stored list and later messages do not appear in a
    // list already returned.
    return Lists.newArrayList(myMessages);
  }

  void addNewIssueId(long oldId, long newId) {
    myNewIssueIds.put(oldId, newId);
  }

  @NotNull
  public Map<Long, Long> getNewIssueIds() {
    return Maps.newHashMap(myNewIssueIds);
  }

  /**
   * Null for an id that was never recorded; recording the same original twice keeps the last new
   * id.
   */
  public Long getNewIssueId(Long originalId) {
    return myNewIssueIds.get(originalId);
  }
}
