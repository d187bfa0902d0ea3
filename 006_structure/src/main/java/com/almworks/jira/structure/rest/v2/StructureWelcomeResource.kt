/*
 * Serves a search endpoint for structures. A blank query returns the current user's recent
 * structures, and any other query returns the structures the user can view whose names match it.
 * Both branches convert each structure to a REST object with an HTML-encoded name. Both cap the
 * list at LIMIT and report the full count as total.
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
import com.google.common.collect.ImmutableMap
import org.apache.commons.lang3.StringUtils
import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

@Path("/structureWelcome")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class StructureWelcomeResource @Inject constructor(
    helper: StructurePluginHelper,
    private val recentsManager: StructureRecentsManager,
    private val structureManager: StructureManager
) : AbstractStructurePluginResource(helper) {

    @GET
    @Path("/search")
    fun getStructures(@QueryParam("query") query: String?): Response {
        val user = StructureAuth.getUser()
        // Blank covers null, empty and whitespace-only queries, so all of them fall back to the
        // recents list.
        if (StringUtils.isBlank(query)) {
            val recents = recentsManager.getRecentStructures(user)
                .map { item -> item.let { structure ->
                    RestStructure.fromStructure(structure)?.apply {
                        name = Util.HTML_ENCODE.apply(name)
                    }
                } }
            // total is the size before truncation, so 14 recents give 10 results and a total of
            // 14.
            return ok(ImmutableMap.of("result", recents.take(LIMIT), "total", recents.size))
        } else {
            val nameSearcher = NameSearcher(query)
            val structures = structureManager.getAllStructures(PermissionLevel.VIEW)
                .filter { nameSearcher.matches(it.name) }
                .map { item ->
                    RestStructure.fromStructure(item)?.apply {
                        // Matches are first wrapped in the control-character markers, then the
                        // whole name is encoded, then the markers become bold tags. For example,
                        // "Sprint Board" with "Board" marked yields "Sprint <b>Board</b>". The
                        // bold tags survive while the rest of the name stays escaped.
                        name = Util.HTML_ENCODE.apply(nameSearcher.wrapMatchHtml(name, MATCH_START, MATCH_END))
                            .replace(MATCH_START, "<b>")
                            .replace(MATCH_END, "</b>")
                    }
                }
            return ok(ImmutableMap.of("result", structures.take(LIMIT), "total", structures.size))
        }
    }

    companion object {
        const val LIMIT = 10
        /**
         * The replacement after encoding relies on these markers passing through HTML_ENCODE
         * unchanged.
         */
        private const val MATCH_START = "\u0001"
        private const val MATCH_END = "\u0002"
    }
}
