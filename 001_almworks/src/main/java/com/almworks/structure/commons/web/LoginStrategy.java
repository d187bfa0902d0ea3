/*
 * Chooses between embedded and explicit login from a dark-feature property, matched
 * case-insensitively against the constant names.
 */
package com.almworks.structure.commons.web;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.structure.commons.util.CommonUtil;

import java.util.Arrays;

/**
 * Login mode support.
 */
public enum LoginStrategy {
  EMBEDDED, EXPLICIT;

  public static LoginStrategy getStrategy() {
    String name = DarkFeatures.getProperty("structure.jira.login.strategy", "auto");
    // Any unmatched value, including the default "auto", falls back on the Jira version signature:
    // below 100200 gives EMBEDDED, otherwise EXPLICIT.
    return Arrays.stream(LoginStrategy.values())
      .filter(s -> s.name().equalsIgnoreCase(name))
      .findFirst().orElseGet(() -> CommonUtil.getJiraVersionSignature() < 100200 ? EMBEDDED : EXPLICIT);
  }
}
