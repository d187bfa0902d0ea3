/*
 * Exports a structure forest as rows and rendered cells for one export format, with subclasses
 * supplying the format, the row cap and whether collapsed subtrees are skipped. configure()
 * resolves the view, client filter and expand state, builds the shared ExporterContext and asks
 * extension providers for one or more renderers per column, and it must run before
 * prepareExport(). prepareExport() loads the forest, retrying on lock timeouts and possibly
 * falling back to a snapshot, then drops automation and client-filtered rows, caps the row count,
 * finds rows the user cannot see and loads the attribute values the renderers asked for. Rows are
 * then read through getExportRows(), and cells go through the *Safe methods, which stop using any
 * renderer after it throws once. A single wait budget in myTotalLockWaitTime covers forest loading
 * and both attribute passes.
 */
package com.almworks.jira.structure.export;

import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportCell;
import com.almworks.jira.structure.api.export.ExportColumn;
import com.almworks.jira.structure.api.export.ExportContextKeys;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderContext;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.attribute.AbstractContext;
import com.almworks.jira.structure.attribute.RowSource;
import com.almworks.jira.structure.extension.FilterDescriptor;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.extension.SorterDescriptor;
import com.almworks.jira.structure.extension.generator.filter.ItemFilter;
import com.almworks.jira.structure.forest.gfs.TransformingForestSource;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.data.ErrorReport;
import com.almworks.jira.structure.rest.v1.data.RestViewSpecification;
import com.almworks.structure.commons.forest.gfs.StructureLockTimeoutException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.google.common.annotations.VisibleForTesting;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.LongPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cell and Column tie each export column type to the cell type its renderers fill in.
 */
public abstract class ForestExporter<Cell extends ExportCell, Column extends ExportColumn<Cell>> {
  private static final Logger logger = LoggerFactory.getLogger(ForestExporter.class);
  /**
   * Dark feature, on by default; when off, calculateAttributesForSpec skips the consistent
   * attribute load and always uses the plain one.
   */
  private final boolean myTryLoadAttributesConsistently = DarkFeatures.getBoolean("structure.export.tryConsistentAttributes", true);
  /**
   * Once the total lock wait passes this limit (120 seconds by default, kept in nanoseconds), the
   * last generated forest is tried instead of the live one.
   */
  private final long myTrySnapshotTimeout = TimeUnit.SECONDS.toNanos(DarkFeatures.getLong("structure.export.trySnapshotTimeout", 120));
  /**
   * Hard limit on the total lock wait (600 seconds by default); past it, forestLockTimeout() is
   * thrown.
   */
  private final long myForestLockTimeout = TimeUnit.SECONDS.toNanos(DarkFeatures.getLong("structure.export.forestLockTimeout", 600));

  protected final ApplicationProperties myApplicationProperties;
  protected final StructurePluginHelper myPluginHelper;
  protected final StructureViewManager myViewManager;
  protected final ExtensionService myExtensionService;
  protected final StructureAttributeService myAttributeService;
  protected final IssueManager myIssueManager;
  protected final ForestService myForestService;
  protected final RowSource myRowSource;
  protected final ForestAccessCache myPermissionsHelper;
  protected ExportFormat myExportFormat;
  protected ViewSpecification myViewSpecification;
  protected ExporterContext myContext;
  protected List<ExportRenderer> myRenderers = new ArrayList<ExportRenderer>();
  protected ForestSpec myForestSpec;
  protected ItemIdentity myPinnedItemId;
  protected LongPredicate myClientFilter;
  protected ExpandState myExpandState;
  protected Forest myForest;
  /**
   * Rows and depths of the filtered forest, cut to getMaximumRows(); attribute values and
   * visibility are computed only for these rows.
   */
  protected LongList myRows;
  protected IntList myDepths;
  /**
   * Rows the current user may not see; RowIterator still emits them, but as InaccessibleExportRow.
   */
  protected LongSet myInvisibleRows;
  /**
   * Wall-clock milliseconds at the moment the forest, live or snapshot, was obtained.
   */
  protected long myForestTs;
  protected @Nullable List<ErrorReport> mySearchErrors;
  /**
   * -1 means not yet computed; getMaximumDepth() fills it lazily.
   */
  protected int myMaximumDepth = -1;

