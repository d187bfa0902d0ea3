/*
 * Builds an activity-streams feed from Structure history. getActivityFeed hands out a
 * StructureActivityTask, whose call() turns the request filters into a HistoryQuery and runs it
 * through HistoryService, collecting entries through its own consume callback. An EntryCreator
 * then renders every collected change as a StreamsEntry with HTML title and body. While the query
 * runs, a Pinger checks elapsed time against the request timeout and cancels the task once it
 * passes, in which case an empty feed is returned. RowCache, ProjectCache and UserProfileCache are
 * created per feed; the row cache's item display values must be prepared before any row HTML is
 * built.
 */
package com.almworks.jira.structure.streams;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIntersectionIterator;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryQuery;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.almworks.jira.structure.api.structure.history.LimitedHistoryConsumer;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.ItemDisplayable;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.CancelHandle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comparator.IssueKeyComparator;
import com.atlassian.jira.issue.comparator.ProjectNameComparator;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.query.Query;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.StreamsException;
import com.atlassian.streams.api.StreamsFeed;
import com.atlassian.streams.api.UserProfile;
import com.atlassian.streams.api.common.ImmutableNonEmptyList;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.spi.CancellableTask;
import com.atlassian.streams.spi.Filters;
import com.atlassian.streams.spi.StreamsActivityProvider;
import com.atlassian.streams.spi.UserProfileAccessor;
import com.google.common.collect.Iterables;
import com.opensymphony.util.TextUtils;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity provider for Structure changes; holds only injected services and the per-entry change
 * limit, so each feed's state lives in the task and helper objects created for it.
 */
public class StructureActivityProvider implements StreamsActivityProvider {
  private static final Logger logger = LoggerFactory.getLogger(StructureActivityProvider.class);

  private static final String INCLUDING_SEPARATOR = ", ";
  private static final String PARENT_PATH_SEPARATOR = " / ";

  private final ApplicationProperties myAppProperties;
  private final I18nResolver myI18nResolver;
  private final UserProfileAccessor myProfileAccessor;
  private final StructurePluginHelper myHelper;
  private final JiraAuthenticationContext myAuthContext;
  private final RowManager myRowManager;
  private final IssueManager myIssueManager;
  private final ProjectManager myProjectManager;
  private final StructureManager myStructureManager;
  private final HistoryService myHistoryService;
  private final StructureSyncManager mySyncManager;
  private final StructureAttributeService myAttributeService;
  private final Pinger myPinger;
  /**
   * Upper bound on changes requested per history entry from queryActivity; also used to report how
   * many changes of a truncated entry were left out.
   */
  private final int myChangesLimit;

  public StructureActivityProvider(ApplicationProperties appProperties, I18nResolver i18nResolver,
    UserProfileAccessor profileAccessor, StructureManager structureManager, StructureSyncManager syncManager,
    StructurePluginHelper helper, RowManager rowManager, HistoryService historyService,
    StructureAttributeService attributeService, Pinger pinger)
  {
    // Read from the dark feature setting, falling back to 10 when it is not set.
    myChangesLimit = DarkFeatures.getInteger("structure.activitystream.changesLimit", 10);

    myAppProperties = appProperties;
    myI18nResolver = i18nResolver;
    myProfileAccessor = profileAccessor;
    myHelper = helper;
    myRowManager = rowManager;
    myHistoryService = historyService;
    myAttributeService = attributeService;
    myPinger = pinger;

    // These three managers are taken from the plugin helper rather than injected directly.
    myAuthContext = helper.getAuthenticationContext();
    myIssueManager = helper.getIssueManager();
    myProjectManager = helper.getProjectManager();

    myStructureManager = structureManager;
    mySyncManager = syncManager;
  }

  /**
   * Each request gets a fresh task; the task refuses a second call(), so it cannot be reused.
   */
  public CancellableTask<StreamsFeed> getActivityFeed(ActivityRequest request) throws StreamsException {
    return new StructureActivityTask(request);
  }

  /**
   * Renders one feed: shares a RowCache and ProjectCache across all of its entries, and uses the
   * query's issue and project filters to decide what the titles list as "including".
   */
  private class EntryCreator {
    private final RowCache rowCache;
    private final ProjectCache projectCache;
    private final HistoryQuery query;
    private final UserProfileCache userProfileCache;

    EntryCreator(HistoryQuery query, UserProfileCache userProfileCache) {
      this.query = query;
      this.userProfileCache = userProfileCache;
      projectCache = new ProjectCache(query);
      rowCache = new RowCache();
    }

    /**
     * Yields one StreamsEntry per change, not per history entry; changes whose structure the user
     * cannot view are dropped, and an empty or null history gives an empty list.
     */
    private List<StreamsEntry> createEntries(List<ActivityHistoryEntry> history) {
      if (history == null || history.isEmpty())
        return Collections.emptyList();
      // Must run before any entry is built, because getRowHtmlById reads itemValues, which stays
      // null until this fills it for every row the titles and bodies will show.
      rowCache.prepareItemValues(history.stream().map(ActivityHistoryEntry::getHistoryEntry).collect(Collectors.toList()));
      List<StreamsEntry> feed = new ArrayList<StreamsEntry>(history.size());
      for (ActivityHistoryEntry e : history)
        for (HistoryEntry.Change c : e.getHistoryEntry().getChanges()) {
          StreamsEntry entry = createEntry(e, c);
          if (entry != null)
            feed.add(entry);
        }
      return feed;
    }

