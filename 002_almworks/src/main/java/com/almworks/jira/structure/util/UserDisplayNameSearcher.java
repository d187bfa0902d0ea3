package com.almworks.jira.structure.util;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.text.Collator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Finds users by their display name, ignoring case and accents.
 */
public class UserDisplayNameSearcher {
  private final UserManager myUserManager;

  public UserDisplayNameSearcher(UserManager userManager) {
    myUserManager = userManager;
  }

  @NotNull
  public List<ApplicationUser> getUsersByDisplayName(String displayName) {
    // Blank input finds no one, rather than matching users whose names are blank.
    if (StringUtils.isBlank(displayName)) return java.util.Collections.emptyList();
    Collator collator = Collator.getInstance(Locale.ROOT);
    // PRIMARY strength ignores case and accents: "cafe" matches "Café".
    collator.setStrength(Collator.PRIMARY);
    String name = displayName.trim();
    // Scans every user on each call. Both names are trimmed before they are compared.
    return myUserManager.getAllApplicationUsers().stream()
      .filter(u -> u.getDisplayName() != null && collator.equals(u.getDisplayName().trim(), name))
      .collect(Collectors.toList());
  }
}
