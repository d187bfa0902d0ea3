/*
 * Exposes JSON POST endpoints under /page that create a page from a blueprint or template, filter
 * a list of page ids down to those the current user may view, and move a page either next to
 * another page or to the top level of a space. Creation checks the request fields in a fixed order
 * and reports every failure through creationError. Both move endpoints build a Confluence move
 * command and share executeServiceCommand, which turns authorization and validation exceptions
 * into error responses. All collaborators are injected once in the constructor and kept in final
 * fields.
 */
package com.almworks.structure.confluence.helper.rest.jakarta;

import com.almworks.structure.confluence.helper.rest.data.RestMovePageRequest;
import com.almworks.structure.confluence.helper.rest.data.RestMovePageToSpaceRequest;
import com.almworks.structure.confluence.helper.rest.data.RestPageCreationError;
import com.almworks.structure.confluence.helper.rest.data.RestPageCreationRequest;
import com.almworks.structure.confluence.helper.rest.data.RestPagesValidateAccessRequest;
import com.almworks.structure.confluence.helper.service.StructurePageService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.content.service.SpaceService;
import com.atlassian.confluence.content.service.page.MovePageCommand;
import com.atlassian.confluence.content.service.page.MovePageCommandImpl;
import com.atlassian.confluence.content.service.page.MovePageToTopOfSpaceCommand;
import com.atlassian.confluence.content.service.page.PageLocator;
import com.atlassian.confluence.content.service.space.SpaceLocator;
import com.atlassian.confluence.core.service.NotAuthorizedException;
import com.atlassian.confluence.core.service.NotValidException;
import com.atlassian.confluence.core.service.ServiceCommand;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.api.exceptions.BlueprintIllegalArgumentException;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/page")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@AnonymousSiteAccess
public class PageResource extends AbstractResource {
  private static final Logger logger = LoggerFactory.getLogger(PageResource.class);
  /**
   * StructurePageService does the page creation, the Confluence page and space services turn ids
   * and keys into locators, and the two managers are handed to the move commands and the
   * visibility check.
   */
  private final StructurePageService myStructurePageService;
  private final PageService myConfluencePageService;
  private final SpaceService myConfluenceSpaceService;
  private final PageManager myPageManager;
  private final PermissionManager myPermissionManager;
  private final I18nResolver myI18nResolver;

  @Inject
  public PageResource(StructurePageService structurePageService,
                      PageService confluencePageService,
                      SpaceService confluenceSpaceService,
                      PageManager pageManager,
                      PermissionManager permissionManager,
                      I18nResolver i18nResolver) {
    myStructurePageService = structurePageService;
    myConfluencePageService = confluencePageService;
    myConfluenceSpaceService = confluenceSpaceService;
    myPageManager = pageManager;
    myPermissionManager = permissionManager;
    myI18nResolver = i18nResolver;
  }

  @POST
  @Path("/create")
  public Response createPage(RestPageCreationRequest request) {
    // Only the first ancestor is used, as the parent page; the chain of checks guards each step of
    // request.ancestors.get(0).getId(), so the asLong call further down cannot hit a null.
    if (request.ancestors == null || request.ancestors.isEmpty() || request.ancestors.get(0) == null || request.ancestors.get(0).getId() == null) {
      return creationError("Parent page cannot be empty.");
    }

    // The checks run in order and the first failing one is reported, so a request missing both
    // space and title gets only the space message.
    if (request.space == null || StringUtils.isEmpty(request.space.getKey())) {
      return creationError("Space cannot be empty");
    }

    if (StringUtils.isEmpty(request.contentId)) {
      return creationError("ContentId cannot be empty. Specify a valid template id or blueprint id");
    }

    if (StringUtils.isEmpty(request.title)) {
      return creationError("Page title cannot be empty.");
    }

    if (StringUtils.isEmpty(request.contentType)) {
      return creationError("Content type cannot be empty. Valid types are BLUEPRINT, TEMPLATE.");
    }

    String spaceKey = request.space.getKey();
    String contentId = request.contentId;
    String title = request.title;
    long parentPageId = request.ancestors.get(0).getId().asLong();
    // Upper-casing makes the type match regardless of case, e.g. "template" and "Template" both
    // select the TEMPLATE branch.
    String contentType = StringUtils.upperCase(request.contentType);

    Long pageId;

    // The default branch returns, so pageId is assigned on every path that reaches the null check
    // below.
    switch (contentType) {
      case "BLUEPRINT":
        try {
          pageId = myStructurePageService.createBlueprintPage(title, contentId, spaceKey, parentPageId);
        } catch (BlueprintIllegalArgumentException e) {
          // The blueprint-specific exception is caught before the generic one so its message is
          // prefixed with the offending id; any other exception reports only its own message.
          return creationError("Invalid blueprint id: " + contentId + ", error msg: " + e.getMessage());
        } catch (Exception e) {
          return creationError(e.getMessage());
        }
        break;

      case "TEMPLATE":
        long templateId;
        try {
          // Template ids must be numeric: "42" parses to 42, while "abc" throws and yields the
          // invalid template id error before the service is called.
          templateId = Long.parseLong(contentId);
        } catch (NumberFormatException e) {
          return creationError("Invalid template id: " + contentId);
        }

        try {
          pageId = myStructurePageService.createTemplatePage(title, templateId, spaceKey, parentPageId);
        } catch (Exception e) {
          return creationError(e.getMessage());
        }
        break;

      default:
        return creationError("Unrecognized content type. Valid types are BLUEPRINT, TEMPLATE.");
    }
    // A null id returned without an exception still counts as a failed creation.
    if (pageId == null) {
      return creationError("Unable to create a page.");
    }
    // On success the body is a single-key object such as {"id": 123}.
    return ok(Collections.singletonMap("id", pageId));
  }

