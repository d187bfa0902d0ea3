/*
 * Exposes admin-only REST endpoints that fill structures with test data, hidden unless a feature
 * property is on. The main POST hands the work to a background thread and returns 200 at once, so
 * failures show up only in the log. On that thread a Generator either creates issues in a project
 * or takes existing ones from a JQL search, and assigns each row a random depth. It then builds a
 * forest from the issues and depths, links issues that sit next to each other, and replaces the
 * structure's rows with the new forest. The /many endpoint creates, or later deletes, batches of
 * empty structures that share one fixed name, each with a main Gantt.
 */
package com.almworks.structure.gantt.rest.generate;

import com.almworks.integers.IntArray;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.issuelink.BulkLinkProcessor;
import com.almworks.structure.commons.lifecycle.JiraThreadEnv;
import com.almworks.structure.gantt.exception.GanttException;
import com.almworks.structure.gantt.gantt.Gantt;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.gantt.SprintsAndVersionsSettings;
import com.almworks.structure.gantt.util.GanttAuthHelper;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.concurrent.ThreadFactories;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/gantt/generate")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
public class GenerateResource {
  private final static Logger logger = LoggerFactory.getLogger(GenerateResource.class);

  private static final int DEFAULT_ROW_NUMBER = 100;
  private static final double DEFAULT_LINK_DENSITY = .5;
  private static final String DEFAULT_SUMMARY_BASE = "Just task number ";

  private final ForestService myForestService;
  private final IssueService myIssueService;
  private final IssueLinkManager myLinkManager;
  private final BulkLinkProcessor myLinkProcessor;
  // Each accepted generate request runs as its own task on this pool, and the pool's threads carry
  // the "gantt-generator" name.
  private final ExecutorService myExecutorService = Executors.newCachedThreadPool(ThreadFactories.namedThreadFactory("gantt-generator"));
  private final ProjectManager myProjectManager;
  private final JqlQueryParser myJqlQueryParser;
  private final SearchService mySearchService;
  private final GlobalPermissionManager myGlobalPermissionManager;
  private final UserSearchService myUserSearchService;
  private final StructureManager myStructureManager;
  private final GanttManager myGanttManager;
  private final GanttAuthHelper myGanttAuthHelper;

  @Inject
  public GenerateResource(ForestService forestService, IssueService issueService, IssueLinkManager issueLinkManager, BulkLinkProcessor linkProcessor,
      ProjectManager projectManager, GanttAuthHelper ganttAuthHelper, JqlQueryParser jqlQueryParser, SearchService searchService,
      GlobalPermissionManager globalPermissionManager, UserSearchService userSearchService, StructureManager structureManager, GanttManager ganttManager)
  {
    myForestService = forestService;
    myIssueService = issueService;
    myLinkManager = issueLinkManager;
    myLinkProcessor = linkProcessor;
    myProjectManager = projectManager;
    myJqlQueryParser = jqlQueryParser;
    mySearchService = searchService;
    myGlobalPermissionManager = globalPermissionManager;
    myUserSearchService = userSearchService;
    myStructureManager = structureManager;
    myGanttManager = ganttManager;
    myGanttAuthHelper = ganttAuthHelper;
  }

