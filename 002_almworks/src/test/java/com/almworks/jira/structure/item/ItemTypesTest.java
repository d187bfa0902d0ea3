package com.almworks.jira.structure.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemTypeNotFoundException;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.extension.ItemTypeDescriptor;
import com.almworks.jira.structure.extension.item.MissingItemType;
import com.almworks.jira.structure.lifecycle.ExtensionService;

import java.nio.file.Path;
import java.nio.file.Paths;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * M32: item types are modules of the plug-in's own module type, found through the extension look-up; their keys are
 * registered in the database under stable numbers.
 */
class ItemTypesTest {
  @TempDir
  Path home;

  @Test
  void itemTypeModulesAndTheirRegistry() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");

      // the module of type structure-item-type: its descriptor reads the element, its module is made on first use
      ExtensionService.StructureItemTypes types = plugin.component(ExtensionService.class).getStructureItemTypes();
      assertInstanceOf(MissingItemType.class, types.getItemType(CoreItemTypes.MISSING));
      ItemTypeDescriptor descriptor = types.getItemTypeDescriptor(CoreItemTypes.MISSING);
      assertTrue(descriptor.isHidden());
      assertNull(types.getItemType("com.almworks.jira.structure:type-none"));

      // type keys get numbers once, kept in the database; an unknown number is an error
      ItemTypeRegistry registry = plugin.component(ItemTypeRegistry.class);
      int memo = registry.getOrCreateTypeId(CoreItemTypes.MEMO);
      int folder = registry.getOrCreateTypeId(CoreItemTypes.FOLDER);
      assertTrue(memo != folder);
      assertEquals(memo, registry.getOrCreateTypeId(CoreItemTypes.MEMO));
      assertEquals(CoreItemTypes.FOLDER, registry.getTypeKey(folder));
      assertThrows(ItemTypeNotFoundException.class, () -> registry.getTypeKey(Math.max(memo, folder) + 100));
    } finally {
      launcher.stop();
    }
  }
}