    /**
     * Returns null, and the caller skips the change, when the structure cannot be fetched with
     * VIEW permission. All changes of one history entry share the same id and link, the URL of
     * that structure version.
     */
    private StreamsEntry createEntry(ActivityHistoryEntry activityEntry, HistoryEntry.Change c) {
      HistoryEntry e = activityEntry.getHistoryEntry();
      Structure structure;
      try {
        structure = myStructureManager.getStructure(e.getStructure(), PermissionLevel.VIEW);
      } catch (StructureException se) {
        return null;
      }
      UserProfile author = userProfileCache.getUserProfile(e.getUserKey());
      // The verb is looked up from the change's operation and also selects the i18n keys used for
      // title and body.
      ActivityVerb verb = IssueActivities.TYPES_TO_VERBS.get(c.getOperation());
      URI idUri = URI.create(getVersionUrl(e.getStructure(), e.getVersion()));
      return new StreamsEntry(StreamsEntry.params()
        .id(idUri)
        .alternateLinkUri(idUri)
        .postedDate(new DateTime(e.getTimestamp()))
        .authors(ImmutableNonEmptyList.of(author))
        .verb(verb)
        .addActivityObject(getStructureObject(structure))
        .renderer(getItemEntryRenderer(activityEntry, c, author, verb, structure))
        .applicationType("com.almworks.jira.structure")
        , myI18nResolver);
    }

    /**
     * Title is built from the author or synchronizer subject, the changed rows and the structure
     * link. For the last change of an entry whose changes were cut off, a note with the hidden
     * count is appended: with changeCount 15 and limit 10, the body gets "15 - 10 = 5" hidden
     * changes.
     */
    private SimpleRenderer getItemEntryRenderer(ActivityHistoryEntry e, HistoryEntry.Change c, UserProfile author, ActivityVerb verb,
      Structure structure)
    {
      // getSubjectHtml treats a synchronizer id of 0 as "no synchronizer" and shows just the user.
      String subjectHtml = getSubjectHtml(author, StructureUtil.nnl(e.getHistoryEntry().getSynchronizer()));
      String objectsHtml = getForestHtml(c.getForest());
      String targetHtml = getStructureHtml(structure);
      String title = getTitle(subjectHtml, StructureStreams.ObjectTypes.ITEM, verb, objectsHtml, targetHtml);
      String body = getBody(c, verb, rowCache);
      if (isLastChange(e, c) && hitLimit(e))
        body += myI18nResolver.getText("s.streams.activity.changes-hidden",
          e.changeCount - myChangesLimit);
      return new SimpleRenderer(title, null, body);
    }

    /**
     * A one-row forest is shown as that row. When row 0's subtree spans the whole forest, it is
     * shown as that root plus n sub-items: a 4-row forest whose row 0 subtree ends at 4 gives the
     * root and 3 sub-items. Otherwise it is shown as n items. Either form may add an "including"
     * list of filtered issues or projects.
     */
    private String getForestHtml(Forest forest) {
      if (forest.size() == 1)
        return rowCache.getRowHtmlById(forest.getRow(0));
      // A rootId of 0 means the forest has no single root; the later check relies on real row ids
      // being positive.
      long rootId = 0;
      if (!forest.isEmpty() && forest.getSubtreeEnd(0) == forest.size())
        rootId = forest.getRow(0);
      String includingIssues = null;
      String includingProjects = null;

      // The issue filter takes precedence: when both filters are set, only the issues list is
      // computed.
      if (!query.isIssuesSorted.isEmpty())
        includingIssues = getIncludingIssuesHtml(forest.getRows(), rootId);
      else if (!query.isProjectsSorted.isEmpty())
        includingProjects = getIncludingProjectsHtml(forest.getRows());
      
      if (rootId > 0) {
        String rootHtml = rowCache.getRowHtmlById(rootId);
        int subItems = forest.size() - 1;
        if (includingIssues != null)
          return myI18nResolver.getText("s.streams.activity.item.title.item-and-n-sub-items.including-issues", rootHtml, subItems,
            includingIssues);
        if (includingProjects != null)
          return myI18nResolver.getText("s.streams.activity.item.title.item-and-n-sub-items.including-projects", rootHtml, subItems,
            includingProjects);
        return myI18nResolver.getText("s.streams.activity.item.title.item-and-n-sub-items", rootHtml, subItems);
      }
      
      if (includingIssues != null) {
        return myI18nResolver.getText("s.streams.activity.item.title.n-items.including-issues", forest.size(), includingIssues);
      } else if (includingProjects != null) {
        return myI18nResolver.getText("s.streams.activity.item.title.n-items.including-projects", forest.size(), includingProjects);
      }
      return myI18nResolver.getText("s.streams.activity.item.title.n-items", forest.size());
    }

