/*
 * Serves REST endpoints that list, read, create, update, edit, move and delete saved columns, each
 * held by a column source that the SavedColumnManager looks up by id. Each request builds one
 * SimpleSavedColumnContext and passes it to every source call it makes, so a read and the write
 * that follows it share that context. Most endpoints resolve the source through findColumnSource,
 * which throws for an unknown id. getColumnList and moveColumn check for null themselves and
 * answer with a status instead. Create, delete-by-POST and move bump usage counters only after the
 * source call returns without throwing.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestSavedColumn;
import com.almworks.jira.structure.rest.v2.data.RestSavedColumnInput;
import com.almworks.jira.structure.rest.v2.data.RestSavedColumnList;
import com.almworks.jira.structure.savedcolumn.SavedColumn;
import com.almworks.jira.structure.savedcolumn.SavedColumnContext;
import com.almworks.jira.structure.savedcolumn.SavedColumnInputParameters;
import com.almworks.jira.structure.savedcolumn.SavedColumnManager;
import com.almworks.jira.structure.savedcolumn.SavedColumnSource;
import com.almworks.jira.structure.savedcolumn.SimpleSavedColumnContext;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.rest.util.ErrorCollection;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@Path("/saved-column")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class SavedColumnResource extends AbstractStructurePluginResource {
  private final SavedColumnManager mySavedColumnManager;
  private final StructureStatisticsManager myStatisticsManager;

  public SavedColumnResource(StructurePluginHelper helper, SavedColumnManager savedColumnManager, StructureStatisticsManager statisticsManager) {
    super(helper);
    mySavedColumnManager = savedColumnManager;
    myStatisticsManager = statisticsManager;
  }

  @GET
  @Path("/")
  @AnonymousAllowed
  public Response getAllColumnLists() {
    // One context serves every source, so all lists in the response are built against the same
    // context.
    SavedColumnContext context = new SimpleSavedColumnContext();
    // Flattens every list of every source, in the order the manager and sources give them, into a
    // single JSON array; with no sources the array is empty.
    return ok(
        mySavedColumnManager.getColumnSources().stream()
          .flatMap(source -> source.getColumnLists(context).stream().map(list -> RestSavedColumnList.fromColumnList(source, list, context)))
          .collect(Collectors.toList())
    );
  }

  @GET
  @Path("/{columnSource}/{listKey}")
  @AnonymousAllowed
  public Response getColumnList(@PathParam("columnSource") String sourceId, @PathParam("listKey") String listKey) {
    SavedColumnSource cs = mySavedColumnManager.getColumnSource(sourceId);
    if (cs == null) {
      return error(Response.Status.NOT_FOUND);
    }
    SavedColumnContext context = new SimpleSavedColumnContext();
    // Objects.equals also matches a list whose key is null when listKey is null; the first match
    // wins and anything else yields 404.
    return cs.getColumnLists(context).stream()
      .filter(l -> Objects.equals(listKey, l.getKey()))
      .findFirst()
      .map(l -> ok(RestSavedColumnList.fromColumnList(cs, l, context)))
      .orElse(error(Response.Status.NOT_FOUND));
  }

  @POST
  @Path("/{columnSource}/{listKey}")
  @ResponseStatus(HttpStatus.CREATED)
  public Response createColumn(@PathParam("columnSource") String sourceId, @PathParam("listKey") String listKey, RestSavedColumnInput input)
    throws StructureException
  {
    SavedColumnContext context = new SimpleSavedColumnContext();
    SavedColumnSource source = findColumnSource(sourceId);
    // The source decides how listKey and the input parameters are checked; any StructureException
    // it throws propagates and no counter is recorded.
    SavedColumn column = source.createColumn(listKey, input.toColumnInputParameters(), context);
    // Two counters per creation: a total and one per list, e.g. listKey "x" also increments
    // "savedColumns.create.x".
    myStatisticsManager.addTotalCountAsync("savedColumns.create");
    myStatisticsManager.addTotalCountAsync("savedColumns.create." + listKey);
    return ok(RestSavedColumn.fromSavedColumn(column, source, context));
  }

  @PUT
  @Path("/{columnSource}/{id}")
  public Response updateColumn(@PathParam("columnSource") String sourceId, @PathParam("id") long id, RestSavedColumnInput input)
      throws StructureException
  {
    // The column is replaced with the full input parameters, so fields left out of the body are
    // not kept (contrast editColumn).
    findColumnSource(sourceId)
      .updateColumn(id, input.toColumnInputParameters(), new SimpleSavedColumnContext());
    return noContent();
  }

  @DELETE
  @Path("/{columnSource}/{id}")
  public Response deleteColumn(@PathParam("columnSource") String sourceId, @PathParam("id") long id) throws StructureException {
    // Failures, including an unknown source, propagate as StructureException.
    findColumnSource(sourceId).deleteColumn(id, new SimpleSavedColumnContext());
    return noContent();
  }

  @POST
  @Path("/{columnSource}/{id}/delete")
  public Response deleteColumnByPost(@PathParam("columnSource") String sourceId, @PathParam("id") long id)
    throws StructureException
  {
    // findColumnSource sits inside the try, so an unknown source id becomes a 500 with its
    // message; only the not-exists-or-not-accessible error maps to a 400 with a localized text.
    try {
      findColumnSource(sourceId).deleteColumn(id, new SimpleSavedColumnContext());
    } catch (StructureException e) {
      if (e.getError() == StructureErrors.SAVED_COLUMN_NOT_EXISTS_OR_NOT_ACCESSIBLE) {
        return badRequest(myHelper.getI18n().getText("s.w.saved-column.error.column-not-found.delete"));
      }
      return serverError(e.getLocalizedMessage());
    }
    myStatisticsManager.addTotalCountAsync("savedColumns.delete");
    return noContent();
  }

  @POST
  @Path("/{columnSource}/{id}/edit")
  public Response editColumn(@PathParam("columnSource") String sourceId, @PathParam("id") long id, RestSavedColumnInput input)
    throws StructureException
  {
    SavedColumnSource columnSource = findColumnSource(sourceId);
    SavedColumnContext context = new SimpleSavedColumnContext();
    // Loads the current column so that fields absent from the request keep their stored values.
    SavedColumn column = columnSource.getColumn(id, context);
    if (column == null) {
      return badRequest(myHelper.getI18n().getText("s.w.saved-column.error.not-found.edit"));
    }
    // Starts from the stored values; e.g. a body carrying only a name changes the name and keeps
    // the description and parameters.
    SavedColumnInputParameters cip = SavedColumnInputParameters.fromSavedColumn(column);
    if (input.name != null) {
      cip.setName(input.name);
    }

    if (input.description != null) {
      cip.setDescription(input.description);
    }
    columnSource.updateColumn(id, cip, context);
    return noContent();
  }


  @POST
  @Path("/{columnSource}/{id}/updateParameters")
  public Response updateColumnParams(@PathParam("columnSource") String sourceId, @PathParam("id") long id, RestSavedColumnInput input)
    throws StructureException
  {
    SavedColumnSource columnSource = findColumnSource(sourceId);
    SavedColumnContext context = new SimpleSavedColumnContext();
    SavedColumn column = columnSource.getColumn(id, context);
    if (column == null) {
      return badRequest(myHelper.getI18n().getText("s.w.saved-column.error.not-found.edit"));
    }

    // Copies the stored column and replaces only its parameters; setParameters returns the same
    // parameter object, which allows the inline chain.
    columnSource.updateColumn(id, SavedColumnInputParameters.fromSavedColumn(column).setParameters(input.parameters), context);

    return noContent();
  }

  @POST
  @Path("/{columnSource}/{id}/move/{newListKey}")
  public Response moveColumn(@PathParam("columnSource") String sourceId, @PathParam("id") long id, @PathParam("newListKey") String newListKey)
    throws StructureException
  {
    // Looks the source up directly rather than through findColumnSource, so an unknown source
    // yields a 400 instead of an exception.
    SavedColumnSource columnSource = mySavedColumnManager.getColumnSource(sourceId);
    if (columnSource == null) {
      return badRequest(myHelper.getI18n().getText("s.w.saved-column.error.not-found.edit"));
    }
    SavedColumnContext context = new SimpleSavedColumnContext();
    ErrorCollection ec = new ErrorCollection();
    // isMovable reports its reasons into ec; e.g. messages "A" and "B" come back as the body "A.
    // B".
    if (!columnSource.isMovable(id, newListKey, context, ec)) {
      return badRequest(String.join(". ", ec.errorMessages));
    }
    columnSource.moveColumn(id, newListKey, context);
    // Counted per target list only, with no total counter.
    myStatisticsManager.addTotalCountAsync("savedColumns.moveTo." + newListKey);
    return noContent();
  }


  // Returns a non-null source or throws INVALID_PARAMETER naming the missing id, which callers let
  // propagate.
  @NotNull
  private SavedColumnSource findColumnSource(String id) throws StructureException {
    SavedColumnSource cs = mySavedColumnManager.getColumnSource(id);
    if (cs == null) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("Column source doesn't exist: " + id);
    }
    return cs;
  }



}
