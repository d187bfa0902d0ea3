/*
 * Gathers display data for a job: ordered buttons, a localizable name key with arguments, and the
 * users it is visible to, all guarded by the instance lock.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StructureJobFeedback {
  /**
   * LinkedHashMap keeps buttons in insertion order; adding the same text again replaces its link
   * but keeps its position.
   */
  private final Map<String, String> myButtons = new LinkedHashMap<String, String>();
  private String myJobNameKey;
  private Object[] myJobNameArguments = new Object[0];
  private final List<User> myManagingUsers = new ArrayList<User>();

  public synchronized StructureJobFeedback addButton(String buttonText, String link) {
    myButtons.put(buttonText, link);
    return this;
  }

  public synchronized Map<String, String> getButtons() {
    // The copy lets callers iterate without holding the lock.
    return new LinkedHashMap<String, String>(myButtons);
  }

  public synchronized StructureJobFeedback setJobName(String key, Object ... arguments) {
    myJobNameKey = key;
    myJobNameArguments = arguments;
    return this;
  }

  public String getJobName(Locale locale) {
    String key;
    Object[] args;
    // Copies both fields under the lock, then formats outside it; a null or empty key yields an
    // empty name.
    synchronized (this) {
      key = myJobNameKey;
      args = myJobNameArguments;
    }
    if (key == null || key.length() == 0)
      return "";
    return Util.getText(locale, key, args);
  }

  public synchronized StructureJobFeedback addManagingUser(User aUser) {
    myManagingUsers.add(aUser);
    return this;
  }

  public synchronized boolean isVisibleTo(User aUser) {
    return myManagingUsers.contains(aUser);
  }
}