    /**
     * Returns null when no filtered project has issues in these rows, so the title falls back to
     * the plain form.
     */
    private String getIncludingProjectsHtml(LongList rows) {
      Map<Project, Integer> counts = projectCache.getProjectIssueCounts(rows,  rowCache);
      if (counts.isEmpty())
        return null;
      // Fragments come out in project name order, because the counts map is sorted by name.
      return StringUtils.join(Iterables.transform(counts.entrySet(), projectCache::getProjectIssueCountHtml).iterator(), INCLUDING_SEPARATOR);
    }

    /**
     * Lists the forest's issues that match the issue filter, sorted by key, dropping the root
     * issue because the title already names it. For example, with filter {A-1} and a forest rooted
     * at A-1, the list becomes empty and null is returned.
     */
    private String getIncludingIssuesHtml(LongList rows, long rootId) {
      List<Issue> queriedIssues = rowCache.getQueriedIssues(rows, query);
      String includingIssues = null;
      if (rootId > 0) {
        StructureRow root = rowCache.getRow.la(rootId);
        if (root != null && CoreIdentities.isIssue(root.getItemId())) {
          for (Iterator<Issue> it = queriedIssues.iterator(); it.hasNext();) {
            Issue issue = it.next();
            Long id = issue.getId();
            // The boxed id is unboxed for the comparison with the root's numeric item id; the null
            // check guards that unboxing.
            if (id != null && id == root.getItemId().getLongId()) {
              it.remove();
              break;
            }
          }
        }
      }
      if (!queriedIssues.isEmpty())
        includingIssues = StringUtils.join(Iterables.transform(queriedIssues, rowCache::getIssueHtml).iterator(), INCLUDING_SEPARATOR);
      return includingIssues;
    }
  }
  
  /**
   * Compares by reference against the last element, so it only matches the exact Change object
   * taken from this entry's list.
   */
  private boolean isLastChange(ActivityHistoryEntry activityEntry, HistoryEntry.Change change) {
    List<HistoryEntry.Change> changes = activityEntry.getHistoryEntry().getChanges();
    if (CollectionUtils.isEmpty(changes))
      return false;
    return changes.get(changes.size() - 1) == change;
  }

  /**
   * changeCount is the entry's total number of changes as passed to consume; a larger total than
   * the list length means the list was truncated.
   */
  private boolean hitLimit(ActivityHistoryEntry activityEntry) {
    return activityEntry.changeCount > CollectionUtils.size(activityEntry.getHistoryEntry().getChanges());
  }

  /**
   * For structure 5 and version 12 this gives the base URL plus
   * "/secure/StructureBoard.jspa?s=5&v=12".
   */
  private String getVersionUrl(long structure, long version) {
    return getStructureUrl(structure) + "&v=" + version;
  }

  private String getStructureUrl(long structure) {
    return myAppProperties.getBaseUrl() + "/secure/StructureBoard.jspa?s=" + structure;
  }

  private String getIssueUrl(String key) {
    return myAppProperties.getBaseUrl() + "/browse/" + key;
  }

  /**
   * Projects and issues share the same /browse/ URL form, differing only in the key passed.
   */
  private String getProjectUrl(String key) {
    return myAppProperties.getBaseUrl() + "/browse/" + key;
  }

  /**
   * The structure is the entry's activity object, identified by its board URL.
   */
  private StreamsEntry.ActivityObject getStructureObject(Structure structure) {
    String url = getStructureUrl(structure.getId());
    return new StreamsEntry.ActivityObject(
      StreamsEntry.ActivityObject.params()
        .id(url)
        .alternateLinkUri(URI.create(url))
        .title(Option.some(structure.getName()))
        .activityObjectType(StructureStreams.ObjectTypes.STRUCTURE)
    );
  }

  /**
   * 0 means the change was made directly by the user. A negative id, an uninstalled instance or a
   * missing synchronizer all yield the "unknown synchronizer" text. Otherwise the synchronizer's
   * config description, HTML-encoded, is shown alongside the user.
   */
  private String getSubjectHtml(UserProfile author, long syncInstanceId) {
    String userHtml = getUserHtml(author);
    if (syncInstanceId == 0)
      return userHtml;
    if (syncInstanceId < 0)
      return myI18nResolver.getText("s.streams.activity.item.synchronizer.unknown", userHtml);
    SyncInstance instance = mySyncManager.getInstalledSynchronizer(syncInstanceId);
    StructureSynchronizer synchronizer = instance == null ? null : instance.getSynchronizer();
    if (synchronizer != null) {
      String syncHtml = StructureUtil.nn(synchronizer.getConfigDescription(instance.getParameters()));
      syncHtml = TextUtils.htmlEncode(syncHtml);
      return myI18nResolver.getText("s.streams.activity.item.synchronizer.known", syncHtml, userHtml);
    } else
      return myI18nResolver.getText("s.streams.activity.item.synchronizer.unknown", userHtml);
  }

