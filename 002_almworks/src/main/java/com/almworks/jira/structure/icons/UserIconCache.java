/*
 * Wraps the user's profile picture in nested avatar spans inside a user-hover span. Positional
 * format arguments let the one HTML-encoded user name serve both as the hover span's rel and as
 * the image's alt.
 */
package com.almworks.jira.structure.icons;

import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserManager;

import org.jetbrains.annotations.NotNull;

public class UserIconCache extends AbstractUserIconCache {

  public UserIconCache(AvatarManager avatarManager, UserManager userManager) {
    super(avatarManager, userManager);
  }

  @Override
  protected String renderHtml(@NotNull ApplicationUser user, String iconUri) {
    return String.format("<span class=\"user-hover\" rel=\"%2$s\">" +
        "<span class=\"s-user-group-icon aui-avatar aui-avatar-xsmall\">" +
        "<span class=\"aui-avatar-inner\"><img src=\"%1$s\" alt=\"%2$s\"></span>" +
        "</span></span>", iconUri, Util.htmlEncode(user.getName()));
  }
}
