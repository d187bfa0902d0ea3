/*
 * Builds a REST-ready user record from a Jira user by combining its key and display name with a
 * profile page link and an avatar URL taken from the SAL user profile. The result is returned as
 * the RestResourceUser interface, not the concrete DTO.
 */
package com.almworks.structure.gantt.rest.data.resources

import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.gantt.rest.data.sandbox.avatarUrl
import com.atlassian.jira.user.ApplicationUser
import com.atlassian.sal.api.user.UserManager

import java.net.URLEncoder

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class ResourceUserInfoDto(
  override val name: String,
  override val userKey: String,
  override val displayName: String,
  override val profileUrl: String,
  override val avatarUrl: String
) : RestResourceUser {
  companion object {
    fun fromUser(user: ApplicationUser, userManager: UserManager): RestResourceUser {

      val profile = userManager.getUserProfile(user.username)
      // Uses the user's name when username is null; this one value fills both the name field and
      // the profile link.
      val username = user.username ?: user.name
      // The profile link is the base URL plus ViewProfile.jspa with the name form-encoded as
      // UTF-8, e.g. "a b" becomes "a+b".
      return ResourceUserInfoDto(
        username,
        user.key,
        user.displayName,
        StructureUtil.getBaseUrl() + "/secure/ViewProfile.jspa?name=" + URLEncoder.encode(username, "UTF-8"),
        profile.avatarUrl()
      )
    }
  }
}
