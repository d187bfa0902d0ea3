package com.almworks.jira.structure.darkfeature;

import com.almworks.jira.structure.api.util.JiraComponents;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The dark features kept in the host's application properties (read by
 * {@link com.almworks.jira.structure.api.darkfeature.DarkFeatures}, named {@code structure.*} and
 * {@code almworks.*}), as a backup saves and a restore sets them.
 */
public class DarkFeaturesHelper {
  private static final String[] PREFIXES = {"structure.", "almworks."};

  /** The keys of the dark features set in the application properties. */
  public static List<String> listKeys() {
    List<String> keys = new ArrayList<>();
    ApplicationProperties properties = JiraComponents.getApplicationProperties();
    // When the application properties are unavailable, the list is empty.
    if (properties == null) return keys;
    for (String key : properties.getKeys()) {
      for (String prefix : PREFIXES) {
        if (key.startsWith(prefix)) {
          keys.add(key);
          // A key is added once, at the first matching prefix.
          break;
        }
      }
    }
    return keys;
  }

  /** Sets the dark features read from a backup. */
  public static void restoreValues(Map<String, String> values) {
    ApplicationProperties properties = JiraComponents.getApplicationProperties();
    // When the application properties are unavailable, nothing is restored.
    if (properties == null) return;
    for (Map.Entry<String, String> e : values.entrySet()) {
      // Keys are set as given, without being checked against PREFIXES. Properties missing from the
      // map are left unchanged.
      properties.setString(e.getKey(), e.getValue());
    }
  }
}