  /**
   * False when prepareForest fell back to a snapshot instead of the latest forest.
   */
  protected boolean myForestUpToDate;
  protected boolean myLoadedConsistent; /// will be false if snapshot was used
  /**
   * Keyed by renderer identity; stores the filtered or unfiltered flag of the column the renderer
   * was built for, so renderCellSafe can restore it before each cell.
   */
  private final Map<ExportRenderer, Boolean> myAfterFilteringForRenderer = new IdentityHashMap<>();
  /**
   * Providers that threw anything other than StructureProviderException; they are skipped for all
   * later columns.
   */
  private final Set<ExportRendererProvider> myBrokenProviders = new HashSet<ExportRendererProvider>();
  private final Set<ExportRenderer> myBrokenRenderers = new HashSet<ExportRenderer>();
  /**
   * Shared by prepareForest and both calculateAttributes passes, so the timeouts bound the whole
   * preparation and not each step alone.
   */
  private long myTotalLockWaitTime; /// in nanoseconds

  public ForestExporter(StructurePluginHelper pluginHelper, StructureViewManager viewManager, ExtensionService extensionService,
    StructureAttributeService attributeService, IssueManager issueManager,
    ForestService forestService, RowManager rowManager, ApplicationProperties applicationProperties,
    ForestAccessCache permissionsHelper)
  {
    myAttributeService = attributeService;
    myApplicationProperties = applicationProperties;
    myForestService = forestService;
    myPluginHelper = pluginHelper;
    myViewManager = viewManager;
    myExtensionService = extensionService;
    myIssueManager = issueManager;
    myRowSource = RowSource.create(rowManager);
    myPermissionsHelper = permissionsHelper;
  }

  protected abstract ExportFormat getExportFormat();
  protected abstract int getMaximumRows();
  protected abstract boolean isSkipCollapsed();

  /**
   * The order inside matters: the export format must be set and the context created before
   * prepareExportRenderers reads them.
   */
  public void configure(Long viewId, String viewSpec, ForestSpec forestSpec, String expandState, String clientFilter) {
    myViewSpecification = getViewSpecification(viewId, viewSpec);

    myForestSpec = forestSpec;
    myPinnedItemId = ItemFilter.getPinnedItemId(forestSpec);

    myClientFilter = parseClientFilter(clientFilter);

    // An empty expand state leaves myExpandState null, which isRowExpanded treats as every row
    // expanded.
    if (!StringUtils.isEmpty(expandState))
      myExpandState = ExpandState.parse(expandState, forestSpec.hasTitle() ? 1 : 0);

    myExportFormat = getExportFormat();

    myContext = new ExporterContext();
    // The view goes into the context before renderers are prepared, so providers and renderers can
    // read it during preparation.
    myContext.internalPutObject(ExportContextKeys.Export.VIEW_SPECIFICATION, myViewSpecification);

    prepareExportRenderers();
  }

  /**
   * Resolution order: a non-null, non-zero viewId is loaded with VIEW permission, else a JSON spec
   * is parsed; a failure, a null parse result or no input gives a default view of the issuekey
   * field column plus the main column.
   */
  private ViewSpecification getViewSpecification(Long viewId, String viewSpec) {
    try {
      if (viewId != null && viewId != 0) {
        return myViewManager.getView(viewId, PermissionLevel.VIEW).getSpecification();
      }
      if (StringUtils.isNotEmpty(viewSpec)) {
        RestViewSpecification rvs = StructureUtil.fromJson(viewSpec, RestViewSpecification.class);
        if (rvs != null)
          return rvs.toSpec();
      }
    } catch (StructureException | InvalidDataException e) {
      logger.debug("Switching to default view", e);
    }
    return new ViewSpecification.Builder().addFieldColumn("issuekey").addMainColumn().build();
  }

