package com.almworks.jira.structure.settings;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import launcher.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gate of every structure job: who may use Structure at all, from the plug-in's configuration in
 * the host's application properties, as the started plug-in answers it.
 */
class StructureAvailabilityTest {
  @TempDir
  Path home;

  @Test
  void useIsOpenToAnyoneUntilRestrictedToSubjects() throws Exception {
    // No licence manager is registered here; only the configuration is exercised.
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      StructureConfiguration configuration =
        launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureConfiguration.class);
      // admin, alice and bob come from seed.json.
      UserManager users = launcher.host().find(UserManager.class);
      ApplicationUser admin = users.getUserByName("admin"), alice = users.getUserByName("alice"), bob = users.getUserByName("bob");
      // by default: every user who may browse a project
      assertTrue(configuration.isStructureAvailable(alice));
      assertTrue(configuration.isStructureAvailable(bob));

      // restricted to alice: bob is refused Structure and so every permission in it; the host's administrator keeps it
      configuration.setAllowedForAnyone(CoreAppPermissions.USE, false);
      configuration.setPermissionSubjects(CoreAppPermissions.USE,
        Collections.singletonList(new PermissionSubject.JiraUser(alice.getKey())));
      assertTrue(configuration.isStructureAvailable(alice));
      assertFalse(configuration.isStructureAvailable(bob));
      // Without USE, bob is refused structure creation too, whatever that permission says.
      assertFalse(configuration.isAllowed(CoreAppPermissions.CREATE_STRUCTURE, bob));
      assertTrue(configuration.isAllowed(CoreAppPermissions.CREATE_STRUCTURE, alice));
      // admin is not among the subjects and still has Structure.
      assertTrue(configuration.isStructureAvailable(admin));
    } finally {
      launcher.stop();
    }
  }
}