  /**
   * The full name is HTML-encoded; it is linked when a profile page exists and bolded otherwise.
   * Both forms end with a space.
   */
  private String getUserHtml(UserProfile profile) {
    Option<URI> uri = profile.getProfilePageUri();
    String fullName = TextUtils.htmlEncode(profile.getFullName());
    if (uri.isDefined()) {
      return String.format("<a href=\"%s\" class=\"activity-item-user activity-item-author\">%s</a> ", uri.get(), fullName);
    } else {
      return String.format("<b>%s</b> ", fullName);
    }
  }

  private String getStructureHtml(Structure structure) {
    Long id = structure.getId();
    String name = TextUtils.htmlEncode(structure.getName());
    return String.format("<a href=\"%s\">%s</a>", getStructureUrl(id), name);
  }

  /**
   * The i18n key is assembled from the object type key and the verb key, and the message receives
   * the subject, the objects and the target, in that order.
   */
  private String getTitle(String subjectHtml, ActivityObjectType objectType, ActivityVerb verb, String objectsHtml, String targetHtml) {
    String i18nKey = String.format("s.streams.activity.%s.%s.text", objectType.key(), verb.key());
    return myI18nResolver.getText(i18nKey, subjectHtml, objectsHtml, targetHtml);
  }

  /**
   * A MOVE with equal from and to paths is a reorder under the same parent, worded as "under" with
   * up or down chosen by the sign of the direction. Otherwise ADD and COPY show only the
   * destination, REMOVE only the source, and other operations show "from ..." and "to ..."
   * separated by a space.
   */
  private String getBody(HistoryEntry.Change c, ActivityVerb verb, RowCache cache) {
    if (c.getOperation() == HistoryEntry.Operation.MOVE && StructureUtil.listsEqual(c.getPathFrom(), c.getPathTo())) {
      if (c.getDirection() > 0)
        return getPathHtml(c.getPathFrom(), verb, "under.down", cache);
      else if (c.getDirection() < 0)
        return getPathHtml(c.getPathFrom(), verb, "under.up", cache);
      else
        return getPathHtml(c.getPathFrom(), verb, "under", cache);
    }
    String result = null;
    if (c.getOperation() != HistoryEntry.Operation.ADD && c.getOperation() != HistoryEntry.Operation.COPY)
      result = getPathHtml(c.getPathFrom(), verb, "from", cache);
    if (c.getOperation() != HistoryEntry.Operation.REMOVE) {
      result = result == null ? "" : result + " ";
      result += getPathHtml(c.getPathTo(), verb, "to", cache);
    }
    return result;
  }

  /**
   * An empty or null path means the top level and uses the ".top" variant of the key with no
   * argument. Otherwise each row on the path is rendered and joined with " / ", for example the
   * key ...parent-path.from with "Epic / Story".
   */
  private String getPathHtml(LongList path, ActivityVerb verb, String type, RowCache cache) {
    if (path == null || path.isEmpty()) {
      String i18nKey = String.format("s.streams.activity.item.%s.body.parent-path.%s.top", verb.key(), type);
      return myI18nResolver.getText(i18nKey);
    } else {
      String i18nKey = String.format("s.streams.activity.item.%s.body.parent-path.%s", verb.key(), type);
      String pathHtml = StringUtils.join(Iterables.transform(path.toList(), cache::getRowHtmlById).iterator(), PARENT_PATH_SEPARATOR);
      return myI18nResolver.getText(i18nKey, pathHtml);
    }
  }

  /**
   * Returns null, which yields an empty feed, when the request cannot match anything. Each "is"
   * filter is null when absent but empty when given yet nothing resolved or was visible, and an
   * empty filter matches nothing. The "not" values are then subtracted, and a project filter is
   * dropped when it merely repeats the single filtered issue's project.
   */
  @Nullable
  private HistoryQuery createQuery(ActivityRequest request) {
    LongArray isIssues = getIsIssues(request);
    if (isIssues != null && isIssues.isEmpty())
      return null;
    LongArray isProjects = getIsProjects(request);
    if (isProjects != null && isProjects.isEmpty())
      return null;
    LongArray isStructures = getIsStructures(request);
    if (isStructures != null && isStructures.isEmpty())
      return null;
    Set<ItemIdentity> isAncestors = getIsAncestors(request);
    if (isAncestors != null && isAncestors.isEmpty())
      return null;
    LongArray isSynchronizers = getIsSynchronizers(request);
    if (isSynchronizers != null && isSynchronizers.isEmpty())
      return null;

    LongList notIssues = toIssueIds(Filters.getNotIssueKeys(request));
    LongList notProjects = toProjectIds(Filters.getNotValues(request.getStandardFilters().get("key")));
    LongList notStructures = toStructureIds(Filters.getNotValues(request.getProviderFilters().get("structure")));
    // Excluded ancestors are resolved as issue keys and wrapped as issue item identities, the same
    // form getIsAncestors uses, so removeAll can match them.
    ItemIdentitySet notAncestors = ItemIdentitySet.of("com.almworks.jira.structure:type-issue", toIssueIds(Filters.getNotValues(request.getProviderFilters().get("ancestor"))));
    LongList notSynchronizers = toSynchronizerIds(Filters.getNotValues(request.getProviderFilters().get("synchronizer")));

    if (isIssues != null && !notIssues.isEmpty())
      isIssues.removeAll(notIssues);
    if (isProjects != null && !notProjects.isEmpty())
      isProjects.removeAll(notProjects);
    if (isStructures != null && !notStructures.isEmpty())
      isStructures.removeAll(notStructures);
    if (isAncestors != null && !notAncestors.isEmpty())
      isAncestors.removeAll(notAncestors);
    if (isSynchronizers != null && !notSynchronizers.isEmpty())
      isSynchronizers.removeAll(notSynchronizers);
    // With exactly one issue and one project, and the issue belonging to that project, the project
    // filter adds nothing and is cleared.
    if (isIssues != null && isIssues.size() == 1 && isProjects != null && isProjects.size() == 1) {
      Issue issue = myIssueManager.getIssueObject(isIssues.get(0));
      if (issue != null) {
        Project project = issue.getProjectObject();
        if (project != null && StructureUtil.nn(project.getId(), -1L) == isProjects.get(0))
          isProjects = null;
      }
    }

    // No selected operations means nothing can match, so no query is built.
    Iterable<HistoryEntry.Operation> operations = IssueActivities.getOperations(request);

    if (operations == null || !operations.iterator().hasNext())
      return null;
    return IssueActivities.createQuery(request, isIssues, notIssues, isProjects, notProjects, isStructures, notStructures,
      isSynchronizers, notSynchronizers, isAncestors, notAncestors, operations);
  }

