/*
 * Lazily caches the instance default locale and the set of navigable field ids in static volatile
 * fields, which callers read through static getters. Each getter reads its field once, computes
 * the value on a miss and stores it. Two threads racing on a miss may both compute, and the last
 * write stays. The component instance drops both values when constructed, when started, on each
 * ping, on a general configuration update event and on clearCaches, after which the next getter
 * call recomputes.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.web.action.admin.GeneralConfigurationUpdatedEvent;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Caches some configuration data in static fields.
 * Cached values are dropped on configuration update events and on timed pings.
 */
public class JiraConfigurationCache extends LifecycleAwareComponent implements Pinger.Pingable, CachingComponent {
  private volatile static Locale ourCachedJiraDefaultLocale = null;
  private volatile static Set<String> ourCachedFieldIds = null;

  private final EventPublisher myEventPublisher;
  private final Pinger myPinger;

  public JiraConfigurationCache(EventPublisher eventPublisher, Pinger pinger) {
    myEventPublisher = eventPublisher;
    myPinger = pinger;
    clearStaticCaches();
  }

  @NotNull
  public static Locale getJiraDefaultLocale() {
    Locale locale = ourCachedJiraDefaultLocale;
    if (locale == null) {
      // Assigns the local as well, so the value returned is the one just computed even if another
      // thread clears the field in between.
      ourCachedJiraDefaultLocale = (locale = StructureUtil.getJiraDefaultLocale());
    }
    return locale;
  }

  @NotNull
  public static Set<String> getAvailableFieldIds() {
    Set<String> fieldIds = ourCachedFieldIds;
    if (fieldIds == null) {
      try {
        Set<NavigableField> fields = ComponentAccessor.getFieldManager().getAllAvailableNavigableFields();
        fieldIds = fields.stream().map(Field::getId).collect(Collectors.toSet());
      } catch (FieldException e) {
        // A failure is not cached, so the next call tries to load the fields again.
        return Collections.emptySet();
      }
      ourCachedFieldIds = fieldIds;
    }
    return fieldIds;
  }

  @Override
  protected void startComponent() {
    myEventPublisher.register(this);
    // Registers for pings with an interval of 300000, five minutes if read as milliseconds; each
    // ping clears both cached values.
    myPinger.ping(this, 5L * 60L * 1000L);
    // Clears again on start, dropping anything cached between construction and start.
    clearStaticCaches();
  }

  @Override
  protected void stopComponent() {
    myPinger.stopPinging(this);
    myEventPublisher.unregister(this);
  }

  @Override
  public void clearCaches() {
    clearStaticCaches();
  }

  public static void clearStaticCaches() {
    ourCachedJiraDefaultLocale = null;
    ourCachedFieldIds = null;
  }

  /**
   * Nothing is cached per user, so there is nothing to drop here.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {

  }

  @Override
  public boolean ping(long now) throws Exception {
    clearCaches();
    return true;
  }

  @EventListener
  public void onConfigurationEvent(GeneralConfigurationUpdatedEvent e) {
    // General configuration changes may affect the default locale
    clearCaches();
  }
}
