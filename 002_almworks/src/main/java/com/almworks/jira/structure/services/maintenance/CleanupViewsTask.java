/*
 * Removes links to deleted views from the default view settings and from each structure's own view
 * settings. Under sudo, run collects the ids of all existing views into myExistingViews and sorts
 * them for binary search. It then filters the default settings, and the settings of every
 * structure whose settings are defined. Settings are saved only when filtering actually removed a
 * link.
 */
package com.almworks.jira.structure.services.maintenance;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.util.StructureCallable;

import java.util.ArrayList;
import java.util.List;

public class CleanupViewsTask implements StructureMaintenanceTask {
  static final String KEY = "cleanupViews";


  private final StructureViewManager myViewManager;
  private final StructureManager myStructureManager;
  private final LongArray myExistingViews = new LongArray();

  public CleanupViewsTask(StructureViewManager viewManager, StructureManager structureManager) {
    myViewManager = viewManager;
    myStructureManager = structureManager;
  }

  public String toString() {
    return "cleanup views task";
  }

  public boolean run() throws Exception {
    return StructureAuth.sudo(new StructureCallable<Boolean>() {
      @Override
      public Boolean call() throws StructureException {
        for (StructureView sv : myViewManager.getViews(null)) {
          myExistingViews.add(sv.getId());
        }
        // The binarySearch calls in filterViewSettings and getFirstDeletedIndex rely on this
        // sorted order.
        myExistingViews.sort();

        ViewSettings oldDefault = myViewManager.getDefaultViewSettings();
        ViewSettings newDefault = filterViewSettings(oldDefault, "default view settings");
        if (newDefault != null) {
          myViewManager.setDefaultViewSettings(newDefault);
        }

        for (Structure s : myStructureManager.getAllStructures(null, true)) {
          long id = s.getId();
          ViewSettings old = myViewManager.getViewSettings(id);
          if (!old.isDefined()) {
            continue;
          }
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
   * Returns null when no link points to a missing view; otherwise it returns new settings with
   * only the surviving views, in their original order. Views before firstBadIndex are already
   * known to exist, so they are kept without a second lookup.
   */
  private ViewSettings filterViewSettings(ViewSettings viewSettings, String where) {
    List<ViewSettings.AssociatedView> views = viewSettings.getAssociatedViews();
    int firstBadIndex = getFirstDeletedIndex(views);
    if (firstBadIndex < 0) {
      return null;
    }
    ArrayList<ViewSettings.AssociatedView.Builder> builders = new ArrayList<ViewSettings.AssociatedView.Builder>();
    for (int i = 0; i < views.size(); i++) {
      ViewSettings.AssociatedView view = views.get(i);
      if (i < firstBadIndex || myExistingViews.binarySearch(view.getViewId()) >= 0) {
        ViewSettings.AssociatedView.Builder b = new ViewSettings.AssociatedView.Builder(view);
        builders.add(b);
      } else {
        logger.info(this + ": found link to deleted view " + view.getViewId() + " in " + where);
      }
    }
    if (builders.size() == views.size()) {
      return null;
    }
    ViewSettings.Builder builder = new ViewSettings.Builder();
    builder.setViews(builders);
    return builder.build();
  }

  /**
   * Returns the index of the first view whose id is not among the existing views, or -1; for
   * example, ids [5,7,9] checked against existing [5,9] give 1.
   */
  public int getFirstDeletedIndex(List<ViewSettings.AssociatedView> views) {
    for (int i = 0; i < views.size(); i++) {
      ViewSettings.AssociatedView view = views.get(i);
      if (myExistingViews.binarySearch(view.getViewId()) < 0) {
        return i;
      }
    }
    return -1;
  }
}