  private LongArray getIsStructures(ActivityRequest request) {
    Set<String> values = Filters.getIsValues(request.getProviderFilters().get("structure"));
    if (values.isEmpty())
      return null;
    return toStructureIds(values);
  }

  /**
   * Keeps only ids of structures the user can view, returned sorted and unique.
   */
  private LongArray toStructureIds(Set<String> values) {
    LongArray result = new LongArray();
    for (String s : values) {
      Long id = extractId(s, "structure");
      if (myStructureManager.isAccessible(id, PermissionLevel.VIEW))
        result.add(id);
    }
    result.sortUnique();
    return result;
  }

  private LongArray getIsSynchronizers(ActivityRequest request) {
    Set<String> values = Filters.getIsValues(request.getProviderFilters().get("synchronizer"));
    if (values.isEmpty())
      return null;
    return toSynchronizerIds(values);
  }

  /**
   * Unparseable ids are skipped. The ids -1 and -2 pass through directly; any other id must be an
   * installed synchronizer whose structure the user can view. The result is sorted and unique.
   */
  private LongArray toSynchronizerIds(Set<String> values) {
    LongArray result = new LongArray();
    for (String s : values) {
      Long id = extractId(s, "synchronizer");
      if (id == null)
        continue;
      // special synchronizer ids are accepted without looking up an installed instance
      if (id == -2L || id == -1L)
        result.add(id);
      else {
        SyncInstance sync = mySyncManager.getInstalledSynchronizer(id);
        if (sync != null && myStructureManager.isAccessible(sync.getStructureId(), PermissionLevel.VIEW))
          result.add(id);
      }
    }
    result.sortUnique();
    return result;
  }

  /**
   * Accepts either a bare number or a prefixed form: "structure:42" and "42" both give 42. When
   * the colon is the last character, the whole string is parsed, which fails, so the error is
   * logged and null is returned.
   */
  private Long extractId(String s, String name) {
    if (s == null || s.length() == 0)
      return null;
    int colon = s.indexOf(':');
    try {
      if (colon < 0 || colon >= s.length() - 1)
        return Long.parseLong(s);
      return Long.parseLong(s.substring(colon + 1));
    } catch (NumberFormatException e) {
      logger.error(String.format("Unparseable %s id: %s", name, s));
    }
    return null;
  }

  /**
   * Null means no issue filter; this differs from an empty result, which createQuery treats as
   * matching nothing.
   */
  private LongArray getIsIssues(ActivityRequest request) {
    Iterable<String> keys = Filters.getIssueKeys(request);
    if (Iterables.isEmpty(keys))
      return null;
    return toIssueIds(keys);
  }

  private LongArray getIsProjects(ActivityRequest request) {
    Iterable<String> keys = Filters.getProjectKeys(request);
    if (Iterables.isEmpty(keys))
      return null;
    return toProjectIds(keys);
  }

  /**
   * Ancestors are given as issue keys and turned into issue item identities.
   */
  private Set<ItemIdentity> getIsAncestors(ActivityRequest request) {
    Set<String> keys = Filters.getIsValues(request.getProviderFilters().get("ancestor"));
    if (Iterables.isEmpty(keys))
      return null;
    return ItemIdentitySet.of("com.almworks.jira.structure:type-issue", toIssueIds(keys));
  }