  @POST
  @Path("/validateAccess")
  @ReadOnlyAccessAllowed
  public Response getVisiblePages(RestPagesValidateAccessRequest request) {
    ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    List<Page> pages = new ArrayList<>();
    for (Page page : myPageManager.getPages(request.pageIds)) {
      // Deleted and non-indexable pages are dropped before the permission check, so they never
      // appear in the result even when the user could view them.
      if (!page.isDeleted() && page.isIndexable()) pages.add(page);
    }
    // Only pages the user holds VIEW permission on remain; their ids form the response, e.g.
    // {"visiblePageIds": [10, 12]}.
    List<Page> visiblePages = myPermissionManager.getPermittedEntities(user, Permission.VIEW, pages);
    List<Long> visibleIds = new ArrayList<>();
    for (Page page : visiblePages) {
      visibleIds.add(page.getId());
    }
    return ok(Collections.singletonMap("visiblePageIds", visibleIds));
  }

  @POST
  @Path("/move")
  public Response movePage(RestMovePageRequest request) {
    // This endpoint does no checks of its own: the ids and the position string go unchanged into
    // the move command, and any rejection comes from executing it.
    PageLocator sourcePage = myConfluencePageService.getIdPageLocator(request.sourcePageId);
    PageLocator targetPage = myConfluencePageService.getIdPageLocator(request.targetPageId);
    return executeServiceCommand(movePageCommand(sourcePage, targetPage, request.position));
  }

  @POST
  @Path("/moveToSpace")
  public Response movePageToTop(RestMovePageToSpaceRequest request) {
    // Moves the page to the top level of the space named by key, through the same command path as
    // movePage.
    PageLocator page = myConfluencePageService.getIdPageLocator(request.pageId);
    SpaceLocator space = myConfluenceSpaceService.getKeySpaceLocator(request.spaceKey);
    return executeServiceCommand(moveToSpaceCommand(page, space));
  }

  @NotNull
  private MovePageCommand movePageCommand(PageLocator sourcePage, PageLocator targetPage, String position) {
    // Each call builds a new command, and executeServiceCommand reads the validation errors from
    // that same command instance.
    return new MovePageCommandImpl(myPageManager, myPermissionManager, sourcePage, targetPage, position);
  }

  @NotNull
  private MovePageCommand moveToSpaceCommand(PageLocator sourcePageLocator, SpaceLocator targetSpaceLocator) {
    return new MovePageToTopOfSpaceCommand(myPageManager, myPermissionManager,
            sourcePageLocator, targetSpaceLocator);
  }

  private Response executeServiceCommand(@NotNull ServiceCommand command) {
    try {
      // Success yields a noContent response; only the two exception types below become error
      // responses, and any other exception leaves the method.
      command.execute();
      return noContent();
    } catch (NotAuthorizedException nae) {
      logger.error("Unable to perform the operation", nae);
      // The client gets a generic message with UNAUTHORIZED status, and the exception itself goes
      // only to the log.
      return error(Response.Status.UNAUTHORIZED,
              Collections.singletonMap("message", "Unable to perform the operation"));
    } catch (NotValidException nve) {
      // Each validation error's message key and arguments are resolved through I18nResolver and
      // the texts are joined with ". ", e.g. errors "Title taken" and "No permission" become
      // "Title taken. No permission".
      String message = command.getValidationErrors().stream()
              .map(e -> myI18nResolver.getText(e.getMessageKey(), (Serializable) e.getArgs()))
              .collect(Collectors.joining(". "));
      logger.error(message, nve);
      return error(Response.Status.BAD_REQUEST, Collections.singletonMap("message", message));
    }
  }

  @NotNull
  private Response creationError(@NotNull String message) {
    RestPageCreationError creationError = new RestPageCreationError();
    creationError.message = message;

    // Every creation failure, including missing or malformed request fields, is sent with
    // INTERNAL_SERVER_ERROR status and a body carrying only the message.
    return error(Response.Status.INTERNAL_SERVER_ERROR, creationError);
  }
}
