/*
 * Treats Jira labels as structure items, using the label string itself as the identity. No storage
 * is read: a Label is built from the string whenever the name is acceptable. Every label is
 * visible and accessible, expressions find no label fields, and the display text is the label
 * name.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelParser;
import com.atlassian.jira.user.ApplicationUser;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LabelItemType implements StructureItemType<Label>, BulkAccessCheckingItemType, ExprEnabledStructureItemType<Label> {
  @Override
  public Label accessItem(@NotNull ItemIdentity itemId) {
    if (!"com.almworks.jira.structure:type-label".equals(itemId.getItemType()) || !itemId.isStringId())
      return null;

    String name = itemId.getStringId();
    // A name must be non-empty, valid for Jira's LabelParser, and at most 255 characters;
    // otherwise no item is returned. The Label is built without an id or issue.
    if (StringUtils.isNotEmpty(name) && LabelParser.isValidLabelName(name) && name.length() <= 255)
      return new Label(null, null, name);
    return null;
  }

  @Override
  public boolean isVisible(@NotNull Label item, @Nullable ApplicationUser user) {
    return true; // everyone can see labels
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, @Nullable ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
    // all label IDs are accessible
  }

  @Override
  @NotNull
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Label label, @NotNull String field, ExprFieldContext context) {
    // No field is exposed, so every expression lookup on a label yields undefined.
    return ExprValue.undefined();
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Label item) {
    return item.getLabel();
  }
}
