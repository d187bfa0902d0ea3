/*
 * Builds the column list and the forest that a structure grid renders, and leaves the concrete
 * column type C to subclasses through the abstract create methods. setTableConfig has to run
 * first. It picks columns from a saved view id, a JSON view specification, or a default of issue
 * key plus main column, and it reads the table config for the unresolved-only flag. Either
 * setForest overload then throws IllegalStateException if no columns were set. The second overload
 * loads the current or a versioned forest, narrows it to a root issue and soft-filters it through
 * one search task. Callers read the results back with getColumns, getForest and
 * getForestTimestamp.
 */
package com.almworks.jira.structure.web;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.progress.ProgressInfo;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.history.ForestVersion;
import com.almworks.jira.structure.rest.data.ErrorReport;
import com.almworks.jira.structure.rest.data.InvalidDataException;
import com.almworks.jira.structure.rest.data.RestViewSpecification;
import com.almworks.jira.structure.services.BackendBasedStructureManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.StructureSearchService;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.TimeAccessor;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.web.component.TableLayoutUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @noinspection ALL
 */
public abstract class StructureGridView<C> {
  private static final Logger logger = LoggerFactory.getLogger(StructureGridView.class);

  private final StructurePluginHelper myHelper;
  private final StructureManager myStructureManager;
  private final StructureViewManager myViewManager;
  private final TableLayoutUtils myTableLayoutUtils;

  private final StructureSearchService mySearchService;
  /**
   * Set by setTableConfig before columns are built. When true, progress and time-aggregate columns
   * are left out, and setForest asserts it is true exactly when a non-zero version is given.
   */
  private boolean myHistoricalView;

  private Long myStructureId;
  private Integer myVersion;
  private List<C> myColumns;
  private Forest myForest;
  /**
   * Holds the time when the forest was loaded, or the change timestamp of the requested version
   * when one came from history.
   */
  private long myForestTimestamp;

  /**
   * Becomes true when a table config segment after the first equals "dci=hide". setForest then
   * adds a resolution-is-empty query.
   */
  private boolean myUnresolvedOnly;
  /**
   * Assigned only when setForest runs a search.
   */
  private List<ErrorReport> mySearchErrors;

  private final Map<Long, Map<Long, ProgressInfo>> myProgressInfoCache = new HashMap<Long, Map<Long, ProgressInfo>>();

  public StructureGridView(StructurePluginHelper helper, StructureManager structureManager,
    StructureViewManager viewManager, TableLayoutUtils tableLayoutUtils, StructureSearchService searchService)
  {
    myHelper = helper;
    myStructureManager = structureManager;
    myViewManager = viewManager;
    myTableLayoutUtils = tableLayoutUtils;
    mySearchService = searchService;
  }

  protected abstract C createMainColumn();

  protected abstract C createProgressColumn();

  protected abstract C createFieldColumn(String fieldId, ColumnLayoutItem layoutItem);

  protected abstract List<? extends C> createJoinedFieldColumn(String name, List<ColumnLayoutItem> fields);

  protected abstract C createTimeAggregateColumn(TimeAccessor ta);

  /**
   * A non-zero viewId takes precedence over viewSpec. Any lookup or parse failure gives an empty
   * list, which falls through to the default columns, so myColumns is never null after this call.
   * The first config segment is skipped: "x;dci=hide" sets the flag, but "dci=hide" alone does
   * not.
   */
  public void setTableConfig(Long viewId, String viewSpec, String tableConfig, boolean historicalView) throws ParseException {
    myHistoricalView = historicalView;
    if (viewId != null && viewId != 0)
      myColumns = getColumnsFromView(viewId);
    else if (viewSpec != null)
      myColumns = parseColumns(viewSpec);
    if (myColumns == null || myColumns.isEmpty()) {
      myColumns = getColumnsFromSpec(new ViewSpecification.Builder().addFieldColumn("issuekey").addMainColumn().build());
    }
    if (tableConfig == null || tableConfig.isEmpty())
      return;
    String[] args = tableConfig.split(";");
    // String.split drops trailing empty strings, so a config such as ";;" yields zero segments and
    // is rejected at offset 0.
    if (args.length == 0)
      throw new ParseException(tableConfig, 0);
    for (int i = 1; i < args.length; i++) {
      String arg = args[i];
      if ("dci=hide".equals(arg)) {
        myUnresolvedOnly = true;
        return;
      }
    }
  }

