/*
 * Supplies the editable attribute as a boolean through one composite loader with separate rules
 * for issues, folders and generators. Issues defer to Jira's IssueManager for the context user.
 * Folders and generators are editable only when they resolve by long id and the required right on
 * the structure that owns them is granted. The folder and generator loaders return false on every
 * path that fails, never undefined.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api2g.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api2g.attribute.SimpleAttributeProvider;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.attribute.loader.IssueAttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api2g.folder.Folder;
import com.almworks.jira.structure.api2g.folder.FolderManager;
import com.almworks.jira.structure.api2g.generator.GeneratorManager;
import com.almworks.jira.structure.api2g.generator.ResolvedGenerator;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.services.generator.NotConfigurable;
import com.almworks.jira.structure.services2g.IdPartitioning;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditableProvider extends SimpleAttributeProvider {
  private static final Logger logger = LoggerFactory.getLogger(EditableProvider.class);

  public EditableProvider(final IssueManager issueManager, final FolderManager folderManager,
    final StructureManager structureManager, final GeneratorManager generatorManager)
  {
    registerCompositeLoader(CoreAttributeSpecs.EDITABLE_BOOLEAN,
      new IssueAttributeLoader<Boolean>(CoreAttributeSpecs.EDITABLE_BOOLEAN) {
        @Override
        protected AttributeValue<Boolean> getValue(Issue issue, AttributeLoader.Context context) {
          // The context user is converted with UserCompat.from before the edit-permission check.
          boolean val = issueManager.isEditable(issue, UserCompat.from(context.getUser()));
          return AttributeValue.of(val);
        }
      },
      new ItemTypeAttributeLoader<Boolean>(CoreAttributeSpecs.EDITABLE_BOOLEAN, "com.almworks.jira.structure:type-folder") {
        @NotNull
        @Override
        public AttributeValue<Boolean> getItemValue(@NotNull StructureRow row, @NotNull Context context) {
          final ItemIdentity itemId = row.getItemId();
          // Folders with non-long ids are never editable here. A long id that names no folder, or
          // a folder whose owning structure lacks EDIT access, also yields false.
          if (itemId.isLongId()) {
            final Folder folder = folderManager.getFolder(itemId.getLongId());
            if (folder != null && structureManager.isAccessible(folder.getOwningStructure(), PermissionLevel.EDIT)) {
              return AttributeValue.of(true);
            }
          }
          return AttributeValue.of(false);
        }
      },
      new ItemTypeAttributeLoader<Boolean>(CoreAttributeSpecs.EDITABLE_BOOLEAN, "com.almworks.jira.structure:type-generator") {
        @NotNull
        @Override
        public AttributeValue<Boolean> getItemValue(@NotNull StructureRow row, @NotNull Context context) {
          final ItemIdentity itemId = row.getItemId();
          // Only long ids that IdPartitioning reports as persistent are resolved. Any other
          // generator id gives false without a lookup.
          if (itemId.isLongId() && IdPartitioning.isPersistentId(itemId.getLongId())) {
            try {
              final ResolvedGenerator<?> rg = generatorManager.resolveGenerator(itemId.getLongId());
              // Both conditions must hold: automation access on the owning structure for the
              // context user, and a generator class without the NotConfigurable annotation.
              if (structureManager.isAutomationAccessAllowed(rg.getOwningStructure(), context.getUser()) &&
                    !rg.getGenerator().getClass().isAnnotationPresent(NotConfigurable.class))
              {
                return AttributeValue.of(true);
              }
            } catch (StructureException e) {
              logger.debug("Error resolving " + itemId, e);
            }
          }
          return AttributeValue.of(false);
        }
      });
  }
}
