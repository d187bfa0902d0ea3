package com.almworks.structure.pages.settings;

import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The integrations, kept in the host's application properties under {@link #PROPERTY} as
 * "id=applicationLinkId,..." (so a host's seed can hold them too).
 */
public class IntegrationSettingsManagerImpl implements IntegrationSettingsManager {
  public static final String PROPERTY = "com.almworks.structure.pages.integrations";

  private final ApplicationProperties myProperties;
  private final List<BaseIntegrationSettingsListener> myListeners = new CopyOnWriteArrayList<>();

  public IntegrationSettingsManagerImpl(ApplicationProperties properties) {
    myProperties = properties;
  }

  @Nullable
  @Override
  public IntegrationSettings getById(int id) {
    return load().get(id);
  }

  @Nullable
  @Override
  public IntegrationSettings getByApplication(@NotNull String applicationId) {
    // Every read parses the property afresh. Matching is case-sensitive; the lowest id wins if two
    // entries share a link.
    for (IntegrationSettings settings : load().values()) {
      if (settings.getApplicationId().equals(applicationId)) return settings;
    }
    return null;
  }

  @NotNull
  @Override
  public Iterable<IntegrationSettings> getAll() {
    return new ArrayList<>(load().values());
  }

  @Override
  public void addListener(@NotNull BaseIntegrationSettingsListener listener) {
    myListeners.add(listener);
  }

  /**
   * A new integration through the application link (ids are given in order from 1), or the one that already
   * goes through it.
   */
  @NotNull
  public IntegrationSettings add(@NotNull String applicationId) {
    IntegrationSettings settings;
    // The lock spans load to store so two adds cannot pick the same id; reads take no lock.
    synchronized (this) {
      TreeMap<Integer, IntegrationSettings> all = load();
      for (IntegrationSettings existing : all.values()) {
        if (existing.getApplicationId().equals(applicationId)) return existing;
      }
      // One above the highest id, e.g. {1, 3} gives 4; removing the highest id lets the next add
      // reuse it.
      int id = all.isEmpty() ? 1 : all.lastKey() + 1;
      settings = new IntegrationSettings(id, applicationId);
      all.put(id, settings);
      store(all);
    }
    // Listeners run after the lock is released and the change is stored; if one throws, the rest
    // are not told.
    for (BaseIntegrationSettingsListener listener : myListeners) listener.onSettingsAdded(settings);
    return settings;
  }

  /**
   * False when there is no integration with this id.
   */
  public boolean remove(int id) {
    IntegrationSettings settings;
    synchronized (this) {
      Map<Integer, IntegrationSettings> all = load();
      settings = all.remove(id);
      if (settings == null) return false;
      store(all);
    }
    for (BaseIntegrationSettingsListener listener : myListeners) listener.onSettingsRemoved(settings);
    return true;
  }

  @NotNull
  private TreeMap<Integer, IntegrationSettings> load() {
    TreeMap<Integer, IntegrationSettings> r = new TreeMap<>();
    String value = myProperties.getText(PROPERTY);
    if (value == null) return r;
    // E.g. "1=abc, 2=def" gives 1 to abc and 2 to def; application ids must hold no comma to read
    // back.
    for (String entry : value.split(",")) {
      int eq = entry.indexOf('=');
      // Skipped: no "=" or nothing before it.
      if (eq <= 0) continue;
      try {
        // A duplicate id keeps its last entry; an id past the int range is skipped.
        int id = Integer.parseInt(entry.substring(0, eq).trim());
        r.put(id, new IntegrationSettings(id, entry.substring(eq + 1).trim()));
      } catch (NumberFormatException e) {
        // not an integration
      }
    }
    return r;
  }

  private void store(Map<Integer, IntegrationSettings> all) {
    StringBuilder value = new StringBuilder();
    for (IntegrationSettings settings : all.values()) {
      if (value.length() > 0) value.append(',');
      value.append(settings.getId()).append('=').append(settings.getApplicationId());
    }
    myProperties.setText(PROPERTY, value.toString());
  }
}
