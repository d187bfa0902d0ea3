/*
 * Stores one help-content record as JSON under a single property key and reads it back.
 * getHelpContent parses the property, saveHelpContent serializes into it, and clearHelpContent
 * writes null to it. startComponent registers a statistics source that reads the same property on
 * each call and reports only whether a record is present. HelpContent carries a title, a content
 * body and user keys; it resolves the keys into Contact wrappers around RestUser and turns the
 * content into HTML.
 */
package com.almworks.jira.structure.welcome;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.rest.data.RestUser;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HelpContentManager extends LifecycleAwareComponent {
  /**
   * Shared by the getter, the setter, the clear method and the statistics source, so all four see
   * the same stored value.
   */
  static final String WELCOME_SCREEN_HELP = "welcomeScreen.help";

  private final PropertyService myPropertyService;
  private final StructureStatisticsManager myStatisticsManager;

  public HelpContentManager(PropertyService propertyService, StructureStatisticsManager statisticsManager) {
    myPropertyService = propertyService;
    myStatisticsManager = statisticsManager;
  }

  @Nullable
  public HelpContent getHelpContent() {
    final String json = myPropertyService.getString(WELCOME_SCREEN_HELP, null);
    // Returns null when nothing is stored under the key; otherwise the JSON is parsed back into a
    // HelpContent.
    return json != null ? StructureUtil.fromJson(json, HelpContent.class) : null;
  }

  public void saveHelpContent(@NotNull HelpContent helpContent) {
    myPropertyService.set(WELCOME_SCREEN_HELP, StructureUtil.toJson(helpContent));
  }

  public void clearHelpContent() {
    myPropertyService.set(WELCOME_SCREEN_HELP, null);
  }

  @Override
  public void startComponent() {
    // The lambda re-reads the property each time it is invoked, so later saves and clears show up
    // in the statistics.
    myStatisticsManager.addStatisticSource(() -> {
      final String json = myPropertyService.getString(WELCOME_SCREEN_HELP, null);
      if (json == null) {
        return Collections.emptyMap();
      } else {
        // Only the presence of help content is reported, as the value 1.0; title, content and
        // contacts never reach the statistics.
        return ImmutableMap.of("helpTipsDefined", 1d);
      }
    });
  }

  /**
   * Unknown fields are ignored, so stored JSON with extra properties still parses.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class HelpContent {
    public final String title;
    public final String content;
    public final List<String> contactKeys;

    @JsonCreator
    public HelpContent(@JsonProperty("title") String title, @JsonProperty("content") String content, @JsonProperty("contactKeys") List<String> contactKeys) {
      this.title = title;
      this.content = content;
      this.contactKeys = contactKeys;
    }

    public @NotNull List<Contact> getContacts(StructurePluginHelper helper) {
      // A null key list, as from JSON without "contactKeys", gives an empty list rather than
      // failing.
      if (contactKeys == null) return Collections.emptyList();
      return contactKeys.stream().map(key -> {
        final ApplicationUser user = StructureUtil.getUserByKey(key);
        return new Contact(RestUser.fromUserKey(key, user, helper));
      }).collect(Collectors.toList());
    }

    public String getContentHtml(@Nullable JiraRendererPlugin renderer) {
      // Without a renderer the raw content is HTML-escaped, so any markup in it shows as literal
      // text.
      return renderer != null ? renderer.render(content, null) : Util.htmlEncode(content);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      HelpContent that = (HelpContent) o;
      // Value equality over all three fields, kept consistent with hashCode below.
      return Objects.equals(title, that.title) &&
        Objects.equals(content, that.content) &&
        Objects.equals(contactKeys, that.contactKeys);
    }

    @Override
    public int hashCode() {
      return Objects.hash(title, content, contactKeys);
    }
  }

  public static class Contact {
    public final RestUser myUser;

    public Contact(RestUser restUser) {
      myUser = restUser;
    }

    public String getName() {
      return myUser.name;
    }

    public String getKey() {
      return myUser.userKey;
    }

    public String getDisplayName() {
      return myUser.displayName;
    }

    public String getAvatarUrl() {
      return myUser.avatarUrl;
    }

    public String getProfileUrl() {
      return myUser.profileUrl;
    }
  }
}