  @POST
  public Response generate(final GenerateRequest request) {
    // When the property is off, the endpoint answers as if it did not exist, before any permission
    // check.
    if (!isGenerationEnabled())
      return Response.status(Response.Status.NOT_FOUND).build();

    // The user is read on the request thread and passed into the task, which then runs the whole
    // generation under sudo as that user.
    final ApplicationUser user = StructureAuth.getUser();
    if (!isAdmin(user))
      return Response.status(Response.Status.FORBIDDEN).build();

    // These three fields are required; rowsNum, linkDensity and summaryBase fall back to the class
    // defaults inside the task.
    if (request.structureId == null || request.linkTypeIds == null || request.projectKey == null) {
      return Response.status(Response.Status.BAD_REQUEST).build();
    }

    if (request.createIssues && request.issueTypeId == null)
      return Response.status(Response.Status.BAD_REQUEST).build();

    // The response does not wait for this task: exceptions from the Generator constructor or from
    // generate are caught and logged below, never returned to the caller.
    myExecutorService.submit(() -> {
      int rowsNum = request.rowsNum == null ? DEFAULT_ROW_NUMBER : request.rowsNum;
      double linkDensity = request.linkDensity == null ? DEFAULT_LINK_DENSITY : request.linkDensity;
      String summaryBase = request.summaryBase == null ? DEFAULT_SUMMARY_BASE : request.summaryBase;
      // The thread environment is created for the pooled thread and cleared in finally, so the
      // thread is reset even when generation fails.
      final JiraThreadEnv env = new JiraThreadEnv();
      try {
        myGanttAuthHelper.sudoWithException(user, true, () -> {
          Generator generator = new Generator(user, rowsNum, linkDensity, request.structureId, request.linkTypeIds, request.projectKey, request.issueTypeId, summaryBase);
          // Random assignment is always requested here, so created issues get a random assignee
          // when any users are found.
          generator.generate(request.createIssues, true);
          return null;
        });
      } catch (Exception e) {
        logger.error("Cannot generate structure: " + e.getMessage(), e);
      }
      finally {
        env.clear();
      }
    });
    return Response.status(Response.Status.OK).build();
  }

  @POST
  @Path("/many")
  public Response generateStructures(@QueryParam("n") final Integer n) throws StructureException, GanttException {
    if (!isGenerationEnabled())
      return Response.status(Response.Status.NOT_FOUND).build();

    final ApplicationUser user = StructureAuth.getUser();
    if (!isAdmin(user))
      return Response.status(Response.Status.FORBIDDEN).build();

    // n > 0 creates n structures, n == 0 deletes every structure with the fixed name that the user
    // administers, and a negative n is rejected.
    if (n == null || n < 0) {
      return Response.status(Response.Status.BAD_REQUEST).build();
    }

    // The shared name is the only thing that lets the n == 0 branch find the structures that
    // earlier calls created.
    final String name = "many gantts";

    Map<String, String> res = new HashMap<>();
    if (n > 0) {
      final LocalDate start = LocalDate.now();
      final SprintsAndVersionsSettings sv = SprintsAndVersionsSettings.defaultSettings(false);
      for (int i = 0; i < n; ++i) {
        long now = System.currentTimeMillis();
        Structure s = myStructureManager.createStructure();
        s.setName(name);
        s.setOwner(user);
        s.saveChanges();
        // Each new structure gets one Gantt bound to its id, and all of them share the same start
        // date and default sprint/version settings.
        Gantt gantt = new Gantt(0, s.getId(), name, now, 1, start, null, sv, false);
        myGanttManager.create(gantt);
      }
      res.put("created", n.toString());
    } else {
      final List<Structure> structures = myStructureManager.getStructuresByName(name, PermissionLevel.ADMIN, false);
      int gantts = 0;
      for (Structure structure : structures) {
        long sid = structure.getId();
        // A structure without a main Gantt is still deleted, but it is counted only under "deleted
        // structures".
        Gantt gantt = myGanttManager.getMainGantt(sid).orElse(null);
        if (gantt != null) {
          myGanttManager.delete(gantt);
          ++gantts;
        }
        myStructureManager.deleteStructure(sid);
      }
      res.put("deleted structures", structures.size() + "");
      res.put("deleted gantts", gantts + "");
    }

    return Response.status(Response.Status.OK).entity(res).build();
  }

  private boolean isAdmin(ApplicationUser user) {
    // An anonymous request has no user, so it gets 403 without the permission manager being asked.
    return user != null && myGlobalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
  }

