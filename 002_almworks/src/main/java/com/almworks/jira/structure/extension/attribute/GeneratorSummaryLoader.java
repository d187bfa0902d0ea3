package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The extended HTML summary of generator rows: the generator module's summary template over the driver's summary
 * parameters. When the row's driver can't be resolved, an "unknown generator" text naming the module key is shown.
 */
public class GeneratorSummaryLoader extends AutomationSummaryLoader<GeneratorDriver> {
  private final GeneratorManagerInternals myGeneratorManager;

  public GeneratorSummaryLoader(GeneratorManagerInternals generatorManager) {
    super(CoreItemTypes.GENERATOR, GeneratorDriver.class, "generator-summary");
    myGeneratorManager = generatorManager;
  }

  @NotNull
  @Override
  protected String getUnknownAutomationSummary(@NotNull ItemIdentity itemId, @Nullable GeneratorDriver item) {
    // The key is read by the row's id, because the driver may be null here.
    String moduleKey = myGeneratorManager.getModuleKey(itemId.getLongId());
    // A missing module key is shown as "?" so the localized message still gets its argument.
    String generatorDescription = STYLE_PARAMETER.la(StructureUtil.nnv(moduleKey, "?"));
    return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.summary.unknown", generatorDescription);
  }

  @Nullable
  @Override
  protected String getAutomationSummary(@NotNull GeneratorDriver item) {
    return getSummary(item);
  }

  @Nullable
  public static String getSummary(@NotNull GeneratorDriver<?> driver) {
    GeneratorDescriptor<?> descriptor = driver.getDescriptor();
    // A driver without a descriptor gives null, so the row shows the unknown text.
    return descriptor == null ? null : getAutomationSummary(descriptor, driver::putSummaryParameters);
  }
}
