package com.almworks.jira.structure.extension;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.extension.StructureIntegrationDetails;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An app's integration details with the name of the app's plug-in, as the structure list shows them.
 */
public class StructureIntegrationDetailsDecorator {
  private final StructureIntegrationDetails myDetails;
  private final String myPluginName;

  /**
   * The plug-in name is stored as given, without checks.
   */
  public StructureIntegrationDetailsDecorator(@NotNull StructureIntegrationDetails details, String pluginName) {
    myDetails = details;
    myPluginName = pluginName;
  }

  public String getPluginName() {
    return myPluginName;
  }

  @Nullable
  public String getProductIconUrl() {
    return myDetails.getProductIconUrl();
  }

  /**
   * The structures among the given ids that the app integrates with; the details decide the
   * result, null included, and it is returned unchanged.
   */
  @Nullable
  public LongSet selectIntegratedStructures(@NotNull LongSet structureIds) {
    return myDetails.selectIntegratedStructures(structureIds);
  }
}
