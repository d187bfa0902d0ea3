/*
 * Writes a newly built item forest into a structure by applying one add update to that structure's
 * forest source. The source is looked up by structure id, and only an updatable source can take
 * the write. An error result or a non-updatable source both end in a template exception with a
 * message.
 */
package com.almworks.jira.structure.web.template;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.template.StructureTemplateException;
import com.almworks.jira.structure.api2g.v2.ForestSource;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;

import java.util.Collections;

public class TemplateUtil {

  public static void writeToStructure(Structure structure, ItemForest itemForest, ForestService forestService)
      throws StructureException, StructureTemplateException
  {
    // The whole forest is added as one update, prepared before the source is looked up.
    UpdatableForestSource.Update.Add add = new UpdatableForestSource.Update.Add(itemForest, 0L, 0L, 0L);
    ForestSource forestSource = forestService.getForestSource(ForestSpec.structure(structure.getId()));
    if (forestSource instanceof UpdatableForestSource) {
      UpdatableForestSource ufs = (UpdatableForestSource) forestSource;
      // Only an Error result fails the write; any other result type counts as success.
      UpdatableForestSource.UpdateResult result = ufs.apply(add, Collections.emptyMap());
      if (result instanceof UpdatableForestSource.UpdateResult.Error) {
        throw new StructureTemplateException(((UpdatableForestSource.UpdateResult.Error)result).getMessage());
      }
    } else {
      // A forest source that cannot be updated cannot receive the forest, so the write is reported
      // as failed.
      throw new StructureTemplateException("Created structure is not updatable");
    }
  }

  /**
   * Private constructor, so the class is used only through its static method.
   */
  private TemplateUtil() {}
}
