/*
 * Turns a Jira user into icon HTML for IconCache. A null user, or a user whose profile cannot be
 * found, gets the anonymous avatar image. Otherwise the small-size profile picture URI goes to the
 * subclass's renderHtml. Cache keys are user keys, and every null user shares the empty-string
 * key.
 */
package com.almworks.jira.structure.icons;

import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractUserIconCache extends IconCache<ApplicationUser> {
  private final AvatarManager myAvatarManager;
  private final UserManager myUserManager;

  public AbstractUserIconCache(AvatarManager avatarManager, UserManager userManager) {
    myAvatarManager = avatarManager;
    myUserManager = userManager;
  }

  @NotNull
  @Override
  public String calculateIconHtml(@Nullable ApplicationUser user, AttributeContext context) {
    if (user == null) {
      return getAnonymousIconHtml(context);
    }

    // the avatar URL is taken from the user profile
    final UserProfile profile = myUserManager.getUserProfile(user.getUsername());
    if (profile == null) {
      return getAnonymousIconHtml(context);
    }

    // The same pixel count is passed for width and height, so the requested picture is square at
    // the small avatar size.
    final int size = Avatar.Size.SMALL.getPixels();
    final String iconUri = profile.getProfilePictureUri(size, size).toString();

    return renderHtml(user, iconUri);
  }

  /**
   * Subclasses receive a non-null user and the profile picture URI as a string, and return the
   * complete HTML.
   */
  protected abstract String renderHtml(@NotNull ApplicationUser user, String iconUri);

  @NotNull
  @Override
  public String getKey(@Nullable ApplicationUser user, AttributeContext context) {
    return user == null ? "" : user.getKey();
  }

  /**
   * Builds the anonymous image from the context's base URL and the anonymous avatar id; for
   * example, avatar id 10123 gives "<base>/secure/useravatar?avatarId=10123&size=small".
   */
  private String getAnonymousIconHtml(AttributeContext context) {
    return String.format("<img src=\"%s/secure/useravatar?avatarId=%d&size=small\">",
        context.getBaseUrl(), JiraFieldUtils.getAnonymousAvatarId(context, myAvatarManager));
  }
}
