/*
 * Builds the REST representation of a Jira user from a user key. The helper-based overload
 * resolves the base URL, the anonymous avatar URL and the viewer's I18nHelper, then delegates to
 * the explicit overload. A null key yields an anonymous entry with an empty key. A key with no
 * matching user keeps that key but takes the localized anonymous name and the anonymous avatar.
 * fromPermissionSubject() applies this only to user subjects.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.user.ApplicationUser;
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
  public static RestUser fromUserKey(String userKey, ApplicationUser user, @NotNull StructurePluginHelper helper) {
    String baseUrl = StructureUtil.getBaseUrl();
    String anonymousAvatarUrl = Util.getAnonymousAvatarUrl(baseUrl);
    // Localized texts come from the I18nHelper for the given user, so the anonymous name appears
    // in that user's language.
    return fromUserKey(userKey, baseUrl, anonymousAvatarUrl, helper.getI18n(user));
  }

  @NotNull
  public static RestUser fromUserKey(String userKey, String baseUrl, String anonymousAvatarUrl, I18nHelper i18nHelper) {
    try {
      if (userKey == null)
        return anonymousRestUser(i18nHelper, anonymousAvatarUrl);

      RestUser ru = new RestUser();
      ru.userKey = userKey;
      ApplicationUser user = StructureUtil.getUserByKey(userKey);
      if (user != null) {
        ru.name = user.getName();
        ru.displayName = user.getDisplayName();
        // URLEncoder uses form encoding, so a name such as "john doe" becomes "john+doe" in the
        // profile link.
        String encodedUsername = URLEncoder.encode(ru.name, "UTF-8");

        ru.profileUrl = baseUrl + "/secure/ViewProfile.jspa?name=" + encodedUsername;
        ru.avatarUrl = baseUrl + "/secure/useravatar?ownerId=" + URLEncoder.encode(userKey, "UTF-8");
      } else {
        // The original userKey is kept while the name fields fall back to the localized anonymous
        // text; profileUrl is left null.
        ru.name = ru.displayName = i18nHelper.getText("s.generic.anonymous.fullname");
        ru.avatarUrl = anonymousAvatarUrl;
      }
      return ru;
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported by the JVM, so this path is not expected to be reached.
      throw new AssertionError(e);
    }
  }

  @NotNull
  public static RestUser anonymousRestUser(I18nHelper i18nHelper, String anonymousAvatarUrl) {
    RestUser ru = new RestUser();
    // The empty string rather than null is used as the key for anonymous entries.
    ru.userKey = "";
    ru.name = ru.displayName = i18nHelper.getText("s.generic.anonymous.fullname");
    ru.avatarUrl = anonymousAvatarUrl;
    return ru;
  }

  @Nullable
  public static RestUser fromPermissionSubject(PermissionSubject subject, ApplicationUser user, @NotNull StructurePluginHelper helper) {
    // Group, project role and anyone subjects have no single user to describe, so callers get
    // null.
    if (!(subject instanceof PermissionSubject.JiraUser))
      return null;
    String userKey = ((PermissionSubject.JiraUser) subject).getUserKey();
    return fromUserKey(userKey, user, helper);
  }
}
