package com.almworks.jira.structure.view;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.permissions.PermissionsAccessor;
import com.almworks.jira.structure.rest.v2.MacroSettingsResource;
import com.almworks.jira.structure.rest.v2.data.RestMacroSettings;
import com.almworks.jira.structure.savedcolumn.SavedColumnManager;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.upm.api.util.Option;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Collator;
import java.util.Collections;
import java.util.Locale;
import java.util.stream.Collectors;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Views kept in the database of the plug-in started in the host launcher; the wiki macro's settings from the
 * tracker. The structure manager, the plug-in helper and the REST module are not registered yet: structure #7, the
 * helper's answers and a favourite filter are given here.
 */
class ViewManagerTest {
  @TempDir
  Path home;

  @Test
  void createsListsAssociatesAndRefusesUnknownViews() throws Exception {
    // Registered before the start and empty at first, so the first save below is refused for lack
    // of a licence.
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      StructureLicenseManagerImpl licenseManager = plugin.component(StructureLicenseManagerImpl.class);
      Structure plan = answer(Structure.class, (p, m, a) -> m.getName().equals("getId") ? 7L : m.getName().equals("getName") ? "Plan" : null);
      StructureManager structures = answer(StructureManager.class, (p, m, a) -> {
        switch (m.getName()) {
          // Only structure 7 is accessible. The boxed argument is compared with equals, not ==.
          case "isAccessible": return Long.valueOf(7L).equals(a[0]);
          case "getStructure": return plan;
          default: return null;
        }
      });
      StructurePluginHelper helper = answer(StructurePluginHelper.class,
        (p, m, a) -> m.getName().equals("getCollator") ? Collator.getInstance(Locale.ENGLISH) : null);
      // Each call returns its first argument unchanged.
      SavedColumnManager columns = answer(SavedColumnManager.class, (p, m, a) -> a[0]);
      AOBasedViewManager views = new AOBasedViewManager(plugin.component(AOHelper.class),
        plugin.component(StructureDatabaseProvider.class), structures, answer(PermissionsAccessor.class, (p, m, a) -> null),
        licenseManager, null, helper, columns, plugin.component(SyncToolsFactory.class));

      // The body returns null because sudo takes a body that returns a value.
      StructureAuth.sudo(() -> {
        StructureView planning = views.createView().setName("Planning")
          .setSpecification(new ViewSpecification.Builder().addColumn("summary", null));
        // no licence: the plug-in is read-only
        StructureException refused = assertThrows(StructureException.class, planning::saveChanges);
        assertEquals(StructureErrors.LICENSE_PROBLEM, refused.getError());

        licences.setLicense(licence());
        // Cleared after the licence is set, so the next save is checked against the new licence.
        licenseManager.clearCaches();
        long planningId = planning.saveChanges().getId();
        long trackingId = views.createView().setName("Tracking").saveChanges().getId();
        assertEquals("Planning", views.getView(planningId, PermissionLevel.VIEW).getName());
        assertEquals("summary", views.getView(planningId, null).getSpecification().getColumns().get(0).getKey());
        assertEquals(java.util.Arrays.asList("Planning", "Tracking"),
          views.getViews(PermissionLevel.VIEW).stream().map(StructureView::getName).collect(Collectors.toList()));

        // associated with structure #7 as its default view
        views.setViewSettings(7L, new ViewSettings.Builder().addView(planningId, true).build());
        assertEquals(Long.valueOf(planningId), views.getViewSettings(7L).getDefaultViewForPage(StructurePage.STRUCTURE_BOARD));
        assertEquals(Collections.singletonList(plan), views.getAssociatedStructures(planningId));
        assertTrue(views.getAssociatedStructures(trackingId).isEmpty());

        // another view made the default of one page: it joins the menu there, the first keeps the other pages
        views.makeDefaultForStructure(trackingId, 7L, StructurePage.ISSUE_VIEW);
        ViewSettings settings = views.getViewSettings(7L);
        assertEquals(Long.valueOf(trackingId), settings.getDefaultViewForPage(StructurePage.ISSUE_VIEW));
        assertEquals(Long.valueOf(planningId), settings.getDefaultViewForPage(StructurePage.STRUCTURE_BOARD));
        assertEquals(trackingId, views.getMenuItems(7L, StructurePage.ISSUE_VIEW).get(0).getView().getId());

        // an unknown view id is refused
        StructureException unknown = assertThrows(StructureException.class, () -> views.getView(9999L, PermissionLevel.VIEW));
        assertEquals(StructureErrors.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE, unknown.getError());
        assertThrows(StructureException.class, () -> views.getAssociatedStructures(9999L));

        // the wiki macro's choices, as the tracker answers them to a user; an anonymous caller is asked to log in
        SearchRequest filter = new SearchRequest();
        filter.setId(10100L);
        filter.setName("My open issues");
        // The filter service answers only for this exact user object (compared with ==). Any other
        // caller gets null.
        ApplicationUser admin = launcher.host().find(UserManager.class).getUserByName("admin");
        MacroSettingsResource resource = new MacroSettingsResource(answer(StructurePluginHelper.class,
          (p, m, a) -> m.getName().equals("getUser") ? admin : m.getName().equals("isStructureAvailableToCurrentUser") ? true : null),
          answer(StructureManager.class, (p, m, a) -> m.getName().equals("getAllStructures") ? Collections.singletonList(plan) : null),
          answer(StructureViewManager.class, (p, m, a) -> m.getName().equals("getViews") ? views.getViews((PermissionLevel) a[0]) : null),
          answer(SearchRequestService.class, (p, m, a) -> m.getName().equals("getFavouriteFilters") && a[0] == admin ? Collections.singletonList(filter) : null));
        RestMacroSettings macro = (RestMacroSettings) resource.settings().getEntity();
        // Each entry pairs an id as key with a name as value, so "7 Plan" comes from getId and
        // getName.
        assertEquals("7 Plan", macro.structures.get(0).key + " " + macro.structures.get(0).value);
        assertEquals(java.util.Arrays.asList(planningId + " Planning", trackingId + " Tracking"),
          macro.views.stream().map(e -> e.key + " " + e.value).collect(Collectors.toList()));
        assertEquals("10100 My open issues", macro.savedfilters.get(0).key + " " + macro.savedfilters.get(0).value);
        // getUser answers null, so the caller counts as anonymous and gets 401; the other
        // dependencies are null.
        MacroSettingsResource anonymous = new MacroSettingsResource(answer(StructurePluginHelper.class, (p, m, a) -> null),
          null, null, null);
        assertEquals(401, anonymous.settings().getStatus());
        return null;
      });
    } finally {
      launcher.stop();
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T answer(Class<T> type, InvocationHandler handler) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getSimpleName();
      return handler.invoke(p, m, a);
    });
  }

  private static PluginLicense licence() {
    // A valid, non-evaluation licence with no error and an expiry well ahead.
    return new PluginLicense() {
      public String getDescription() { return "Commercial, 10 users"; }
      public boolean isValid() { return true; }
      public boolean isEvaluation() { return false; }
      public Option<LicenseError> getError() { return Option.none(); }
      public Option<DateTime> getExpiryDate() { return Option.some(new DateTime(2030, 1, 1, 0, 0)); }
      public Option<DateTime> getMaintenanceExpiryDate() { return Option.none(); }
    };
  }
}
