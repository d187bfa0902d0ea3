/*
 * Collects feedback for a structure job: button labels with links, a job name given as an i18n key
 * with arguments, and the users allowed to see the job. Every method except getJobName is
 * synchronized on the instance, and the mutators return this for chaining.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.job.StructureJobFeedback;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DefaultStructureJobFeedback implements StructureJobFeedback {
  private final Map<String, String> myButtons = new LinkedHashMap<String, String>();

  private String myJobNameKey;

  private Object[] myJobNameArguments = new Object[0];

  private final List<User> myManagingUsers = new ArrayList<User>();

  private I18nHelper.BeanFactory myI18nFactory;

  @Override
  public synchronized StructureJobFeedback addButton(String buttonText, String link) {
    // Adding the same text again replaces its link but keeps the button's original position in
    // insertion order.
    myButtons.put(buttonText, link);
    return this;
  }

  public synchronized Map<String, String> getButtons() {
    // Returns a copy, so callers can iterate over it without holding the lock.
    return new LinkedHashMap<String, String>(myButtons);
  }

  @Override
  public synchronized StructureJobFeedback setJobName(String key, Object... args) {
    myJobNameKey = key;
    myJobNameArguments = args;
    return this;
  }

  public synchronized StructureJobFeedback setI18nFactory(I18nHelper.BeanFactory i18nFactory) {
    myI18nFactory = i18nFactory;
    return this;
  }

  public String getJobName(Locale locale) {
    String key;
    Object[] arguments;
    I18nHelper helper;
    // The fields are read together under the lock, and the text lookup then runs outside it.
    synchronized (this) {
      key = myJobNameKey;
      arguments = myJobNameArguments;
      helper = myI18nFactory == null ? null : myI18nFactory.getInstance(locale);
    }
    // A key that was never set, or an empty key, yields an empty string instead of a lookup.
    if (key == null || key.length() == 0)
      return "";
    // Without a factory, the locale-based StructureUtil lookup is used instead.
    if (helper == null)
      return StructureUtil.getText(locale, null, key, arguments);
    return helper.getText(key, arguments);
  }

  @Override
  public synchronized StructureJobFeedback addManagingUser(User user) {
    myManagingUsers.add(user);
    return this;
  }

  @Override
  public synchronized boolean isVisibleTo(User user) {
    // Membership is tested with User.equals; a user added twice stays in the list twice.
    return myManagingUsers.contains(user);
  }
}
