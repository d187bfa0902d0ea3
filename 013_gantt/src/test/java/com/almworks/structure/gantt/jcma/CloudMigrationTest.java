package com.almworks.structure.gantt.jcma;

import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import launcher.Launcher;
import launcher.jira.HostCloudMigration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;

/** The migration assistant finds the add-on's listener while the add-on is enabled; it sends no data. */
class CloudMigrationTest {
  @TempDir
  Path home;

  @Test
  void theAddOnTakesPartInAMigrationWhileEnabled() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.home = home;
    // The paths are relative to the module directory, so the test must run from there.
    config.seed = Paths.get("../002_almworks/src/test/resources/seed.json");
    config.plugins.add(Paths.get("../002_almworks/target/classes"));
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      HostCloudMigration migration = launcher.host().get(HostCloudMigration.class);
      MigrationDetailsV1 details = new MigrationDetailsV1("m-1", "To the cloud", "https://cloud.example");
      assertTrue(migration.migrate("t-1", details).contains("com.almworks.structure.gantt"));
      // No data is sent for the transfer, so the add-on's data is null.
      assertNull(migration.appData("t-1", ""));
      launcher.plugins().disablePlugin("com.almworks.structure.gantt");
      // After the add-on is disabled, a new transfer no longer includes it.
      assertFalse(migration.migrate("t-2", details).contains("com.almworks.structure.gantt"));
    } finally {
      // Stopped in finally so the launcher is released even when an assertion fails.
      launcher.stop();
    }
  }
}
