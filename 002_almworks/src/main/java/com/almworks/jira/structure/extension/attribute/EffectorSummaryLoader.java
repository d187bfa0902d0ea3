package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.effector.Effector;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.EffectorDescriptor;
import com.almworks.jira.structure.lifecycle.ExtensionUtils;
import com.almworks.jira.structure.lifecycle.ExtensionService;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The HTML summary of an effector: the effector module's summary template over the effector's summary parameters, as
 * {@link GeneratorSummaryLoader} gives a generator's. No summary when the module is unknown or disabled; an effector
 * row then shows an "unknown" text naming the module key.
 */
public class EffectorSummaryLoader extends AutomationSummaryLoader<EffectorInstance> {
  private final ExtensionService myExtensionService;

  public EffectorSummaryLoader(ExtensionService extensionService) {
    super(CoreItemTypes.EFFECTOR, EffectorInstance.class, "effector-summary");
    myExtensionService = extensionService;
  }

  @NotNull
  @Override
  protected String getUnknownAutomationSummary(@NotNull ItemIdentity itemId, @Nullable EffectorInstance item) {
    String moduleKey = item == null ? null : item.getModuleKey();
    // A null item or module key shows "?", so the message still gets its argument.
    return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.summary.unknown", STYLE_PARAMETER.la(StructureUtil.nnv(moduleKey, "?")));
  }

  @Nullable
  @Override
  protected String getAutomationSummary(@NotNull EffectorInstance item) {
    return getEffectorSummary(item, myExtensionService);
  }

  @Nullable
  public static String getEffectorSummary(@NotNull EffectorInstance instance, @NotNull ExtensionService extensionService) {
    return getEffectorSummary(instance.getModuleKey(), instance.getParameters(), extensionService);
  }

  @Nullable
  public static String getEffectorSummary(@NotNull String moduleKey, @Nullable Map<String, Object> parameters,
    @NotNull ExtensionService extensionService)
  {
    ExtensionService.StructureEffectors effectors = extensionService.getStructureEffectors();
    EffectorDescriptor descriptor = effectors.getDescriptor(moduleKey);
    Effector effector = effectors.getEffector(moduleKey);
    // Both the descriptor and the loaded effector are needed. Either one missing gives null, and
    // the row then shows the unknown text.
    if (descriptor == null || effector == null) return null;
    // Null parameters are read as none, so the effector never gets a null map.
    Map<String, Object> params = parameters == null ? Collections.emptyMap() : parameters;
    return AutomationSummaryLoader.getAutomationSummary(descriptor,
      (Map<String, Object> summary) -> effector.addParametersForSummary(params, summary));
  }

  /**
   * The effector module's summary with the placeholders that the effector gives in place of its parameters' values
   * (filled in on the page as the form changes). With no module loaded, the summary of no parameters.
   */
  @NotNull
  public static String getEffectorSummaryTemplate(@NotNull EffectorDescriptor descriptor) {
    // Looked up without failing. A null effector adds no placeholders, so the template is rendered
    // over an empty map.
    Effector effector = ExtensionUtils.getDescriptorBridgeModuleSafe(Effector.class, descriptor);
    return AutomationSummaryLoader.getAutomationSummary(descriptor, (Map<String, String> summary) -> {
      if (effector != null) effector.addPlaceholdersForSummaryTemplate(summary);
    });
  }
}
