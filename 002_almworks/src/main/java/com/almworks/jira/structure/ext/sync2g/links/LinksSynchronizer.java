/*
 * Connects issue links to the sync framework: it turns web form input into a parameter map,
 * describes and validates stored parameters, and for a sync or resync hands the forest to a fresh
 * LinksSyncRun that does the work. Stored parameters are read through getLinkParams, which casts
 * the map into LinksSyncParams and rejects it with null when verify() reports a problem; callers
 * then return empty text, null or a failure entry. doResync is doSync with no incremental data,
 * which is what makes fixForResync run. migrateParameters converts serialized Structure 2.x
 * settings, and undo reverses recorded createLink/removeLink actions in one bulk link transaction.
 */
package com.almworks.jira.structure.ext.sync2g.links;

import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureServices;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.sync.AbstractSynchronizer;
import com.almworks.jira.structure.api2g.sync.IncrementalSyncData;
import com.almworks.jira.structure.api2g.sync.SourceOfTruth;
import com.almworks.jira.structure.api2g.sync.Structure2xBackwardCompatibleSynchronizer;
import com.almworks.jira.structure.api2g.sync.SyncAuditLog;
import com.almworks.jira.structure.api2g.sync.SyncAuditLogHelper;
import com.almworks.jira.structure.api2g.sync.SyncInstance;
import com.almworks.jira.structure.api2g.sync.UndoingSynchronizer;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.ext.sync.links.ConflictResolution;
import com.almworks.jira.structure.ext.sync.links.UnlinkedResolution;
import com.almworks.jira.structure.ext.sync2g.util.SyncMigrationInternalUtil;
import com.almworks.jira.structure.ext.sync2g.util.SyncUtil;
import com.almworks.jira.structure.services2g.links.BulkLinkProcessor;
import com.almworks.jira.structure.services2g.links.LinkBean;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.MapObject;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinksSynchronizer extends AbstractSynchronizer implements Structure2xBackwardCompatibleSynchronizer,
  UndoingSynchronizer
{
  private static final Logger log = LoggerFactory.getLogger(LinksSynchronizer.class);

  private final IssueLinkManager myLinkManager;
  private final IssueLinkTypeManager myLinkTypeManager;
  private final BulkLinkProcessor myLinkProcessor;
  private final StructurePluginHelper myHelper;
  private final SearchRequestService mySearchService;
  private final ItemResolver myItemResolver;
  /**
   * Lazily built class-rename map passed to the Structure 2.x parameter restore in
   * migrateParameters.
   */
  private final RenameMapSupplier myMigrationRenameMapSupplier = new RenameMapSupplier();

  public LinksSynchronizer(IssueLinkManager linkManager, IssueLinkTypeManager linkTypeManager,
    BulkLinkProcessor linkProcessor, StructurePluginHelper helper,
    SearchRequestService searchService, StructureServices structureServices, RowManager rowManager,
    SyncAuditLog syncAuditLog, ItemResolver itemResolver) {
    super(structureServices, rowManager, syncAuditLog);
    myLinkManager = linkManager;
    myLinkTypeManager = linkTypeManager;
    myLinkProcessor = linkProcessor;
    myHelper = helper;
    mySearchService = searchService;
    myItemResolver = itemResolver;
  }

  public boolean isAvailable() {
    // Availability follows Jira's global issue-linking switch.
    return myLinkManager.isLinkingEnabled();
  }

  public boolean isAutosyncSupported() {
    return true;
  }

  /**
   * Returns a new mutable list of the non-system link types, or an empty list when linking is off,
   * so getLinkType and form validation then resolve no type at all.
   */
  public List<IssueLinkType> getLinkTypes() {
    if(!myLinkManager.isLinkingEnabled()) {
      return Collections.emptyList();
    }
    List<IssueLinkType> types = new ArrayList<IssueLinkType>(myLinkTypeManager.getIssueLinkTypes());
    Iterator<IssueLinkType> ii = types.iterator();
    while (ii.hasNext()) {
      IssueLinkType type = ii.next();
      if(type.isSystemLinkType()) {
        ii.remove();
      }
    }
    return types;
  }

  @Contract("null -> null")
  public IssueLinkType getLinkType(Long id) {
    return JiraFunc.LINKTYPE_ID.find(getLinkTypes(), id);
  }

  @Nullable
  private LinksSyncParams getLinkParams(@Nullable Object parameters) {
    return getLinkParams(parameters, false);
  }

  @Nullable
  private LinksSyncParams getLinkParams(@Nullable Object parameters, boolean warn) {
    Map<String, Object> map = castParameters(parameters);
    if(map == null)
      return null;
    LinksSyncParams params = new LinksSyncParams(map);
    String problem = params.verify();
    if(problem != null) {
      if(warn)
        log.warn("Link params problem: {}", problem);
      else
        log.info("Link params problem: {}", problem);
      return null;
    }
    return params;
  }

  @Nullable
  public String getConfigDescription(@Nullable Object parameters) {
    LinksSyncParams p = getLinkParams(parameters);
    if (p == null)
      return "";
    IssueLinkType type = getLinkType(p.getLinkTypeId());
    String name = type == null ? "" : type.getName();
    return getText("s.sync.links.name", name);
  }

  @Nullable
  public List<String> getConfigDescriptionDetails(@Nullable Object parameters) {
    LinksSyncParams p = getLinkParams(parameters);
    if (p == null)
      return Collections.emptyList();

    ArrayList<String> r = new ArrayList<String>();
    String sot = getText("s.ext.sync.source-of-truth.+" + p.getSourceOfTruth().getCode());
    addIfGood(r, getText("s.ext.sync.source-of-truth.description.short", sot));
    addIfGood(r, getText(p.getPrimacy().getI18nKey()));

    IssueLinkType type = getLinkType(p.getLinkTypeId());
    if(type != null)
      addIfGood(r, getText("s.sync.links.direction-expr", p.getChildIsLinkSource() ? type.getInward() : type.getOutward()));

    addIfGood(r, getFilterDetails("parent", p.getParentFilterId(), p.getParentJql()));
    addIfGood(r, getFilterDetails("child", p.getChildFilterId(), p.getChildJql()));

    // useAllLinks outranks the expand flags, matching buildParametersFromForm, which sets either
    // useAllLinks or the two expand flags.
    if(p.isUseAllLinks())
      addIfGood(r, getText("s.sync.links.scope.all"));
    else if(p.isExpandParent() && p.isExpandChild())
      addIfGood(r, getText("s.sync.links.scope.expand.parent-and-child"));
    else if(p.isExpandParent())
      addIfGood(r, getText("s.sync.links.scope.expand.parent"));
    else if(p.isExpandChild())
      addIfGood(r, getText("s.sync.links.scope.expand.child"));
    else
      addIfGood(r, getText("s.sync.links.scope.expand.none"));

    addIfGood(r, getText(p.getOrphanAction().getI18nKey()));
    return r;
  }

  private static void addIfGood(List<String> list, String s) {
    if (s != null && !s.isEmpty())
      list.add(s);
  }

  /**
   * A positive saved filter id wins over JQL; a filter that cannot be read gives the "unknown"
   * text with the raw id, and null or blank JQL counts as unfiltered. Example: type "child", id 0,
   * JQL "  " gives s.sync.links.child.unfiltered.
   */
  private String getFilterDetails(String type, long filterId, String jql) {
    if (filterId > 0) {
      String sfName = getSavedFilterName(filterId);
      if (sfName != null) {
        return getText("s.sync.links." + type + ".sf", sfName);
      } else {
        return getText("s.sync.links." + type + ".sf.unknown", filterId);
      }
    }

    if (jql != null && !jql.trim().isEmpty()) {
      return getText("s.sync.links." + type + ".jql", jql);
    }

    return getText("s.sync.links." + type + ".unfiltered");
  }

  /**
   * Looks the filter up as the current user and returns null if the service context collected any
   * error or no filter came back.
   */
  private String getSavedFilterName(long id) {
    JiraServiceContextImpl context = new JiraServiceContextImpl(StructureAuth.getUser());
    SearchRequest filter = mySearchService.getFilter(context, id);
    ErrorCollection ec = context.getErrorCollection();
    if (!ec.hasAnyErrors() && filter != null)
      return filter.getName();
    else
      return null;
  }

  @Override
  @Nullable
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, ?> params, @NotNull
    JiraWebActionSupport action)
  {
    LinksSyncParams r = new LinksSyncParams();

    r.setSourceOfTruth(SourceOfTruth.fromCode(StructureUtil.getSingleParameter(params, "sourceOfTruth")));

    Long linktype = StructureUtil.getSingleParameterLong(params, "linktype");
    if(getLinkType(linktype) == null) {
      action.addError("linktype", getDescriptor().getI18nBean().getText("s.sync.links.error.notype"));
      return null;
    }
    r.setLinkTypeId(linktype);

    String linkDirection = StructureUtil.getSingleParameter(params, "direction");
    if("out".equalsIgnoreCase(linkDirection)) {
      r.setChildIsLinkSource(false);
    } else if("in".equalsIgnoreCase(linkDirection)) {
      r.setChildIsLinkSource(true);
    } else {
      action.addError("direction", getDescriptor().getI18nBean().getText("s.sync.links.error.nodir"));
      return null;
    }

    // Both calls run before the result is tested, so problems in the parent and the child filter
    // are found in the same submit.
    boolean parentFilterOk = setFilter(params, true, r, action);
    boolean childFilterOk = setFilter(params, false, r, action);

    if(parentFilterOk && childFilterOk) {
      // With "useall" set, the expand flags are left at their defaults.
      if(StructureUtil.getSingleParameterBoolean(params, "useall")) {
        r.setUseAllLinks(true);
      } else {
        r.setExpandChild(StructureUtil.getSingleParameterBoolean(params, "expandchild"));
        r.setExpandParent(StructureUtil.getSingleParameterBoolean(params, "expandparent"));
      }
      // Primacy follows the source of truth: STRUCTURE gives Primacy.STRUCTURE, any other source
      // gives Primacy.LINKS.
      if(StructureUtil.getSingleParameterBoolean(params, "useprimacy")) {
        if (r.getSourceOfTruth() == SourceOfTruth.STRUCTURE) {
          r.setPrimacy(Primacy.STRUCTURE);
        } else {
          r.setPrimacy(Primacy.LINKS);
        }
      } else {
        r.setPrimacy(Primacy.NONE);
      }
      String orphanAction = StructureUtil.getSingleParameter(params, "orphanaction");
      // Any value other than "remove", including a missing one, means MOVE_UP.
      if("remove".equalsIgnoreCase(orphanAction)) {
        r.setOrphanAction(OrphanAction.REMOVE);
      } else {
        r.setOrphanAction(OrphanAction.MOVE_UP);
      }

      return r.getMap();
    }
    return null;
  }

  /**
   * Returns false only when a saved filter or JQL was chosen and its id or query could not be
   * obtained; a missing or unrecognised filter type leaves the side unfiltered and returns true.
   */
  private boolean setFilter(@NotNull Map<String, ?> params, boolean parent, LinksSyncParams r,
    JiraWebActionSupport action)
  {
    String prefix = parent ? "parent" : "child";
    String filterType = StructureUtil.getSingleParameter(params, prefix + "filter");
    if("savedFilter".equalsIgnoreCase(filterType)) {
      long filterId = SyncUtil.getFilterId(params, prefix + "filterid", mySearchService, action);
      // A non-positive id from SyncUtil is treated as failure.
      if(filterId > 0) {
        if(parent)
          r.setParentFilterId(filterId);
        else
          r.setChildFilterId(filterId);
        return true;
      } else
        return false;
    } else if("jql".equalsIgnoreCase(filterType)) {
      String jql = SyncUtil.getJqlQuery(params, prefix + "filterjql", myHelper, action);
      if(jql != null) {
        if(parent)
          r.setParentJql(jql);
        else
          r.setChildJql(jql);
        return true;
      } else
        return false;
    } else
      return true;
  }

  /**
   * Writes the same keys buildParametersFromForm reads, so a stored configuration can refill the
   * form; orphanaction is written only for REMOVE because the parser reads its absence as MOVE_UP.
   */
  public void addFormParameters(@Nullable Object syncParams, @NotNull Map<String, Object> formParams) {
    LinksSyncParams params = getLinkParams(syncParams);
    if(params == null)
      return;

    formParams.put("sourceOfTruth", params.getSourceOfTruth().getCode());
    formParams.put("linktype", params.getLinkTypeId());
    formParams.put("direction", params.getChildIsLinkSource() ? "in" : "out");

    addFilterToForm(formParams, params, false);
    addFilterToForm(formParams, params, true);

    formParams.put("useall", params.isUseAllLinks());
    formParams.put("expandchild", params.isExpandChild());
    formParams.put("expandparent", params.isExpandParent());

    formParams.put("useprimacy", params.getPrimacy() != Primacy.NONE);
    if(params.getOrphanAction() == OrphanAction.REMOVE)
      formParams.put("orphanaction", "remove");
  }

  /**
   * A saved filter id takes precedence and is written with a "filter-" prefix plus its name, or
   * "?" when the lookup returns null; with neither id nor JQL no keys are written and the form
   * shows the side as unfiltered.
   */
  private void addFilterToForm(Map<String, Object> formParams, LinksSyncParams params, boolean parent) {
    long filterId = parent ? params.getParentFilterId() : params.getChildFilterId();
    String prefix = parent ? "parent" : "child";
    String jql = parent ? params.getParentJql() : params.getChildJql();
    if (filterId > 0) {
      formParams.put(prefix + "filter", "savedFilter");
      formParams.put(prefix + "filterid", "filter-" + filterId);
      JiraServiceContextImpl context = new JiraServiceContextImpl(StructureAuth.getUser());
      SearchRequest filter = mySearchService.getFilter(context, filterId);
      formParams.put(prefix + "filtername", filter == null ? "?" : filter.getName());
    } else if (jql != null) {
      formParams.put(prefix + "filter", "jql");
      formParams.put(prefix + "filterjql", jql);
    }
  }

  public void addDefaultFormParameters(@NotNull Map<String, Object> params) {
    params.put("expandchild", true);
    params.put("sourceOfTruth", SourceOfTruth.JIRA.getCode());
  }

  @Nullable
  public List<String> getPossibleResyncEffects(@Nullable Object parameters) {
    LinksSyncParams params = getLinkParams(parameters);
    if(params == null)
      return null;

    List<String> effects = new ArrayList<String>();
    if(params.getSourceOfTruth() == SourceOfTruth.STRUCTURE)
      effects.add(getText("s.ext.sync.links.effect.addRemoveLinks"));
    effects.add(getText("s.ext.sync.effect.structure.hierarchy"));
    return effects;
  }

  @NotNull
  protected SyncRunAuditEntry doResync(@NotNull SyncInstance instance, @NotNull UpdatableForestSource forestSource)
    throws StructureException

  {
    // Null sync data is how doSync tells a full resync from an incremental one.
    return doSync(instance, null, forestSource);
  }

  @NotNull
  protected SyncRunAuditEntry doSync(@NotNull SyncInstance instance, @Nullable IncrementalSyncData syncData,
    @NotNull UpdatableForestSource ufs) throws StructureException
  {
    if(!verifyStructureEditPermissions(instance.getStructureId()))
      return failure("cannot edit structure");
    LinksSyncParams params = getLinkParams(castParameters(instance.getParameters()), true);
    if(params == null) {
      return failure("invalid parameters");
    }
    // Points SyncLogger at this class's logger before the debug line and the run below.
    SyncLogger.get().setLogger(log);
    // fixForResync is applied only on a full resync, when there is no incremental data.
    if(syncData == null)
      params.fixForResync();

    if(log.isDebugEnabled())
      SyncLogger.get().debug(encodeParams(params, syncData != null));

    final LinksSyncRun run = new LinksSyncRun(myHelper, mySearchService, myLinkManager, myLinkProcessor,
      myRowManager, myItemResolver);
    return success(run.doSync(ufs, params, syncData));
  }

  /**
   * Builds a compact debug tag of five underscore-joined codes: run kind I/R, source J/S, primacy
   * N/L/F (F for STRUCTURE), scope A/CP/C/P/0 and orphan action D (remove) or B (move up).
   * Example: incremental, JIRA, LINKS, expand child only, move up gives "I_J_L_C_B".
   */
  private static String encodeParams(LinksSyncParams params, boolean isSync) {
    return Joiner.on("_").join(
      isSync ? "I" : "R",
      params.getSourceOfTruth() == SourceOfTruth.JIRA ? "J" : "S",
      params.getPrimacy() == Primacy.NONE ? "N" : params.getPrimacy() == Primacy.LINKS ? "L" : "F",
      params.isUseAllLinks()
      ? "A"
      : (params.isExpandChild() ? (params.isExpandParent() ? "CP" : "C") : (params.isExpandParent() ? "P" : "0")),
      params.getOrphanAction() == OrphanAction.REMOVE ? "D" : "B");
  }

  @Override
  @Nullable
  public Map<String, Object> migrateParameters(@NotNull byte[] params) throws StructureException {
    final Structure2xLinksSyncParams r =
      SyncMigrationInternalUtil.restoreStructure2xParameters(params, Structure2xLinksSyncParams.class, myMigrationRenameMapSupplier);

    final LinksSyncParams p = new LinksSyncParams();

    final ConflictResolution conflictResolution = r.getConflictResolution();
    // Only a STRUCTURE conflict resolution makes the structure the source of truth; null and every
    // other value make it JIRA.
    p.setSourceOfTruth(ConflictResolution.STRUCTURE == conflictResolution ? SourceOfTruth.STRUCTURE : SourceOfTruth.JIRA);

    if (conflictResolution == null) {
      log.warn("conflict resolution is empty. using 'smart'");
      p.setPrimacy(Primacy.NONE);
    } else if (conflictResolution == ConflictResolution.LINKS) {
      p.setPrimacy(Primacy.LINKS);
    } else if (conflictResolution == ConflictResolution.STRUCTURE) {
      p.setPrimacy(Primacy.STRUCTURE);
    } else {
      p.setPrimacy(Primacy.NONE);
    }

    final UnlinkedResolution unlinkedResolution = r.getUnlinkedResolution();
    // A null unlinked resolution, or anything but MOVE_UP, becomes REMOVE.
    if (unlinkedResolution == null) {
      log.warn("unlinked resolution is empty. using 'remove'");
      p.setOrphanAction(OrphanAction.REMOVE);
    } else if (unlinkedResolution == UnlinkedResolution.MOVE_UP) {
      p.setOrphanAction(OrphanAction.MOVE_UP);
    } else {
      p.setOrphanAction(OrphanAction.REMOVE);
    }

    p.setLinkTypeId(r.getLinkTypeId());
    p.setChildIsLinkSource(r.isChildDirectionInward());

    p.setParentFilterId(r.getParentFilterId());
    p.setParentJql(r.getParentJql());
    p.setChildFilterId(r.getChildFilterId());
    p.setChildJql(r.getChildJql());
    p.setExpandChild(r.isExpandChild());
    p.setExpandParent(r.isExpandParent());
    // Both the "expand both" and the exclusive-link-type settings become useAllLinks, which then
    // outranks the copied expand flags.
    p.setUseAllLinks(r.isExpandBoth() || r.isExclusiveUseOfLinkType());
    return p.getMap();
  }

  @Override
  public List<MapObject> undo(List<MapObject> actions) {
    final BulkLinkProcessor.BulkLinkTransaction tx = myLinkProcessor.begin(StructureAuth.getDirectoryUser());
    List<MapObject> undoActions = new ArrayList<MapObject>(Lists.transform(actions, new Function<MapObject, MapObject>() {
      @Override
      public MapObject apply(MapObject action) {
        String type = action.getString("type");
        boolean isCreate = "createLink".equals(type);
        boolean isRemove = "removeLink".equals(type);
        // An unknown action keeps its own type in the failure entry, while invalid-link and
        // missing-link failures carry the inverse type.
        if(!isCreate && !isRemove)
          return describeUndoActionFailure(action, type, "unknownAction");
        long linkTypeId = action.getLong("linkTypeId");
        long src = action.traverse("source").getLong("id");
        long dst = action.traverse("destination").getLong("id");
        String undoType = isCreate ? "removeLink" : "createLink";
        // A zero link type, source or destination id cannot be inverted, so it is reported as
        // invalidLink.
        if(linkTypeId == 0 || src == 0 || dst == 0)
          return describeUndoActionFailure(action, undoType, "invalidLink");
        if(isCreate) {
          // A created link is removed only if the transaction still finds it; otherwise the entry
          // records linkDoesNotExist.
          LinkBean link = tx.getLink(linkTypeId, src, dst);
          if(link == null)
            return describeUndoActionFailure(action, undoType, "linkDoesNotExist");
          else
            tx.removeLink(link);
        } else {
          tx.createLink(linkTypeId, src, dst);
        }
        return null;
      }
    }));

    tx.commit();

    List<MapObject> performedActions = tx.describe();
    ListIterator<MapObject> actIt = performedActions.listIterator();
    ListIterator<MapObject> resIt = undoActions.listIterator();
    // Each null slot takes the next described action in turn; if the transaction described fewer,
    // leftover slots are removed, so the result can be shorter than the input. Example: [create A,
    // unknown, remove B] gives [null, failure, null], then [removeLink A, failure, createLink B].
    while(resIt.hasNext()) {
      if(resIt.next() == null) {
        if (actIt.hasNext())
          resIt.set(actIt.next());
        else {
          //log but still return something approximate
          log.info("Link transaction returned fewer actions than expected " + performedActions + " " + undoActions + " " + actions);
          resIt.remove();
        }
      }
    }
    return undoActions;
  }

  /**
   * Copies the original action with its type replaced, then adds the failure fields from
   * SyncAuditLogHelper for the given reason.
   */
  private static MapObject describeUndoActionFailure(MapObject action, String type, String reason) {
    return new MapObject(ImmutableMap.builder()
      .putAll(Util.replace(action.asImmutableMap(), "type", type))
      .putAll(SyncAuditLogHelper.getFailureDescription(reason, null)).build());
  }

  /**
   * Maps the LinksSyncParams class name found in Structure 2.x serialized data to the
   * Structure12LinksSyncParams stream descriptor, so that data can be deserialized; the map is
   * built on first use.
   */
  private static class RenameMapSupplier extends StrongLazyReference<Map<String, ObjectStreamClass>> {
    @Override
    protected Map<String, ObjectStreamClass> load() {
      return ImmutableMap
        .of("com.almworks.jira.structure.ext.sync.links.LinksSyncParams",
          ObjectStreamClass.lookup(Structure12LinksSyncParams.class));
    }
  }
}
