/*
 * Builds an export of a structure's issue tree for a format chosen by a subclass. configure
 * resolves the view specification, selects export renderers for each column, loads the forest
 * (current or a stored version) and narrows it by pinned issue, search, scope JQL, hidden resolved
 * issues and the row limit. prepareExport then computes aggregates unless a version is being
 * exported, and subclasses walk the rows through RowIterator, calling renderers only through the
 * safe wrappers. configure must run first, because prepareExport, the getters and the iterators
 * all read the fields it sets.
 */
package com.almworks.jira.structure.web.export;

import com.almworks.integers.IntIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.aggregate.AggregateCalculator;
import com.almworks.jira.structure.api.column.ColumnContextKeys;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.export.ExportCell;
import com.almworks.jira.structure.api.column.export.ExportColumn;
import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.api.column.export.ExportRendererProvider;
import com.almworks.jira.structure.api.column.export.IssueRow;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.history.ForestVersion;
import com.almworks.jira.structure.rest.data.ErrorReport;
import com.almworks.jira.structure.rest.data.InvalidDataException;
import com.almworks.jira.structure.rest.data.RestViewSpecification;
import com.almworks.jira.structure.services.ArrayForest;
import com.almworks.jira.structure.services.BackendBasedStructureManager;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.StructureSearchService;
import com.almworks.jira.structure.services.aggregate.AggregateCalculatorImpl;
import com.almworks.jira.structure.services.columns.AbstractContext;
import com.almworks.jira.structure.services.columns.ColumnUtils;
import com.almworks.jira.structure.util.IssueSource;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.web.ExpandState;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepares an exported view from Structure
 */
public abstract class StructureExporter<Cell extends ExportCell, Column extends ExportColumn<Cell>> {
  private static final Logger logger = LoggerFactory.getLogger(StructureExporter.class);

  protected final ApplicationProperties myApplicationProperties;
  protected final StructurePluginHelper myPluginHelper;
  protected final StructureManager myStructureManager;
  protected final StructureViewManager myViewManager;
  protected final StructureSearchService mySearchService;
  protected final ExtensionService myExtensionService;
  protected final AggregateCalculator myAggregateCalculator;
  protected final IssueManager myIssueManager;
  protected final IssueSource myIssueSource;
  /**
   * This field and the ones below it are set by configure, or lazily by the methods that read
   * them.
   */
  protected ExportFormat myExportFormat;
  protected ViewSpecification myViewSpecification;
  protected ExporterContext myContext;
  protected boolean mySkipAggregates;
  protected List<ExportRenderer> myRenderers;
  protected Long myStructureId;
  /**
   * Zero when no issue is pinned; loadForest and filterForest treat only positive values as a
   * pinned issue.
   */
  protected long myPinnedIssueId;
  protected Forest myForest;
  /**
   * Time the export reads as the forest's moment: the load time for the current forest, or the
   * change timestamp of a stored version.
   */
  protected long myForestTs;
  /**
   * Stays null unless filterForest ran.
   */
  protected List<ErrorReport> mySearchErrors;
  /**
   * Null when no expand state was given, which makes every row count as expanded.
   */
  protected ExpandState myExpandState;
  /**
   * -1 marks the maximum depth as not yet computed; getMaximumDepth fills it in.
   */
  protected int myMaximumDepth = -1;

  /**
   * Providers and renderers that threw once are stored in these sets and never called again by
   * this exporter.
   */
  private final Set<ExportRendererProvider> myBrokenProviders = new HashSet<ExportRendererProvider>();
  private final Set<ExportRenderer> myBrokenRenderers = new HashSet<ExportRenderer>();

  public StructureExporter(StructurePluginHelper pluginHelper, StructureManager structureManager,
      StructureViewManager viewManager, StructureSearchService searchService, ExtensionService extensionService,
      AggregateCalculator aggregateCalculator, IssueManager issueManager) {
    myApplicationProperties = ComponentAccessor.getApplicationProperties();
    myPluginHelper = pluginHelper;
    myStructureManager = structureManager;
    myViewManager = viewManager;
    mySearchService = searchService;
    myExtensionService = extensionService;
    myAggregateCalculator = aggregateCalculator;
    myIssueManager = issueManager;
    myIssueSource = new IssueSource(myIssueManager);
  }

