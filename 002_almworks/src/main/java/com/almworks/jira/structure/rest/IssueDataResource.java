/*
 * Serves per-issue field values as a table, taking the request either as GET query parameters or
 * as a POST body. getIssueData validates the input and loads the requested issues. It then asks
 * the extension providers to resolve each field spec, computes aggregates when the request allows,
 * sets the velocity request context and renders every issue/field cell as a string. The private
 * IssueDataContext carries the structure id, version, issues and field specs to providers, and it
 * holds the aggregate flag and result between those steps.
 */
package com.almworks.jira.structure.rest;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.aggregate.AggregateCalculator;
import com.almworks.jira.structure.api.column.ColumnContextKeys;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.data.IssueDataField;
import com.almworks.jira.structure.api.column.data.IssueDataProvider;
import com.almworks.jira.structure.rest.data.RestIssueData;
import com.almworks.jira.structure.rest.data.RestIssueDataRequest;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.IssueDataTracker;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.columns.AbstractContext;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.http.JiraUrl;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("data")
@Produces({"application/json", "application/xml"})
@Consumes({"application/json", "application/xml"})
@AnonymousAllowed
public class IssueDataResource extends AbstractResource {
  private static final Logger logger = LoggerFactory.getLogger(IssueDataResource.class);

  // Suffix trimmed from the request URL to get the application base URL.
  private static final String REST_CONTEXT_PATH = "/rest/structure/1.0";
  private final ApplicationProperties myApplicationProperties;
  private final ExtensionService myExtensionService;
  private final AggregateCalculator myAggregateCalculator;
  private final IssueDataTracker myDataTracker;
  private final VelocityRequestContextFactory myRequestContextFactory;

  public IssueDataResource(IssueManager issueManager, JiraAuthenticationContext authenticationContext,
    PermissionManager permissionManager, StructurePluginHelper helper, StructureManager structureManager,
    ApplicationProperties applicationProperties, IssueDataTracker dataTracker,
    VelocityRequestContextFactory requestContextFactory, StructureLicenseManager licenseManager,
    ExtensionService extensionService, AggregateCalculator aggregateCalculator)
  {
    super(issueManager, authenticationContext, permissionManager, helper, structureManager, licenseManager);
    myApplicationProperties = applicationProperties;
    myDataTracker = dataTracker;
    myRequestContextFactory = requestContextFactory;
    myExtensionService = extensionService;
    myAggregateCalculator = aggregateCalculator;
  }

  // Same as the GET endpoint but reads its arguments from the body; a null body gets a bad-request
  // response.
  @POST
  public Response getIssueDataViaPost(@Context HttpServletRequest request, RestIssueDataRequest param) {
    if (param == null)
      return badRequest("null request");
    return getIssueData(request, param.structureId, param.version, param.issues, param.fieldSpecs);
  }

  // Issue ids and field specs are required. The structure id is optional, but if given it must be
  // viewable by the current user; otherwise it is reported as not found with a bad-request status.
  // The version only reaches the context, where it decides whether aggregates are computed.
  @GET
  public Response getIssueData(@Context HttpServletRequest request, @QueryParam("s") Long structureId,
    @QueryParam("v") Long version, @QueryParam("i") List<Long> issueIds, @QueryParam("f") List<String> fieldSpecs)
  {
    if (issueIds == null || issueIds.isEmpty())
      return badRequest("no issues specified");
    if (fieldSpecs == null || fieldSpecs.isEmpty())
      return badRequest("no fields specified");
    if (structureId != null && !myStructureManager.isAccessible(structureId, myHelper.getUser(), PermissionLevel.VIEW, false))
      return badRequest("cannot find structure " + structureId);

    IssueDataContext context = new IssueDataContext(myAuthenticationContext, myApplicationProperties,
      structureId, version, fieldSpecs, loadIssues(issueIds));

    Map<String, IssueDataField> fields = new LinkedHashMap<String, IssueDataField>();
    Set<String> aggregates = new LinkedHashSet<String>();
    // LinkedHashMap keeps columns in request order; a repeated spec overwrites its entry but keeps
    // the first position, so it yields one column.
    getIssueDataFields(context, fieldSpecs, fields, aggregates);

    // Runs after field resolution because providers receive this context while resolving fields,
    // and calculateAggregates only acts when wanted aggregates are set on it.
    context.calculateAggregates(myAggregateCalculator);

    // Set before createIssueDataTable renders any cell, using the URL with the REST suffix
    // removed.
    myRequestContextFactory.setVelocityRequestContext(getBaseUrl(request), request);

    RestIssueData data = createIssueDataTable(context, fields, aggregates);
    Response response = ok(data);
    if (logger.isTraceEnabled())
      logger.trace(this + ": GET /data DATA: " + data.toLargeString());
    return response;
  }

