package com.almworks.structure.compat.extension;

import com.atlassian.jira.util.I18nHelper;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an automation module (generator, effector) declares in its element: label, optional group,
 * dialog texts and icons. Read once when the descriptor is initialized; shared by the J9 and J10
 * descriptors.
 */
public class AutomationDescriptorCommon {
  private final String myModuleTypeKey;
  private final DescriptorText myLabel;
  private final DescriptorText myDialogTitle;
  private final DescriptorText myDialogDescriptionHtml;
  private final Map<String, String> myIconSpanClasses;
  private final Integer myGroup;

  public AutomationDescriptorCommon(@NotNull ElementDelegate element) {
    // The element's own name is the module type key.
    myModuleTypeKey = element.getName();
    myLabel = DescriptorText.configuredText(element, "label");
    String group = element.attributeValue("group");
    // A group attribute that is not an integer fails the module's init; a missing one leaves null.
    myGroup = group != null ? Integer.parseInt(group) : null;
    myDialogTitle = DescriptorText.configuredText(element, "dialog-title");
    myDialogDescriptionHtml = DescriptorText.configuredText(element, "dialog-description-html");
    myIconSpanClasses = iconSpanClasses(element);
  }

  /**
   * Icon span classes by the "key" attribute of each icon element; an icon without a key is the
   * default (null key).
   */
  @NotNull
  static Map<String, String> iconSpanClasses(ElementDelegate element) {
    Map<String, String> icons = new HashMap<>();
    for (ElementDelegate icon : element.elements("icon")) {
      String spanClass = icon.attributeValue("spanClass");
      if (spanClass != null) {
        // A later icon with the same key replaces an earlier one. An icon without spanClass is
        // skipped and changes nothing. The HashMap accepts the null key of the default icon.
        icons.put(icon.attributeValue("key"), spanClass);
      }
    }
    return icons;
  }

  @Nullable
  public String getIconSpanClass() {
    return getIconSpanClass(null);
  }

  @Nullable
  public String getIconSpanClass(@Nullable String key) {
    // Example: with icons {none: "a", "x": "b"}, key "x" gives "b" and key "y" gives "a". Without
    // a keyless icon, key "y" gives null.
    String spanClass = myIconSpanClasses.get(key);
    if (spanClass == null && key != null) {
      // no such key: the default icon, if any
      spanClass = myIconSpanClasses.get(null);
    }
    return spanClass;
  }

  public String getModuleTypeKey() {
    return myModuleTypeKey;
  }

  /**
   * An empty string when no label is configured.
   */
  public String getLabel(I18nHelper i18n) {
    return myLabel.getText(i18n);
  }

  public String getDialogTitle(I18nHelper i18n) {
    // With no dialog title configured, the dialog uses the label.
    return myDialogTitle.isEmpty() ? getLabel(i18n) : myDialogTitle.getText(i18n);
  }

  @Nullable
  public String getDialogDescriptionHtml(I18nHelper i18n) {
    // Null only when nothing is configured, whereas the label and title give an empty string.
    return myDialogDescriptionHtml.isEmpty() ? null : myDialogDescriptionHtml.getText(i18n);
  }

  @Nullable
  public Integer getGroup() {
    return myGroup;
  }
}
