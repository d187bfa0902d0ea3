/*
 * Strips links to deleted views from the default view settings and from each structure's own view
 * settings. run first collects the ids of all existing views into one sorted array.
 * filterViewSettings then checks each settings object against that array and drops associated
 * views whose id is absent. Only settings that actually changed are written back. All of this runs
 * inside StructureAuth.sudo.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureCallable;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;

import java.util.ArrayList;
import java.util.List;

public class CleanupViewsTask implements StructureMaintenanceTask {
  static final String KEY = "cleanupViews";

  private final StructureViewManager myViewManager;
  private final StructureManager myStructureManager;
  /**
   * Ids of the views found by run, filled before any settings are filtered; both lookup methods
   * read it.
   */
  private final LongArray myExistingViews = new LongArray();

  public CleanupViewsTask(StructureViewManager viewManager, StructureManager structureManager) {
    myViewManager = viewManager;
    myStructureManager = structureManager;
  }

  @Override
  public String toString() {
    return "cleanup views task";
  }

  @Override
  public boolean run() throws Exception {
    return StructureAuth.sudo(new StructureCallable<Boolean>() {
      @Override
      public Boolean call() throws StructureException {
        for (StructureView sv : myViewManager.getViews(null)) {
          myExistingViews.add(sv.getId());
        }
        // Sorting must come before any lookup, because binarySearch only gives reliable answers on
        // a sorted array.
        myExistingViews.sort();

        ViewSettings oldDefault = myViewManager.getDefaultViewSettings();
        ViewSettings newDefault = filterViewSettings(oldDefault, "default view settings");
        if (newDefault != null) {
          myViewManager.setDefaultViewSettings(newDefault);
        }

        for (Structure s : myStructureManager.getAllStructures(null, true)) {
          long id = s.getId();
          ViewSettings old = myViewManager.getViewSettings(id);
          // Structures without their own defined settings are skipped, so nothing is written for
          // them.
          if (!old.isDefined())
            continue;
          ViewSettings newSettings = filterViewSettings(old, "view settings of structure " + id);
          if (newSettings != null) {
            myViewManager.setViewSettings(id, newSettings);
          }
        }

        return true;
      }
    });
  }

  /**
   * Returns null when nothing needs to change, so callers write only settings that lost at least
   * one link. Entries before the first missing view are kept without a second lookup. From that
   * index on, each view whose id is absent is logged and dropped. Example: views [5, 9, 7] with
   * existing ids {5, 7} give a first bad index of 1; view 9 is dropped and the result holds 5 and
   * 7.
   */
  private ViewSettings filterViewSettings(ViewSettings viewSettings, String where) {
    List<ViewSettings.AssociatedView> views = viewSettings.getAssociatedViews();
    int firstBadIndex = getFirstDeletedIndex(views);
    if (firstBadIndex < 0)
      return null; // no links to deleted views
    ArrayList<ViewSettings.AssociatedView.Builder> builders = new ArrayList<ViewSettings.AssociatedView.Builder>();
    for (int i = 0; i < views.size(); i++) {
      ViewSettings.AssociatedView view = views.get(i);
      if (i >= firstBadIndex && myExistingViews.binarySearch(view.getViewId()) < 0) {
        logger.info(this + ": found link to deleted view " + view.getViewId() + " in " + where);
      } else {
        ViewSettings.AssociatedView.Builder b = new ViewSettings.AssociatedView.Builder(view);
        builders.add(b);
      }
    }
    if (builders.size() == views.size())
      return null;
    ViewSettings.Builder builder = new ViewSettings.Builder();
    builder.setViews(builders);
    return builder.build();
  }

  /**
   * Returns the index of the first associated view whose id is not among the existing views. It
   * returns -1 when every view exists, which includes an empty list.
   */
  public int getFirstDeletedIndex(List<ViewSettings.AssociatedView> views) {
    for (int i = 0; i < views.size(); i++) {
      ViewSettings.AssociatedView view = views.get(i);
      if (myExistingViews.binarySearch(view.getViewId()) < 0)
        return i;
    }
    return -1;
  }
}