  /**
   * Any StructureException from the lookup, including one for insufficient VIEW permission, gives
   * an empty list, so the caller falls back to the default columns.
   */
  private List<C> getColumnsFromView(long viewId) {
    StructureView view;
    try {
      view = myViewManager.getView(viewId, myHelper.getUser(), PermissionLevel.VIEW, false);
    } catch (StructureException e) {
      return Collections.emptyList();
    }
    return getColumnsFromSpec(view.getSpecification());
  }

  private List<C> parseColumns(String viewSpec) {
    if (viewSpec == null || viewSpec.isEmpty())
      return Collections.emptyList();
    // If the JSON does not map to a specification, or the specification is invalid, the result is
    // an empty list and the default columns are used.
    RestViewSpecification rvs = Util.fromJson(viewSpec, RestViewSpecification.class);
    if (rvs == null)
      return Collections.emptyList();
    try {
      return getColumnsFromSpec(rvs.toSpec());
    } catch (InvalidDataException e) {
      logger.warn("failed to understand RestViewSpecification", e);
      return Collections.emptyList();
    }
  }

  /**
   * "main" is matched on the column's csid, and every other kind is matched on its key. Unknown
   * kinds and columns whose decoding returns null are skipped silently, so the result can be
   * shorter than the spec. A joined column can add several entries.
   */
  private List<C> getColumnsFromSpec(ViewSpecification spec) {
    List<C> columns = new ArrayList<C>();
    for (ViewSpecification.Column col : spec.getColumns()) {
      String key = col.getCsid();
      String type = col.getKey();
      C columnInstance = null;
      List<? extends C> columnList = null;
      if ("main".equals(key)) {
        columnInstance = createMainColumn();
      } else if ("field".equals(type)) {
        columnInstance = decodeFieldColumn(col.getParameters());
      } else if ("joined".equals(type)) {
        columnList = decodeJoinedFieldColumn(col.getName(), col.getParameters());
      } else if ("progress".equals(type)) {
        columnInstance = myHistoricalView ? null : createProgressColumn();
      } else if ("timeAggregate".equals(type)) {
        columnInstance = myHistoricalView ? null : decodeAggregateTimeColumn(col.getParameters());
      }
      if (columnInstance != null)
        columns.add(columnInstance);
      else if (columnList != null)
        columns.addAll(columnList);
    }
    return columns;
  }

  /**
   * Column is dropped if the "field" parameter is missing, or if FIELD_TIME_ACCESSORS has no
   * accessor for that name.
   */
  private C decodeAggregateTimeColumn(Map<String, Object> params) {
    String name = StructureUtil.getSingleParameter(params, "field");
    if (name == null || name.isEmpty())
      return null;
    TimeAccessor ta = TimeAccessor.FIELD_TIME_ACCESSORS.get(name);
    if (ta == null)
      return null;
    return createTimeAggregateColumn(ta);
  }

  /**
   * If any listed field id fails to resolve to a layout item, the whole joined column is dropped
   * rather than shown partially.
   */
  private List<? extends C> decodeJoinedFieldColumn(String name, Map<String, Object> params) {
    name = Util.nn(name);
    List<ColumnLayoutItem> fields = new ArrayList<ColumnLayoutItem>(2);
    List<String> ids = StructureUtil.getMultiParameter(params, "fields");
    for (String id : ids) {
      ColumnLayoutItem item = getLayoutItem(id);
      if (item == null)
        return null;
      fields.add(item);
    }
    return createJoinedFieldColumn(name, fields);
  }

  private C decodeFieldColumn(Map<String, Object> params) {
    String name = StructureUtil.getSingleParameter(params, "field");
    if (name == null || name.isEmpty())
      return null;
    ColumnLayoutItem item = getLayoutItem(name);
    if (item == null)
      return null;
    return createFieldColumn(name, item);
  }