  private boolean isGenerationEnabled() {
    // Boolean.parseBoolean gives false for null or anything other than "true" (in any case), so an
    // unset property keeps generation off.
    return Boolean.parseBoolean(DarkFeatures.getProperty("structure.gantt.generation.enabled"));
  }

  // This is bound from the JSON body. linkTypeIds is a comma-separated list, and createIssues is
  // false when it is absent; when it is true, issueTypeId is also required.
  public static class GenerateRequest {
    public Integer rowsNum;
    public Integer structureId;
    public String linkTypeIds;
    public String projectKey;
    public String issueTypeId;
    public Double linkDensity;
    public boolean createIssues;
    public String summaryBase;
  }


  // The class is not static, so it uses the outer resource's services. Its lists fill up during
  // one run, so each request builds a new instance.
  private class Generator {

    /**
     * This is both the number of links committed per transaction and the step at which progress is
     * logged for issues and links.
     */
    private static final int BULK_SIZE = 200;

    private final int myRowsNum;
    /**
     * This caps the generated tree so that row depths stay within 0..5.
     */
    private final int maxDepth = 5;
    private final int myStructureId;
    private final long[] myLinkTypeIds;
    private final long myProjectId;
    private final String myProjectKey;
    private final String myIssueTypeId;
    private final double myLinkDensity;
    private final String mySummaryBase;
    private final ApplicationUser myUser;
    private final List<Long> myIssueIds = new ArrayList<>();
    /**
     * prepareDepths fills this list, and both buildItemForest and linkIssues read it by row index,
     * so it must be prepared before either of them runs.
     */
    private IntArray myDepths;

    Generator(ApplicationUser user, int rowsNum, double linkDensity, int structureId, String linkTypeIds, String projectKey, String issueTypeId, String summaryBase) {
      myUser = user;
      myRowsNum = rowsNum;
      myStructureId = structureId;
      // Only positive ids are kept. For example, "10,0,-3" keeps just 10.
      myLinkTypeIds = Arrays.stream(linkTypeIds.split(","))
        .mapToLong(linkTypeId -> StructureUtil.lv(linkTypeId, 0))
        .filter(linkTypeId -> linkTypeId > 0)
        .toArray();
      myProjectKey = projectKey;
      mySummaryBase = summaryBase;
      // The project id is resolved once and then reused for every issue this generator creates.
      myProjectId = myProjectManager.getProjectByCurrentKey(myProjectKey).getId();
      myIssueTypeId = issueTypeId;
      myLinkDensity = linkDensity;
    }

    /**
     * Links are created from myIssueIds, which buildItemForest fills, so the forest must be built
     * before linkIssues runs. The structure is changed only after the links are made.
     */
    void generate(final boolean createIssues, boolean assignRandomly) throws StructureException, SearchException, JqlParseException {
      List<Issue> issues = createIssues ? createIssues(assignRandomly) : getIssues();
      prepareDepths();
      ItemForest itemForest = buildItemForest(issues);

      // The forest size is the smaller of the depth count and the issue count, so an empty search
      // or a rowsNum of 0 stops here without touching links or the structure.
      final int totalIssues = itemForest.getForest().size();
      if (totalIssues == 0) {
        logger.warn("No issues to create");
        return;
      }

      logger.warn("Getting forest source...");
      ForestSource forestSource = myForestService.getForestSource(ForestSpec.structure(myStructureId));

      logger.warn("Creating links...");
      linkIssues(createIssues);

      logger.warn("Removing previous rows from structure...");
      // Every row currently in the structure is removed before the new forest is added, so the
      // structure ends up holding only generated rows.
      forestSource.apply(new ForestAction.Remove(forestSource.getLatest().getForest().getRows()));

      logger.warn("Applying new rows to the structure...");
      forestSource.apply(new ForestAction.Add(itemForest, 0, 0, 0));
      logger.warn("Generating completed");
    }


