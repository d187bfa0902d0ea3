/*
 * Serves JSON GET endpoints under /space. One lists the spaces the current user holds any of the
 * requested permissions on, optionally trimmed to chosen fields; the other looks up a single space
 * by key. The list path parses permission names into RestPermission, queries SpaceManager once per
 * permission through SpacesQueryBridge, merges the results and converts each Space into a
 * RestSpace before the projection. The single lookup goes through the API SpaceService instead and
 * reads the homepage id from a content reference.
 */
package com.almworks.structure.confluence.helper.rest.jakarta;

import com.almworks.structure.confluence.helper.compat.SpacesQueryBridge;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.reference.Reference;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.jetbrains.annotations.Nullable;

@Path("/space")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@AnonymousSiteAccess
public class SpaceResource extends AbstractResource {
  private final SpaceManager mySpaceManager;
  private final SpaceService mySpaceService;
  private final SpacesQueryBridge mySpacesQueryBridge;

  @Inject
  public SpaceResource(SpaceManager spaceManager, SpaceService spaceService,
                       SpacesQueryBridge spacesQueryBridge) {
    mySpaceManager = spaceManager;
    mySpaceService = spaceService;
    mySpacesQueryBridge = spacesQueryBridge;
  }

  @GET
  public Response getAllSpaces(@QueryParam("permission") List<String> permissionParams,
                               @QueryParam("fields") List<String> fields) {
    List<RestPermission> permissions = new ArrayList<>();
    // Names match the enum constants regardless of case, e.g. "modify" gives MODIFY; the first
    // unknown name ends the request with BAD_REQUEST before any space is fetched.
    for (String permission : permissionParams) {
      RestPermission spacePermission = EnumUtils.getEnum(RestPermission.class, permission.toUpperCase());
      if (spacePermission == null) {
        return error(Response.Status.BAD_REQUEST, Collections.singletonMap("message", "Invalid permission requested: " + permission));
      }
      permissions.add(spacePermission);
    }

    List<RestSpace> spaces = new ArrayList<>();
    for (Space space : fetchSpaces(permissions)) {
      spaces.add(RestSpace.fromSpace(space));
    }

    // The field names are collected into a set, so a name repeated in the query has no extra
    // effect.
    return ok(Collections.singletonMap("spaces", getSpaceResponseEntities(spaces, new HashSet<>(fields))));
  }

  @GET
  @Path("/{key}")
  public Response getSpace(@PathParam("key") String spaceKey) {
    com.atlassian.confluence.api.model.content.Space space =
            mySpaceService.find(new Expansion[0]).withKeys(spaceKey).fetchOrNull();
    // A key that matches no space gives NOT_FOUND, with the key echoed in the message.
    if (space == null) return error(Response.Status.NOT_FOUND,
            Collections.singletonMap("message", "Space not found: " + spaceKey));

    return ok(new RestSpace(space.getId(),
            space.getKey(),
            space.getName(),
            getSpaceHomepageId(space)));
  }

  @Nullable
  private Long getSpaceHomepageId(com.atlassian.confluence.api.model.content.Space space) {
    Reference<Content> homeRef = space.getHomepageRef();
    // A space without a homepage yields null, which RestSpace carries as a null home.
    if (!homeRef.exists()) return null;
    return ((ContentId) space.getHomepageRef().getIdProperty(Content.IdProperties.id)).asLong();
  }

  private Collection<Space> fetchSpaces(List<RestPermission> permissions) {
    // Without any permission parameter the list holds the spaces the user can view.
    if (permissions.isEmpty()) return fetchSpacesByPermission(RestPermission.VIEW);
    // A LinkedHashSet merges the per-permission lists, keeping first-seen order and dropping
    // spaces equal to one already added, so a space returned for both VIEW and ADMIN appears once.
    Set<Space> spaces = new LinkedHashSet<>();
    for (RestPermission rp : permissions) spaces.addAll(fetchSpacesByPermission(rp));
    return spaces;
  }

  private List<Space> fetchSpacesByPermission(RestPermission permission) {
    ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    // SpacesQueryBridge scopes the query to the current user, and the enum's Confluence permission
    // string filters the spaces.
    SpacesQuery query = mySpacesQueryBridge.forUser(SpacesQuery.newQuery(), user)
            .withPermission(permission.mySpacePermission).build();
    ListBuilder<Space> spaces = mySpaceManager.getSpaces(query);
    // Reading the range from 0 to the available size fetches every matching space in one call.
    return spaces.getRange(0, spaces.getAvailableSize());
  }

  private List<?> getSpaceResponseEntities(List<RestSpace> spaces, Set<String> fields) {
    // With no fields requested, the full RestSpace objects are returned unchanged.
    if (fields.isEmpty()) return spaces;

    List<Map<String, Object>> projections = new ArrayList<>();
    ObjectMapper objectMapper = new ObjectMapper();
    for (RestSpace space : spaces) {
      // Each RestSpace is turned into a map of its public fields and then cut to the requested
      // names, e.g. fields {"key", "name"} leave only those two entries; names matching no field
      // add nothing.
      Map<String, Object> projection = objectMapper.convertValue(space, Map.class);
      projection.keySet().retainAll(fields);
      projections.add(projection);
    }
    return projections;
  }

  /**
   * Response shape for a space, where home holds the homepage id or null when the space has none.
   */
  public static class RestSpace {
    public long id;
    public String key;
    public String name;
    public Long home;

    public RestSpace() {
    }

    public RestSpace(long id, String key, String name, Long home) {
      this.id = id;
      this.key = key;
      this.name = name;
      this.home = home;
    }

    static RestSpace fromSpace(Space space) {
      Long home = space.getHomePage() != null ? space.getHomePage().getId() : null;
      return new RestSpace(space.getId(), space.getKey(), space.getName(), home);
    }
  }

  /**
   * Permission names accepted in the request, each mapped to the Confluence space permission
   * string used to filter the spaces query.
   */
  public enum RestPermission {
    VIEW("VIEWSPACE"),
    MODIFY("EDITSPACE"),
    ADMIN("SETSPACEPERMISSIONS");

    private final String mySpacePermission;

    RestPermission(String spacePermission) {
      mySpacePermission = spacePermission;
    }
  }
}