  /**
   * Succeeds only when exactly one layout item comes back. Zero items, several items, or a
   * FieldException all return null, and the last two also log a warning.
   */
  protected ColumnLayoutItem getLayoutItem(String fieldName) {
    User user = myHelper.getUser();
    try {
      List<ColumnLayoutItem> columns = myTableLayoutUtils.getColumns(user, Collections.singletonList(Util.nn(fieldName)));
      if (columns.isEmpty())
        return null;
      if (columns.size() > 1) {
        logger.warn("cannot render field " + fieldName + " for user " + user + ": " + columns.size() + " instances of ColumnLayoutItem");
        return null;
      }
      return columns.get(0);
    } catch (FieldException e) {
      logger.warn("cannot render field " + fieldName + " for user " + user);
      return null;
    }
  }

  /**
   * Installs a prebuilt forest as it is. The timestamp, structure id and version are left
   * unchanged.
   */
  public void setForest(Forest forest) {
    if (myColumns == null)
      throw new IllegalStateException();
    if (forest == null)
      throw new NullPointerException();
    myForest = forest;
  }

  public void setForest(Long structureId, Integer version, Long rootId, String filterType, String filterQuery, String scopeJQL)
    throws StructureException
  {
    if (myColumns == null)
      throw new IllegalStateException();
    myStructureId = structureId;
    myVersion = version;
    // Checked only with assertions enabled: a historical view must come with a non-zero version,
    // and a live view with a null or zero version.
    assert (myHistoricalView ^ (myVersion == null || myVersion == 0)) : myVersion + " " + myHistoricalView;
    long ts = System.currentTimeMillis();
    Forest f;
    // History is read only through BackendBasedStructureManager. With any other manager the
    // current forest is exported instead, and the timestamp stays at the current time.
    if (version != null && version >= 1) {
      if (myStructureManager instanceof BackendBasedStructureManager) {
        ForestVersion v = ((BackendBasedStructureManager) myStructureManager).getForestVersion(structureId, version, myHelper.getUser(), false);
        f = v.fullForest;
        ts = v.change.timestamp;
      } else {
        logger.warn("Cannot export a version, unexpected StructureManager: " + myStructureManager);
        f = myStructureManager.getForest(structureId, myHelper.getUser(), false);
      }
    } else
      f = myStructureManager.getForest(structureId, myHelper.getUser(), false);
    long root = Util.nnl(rootId);
    // Only a positive root id narrows the forest.
    if (root > 0) {
      f = f.filterForIssue(root);
    }
    // The search runs only when at least one criterion applies. All criteria go into a single task
    // whose targets are the forest's issues, with untargeted retrieval capped at zero.
    if (filterType != null || scopeJQL != null || myUnresolvedOnly) {
      StructureSearchService.SearchTask task = mySearchService.createTask();
      task.setMaximumUntargetedRetrieved(0);
      task.setTargetIssues(f.getIssues());
      if (scopeJQL != null && scopeJQL.length() > 0) {
        task.addJQL(scopeJQL);
      }
      if (filterType != null && filterQuery != null) {
        task.addUserSearch(filterType, filterQuery);
      }
      if (myUnresolvedOnly) {
        task.addQuery(JqlQueryBuilder.newBuilder().where().resolution().isEmpty().buildQuery());
      }
      task.search();
      mySearchErrors = task.getErrors();
      // The found list is sorted, which the binarySearch in the predicate below relies on.
      final LongList issuesFound = task.getTargetIssuesFoundSorted();
      // Issues on the root's path pass the predicate whatever the search returned, so the path
      // down to the root stays in the filtered forest.
      final LongArray rootPath = root > 0 ? f.getPath(root) : null;
      f = f.filterSoft(new La<Long, Object>() {
        public Object la(Long argument) {
          if (rootPath != null && rootPath.indexOf(argument) >= 0)
            return true;
          return issuesFound.binarySearch(argument) >= 0;
        }
      });
    }
    // Forest and timestamp are stored together at the end, so a StructureException thrown earlier
    // leaves the previous forest in place.
    myForest = f;
    myForestTimestamp = ts;
  }

  public List<C> getColumns() {
    return myColumns;
  }

  public Forest getForest() {
    return myForest;
  }

  public long getForestTimestamp() {
    return myForestTimestamp;
  }

}