    private List<Issue> getIssues() throws JqlParseException, SearchException {
      logger.warn("Selecting issues...");
      // The query filters only by project, and the pager takes the first myRowsNum results
      // starting at offset 0.
      Query query = myJqlQueryParser.parseQuery("project = " + myProjectKey);
      SearchResults<Issue> issuesSearch = mySearchService.search(myUser, query, PagerFilter.newPageAlignedFilter(0, myRowsNum));
      return issuesSearch.getResults();
    }

    private List<Issue> createIssues(boolean assignRandomly) {
      logger.warn("Creating issues...");
      Random random = new Random();
      List<String> userIds = new ArrayList<>();
      // Users come from an unfiltered search made as the generating user, and their keys are
      // collected. When the list is empty, every issue gets a null assignee.
      if (assignRandomly) {
        JiraServiceContextImpl context = new JiraServiceContextImpl(myUser);
        myUserSearchService.findUsersAllowEmptyQuery(context, null).stream()
            .map(ApplicationUser::getKey)
            .forEach(userIds::add);
      }
      List<Issue> issues = new ArrayList<>();
      for (int i = 1; i <= myRowsNum; i++) {
        // A failed creation adds null to the list, which keeps the list index aligned with the
        // depth index; buildItemForest turns that entry into a placeholder row.
        Issue issue = createIssue(mySummaryBase + i, !userIds.isEmpty() ? userIds.get(random.nextInt(userIds.size())) : null);
        issues.add(issue);
        // Progress is logged every 200 issues, but only when the issue at that step was actually
        // created.
        if (issue != null && issue.getId() > 0 && i % BULK_SIZE == 0) {
          logger.warn("Created " + i + " issues");
        }
      }
      logger.warn("Created total " + myRowsNum + " issues");
      return issues;
    }

    /**
     * The depths follow a random walk that starts at 0. Each step stays at the same depth when the
     * draw is above 0.5, goes one level deeper when it is in (0.25, 0.5], and goes one level up
     * otherwise, then is clamped to 0..5. For example, the draws 0.3, 0.7 and 0.1 give depths 0,
     * 1, 1, 0.
     */
    private void prepareDepths() {
      // Even when myRowsNum is 0, the list holds the first depth of 0.
      myDepths = new IntArray(myRowsNum);
      myDepths.add(0);
      int depth = 0;
      for (int i = 1; i < myRowsNum; i++) {
        double random = Math.random();
        depth = depth + (random > .5 ? 0 : random > .25 ? 1 : -1);
        depth = Math.max(0, Math.min(maxDepth, depth));
        myDepths.add(depth);
      }
    }

    private ItemForest buildItemForest(List<Issue> issues) {
      ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
      int currentDepth = 0;
      logger.warn("Building forest...");
      // For example, 100 depths and 40 search results give 40 rows.
      for (int i = 0, size = Math.min(myDepths.size(), issues.size()); i < size; i++) {
        int d = myDepths.get(i);
        // The depth grows by at most one per row, so one nextLevel is enough, while it can fall
        // several levels at once: going from 4 to 1 calls prevLevel three times.
        if (currentDepth < d) {
          builder.nextLevel();
          currentDepth++;
        } else {
          while (currentDepth > d) {
            builder.prevLevel();
            currentDepth--;
          }
        }
        // If the search returned fewer issues than rows, only that many rows are built.
        Issue issue = issues.get(i);
        // Rows without a valid issue become "???" folders, which keep the tree's shape but add no
        // id to myIssueIds.
        if (issue != null && issue.getId() > 0) {
          long issueId = issue.getId();
          myIssueIds.add(issueId);
          builder.nextRow(CoreIdentities.issue(issueId));
        } else {
          builder.nextRow(CoreIdentities.textFolder("???"));
        }
      }
      return builder.build();
    }

