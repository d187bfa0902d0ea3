package com.almworks.structure.compat.webelements;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The web-resource condition of both host versions carries "not available to this user" in the
 * resource URL and reads it back when the resource is served.
 */
class StructureAvailableToUserConditionTest {
  @Test
  void hostNineConditionHidesResourcesFromUserWithoutAccess() {
    // The URL builder records only query-string entries, and shouldDisplay reads them back through
    // url::get.
    Map<String, String> url = new HashMap<>();
    StructureAvailableToUserConditionJ9 denied = new StructureAvailableToUserConditionJ9(() -> false);
    denied.addToUrl(new com.atlassian.plugin.webresource.url.UrlBuilder() {
      public void addToQueryString(String key, String value) { url.put(key, value); }
      public void addToHash(String name, Object value) {}
    });
    // A user without access adds exactly s_disabled=y, and shouldDisplay must then return false.
    assertEquals(Map.of("s_disabled", "y"), url);
    assertFalse(denied.shouldDisplay(url::get));

    Map<String, String> allowedUrl = new HashMap<>();
    StructureAvailableToUserConditionJ9 allowed = new StructureAvailableToUserConditionJ9(() -> true);
    allowed.addToUrl(new com.atlassian.plugin.webresource.url.UrlBuilder() {
      public void addToQueryString(String key, String value) { allowedUrl.put(key, value); }
      public void addToHash(String name, Object value) {}
    });
    // A user with access adds nothing. The missing key, read as null, must still mean display.
    assertTrue(allowedUrl.isEmpty());
    assertTrue(allowed.shouldDisplay(allowedUrl::get));
  }

  @Test
  void hostTenConditionHidesResourcesFromUserWithoutAccess() {
    Map<String, String> url = new HashMap<>();
    StructureAvailableToUserConditionJ10 denied = new StructureAvailableToUserConditionJ10(() -> false);
    denied.addToUrl(new com.atlassian.webresource.api.url.UrlBuilder() {
      public void addToQueryString(String key, String value) { url.put(key, value); }
      public void addToHash(String name, Object value) {}
    });
    // For the host-10 condition only the round trip is checked, not the exact key.
    assertFalse(denied.shouldDisplay(url::get));
    assertTrue(new StructureAvailableToUserConditionJ10(() -> true).shouldDisplay(new HashMap<String, String>()::get));
  }
}
