/*
 * Builds REST/XML views of Jira users for clients, each holding a user key, login name, display
 * name and profile and avatar links. The fromUserKey overloads look up the user by key and derive
 * the name and URLs, falling back to a localized anonymous name and avatar when the key is null or
 * finds no user. fromPermissionSubject applies this to user subjects only, and
 * buildRestUserForGadget makes a lighter form with no URLs.
 */
package com.almworks.structure.commons.rest.data;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.util.CommonUtil;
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
    // The base URL and anonymous avatar are computed per call here; the four-argument overload
    // lets callers that build many users pass them in once.
    String baseUrl = StructureUtil.getBaseUrl();
    String anonymousAvatarUrl = CommonUtil.getAnonymousAvatarUrl(baseUrl);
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
        // An inactive user's display name is wrapped in a localized message that receives the
        // plain display name as its argument.
        ru.displayName = user.isActive() ? user.getDisplayName() : i18nHelper.getText("s.ext.it.user.summary.inactive", user.getDisplayName());
        // Encoding makes the name safe in a query string, for example "x y&z" becomes "x+y%26z".
        String encodedUsername = URLEncoder.encode(ru.name, "UTF-8");
        ru.profileUrl = baseUrl + "/secure/ViewProfile.jspa?name=" + encodedUsername;
        // The avatar link uses the raw user key as ownerId, unlike the profile link, which uses
        // the encoded login name.
        ru.avatarUrl = baseUrl + "/secure/useravatar?ownerId=" + userKey;
      } else {
        // The key did not resolve to a user: the key is kept but the name shows as anonymous and
        // profileUrl stays null.
        ru.name = ru.displayName = i18nHelper.getText("s.generic.anonymous.fullname");
        ru.avatarUrl = anonymousAvatarUrl;
      }
      return ru;
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this exception is not expected from the encode
      // call.
      throw new AssertionError(e);
    }
  }

  @NotNull
  public static RestUser anonymousRestUser(I18nHelper i18nHelper, String anonymousAvatarUrl) {
    RestUser ru = new RestUser();
    // The key is an empty string rather than null, and profileUrl is left null.
    ru.userKey = "";
    ru.name = ru.displayName = i18nHelper.getText("s.generic.anonymous.fullname");
    ru.avatarUrl = anonymousAvatarUrl;
    return ru;
  }

  @Nullable
  public static RestUser fromPermissionSubject(PermissionSubject subject, ApplicationUser user, @NotNull StructurePluginHelper helper) {
    // Group, project role and anyone subjects have no single user to show, so the caller gets
    // null.
    if (!(subject instanceof PermissionSubject.JiraUser))
      return null;
    String userKey = ((PermissionSubject.JiraUser)subject).getUserKey();
    return fromUserKey(userKey, user, helper);
  }

  @NotNull
  public static RestUser buildRestUserForGadget(@Nullable ApplicationUser user) {
    // Every field ends up non-null, with the URLs always empty, so the result carries no links.
    RestUser ru = new RestUser();
    if (user != null) {
      ru.userKey = StructureUtil.nn(StructureUtil.getUserKey(user));
      ru.name = StructureUtil.nn(user.getName());
      ru.displayName = StructureUtil.nn(user.getDisplayName());
    } else {
      ru.displayName = "";
      ru.name = "";
      ru.userKey = "";
    }
    ru.profileUrl = "";
    ru.avatarUrl = "";

    return ru;
  }
}
