/*
 * Serves a JSON search over structures for the current user. A blank query returns that user's
 * recent structures with their names HTML-encoded. Any other query filters every structure the
 * user can view by name and marks the matched text in bold. Both branches cap the returned list at
 * LIMIT and report the uncapped count under "total".
 */
package com.almworks.jira.structure.rest.v2

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource
import com.almworks.jira.structure.structure.recent.StructureRecentsManager
import com.almworks.jira.structure.util.NameSearcher
import com.almworks.jira.structure.util.Util
import com.almworks.structure.commons.rest.data.RestStructure
import com.atlassian.jira.user.ApplicationUser
import com.google.common.collect.ImmutableMap
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import org.apache.commons.lang.StringUtils

@Path("/structureWelcome")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class StructureWelcomeResource(helper: StructurePluginHelper, private val myRecentsManager: StructureRecentsManager,
                               private val myStructureManager: StructureManager) : AbstractStructurePluginResource(helper) {
  @GET
  @Path("/search")
  fun getStructures(@QueryParam("query") query: String?): Response {
    val user: ApplicationUser? = StructureAuth.getUser()
    // isBlank is true for null, empty and whitespace-only input, so a missing or empty "query"
    // parameter lists recent structures.
    if (StringUtils.isBlank(query)) {
      val recentStructures = myRecentsManager.getRecentStructures(user)
      // When fromStructure yields null, the null entry stays in the list and is counted in the
      // total.
      val recents = recentStructures.map { RestStructure.fromStructure(it)?.apply { name = Util.HTML_ENCODE.apply(name) } }
      // "total" is measured before take, so 15 recents return 10 results and a total of 15.
      return ok(ImmutableMap.of("result", recents.take(LIMIT), "total", recents.size))
    }
    // The !! cannot fail here, because isBlank already ruled out null.
    val nameSearcher = NameSearcher(query!!)
    val structures = myStructureManager.getAllStructures(PermissionLevel.VIEW)
      .filter { nameSearcher.matches(it.name) }
      .map { RestStructure.fromStructure(it)?.apply { name = nameSearcher.wrapMatchHtml(name, "<b>", "</b>") } }
    // The name filter runs before conversion, so the total counts only matching structures the
    // user can view.
    return ok(ImmutableMap.of("result", structures.take(LIMIT), "total", structures.size))
  }

  companion object {
    const val LIMIT = 10
  }
}
