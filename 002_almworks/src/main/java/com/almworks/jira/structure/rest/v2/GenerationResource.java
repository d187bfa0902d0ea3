/*
 * REST endpoints that control forest generation. stop and stopIfRunning block generation for the
 * given forest specs and cancel the generations that come back. resume unblocks each spec's
 * dependencies and echoes them back, and generatorDescriptions returns HTML summaries for
 * generator ids. Every incoming spec first passes checkSpec, which skips version and clipboard
 * specs by returning null. It also requires view access to the spec's structure, and requires the
 * caller to be an admin or to own the spec. Each stop, stopIfRunning or resume action is logged at
 * warn level with the caller's identity.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.extension.attribute.GeneratorSummaryLoader;
import com.almworks.jira.structure.forest.gfs.AbstractTransformingForestSource;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestGenerationRequest;
import com.almworks.jira.structure.rest.v2.data.RestGeneratorDescription;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("generation")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class GenerationResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(GenerationResource.class);
  private final GenerationManager myGenerationManager;
  private final ForestService myForestService;
  private final StructureManager myStructureManager;
  private final ItemResolver myItemResolver;
  public GenerationResource(StructurePluginHelper helper, GenerationManager generationManager, ForestService forestService, StructureManager structureManager, ItemResolver itemResolver) {
    super(helper);
    myGenerationManager = generationManager;
    myForestService = forestService;
    myStructureManager = structureManager;
    myItemResolver = itemResolver;
  }

  @Path("stop")
  @POST
  public Response stopGeneration(final RestGenerationRequest request) throws StructureException {
    // Every generation returned by block for the spec is cancelled.
    return response(request, "stop", spec ->
      myGenerationManager.block(spec).forEach(g -> g.cancel(false)));
  }

  @Path("stopIfRunning")
  @POST
  public Response stopGenerationIfRunning(final RestGenerationRequest request) throws StructureException {
    // Same flow as stop, but the generations come from blockIfRunning instead of block.
    return response(request, "stopIfRunning", spec ->
      myGenerationManager.blockIfRunning(spec).forEach(g -> g.cancel(false)));
  }

  @Path("resume")
  @POST
  public RestGenerationRequest resumeGeneration(RestGenerationRequest request) throws StructureException {
    RestGenerationRequest response = new RestGenerationRequest();
    response.forestSpecs = new ArrayList<>();
    // Each spec is expanded to its dependencies, and every dependency is added to the response
    // whether or not unblock reports a change. A warning is logged only when unblock returns true.
    // Skipped specs add nothing.
    for (RestForestSpec restSpec : request.forestSpecs)
      getDependencies(checkSpec(restSpec)).forEach(forestSpec -> {
        response.forestSpecs.add(forestSpec.toRest());
        if (myGenerationManager.unblock(forestSpec))
          logger.warn("{} resumed generation of {}", getUserDisplayable(), forestSpec);
      });
    return response;
  }

  @AnonymousAllowed
  @Path("generatorDescriptions")
  @POST
  public Response getGeneratorDescriptions(List<Long> generatorIds) throws StructureException {
    // Ids that give no description are dropped, so the response lists only ids that resolved.
    List<RestGeneratorDescription> descriptions = generatorIds
            .stream()
            .map(id -> new RestGeneratorDescription(getGeneratorDescription(id), id))
            .filter(it -> it.description != null)
            .collect(Collectors.toList());
    return ok(descriptions);
  }

  @Nullable
  private String getGeneratorDescription(long generatorId) {
    // The id is resolved as a generator item. If there is no driver, the id gets no description.
    GeneratorDriver<?> driver = myItemResolver.resolveItem(CoreIdentities.generator(generatorId), GeneratorDriver.class);
    if (driver == null) {
      return null;
    }
    String icon = driver.getIconHtmlOrNull();
    String summary = GeneratorSummaryLoader.getSummary(driver);
    // StringUtils.join treats null elements as empty text, so a null icon or summary leaves only
    // the wrapper spans around the other part.
    String description = StringUtils.join(new String[] {"<span>", "<span class=\"s-summary-icon s-stop-summary-icon\">", icon, "</span>", summary, "</span>"});
    return description.isEmpty() ? null : description;
  }

  private ForestSpec checkSpec(RestForestSpec restSpec) throws StructureException {
    ForestSpec spec = ForestSpec.fromRest(restSpec);
    Long structureId = spec.getStructureId();
    String specUserKey = spec.getUserKey();
    ApplicationUser user = StructureAuth.getUser();
    String userKey = user == null ? null : user.getKey();
    // Version and clipboard specs return null before any permission check, so every caller has to
    // handle null.
    if (spec.getVersion() != null || spec.getClipboardSessionId() != null)
      return null;  // do not interfere with generation of version/clipboard spec

    // Structure access is checked only when the spec names a structure. The error message reports
    // the id whether the structure is missing or just not visible.
    if (structureId != null && !myStructureManager.isAccessible(structureId, PermissionLevel.VIEW))
      throw StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId)
              .withLocalizedMessage("s.edit.error.no-structure", structureId);

    // A non-admin must own the spec. Objects.equals lets a null caller key match a spec with a
    // null user key.
    if (!myHelper.isAdmin(user) && !Objects.equals(userKey, specUserKey))
      throw StructureErrors.INVALID_PARAMETER.withLocalizedMessage("s.edit.error.no-forest-spec-access", specUserKey);

    return spec;
  }

  private Response response(RestGenerationRequest request, String name, Consumer<ForestSpec> action) throws StructureException {
    for (RestForestSpec restSpec : request.forestSpecs) {
      ForestSpec forestSpec = checkSpec(restSpec);
      if (forestSpec != null) {
        // Untransformed specs are replaced by their unsecured form before the action runs, while
        // transformed specs are passed unchanged.
        if (!forestSpec.isTransformed())
          forestSpec = forestSpec.getUnsecured();
        logger.warn(
          "{} requested action \"{}\" for generation of {}",
          getUserDisplayable(),
          name,
          forestSpec);
        // If checkSpec throws for a later spec, the exception propagates after the earlier specs
        // have already been acted on.
        action.accept(forestSpec);
      }
    }
    return noContent();
  }

  @NotNull
  private String getUserDisplayable() {
    ApplicationUser user = myHelper.getUser();
    return user == null ? "anonymous user" : "user " + user.getKey();
  }

  @NotNull
  private Stream<ForestSpec> getDependencies(@Nullable ForestSpec spec) throws StructureException {
    // A null spec from checkSpec gives no dependencies. A transforming source supplies its own
    // dependency specs, and any other source gives the spec itself.
    if (spec == null) return Stream.empty();
    ForestSource source = myForestService.getForestSource(spec);
    if (source instanceof AbstractTransformingForestSource)
      return ((AbstractTransformingForestSource) source).getDependencies();
    else
      return Stream.of(spec);
  }
}