  /**
   * Looks up each key as given, then retries in upper case using the user's locale, so "abc-1" can
   * find "ABC-1". Only issues for which getIssueError reports nothing are kept. The ids are
   * returned sorted and unique.
   */
  private LongArray toIssueIds(Iterable<String> issueKeys) {
    LongArray r = new LongArray();
    for (String key : issueKeys) {
      MutableIssue issue = myIssueManager.getIssueObject(key);
      if (issue == null && key != null) {
        String upperKey = key.toUpperCase(myAuthContext.getLocale());
        if (!key.equals(upperKey))
          issue = myIssueManager.getIssueObject(upperKey);
      }
      Long id = issue == null ? null : issue.getId();
      if (id != null && myHelper.getIssueError(issue, false) == null)
        r.add(id);
    }
    r.sortUnique();
    return r;
  }

  /**
   * Keeps only projects that exist and for which the helper reports Structure is enabled for the
   * current user.
   */
  private LongArray toProjectIds(Iterable<String> projectKeys) {
    LongArray r = new LongArray();
    for (String key : projectKeys) {
      Project project = myProjectManager.getProjectObjByKey(key);
      Long id = project == null ? null : project.getId();
      if (id != null && myHelper.isProjectStructuredForCurrentUser(project))
        r.add(id);
    }
    r.sortUnique();
    return r;
  }

  /**
   * Row lookups and item display values used while rendering one feed. Rows that no longer exist
   * come back as null, and callers then skip them or render nothing.
   */
  private class RowCache {
    public Map<ItemIdentity, ItemDisplayable> itemValues;

    /**
     * Row fetch wrapped by memoize(), turning MissingRowException into null.
     */
    public final La<Long, StructureRow> getRow = new La<Long, StructureRow>() {
      @Override
      public StructureRow la(Long rowId) {
        try {
          return rowId == null ? null : myRowManager.getRow(rowId);
        } catch (MissingRowException e) {
          return null;
        }
      }
    }.memoize();

    /**
     * Null when the row is gone. With a URL, the row is a link around the encoded description;
     * without one, it shows the encoded description or, failing that, the item identity's string
     * form.
     */
    public String getRowHtmlById(Long rowId) {
      if (rowId == null)
        return null;
      StructureRow row = getRow.la(rowId);
      if (row == null)
        return null;
      ItemDisplayable values = itemValues.get(row.getItemId());
      String url = values == null ? null : values.getUrl();
      String description = values == null ? null : values.getDescription();
      if (url != null)
        return String.format("<a href=\"%s\">%s</a>", url, TextUtils.htmlEncode(description));
      if (description == null)
        description = row.getItemId().toString();
      return TextUtils.htmlEncode(description);
    }

    /**
     * The link text is the issue key and its hover title the encoded summary.
     */
    public String getIssueHtml(Issue issue) {
      if (issue == null)
        return null;
      String key = issue.getKey();
      String summary = TextUtils.htmlEncode(issue.getSummary());
      return String.format("<a href=\"%s\" title=\"%s\">%s</a>", getIssueUrl(key), summary, key);
    }

    /**
     * Requires a non-empty, sorted issue filter, since membership is tested by binary search. It
     * collects issue rows of the given rows whose issue id is in the filter, then sorts them by
     * issue key.
     */
    @NotNull
    public List<Issue> getQueriedIssues(LongList rows, HistoryQuery query) {
      assert !query.isIssuesSorted.isEmpty();
      List<Issue> result = new ArrayList<Issue>(query.isIssuesSorted.size());
      for (LongIterator it : rows) {
        StructureRow row = getRow.la(it.value());
        if (row != null && CoreIdentities.isIssue(row.getItemId())) {
          if (query.isIssuesSorted.binarySearch(row.getItemId().getLongId()) >= 0) {
            Issue issue = row.getItem(Issue.class);
            if (issue != null)
              result.add(issue);
          }
        }
      }
      assert !result.isEmpty();
      Collections.sort(result, IssueKeyComparator.COMPARATOR);
      return result;
    }

    /**
     * Fetches display values in one batch for every item the feed will render; getRowHtmlById
     * depends on this having run.
     */
    public void prepareItemValues(List<HistoryEntry> history) {
      Set<ItemIdentity> itemIds = collectRenderedItems(history);
      itemValues = StructureUtil.getItemDisplayable(itemIds, myAttributeService);
    }

    /**
     * Gathers exactly the items that are rendered by row: the single root of a forest (named in
     * the title) and every row on the from and to paths. Forests with several roots are shown by
     * count only.
     */
    private Set<ItemIdentity> collectRenderedItems(List<HistoryEntry> history) {
      Set<ItemIdentity> result = new HashSet<>();
      for (HistoryEntry e : history)
        for (HistoryEntry.Change c : e.getChanges()) {
          LongArray roots = c.getForest().getRoots();
          if (roots.size() == 1)
            addItemIds(roots, result);
          if (c.getPathFrom() != null)
            addItemIds(c.getPathFrom(), result);
          if (c.getPathTo() != null)
            addItemIds(c.getPathTo(), result);
        }
      return result;
    }

    private void addItemIds(LongList rowIds, Set<ItemIdentity> result) {
      for (LongIterator it : rowIds) {
        StructureRow row = getRow.la(it.value());
        if (row != null)
          result.add(row.getItemId());
      }
    }
  }

