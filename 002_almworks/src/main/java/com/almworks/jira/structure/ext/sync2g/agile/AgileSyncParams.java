/*
 * View of agile sync settings held in a string-keyed map, using the constants below as keys.
 * AgileParamsBuilder fills the map, and the getters read it back through MapObject. The source of
 * truth is stored as a code and turned back by SourceOfTruth.fromCode. toMap returns the very map
 * given to the constructor.
 */
package com.almworks.jira.structure.ext.sync2g.agile;

import com.almworks.jira.structure.api2g.sync.SourceOfTruth;
import com.almworks.jira.structure.util.MapObject;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgileSyncParams {
  static final String SOURCE_OF_TRUTH = "sourceOfTruth";
  static final String VIEW_ID = "viewId";
  static final String SYNC_EPICS = "syncEpics";
  static final String SYNC_RANK = "syncRank";
  static final String RANK_FIELD = "rankField";
  static final String INDEPENDENT_RANKING = "independentRanking";
  static final String PROJECTS = "projects";
  static final String FORCE_SUBTASKS = "subtasks";
  private final Map<String, Object> myMap;
  private final MapObject myMapObject;

  public AgileSyncParams(Map<String, Object> map) {
    myMap = map;
    myMapObject = new MapObject(map);
  }

  @NotNull
  public SourceOfTruth getSourceOfTruth() {
    return SourceOfTruth.fromCode(myMapObject.getString(SOURCE_OF_TRUTH));
  }

  public long getViewId() {
    return myMapObject.getLong(VIEW_ID);
  }

  public List<Long> getProjects() {
    return myMapObject.getLongList(PROJECTS);
  }

  public boolean isSyncEpics() {
    return myMapObject.getBoolean(SYNC_EPICS);
  }

  public boolean isSyncRank() {
    return myMapObject.getBoolean(SYNC_RANK);
  }

  public String getRankField() {
    return myMapObject.getString(RANK_FIELD);
  }

  public boolean isIndependentRanking() {
    return myMapObject.getBoolean(INDEPENDENT_RANKING);
  }

  public boolean isForceSubtasks() {
    return myMapObject.getBoolean(FORCE_SUBTASKS);
  }

  public Map<String, Object> toMap() {
    return myMap;
  }

  /**
   * Returns an error message, or null when the settings are usable. Rank counts as synced with a
   * positive view and the rank flag, or with view 0 and a rank field; without a view, projects
   * must also be given. Example: view 0, a rank field set and no projects gives "Scope is not
   * specified".
   */
  @Nullable
  public String verify() {
    final boolean syncRank = (getViewId() > 0 && isSyncRank()) || (getViewId() == 0 && getRankField() != null);
    if (!isSyncEpics() && !syncRank) {
      return "Nothing to sync";
    } else if (getViewId() == 0 && CollectionUtils.isEmpty(getProjects())) {
      return "Scope is not specified";
    }
    return null;
  }
}
