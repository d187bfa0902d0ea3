package com.almworks.structure.compat.extension;

import com.atlassian.jira.util.I18nHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an item type module declares in its element: its icon (an "icon" child's spanClass), its name ("label", with
 * parameters put in), a title ("title", else the label), the title of a new item ("new-item-title"), its order among
 * the types ("weight" attribute) and whether it is left out of the lists offered to users ("hidden" attribute).
 * Read once when the descriptor is initialized; shared by the J9 and J10 descriptors.
 */
public class ItemTypeDescriptorCommon {
  @Nullable
  private final String myIconSpanClass;
  private final DescriptorText myLabel;
  private final DescriptorText myTitle;
  private final DescriptorText myNewItemTitle;
  @Nullable
  private final Integer myWeight;
  private final boolean myHidden;

  public ItemTypeDescriptorCommon(@NotNull ElementDelegate element) {
    // Only the keyless icon is used; icons with a key are ignored.
    myIconSpanClass = AutomationDescriptorCommon.iconSpanClasses(element).get(null);
    myLabel = DescriptorText.configuredText(element, "label");
    myTitle = DescriptorText.configuredText(element, "title");
    myNewItemTitle = DescriptorText.configuredText(element, "new-item-title");
    String weight = element.attributeValue("weight");
    // A weight that is not an integer fails the module's init; a missing one leaves null.
    myWeight = weight != null ? Integer.valueOf(weight.trim()) : null;
    // Any other value, or no attribute, means shown; "TRUE" also counts as hidden.
    myHidden = "true".equalsIgnoreCase(element.attributeValue("hidden"));
  }

  @Nullable
  public String getIconSpanClass() {
    return myIconSpanClass;
  }

  public String getDisplayableText(I18nHelper i18n, String... params) {
    // The params fill the placeholders of the translation. A literal text is returned as written.
    return myLabel.getText(i18n, params);
  }

  public String getTitle(I18nHelper i18n) {
    // The label used here gets no params.
    return myTitle.isEmpty() ? myLabel.getText(i18n) : myTitle.getText(i18n);
  }

  public String getNewItemTitle(I18nHelper i18n) {
    return myNewItemTitle.getText(i18n);
  }

  @Nullable
  public Integer getWeight() {
    return myWeight;
  }

  @NotNull
  public Boolean isHidden() {
    // Boxed from a primitive, so never null.
    return myHidden;
  }
}
