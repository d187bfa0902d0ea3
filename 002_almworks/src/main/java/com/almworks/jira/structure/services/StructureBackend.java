package com.almworks.jira.structure.services;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.ForestOp;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.history.HistoryEntry;
import com.almworks.jira.structure.history.HistoryEntryVisitor;
import com.almworks.jira.structure.history.HistoryQuery;
import com.almworks.jira.structure.services.statistics.StatisticsReport;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.BulkIssueProjectResolver;
import com.almworks.jira.structure.util.CancelHandle;
import com.almworks.jira.structure.util.La;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * APIs described in this interface may fail with StructureStoppedException, which means that Structure is
 * being redeployed/restored and therefore operation cannot be performed.
 */
public interface StructureBackend {
  /**
   * Loads every structure paired with its stored forest.
   */
  List<FullStructureData> loadStructures();

  Long createStructure(StructureBean bean);

  boolean updateStructure(StructureBean bean);

  /**
   * truncateLog decides whether history for the structure is removed as well.
   */
  boolean deleteStructure(Long id, boolean truncateLog);

  /**
   * Deletes all structures.
   * @return number of deleted structures.
   */
  int deleteAllStructures();

  /**
   * Restores a structure from backup data and returns the id it is stored under.
   */
  long restoreStructure(FullStructureData sd);

  /**
   * Saves the specified forest.
   * Returns the forest version that should be used with this forest revision.
   */
  int saveForest(StoredForest stored, int expectedVersion);

  /**
   * Returns the stored forest and its version for the specified structure.
   * @return <code>null</code> if there's no forest stored for this structure.
   */
  @Nullable
  StoredForest loadForest(Long structureId);

  /**
   * Changes the stored forest version without saving the forest.
   */
  void setForestVersion(Long structureId, Integer version);

  /**
   * Returns all non-large properties.
   */
  Map<String, String> getProperties();
  /**
   * Large properties are held apart from those returned by getProperties and are read through
   * getLargeProperty.
   */
  Map<String, String> getLargeProperties();

  /**
   * Returns property by name. Can return <code>null</code> if such property is
   * not defined.
   */
  @Nullable
  String getProperty(String name);

  void setProperty(String name, @Nullable String value);

  @Nullable
  String getLargeProperty(String name);

  /**
   * Sets the value (which can be <code>null</code>) of the specified property.
   */
  boolean setLargeProperty(String name, @Nullable String value);

  Map<Long, SynchronizerDefinition> loadSynchronizers();

  /**
   * @param synchronizer to create
   * @return assigned id
   */
  Long createSynchronizer(SynchronizerDefinition synchronizer);

  boolean updateSynchronizer(SynchronizerDefinition synchronizer);

  boolean deleteSynchronizer(Long id);

  int deleteAllSynchronizers();

  long restoreSynchronizer(SynchronizerDefinition sd);

  /**
   * Records one history entry made of forest operations at the given structure version; the
   * resolver supplies the issues' projects.
   */
  void saveHistory(long structureId, int version, long timestamp, String userKey, Long userId,
    List<ForestOp> ops, BulkIssueProjectResolver projectResolver);

  /**
   * Visits history entries whose versions lie between minVersion and maxVersion, in the chosen
   * order.
   */
  void queryVersions(long structureId, int minVersion, int maxVersion, boolean descending, HistoryEntryVisitor visitor);

  /**
   * The cancel handle may be null, in which case the query cannot be cancelled.
   */
  boolean queryActivity(HistoryQuery query, @Nullable CancelHandle cancelHandle, HistoryEntryVisitor visitor);

  void restoreHistoryEntry(HistoryEntry entry, BulkIssueProjectResolver projectResolver);

  /**
   * The stop flag is polled to end reindexing early.
   */
  void reindexHistory(BulkIssueProjectResolver projectResolver, AtomicBoolean stop);

  @NotNull
  LongList readFavorites(String userName);

  boolean setFavorite(long issueId, String userName, boolean favorite);

  Map<Long, Integer> loadPopularityMap();

  /**
   * Returning false from process ends reading of further users' favorites.
   */
  interface FavoriteReadCallback {
    boolean process(String userKey, LongList issues);
  }

  void readAllFavorites(FavoriteReadCallback callback);

  void restoreFavorites(Map<String, LongList> data);

  /**
   * Favorites are checked with the validator, and the keys it rejects are returned.
   */
  List<String> cleanupFavorites(La<? super String, ?> validator);

  List<StructureViewBean.Builder> loadViews();

  boolean updateView(StructureViewBean.Builder view);

  Long createView(StructureViewBean.Builder view);

  boolean deleteView(Long id);

  ViewSettings.Builder loadAssociatedViews(Long structureId);
  ViewSettings.Builder loadDefaultAssociatedViews();

  boolean updateAssociatedViews(Long structureId, ViewSettings.Builder views);
  boolean updateDefaultAssociatedViews(ViewSettings.Builder views);

  Map<Long, String> loadAssociationMapEncoded();

  void updateAllAssociatedViews(La<ViewSettings.Builder, ViewSettings.Builder> change);

  /**
   * With restoreIds false new ids are assigned; the returned map pairs each old view id with its
   * stored id.
   */
  Map<Long, Long> restoreViews(List<StructureViewBean.Builder> views, boolean restoreIds);

  void restoreViewAssociations(Map<Long,ViewSettings.Builder> views);

  void recordStatistics(long structureId, Map<String, StructureStatisticsManager.Statistic> metricValues);

  StatisticsReport getStatisticsReport(long startDate);

  void deleteOldStatistics(long cutoff);

  /**
   * @return assigned id
   */
  long savePerspective(long structureId, String user);

  PerspectiveBean getPerspective(long structureId, boolean includeData);

  List<PerspectiveBean> loadAllPerspectives();

  /**
   * @return number of perspectives <b>deleted</b>.
   */
  int deleteUnusedPerspectives(long ageCutoff);

  Map<Long, Long> restorePerspectives(List<PerspectiveBean> perspectives, boolean restoreIds);

  int getPerspectiveCount();

  /**
   * Removes all the data from all the tables.
   */
  void clearDatabase();

  /**
   * Calling this method should make a current active operation to finish asap.
   */
  void cancel();

  /**
   * The handler is given to the backend to call as it sees fit during long operations.
   */
  void setSpeedUpHandler(Runnable handler);

  /**
   * Immutable pair used when loading and restoring structures; forest may be null if none is
   * stored.
   */
  final class FullStructureData {
    public final StructureBean structure;
    public final StoredForest forest;

    public FullStructureData(StructureBean structure, StoredForest forest) {
      this.structure = structure;
      this.forest = forest;
    }
  }
}