  /**
   * @param clientFilter row ids as string, e. g. +10.123.125 (each id after the first is a delta to the previous one);
   * a leading '+' keeps only listed rows, a leading '-' keeps all rows except listed
   */
  @Nullable
  @VisibleForTesting
  static LongPredicate parseClientFilter(@Nullable String clientFilter) {
    // Null is returned for no filter. Example: "+10.123.125" gives ids 10, 133 (10+123) and 258
    // (133+125), and only those rows pass; with "-" the same ids are the ones removed.
    if (StringUtils.isEmpty(clientFilter))
      return null;

    char sign = clientFilter.charAt(0);
    if (sign != '+' && sign != '-') {
      logger.warn("Incorrect clientFilter sign: {}", StringUtils.abbreviate(clientFilter, 100));
      return null;
    }

    // A lone '+' rejects every row, while a lone '-' removes nothing and so means no filter.
    if (clientFilter.length() == 1)
      return sign == '+' ? id -> false : null;

    final LongOpenHashSet rowIds = new LongOpenHashSet();
    int from = 0, to = 0;
    long rowId = 0;

    try {
      // On the first pass to is 0, so parsing starts after the sign; the loop ends when indexOf
      // finds no more dots and the last segment runs to the end of the string.
      while (to >= 0) {
        from = to + 1;
        to = clientFilter.indexOf('.', from);
        rowId += Long.parseLong(to < 0 ? clientFilter.substring(from) : clientFilter
          .substring(from, to));
        rowIds.add(rowId);
      }
    } catch (RuntimeException e) {
      logger.warn("Incorrect clientFilter at index {}: \"{}\", {}: {}", from,
        StringUtils.abbreviate(clientFilter, from, 100), e.getClass()
          .getSimpleName(), e.getMessage());
      return null;
    }

    return sign == '+' ? rowIds::contains : id -> !rowIds.contains(id);
  }