  /**
   * Per-feed cache of author profiles keyed by user key. Because computeIfAbsent stores nothing
   * for a null result, a user with no profile is looked up again each time.
   */
  private static class UserProfileCache {
    private final UserProfileAccessor myProfileAccessor;
    private final Map<String, UserProfile> cache = new HashMap<String, UserProfile>();

    UserProfileCache(UserProfileAccessor profileAccessor) {
      myProfileAccessor = profileAccessor;
    }

    UserProfile getUserProfile(String userKey) {
      return cache.computeIfAbsent(userKey, this::loadProfile);
    }

    private UserProfile loadProfile(String userKey) {
      // The accessor works with user names, so the stored key is converted first.
      String userName = StructureUtil.getUserNameByKey(userKey);
      return myProfileAccessor.getUserProfile(userName);
    }
  }

  /**
   * Contains cached information about projects and project names.
   */
  private class ProjectCache {
    /**
     * Maps each project in the query's project filter to the sorted ids of issues already found in
     * it; the key set is fixed at construction.
     */
    private final Map<Long, LongList> myProjectCheckedSortedIssueIndex;
    private LongList myCheckedIssuesSorted = LongList.EMPTY;

    public final La<Long, Project> getProject = new La<Long, Project>() {
      @Override
      public Project la(Long key) {
        return key == null ? null : myProjectManager.getProjectObj(key);
      }
    }.memoize();

    /**
     * Project link pointing to /browse/key, with the key as text and the encoded name as hover
     * title.
     */
    public final La<Project, String> getProjectHtml = new La<Project, String>() {
      @Override
      public String la(Project project) {
        if (project == null)
          return null;
        String key = project.getKey();
        String name = TextUtils.htmlEncode(project.getName());
        return String.format("<a href=\"%s\" title=\"%s\">%s</a>", getProjectUrl(key), name, key);
      }
    };

    /**
     * Seeds every filtered project with an empty issue list, so only those projects are ever
     * counted.
     */
    public ProjectCache(HistoryQuery query) {
      HashMap<Long, LongList> map = new HashMap<Long, LongList>();
      for (LongIterator projectIterator : query.isProjectsSorted) {
        map.put(projectIterator.value(), LongList.EMPTY);
      }
      myProjectCheckedSortedIssueIndex = map;
    }

    public final String getProjectIssueCountHtml(Map.Entry<Project, Integer> e) {
      return myI18nResolver.getText("s.streams.activity.item.title.including.from-project",
        e.getValue(),
        getProjectHtml.apply(e.getKey()));
    }

    /**
     * For each filtered project, runs a "project = id" JQL match restricted to the issues still
     * unassigned, adds the matches to that project's list and removes them from the remaining set.
     * For example, with issues {10,11,12}, a project matching {10,12} leaves only {11} for the
     * next project. A project whose search fails is logged and skipped.
     */
    private void collectIssueProjects(LongList issuesSorted) {
      LongList checkSorted = LongCollections.complementSorted(issuesSorted, myCheckedIssuesSorted);
      if (checkSorted.isEmpty())
        return;
      LongArray buff = new LongArray(checkSorted.size());
      for (Map.Entry<Long, LongList> e : myProjectCheckedSortedIssueIndex.entrySet()) {
        buff.clear();
        Query q = JqlQueryBuilder.newBuilder().where().project().eq(e.getKey()).buildQuery();
        try {
          myHelper.matchIssuesSorted(checkSorted, q, true, buff);
        } catch (SearchException ex) {
          logger.warn("Error building project issue index", ex);
          continue;
        }
        if (!buff.isEmpty()) {
          // Both the complement and the union require sorted input.
          buff.sort();
          checkSorted = LongCollections.complementSorted(checkSorted, buff);
          e.setValue(LongCollections.unionSortedUnique(e.getValue(), buff));
        }
      }
    }

    /**
     * Returns the number of the rows' issues in each filtered project, ordered by project name.
     * Unknown projects and projects with no matching issues are omitted. For example, issues
     * {10,11,12} against a project list {10,12,30} give a count of 2.
     */
    public Map<Project, Integer> getProjectIssueCounts(@NotNull LongList rows, RowCache rowCache) {
      if (myProjectCheckedSortedIssueIndex.isEmpty())
        return Collections.emptyMap();
      LongArray issuesSorted = new LongArray(rows.size());
      for (LongIterator it : rows) {
        StructureRow row = rowCache.getRow.la(it.value());
        if (row != null && CoreIdentities.isIssue(row.getItemId()))
          issuesSorted.add(row.getItemId().getLongId());
      }
      issuesSorted.sortUnique();
      collectIssueProjects(issuesSorted);
      Map<Project, Integer> counts = new TreeMap<Project, Integer>(ProjectNameComparator.COMPARATOR);
      for (Map.Entry<Long, LongList> e : myProjectCheckedSortedIssueIndex.entrySet()) {
        Project project = getProject.apply(e.getKey());
        if (project == null)
          continue;
        int count = 0;
        // Counts common elements of two sorted lists; both sides are sorted, issuesSorted by
        // sortUnique and the index lists by the union.
        for (LongIntersectionIterator intersection = new LongIntersectionIterator(issuesSorted.iterator(), e.getValue().iterator()); intersection.hasNext();) {
          count++;
          intersection.next();
        }
        if (count > 0)
          counts.put(project, count);
      }
      assert !counts.isEmpty();
      return counts;
    }
  }