  /**
   * @return Export format
   */
  protected abstract ExportFormat getExportFormat();

  /**
   * @return Maximum rows that may be exported (<= 0 for no limit)
   */
  protected abstract int getMaximumRows();

  /**
   * @return if true, all collapsed items will be skipped
   */
  protected abstract boolean isSkipCollapsed();

  /**
   * The steps run in a set order: myContext must exist and mySkipAggregates must be set before
   * getExportRenderers reads them, and myPinnedIssueId must be set before loadForest filters by
   * it.
   */
  public void configure(@Nullable Long viewId, @Nullable String viewSpec, @Nullable String tableConfig,
      Long structureId, @Nullable Integer structureVersion, @Nullable Long pinnedIssueId,
      @Nullable String searchType, @Nullable String searchQuery, @Nullable String scopeJQL, @Nullable String expandState)
      throws StructureException
  {
    myExportFormat = getExportFormat();
    myViewSpecification = getViewSpecification(viewId, viewSpec);
    myContext = new ExporterContext(myPluginHelper.getAuthenticationContext(), myApplicationProperties);
    myContext.internalPutObject(ColumnContextKeys.Export.VIEW_SPECIFICATION, myViewSpecification);
    // For example, structureVersion 3 skips aggregates, while null or 0 keeps them.
    mySkipAggregates = structureVersion != null && structureVersion > 0; // do not support aggregates for versions for now
    myRenderers = getExportRenderers();
    myStructureId = structureId;
    myPinnedIssueId = Util.nnl(pinnedIssueId);
    loadForest(structureId, structureVersion, pinnedIssueId, searchType, searchQuery, scopeJQL, tableConfig);
    if (!StringUtils.isEmpty(expandState))
      myExpandState = ExpandState.parse(expandState);
  }

  @NotNull
  private ViewSpecification getViewSpecification(@Nullable Long viewId, @Nullable String viewSpec) {
    try {
      if (viewId != null && viewId != 0)
        return myViewManager.getView(viewId, myPluginHelper.getUser(), PermissionLevel.VIEW, false).getSpecification();
      if (StringUtils.isNotEmpty(viewSpec)) {
        RestViewSpecification rvs = Util.fromJson(viewSpec, RestViewSpecification.class);
        if (rvs != null)
          return rvs.toSpec();
      }
    } catch (StructureException e) {
      logger.debug("Switching to default view", e);
    } catch (InvalidDataException e) {
      logger.debug("Switching to default view", e);
    }
    return new ViewSpecification.Builder().addFieldColumn("issuekey").addMainColumn().build();
  }

  /**
   * Picks renderers for each view column in column order. A column is skipped with a warning when
   * a provider throws StructureColumnException or when no provider yields a renderer.
   */
  private List<ExportRenderer> getExportRenderers() {
    List<ExportRenderer> result = new ArrayList<ExportRenderer>();
    ExtensionService.ExportRendererProviders providers = myExtensionService.getExportRendererProviders();
    final String format = myExportFormat.getExternalName();
    for (ViewSpecification.Column column : myViewSpecification.getColumns()) {
      // skip column on any exception and skip column if no provider returned
      String columnKey = column.getKey();
      // The handle and actions columns are never exported.
      if ("handle".equals(columnKey) || "actions".equals(columnKey)) continue;
      Collection<ExportRenderer> renderers = null;
      // Provider lists are tried from most to least specific: this column and format, this column
      // in any format, any column in this format, then any column in any format. The first list
      // that yields renderers wins.
      try {
        renderers = getRenderers(providers.getExportRendererProviders(columnKey, format), column);
        if (renderers == null) {
          renderers = getRenderers(providers.getExportRendererProviders(columnKey, null), column);
          if (renderers == null) {
            renderers = getRenderers(providers.getExportRendererProviders(null, format), column);
            if (renderers == null)
              renderers = getRenderers(providers.getExportRendererProviders(null, null), column);
          }
        }
      } catch (StructureColumnException e) {
        logger.warn("Failed to obtain ExportRenderer for column " + column + ", skipping column", e);
        continue;
      }
      if (renderers == null) {
        logger.warn("No ExportRenderer provided for column " + column + ", skipping column");
        continue;
      }
      // isAggregate reflects the provider that just answered, because getRenderers clears the flag
      // before each call. Aggregate columns are dropped only when aggregates are skipped.
      if (!myContext.isAggregate() || !mySkipAggregates)
        result.addAll(renderers);
    }
    return result;
  }