    @Nullable
    private Issue createIssue(String summary, @Nullable String assigneeId) {
      IssueInputParameters p = new IssueInputParametersImpl();
      // Defaults and the skipped screen check let the issue be created from only the project,
      // type, summary and assignee.
      p.setApplyDefaultValuesWhenParameterNotProvided(true);
      p.setSkipScreenCheck(true);
      p.setProjectId(myProjectId);
      p.setIssueTypeId(myIssueTypeId);
      p.setSummary(summary);
      p.setAssigneeId(assigneeId);
      // A failure in either validation or creation gives null and a warning.
      IssueService.CreateValidationResult r = myIssueService.validateCreate(myUser, p);
      if (r.isValid()) {
        IssueService.IssueResult ir = myIssueService.create(myUser, r);
        if (ir.isValid()) {
          if (logger.isDebugEnabled()) {
            logger.debug("Created issue [" + summary + "]");
          }
          return ir.getIssue();
        }
      }
      logger.warn("Failed to create issue [" + summary + "]");
      return null;
    }

    private void linkIssues(boolean createIssues) {
      // Existing issues may already carry links, so their outward links are removed first; freshly
      // created issues start without any.
      if (!createIssues) {
        removeLinks();
      }
      Random random = new Random();
      BulkLinkProcessor.BulkLinkTransaction transaction = myLinkProcessor.begin(myUser);
      int created = 0;
      int lastDepth = 0;
      final int size = myIssueIds.size();
      if (size == 0) {
        logger.error("No issues to link");
        return;
      }
      // The loop starts at 1 because the usual source of a link is the row just before the
      // destination.
      for (int i = 1; i < size; i++) {
        int depth = myDepths.get(i);
        // A row that goes one level deeper than the row before it, which makes it that row's
        // child, is never linked; only rows at the same or a shallower depth are candidates.
        if (depth > lastDepth) {
          lastDepth = depth;
          continue;
        } else {
          lastDepth = depth;
        }
        // Density is the chance that a candidate gets a link: at 0.5 about half of the candidates
        // are linked, and at 1 or more all of them are.
        if (Math.random() > myLinkDensity)
          continue;
        boolean linkPref = Math.random() > .1;
        // Nine times in ten the source is the previous row; otherwise it is any collected issue
        // picked at random, and that pick can be the destination itself, which the next check
        // skips.
        long source = linkPref ? myIssueIds.get(i - 1) : myIssueIds.get((int) (Math.random() * size));
        long destination = myIssueIds.get(i);
        if (source == destination)
          continue;
        // The link type is picked uniformly from the parsed ids.
        int linkIndex = random.nextInt(myLinkTypeIds.length);
        transaction.createLink(myLinkTypeIds[linkIndex], source, destination);
        if (logger.isDebugEnabled()) {
          logger.debug("Creating link " + source + "->" + destination);
        }
        created++;
        // The transaction is committed and a new one begun after every 200 links, so no
        // transaction holds more than 200; the final commit covers the rest.
        if (created % BULK_SIZE == 0) {
          transaction.commit();
          logger.warn("Created " + created + " links...");
          transaction = myLinkProcessor.begin(myUser);
        }
      }
      transaction.commit();
      logger.warn("Created total " + created + " links.");
    }

    private void removeLinks() {
      logger.warn("Removing previous links...");
      int removed = 0;
      // Only outward links of the collected issues are removed. A link that fails to remove is
      // logged and skipped.
      for (Long myIssueId : myIssueIds) {
        List<IssueLink> outwardLinks = myLinkManager.getOutwardLinks(myIssueId);
        for (IssueLink link : outwardLinks) {
          try {
            myLinkManager.removeIssueLink(link, myUser);
            removed++;
            logger.debug("Link removed: " + link);
          } catch (Exception e) {
            logger.warn("Exception removing link", e);
          }
        }
        // The count is checked only once per issue, so a multiple of 200 that is passed in the
        // middle of one issue's links is not logged.
        if (removed > 0 && removed % BULK_SIZE == 0) {
          logger.warn("Removed " + removed + " links...");
        }
      }
      logger.warn("Removed total " + removed + " links");
    }
  }

}
