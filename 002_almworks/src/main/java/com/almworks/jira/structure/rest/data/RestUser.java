/*
 * Builds the serialized picture of a JIRA user: key, login name, display name, profile and avatar
 * URLs. The short fromUserKey overload gathers the base URL, the anonymous avatar URL and an
 * I18nHelper for the given user, then defers to the full overload, which resolves the key. A null
 * key, or one that matches no user, falls back to the localized anonymous name and avatar.
 * fromPermissionSubject applies the same path to user subjects only.
 */
package com.almworks.jira.structure.rest.data;

import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement
public class RestUser {
  @XmlElement
  public String name;

  @XmlElement
  public String userKey;

  @XmlElement
  public String displayName;

  @XmlElement
  public String profileUrl;

  @XmlElement
  public String avatarUrl;

  @NotNull
  public static RestUser fromUserKey(String userKey, User user) {
    String baseUrl = StructureUtil.getBaseUrl();
    String anonymousAvatarUrl = Util.getAnonymousAvatarUrl(baseUrl);
    // The helper is created for the passed user, so the anonymous name comes out in that user's
    // language.
    I18nHelper i18nHelper = ComponentAccessor.getI18nHelperFactory().getInstance(JiraUsers.from(user));
    return fromUserKey(userKey, ComponentAccessor.getUserManager(), baseUrl, anonymousAvatarUrl, i18nHelper);
  }

  @NotNull
  public static RestUser fromUserKey(String userKey, UserManager userManager, String baseUrl,
      String anonymousAvatarUrl, I18nHelper i18nHelper)
  {
    try {
      if (userKey == null) {
        // A null key yields the anonymous user, whose userKey is the empty string.
        return anonymousRestUser(i18nHelper, anonymousAvatarUrl);
      } else {
        RestUser ru = new RestUser();
        ru.userKey = userKey;
        User user = StructureUtil.getUserByKey(userKey);
        if (user != null) {
          ru.name = user.getName();
          ru.displayName = user.getDisplayName();
          // URLEncoder turns spaces into '+', so a name "a b" becomes "a+b" in the profile link.
          String encodedUsername = URLEncoder.encode(ru.name, "UTF-8");
          ru.profileUrl = baseUrl + "/secure/ViewProfile.jspa?name=" + encodedUsername;
          ru.avatarUrl = baseUrl + "/secure/useravatar?ownerId=" + userKey;
        } else {
          // A key with no matching user keeps its userKey but shows the anonymous name and avatar,
          // with profileUrl left null.
          ru.name = ru.displayName = i18nHelper.getText("s.generic.anonymous.fullname");
          ru.avatarUrl = anonymousAvatarUrl;
        }
        return ru;
      }
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is a charset every JVM must support, so this branch is not reached in practice.
      throw new AssertionError(e);
    }
  }

  @NotNull
  public static RestUser anonymousRestUser(I18nHelper i18nHelper, String anonymousAvatarUrl) {
    RestUser ru;
    ru = new RestUser();
    ru.userKey = "";
    ru.name = ru.displayName = i18nHelper.getText("s.generic.anonymous.fullname");
    ru.avatarUrl = anonymousAvatarUrl;
    return ru;
  }

  @Nullable
  public static RestUser fromPermissionSubject(PermissionSubject subject, User user) {
    // Group, role and anyone subjects, and a null subject, return null because the instanceof
    // check fails.
    if (!(subject instanceof PermissionSubject.JiraUser)) {
      return null;
    }
    final String userKey = ((PermissionSubject.JiraUser) subject).getUserKey();
    return fromUserKey(userKey, user);
  }

}