  /**
   * @return null if no provider could be used, otherwise the single renderer or the multiple renderers for this column
   */
  @Nullable
  private Collection<ExportRenderer> getRenderers(List<ExportRendererProvider<?, ?>> providers,
      ViewSpecification.Column column) throws StructureColumnException {
    // The aggregate flag and the multiple-renderer slot are reset before each provider, so a
    // provider that declines leaves nothing behind for the next one.
    for (ExportRendererProvider provider : providers) {
      myContext.clearAggregate();
      ColumnUtils.putMultipleRenderers(myContext, null);
      ExportRenderer renderer = getColumnRendererSafe(provider, column);
      if (renderer != null)
        return Collections.singleton(renderer);
      // A provider may return no single renderer and instead register several through ColumnUtils
      // in the context; those are used when there is at least one.
      Collection<ExportRenderer> multiple = ColumnUtils.getMultipleRenderers(myContext);
      if (multiple != null && !multiple.isEmpty())
        return multiple;
      // provider ignored
    }
    // no or all providers ignored
    return null;
  }

  /**
   * StructureColumnException is rethrown so the caller skips the whole column. Any other Exception
   * or LinkageError marks the provider broken, so later columns get null from it without calling
   * it.
   */
  private ExportRenderer getColumnRendererSafe(ExportRendererProvider provider, ViewSpecification.Column column)
      throws StructureColumnException
  {
    if (myBrokenProviders.contains(provider))
      return null;
    try {
      return provider.getColumnRenderer(myExportFormat, column, myContext);
    } catch (StructureColumnException e) {
      throw e;
    } catch (Exception e) {
      // let's be fault-tolerant here
      logger.warn("Unexpected Exception from " + provider + ", ignoring this provider");
    } catch (LinkageError e) {
      logger.warn("Unexpected LinkageError from " + provider + ", ignoring this provider");
    }
    myBrokenProviders.add(provider);
    return null;
  }

  /**
   * The order matters: pin to an issue first, then apply the search filters, and truncate to the
   * row limit last so the limit counts only rows that survived filtering.
   */
  private void loadForest(Long structureId, Integer structureVersion, Long pinnedIssueId, String searchType,
      String searchQuery, String scopeJQL, String tableConfig) throws StructureException
  {
    loadFullForest(structureId, structureVersion);
    if (myPinnedIssueId > 0)
      myForest = myForest.filterForIssue(myPinnedIssueId);
    boolean hideResolved = isHideResolved(tableConfig);
    if (StringUtils.isNotEmpty(searchType) || StringUtils.isNotEmpty(scopeJQL) || hideResolved)
      filterForest(searchType, searchQuery, scopeJQL, hideResolved);
    int maxRows = getMaximumRows();
    if (maxRows > 0 && myForest.size() > maxRows) {
      // For example, with maxRows 1000 and 1500 rows, only the first 1000 entries of the issue and
      // depth lists are kept.
      myForest = new ArrayForest(myForest.getIssues().subList(0, maxRows),
          myForest.getDepths().subList(0, maxRows));
    }
  }

  private void loadFullForest(Long structureId, Integer structureVersion) throws StructureException {
    // Defaults to now and is overwritten only when a stored version supplies its own change time.
    myForestTs = System.currentTimeMillis();
    // A null or non-positive version means the current forest.
    if (structureVersion == null || structureVersion < 1) {
      myForest = myStructureManager.getForest(structureId, myContext.getUser(), false);
    } else {
      if (myStructureManager instanceof BackendBasedStructureManager) {
        ForestVersion v = ((BackendBasedStructureManager) myStructureManager).getForestVersion(structureId, structureVersion, myContext.getUser(), false);
        myForest = v.fullForest;
        myForestTs = v.change.timestamp;
      } else {
        // When the manager cannot load versions, the current forest is exported in place of the
        // requested version.
        logger.warn("Cannot export a version, unexpected StructureManager: " + myStructureManager);
        myForest = myStructureManager.getForest(structureId, myContext.getUser(), false);
      }
    }
  }

