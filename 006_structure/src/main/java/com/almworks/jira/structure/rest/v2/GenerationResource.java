/*
 * Exposes REST operations that stop and resume forest generation and that describe generators.
 * Each incoming RestForestSpec is converted and vetted by checkSpec. That method drops specs
 * carrying a version or clipboard session, rejects structures the caller cannot view, and lets
 * through only admins or the spec's own user. The two stop endpoints share the response loop,
 * which hands each vetted spec to GenerationManager and cancels the generations it returns. Resume
 * expands each spec into the specs its forest source depends on and unblocks each of them.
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
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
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

@Path("/generation")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class GenerationResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(GenerationResource.class);

  private final GenerationManager myGenerationManager;
  private final ForestService myForestService;
  private final StructureManager myStructureManager;
  private final ItemResolver myItemResolver;

  @Inject
  public GenerationResource(StructurePluginHelper helper, GenerationManager generationManager, ForestService forestService, StructureManager structureManager, ItemResolver itemResolver) {
    super(helper);
    myGenerationManager = generationManager;
    myForestService = forestService;
    myStructureManager = structureManager;
    myItemResolver = itemResolver;
  }

  @Path("/stop")
  @POST
  public Response stopGeneration(RestGenerationRequest request) throws StructureException {
    // Blocks generation for the spec and calls cancel(false) on every generation that block
    // returns. The endpoint answers with no content.
    return response(request, "stop", (forestSpec) -> {
      myGenerationManager.block(forestSpec).forEach(gen -> gen.cancel(false));
    });
  }

  @Path("/stopIfRunning")
  @POST
  public Response stopGenerationIfRunning(RestGenerationRequest request) throws StructureException {
    // Same flow as stop, but goes through blockIfRunning and cancels only what that call returns.
    return response(request, "stopIfRunning", (forestSpec) -> {
      myGenerationManager.blockIfRunning(forestSpec).forEach(gen -> gen.cancel(false));
    });
  }

  @Path("/resume")
  @POST
  public RestGenerationRequest resumeGeneration(RestGenerationRequest request) throws StructureException {
    // The reply lists, as REST specs, every dependency spec the request expanded to, whether or
    // not unblock changed anything for it.
    RestGenerationRequest resume = new RestGenerationRequest();
    resume.forestSpecs = new ArrayList<>();
    for (RestForestSpec restSpec : request.forestSpecs) {
      // Unlike the stop paths, a null from checkSpec is not skipped here. getDependencies turns it
      // into an empty stream, so versioned or clipboard specs add nothing to the reply.
      ForestSpec forestSpec = checkSpec(restSpec);
      getDependencies(forestSpec).forEach(spec -> {
        resume.forestSpecs.add(spec.toRest());
        // The warning is logged only when unblock returns true.
        if(myGenerationManager.unblock(spec)) {
          logger.warn("{} resumed generation of {}", getUserDisplayable(), spec);
        }
      });
    }
    return resume;
  }

  @AnonymousAllowed
  @AnonymousSiteAccess
  @Path("/generatorDescriptions")
  @POST
  public Response getGeneratorDescriptions(List<Long> generatorIds) throws StructureException {
    // Each id is resolved on its own, and ids with no generator driver get a null description and
    // are filtered out, so the list may be shorter than the input.
    List<RestGeneratorDescription> descriptions = generatorIds
            .stream()
            .map(id -> new RestGeneratorDescription(getGeneratorDescription(id) , id))
            .filter(it -> it.description != null)
            .collect(Collectors.toList());

    return ok(descriptions);
  }

  @Nullable
  private String getGeneratorDescription(long generatorId) {
    // A null driver means the id resolves to no generator, and the caller then drops the entry.
    GeneratorDriver<?> driver = myItemResolver.resolveItem(CoreIdentities.generator(generatorId), GeneratorDriver.class);

    if (driver == null) {
      return null;
    }

    String icon = driver.getIconHtmlOrNull();
    String summary = GeneratorSummaryLoader.getSummary(driver);

    // With no separator, StringUtils.join concatenates the pieces and renders a null icon as an
    // empty string, leaving the summary inside the outer span.
    String description = StringUtils.join(
            "<span><span class=\"s-summary-icon s-stop-summary-icon\">",
            icon,
            "</span>",
            summary,
            "</span>");

    return description.isEmpty() ? null : description;
  }

  private ForestSpec checkSpec(RestForestSpec restSpec) throws StructureException {
    ForestSpec spec = ForestSpec.fromRest(restSpec);
    Long structureId = spec.getStructureId();
    String specUserKey = spec.getUserKey();
    ApplicationUser user = StructureAuth.getUser();
    String userKey = user == null ? null : user.getKey();
    // Versioned and clipboard specs return null before any permission check runs.
    if (spec.getVersion() != null || spec.getClipboardSessionId() != null) {
      return null;
    }
    // A structure-based spec needs VIEW access. The error is the shared
    // not-exists-or-not-accessible one, so a caller cannot tell the two cases apart.
    if (structureId != null && !myStructureManager.isAccessible(structureId, PermissionLevel.VIEW)) {
      throw StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId)
        .withLocalizedMessage("s.edit.error.no-structure", structureId);
    }
    // Admins may act on any spec, and others only on specs whose user key equals theirs. Two null
    // keys also match, e.g. an anonymous caller with a spec that names no user.
    if (myHelper.isAdmin(user) || Objects.equals(userKey, specUserKey)) {
      return spec;
    }
    throw StructureErrors.INVALID_PARAMETER.withLocalizedMessage("s.edit.error.no-forest-spec-access", specUserKey);
  }

  private Response response(RestGenerationRequest request, String name, Consumer<ForestSpec> singleOp) throws StructureException {
    for (RestForestSpec restSpec : request.forestSpecs) {
      ForestSpec forestSpec = checkSpec(restSpec);
      if (forestSpec == null) continue;
      // Only non-transformed specs are swapped for getUnsecured() before logging and the
      // operation.
      if (!forestSpec.isTransformed()) {
        forestSpec = forestSpec.getUnsecured();
      }
      logger.warn("{} requested action \"{}\" for generation of {}", getUserDisplayable(), name, forestSpec);
      singleOp.accept(forestSpec);
    }
    // Returns 204 once all specs are processed. A StructureException from checkSpec aborts the
    // loop, after earlier specs have already been acted on.
    return noContent();
  }

  @NotNull
  private String getUserDisplayable() {
    ApplicationUser user = myHelper.getUser();
    return user == null ? "anonymous user" : "user " + user.getKey();
  }

  @NotNull
  private Stream<ForestSpec> getDependencies(@Nullable ForestSpec forestSpec) throws StructureException {
    if (forestSpec == null) return Stream.empty();
    ForestSource source = myForestService.getForestSource(forestSpec);
    // A transforming source supplies its own dependency stream in place of the spec. Any other
    // source yields just the spec itself, e.g. a one-element stream.
    if (source instanceof AbstractTransformingForestSource) {
      return ((AbstractTransformingForestSource) source).getDependencies();
    }
    return Stream.of(forestSpec);
  }
}