  // For each spec, providers are tried in order and the first non-null field wins. A
  // StructureColumnException stops the search for that spec without the "no provider" warning. Any
  // other throwable is logged and the next provider is tried, while ThreadDeath is rethrown. A
  // spec that no provider serves is left out of the result.
  private void getIssueDataFields(IssueDataContext context, List<String> fieldSpecs,
    Map<String, IssueDataField> fields, Set<String> aggregates)
  {
    List<IssueDataProvider> providers = myExtensionService.getIssueDataProviders();
    specs:
    for (final String fieldSpec : fieldSpecs) {
      for (IssueDataProvider idp : providers) {
        // Reset before each provider so the aggregate flag reflects only the provider that returns
        // the field.
        context.clearAggregate();
        try {
          IssueDataField idf = idp.getIssueDataField(fieldSpec, context);
          if (idf != null) {
            fields.put(fieldSpec, idf);
            if (context.isAggregate())
              aggregates.add(fieldSpec);
            continue specs;
          }
        } catch (StructureColumnException e) {
          logger.warn(idp.getClass().getSimpleName() + " cannot serve field " + fieldSpec + ": " + e.getMessage());
          continue specs;
        } catch (ThreadDeath td) {
          throw td;
        } catch (Throwable e) {
          logger.warn(idp.getClass().getSimpleName() + " threw from getIssueDataFiled() for field " + fieldSpec, e);
        }
      }
      logger.warn("No issue data provider can serve field " + fieldSpec);
    }
  }

  // Keeps request order and duplicates, and skips null ids, missing issues, issues with an error
  // and ids whose lookup throws. For example, ids [10, null, 11] with 11 missing give a list
  // holding only issue 10.
  private List<Issue> loadIssues(List<Long> issueIds) {
    IssueManager issueManager = myHelper.getIssueManager();
    ArrayList<Issue> result = new ArrayList<Issue>();
    for (Long issueId : issueIds) {
      if (issueId == null)
        continue;
      try {
        Issue issue = issueManager.getIssueObject(issueId);
        if (issue == null) {
          logger.warn("Cannot get issue " + issueId + ": issue is null");
          continue;
        }
        StructureError error = myHelper.getIssueError(issue, false);
        if (error != null) {
          logger.warn("Cannot get issue " + issueId + ": " + error);
          continue;
        }
        result.add(issue);
      } catch (Exception e) {
        logger.warn("Cannot get issue " + issueId, e);
      }
    }
    return result;
  }

  // A base URL ending in the REST context path loses that suffix; any other URL is returned
  // unchanged.
  private String getBaseUrl(HttpServletRequest request) {
    String baseUrl = JiraUrl.constructBaseUrl(request);
    // strip the REST context path to get the application base URL
    if (baseUrl.endsWith(REST_CONTEXT_PATH))
      baseUrl = baseUrl.substring(0, baseUrl.length() - REST_CONTEXT_PATH.length());
    return baseUrl;
  }

  // The data version is read from the tracker at render time. Each loaded issue with a non-null id
  // gives one row. Cell positions match data.fields because both iterate the same LinkedHashMap.
  private RestIssueData createIssueDataTable(IssueDataContext context, Map<String, IssueDataField> fields,
    Set<String> aggregates)
  {
    RestIssueData data = new RestIssueData();
    data.version = myDataTracker.getCurrentVersion();
    data.fields = new ArrayList<String>(fields.keySet());
    data.aggregates = new ArrayList<String>(aggregates);
    data.issues = new ArrayList<RestIssueData.Row>();
    Set<String> brokenSpecs = new HashSet<String>();
    for (Issue issue : context.getIssues()) {
      Long id = issue.getId();
      if (id == null)
        continue;
      RestIssueData.Row row = new RestIssueData.Row();
      row.issue = id;
      row.cells = new String[fields.size()];
      int index = 0;
      for (Map.Entry<String, IssueDataField> entry : fields.entrySet()) {
        // Stays empty when the field throws, so one failing cell does not drop the row.
        String value = "";
        try {
          value = entry.getValue().getIssueDataValue(issue, context);
        } catch (ThreadDeath td) {
          throw td;
        } catch (Throwable e) {
          // brokenSpecs limits the warning to the first failing issue per field, so a broken field
          // across 500 issues logs once.
          if (brokenSpecs.add(entry.getKey()))
            logger.warn("Error rendering field " + entry.getKey() + " for issue " + StructureUtil.getDebugIssueString(issue), e);
        }
        row.cells[index++] = Util.nn(value);
      }
      data.issues.add(row);
    }

    return data;
  }

  // Request-scoped context handed to providers; it is read after field resolution for the
  // aggregate calculation and during rendering.
  private static final class IssueDataContext extends AbstractContext {
    private final Long myStructureId;
    private final Long myStructureVersion;
    private final List<Issue> myIssues;

    public IssueDataContext(JiraAuthenticationContext authContext, ApplicationProperties appProperties,
      @Nullable Long structureId, @Nullable Long structureVersion, @NotNull List<String> fieldSpecs,
      @NotNull List<Issue> issues)
    {
      super(authContext, appProperties);
      myStructureId = structureId;
      myStructureVersion = structureVersion;
      // Read-only view, so providers calling getIssues cannot change the list being rendered.
      myIssues = Collections.unmodifiableList(issues);
      // Publishes the full list of requested specs so providers can see the whole request.
      friendlyPutObject(ColumnContextKeys.IssueData.FIELD_SPECS, fieldSpecs);
    }

    @NotNull
    public List<Issue> getIssues() {
      return myIssues;
    }

    /**
     * Computes only when aggregates were requested, the structure id is positive and the version
     * is null or not positive. For example, s=5 with v=3 skips the calculation, leaving no
     * aggregate result.
     */
    void calculateAggregates(AggregateCalculator aggregateCalculator) {
      // for now, only for unversioned structures
      if (myWantedAggregates != null && myStructureId != null && myStructureId > 0 &&
        (myStructureVersion == null || myStructureVersion <= 0))
      {
        myAggregateResult = aggregateCalculator.calculate(myStructureId, myIssues, myWantedAggregates);
      }
    }
  }
}