  private void filterForest(String searchType, String searchQuery, String scopeJQL, boolean hideResolved) {
    // One search task combines all active filters: scope JQL, the user search (only when both type
    // and query are given) and an empty-resolution query.
    StructureSearchService.SearchTask task = mySearchService.createTask();
    task.setMaximumUntargetedRetrieved(0);
    task.setTargetForest(myForest);
    if (StringUtils.isNotEmpty(scopeJQL))
      task.addJql(scopeJQL);
    if (StringUtils.isNotEmpty(searchType) && StringUtils.isNotEmpty(searchQuery))
      task.addUserSearch(searchType, searchQuery);
    if (hideResolved)
      task.addQuery(JqlQueryBuilder.newBuilder().where().resolution().isEmpty().buildQuery());
    task.search();
    mySearchErrors = task.getErrors();
    // The found ids come back sorted, which is what makes the binarySearch in the predicate valid.
    final LongList issuesFound = task.getTargetIssuesFoundSorted();
    // The path to the pinned issue is kept in the predicate so that issue's ancestors stay in the
    // forest even when they don't match the search.
    final LongList rootPath = myPinnedIssueId > 0 ? myForest.getPath(myPinnedIssueId) : null;
    myForest = myForest.filterSoft(new La<Long, Boolean>() {
      @Override
      public Boolean la(Long argument) {
        return (issuesFound.binarySearch(argument) >= 0) || rootPath != null && rootPath.indexOf(argument) >= 0;
      }
    });
  }

  private boolean isHideResolved(String tableConfig) {
    // tableConfig is a semicolon-separated list, and only an exact "dci=hide" entry counts:
    // "a=1;dci=hide" gives true, while "dci=hide2" does not.
    return StringUtils.isNotEmpty(tableConfig) && Arrays.asList(tableConfig.split(";")).contains("dci=hide");
  }

  /**
   * Call this after configure and before rendering rows, because aggregate results are computed
   * here.
   */
  public void prepareExport() {
    prepareAggregates();
  }

  protected boolean isIssueExpanded(long issue, int depth) {
    // With no expand state every issue counts as expanded.
    return myExpandState == null || myExpandState.isExpanded(issue, depth);
  }

  private void prepareAggregates() {
    if (!mySkipAggregates)
      myContext.calculateAggregates();
  }

  ////////////////////////////////////////////////////////////////////////////////////////
  //
  // Getters
  //

  public ExporterContext getContext() {
    return myContext;
  }

  public Forest getForest() {
    return myForest;
  }

  public long getForestTimestamp() {
    return myForestTs;
  }

  public Iterable<IssueRow> getIssueRows() {
    return new Iterable<IssueRow>() {
      @Override
      public Iterator<IssueRow> iterator() {
        return new RowIterator();
      }
    };
  }

  public Iterator<IssueRow> getIssueRowIterator() {
    return new RowIterator();
  }

  public int getMaximumDepth() {
    // Computed once and cached. For an empty forest it stays -1, so the loop runs again on every
    // call.
    if (myMaximumDepth < 0) {
      for (IntIterator it : myForest.getDepths())
        myMaximumDepth = Math.max(myMaximumDepth, it.value());
    }
    return myMaximumDepth;
  }

  public List<ExportRenderer> getRenderers() {
    return myRenderers;
  }

  ////////////////////////////////////////////////////////////////////////////////////////
  //
  // Utility methods
  //

  protected void putContextObject(Object key, Object value) {
    // Writes go through internalPutObject because it reaches the context's friendlyPutObject.
    myContext.internalPutObject(key, value);
  }

  /**
   * A renderer that throws here is added to the same broken set that renderCellSafe checks, so its
   * cells are skipped as well.
   */
  protected void configureColumnSafe(ExportRenderer renderer, ExportColumn column) {
    if (myBrokenRenderers.contains(renderer))
      return;
    try {
      renderer.configureColumn(column, myContext);
      return;
    } catch (Exception e) {
      // let's be fault-tolerant here
      logger.warn("Unexpected Exception from " + renderer + ", ignoring this renderer", e);
    } catch (LinkageError e) {
      logger.warn("Unexpected LinkageError from " + renderer + ", ignoring this renderer", e);
    }
    myBrokenRenderers.add(renderer);
  }

