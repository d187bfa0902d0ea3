/*
 * Turns a structure forest into a stream of depth-annotated export rows and a list of per-column
 * renderers, for a format that a subclass supplies. Call configure first: it resolves the view,
 * picks and prepares renderers, loads and trims the forest, and records the rows the user may not
 * see. prepareExport then fetches values for the attributes gathered in the shared context. After
 * that, callers walk rows through RowIterator and drive renderers through configureColumnSafe and
 * renderCellSafe. The forest, context and expand state live in fields that configure sets, so none
 * of the later calls work before it.
 */
package com.almworks.jira.structure.web.export;

import com.almworks.integers.IntIterator;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.column.ColumnContextKeys;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.export.ExportCell;
import com.almworks.jira.structure.api.column.export.ExportColumn;
import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.api.column.export.ExportRendererProvider;
import com.almworks.jira.structure.api.column.export.ExportRow;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.StructureAttributeService;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.v2.MissingRowException;
import com.almworks.jira.structure.rest.data.ErrorReport;
import com.almworks.jira.structure.rest.data.RestViewSpecification;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.ForestPermissionsCache;
import com.almworks.jira.structure.services.columns.AbstractContextWithAttributes;
import com.almworks.jira.structure.services.columns.ColumnUtils;
import com.almworks.jira.structure.services2g.attribute.RowSource;
import com.almworks.jira.structure.services2g.row.RowUtil;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.web.ExpandState;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cell and Column tie a concrete format's cell and column types together, so subclasses can work
 * with their own types without casting.
 */
public abstract class ForestExporter<Cell extends ExportCell, Column extends ExportColumn<Cell>> {
  private static final Logger logger = LoggerFactory.getLogger(ForestExporter.class);

  protected final ApplicationProperties myApplicationProperties;
  protected final StructurePluginHelper myPluginHelper;
  protected final StructureViewManager myViewManager;
  protected final ExtensionService myExtensionService;
  protected final StructureAttributeService myAttributeService;
  protected final IssueManager myIssueManager;
  protected final ForestService myForestService;
  protected final RowSource myRowSource;
  protected final ForestPermissionsCache myPermissionsHelper;

  protected ExportFormat myExportFormat;
  protected ViewSpecification myViewSpecification;
  protected ExporterContext myContext;
  protected List<ExportRenderer> myRenderers;
  protected ForestSpec myForestSpec;
  protected Forest myForest;
  protected long myForestTs;
  protected List<ErrorReport> mySearchErrors;
  protected ExpandState myExpandState;
  /**
   * A value of -1 means not computed yet; getMaximumDepth fills it on first use.
   */
  protected int myMaximumDepth = -1;
  protected LongSet myInvisibleRows; // rows the user cannot see; exported without attribute values

  /**
   * Holds providers that threw an unexpected exception or LinkageError; they are skipped for every
   * later column of this exporter.
   */
  private final Set<ExportRendererProvider> myBrokenProviders = new HashSet<ExportRendererProvider>();
  /**
   * Holds renderers that failed in configureColumn or renderCell; both safe methods share this
   * set, so a failure in either silences the renderer everywhere.
   */
  private final Set<ExportRenderer> myBrokenRenderers = new HashSet<ExportRenderer>();

  public ForestExporter(StructurePluginHelper pluginHelper, StructureViewManager viewManager, ExtensionService extensionService, StructureAttributeService attributeService, IssueManager issueManager, ForestService forestService, RowManager rowManager, ForestPermissionsCache permissionsHelper) {
    myAttributeService = attributeService;
    myApplicationProperties = ComponentAccessor.getApplicationProperties();
    myForestService = forestService;
    myPluginHelper = pluginHelper;
    myViewManager = viewManager;
    myExtensionService = extensionService;
    myIssueManager = issueManager;
    myRowSource = new RowSource.RowManagerBased(null, rowManager);
    myPermissionsHelper = permissionsHelper;
  }

  protected abstract ExportFormat getExportFormat();

  protected abstract int getMaximumRows();

  protected abstract boolean isSkipCollapsed();


