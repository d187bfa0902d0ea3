package com.almworks.jira.structure.savedcolumn;

import com.almworks.jira.structure.lifecycle.StructureLifecycle;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import kotlin.Unit;
import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Users' saved columns kept in the database through the plug-in started in the host launcher. */
class SavedColumnStoreTest {
  @TempDir
  Path home;

  @Test
  void keepsUserAndGlobalColumns() throws Exception {
    Launcher.Config config = new Launcher.Config();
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
      SavedColumnIO io = plugin.component(SavedColumnIO.class);
      SavedColumnInputParameters input = new SavedColumnInputParameters().setName("Total").setType("formula")
        .setParameters(Collections.singletonMap("formula", "sum{estimate}"));

      // Created for admin, the column is in the user list and not in the global one.
      StoredColumn mine = io.createUserColumn(input, "admin");
      assertEquals("user", mine.getListKey());
      assertEquals(Collections.singletonList(mine), io.findUserColumns("admin"));
      assertTrue(io.findGlobalColumns().isEmpty());

      // a change is read back through the caches; the validator sees the owner
      io.update(mine.getId(), input.setName("Total estimate"), owner -> {
        assertEquals("admin", owner);
        // The validator is a Kotlin function, so the lambda must return Unit.INSTANCE.
        return Unit.INSTANCE;
      });
      assertEquals("Total estimate", io.findColumn(mine.getId()).getName());
      assertEquals("sum{estimate}", io.findColumn(mine.getId()).getParameters().get("formula"));

      // made global, the column leaves its owner's list and joins the global one
      io.makeGlobal(mine.getId());
      assertTrue(io.findUserColumns("admin").isEmpty());
      assertEquals("global", io.findGlobalColumns().get(0).getListKey());

      io.delete(mine.getId(), owner -> {
        // A global column has no owner, so the validator is handed null.
        assertNull(owner);
        return Unit.INSTANCE;
      });
      // After deletion the column is not found by id and the global list is empty again.
      assertNull(io.findColumn(mine.getId()));
      assertTrue(io.findGlobalColumns().isEmpty());
    } finally {
      launcher.stop();
    }
  }
}
