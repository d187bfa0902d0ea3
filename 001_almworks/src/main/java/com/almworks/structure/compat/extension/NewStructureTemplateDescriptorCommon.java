package com.almworks.structure.compat.extension;

import com.almworks.structure.compat.webresource.UrlModeBridge;
import com.almworks.structure.compat.webresource.WebResourceUrlProviderBridge;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.ModuleDescriptor;

import org.jetbrains.annotations.NotNull;

/**
 * What a new-structure template module declares: its label; its icon is the module's own
 * "icon.png". Shared by the J9 and J10 descriptors.
 */
public class NewStructureTemplateDescriptorCommon {
  private final WebResourceUrlProviderBridge myUrlProvider;
  private final DescriptorText myLabel;

  public NewStructureTemplateDescriptorCommon(WebResourceUrlProviderBridge urlProvider, @NotNull ElementDelegate element) {
    myUrlProvider = urlProvider;
    // The label setting is read once, when the descriptor is made. The i18n helper is applied on
    // each getLabel call, so every caller gets the text in its own helper's locale.
    myLabel = DescriptorText.configuredText(element, "label");
  }

  public String getIconPath(ModuleDescriptor<?> descriptor) {
    // Relative mode keeps the icon path free of the scheme and host.
    return myUrlProvider.getStaticPluginResourceUrl(descriptor, "icon.png", UrlModeBridge.RELATIVE);
  }

  public String getLabel(I18nHelper i18n) {
    return myLabel.getText(i18n);
  }
}