  /**
   * The order matters: the context and its view specification must exist before getExportRenderers
   * runs, because providers and prepare read the context. An empty or null expandState leaves
   * myExpandState null, and then every row counts as expanded.
   */
  public void configure(Long viewId, String viewSpec, ForestSpec forestSpec, String expandState) throws StructureException {
    myExportFormat = getExportFormat();
    myViewSpecification = getViewSpecification(viewId, viewSpec);
    myContext = new ExporterContext(myPluginHelper.getAuthenticationContext(), myApplicationProperties);
    myContext.internalPutObject(ColumnContextKeys.Export.VIEW_SPECIFICATION, myViewSpecification);
    myRenderers = getExportRenderers();
    myForestSpec = forestSpec;
    loadForest(forestSpec);
    if (!StringUtils.isEmpty(expandState)) {
      myExpandState = ExpandState.parse(expandState);
    }
  }

  /**
   * A non-null, non-zero viewId wins and needs VIEW permission. If that lookup fails, viewSpec is
   * not tried; the default view is used instead. The default is also used when both inputs are
   * absent or the JSON gives null.
   */
  private ViewSpecification getViewSpecification(Long viewId, String viewSpec) {
    try {
      if (viewId != null && viewId != 0) {
        return myViewManager.getView(viewId, PermissionLevel.VIEW).getSpecification();
      } else if (StringUtils.isNotEmpty(viewSpec)) {
        RestViewSpecification rvs = StructureUtil.fromJson(viewSpec, RestViewSpecification.class);
        if (rvs != null) return rvs.toSpec();
      }
    } catch (StructureException e) {
      logger.debug("Switching to default view", e);
    } catch (InvalidDataException e) {
      logger.debug("Switching to default view", e);
    }
    return new ViewSpecification.Builder().addFieldColumn("issuekey").addMainColumn().build();
  }

