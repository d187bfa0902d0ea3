package com.almworks.jira.structure.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.effector.instance.EffectorInstanceManager;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.folder.Folder;
import com.almworks.jira.structure.api.folder.FolderManager;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.generic.GenericItemHistoryManager;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.api.item.ItemTypeNotFoundException;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.extension.ItemTypeDescriptor;
import com.almworks.jira.structure.extension.item.MissingItemType;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Item types are modules of the plug-in's own module type, found through the extension look-up; their keys are
 * registered in the database under stable numbers; folders and the history of memos are stored, changes tracked.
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
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      // Unlike the bare wait loop, this fails at once if the plug-in did not come up within 10 s.
      assertTrue(lifecycle.isPluginRunning());

      // the module of type structure-item-type: its descriptor reads the element, its module is made on first use
      ExtensionService.StructureItemTypes types = plugin.component(ExtensionService.class).getStructureItemTypes();
      // Asking for the type creates its module on first use. Its descriptor marks the missing type
      // as hidden.
      assertInstanceOf(MissingItemType.class, types.getItemType(CoreItemTypes.MISSING));
      ItemTypeDescriptor descriptor = types.getItemTypeDescriptor(CoreItemTypes.MISSING);
      assertTrue(descriptor.isHidden());
      // An unknown type key gives null here, while the registry below throws for an unknown
      // number.
      assertNull(types.getItemType("com.almworks.jira.structure:type-none"));

      // type keys get numbers once, kept in the database; an unknown number is an error
      ItemTypeRegistry registry = plugin.component(ItemTypeRegistry.class);
      int memo = registry.getOrCreateTypeId(CoreItemTypes.MEMO);
      int folder = registry.getOrCreateTypeId(CoreItemTypes.FOLDER);
      assertTrue(memo != folder);
      // A second call for the same key returns the number the key got the first time.
      assertEquals(memo, registry.getOrCreateTypeId(CoreItemTypes.MEMO));
      assertEquals(CoreItemTypes.FOLDER, registry.getTypeKey(folder));
      // A number 100 above the highest id seen is taken to be one that no key holds.
      assertThrows(ItemTypeNotFoundException.class, () -> registry.getTypeKey(Math.max(memo, folder) + 100));

      // folders are stored; a change is seen by the item tracker's next update
      ItemTracker tracker = plugin.component(ItemTracker.class);
      // The version is taken before the folder is made, so the update from it covers both the
      // creation and the rename.
      DataVersion before = tracker.getCurrentVersion();
      FolderManager folders = plugin.component(FolderManager.class);
      long id = folders.createFolder(Folder.named("Plans").build());
      folders.updateFolder(id, Folder.named("Plans 2027").build());
      assertEquals("Plans 2027", folders.getFolder(id).getName());
      assertTrue(tracker.getUpdate(before).getAffectedItems().contains(CoreIdentities.folder(id)));

      // a memo's history: the creation and a change, read back by the memo and by the record
      GenericItemHistoryManager history = plugin.component(GenericItemHistoryManager.class);
      ItemIdentity memoId = CoreIdentities.memo(7);
      GenericItem created = GenericItem.named("Call the printer").build();
      GenericItem changed = GenericItem.named("Call the printer").setParameter("color", "red").build();
      // The record id is left null when storing, and the loaded records carry ids that are used
      // below. The old item is null on creation; on the change it is the created memo.
      history.addRecords(Arrays.asList(new GenericItemHistoryRecord(null, memoId, created, null, "alice", 1000L, true),
        new GenericItemHistoryRecord(null, memoId, changed, created, "bob", 2000L, false)));
      List<GenericItemHistoryRecord> records = new ArrayList<>();
      history.loadRecordsForItems(Collections.singleton(memoId), records::add);
      assertEquals(2, records.size());
      // The records come back with the creation first.
      assertTrue(records.get(0).isCreate());
      assertNull(records.get(0).getOldItem());
      assertEquals("red", records.get(1).getNewItem().getParameters().get("color"));
      // A record is also found on its own, through the history group identity built from its id.
      assertEquals("bob", history.getRecord(CoreIdentities.memoChangeHistoryGroup(records.get(1).getId())).getAuthorKey());

      // effector instances: stored with their parameters, updated, deleted (then not accessible)
      EffectorInstanceManager effectors = plugin.component(EffectorInstanceManager.class);
      long effector = effectors.createEffectorInstance("com.almworks.jira.structure:effector-attribute-to-field",
        Collections.singletonMap("field", "summary"), 1L);
      assertEquals("summary", effectors.getEffectorInstance(effector).getParameters().get("field"));
      effectors.deleteEffectorInstance(effector);
      // A deleted instance does not come back as null: reading it throws.
      assertThrows(StructureException.class, () -> effectors.getEffectorInstance(effector));
    } finally {
      launcher.stop();
    }
  }
}
