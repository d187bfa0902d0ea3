/*
 * Writes a prepared item forest into an existing structure. It gets the structure's forest source
 * through an unsecured structure spec and adds the whole forest with one Add action, so the rows
 * are written together.
 */
package com.almworks.jira.structure.extension.template;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.structure.Structure;

class TemplateUtil {
  public static void writeToStructure(Structure structure, ItemForest itemForest, ForestService forestService)
    throws StructureException
  {
    ForestSource forestSource = forestService.getForestSource(ForestSpec.unsecuredStructure(structure.getId()));
    forestSource.apply(new ForestAction.Add(itemForest, 0, 0, 0));
  }

  private TemplateUtil() {
  }
}
