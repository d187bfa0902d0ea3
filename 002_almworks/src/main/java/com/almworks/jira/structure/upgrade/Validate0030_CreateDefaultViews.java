/*
 * Creates a fixed set of seven default Structure views, each with a fixed id, name, description,
 * permission list and column layout, and then registers the default view settings that map those
 * views to Structure pages. validate() builds every view description through the createXxxView
 * helpers and saves only those ids that the view manager does not report as accessible. Each
 * helper starts from the same permission list built by createDefaultPermissions(). Some column
 * sets depend on the shared time tracking configuration. If any view fails to save, the default
 * settings are not written and the last failure is rethrown.
 */
package com.almworks.jira.structure.upgrade;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.security.GlobalPermissionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Validate0030_CreateDefaultViews implements StructureValidator {
  /**
   * The logger is keyed to StructureValidator rather than this class, so its messages appear under
   * the interface's logger name.
   */
  private static final Logger logger = LoggerFactory.getLogger(StructureValidator.class);

  /**
   * Fixed ids let validate() check for an existing view by id and let the default settings refer
   * to views before they exist; changing one would create a second copy of that view on
   * installations that already have the old one.
   */
  public static final long BASIC_ID = 10;
  public static final long PLANNING_ID = 11;
  public static final long TRACKING_ID = 12;
  public static final long TRIAGE_ID = 13;
  public static final long ENTRY_ID = 14;
  public static final long BARE_ID = 15;
  public static final long GADGET_ID = 16;

  private final StructureViewManager myViewManager;
  private final GlobalPermissionManager myPermissionManager;
  /**
   * Read each time a builder is created, so the columns of the tracking, entry and planning views
   * depend on whether time tracking is on when validate() runs.
   */
  private final TimeTrackingConfiguration myTimeTrackingConfiguration;

  public Validate0030_CreateDefaultViews(StructureViewManager viewManager, GlobalPermissionManager permissionManager,
    TimeTrackingConfiguration timeTrackingConfiguration)
  {
    myViewManager = viewManager;
    myPermissionManager = permissionManager;
    myTimeTrackingConfiguration = timeTrackingConfiguration;
  }

  @Override
  public int getBuildNumber() {
    return 1719;
  }

  @Override
  public String getKey() {
    return "0030-create-default-views";
  }

  @Override
  public boolean isRunOnce() {
    // Marks this validator as one to run a single time; validate() still skips views that already
    // exist.
    return true;
  }

  @Override
  public boolean validate() throws Exception {
    // Only the most recent failure is kept for rethrowing; earlier failures survive only in the
    // warning log.
    StructureException lastException = null;
    List<StructureViewBean.Builder> builders = createDefaultViews();
    for (StructureViewBean.Builder builder : builders) {
      Long id = builder.getId();
      // An existing view with this id is left as it is, so custom edits to a default view are not
      // overwritten.
      if (myViewManager.isAccessible(id, null, null, true))
        continue; // view already exists

      try {
        // A new view is created, filled from the builder including its preset id, and saved.
        StructureView view = myViewManager.createView().update(builder).saveChanges(null, true);
        logger.info("created default view " + view);
      } catch (StructureException e) {
        logger.warn("cannot create default view " + builder.getName(), e);
        lastException = e;
      }
    }
    // The loop tries every view before this check, so one failing view does not stop the others
    // from being created, but any failure stops the default settings below from being saved.
    if (lastException != null)
      throw lastException;

    ViewSettings.Builder builder = new ViewSettings.Builder();
    // Holds the three pages other than the gadget page and is passed to several addView calls
    // below.
    EnumSet<StructurePage> withoutGadget = EnumSet.of(StructurePage.STRUCTURE_BOARD, StructurePage.ISSUE_VIEW,
      StructurePage.PROJECT_TAB);
    // Six of the seven ids are registered here; BARE_ID is created above but gets no entry in the
    // default settings.
    builder.addView(-1, BASIC_ID, null, withoutGadget);
    builder.addView(-1, PLANNING_ID, withoutGadget, null);
    builder.addView(-1, TRACKING_ID, null, null);
    builder.addView(-1, TRIAGE_ID, withoutGadget, null);
    builder.addView(-1, ENTRY_ID, withoutGadget, null);
    builder.addView(-1, GADGET_ID, EnumSet.of(StructurePage.GADGET), EnumSet.of(StructurePage.GADGET));
    // Stores the assembled settings through the view manager only after all views exist or were
    // found accessible.
    myViewManager.setDefaultViewSettings(builder.build(), null, true);
    return true;
  }

  private List<StructureViewBean.Builder> createDefaultViews() {
    // The list order sets the order in which validate() creates the views and writes their log
    // lines.
    ArrayList<StructureViewBean.Builder> result = new ArrayList<StructureViewBean.Builder>();
    result.add(createStructureView());
    result.add(createPlanningView());
    result.add(createTrackingView());
    result.add(createTriageView());
    result.add(createEntryView());
    result.add(createBareView());
    result.add(createGadgetView());
    return result;
  }

  private StructureViewBean.Builder createTrackingView() {
    StructureViewBean.Builder builder;
    builder = new StructureViewBean.Builder();
    builder.setId(TRACKING_ID);
    builder.setName(text("s.w.view.default.tracking.name"));
    builder.setDescription(text("s.w.view.default.tracking.description"));
    builder.setPermissions(createDefaultPermissions());
    ViewSpecification.Builder specBuilder = new ViewSpecification.Builder()
      .addFieldColumn("issuekey")
      .addTPColumn()
      .addMainColumn()
      .addProgressColumn()
      .addFieldColumn("status")
      .addFieldColumn("duedate")
      .addFieldColumn("assignee");
    // With time tracking enabled, remaining estimate and time spent each get a field column plus a
    // time aggregate column, which brings the view from 7 to 11 columns; with it disabled, only
    // the 7 base columns are used.
    if (myTimeTrackingConfiguration.enabled()) {
      specBuilder
        .addFieldColumn("timeestimate")
        .addTimeAggregateColumn("timeestimate")
        .addFieldColumn("timespent")
        .addTimeAggregateColumn("timespent");
    }
    builder.setSpecification(specBuilder);
    return builder;
  }

  private StructureViewBean.Builder createBareView() {
    StructureViewBean.Builder builder;
    builder = new StructureViewBean.Builder();
    builder.setId(BARE_ID);
    builder.setName(text("s.w.view.default.bare.name"));
    builder.setDescription(text("s.w.view.default.bare.description"));
    builder.setPermissions(createDefaultPermissions());
    builder.setSpecification(new ViewSpecification.Builder()
      .addFieldColumn("issuekey")
      .addMainColumn());
    return builder;
  }

  private StructureViewBean.Builder createGadgetView() {
    StructureViewBean.Builder builder;
    builder = new StructureViewBean.Builder();
    builder.setId(GADGET_ID);
    builder.setName(text("s.w.view.default.gadget.name"));
    builder.setDescription(text("s.w.view.default.gadget.description"));
    builder.setPermissions(createDefaultPermissions());
    builder.setSpecification(new ViewSpecification.Builder()
      .addFieldColumn("issuekey")
      .addMainColumn()
      .addProgressColumn()
      .addFieldColumn("assignee"));
    return builder;
  }

  private StructureViewBean.Builder createEntryView() {
    StructureViewBean.Builder builder;
    builder = new StructureViewBean.Builder();
    builder.setId(ENTRY_ID);
    builder.setName(text("s.w.view.default.entry.name"));
    builder.setDescription(text("s.w.view.default.entry.description"));
    builder.setPermissions(createDefaultPermissions());
    ViewSpecification.Builder specBuilder = new ViewSpecification.Builder()
      .addFieldColumn("issuekey")
      .addMainColumn()
      .addFieldColumn("description")
      .addFieldColumn("environment");
    // Time tracking adds the original estimate as a field column and a time aggregate column;
    // without time tracking the view has 4 columns.
    if (myTimeTrackingConfiguration.enabled()) {
      specBuilder.addFieldColumn("timeoriginalestimate");
      specBuilder.addTimeAggregateColumn("timeoriginalestimate");
    }
    builder.setSpecification(specBuilder);
    return builder;
  }

  private StructureViewBean.Builder createTriageView() {
    StructureViewBean.Builder builder;
    builder = new StructureViewBean.Builder();
    builder.setId(TRIAGE_ID);
    builder.setName(text("s.w.view.default.triage.name"));
    builder.setDescription(text("s.w.view.default.triage.description"));
    builder.setPermissions(createDefaultPermissions());
    builder.setSpecification(new ViewSpecification.Builder()
      .addFieldColumn("issuekey")
      .addMainColumn()
      .addFieldColumn("issuetype")
      .addFieldColumn("priority")
      .addFieldColumn("assignee")
      .addFieldColumn("components")
      .addFieldColumn("versions")
      .addFieldColumn("labels"));
    return builder;
  }

  private StructureViewBean.Builder createPlanningView() {
    StructureViewBean.Builder builder;
    builder = new StructureViewBean.Builder();
    builder.setId(PLANNING_ID);
    builder.setName(text("s.w.view.default.planning.name"));
    builder.setDescription(text("s.w.view.default.planning.description"));
    builder.setPermissions(createDefaultPermissions());

    ViewSpecification.Builder specBuilder = new ViewSpecification.Builder();
    specBuilder.addFieldColumn("issuekey")
      .addTPColumn()
      .addMainColumn()
      .addFieldColumn("duedate")
      .addFieldColumn("fixVersions")
      .addFieldColumn("assignee");
    // With time tracking on, a LEGACY mode adds 2 columns (remaining estimate and its aggregate),
    // while any other mode adds 3 because it also includes the original estimate field.
    if (myTimeTrackingConfiguration.enabled()) {
      TimeTrackingConfiguration.Mode mode = myTimeTrackingConfiguration.getMode();
      if (mode != TimeTrackingConfiguration.Mode.LEGACY)
        specBuilder.addFieldColumn("timeoriginalestimate");
      specBuilder
        .addFieldColumn("timeestimate")
        .addTimeAggregateColumn("timeestimate");
    }
    builder.setSpecification(specBuilder);
    return builder;
  }

  private StructureViewBean.Builder createStructureView() {
    StructureViewBean.Builder builder;
    builder = new StructureViewBean.Builder();
    builder.setId(BASIC_ID);
    builder.setName(text("s.w.view.default.basic.name"));
    builder.setDescription(text("s.w.view.default.basic.description"));
    builder.setPermissions(createDefaultPermissions());
    builder.setSpecification(new ViewSpecification.Builder()
      .addFieldColumn("issuekey")
      .addMainColumn()
      .addProgressColumn()
      .addTPColumn());
    return builder;
  }

  private List<PermissionRule> createDefaultPermissions() {
    // A fresh list is built for every view, so no two views share the same mutable list.
    List<PermissionRule> result = new ArrayList<PermissionRule>();
    // The Anyone rule comes first and grants VIEW, so every user can see the default views; the
    // group rules that follow raise matching groups to ADMIN.
    result.add(new PermissionRule.SetLevel(new PermissionSubject.Anyone(), PermissionLevel.VIEW));
    // groups holding the global permission with id 0 get admin access
    Collection<String> adminGroups = myPermissionManager.getGroupNames(0);
    // If no group holds that permission, the list contains only the Anyone VIEW rule, and no group
    // receives ADMIN on the view.
    for (String group : adminGroups)
      result.add(new PermissionRule.SetLevel(new PermissionSubject.JiraGroup(group), PermissionLevel.ADMIN));
    return result;
  }

  private static String text(String key) {
    // Names and descriptions are resolved from these message keys once, at creation time, and
    // saved as plain text, so a later change of language does not update views that already exist.
    return Util.getTextInJiraDefaultLocale(key);
  }
}
