/*
 * Keeps a structure in step with Jira issue links of one chosen link type, with one end of each
 * link as the parent and the other as the child. Configuration travels as a string-keyed map.
 * buildParametersFromForm validates form fields into it, and getLinkParams re-validates a stored
 * map before each description, form-filling, effect or sync call reads it. A sync or resync checks
 * edit permission and parameters, then hands the work to a new LinksSyncRun. Serialized
 * Structure2x parameters are converted into the same map, and undo inverts recorded link actions
 * inside one bulk link transaction.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.almworks.jira.structure.api.StructureComponents;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.sync.AbstractSynchronizer;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.SourceOfTruth;
import com.almworks.jira.structure.api.sync.Structure2xBackwardCompatibleSynchronizer;
import com.almworks.jira.structure.api.sync.SyncAuditLogHelper;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.sync.UndoingSynchronizer;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.ext.sync.links.ConflictResolution;
import com.almworks.jira.structure.ext.sync.links.UnlinkedResolution;
import com.almworks.jira.structure.extension.sync.SyncMigrationInternalUtil;
import com.almworks.jira.structure.extension.sync.SyncUtil;
import com.almworks.jira.structure.util.HiddenLinksHelper;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.issuelink.BulkLinkProcessor;
import com.almworks.structure.commons.issuelink.LinkBean;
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
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * castParameters, getText, failure, success, verifyStructureEditPermissions and myRowManager are
 * inherited members, not declared here.
 */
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
   * Built lazily on first use and then kept for the synchronizer's lifetime; only
   * migrateParameters reads it.
   */
  private final RenameMapSupplier myMigrationRenameMapSupplier = new RenameMapSupplier();
  private final HiddenLinksHelper myHiddenLinksHelper;

  public LinksSynchronizer(IssueLinkManager linkManager, IssueLinkTypeManager linkTypeManager,
    BulkLinkProcessor linkProcessor, StructurePluginHelper helper, SearchRequestService searchService,
    StructureComponents structureComponents, ItemResolver itemResolver, HiddenLinksHelper hiddenLinksHelper)
  {
    super(structureComponents);
    this.myLinkManager = linkManager;
    this.myLinkTypeManager = linkTypeManager;
    this.myLinkProcessor = linkProcessor;
    this.myHelper = helper;
    this.mySearchService = searchService;
    myItemResolver = itemResolver;
    myHiddenLinksHelper = hiddenLinksHelper;
  }

  /**
   * Follows Jira's global linking switch, so the synchronizer is offered only while issue linking
   * is enabled.
   */
  public boolean isAvailable() {
    return myLinkManager.isLinkingEnabled();
  }

  public boolean isAutosyncSupported() {
    return true;
  }

  /**
   * Copies the types into a new list, so callers may change it; unlike getLinkType, this does not
   * drop types hidden from users.
   */
  public List<IssueLinkType> getLinkTypes() {
    return myLinkManager.isLinkingEnabled()
        ? new ArrayList<>(myLinkTypeManager.getIssueLinkTypes())
        : Collections.<IssueLinkType>emptyList();
  }

  public List<IssueLinkType> getHiddenLinkTypes() {
    return myHiddenLinksHelper.getHiddenLinkTypes();
  }



  /**
   * A type that the hidden-links helper marks as not visible is returned as null, so hidden types
   * count as missing wherever this is used, including parameter validation and form building.
   */
  @Contract("null -> null")
  public IssueLinkType getLinkType(Long id) {
    IssueLinkType linkType = myLinkTypeManager.getIssueLinkType(id, false);
    if (!myHiddenLinksHelper.isLinkTypeVisibleToUsers(linkType)) {
      return null;
    }
    return linkType;
  }

  @Nullable
  private LinksSyncParams getLinkParams(@Nullable Object parameters) {
    return getLinkParams(parameters, false);
  }

  @Nullable
  private LinksSyncParams getLinkParams(@Nullable Object parameters, boolean warn) {
    Map<String, Object> map = castParameters(parameters);
    // Parameters that are absent or cannot be cast give null without any log entry.
    if (map == null)
      return null;
    LinksSyncParams params = new LinksSyncParams(map);
    String problem = params.verify();
    if (problem == null) {
      IssueLinkType type = getLinkType(params.getLinkTypeId());


      if (type == null) problem = "Link type ID is not exist or disabled for Structure";
    }
    if (problem != null) {
      if (warn)
        log.warn("Link params problem: {}", problem);
      else
        log.info("Link params problem: {}", problem);
      return null;
    }
    return params;
  }

  @Nullable
  public String getConfigDescription(@Nullable Object parameters) {
    final LinksSyncParams p = getLinkParams(parameters);
    // Invalid parameters give an empty string rather than null.
    if (p == null)
      return "";
    IssueLinkType type = getLinkType(p.getLinkTypeId());
    // The type is looked up a second time and may be null if it became hidden or was deleted after
    // validation, so the name falls back to empty.
    String name = type == null ? "" : type.getName();
    return getText("s.sync.links.name", name);
  }

  @Nullable
  public List<String> getConfigDescriptionDetails(@Nullable Object parameters) {
    final LinksSyncParams p = getLinkParams(parameters);
    if (p == null)
      return Collections.emptyList();
    final ArrayList<String> r = new ArrayList<>();
	  final String sot = getText("s.ext.sync.source-of-truth.+" + p.getSourceOfTruth().getCode());
	  addIfGood(r, getText("s.ext.sync.source-of-truth.description.short", sot));
	  addIfGood(r, getText(p.getPrimacy().getI18nKey()));
    IssueLinkType type = getLinkType(p.getLinkTypeId());
    if (type != null)
      addIfGood(r, getText("s.sync.links.direction-expr", p.getChildIsLinkSource() ? type.getInward() : type.getOutward()));
    addIfGood(r, getFilterDetails("parent", p.getParentFilterId(), p.getParentJql()));
    addIfGood(r, getFilterDetails("child", p.getChildFilterId(), p.getChildJql()));

    // The use-all flag overrides both expand flags, matching the form builder, which does not read
    // the expand fields when use-all is checked.
    if (p.isUseAllLinks()) {
      addIfGood(r, getText("s.sync.links.scope.all"));
    } else if (p.isExpandParent() && p.isExpandChild()) {
      addIfGood(r, getText("s.sync.links.scope.expand.parent-and-child"));
    } else if (p.isExpandParent()) {
      addIfGood(r, getText("s.sync.links.scope.expand.parent"));
    } else if (p.isExpandChild()) {
      addIfGood(r, getText("s.sync.links.scope.expand.child"));
    } else {
      addIfGood(r, getText("s.sync.links.scope.expand.none"));
    }
	  addIfGood(r, getText(p.getOrphanAction().getI18nKey()));
	  return r;
  }

  private static void addIfGood(List<String> list, String s) {
    if (s != null && !s.isEmpty())
      list.add(s);
  }

  /**
   * Precedence is a positive saved-filter ID, then nonblank JQL, then unfiltered. type forms the
   * key, so a "child" side with JQL uses "s.sync.links.child.jql". A saved filter whose name
   * cannot be read is shown by its ID.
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
   * Looks the filter up as the current user and returns null when the service reports any error or
   * finds no filter.
   */
  private String getSavedFilterName(long id) {
    final JiraServiceContextImpl context = new JiraServiceContextImpl(StructureAuth.getUser());
    final SearchRequest filter = mySearchService.getFilter(context, id);
    ErrorCollection ec = context.getErrorCollection();
    if (!ec.hasAnyErrors() && filter != null) {
      return filter.getName();
    }
    return null;
  }

  @Override
  @Nullable
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, ?> params, @NotNull JiraWebActionSupport action) {
    LinksSyncParams r = new LinksSyncParams();
    r.setSourceOfTruth(SourceOfTruth.fromCode(StructureUtil.getSingleParameter(params, "sourceOfTruth")));
    Long linktype = StructureUtil.getSingleParameterLong(params, "linktype");


    if (getLinkType(linktype) == null) {
      action.addError("linktype", getDescriptor().getI18nBean().getText("s.sync.links.error.notype"));
      return null;
    } else {
      r.setLinkTypeId(linktype);
    }
    String linkDirection = StructureUtil.getSingleParameter(params, "direction");
    if ("out".equalsIgnoreCase(linkDirection)) {
      r.setChildIsLinkSource(false);
    } else if ("in".equalsIgnoreCase(linkDirection)) {
      r.setChildIsLinkSource(true);
    } else {
      action.addError("direction", getDescriptor().getI18nBean().getText("s.sync.links.error.nodir"));
      return null;
    }
    // Both filters are validated before the result is tested, so parent and child filter errors
    // are reported together in one pass.
    boolean parentFilterOk = setFilter(params, true, r, action);
    boolean childFilterOk = setFilter(params, false, r, action);
    if (!parentFilterOk || !childFilterOk)
      return null;
    if (StructureUtil.getSingleParameterBoolean(params, "useall")) {
      r.setUseAllLinks(true);
    } else {
      // Expand flags are read only when use-all is off; otherwise they keep the defaults of a
      // fresh LinksSyncParams.
      r.setExpandChild(StructureUtil.getSingleParameterBoolean(params, "expandchild"));
      r.setExpandParent(StructureUtil.getSingleParameterBoolean(params, "expandparent"));
    }
    // Primacy is derived from the source of truth rather than read directly. With useprimacy
    // checked, STRUCTURE gives Primacy.STRUCTURE and any other source gives LINKS; unchecked gives
    // NONE.
    if (StructureUtil.getSingleParameterBoolean(params, "useprimacy")) {
      if (r.getSourceOfTruth() == SourceOfTruth.STRUCTURE) {
        r.setPrimacy(Primacy.STRUCTURE);
      } else {
        r.setPrimacy(Primacy.LINKS);
      }
    } else {
      r.setPrimacy(Primacy.NONE);
    }
    String orphanAction = StructureUtil.getSingleParameter(params, "orphanaction");
    // Only "remove", in any letter case, selects REMOVE; a missing or other value falls back to
    // MOVE_UP.
    if ("remove".equalsIgnoreCase(orphanAction)) {
      r.setOrphanAction(OrphanAction.REMOVE);
    } else {
      r.setOrphanAction(OrphanAction.MOVE_UP);
    }
    return r.getMap();
  }

  /**
   * Returns false only when a chosen saved filter or JQL fails the SyncUtil check. A missing or
   * unrecognized filter type leaves that side unfiltered and counts as success.
   */
  private boolean setFilter(@NotNull Map<String, ?> params, boolean parent, LinksSyncParams r, JiraWebActionSupport action) {
    String prefix = parent ? "parent" : "child";
    String filterType = StructureUtil.getSingleParameter(params, prefix + "filter");
    if ("savedFilter".equalsIgnoreCase(filterType)) {
      long filterId = SyncUtil.getFilterId(params, prefix + "filterid", mySearchService, action);
      if (filterId > 0) {
        if (parent) {
          r.setParentFilterId(filterId);
        } else {
          r.setChildFilterId(filterId);
        }
        return true;
      }
      return false;
    } else if ("jql".equalsIgnoreCase(filterType)) {
      String jql = SyncUtil.getJqlQuery(params, prefix + "filterjql", myHelper, action);
      if (jql != null) {
        if (parent) {
          r.setParentJql(jql);
        } else {
          r.setChildJql(jql);
        }
        return true;
      }
      return false;
    }
    return true;
  }

  public void addFormParameters(@Nullable Object syncParams, @NotNull Map<String, Object> formParams) {
    // Fills the form from stored parameters, the reverse of buildParametersFromForm; invalid
    // parameters leave the form untouched.
    LinksSyncParams params = getLinkParams(syncParams);
    if (params == null) return;
    formParams.put("sourceOfTruth", params.getSourceOfTruth().getCode());
    formParams.put("linktype", params.getLinkTypeId());
    formParams.put("direction", params.getChildIsLinkSource() ? "in" : "out");
    addFilterToForm(formParams, params, false);
    addFilterToForm(formParams, params, true);
    formParams.put("useall", params.isUseAllLinks());
    formParams.put("expandchild", params.isExpandChild());
    formParams.put("expandparent", params.isExpandParent());
    formParams.put("useprimacy", params.getPrimacy() != Primacy.NONE);
    // orphanaction is written only for REMOVE, because the form builder already turns an absent
    // value into MOVE_UP.
    if (params.getOrphanAction() == OrphanAction.REMOVE) {
      formParams.put("orphanaction", "remove");
    }
  }

  /**
   * A saved filter takes precedence over JQL, as in getFilterDetails, but here any non-null JQL is
   * written, even a blank one.
   */
  private void addFilterToForm(Map<String, Object> formParams, LinksSyncParams params, boolean parent) {
    long filterId = parent ? params.getParentFilterId() : params.getChildFilterId();
    String prefix = parent ? "parent" : "child";
    String jql = parent ? params.getParentJql() : params.getChildJql();
    if (filterId > 0) {
      formParams.put(prefix + "filter", "savedFilter");
      // The ID gets a "filter-" prefix, so filter 10200 is written as "filter-10200".
      formParams.put(prefix + "filterid", "filter-" + filterId);
      final JiraServiceContextImpl context = new JiraServiceContextImpl(StructureAuth.getUser());
      final SearchRequest filter = mySearchService.getFilter(context, filterId);
      // A filter that the current user cannot load is shown as "?".
      formParams.put(prefix + "filtername", (filter == null) ? "?" : filter.getName());
    } else if (jql != null) {
      formParams.put(prefix + "filter", "jql");
      formParams.put(prefix + "filterjql", jql);
    }
  }

  /**
   * A new configuration starts with child expansion on and Jira as the source of truth.
   */
  public void addDefaultFormParameters(@NotNull Map<String, Object> params) {
    params.put("expandchild", true);
	  params.put("sourceOfTruth", SourceOfTruth.JIRA.getCode());
  }

  @Nullable
  public List<String> getPossibleResyncEffects(@Nullable Object parameters) {
    LinksSyncParams params = getLinkParams(parameters);
    if (params == null)
      return null;
    List<String> effects = new ArrayList<>();
    if (params.getSourceOfTruth() == SourceOfTruth.STRUCTURE) {
      effects.add(getText("s.ext.sync.links.effect.addRemoveLinks"));
    }
    effects.add(getText("s.ext.sync.effect.structure.hierarchy"));
    return effects;
  }

  @Override
  @NotNull
  protected SyncRunAuditEntry doResync(@NotNull SyncInstance instance, @NotNull ForestSource forestSource)
    throws StructureException
  {
    // A resync is a sync without incremental data; the null makes doSync apply fixForResync.
    return doSync(instance, null, forestSource);
  }

  @NotNull
  @Override
  protected SyncRunAuditEntry doSync(@NotNull SyncInstance instance, @Nullable IncrementalSyncData syncData, @NotNull ForestSource ufs)
    throws StructureException
  {
    if (!verifyStructureEditPermissions(instance.getStructureId())) {
      return failure("cannot edit structure");
    }
    LinksSyncParams params = getLinkParams(castParameters(instance.getParameters()), true);
    if (params == null) {
      return failure("invalid parameters");
    }
    // Points SyncLogger at this class's logger before the debug summary below logs through it.
    SyncLogger.get().setLogger(log);
    if (syncData == null) {
      // Only a full resync, marked by null syncData, adjusts the parameters; incremental runs use
      // them as stored.
      params.fixForResync();
    }
    if (log.isDebugEnabled()) {
      SyncLogger.get().debug(encodeParams(params, syncData != null));
    }


    // A new run is built for each sync, so this class carries no sync state between runs.
    LinksSyncRun run = new LinksSyncRun(myHelper, mySearchService, myLinkManager, myLinkProcessor, myRowManager, myItemResolver);
    return success(run.doSync(ufs, params, syncData));
  }

  /**summary for the log*/
  private static String encodeParams(LinksSyncParams params, boolean isSync) {
    // Example: an incremental sync with Jira as the source, no primacy, child expansion only and
    // orphans moved up gives "I_J_N_C_B". Structure primacy is coded "F", and use-all gives "A"
    // whatever the expand flags are.
    return Joiner.on("_").join(
        isSync ? "I" : "R",

        params.getSourceOfTruth() == SourceOfTruth.JIRA ? "J" : "S",

        params.getPrimacy() == Primacy.NONE
            ? "N"
            : params.getPrimacy() == Primacy.LINKS
                ? "L"
                : "F",

        params.isUseAllLinks()
            ? "A"
            : params.isExpandChild()
                ? params.isExpandParent() ? "CP" : "C"
                : params.isExpandParent()
                    ? "P"
                    : "0",

        params.getOrphanAction() == OrphanAction.REMOVE ? "D" : "B"
    );
  }

  @Override
  @Nullable
  public Map<String, Object> migrateParameters(@NotNull byte[] params) throws StructureException {
    // The rename map makes data stored under the old LinksSyncParams class name deserialize
    // through Structure12LinksSyncParams' stream descriptor.
    Structure2xLinksSyncParams r = SyncMigrationInternalUtil
        .restoreStructure2xParameters(params, Structure2xLinksSyncParams.class, myMigrationRenameMapSupplier);
    LinksSyncParams p = new LinksSyncParams();
    ConflictResolution conflictResolution = r.getConflictResolution();
    p.setSourceOfTruth(
        ConflictResolution.STRUCTURE == conflictResolution ? SourceOfTruth.STRUCTURE : SourceOfTruth.JIRA);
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
    UnlinkedResolution unlinkedResolution = r.getUnlinkedResolution();
    // Only MOVE_UP is kept; null (with a warning) and every other value become REMOVE.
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
    // Either old setting, expand-both or exclusive use of the link type, turns on use-all in the
    // new parameters.
    p.setUseAllLinks(r.isExpandBoth() || r.isExclusiveUseOfLinkType());
    return p.getMap();
  }

  @Override
  public List<MapObject> undo(final List<MapObject> actions) {
    BulkLinkProcessor.BulkLinkTransaction tx = myLinkProcessor.begin(StructureAuth.getUser());
    // Copying Guava's lazy transformed view into an ArrayList runs every apply once, here, so all
    // changes are queued before commit. Without the copy they would run only when the view is
    // read, and again on each read.
    List<MapObject> undoActions = new ArrayList<>(Lists.transform(actions, new Function<MapObject, MapObject>() {
      @Override
      public MapObject apply(MapObject action) {
        String type = action.getString("type");
        final boolean isCreate = "createLink".equals(type);
        final boolean isRemove = "removeLink".equals(type);
        if (!isCreate && !isRemove)
          return describeUndoActionFailure(action, type, "unknownAction");
        long linkTypeId = action.getLong("linkTypeId");
        long src = action.traverse("source").getLong("id");
        long dst = action.traverse("destination").getLong("id");
        String undoType = isCreate ? "removeLink" : "createLink";
        // A zero in the type, source or destination ID marks the action invalid; the failure entry
        // carries the inverse type.
        if (linkTypeId == 0 || src == 0 || dst == 0)
          return describeUndoActionFailure(action, undoType, "invalidLink");
        if (isCreate) {
          // Undoing a creation requires the link to still exist; if it is already gone, that
          // action is reported as failed and nothing is queued.
          LinkBean link = tx.getLink(linkTypeId, src, dst);
          if (link == null)
            return describeUndoActionFailure(action, undoType, "linkDoesNotExist");
          tx.removeLink(link);
        } else {
          tx.createLink(linkTypeId, src, dst);
        }
        return null;
      }
    }));
    tx.commit();
    List<MapObject> performedActions = tx.describe();
    // Placeholders are paired with described actions purely by position. If the transaction
    // describes fewer actions, the remaining placeholders are logged and removed. Extra described
    // actions are ignored.
    final ListIterator<MapObject> actIt = performedActions.listIterator();
    final ListIterator<MapObject> resIt = undoActions.listIterator();
    while (resIt.hasNext()) {
      if (resIt.next() == null) {
        if (actIt.hasNext()) {
          resIt.set(actIt.next());
        } else {
          log.info("Link transaction returned fewer actions than expected " + performedActions + " " + undoActions + " " + actions);
          resIt.remove();
        }
      }
    }
    return undoActions;
  }

  /**
   * Copies the original action with its type replaced and adds the failure fields for the given
   * reason, such as "linkDoesNotExist".
   */
  private static MapObject describeUndoActionFailure(MapObject action, String type, String reason) {
    return new MapObject(ImmutableMap.builder()
        .putAll(Util.replace(action.asImmutableMap(), "type", type))
        .putAll(SyncAuditLogHelper.getFailureDescription(reason, null))
        .build());
  }

  /**
   * Supplies a one-entry rename map from the old LinksSyncParams class name to the stream
   * descriptor of Structure12LinksSyncParams.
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
