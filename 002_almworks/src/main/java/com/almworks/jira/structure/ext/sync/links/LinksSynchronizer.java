/*
 * Keeps a structure's hierarchy and Jira issue links of one chosen type in step, treating each
 * link as a parent–child relation whose direction comes from the parameters. Resync runs either an
 * exporter, which rewrites links to match the structure's forest, or an importer, which rebuilds
 * the forest from links. Autosync runs an incremental pass driven by the issues touched in the
 * sync events. Import and autosync share one pipeline: collect links, validate issues and links,
 * build a link forest, find unlinked issues, then compute forest operations and apply them. Form
 * methods turn web parameters into LinksSyncParams and back, and restoreParameters upgrades stored
 * parameters to version 2.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureServices;
import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestOp;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.StructureEditableSynchronizer;
import com.almworks.jira.structure.api.sync.SyncDirection;
import com.almworks.jira.structure.api.sync.SyncEvent;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.ext.sync.AbstractBackwardsCompatibleIssueListeningSynchronizer;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseErrorMessages;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.collect.MultiMap;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.query.Query;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinksSynchronizer extends AbstractBackwardsCompatibleIssueListeningSynchronizer<LinksSyncParams>
    implements StructureEditableSynchronizer {

  private static final Logger logger = LoggerFactory.getLogger(LinksSynchronizer.class);

  static final Comparator<LinkBean> LINK_SEQUENCE_COMPARATOR =
    La.comparator(LinkBean.BEAN_LINK.supply(JiraFunc.LINK_SEQUENCE));

  /**
   * Orders links by ascending id, with null placed before any bean. For ids 5 and 9 the result is
   * -1, and for equal ids it is 0. It compares instead of subtracting, so large long ids cannot
   * overflow an int result.
   */
  static final Comparator<LinkBean> LINK_ID_COMPARATOR = new Comparator<LinkBean>() {
    @Override
    public int compare(LinkBean o1, LinkBean o2) {
      if (o1 == null)
        return o2 == null ? 0 : -1;
      if (o2 == null)
        return 1;

      long id1 = o1.getId();
      long id2 = o2.getId();

      return id1 < id2 ? -1 : id1 > id2 ? 1 : 0;
    }
  };

  /**
   * Resolver used by import: every present, absent or unlinked issue is decided in favour of
   * links, so the forest is made to follow the links.
   */
  private static final ForestApplier.Resolver LINKS_ALWAYS_WIN = new ForestApplier.Resolver() {
    @Override
    public ConflictResolution resolvePresent(long issue) {
      return ConflictResolution.LINKS;
    }

    @Override
    public ConflictResolution resolveAbsent(long issue) {
      return ConflictResolution.LINKS;
    }

    @Override
    public ConflictResolution resolveUnlinked(long issue) {
      return ConflictResolution.LINKS;
    }
  };

  private final IssueLinkManager myLinkManager;
  private final IssueManager myIssueManager;
  private final IssueLinkTypeManager myLinkTypeManager;
  private final BulkLinkProcessor myLinkProcessor;
  private final StructurePluginHelper myHelper;
  private final JqlQueryParser myJqlParser;
  private final SearchRequestService mySearchService;

  public LinksSynchronizer(StructureServices structureServices, IssueLinkManager linkManager, IssueManager issueManager, IssueLinkTypeManager linkTypeManager,
      BulkLinkProcessor linkProcessor, StructurePluginHelper helper, JqlQueryParser jqlParser, SearchRequestService searchService) {
    super(structureServices, LinksSyncParams.class);
    myLinkManager = linkManager;
    myIssueManager = issueManager;
    myLinkTypeManager = linkTypeManager;
    myLinkProcessor = linkProcessor;
    myHelper = helper;
    myJqlParser = jqlParser;
    mySearchService = searchService;
  }

  /**
   * Reports availability only while Jira issue linking is enabled.
   */
  public boolean isAvailable() {
    return myLinkManager.isLinkingEnabled();
  }

  /**
   * Lists the non-system link types that can be synchronized. The manager's collection is copied
   * so system types can be removed without touching it, and the result is an empty list while
   * linking is disabled.
   */
  public List<IssueLinkType> getLinkTypes() {
    if (!myLinkManager.isLinkingEnabled())
      return Collections.emptyList();
    List<IssueLinkType> types = new ArrayList<IssueLinkType>(myLinkTypeManager.getIssueLinkTypes());
    for (Iterator<IssueLinkType> ii = types.iterator(); ii.hasNext();) {
      IssueLinkType type = ii.next();
      if (type.isSystemLinkType())
        ii.remove();
    }
    return types;
  }

  public boolean isDirectionSupported(@NotNull SyncDirection direction) {
    return true;
  }

  public boolean isAutosyncSupported() {
    return true;
  }

  /**
   * Brings restored parameters to version 2 before use: version 2 ones get missing resolutions
   * filled in, and older ones are migrated. A null result from the superclass passes through
   * unchanged.
   */
  @Override
  public LinksSyncParams restoreParameters(byte[] data) throws IOException {
    LinksSyncParams params = super.restoreParameters(data);
    if (params != null) {
      if (params.isVersion2())
        validateVersion2(params);
      else
        migrateFromVersion1(params);
    }
    return params;
  }

  /**
   * Old exclusive use of the link type becomes expansion in both directions. Old parameters then
   * get SMART conflict resolution and REMOVE for unlinked issues, and are marked version 2, so
   * restoring them again validates instead of migrating.
   */
  private void migrateFromVersion1(LinksSyncParams params) {
    if (params.isExclusiveUseOfLinkType()) {
      params.setExclusiveUseOfLinkType(false);
      params.setExpandBoth(true);
    }
    params.setConflictResolution(ConflictResolution.SMART);
    params.setUnlinkedResolution(UnlinkedResolution.REMOVE);
    params.setVersion2(true);
  }

  /**
   * Fills null resolutions with the same defaults that migration uses, so the description switches
   * and the resolvers receive non-null values.
   */
  private void validateVersion2(LinksSyncParams params) {
    if (params.getConflictResolution() == null)
      params.setConflictResolution(ConflictResolution.SMART);
    if (params.getUnlinkedResolution() == null)
      params.setUnlinkedResolution(UnlinkedResolution.REMOVE);
  }

  /**
   * A new form starts with child expansion ticked.
   */
  public void addDefaultFormParameters(@NotNull Map<String, Object> params) {
    params.put("expandchild", true);
  }

  /**
   * Writes the form values that buildParametersFromForm reads back, so both must keep the same
   * keys and values. Primacy is ticked only for non-SMART resolution, and 'conflict' is written
   * only for LINKS, so STRUCTURE shows as primacy without a conflict value and SMART writes
   * neither key.
   */
  @Override
  public void addFormParameters(Object syncParams, @NotNull Map<String, Object> formParams) {
    LinksSyncParams params = castParameters(syncParams);
    if (params == null) return;
    formParams.put("linktype", params.getLinkTypeId());
    formParams.put("direction", params.isChildDirectionInward() ? "in" : "out");
    addFilterToForm(formParams, params, false);
    addFilterToForm(formParams, params, true);
    formParams.put("expandboth", params.isExpandBoth());
    formParams.put("expandchild", params.isExpandChild());
    formParams.put("expandparent", params.isExpandParent());
    ConflictResolution cr = params.getConflictResolution();
    if (cr != ConflictResolution.SMART) {
      formParams.put("primacy", true);
      if (cr == ConflictResolution.LINKS)
        formParams.put("conflict", "links");
    }
    if (params.getUnlinkedResolution() == UnlinkedResolution.REMOVE)
      formParams.put("unlinked", "remove");
  }

  /**
   * A positive saved-filter id takes precedence over JQL. The filter name is looked up as the
   * current user and shown as '?' when the lookup returns null. With neither an id nor JQL, no
   * filter fields are written, which the form reads as unfiltered.
   */
  private void addFilterToForm(Map<String, Object> formParams, LinksSyncParams params, boolean parent) {
    long filterId = parent ? params.getParentFilterId() : params.getChildFilterId();
    String prefix = parent ? "parent" : "child";
    String jql = parent ? params.getParentJql() : params.getChildJql();
    if (filterId > 0) {
      formParams.put(prefix + "filter", "savedFilter");
      formParams.put(prefix + "filterid", "filter-" + filterId);
      JiraServiceContextImpl context = new JiraServiceContextImpl(myHelper.getApplicationUser());
      SearchRequest filter = mySearchService.getFilter(context, filterId);
      formParams.put(prefix + "filtername", filter == null ? "?" : filter.getName());
    } else if (jql != null) {
      formParams.put(prefix + "filter", "jql");
      formParams.put(prefix + "filterjql", jql);
    }
  }

  /**
   * Validates the link type first and then the direction, each returning null with an error at the
   * first failure. Both filters are checked before their results are tested, so errors for parent
   * and child are reported together. Under primacy, any conflict value other than 'links' means
   * STRUCTURE, and any unlinked value other than 'remove' means MOVE_UP.
   */
  @Override
  public Object buildParametersFromForm(@NotNull Map<String, ?> params, @NotNull JiraWebActionSupport action) {
    LinksSyncParams r = new LinksSyncParams();
    r.setVersion2(true);
    Long linktype = StructureUtil.getSingleParameterLong(params, "linktype");
    // getLinkType searches only non-system types, so a missing, system or unknown id is rejected
    // here, as is any id while linking is disabled.
    if (getLinkType(linktype) == null) {
      action.addError("linktype", getDescriptor().getI18nBean().getText("s.sync.links.error.notype"));
      return null;
    }
    r.setLinkTypeId(linktype);
    String linkDirection = StructureUtil.getSingleParameter(params, "direction");
    if ("out".equalsIgnoreCase(linkDirection))
      r.setChildDirectionInward(false);
    else if ("in".equalsIgnoreCase(linkDirection))
      r.setChildDirectionInward(true);
    else {
      action.addError("direction", getDescriptor().getI18nBean().getText("s.sync.links.error.nodir"));
      return null;
    }
    boolean parentFilterOk = setFilter(params, true, r, action);
    boolean childFilterOk = setFilter(params, false, r, action);
    if (!parentFilterOk || !childFilterOk)
      return null;
    // Expanding both ways overrides the separate child and parent flags, which are then left
    // unset.
    if (StructureUtil.getSingleParameterBoolean(params, "expandboth"))
      r.setExpandBoth(true);
    else {
      r.setExpandChild(StructureUtil.getSingleParameterBoolean(params, "expandchild"));
      r.setExpandParent(StructureUtil.getSingleParameterBoolean(params, "expandparent"));
    }
    if (StructureUtil.getSingleParameterBoolean(params, "primacy")) {
      String conflict = StructureUtil.getSingleParameter(params, "conflict");
      if ("links".equalsIgnoreCase(conflict))
        r.setConflictResolution(ConflictResolution.LINKS);
      else
        r.setConflictResolution(ConflictResolution.STRUCTURE);
    } else
      r.setConflictResolution(ConflictResolution.SMART);
    String noLink = StructureUtil.getSingleParameter(params, "unlinked");
    if ("remove".equalsIgnoreCase(noLink))
      r.setUnlinkedResolution(UnlinkedResolution.REMOVE);
    else
      r.setUnlinkedResolution(UnlinkedResolution.MOVE_UP);
    return r;
  }

  /**
   * A filter type other than 'savedFilter' or 'jql', including none at all, leaves that side
   * unfiltered and counts as valid. Returns false only when the chosen filter fails validation,
   * after its error has been added to the action.
   */
  private boolean setFilter(@NotNull Map<String, ?> params, boolean parent, LinksSyncParams r, JiraWebActionSupport action) {
    String prefix = parent ? "parent" : "child";
    String filterType = StructureUtil.getSingleParameter(params, prefix + "filter");
    if ("savedFilter".equalsIgnoreCase(filterType)) {
      long filterId = getFilterId(params, prefix + "filterid", action);
      if (filterId <= 0)
        return false;
      if (parent)
        r.setParentFilterId(filterId);
      else
        r.setChildFilterId(filterId);
    } else if ("jql".equalsIgnoreCase(filterType)) {
      String jql = getJqlQuery(params, prefix + "filterjql", action);
      if (jql == null)
        return false;
      if (parent)
        r.setParentJql(jql);
      else
        r.setChildJql(jql);
    }
    return true;
  }

  /**
   * Expects a value such as 'filter-10200', which gives id 10200. The filter is loaded as the
   * current user, and any service errors are joined into one message and yield 0. A missing,
   * malformed or non-positive value reaches the 'no filter id' error and returns 0, which
   * setFilter treats as failure.
   */
  private long getFilterId(@NotNull Map<String, ?> params, @NotNull String name, JiraWebActionSupport action) {
    String sf = StructureUtil.getSingleParameter(params, name);
    if (sf != null) {
      Pattern filterPattern = Pattern.compile("filter-(\\d+)");
      Matcher m = filterPattern.matcher(sf);
      if (m.matches()) {
        long filterId = Util.lv(m.group(1), 0L);
        if (filterId > 0) {
          JiraServiceContextImpl context = new JiraServiceContextImpl(myHelper.getApplicationUser());
          SearchRequest filter = mySearchService.getFilter(context, filterId);
          ErrorCollection ec = context.getErrorCollection();
          if (ec.hasAnyErrors()) {
            action.addError(name, StringUtils.join(ec.getErrorMessages(), "\n"));
            return 0L;
          } else if (filter == null) {
            action.addError(name, getDescriptor().getI18nBean().getText("s.sync.links.error.bad-filter"));
          }
          return filterId;
        }
      }
    }
    action.addError(name, getDescriptor().getI18nBean().getText("s.sync.links.error.no-filter-id"));
    return 0L;
  }

  /**
   * Blank input is an error. Otherwise the trimmed text must parse and then pass query validation
   * for the current user. The trimmed string, not the parsed query, is returned and stored in the
   * parameters.
   */
  private String getJqlQuery(@NotNull Map<String, ?> params, @NotNull String name, JiraWebActionSupport action) {
    String jql = StructureUtil.getSingleParameter(params, name);
    if (StringUtils.isBlank(jql)) {
      action.addError(name, getDescriptor().getI18nBean().getText("s.sync.links.error.no-jql-query"));
      return null;
    }
    jql = jql.trim();
    Query query;
    try {
      query = myJqlParser.parseQuery(jql);
    } catch (JqlParseException e) {
      JqlParseErrorMessage jpem = Util.nnv(e.getParseErrorMessage(), JqlParseErrorMessages.genericParseError());
      action.addError(name, jpem.getLocalizedErrorMessage(myHelper.getI18nHelper()));
      return null;
    }
    MessageSet errors = myHelper.validateQuery(myHelper.getUser(), query);
    if (errors.hasAnyErrors()) {
      action.addError(name, StringUtils.join(errors.getErrorMessages(), "\n"));
      return null;
    }
    return jql;
  }

  /**
   * Looks only among getLinkTypes(), so system types, and any type while linking is disabled, give
   * null.
   */
  public IssueLinkType getLinkType(Long id) {
    return JiraFunc.LINKTYPE_ID.find(getLinkTypes(), id);
  }

  /**
   * Uses the link type's name, or an empty name when the type is no longer available.
   */
  public String getConfigDescription(Object parameters) {
    LinksSyncParams p = castParameters(parameters);
    if (p == null)
      return "";
    IssueLinkType type = getLinkType(p.getLinkTypeId());
    String name = type == null ? "" : type.getName();
    return getText("s.sync.links.name", name);
  }

  /**
   * Builds one line each for direction, both filters, expansion mode, unlinked handling and
   * conflict handling, skipping null or empty texts. The direction line uses the type's inward or
   * outward phrase depending on which end is the child, and it is omitted when the type is
   * unavailable. Expansion takes the first case that matches: both, parent and child, parent,
   * child, then none.
   */
  public List<String> getConfigDescriptionDetails(Object parameters) {
    LinksSyncParams p = castParameters(parameters);
    if (p == null)
      return Collections.emptyList();
    ArrayList<String> r = new ArrayList<String>();
    IssueLinkType type = getLinkType(p.getLinkTypeId());
    if (type != null)
      addIfGood(r, getText("s.sync.links.direction-expr", p.isChildDirectionInward() ? type.getInward() : type.getOutward()));
    addIfGood(r, getFilterDetails("parent", p.getParentFilterId(), p.getParentJql()));
    addIfGood(r, getFilterDetails("child", p.getChildFilterId(), p.getChildJql()));
    if (p.isExpandBoth())
      addIfGood(r, getText("s.sync.links.expansion.both"));
    else if (p.isExpandParent() && p.isExpandChild())
      addIfGood(r, getText("s.sync.links.expansion.parent-and-child"));
    else if (p.isExpandParent())
      addIfGood(r, getText("s.sync.links.expansion.parent"));
    else if (p.isExpandChild())
      addIfGood(r, getText("s.sync.links.expansion.child"));
    else
      addIfGood(r, getText("s.sync.links.expansion.none"));
    String key = null;
    switch (p.getUnlinkedResolution()) {
      case REMOVE:
        key = "s.sync.links.unlinked.remove";
        break;
      case MOVE_UP:
        key = "s.sync.links.unlinked.move-up";
        break;
    }
    if (key != null)
      addIfGood(r, getText(key));

    key = null;
    switch (p.getConflictResolution()) {
      case SMART:
        key = "s.sync.links.conflict.smart"; break;
      case STRUCTURE:
        key = "s.sync.links.conflict.structure"; break;
      case LINKS:
        key = "s.sync.links.conflict.links"; break;
    }
    if (key != null)
      addIfGood(r, getText(key));
    return r;
  }

  private void addIfGood(List<String> list, String s) {
    if (s != null && !s.isEmpty())
      list.add(s);
  }

  /**
   * A saved filter beats JQL. An unreadable filter shows its id instead of its name, and blank JQL
   * counts as unfiltered. The message key is built from the side, for example
   * 's.sync.links.parent.jql'.
   */
  private String getFilterDetails(String type, long filterId, String jql) {
    if (filterId > 0) {
      String sfName = getSavedFilterName(filterId);
      if (sfName != null)
        return getText("s.sync.links." + type + ".sf", sfName);
      else
        return getText("s.sync.links." + type + ".sf.unknown", filterId);
    } else if (jql != null && !jql.trim().isEmpty()) {
      return getText("s.sync.links." + type + ".jql", jql);
    } else {
      return getText("s.sync.links." + type + ".unfiltered");
    }
  }

  /**
   * Returns null when the lookup reports errors or finds nothing, so the caller falls back to
   * showing the id.
   */
  private String getSavedFilterName(long id) {
    JiraServiceContextImpl context = new JiraServiceContextImpl(myHelper.getApplicationUser());
    SearchRequest filter = mySearchService.getFilter(context, id);
    ErrorCollection ec = context.getErrorCollection();
    if (!ec.hasAnyErrors() && filter != null)
      return filter.getName();
    return null;
  }

  /**
   * Created issues, and link creations reported as issue changes, always count. Without any parent
   * or child filter, only link events of the configured type count, and a type id that is not
   * positive never matches. With any filter set, every event is accepted.
   */
  protected boolean isIssueChangeInteresting(SyncInstance instance, JiraChangeEvent event) {
    LinksSyncParams params = castParameters(instance.getParameters());
    if (params == null) return false;
    if (event.getChangeType() == JiraChangeType.ISSUE_CREATED)
      return true;
    if (event instanceof IssueChangeEvent && event.getChangeType() == JiraChangeType.LINK_CREATED)
      return true;
    else if (params.getParentFilterId() <= 0 && params.getParentJql() == null &&
        params.getChildFilterId() <= 0 && params.getChildJql() == null) {
      long typeId = LinkChangeEvent.getLinkTypeId(event);
      return typeId > 0 && typeId == params.getLinkTypeId();
    } else
      return true;
  }

  /**
   * OUTBOUND exports the structure into links, and any other direction imports links into the
   * structure. Undo is recorded only when the run returns entries. Filter and structure failures
   * are logged as warnings rather than thrown, and the black box level is closed in every case.
   */
  public void resync(@NotNull SyncInstance instance, @NotNull SyncDirection direction) {
    BlackBox bbox = BlackBox.create(logger, instance);
    bbox.levelUp("resync starts");
    bbox.params(instance, getStructureString(instance), direction);
    SyncLogger syncLog = new SyncLogger(logger, instance, myStructureManager, false);
    try {
      List<String> undo;
      if (direction == SyncDirection.OUTBOUND) {
        undo = exportLinks(instance, bbox, syncLog);
      } else {
        undo = importLinks(instance, bbox, syncLog);
      }
      if (!undo.isEmpty())
        myUndoRecorder.recordUndo(createUndoDescription(instance), undo);
    } catch (LinkSyncFilterException e) {
      warnIssueFilterException(e, syncLog);
    } catch (StructureException e) {
      warnStructureException(e, syncLog);
    } finally {
      bbox.levelDown("resync ends");
    }
  }

  private String getStructureString(SyncInstance instance) {
    return StructureUtil.getDebugStructureString(instance.getStructureId(), myStructureManager);
  }

  /**
   * Runs an incremental pass over the events in data and does nothing when the autosync setup is
   * invalid. Failures are logged through the autosync's own logger rather than thrown.
   */
  public void sync(@NotNull SyncInstance instance, @NotNull IncrementalSyncData data) {
    BlackBox bbox = BlackBox.create(logger, instance);
    bbox.levelUp("autosync starts");
    bbox.params(instance, getStructureString(instance), data);
    LinkAutosync autosync = new LinkAutosync(instance, bbox);
    try {
      if (autosync.isValid()) {
        List<String> undo = autosync.execute(data);
        if (!undo.isEmpty())
          myUndoRecorder.recordUndo(createUndoDescription(instance), undo);
      }
    } catch (LinkSyncFilterException e) {
      warnIssueFilterException(e, autosync.myLog);
    } catch (StructureException e) {
      warnStructureException(e, autosync.myLog);
    } finally {
      bbox.levelDown("autosync ends");
    }
  }

  /**
   * Import checks edit permission on the structure first, because it applies forest operations to
   * it. Export has no such check and changes links only.
   */
  private List<String> importLinks(SyncInstance instance, BlackBox bbox, SyncLogger syncLog) throws StructureException {
    if (verifyStructureEditPermissions(instance.getStructureId(), syncLog)) {
      LinkImporter importer = new LinkImporter(instance, bbox, syncLog);
      if (importer.isValid())
        return importer.execute();
    }
    return Collections.emptyList();
  }

  private List<String> exportLinks(SyncInstance instance, BlackBox bbox, SyncLogger syncLog) throws StructureException {
    LinkExporter exporter = new LinkExporter(instance, bbox, syncLog);
    if (exporter.isValid()) {
      return exporter.execute();
    }
    return Collections.emptyList();
  }

  /**
   * Removes from map1 the links that do not pass the predicate and then removes the same links from map2.
   * Keys left without values are removed. Returns true if any link was removed.
   *
   * map1 and map2 must contain exactly the same link beans.
   */
  static boolean filterLinkMaps(@NotNull MultiMap<Long, LinkBean, ?> map1, @NotNull MultiMap<Long, LinkBean, ?> map2,
    @NotNull La<LinkBean, ?> predicate)
  {
    // Both assertions hold only when the two maps carry the same set of beans, as the contract
    // above requires.
    assert map1.allValues().containsAll(map2.allValues());
    assert map2.allValues().containsAll(map1.allValues());

    // Only map1 is tested against the predicate. map2 is then cleared of exactly the beans removed
    // from map1, by keeping whatever is not in the removed set.
    Set<LinkBean> removed = new HashSet<LinkBean>();
    filterMultiMap(map1, predicate, removed);
    if (removed.isEmpty())
      return false;
    filterMultiMap(map2, La.inCollection(removed).not(), null);
    return true;
  }

  /**
   * Walks every key and drops each value the predicate rejects through the value iterator. A key
   * is dropped once its values are empty, and rejected values are added to removed when that
   * collection is given.
   */
  static <K, V> void filterMultiMap(@NotNull MultiMap<K, V, ?> map, @NotNull La<V, ?> predicate,
    @Nullable Collection<? super V> removed)
  {
    Iterator<K> itk = map.keySet().iterator();
    while (itk.hasNext()) {
      Collection<V> values = map.get(itk.next());
      for (Iterator<V> itv = values.iterator(); itv.hasNext();) {
        V value = itv.next();
        if (!predicate.accepts(value)) {
          itv.remove();
          if (removed != null)
            removed.add(value);
        }
      }

      if (values.isEmpty())
        itk.remove();
    }
  }

  /**
   * Describes the run by instance id, structure id and current user name, all in a single entry.
   */
  private List<String> createUndoDescription(SyncInstance instance) {
    String s = "LINK Sync: id " + instance.getInstanceId() + ", structure id " + instance.getStructureId() +
      ", user " + StructureUtil.username(myHelper.getUser());
    return Collections.singletonList(s);
  }

  /**
   * Prepares the validator from the parameters, the collected links and the structure's sorted
   * issues, then validates. When validate returns true, the collector is recollected so its maps
   * match the validation result before links are checked.
   */
  private IssueValidator validateIssues(LinksSyncParams params, LinkCollector lc, LongList existing) throws StructureException {
    IssueValidator iv = new IssueValidator(myHelper, myJqlParser, mySearchService);
    iv.prepare(params, lc, existing);
    if (iv.validate(params, lc))
      lc.recollect();
    return iv;
  }

  /**
   * When validation finds invalid links, the collector is recollected. The invalid list is then
   * trimmed to links that touch an issue still present in the source or target map. For example,
   * an invalid link 7→8 stays in the list when 7 still starts or ends some link, and is dropped
   * when neither 7 nor 8 appears. The fitness comparator is passed on to the validator unchanged.
   */
  private LinkValidator validateLinks(LinkCollector lc, LinksSyncParams params, Comparator<LinkBean> fitness) {
    LinkValidator lv = new LinkValidator(lc, params.isChildDirectionInward(), fitness);
    lv.validate();
    if (!lv.getInvalidLinks().isEmpty()) {
      lc.recollect();
      Set<Long> reachableVertices = Sets.union(lc.getSourceMap().keySet(), lc.getTargetMap().keySet());
      for (Iterator<LinkBean> ri = lv.getInvalidLinks().iterator(); ri.hasNext();) {
        LinkBean link = ri.next();
        if (!reachableVertices.contains(link.getSource()) && !reachableVertices.contains(link.getDestination()))
          ri.remove();
      }
    }
    return lv;
  }

  private Forest buildLinkForest(LinkCollector lc, LinksSyncParams params) {
    return new ForestBuilder(lc, params.isChildDirectionInward()).buildForest();
  }

  /**
   * Collects issues of the source forest that have no place in the link forest yet would be valid
   * children under a valid parent in the structure. An issue qualifies only when it passes the
   * optional sorted filter, is absent from the link forest, is a valid child, and has a parent in
   * the source forest that is a valid parent, so roots never qualify. Returns null, not an empty
   * array, when no issue qualifies.
   */
  @Nullable
  private LongArray collectUnlinkedIssues(Forest sourceForest, Forest linkForest, @Nullable LongList filterSorted, IssueValidator iv)
  {
    // Sorted and deduplicated so that membership tests can use binary search.
    LongArray linked = new LongArray(linkForest.getIssues());
    linked.sortUnique();
    LongArray unlinked = null;
    for (int i = 0; i < sourceForest.size(); i++) {
      long issue = sourceForest.getIssue(i);
      if (filterSorted == null || filterSorted.binarySearch(issue) >= 0) {
        if (linked.binarySearch(issue) < 0) {
          if (iv.isValidChild(issue)) {
            int pi = sourceForest.getParentIndex(i);
            if (pi >= 0 && iv.isValidParent(sourceForest.getIssue(pi))) {
              if (unlinked == null)
                unlinked = new LongArray();
              unlinked.add(issue);
            }
          }
        }
      }
    }
    return unlinked;
  }

  /**
   * Applies the computed operations to the structure as the current user and returns the resulting
   * forest.
   */
  private Forest applyForestOps(List<SyncForestOp> ops, long structureId, SyncLogger log) throws StructureException {
    ForestOpApplier oa = new ForestOpApplier(myStructureManager);
    return oa.apply(myHelper.getUser(), structureId, ops, log);
  }

  /**
   * Chooses the warning text by error kind. An inaccessible filter gives the saved-filter errors,
   * or a fallback naming the filter id. Invalid JQL gives the JQL error text in Jira's default
   * locale, or a fallback. Anything else gives all the details as an array. The message also names
   * whether the sub-issue or the parent issue filter failed.
   */
  private static void warnIssueFilterException(LinkSyncFilterException e, SyncLogger log) {
    ErrorCollection savedFilterErrors = e.getSavedFilterErrors();
    long savedFilterId = e.getSavedFilterId();
    JqlParseErrorMessage jqlError = e.getJqlParseError();
    Object msg;
    if (e.getError() == StructureError.INACCESSIBLE_FILTER) {
      if (savedFilterErrors != null)
        msg = StringUtils.join(savedFilterErrors.getErrorMessages(), "\n");
      else
        msg = "Could not load saved filter #" + savedFilterId;
    } else if (e.getError() == StructureError.INVALID_JQL) {
      if (jqlError != null)
        msg = Util.getTextInJiraDefaultLocale(jqlError.getKey(), jqlError.getArguments());
      else
        msg = "Cannot parse the specified JQL";
    } else
      msg = new Object[] {e.getMessage(), "saved filter errors:", savedFilterErrors, "saved filter ID:", savedFilterId,
        "JQL error:", jqlError};
    log.warn("did not run because", e.isSubIssueFilter() ? "Sub-Issue" : "Parent Issue", "Filter is invalid.", msg);
  }

  /**
   * Search failures are logged with their cause, and access and edit problems go through the
   * logger's structure warning. Everything else goes through warnExceptionIfDebug.
   */
  private static void warnStructureException(StructureException e, SyncLogger log) {
    switch (e.getError()) {
      case SEARCH_ERROR:
        log.warnException(e.getCause(), "did not run because issue filter that limits the synchronizer scope failed to execute");
        break;
      case STRUCTURE_PLUGIN_ACCESS_DENIED:
      case STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE:
      case STRUCTURE_EDIT_DENIED:
        log.warnStructureException(e);
        break;
      default:
        log.warnExceptionIfDebug(e, "failed to run");
    }
  }

  /**
   * With inward child direction, the child is the link's source and the parent is its destination.
   * For a link 10→20 the parent is 20 when inward and 10 when outward.
   */
  private static long getParentId(LinkBean link, LinksSyncParams syncParams) {
    return syncParams.isChildDirectionInward() ? link.getDestination() : link.getSource();
  }

  /**
   * Mirror of getParentId: for a link 10→20 the child is 10 when inward and 20 when outward.
   */
  private static long getChildId(LinkBean link, LinksSyncParams syncParams) {
    return syncParams.isChildDirectionInward() ? link.getSource() : link.getDestination();
  }

  /**
   * Rebuilds the structure's forest from links. It collects links, validates issues and links,
   * builds the link forest and finds unlinked issues. It then computes forest operations with
   * links always winning, applies them and reports the links it left out. The source forest and
   * its sorted issues are loaded lazily once and reused by every step.
   */
  private class LinkImporter {
    private final SyncInstance myInstance;
    private final LinksSyncParams myParams;
    private final IssueLinkType myType;
    private LongArray myExistingIssuesSorted;
    private final long myStructureId;
    private Forest myForest;
    private final BlackBox myBlackBox;
    private final SyncLogger myLog;
    private IssueValidator myIssueValidator;

    public LinkImporter(SyncInstance instance, BlackBox blackBox, SyncLogger syncLog) {
      myInstance = instance;
      myBlackBox = blackBox;
      myLog = syncLog;
      myParams = castParameters(instance.getParameters());
      myType = myParams == null ? null : getLinkType(myParams.getLinkTypeId());
      myStructureId = myInstance.getStructureId();
    }

    @Override
    public String toString() {
      return "importer(" + myInstance + ")";
    }

    /**
     * Requires parameters, an available non-system link type and a positive structure id.
     */
    public boolean isValid() {
      return myParams != null && myType != null && myStructureId > 0;
    }

    @NotNull
    public List<String> execute() throws StructureException {
      LinkCollector lc = collectLinks();
      validateIssues(lc);
      LinkValidator lv = validateLinks(lc);
      Forest linkForest = buildLinkForest(lc);
      LongArray unlinked = collectUnlinkedIssues(linkForest);
      ForestApplier fa = applyLinkForest(linkForest, unlinked, lc);
      applyForestOps(fa);
      logLinkRemovals(lv.getInvalidLinks());
      return Collections.emptyList();
    }

    private LinkCollector collectLinks() {
      LongArray existing = getExistingIssuesSorted();
      LinkCollector lc;
      // With both-way expansion the collector gets only the link type id. Otherwise the
      // structure's sorted issues are passed as both of its issue arguments.
      if (myParams.isExpandBoth()) {
        myBlackBox.record("collectLinks impb ltid", String.valueOf(myParams.getLinkTypeId()));
        lc = new LinkCollector.ImportBoth(myLinkManager, myParams.getLinkTypeId());
      } else {
        myBlackBox.issues("collectLinks expn k/ex", existing);
        lc = new LinkCollector.Expanding(myLinkManager, myParams, existing, existing);
      }
      lc.collect();
      myBlackBox.linkCollector("collectLinks", lc);
      return lc;
    }

    private void validateIssues(LinkCollector lc) throws StructureException {
      myIssueValidator = LinksSynchronizer.this.validateIssues(myParams, lc, myExistingIssuesSorted);
      myBlackBox.issueValidator("validateIssues", myIssueValidator);
      myBlackBox.linkCollector("validateIssues", lc);
    }

    private LinkValidator validateLinks(LinkCollector lc) {
      LinkValidator lv = LinksSynchronizer.this.validateLinks(lc, myParams, LinkValidator.AGE_FITNESS);
      myBlackBox.linkCollector("validateLinks", lc);
      myBlackBox.linkValidator("validateLinks", lv);
      return lv;
    }

    private Forest buildLinkForest(LinkCollector lc) {
      Forest linkForest = LinksSynchronizer.this.buildLinkForest(lc, myParams);
      myBlackBox.forest("buildLinkForest tgtf", linkForest);
      return linkForest;
    }

    private LongArray collectUnlinkedIssues(Forest linkForest) {
      LongArray unlinked = LinksSynchronizer.this.collectUnlinkedIssues(getForest(), linkForest, null, myIssueValidator);
      myBlackBox.issues("collectUnlinked unli", unlinked);
      return unlinked;
    }

    private ForestApplier applyLinkForest(Forest linkForest, LongArray unlinked, LinkCollector lc) {
      Forest sourceForest = getForest();
      myBlackBox.forest("applyLinkForest srcf", sourceForest);
      ForestApplier fa = new ForestApplier(myParams, lc, myIssueValidator, myLog);
      // Import passes LINKS_ALWAYS_WIN, and the assertions check that the applier then proposes no
      // link additions or removals, only forest operations.
      fa.applyForest(sourceForest, getExistingIssuesSorted(), linkForest, unlinked, LINKS_ALWAYS_WIN);
      assert fa.getRemovedLinks().isEmpty() : fa.getRemovedLinks();
      assert fa.getAddedLinks().isEmpty() : fa.getAddedLinks();
      myBlackBox.forestOps("applyLinkForest fops", fa.getForestOps());
      return fa;
    }

    private void applyForestOps(ForestApplier fa)
      throws StructureException
    {
      // The structure is written only when there is at least one operation.
      if (!fa.getForestOps().isEmpty()) {
        Forest result = LinksSynchronizer.this.applyForestOps(fa.getForestOps(), myStructureId, myLog);
        myBlackBox.forest("applyForestOps resf", result);
      }
    }

    /**
     * Warns once and lists every link that was left out. The message tells the user that these
     * links may be deleted by a later export or by autosync, and that later imports will not
     * affect them.
     */
    private void logLinkRemovals(Set<LinkBean> removed) {
      if (removed.isEmpty())
        return;
      long linkTypeId = myParams.getLinkTypeId();
      IssueLinkType linkType = null;
      try {
        // A failing lookup is ignored, and the type is then named by its id.
        linkType = myLinkTypeManager.getIssueLinkType(linkTypeId);
      } catch (Exception e) {
        // nop
      }
      String linkTypeName = Util.nnv(linkType != null ? linkType.getName() : String.valueOf(linkTypeId), String.valueOf(linkTypeId));
      StringBuilder warning = new StringBuilder().append("did not use some links of type '").append(linkTypeName)
        .append("' while importing into the structure because they violate structure constraints: ")
        .append("in structure, each issue can appear only once and can have only one parent. ")
        .append("These links will get deleted if you choose to Export from structure later, and may get deleted if autosync is enabled. ")
        .append("Any subsequent Import will not affect these links. ")
        .append("Here they are: ");
      // Yields an empty string first and ', ' after that, so separators appear only between
      // entries: links 1 and 2 give '1 …, 2 …'.
      Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle(", "));
      for (LinkBean link : removed)
        warning.append(sep.next()).append(link.getId()).append(" ")
          .append(myLog.issue(link.getSource())).append("=>").append(myLog.issue(link.getDestination()));
      myLog.warn(warning.toString());
    }

    /**
     * Computed once from the source forest, sorted and deduplicated for binary searches, and
     * cached in myExistingIssuesSorted.
     */
    private LongArray getExistingIssuesSorted() {
      if (myExistingIssuesSorted == null) {
        Forest forest = getForest();
        LongArray issuesSorted = new LongArray(forest.getIssues());
        issuesSorted.sortUnique();
        myExistingIssuesSorted = issuesSorted;
      }
      return myExistingIssuesSorted;
    }

    private Forest getForest() {
      if (myForest == null) {
        myForest = LinksSynchronizer.this.getSourceForest(myInstance, myLog);
      }
      return myForest;
    }
  }

  /**
   * Makes links match the structure by walking the source forest. For each issue it keeps only the
   * link from its structure parent and links to its structure children, and queues a missing
   * parent link. Every collected link of an issue that is not in the structure is removed.
   * Removals collect in myRemovedLinks and additions in myAddedLinks, and both are applied
   * together at the end.
   */
  private class LinkExporter {
    private final SyncInstance myInstance;
    private final LinksSyncParams myParams;
    private Forest mySourceForest;
    private final LongArray myExistingIssuesSorted;
    private final BlackBox myBlackBox;
    private final SyncLogger myLog;
    private IssueValidator myIssueValidator;
    private final Set<LinkBean> myRemovedLinks = new HashSet<LinkBean>();
    /**
     * Maps child to parent in insertion order; each child has one entry, since a structure issue
     * has one parent.
     */
    private final Map<Long, Long> myAddedLinks = new LinkedHashMap<Long, Long>();
    private Map<Long, List<LinkBean>> myChildrenMap;
    private Map<Long, List<LinkBean>> myParentsMap;

    /**
     * The source forest is read at once, and its issues are sorted without deduplication. A
     * missing forest leaves an empty array and makes the exporter invalid.
     */
    public LinkExporter(SyncInstance instance, BlackBox blackBox, SyncLogger syncLog) {
      myInstance = instance;
      myLog = syncLog;
      myParams = castParameters(instance.getParameters());
      mySourceForest = LinksSynchronizer.this.getSourceForest(myInstance, syncLog);
      if (mySourceForest != null) {
        myExistingIssuesSorted = new LongArray(mySourceForest.getIssues());
        myExistingIssuesSorted.sort();
      } else
        myExistingIssuesSorted = new LongArray();
      myBlackBox = blackBox;
    }

    public boolean isValid() {
      return myParams != null && mySourceForest != null;
    }

    @NotNull
    public List<String> execute() throws StructureException {
      // Clearing first means each execute starts from no pending changes.
      myRemovedLinks.clear();
      myAddedLinks.clear();

      LinkCollector lc = collectLinks();
      validateIssues(lc);
      boolean inward = myParams.isChildDirectionInward();
      // The children map holds links keyed by parent issue, and the parents map holds links keyed
      // by child issue. With inward direction the parent is the link's destination, so the target
      // map serves as the children map.
      myChildrenMap = inward ? lc.getTargetMap() : lc.getSourceMap();
      myParentsMap = inward ? lc.getSourceMap() : lc.getTargetMap();

      // Starts with every issue that has any collected link. The walk removes each issue it finds
      // in the structure, leaving only issues whose links must all go.
      final Set<Long> notAddressed = new HashSet<Long>();
      notAddressed.addAll(myChildrenMap.keySet());
      notAddressed.addAll(myParentsMap.keySet());

      myBlackBox.issues("applySyncOut todo", notAddressed);
      myBlackBox.forest("applySyncOut srcf", mySourceForest);
      // Each visit takes the issue's entries out of both maps, so removeLinks later sees only
      // issues the walk never reached.
      ForestWalker.walk(mySourceForest, new ForestWalker.Visitor() {
        @Override
        public void visitIssue(int index, long issue, int parentIndex, long parent) {
          notAddressed.remove(issue);
          enforceOnlyOneIncomingLinkFromParent(issue, parent);
          enforceOnlyOutgoingLinksToChildren(issue, mySourceForest.getChildrenAtIndex(index));
        }
      });
      myBlackBox.linkApplier("applySyncOut", myRemovedLinks, myAddedLinks);

      removeLinks(notAddressed);

      return applyLinkChanges();
    }

    private LinkCollector collectLinks() {
      LinkCollector lc;
      if (myParams.isExpandBoth()) {
        myBlackBox.record("collectLinks impb ltid", String.valueOf(myParams.getLinkTypeId()));
        lc = new LinkCollector.ImportBoth(myLinkManager, myParams.getLinkTypeId());
      } else {
        myBlackBox.issues("collectLinks expn k/ex", myExistingIssuesSorted);
        lc = new LinkCollector.Expanding(myLinkManager, myParams, myExistingIssuesSorted, myExistingIssuesSorted);
      }
      lc.collect();
      myBlackBox.linkCollector("collectLinks", lc);
      return lc;
    }

    private void validateIssues(LinkCollector lc) throws StructureException {
      myIssueValidator = LinksSynchronizer.this.validateIssues(myParams, lc, myExistingIssuesSorted);
      myBlackBox.issueValidator("validateIssues", myIssueValidator);
      myBlackBox.linkCollector("validateIssues", lc);
    }

    /**
     * Keeps a link from the parents map only when it comes from the issue's structure parent, and
     * removes every other one. A root issue, whose parent is not positive, loses all its parent
     * links. When no link to the structure parent exists, one is queued.
     */
    private void enforceOnlyOneIncomingLinkFromParent(long issue, long parent) {
      boolean parentFound = false;
      List<LinkBean> links = myParentsMap.remove(issue);
      if (links != null) {
        for (LinkBean link : links) {
          if (parent > 0 && getParentId(link, myParams) == parent)
            parentFound = true;
          else
            removeLink(link);
        }
      }
      if (parent > 0 && !parentFound) {
        createLink(parent, issue);
      }
    }

    /**
     * Sorts the children in place so binary search works, then removes every link from the issue
     * to an issue that is not one of its structure children. Missing links to children are not
     * created here, since each child queues its own in enforceOnlyOneIncomingLinkFromParent.
     */
    private void enforceOnlyOutgoingLinksToChildren(long issue, LongArray children) {
      children.sortUnique();
      List<LinkBean> links = myChildrenMap.remove(issue);
      if (links != null) {
        for (LinkBean link : links) {
          if (children.binarySearch(getChildId(link, myParams)) < 0)
            removeLink(link);
        }
      }
    }

    /**
     * Every collected link of an issue absent from the structure is removed, on both its parent
     * side and its child side.
     */
    private void removeLinks(Set<Long> notAddressed) {
      if (notAddressed.isEmpty())
        return;
      myBlackBox.issues("removeLinks todo", notAddressed);
      for (Long issue : notAddressed) {
        List<LinkBean> links = myChildrenMap.remove(issue);
        if (links != null) {
          myRemovedLinks.addAll(links);
        }
        links = myParentsMap.remove(issue);
        if (links != null)
          myRemovedLinks.addAll(links);
      }
      myBlackBox.linkApplier("removeLinks", myRemovedLinks, null);
    }

    /**
     * Returns no undo when nothing changed. Otherwise LinkApplier applies the removals and
     * additions, and its result is returned as the undo list.
     */
    @NotNull
    private List<String> applyLinkChanges() {
      if (myRemovedLinks.isEmpty() && myAddedLinks.isEmpty())
        return Collections.emptyList();
      myBlackBox.linkApplier("applyLinkChanges", myRemovedLinks, myAddedLinks);
      LinkApplier la = new LinkApplier(myHelper, myLinkProcessor, myIssueManager, myLog);
      return la.applyLinks(myParams, myRemovedLinks, myAddedLinks);
    }

    /**
     * Queues a link only when both ends pass issue validation. A second put for the same child
     * must name the same parent, as the assertion checks.
     */
    private void createLink(long parent, long child) {
      if (myIssueValidator.isValidParent(parent) && myIssueValidator.isValidChild(child)) {
        Long oldParent = myAddedLinks.put(child, parent);
        assert oldParent == null || oldParent == parent :
          oldParent + " => " + child + " <= " + parent;
      }
    }

    private void removeLink(LinkBean link) {
      myRemovedLinks.add(link);
    }
  }

  /**
   * Incremental counterpart of the importer. It maps every issue touched by the events to a
   * SyncEventType, collects links around those issues, and lets the event types decide each
   * conflict between structure and links. It produces both forest operations on the structure and
   * link changes in Jira, and it keeps its own SyncLogger, created with a different flag than
   * resync uses.
   */
  private class LinkAutosync {
    private final SyncInstance myInstance;
    private final LinksSyncParams myParams;
    private final BlackBox myBlackBox;
    private final SyncLogger myLog;
    private LinkCollector myLinkCollector;
    private IssueValidator myIssueValidator;
    private LinkValidator myLinkValidator;
    private ForestApplier myForestApplier;
    private Forest mySourceForest;
    private LongArray mySourceIssuesSorted;
    private Map<Long, SyncEventType> myLastEventTypes;
    private LongArray myChangedIssuesSorted;
    private Forest myTargetForest;
    private LongArray myUnlinkedIssues;
    /**
     * execute reuses this set to gather the removals coming from the forest applier and the link
     * validator.
     */
    private Set<LinkBean> myRemovedLinks = new HashSet<LinkBean>();

    /**
     * Loads the source forest at once and keeps its issues sorted and deduplicated. A missing
     * forest leaves mySourceIssuesSorted null and makes the run invalid.
     */
    public LinkAutosync(SyncInstance instance, BlackBox bbox) {
      myInstance = instance;
      myParams = castParameters(instance.getParameters());
      myBlackBox = bbox;
      myLog = new SyncLogger(logger, instance, myStructureManager, true);
      mySourceForest = LinksSynchronizer.this.getSourceForest(myInstance, myLog);
      if (mySourceForest != null) {
        mySourceIssuesSorted = new LongArray(mySourceForest.getIssues());
        mySourceIssuesSorted.sortUnique();
      }
    }

    @Override
    public String toString() {
      return "autosync(" + myInstance + (myLastEventTypes == null ? ")" : ("," + myLastEventTypes + ")"));
    }

    public boolean isValid() {
      return myParams != null && mySourceForest != null;
    }

    /**
     * Order matters here. The event map must exist before link collection and before
     * getLinksBetweenAddedForestRoots upgrades entries in it. The link forest must exist before
     * unlinked issues are found. The map is expanded just before applyLinkForest, because its
     * resolver reads it. Forest operations are applied before link changes, and the link applier's
     * result is returned as undo.
     */
    public List<String> execute(IncrementalSyncData data) throws StructureException {
      if (data == null)
        return Collections.emptyList();
      List<SyncEvent> events = data.getSyncEvents();
      if (events == null || events.isEmpty())
        return Collections.emptyList();

      myLastEventTypes = buildEventTypeMap(events);
      // The changed issues are the map's keys, sorted for binary search. They are passed to the
      // link collector and used as the filter for unlinked issues.
      myChangedIssuesSorted = LongArray.create(myLastEventTypes.keySet());
      myChangedIssuesSorted.sortUnique();

      collectLinks();

      validateLinks(getLinksBetweenAddedForestRoots(events));

      buildLinkForest();

      collectUnlinkedIssues();

      expandEventTypeMap();
      applyLinkForest();

      applyForestOps(myForestApplier.getForestOps(), myInstance.getStructureId(), myLog);

      // Held in a set, so a link removed by both the applier and the validator is listed once.
      Set<LinkBean> removed = myRemovedLinks;
      removed.addAll(myForestApplier.getRemovedLinks());
      removed.addAll(myLinkValidator.getInvalidLinks());
      Map<Long, Long> added = myForestApplier.getAddedLinks();

      if (removed.isEmpty() && added.isEmpty())
        return Collections.emptyList();
      myBlackBox.linkApplier("applyLinkChanges", removed, added);
      LinkApplier la = new LinkApplier(myHelper, myLinkProcessor, myIssueManager, myLog);
      return la.applyLinks(myParams, removed, added);
    }

    /**
     * Jira events contribute link and issue changes, and structure events contribute forest
     * operations. When several events touch one issue, putEventType decides which type stays.
     */
    private Map<Long, SyncEventType> buildEventTypeMap(List<SyncEvent> events) {
      Map<Long, SyncEventType> map = new HashMap<Long, SyncEventType>();
      for (SyncEvent event : events) {
        if (event instanceof SyncEvent.Jira)
          addFromChangeEvent(((SyncEvent.Jira)event).getEvent(), map);
        else if (event instanceof SyncEvent.Structure)
          addFromForestOps(((SyncEvent.Structure)event).getChanges().getForestOps(), map);
      }
      myBlackBox.eventTypes("buildEventTypeMap", map);
      return map;
    }

    /**
     * A created or deleted link marks its parent end and its child end with different types, and
     * the child direction decides which end is which. Other link change types add nothing. Any
     * other issue change marks the issue as updated.
     */
    private void addFromChangeEvent(JiraChangeEvent event, Map<Long, SyncEventType> map) {
      if (event instanceof LinkChangeEvent) {
        JiraChangeType type = event.getChangeType();
        long parent = myParams.isChildDirectionInward() ? LinkChangeEvent.getDestinationId(event) : LinkChangeEvent.getSourceId(event);
        long child = myParams.isChildDirectionInward() ? LinkChangeEvent.getSourceId(event) : LinkChangeEvent.getDestinationId(event);
        if (type == JiraChangeType.LINK_CREATED) {
          putEventType(map, parent, SyncEventType.LINK_ADD_PARENT);
          putEventType(map, child, SyncEventType.LINK_ADD_CHILD);
        } else if (type == JiraChangeType.LINK_DELETED) {
          putEventType(map, parent, SyncEventType.LINK_DELETE_PARENT);
          putEventType(map, child, SyncEventType.LINK_DELETE_CHILD);
        }
      } else if (event instanceof IssueChangeEvent) {
        long issue = IssueChangeEvent.getIssueId(event);
        putEventType(map, issue, SyncEventType.ISSUE_UPDATED);
      }
    }

    /**
     * Every issue affected by an add, move or remove operation gets the matching structure type;
     * other operation kinds are ignored.
     */
    private void addFromForestOps(List<ForestOp> ops, Map<Long, SyncEventType> map) {
      for (ForestOp op : ops) {
        if (op instanceof ForestOp.Add) {
          for (LongIterator it : op.getAffectedIssues())
            putEventType(map, it.value(), SyncEventType.STRUCTURE_ADD);
        } else if (op instanceof ForestOp.Move) {
          for (LongIterator it : op.getAffectedIssues())
            putEventType(map, it.value(), SyncEventType.STRUCTURE_MOVE);
        } else if (op instanceof ForestOp.Remove) {
          for (LongIterator it : op.getAffectedIssues())
            putEventType(map, it.value(), SyncEventType.STRUCTURE_REMOVE);
        }
      }
    }

    /**
     * A new type replaces the old one when its priority() value is not greater, so the smaller
     * value is kept, and for equal values the later event wins.
     */
    private void putEventType(Map<Long, SyncEventType> map, long issue, SyncEventType type) {
      SyncEventType oldType = map.get(issue);
      if (oldType == null || oldType.priority() >= type.priority())
        map.put(issue, type);
    }

    /**
     * With both-way expansion the collector gets only the changed issues; otherwise it also gets
     * the structure's issues. Issue validation runs right after collection, against the
     * structure's issues.
     */
    private void collectLinks() throws StructureException {
      if (myParams.isExpandBoth()) {
        myBlackBox.issues("collectLinks autb krnl", myChangedIssuesSorted);
        myLinkCollector = new LinkCollector.AutosyncBoth(myLinkManager, myParams.getLinkTypeId(), myChangedIssuesSorted);
      } else {
        myBlackBox.issues("collectLinks expn krnl", myChangedIssuesSorted);
        myBlackBox.issues("collectLinks expn exst", mySourceIssuesSorted);
        myLinkCollector = new LinkCollector.Expanding(myLinkManager, myParams, myChangedIssuesSorted, mySourceIssuesSorted);
      }
      myLinkCollector.collect();
      myBlackBox.linkCollector("collectLinks", myLinkCollector);
      myIssueValidator = LinksSynchronizer.this.validateIssues(myParams, myLinkCollector, mySourceIssuesSorted);
      myBlackBox.issueValidator("validateIssues", myIssueValidator);
      myBlackBox.linkCollector("validateIssues", myLinkCollector);
    }

    /**
     * Looks at each structure add of a flat forest with at least two issues. For each added issue
     * it reads the links through the map keyed by child, and keeps those whose parent is also in
     * the added forest. Such issues are marked STRUCTURE_ADD_WITH_LINKS. For example, adding flat
     * 5, 6 and 7, where a link makes 5 the parent of 6, preserves that link and marks 6.
     */
    private Set<LinkBean> getLinksBetweenAddedForestRoots(Iterable<SyncEvent> events) {
      final Set<LinkBean> linksToPreserve = Sets.newHashSet();
      // Links between issues of a flat forest added to the structure are preserved
      // and marked with STRUCTURE_ADD_WITH_LINKS.
      boolean inward = myParams.isChildDirectionInward();
      MultiMap<Long, LinkBean, List<LinkBean>> graph = inward ? myLinkCollector.getSourceMap() : myLinkCollector.getTargetMap();
      for (SyncEvent.Structure e : Iterables.filter(events, SyncEvent.Structure.class)) {
        for (ForestOp.Add add : Iterables.filter(e.getChanges().getForestOps(), ForestOp.Add.class)) {
          Forest forest = add.getAddedForest();
          if (!isNonTrivialFlatForest(forest))
            continue;
          final LongList issues = LongCollections.toSortedUnique(forest.getIssues());
          // Returns the link when its parent end is among the added issues, and null otherwise.
          La<LinkBean, LinkBean> inForest = new La<LinkBean, LinkBean>() {
            @Override
            public LinkBean la(LinkBean link) {
              return issues.binarySearch(getParentId(link, myParams)) >= 0 ? link : null;
            }
          };
          for (LongIterator ii : issues) {
            long issue = ii.value();
            List<LinkBean> parentsInForest = inForest.filter(graph.get(issue));
            linksToPreserve.addAll(parentsInForest);
            if (!parentsInForest.isEmpty())
              putEventType(myLastEventTypes, issue, SyncEventType.STRUCTURE_ADD_WITH_LINKS);
          }
        }
      }
      myBlackBox.eventTypes("getLinksBetweenAddedForestRoots", myLastEventTypes);
      myBlackBox.recordLinks("getLinksBetweenAddedForestRoots prsv", linksToPreserve);
      return linksToPreserve;
    }

    /**
     * True only for forests of two or more issues that are all at depth 0: depths [0,0] pass,
     * while [0] and [0,1] do not.
     */
    private boolean isNonTrivialFlatForest(Forest forest) {
      IntList depths = forest.getDepths();
      if (depths.size() < 2)
        return false;
      for (IntIterator di : depths)
        if (di.value() > 0)
          return false;
      return true;
    }

    /**
     * Preserved links compare greater than others, and ties fall back to AGE_FITNESS through
     * Guava's compound ordering. A preserved link therefore outranks any other link in the fitness
     * order passed to the validator.
     */
    private void validateLinks(final Set<LinkBean> linksToPreserve) {
      Comparator<LinkBean> linkPreserving = new Comparator<LinkBean>() {
        @Override
        public int compare(LinkBean o1, LinkBean o2) {
          boolean sup1 = linksToPreserve.contains(o1);
          boolean sup2 = linksToPreserve.contains(o2);
          if (sup1 && !sup2)
            return 1;
          if (sup2 && !sup1)
            return -1;
          return 0;
        }
      };
      myLinkValidator = LinksSynchronizer.this.validateLinks(myLinkCollector, myParams, Ordering.from(linkPreserving).compound(LinkValidator.AGE_FITNESS));
      myBlackBox.linkCollector("validateLinks", myLinkCollector);
      myBlackBox.linkValidator("validateLinks", myLinkValidator);
    }

    private void buildLinkForest() {
      myTargetForest = LinksSynchronizer.this.buildLinkForest(myLinkCollector, myParams);
      myBlackBox.forest("buildLinkForest tgtf", myTargetForest);
    }

    private void collectUnlinkedIssues() {
      myUnlinkedIssues = LinksSynchronizer.this.collectUnlinkedIssues(mySourceForest, myTargetForest, myChangedIssuesSorted, myIssueValidator);
      myBlackBox.issues("collectUnlinked unli", myUnlinkedIssues);
    }

    /**
     * Spreads event types along the collected links until nothing changes. When exactly one end of
     * a link has a type, the other end receives that type's lowest() form. Each round only adds
     * issues that had no entry, so the map grows every round and the loop ends. For example, if
     * updated issue 3 links to untyped 4, round one gives 4 a type, and round two adds nothing
     * unless 4 has untyped neighbours.
     */
    private void expandEventTypeMap() {
      MultiMap<Long, LinkBean, List<LinkBean>> childrenMap = myParams.isChildDirectionInward()
        ? myLinkCollector.getTargetMap()
        : myLinkCollector.getSourceMap();
      Map<Long, SyncEventType> additions = new HashMap<Long, SyncEventType>();
      do {
        // Additions are gathered apart from myLastEventTypes, so each round uses only the types
        // known at its start.
        additions.clear();
        for (List<LinkBean> links : childrenMap.values()) {
          for (LinkBean bean : links) {
            long src = bean.getSource();
            SyncEventType srcType = myLastEventTypes.get(src);
            long dst = bean.getDestination();
            SyncEventType dstType = myLastEventTypes.get(dst);
            if (srcType != null && dstType == null)
              putEventType(additions, dst, srcType);
            else if (srcType == null && dstType != null)
              putEventType(additions, src, dstType);
          }
        }
        for (Map.Entry<Long, SyncEventType> e : additions.entrySet())
          putEventType(myLastEventTypes, e.getKey(), e.getValue().lowest());
      } while (!additions.isEmpty());
      myBlackBox.eventTypes("expandEventTypeMap", myLastEventTypes);
    }

    private void applyLinkForest() {
      myBlackBox.forest("applyLinkForest srcf", mySourceForest);
      myForestApplier = new ForestApplier(myParams, myLinkCollector, myIssueValidator, myLog);
      // The resolver decides by event type, and it returns null after logging when it cannot
      // decide.
      myForestApplier.applyForest(mySourceForest, mySourceIssuesSorted, myTargetForest, myUnlinkedIssues, new ForestApplier.Resolver() {
        @Override
        public ConflictResolution resolvePresent(long issue) {
          // A fixed conflict setting overrides event types for issues present in both forests.
          if (myParams.getConflictResolution() != ConflictResolution.SMART)
            return myParams.getConflictResolution();
          SyncEventType type = myLastEventTypes.get(issue);
          if (type == null) {
            myLog.info("resolvePresent() can't decide about", StructureUtil.getDebugIssueString(issue));
            return null;
          }
          // A plain structure add always keeps the structure; other types choose by their
          // preference flag.
          if (type == SyncEventType.STRUCTURE_ADD)
            return ConflictResolution.STRUCTURE;
          return type.isStructureResolutionPreferred() ? ConflictResolution.STRUCTURE : ConflictResolution.LINKS;
        }

        @Override
        public ConflictResolution resolveAbsent(long issue) {
          // An event type that prefers links wins even over a fixed conflict setting. Otherwise a
          // fixed setting applies, and under SMART an issue with any event type keeps the
          // structure.
          SyncEventType type = myLastEventTypes.get(issue);
          if (type != null && type.isLinksResolutionPreferred())
            return ConflictResolution.LINKS;
          if (myParams.getConflictResolution() != ConflictResolution.SMART)
            return myParams.getConflictResolution();
          if (type != null)
            return ConflictResolution.STRUCTURE;
          myLog.info("resolveAbsent() can't decide about", StructureUtil.getDebugIssueString(issue));
          return null;
        }

        @Override
        public ConflictResolution resolveUnlinked(long issue) {
          // Unlinked issues are decided by the same rules as present ones.
          return resolvePresent(issue);
        }
      });
      myBlackBox.forestOps("applyLinkForest fops", myForestApplier.getForestOps());
      myBlackBox.linkApplier("applyLinkForest", myForestApplier.getRemovedLinks(), myForestApplier.getAddedLinks());
    }
  }
}
