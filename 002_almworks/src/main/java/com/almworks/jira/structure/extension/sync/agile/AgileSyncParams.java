/*
 * Reads the agile sync settings back from a string-keyed map through MapObject and checks that
 * they describe a usable sync. The map may come from AgileParamsBuilder or from elsewhere, and
 * toMap returns the very map the params were made with.
 */
package com.almworks.jira.structure.extension.sync.agile;

import com.almworks.jira.structure.api.sync.SourceOfTruth;
import com.almworks.jira.structure.api.util.MapObject;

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

  @Nullable
  public String verify() {
    // Rank sync counts differently per mode: with a view (id above zero) the syncRank flag
    // decides, and the rank field is ignored; with no view (id zero) a non-null rank field
    // decides, and the flag is ignored. A negative id counts as neither. Example: viewId 0,
    // rankField null, syncEpics false gives "Nothing to sync".
    boolean syncRank = (getViewId() > 0 && isSyncRank()) || (getViewId() == 0 && getRankField() != null);
    if (!isSyncEpics() && !syncRank)
      return "Nothing to sync";

    // Without a view the project list is the only scope, so a null or empty list fails here. With
    // a view id above zero the projects are not checked.
    if (getViewId() == 0 && CollectionUtils.isEmpty(getProjects()))
      return "Scope is not specified";

    // Null means the settings are valid; any other value is the error message.
    return null;
  }
}