  /**
   * For each column, providers are searched from most to least specific: column key and format,
   * then key with any format, then any key with this format, then any key with any format. The
   * first step that yields renderers stops the search.
   */
  private List<ExportRenderer> getExportRenderers() {
    List<ExportRenderer> result = new ArrayList<ExportRenderer>();
    final ExtensionService.ExportRendererProviders providers = myExtensionService.getExportRendererProviders();
    final String format = myExportFormat.getExternalName();
    for (final ViewSpecification.Column column : myViewSpecification.getColumns()) {
      final String columnKey = column.getKey();
      // These two column keys are always left out of exports.
      if ("handle".equals(columnKey) || "actions".equals(columnKey)) continue;
      Collection<ExportRenderer> renderers = null;
      try {
        renderers = getRenderers(providers.getExportRendererProviders(columnKey, format), column);
        if (renderers == null) {
          renderers = getRenderers(providers.getExportRendererProviders(columnKey, null), column);
          if (renderers == null) {
            renderers = getRenderers(providers.getExportRendererProviders(null, format), column);
            if (renderers == null) {
              renderers = getRenderers(providers.getExportRendererProviders(null, null), column);
            }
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
      // A single column may add several renderers here, so the list is not one-to-one with the
      // view's columns.
      result.addAll(renderers);
    }

    // Each renderer is prepared once with the shared context; one that throws is removed from the
    // list, and the export carries on without that column.
    for (Iterator<ExportRenderer> ii = result.iterator(); ii.hasNext();) {
      ExportRenderer renderer = ii.next();
      try {
        renderer.prepare(myContext);
      } catch (Exception e) {
        logger.warn("Unexpected exception from " + renderer + ", ignoring this export renderer", e);
        ii.remove();
      } catch (LinkageError e) {
        logger.warn("Unexpected exception from " + renderer + ", ignoring this export renderer", e);
        ii.remove();
      }
    }

    return result;
  }

  /**
   * Returns the first provider's single renderer, or else the first non-empty multi-renderer
   * collection it left in the context. Returns null when no provider yields either, including when
   * the list is empty.
   */
  private Collection<ExportRenderer> getRenderers(List<ExportRendererProvider<?, ?>> providers, ViewSpecification.Column column) throws StructureColumnException {
    for (ExportRendererProvider provider : providers) {
      // Clears the multi-renderer slot before each provider, so a collection left by an earlier
      // provider or column is not mistaken for this provider's output.
      ColumnUtils.putMultipleRenderers(myContext, null);
      ExportRenderer renderer = getColumnRendererSafe(provider, column);
      if (renderer != null) {
        return Collections.singleton(renderer);
      }
      Collection<ExportRenderer> multiple = ColumnUtils.getMultipleRenderers(myContext);
      if (multiple != null && !multiple.isEmpty()) {
        return multiple;
      }
      // this provider gave neither a renderer nor multiple renderers; try the next one
    }
    return null;
  }

  /**
   * A StructureColumnException is passed up, and the caller skips only that column. Any other
   * failure marks the provider broken and returns null, so the search moves on to the next
   * provider.
   */
  private ExportRenderer getColumnRendererSafe(ExportRendererProvider provider, ViewSpecification.Column column) throws StructureColumnException {
    if (!myBrokenProviders.contains(provider)) {
      try {
        return provider.getColumnRenderer(myExportFormat, column, myContext);
      } catch (StructureColumnException e) {
        throw e;
      } catch (Exception e) {
        logger.warn("Unexpected Exception from " + provider + ", ignoring this provider", e);
      } catch (LinkageError e) {
        logger.warn("Unexpected LinkageError from " + provider + ", ignoring this provider", e);
      }
      myBrokenProviders.add(provider);
    }
    return null;
  }

  private void loadForest(final ForestSpec forestSpec) throws StructureException {
    // The timestamp is taken before the forest is fetched, so it is no later than the forest's
    // actual state.
    myForestTs = System.currentTimeMillis();
    myForest = myForestService.getForestSource(forestSpec).getLatest().getForest();
    // Rows that are generators are dropped, and so are rows the row source cannot find
    // (MissingRowException).
    myForest = myForest.filter(new La<Long, Boolean>() {
      public Boolean la(Long argument) {
        try {
          StructureRow row = myRowSource.getRow(argument);
          return !RowUtil.isGenerator(row);
        } catch (MissingRowException e) {
          return false;
        }
      }
    });

    int maxRows = getMaximumRows();
    // Keeps only a prefix. For example, with maxRows 1000 and 1500 filtered rows, rows 0..999 with
    // their depths are kept, which may cut a subtree short. A maxRows of zero or less means no
    // limit.
    if (maxRows > 0 && myForest.size() > maxRows) {
      myForest = new ArrayForest(myForest.getRows().subList(0, maxRows), myForest.getDepths().subList(0, maxRows));
    }

    // Invisible rows are worked out on the trimmed forest, so only exported rows are checked.
    myInvisibleRows = myPermissionsHelper.getInvisibleRows(myForest.getRows(), StructureAuth.getUser());
  }

  public void prepareExport() {
    prepareAttributes();
  }

  /**
   * With no expand state, every row is treated as expanded.
   */
  protected boolean isRowExpanded(long issue, int depth) {
    return myExpandState == null || myExpandState.isExpanded(issue, depth);
  }

  private void prepareAttributes() {
    myContext.calculateAttributes();
  }


  public ExporterContext getContext() {
    return myContext;
  }

  public Forest getForest() {
    return myForest;
  }

  public long getForestTimestamp() {
    return myForestTs;
  }

  /**
   * Each call to iterator() starts a fresh walk from the first row, so the Iterable can be looped
   * more than once.
   */
  public Iterable<ExportRow> getIssueRows() {
    return new Iterable<ExportRow>() {
      public Iterator<ExportRow> iterator() {
        return new RowIterator();
      }
    };
  }

  public Iterator<ExportRow> getRowIterator() {
    return new RowIterator();
  }

  /**
   * Looks one row ahead. findNextIndex loads the current row into the fields and sets myHasNext,
   * and next() hands that row out and clears the flag. Repeated hasNext() calls therefore do not
   * advance.
   */
  private class RowIterator implements Iterator<ExportRow> {
    private final int mySize;
    private boolean myHasNext;
    private int myIndex;
    private boolean myExpanded;
    private long myRowId;
    private int myDepth;
    private boolean myLeaf;

    private RowIterator() {
      mySize = myForest.size();
      myHasNext = false;
      myIndex = 0;
      myExpanded = true;
    }

    public boolean hasNext() {
      findNextIndex();
      return myHasNext;
    }

    public ExportRow next() {
      findNextIndex();
      if (myHasNext) {
        myHasNext = false;
        // Rows the user cannot see keep their place and tree shape, but their attribute values are
        // withheld.
        return myInvisibleRows.contains(myRowId) ? new InaccessibleExportRow(myRowId, myDepth, myExpanded, myLeaf) : new ExportRowImpl(myRowId, myDepth, myExpanded, myLeaf);
      } else {
        throw new NoSuchElementException();
      }
    }

    /**
     * A row is a leaf when it is last or the next row is no deeper. For depths [0,1,1,0], index 0
     * is not a leaf (1 > 0), and indexes 1, 2 and 3 are leaves. The check looks at the forest, not
     * at which rows will be emitted.
     */
    private void findNextIndex() {
      if (!myHasNext && myIndex < mySize) {
        myRowId = myForest.getRow(myIndex);
        myDepth = myForest.getDepth(myIndex);
        myExpanded = isRowExpanded(myRowId, myDepth);
        myLeaf = myIndex == mySize - 1 || myForest.getDepth(myIndex + 1) <= myDepth;
        myHasNext = true;
        // A collapsed row is still emitted itself. Only when the subclass asks to skip collapsed
        // rows does the index jump to getSubtreeEnd instead of advancing by one.
        if (!myExpanded && isSkipCollapsed()) {
          myIndex = myForest.getSubtreeEnd(myIndex);
        } else {
          myIndex++;
        }
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Exposes package-level access to the context's protected attribute storage for this exporter.
   */
  protected class ExporterContext extends AbstractContextWithAttributes {
    public ExporterContext(@NotNull JiraAuthenticationContext authContext, @NotNull ApplicationProperties appProperties) {
      super(authContext, appProperties);
    }

    void calculateAttributes() {
      // Values are fetched for every row of the trimmed forest, invisible ones included, using the
      // attributes gathered so far in myWantedAttributes. prepareExport must therefore run after
      // renderers have asked for their attributes.
      myValues = myAttributeService.getAttributeValues(myForestSpec, myForest.getRows(), myWantedAttributes);
    }

    void internalPutObject(Object key, Object value) {
      friendlyPutObject(key, value);
    }
  }

  protected void putContextObject(Object key, Object value) {
    myContext.internalPutObject(key, value);
  }

  /**
   * A snapshot of one row's position and tree flags. The row itself and its attribute values are
   * looked up on each call.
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
      // This reads the values that calculateAttributes stored, so it needs prepareExport to have
      // run first.
      return myContext.getValues().get(myRowId, attribute);
    }
  }

  public List<ExportRenderer> getRenderers() {
    return myRenderers;
  }

  /**
   * For an empty forest the result stays -1 and the loop runs again on each call. Otherwise it is
   * the largest depth, cached after the first call.
   */
  public int getMaximumDepth() {
    if (myMaximumDepth < 0) {
      for (IntIterator it : myForest.getDepths()) {
        myMaximumDepth = Math.max(myMaximumDepth, it.value());
      }
    }
    return myMaximumDepth;
  }

  /**
   * Once a renderer fails here or in renderCellSafe, it is skipped silently for all later columns
   * and cells.
   */
  protected void configureColumnSafe(ExportRenderer renderer, ExportColumn column) {
    if (myBrokenRenderers.contains(renderer)) return;
    try {
      //noinspection unchecked
      renderer.configureColumn(column, myContext);
      return;
    } catch (Exception e) {
      logger.warn("Unexpected exception from " + renderer + ", ignoring this renderer", e);
    } catch (LinkageError e) {
      logger.warn("Unexpected exception from " + renderer + ", ignoring this renderer", e);
    }
    myBrokenRenderers.add(renderer);
  }

  /**
   * A renderer that throws is logged once and added to myBrokenRenderers, so later cells it would
   * render are left untouched.
   */
  protected void renderCellSafe(ExportRenderer renderer, ExportCell cell, ExportRow row) {
    if (myBrokenRenderers.contains(renderer)) return;
    try {
      //noinspection unchecked
      renderer.renderCell(cell, row, myContext);
      return;
    } catch (Exception e) {
      logger.warn("Unexpected exception from " + renderer + ", ignoring this renderer", e);
    } catch (LinkageError e) {
      logger.warn("Unexpected exception from " + renderer + ", ignoring this renderer", e);
    }
    myBrokenRenderers.add(renderer);
  }

  /**
   * Used for rows in myInvisibleRows: getRow and the tree flags work as usual, but every attribute
   * reads as null.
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