  /**
   * For each exported column, providers are tried in four lists: column key with format, key with
   * any format, any key with format, then any key with any format; the first list that yields
   * renderers wins.
   */
  private void prepareExportRenderers() {
    ExtensionService.ExportRendererProviders providers = myExtensionService.getExportRendererProviders();
    String format = myExportFormat.getExternalName();
    for (ViewSpecification.Column column : getColumnsToExport()) {
      String columnKey = column.getKey();
      boolean afterFiltering = isAfterFiltering(column);
      // Set before the provider and prepare calls, so any requireAttribute call made while this
      // column is set up is filed under its filtered or unfiltered forest.
      myContext.setAfterFiltering(afterFiltering);
      Collection<ExportRenderer> renderers;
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
      } catch (StructureProviderException e) {
        logger.warn("Failed to obtain ExportRenderer for column " + column + ", skipping column", e);
        continue;
      }
      if (renderers == null) {
        logger.warn("No ExportRenderer provided for column " + column + ", skipping column");
        continue;
      }
      // A renderer whose prepare() throws is left out; the others from the same column are kept.
      for (ExportRenderer renderer : renderers) {
        try {
          renderer.prepare(myContext);
          myRenderers.add(renderer);
          myAfterFilteringForRenderer.put(renderer, afterFiltering);
        } catch (Exception | LinkageError e) {
          logger.warn("Unexpected exception from " + renderer + ", ignoring this export renderer", e);
        }
      }
    }
  }

  /**
   * The handle and actions columns are never exported.
   */
  private List<ViewSpecification.Column> getColumnsToExport() {
    Predicate<ViewSpecification.Column> includeToExport = column -> !"handle".equals(column.getKey()) && !"actions".equals(column.getKey());
    // pinned columns go first in pin order, the rest keep their original order
    if (2 == myViewSpecification.getColumnDisplayMode()) {
      List<String> pinned = myViewSpecification.getPins();
      List<ViewSpecification.Column> columns = myViewSpecification.getColumns();
      return columns.stream()
          .filter(includeToExport)
          .sorted(Comparator.comparing(ViewSpecification.Column::getCsid, (id1, id2) -> {
        int index1 = pinned.indexOf(id1);
        int index2 = pinned.indexOf(id2);
        if (index1 >= 0 && index2 >= 0) {
          return Integer.compare(index1, index2);
        } else if (index1 >= 0) {
          return -1;
        } else if (index2 >= 0) {
          return 1;
        }
        return 0;
      }).thenComparing(columns::indexOf))
          .collect(Collectors.toList());
    }
    return myViewSpecification.getColumns().stream().filter(includeToExport).collect(Collectors.toList());
  }

  /**
   * Any column whose forestSpec parameter is not "unfiltered", including one with no such
   * parameter, counts as after filtering.
   */
  private static boolean isAfterFiltering(@NotNull ViewSpecification.Column column) {
    // To discriminate filtered and unfiltered forests, we are using
    // the "forestSpec" column parameter
    return !"unfiltered".equals(column.getParameters().get("forestSpec"));
  }

  /**
   * Before each provider, the multiple-renderers slot in the context is cleared; a provider may
   * return one renderer or put a collection there, and a returned single renderer takes
   * precedence. Null means no provider in the list produced anything.
   */
  private Collection<ExportRenderer> getRenderers(List<ExportRendererProvider<?, ?>> providers, ViewSpecification.Column column) throws StructureProviderException {
    for (ExportRendererProvider provider : providers) {
      JiraFieldUtils.putMultipleRenderers(myContext, null);
      ExportRenderer renderer = getColumnRendererSafe(provider, column);
      if (renderer != null)
        return Collections.singleton(renderer);
      Collection<ExportRenderer> multiple = JiraFieldUtils.getMultipleRenderers(myContext);
      if (multiple != null && !multiple.isEmpty())
        return multiple;
    }
    return null;
  }

  /**
   * StructureProviderException is rethrown without marking the provider; any other exception or
   * LinkageError marks it broken and yields null.
   */
  private ExportRenderer getColumnRendererSafe(ExportRendererProvider provider, ViewSpecification.Column column) throws StructureProviderException {
    if (myBrokenProviders.contains(provider))
      return null;
    try {
      return provider.getColumnRenderer(myExportFormat, column, myContext);
    } catch (StructureProviderException e) {
      throw e;
    } catch (Exception e) {
      logger.warn("Unexpected Exception from " + provider + ", ignoring this provider", e);
    } catch (LinkageError e) {
      logger.warn("Unexpected LinkageError from " + provider + ", ignoring this provider", e);
    }
    myBrokenProviders.add(provider);
    return null;
  }

  /**
   * The forest must load first because attribute loading reads myRows; trimming comes last, so the
   * snapshot fallback in calculateAttributesForForest still sees the full filtered forest.
   */
  public void prepareExport() throws StructureException {
    prepareForest();
    myContext.calculateAttributes();
    trimForestToMaximumSize();
  }

  /**
   * Each failed getLatest attempt adds its elapsed time to the shared wait. With the defaults,
   * from 120 seconds on each timeout tries a snapshot, and after 600 seconds the export fails.
   */
  private void prepareForest() throws StructureException {
    ForestSource forestSource = myForestService.getForestSource(myForestSpec);
    while (true) {
      long startTime = System.nanoTime();
      try {
        VersionedForest vf = forestSource.getLatest();
        myForest = vf.getForest();
        myForestTs = System.currentTimeMillis();
        myForestUpToDate = true;
        break;
      } catch (StructureLockTimeoutException e) {
        myTotalLockWaitTime += System.nanoTime() - startTime;
        if (myTotalLockWaitTime > myTrySnapshotTimeout) {
          Forest snapshot = getLastGeneratedForest(forestSource);
          if (snapshot != null) {
            myForest = snapshot;
            myForestTs = System.currentTimeMillis();
            myForestUpToDate = false;
            break;
          }
        }
        if (myTotalLockWaitTime > myForestLockTimeout)
          throw forestLockTimeout();
      }
    }
    // Drops rows rejected by the client filter, automation rows and rows the row source cannot
    // find.
    myForest = myForest.filter(new La<Long, Boolean>() {
      @Override
      public Boolean la(Long argument) {
        if (myClientFilter != null && !myClientFilter.test(argument))
          return false;
        try {
          StructureRow row = myRowSource.getRow(argument);
          return !StructureRows.isAutomation(row);
        } catch (MissingRowException e) {
          return false;
        }
      }
    });
    // A cap of zero or less means no cap. Example: cap 1000 on a 1500-row forest keeps the first
    // 1000 rows and depths, while myForest keeps 1500 until trimForestToMaximumSize.
    int maxRows = getMaximumRows();
    if (maxRows > 0 && myForest.size() > maxRows) {
      myRows = myForest.getRows().subList(0, maxRows);
      myDepths = myForest.getDepths().subList(0, maxRows);
    } else {
      myRows = myForest.getRows();
      myDepths = myForest.getDepths();
    }
    myInvisibleRows = myPermissionsHelper.getInvisibleRows(myRows, StructureAuth.getUser());
  }

  @Nullable
  private Forest getLastGeneratedForest(ForestSource forestSource) {
    // Only a TransformingForestSource offers a snapshot, and it is read without checking the lock;
    // other sources give null.
    if (forestSource instanceof TransformingForestSource) {
      VersionedForest snapshot = ((TransformingForestSource) forestSource).accessTransformedVersionedForestNoLockCheck();
      // we need a version greater than 0 for a snapshot of non-empty structure
      if (snapshot.getVersion().getVersion() > 0) {
        return snapshot.getForest();
      }
    }
    return null;
  }

  @Nullable
  private Forest getLastGeneratedForest(ForestSpec forestSpec) {
    try {
      return getLastGeneratedForest(myForestService.getForestSource(forestSpec));
    } catch (StructureException e) {
      logger.info("Error getting last generated forest for " + forestSpec, e);
      return null;
    }
  }

  @NotNull
  private StructureException forestLockTimeout() {
    return StructureErrors.AUTOMATION_FAILED.forStructure(myForestSpec.getStructureId())
      .withLocalizedMessage("s.export.error.forest-lock-timeout", TimeUnit.NANOSECONDS.toSeconds(myForestLockTimeout));
  }

  /**
   * Rebuilds the forest from the capped rows, so RowIterator and getMaximumDepth, which read
   * myForest, agree with myRows and the loaded values.
   */
  private void trimForestToMaximumSize() {
    if (myRows.size() != myForest.size())
      myForest = new ArrayForest(myRows, myDepths);
  }

  protected boolean isRowExpanded(long rowId, int depth) {
    return myExpandState == null || myExpandState.isExpanded(rowId, depth);
  }

  public ExporterContext getContext() {
    return myContext;
  }

  public Forest getForest() {
    return myForest;
  }

  /**
   * Each call to iterator() makes a new RowIterator, so the rows can be walked more than once.
   */
  public Iterable<ExportRow> getExportRows() {
    return this::getRowIterator;
  }

  public Iterator<ExportRow> getRowIterator() {
    return new RowIterator();
  }

  /**
   * On an empty forest the value stays -1, so -1 is returned and the scan repeats on each call.
   */
  public int getMaximumDepth() {
    if (myMaximumDepth < 0) {
      for (IntIterator it : myForest.getDepths())
        myMaximumDepth = Math.max(myMaximumDepth, it.value());
    }
    return myMaximumDepth;
  }

  protected void putContextObject(Object key, Object value) {
    myContext.internalPutObject(key, value);
  }

  /**
   * Once a renderer throws here or in renderCellSafe it joins myBrokenRenderers and is skipped for
   * every later column and cell.
   */
  protected void configureColumnSafe(ExportRenderer renderer, ExportColumn column) {
    if (myBrokenRenderers.contains(renderer))
      return;
    try {
      renderer.configureColumn(column, myContext);
      return;
    } catch (Exception | LinkageError e) {
      logger.warn("Unexpected exception from " + renderer + ", ignoring this renderer", e);
    }
    myBrokenRenderers.add(renderer);
  }

  protected void renderCellSafe(ExportRenderer renderer, ExportCell cell, ExportRow row) {
    if (myBrokenRenderers.contains(renderer))
      return;
    try {
      // Restores the renderer's filtered or unfiltered flag, so getValues() and ExportRow.get
      // during this cell read the matching value set.
      myContext.setAfterFiltering(myAfterFilteringForRenderer.get(renderer));
      renderer.renderCell(cell, row, myContext);
      return;
    } catch (Exception | LinkageError e) {
      logger.warn("Unexpected exception from " + renderer + ", ignoring this renderer", e);
    }
    myBrokenRenderers.add(renderer);
  }

  /**
   * Serves as request context while renderers are prepared and as render context while cells are
   * drawn. Wanted attributes and loaded values are both keyed by the current afterFiltering flag,
   * which chooses the entry that requireAttribute and getValues use.
   */
  public class ExporterContext extends AbstractContext implements ExportRequestContext, ExportRenderContext {
    private Map<Boolean, Set<AttributeSpec<?>>> myWantedAttributesMap = new HashMap<>();
    private Map<Boolean, RowValues> myValuesMap = new HashMap<>();
    private boolean myAfterFiltering = true;
    private ZoneId myZoneId;

    protected ExporterContext() { }

    /**
     * Removes filter and sorter transformations from the end of the list and stops at the first
     * one that is neither. Example: [g, filter, sorter] gives [g], and [filter, g, sorter] gives
     * [filter, g]. A module with no descriptor stops the removal, and an empty or all-filter list
     * gives null.
     */
    List<ForestSpec.Transformation> filterTransformations(List<ForestSpec.Transformation> transformations) {
        int i;
        for (i = transformations.size() - 1; i >= 0; i--) {
            ForestSpec.Transformation transformation = transformations.get(i);
            GeneratorDescriptor descriptor = myExtensionService.getStructureGenerators().getDescriptorsMap().get(transformation.getModule());
            boolean shouldRemove = descriptor instanceof FilterDescriptor || descriptor instanceof SorterDescriptor;
            if (!shouldRemove) {
                break;
            }
        }
        if (i >= 0) {
            return transformations.subList(0, i + 1);
        } else {
            return null;
        }
    }

    /**
     * The filtered pass always tries a consistent load; the unfiltered pass, which uses the spec
     * without trailing filters and sorters, tries it only if the first pass was consistent, so the
     * flag ends true only if both were.
     */
    void calculateAttributes() throws StructureException {
      myLoadedConsistent = calculateAttributes(myForestSpec, true, true); //calculate attributes for filtered forest
      ForestSpec unfilteredSpec =
              ForestSpec.builder(myForestSpec)
                      .setTransformations(filterTransformations(myForestSpec.getTransformations()))
                      .build();
      myLoadedConsistent &= calculateAttributes(unfilteredSpec, false, myLoadedConsistent); //calculate attributes for unfiltered forest
    }

    /**
     * Calculates the values of all the attributes requested before the invocation of this method
     * @param forestSpec forest specification
     * @param afterFiltering true if forest specification is after filtering
     * @param tryConsistentLoading true if trying to load attribute values consistently
     * @return true if attributes were loaded consistently
     * @throws StructureException if attribute loading fails
     */
    private boolean calculateAttributes(ForestSpec forestSpec, boolean afterFiltering, boolean tryConsistentLoading)
            throws StructureException {
      // Retries on lock timeouts like prepareForest, using what is left of the shared wait budget.
      while (true) {
        long startTime = System.nanoTime();
        try {
          return calculateAttributesForSpec(forestSpec, afterFiltering, tryConsistentLoading);
        } catch (StructureLockTimeoutException e) {
          myTotalLockWaitTime += System.nanoTime() - startTime;
          if (myTotalLockWaitTime > myTrySnapshotTimeout) {
            // Null means no cached forest exists, so the loop keeps retrying until the hard limit
            // throws.
            Boolean result = calculateAttributesForForest(forestSpec, afterFiltering);
            if (result != null) return result;
          }
          if (myTotalLockWaitTime > myForestLockTimeout)
            throw forestLockTimeout();
        }
      }
    }

    /**
     * Retrieves the values of attributes
     * @param forestSpec forest specification
     * @param afterFiltering true if forest specification is after filtering
     * @param tryConsistentLoading true if trying to load attribute values consistently
     * @return true if attributes were loaded consistently
     */
    private boolean calculateAttributesForSpec(ForestSpec forestSpec, boolean afterFiltering,
                                               boolean tryConsistentLoading) {
      // retrieve attribute specifications that were requested
      Set<AttributeSpec<?>> attributeSpecs = myWantedAttributesMap.get(afterFiltering);
      // Nothing was requested for this flag, so nothing is stored and getValues() returns
      // RowValues.EMPTY; this counts as consistent.
      if (CollectionUtils.isEmpty(attributeSpecs)) return true;
      if (tryConsistentLoading && myTryLoadAttributesConsistently) {
        try {
          // Whatever forest the service resolves, values are asked for myRows, the capped export
          // rows.
          RowValues values = myAttributeService.getConsistentAttributeValues(forestSpec,
                  f -> myRows, attributeSpecs).getValues();
          myValuesMap.put(afterFiltering, values);
          return true;
        } catch (StructureException ignore) {
          // Not able to load consistently, just load the attributes instead
        }
      }
      // Reached when consistent loading is off or failed; the values are loaded the plain way and
      // the pass counts as inconsistent.
      RowValues values = myAttributeService.getAttributeValues(forestSpec, myRows, attributeSpecs);
      myValuesMap.put(afterFiltering, values);
      return false;
    }

    /**
     * Retrieves attribute values from cached forest
     * @param forestSpec forest specification
     * @param afterFiltering true if forest specification is after filtering
     * @return true if no attributes were requested, false if attributes were loaded from the cached forest,
     * null if no cached forest is available
     */
    @Nullable
    private Boolean calculateAttributesForForest(ForestSpec forestSpec, boolean afterFiltering) {
      // retrieve attribute specifications that were requested
      Set<AttributeSpec<?>> attributeSpecs = myWantedAttributesMap.get(afterFiltering);
      if (CollectionUtils.isEmpty(attributeSpecs)) return true;
      // The filtered spec reuses the forest already loaded, untrimmed here; the unfiltered spec
      // needs a snapshot from its own source.
      Forest forest = forestSpec.equals(myForestSpec) ? myForest : getLastGeneratedForest(forestSpec);
      if (forest == null) return null;
      RowValues values = myAttributeService.getAttributeValues(forest, myRows, attributeSpecs);
      myValuesMap.put(afterFiltering, values);
      return false;
    }

    void internalPutObject(Object key, Object value) {
      friendlyPutObject(key, value);
    }

    /**
     * Called per column by prepareExportRenderers and per cell by renderCellSafe.
     */
    void setAfterFiltering(boolean afterFiltering) {
      myAfterFiltering = afterFiltering;
    }

    @NotNull
    public ForestSpec getForestSpec() {
      return myForestSpec;
    }

    public long getBaseStructureId() {
      ForestSpec forestSpec = myForestSpec;
      return forestSpec == null ? 0 : StructureUtil.nnl(forestSpec.getStructureId());
    }

    /**
     * Null is ignored; repeated specs collapse in the set.
     */
    public final void requireAttribute(AttributeSpec<?> attribute) {
      if (attribute != null)
        myWantedAttributesMap.computeIfAbsent(myAfterFiltering, k -> new HashSet<>()).add(attribute);
    }

    @NotNull
    public final RowValues getValues() {
      return myValuesMap.getOrDefault(myAfterFiltering, RowValues.EMPTY);
    }

    @NotNull
    public ZoneId getCurrentUserZoneId() {
      // Computed once from getTimeZone() and cached for later calls.
      if (myZoneId == null) {
        myZoneId = getTimeZone().toZoneId();
      }
      return myZoneId;
    }
  }

  /**
   * Holds a row's position and state; the row itself is fetched from myRowSource only when
   * getRow() is called.
   */
  private class ExportRowImpl implements ExportRow {
    private final long myRowId;
    private final int myDepth;
    private final boolean myExpanded;
    private final boolean myLeaf;

    ExportRowImpl(long rowId, int depth, boolean expanded, boolean leaf) {
      myRowId = rowId;
      myDepth = depth;
      myExpanded = expanded;
      myLeaf = leaf;
    }

    @NotNull
    public StructureRow getRow() {
      return myRowSource.getRow(myRowId);
    }

    public long getRowId() {
      return myRowId;
    }

    public int getDepth() {
      return myDepth;
    }

    public boolean isExpanded() {
      return myExpanded;
    }

    public boolean isLeaf() {
      return myLeaf;
    }

    public <T> T get(AttributeSpec<T> attribute) {
      // The value depends on the context's current flag, so the same row can give filtered or
      // unfiltered values depending on which renderer is running.
      return myContext.getValues().get(myRowId, attribute);
    }
  }

  /**
   * A lookahead iterator: findNextIndex loads the row at myIndex into the fields and moves the
   * index on, and next() consumes that row, so next() works without a prior hasNext().
   */
  private class RowIterator implements Iterator<ExportRow> {
    private final int mySize;

    private boolean myHasNext = false;
    private int myIndex = 0;
    private boolean myExpanded = true;
    private long myRowId;
    private int myDepth;
    private boolean myLeaf;

    RowIterator() {
      // The size is taken once, so the iterator must be created after trimForestToMaximumSize.
      mySize = myForest.size();
    }

    public boolean hasNext() {
      findNextIndex();
      return myHasNext;
    }

    public ExportRow next() {
      findNextIndex();
      if (myHasNext) {
        myHasNext = false;
        // Hidden rows keep their place and depth in the output, so the tree shape stays intact.
        return myInvisibleRows.contains(myRowId)
               ? new InaccessibleExportRow(myRowId, myDepth, myExpanded, myLeaf)
               : new ExportRowImpl(myRowId, myDepth, myExpanded, myLeaf);
      }
      throw new NoSuchElementException();
    }

    private void findNextIndex() {
      if (!myHasNext && myIndex < mySize) {
        myRowId = myForest.getRow(myIndex);
        myDepth = myForest.getDepth(myIndex);
        myExpanded = isRowExpanded(myRowId, myDepth);
        // A row is a leaf when it is last or the next row is not deeper. Example: depths [0,1,1,0]
        // give leaf flags false, true, true, true.
        myLeaf = myIndex == mySize - 1 || myForest.getDepth(myIndex + 1) <= myDepth;
        myHasNext = true;

        // A collapsed row is still emitted; when isSkipCollapsed() is true, iteration then
        // continues from myForest.getSubtreeEnd for that row instead of the next index.
        if (myExpanded || !isSkipCollapsed()) {
          myIndex++;
        } else {
          myIndex = myForest.getSubtreeEnd(myIndex);
        }
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Keeps position and state but gives null for every attribute, so no values leak for rows the
   * user cannot see.
   */
  private final class InaccessibleExportRow extends ExportRowImpl {
    InaccessibleExportRow(long rowId, int depth, boolean expanded, boolean leaf) {
      super(rowId, depth, expanded, leaf);
    }

    @Override
    public <T> T get(AttributeSpec<T> attribute) {
      return null;
    }
  }

}
