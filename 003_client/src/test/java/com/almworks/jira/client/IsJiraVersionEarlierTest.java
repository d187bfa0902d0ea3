package com.almworks.jira.client;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.sal.api.ApplicationProperties;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class IsJiraVersionEarlierTest {
  private static IsJiraVersionEarlier running(String version, String major, String minor) {
    IsJiraVersionEarlier condition = new IsJiraVersionEarlier(new ApplicationProperties() {
      public String getBaseUrl() { return null; }
      public String getVersion() { return version; }
    });
    // Leaving out majorVersion lets the test check that init refuses it.
    condition.init(major == null ? Map.of("minorVersion", minor) : Map.of("majorVersion", major, "minorVersion", minor));
    return condition;
  }

  @Test
  void onlyAStrictlyLowerMajorMinorIsEarlier() {
    // Only major and minor are compared; the patch number, 3 in 9.12.3, is ignored.
    assertTrue(running("9.12.3", "9", "13").shouldDisplay(Map.of()));
    assertTrue(running("8.20.0", "9", "0").shouldDisplay(Map.of()));
    assertFalse(running("9.12.3", "9", "12").shouldDisplay(Map.of()));
    assertFalse(running("10.0.0", "9", "13").shouldDisplay(Map.of()));
    assertThrows(PluginParseException.class, () -> running("9.12.3", null, "1"));
    // An unparsable host version fails while the condition is built or initialised, before
    // shouldDisplay is called.
    assertThrows(IllegalStateException.class, () -> running("unknown", "9", "1"));
  }
}
