/*
 * Turns a stored resource key or item identity into a REST payload that is either a user or a
 * named non-user resource. The string-key path parses the key, resolves it to an item identity and
 * hands it to the identity path. A key that cannot be parsed or resolved becomes a localized
 * placeholder name. The type string, "user" or "tempo", lets clients tell the two subclasses
 * apart.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.commons.rest.data.RestUser
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.resources.GanttResource
import com.almworks.structure.gantt.resources.ServerResourceValueSerializer
import com.almworks.structure.gantt.rest.data.sandbox.avatarUrl
import com.atlassian.jira.util.I18nHelper
import com.atlassian.sal.api.user.UserManager

import java.net.URLEncoder

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@Suppress("PropertyName")
sealed class RestResource(val type: String) {

  companion object {
    fun of(resourceKey: String, userManager: UserManager, resourceUtilityService: ResourceUtilityService, i18n: I18nHelper): RestResource {
      // This is null when the key fails to parse or its resource cannot be resolved to an
      // identity.
      val resource = ServerResourceValueSerializer.parse(resourceKey)?.let { resourceUtilityService.resolveItemIdentity(it.resourceKey) }
      return if (resource != null) of(resource, userManager) else Tempo(i18n.getText("s.gantt.sandbox.history.dialog.emptyResourceName"))
    }

    fun of(resourceIdentity: ItemIdentity, userManager: UserManager): RestResource {
      // A null string id throws here, so callers must pass identities that carry one.
      val resourceKey = resourceIdentity.stringId!!
      // Only the user item type becomes User; every other item type is treated as an encoded name
      // and decoded.
      return when (resourceIdentity.itemType) {
        "com.almworks.jira.structure:type-user" -> User(user(resourceKey, userManager))
        else -> Tempo(GanttResource.decode(resourceKey))
      }
    }

    fun user(userKey: String, userManager: UserManager): RestUser {
      // With no matching user, the name, display name and profile link all fall back to the raw
      // key.
      val username = StructureUtil.getUserByKey(userKey)?.username
      val userProfile = userManager.getUserProfile(username)
      return RestUser().also {
        it.name = username ?: userKey
        it.avatarUrl = userProfile.avatarUrl()
        // A missing profile leaves the display name as the key.
        it.displayName = userProfile?.fullName ?: userKey
        // The name is URL-encoded as UTF-8, so a key "a b" yields "name=a+b".
        it.profileUrl = StructureUtil.getBaseUrl() + "/secure/ViewProfile.jspa?name=" + URLEncoder.encode(username ?: userKey, "UTF-8")
      }
    }
  }

  @XmlRootElement
  @XmlAccessorType(XmlAccessType.FIELD)
  class User : RestResource {
    /**
     * This holds the user's name, avatar, display name and profile link as built by user().
     */
    val user: RestUser

    constructor(user: RestUser) : super("user") {
      this.user = user
    }
  }

  @XmlRootElement
  @XmlAccessorType(XmlAccessType.FIELD)
  class Tempo : RestResource {
    /**
     * This is the decoded resource name, or the localized placeholder when resolution failed.
     */
    val name: String

    constructor(name: String) : super("tempo") {
      this.name = name
    }
  }

}
