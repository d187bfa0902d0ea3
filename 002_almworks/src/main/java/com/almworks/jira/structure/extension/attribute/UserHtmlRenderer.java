package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders a user as the cells of user-valued generic item fields show it: the small avatar with a hover
 * over the user name, followed by the display name.
 */
public class UserHtmlRenderer {
  private final AvatarService myAvatarService;
  private final JiraAuthenticationContext myAuthenticationContext;

  public UserHtmlRenderer(AvatarService avatarService, JiraAuthenticationContext authenticationContext) {
    myAvatarService = avatarService;
    myAuthenticationContext = authenticationContext;
  }

  /**
   * @param view the attribute spec's "view" parameter, as the providers pass it on; every view gets the same html
   */
  @NotNull
  public String render(@NotNull ApplicationUser user, @Nullable String view) {
    // Both names are HTML-encoded before use: the name goes into the rel and alt attributes, the
    // display name into the text.
    String name = Util.htmlEncode(user.getName());
    String displayName = Util.htmlEncode(user.getDisplayName());
    // The avatar URL is asked for as the logged-in user sees it.
    URI avatarUrl = myAvatarService.getAvatarURL(myAuthenticationContext.getLoggedInUser(), user, Avatar.Size.SMALL);
    // Without an avatar URL only the name is shown.
    if (avatarUrl == null)
      return String.format("<span class=\"user-hover\" rel=\"%s\">%s</span>", name, displayName);
    // The positional %2$s puts the encoded name into both rel and alt. The URL is encoded too,
    // since it goes into the src attribute.
    return String.format("<span class=\"user-hover\" rel=\"%2$s\">" +
        "<span class=\"s-user-group-icon aui-avatar aui-avatar-xsmall\">" +
        "<span class=\"aui-avatar-inner\"><img src=\"%1$s\" alt=\"%2$s\"></span>" +
        "</span>%3$s</span>", Util.htmlEncode(avatarUrl.toString()), name, displayName);
  }
}