  protected void renderCellSafe(ExportRenderer renderer, ExportCell cell, IssueRow row) {
    // Failures are logged and swallowed, so a single broken renderer leaves its cells unrendered
    // instead of aborting the export.
    if (myBrokenRenderers.contains(renderer))
      return;
    try {
      renderer.renderCell(cell, row, myContext);
      return;
    } catch (Exception e) {
      // let's be fault-tolerant here
      logger.warn("Unexpected Exception from " + renderer + ", ignoring this renderer", e);
    } catch (LinkageError e) {
      logger.warn("Unexpected LinkageError from " + renderer + ", ignoring this renderer", e);
    }
    myBrokenRenderers.add(renderer);
  }

  /**
   * Column context for the export, filled while renderers are chosen and then used for aggregate
   * calculation and rendering.
   */
  protected class ExporterContext extends AbstractContext {
    public ExporterContext(@NotNull JiraAuthenticationContext authContext, @NotNull ApplicationProperties appProperties) {
      super(authContext, appProperties);
    }

    void calculateAggregates() {
      // Runs only when some renderer asked for aggregates and the calculator is the implementation
      // class; otherwise any aggregate result is left as it was.
      if (myWantedAggregates != null && myAggregateCalculator instanceof AggregateCalculatorImpl) {
        myAggregateResult = ((AggregateCalculatorImpl) myAggregateCalculator).calculate(myStructureId, myForest.getIssues(), myWantedAggregates, myIssueSource);
      }
    }

    void internalPutObject(Object key, Object value) {
      friendlyPutObject(key, value);
    }
  }

  /**
   * Walks the forest one row ahead: findNextIndex loads the next row into the fields below, and
   * next hands it out and clears myHasNext. Because of this, repeated hasNext calls don't skip
   * rows. The size is read when the iterator is created.
   */
  private class RowIterator implements Iterator<IssueRow> {
    private final int mySize = myForest.size();
    private boolean myHasNext = false;
    private int myIndex = 0;
    private boolean myExpanded = true;
    private long myIssueId;
    private int myDepth;
    private boolean myLeaf;

    @Override
    public boolean hasNext() {
      findNextIndex();
      return myHasNext;
    }

    @Override
    public IssueRow next() {
      findNextIndex();
      if (!myHasNext)
        throw new NoSuchElementException();
      myHasNext = false;
      return new IssueRowImpl(myIssueId, myDepth, myExpanded, myLeaf);
    }

    private void findNextIndex() {
      while (!myHasNext && myIndex < mySize) {
        myIssueId = myForest.getIssue(myIndex);
        myDepth = myForest.getDepth(myIndex);
        myExpanded = isIssueExpanded(myIssueId, myDepth);
        // A row is a leaf when it is the last row or the next row is not deeper. For example,
        // depths [0,1,1,0] give leaf flags false, true, true, true.
        myLeaf = myIndex == mySize - 1 || myForest.getDepth(myIndex + 1) <= myDepth;
        myHasNext = true;
        // A collapsed row is still returned, but when collapsed items are skipped the index jumps
        // to the end of its subtree, so its descendants are never visited.
        if (!myExpanded && isSkipCollapsed())
          myIndex = myForest.getSubtreeEnd(myIndex);
        else
          myIndex++;
      }
    }

    @Override
    public void remove() {
      // Rows are read-only, so removal is rejected.
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Immutable snapshot of one row's position and state taken while iterating.
   */
  private class IssueRowImpl implements IssueRow {
    private final long myIssueId;
    private final int myDepth;
    private final boolean myExpanded;
    private final boolean myLeaf;

    IssueRowImpl(long issueId, int depth, boolean expanded, boolean leaf) {
      myIssueId = issueId;
      myDepth = depth;
      myExpanded = expanded;
      myLeaf = leaf;
    }

    @Nullable
    @Override
    public Issue getIssue() {
      // The issue is looked up through the shared issue source on each call and may be null.
      return myIssueSource.getIssue(myIssueId);
    }

    @Override
    public long getIssueId() {
      return myIssueId;
    }

    @Override
    public int getDepth() {
      return myDepth;
    }

    public boolean isExpanded() {
      return myExpanded;
    }

    public boolean isLeaf() {
      return myLeaf;
    }
  }
}