  /**
   * Pairs a history entry with its total change count, which can exceed the number of changes the
   * entry carries.
   */
  private static class ActivityHistoryEntry {
    private final HistoryEntry historyEntry;
    private final int changeCount;

    private ActivityHistoryEntry(HistoryEntry historyEntry, int changeCount) {
      this.historyEntry = historyEntry;
      this.changeCount = changeCount;
    }

    public HistoryEntry getHistoryEntry() {
      return historyEntry;
    }
  }

  /**
   * Single-use task: call() builds and runs the query, consume() collects entries as the history
   * service delivers them, and ping() enforces the timeout by cancelling the task.
   */
  private class StructureActivityTask implements CancellableTask<StreamsFeed>, LimitedHistoryConsumer, Pinger.Pingable {
    private final ActivityRequest myRequest;
    private final AtomicBoolean myCalled = new AtomicBoolean(false);
    private final CancelHandle myCancelHandle = new CancelHandle();
    private HistoryQuery myQuery;
    private List<ActivityHistoryEntry> myHistory;
    /**
     * Timing fields are written in call() and read in ping(), hence volatile.
     */
    private volatile long myStartTimeNanos;
    private volatile long myTimeoutNanos;
    private volatile boolean myTimedOut;

    private StructureActivityTask(ActivityRequest request) {
      myRequest = request;
    }

    /**
     * Cancelling stops consume() from accepting entries and makes call() return an empty feed.
     */
    public Result cancel() {
      myCancelHandle.cancel();
      return Result.CANCELLED;
    }

    /**
     * Returns an empty feed on a repeated call, when Structure is unavailable to the user, when no
     * query can match, or after cancellation. Otherwise the entries collected during the query are
     * rendered into the feed.
     */
    public StreamsFeed call() throws Exception {
      if (!myCalled.compareAndSet(false, true)) {
        logger.warn("calling streams callable second time?", new Exception());
        return createEmptyFeed();
      }
      if (!myHelper.isStructureAvailableToCurrentUser())
        return createEmptyFeed();
      myQuery = createQuery(myRequest);
      if (myQuery == null || myCancelHandle.isCancelled())
        return createEmptyFeed();
      int maxResults = myRequest.getMaxResults();
      int timeout = myRequest.getTimeout();
      myStartTimeNanos = System.nanoTime();
      // Timeouts of 100 ms or less disable the timeout check; for example, 5000 ms becomes
      // 5,000,000,000 ns.
      myTimeoutNanos = timeout <= 100 ? 0 : TimeUnit.MILLISECONDS.toNanos(timeout);
      if (logger.isInfoEnabled())
        logger.info("activity streams query: " + myQuery + "   timeout: " + timeout + "   maxResults: " + maxResults);
      // Capacity is kept at least 1 even when maxResults is 0 or negative.
      myHistory = new ArrayList<ActivityHistoryEntry>(Math.max(maxResults, 1));
      // Pinging starts just before the query and is stopped in finally, so it ends even when
      // queryActivity throws.
      myPinger.ping(this, 500);
      try {
        myHistoryService.queryActivity(myQuery, maxResults, myChangesLimit, this);
      } finally {
        myPinger.stopPinging(this);
      }
      // Cancellation comes either from the framework or from ping() on timeout; in both cases the
      // partial history is discarded.
      if (myCancelHandle.isCancelled()) {
        if (myTimedOut) {
          logger.warn("Structure Activity Streams query timed out! Is JIRA overloaded? (request: " + myQuery + ", user: " + StructureAuth.getUserKey() + ", limit: " + maxResults + ", timeout: " + myRequest.getTimeout() + "ms)");
        } else if (logger.isInfoEnabled())
          logger.info("structure activity streams request cancelled: " + myQuery);
        return createEmptyFeed();
      }
      List<StreamsEntry> feed = new EntryCreator(myQuery, new UserProfileCache(myProfileAccessor)).createEntries(myHistory);
      return createFeed(feed);
    }

    private StreamsFeed createFeed(List<StreamsEntry> feed) {
      return new StreamsFeed(myI18nResolver.getText("s.streams.feed.title"), feed, Option.none());
    }

    private StreamsFeed createEmptyFeed() {
      return createFeed(Collections.<StreamsEntry>emptyList());
    }

    /**
     * The false return once the task is cancelled signals that no more entries are wanted;
     * otherwise the entry is kept together with its total change count.
     */
    public boolean consume(HistoryEntry e, int changeCount) {
      if (myCancelHandle.isCancelled())
        return false;
      ActivityHistoryEntry entry = new ActivityHistoryEntry(e, changeCount);
      myHistory.add(entry);
      return true;
    }

    @Override
    public boolean ping(long now) throws Exception {
      long timeout = myTimeoutNanos;
      if (timeout <= 0)
        return false;
      if (now - myStartTimeNanos < timeout)
        return true;
      myTimedOut = true;
      cancel();
      return false;
    }
  }
}
